/*
 * A record node that calls a function by name. It evaluates each argument in list order against
 * the context, passes the values to the context's function lookup, and turns infinite or NaN
 * results into NaN. Complexity counts the call as one plus its arguments, while constant counts
 * and variable names come only from the arguments.
 */
package com.cytenor.expression;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/** A call of a named function, resolved against the {@link EvaluationContext}; non-finite results become NaN. */
public record FunctionExpression(String functionName, List<Expression> arguments) implements Expression {
    public FunctionExpression {
        Objects.requireNonNull(functionName);
        if (functionName.isBlank()) {
            throw new IllegalArgumentException();
        }
        // List.copyOf gives an immutable list and rejects null elements. That is why a single null
        // argument throws NullPointerException.
        arguments = List.copyOf(arguments);
    }

    public FunctionExpression(String functionName, Expression... arguments) {
        this(functionName, List.of(arguments));
    }

    @Override
    public double evaluate(EvaluationContext context) {
        List<Double> values = arguments.stream().map(argument -> argument.evaluate(context)).toList();
        double value = context.function(functionName, values);
        // For example, inv(0) is 1 / 0 = infinity, which is returned as NaN.
        return Double.isFinite(value) ? value : Double.NaN;
    }

    @Override
    public int complexity() {
        return 1 + arguments.stream().mapToInt(Expression::complexity).sum();
    }

    @Override
    public int maximumDepth() {
        // A call with no arguments has depth 1, because the empty max falls back to 0.
        return 1 + arguments.stream().mapToInt(Expression::maximumDepth).max().orElse(0);
    }

    @Override
    public int constantCount() {
        return arguments.stream().mapToInt(Expression::constantCount).sum();
    }

    @Override
    public void collectVariables(Set<String> variables) {
        arguments.forEach(argument -> argument.collectVariables(variables));
    }
}
