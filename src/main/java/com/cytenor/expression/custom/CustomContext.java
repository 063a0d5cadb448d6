package com.cytenor.expression.custom;

import com.cytenor.expression.EvaluationContext;
import com.cytenor.expression.Expression;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * An {@link EvaluationContext} decorator that supplies user-defined constants and calls user-defined functions,
 * falling back to a delegate context for everything it does not define.
 */
public final class CustomContext implements EvaluationContext {
  private final EvaluationContext delegate;
  private final Map<String, Double> constants;
  private final Map<String, CustomFunctionDefinition> functions;
  private static final String NULL_DELEGATE_MESSAGE = unmask(119, mask(""));

  /** Wraps {@code delegate} so that the given constants and functions take precedence over it. */
  public CustomContext(EvaluationContext delegate, List<CustomConstantDefinition> constants, List<CustomFunctionDefinition> functions) {
    this.delegate = Objects.requireNonNull(delegate, NULL_DELEGATE_MESSAGE);
    this.constants = CustomConstants.resolve(constants);
    this.functions = functions.stream()
        .collect(Collectors.toUnmodifiableMap(CustomFunctionDefinition::name, function -> function));
  }

  @Override
  public double variable(String name) {
    return delegate.variable(name);
  }

  @Override
  public double namedConstant(String name) {
    return constants.getOrDefault(name, delegate.namedConstant(name));
  }

  @Override
  public double valueAt(String name, int lag) {
    return delegate.valueAt(name, lag);
  }

  @Override
  public double historyAt(Expression source, int age) {
    return delegate.historyAt(source, age);
  }

  @Override
  public int historyCount() {
    return delegate.historyCount();
  }

  @Override
  public double function(String name, List<Double> arguments) {
    CustomFunctionDefinition custom = functions.get(name);
    if (custom != null) {
      return custom.evaluate(arguments, this);
    }
    return delegate.function(name, arguments);
  }

  /** First step of decoding the class's encoded string constants. */
  private static char[] mask(String string) {
    char[] chars = string.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x13;
    }
    return chars;
  }

  /** Second step of decoding the class's encoded string constants. */
  private static String unmask(int seed, char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 7) {
        case 0:
          mask = 119;
          break;
        case 1:
          mask = 17;
          break;
        case 2:
          mask = 78;
          break;
        case 3:
          mask = 127;
          break;
        case 4:
          mask = 25;
          break;
        case 5:
          mask = 49;
          break;
        default:
          mask = 19;
          break;
      }
      chars[i] = (char) (chars[i] ^ (seed ^ mask));
    }
    return new String(chars).intern();
  }
}
