/*
 * Names the default numeric functions, maps each one to its lower-case id for lookup, fixes how
 * many arguments it takes and evaluates it from a list of doubles. EvaluationContext.function
 * finds a function by id, compares its arity with the argument count, and only then calls apply.
 */
package com.cytenor.expression;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

/** The functions every {@link EvaluationContext} knows by default, called by their lower-case {@link #id()}. */
public enum BuiltInFunction {
    MIN, MAX, HYPOT, SAFE_DIV, POW,
    ABS, FLOOR, CEIL, ROUND, SIGN, RELU,
    SIN, COS, TAN, ASIN, ATAN, SINH, COSH, TANH,
    SQRT, SAFE_SQRT, CBRT, SQUARE, CUBE, INV,
    EXP, SAFE_EXP, SAFE_LOG,
    SIGMOID, SOFTPLUS, GAUSSIAN, SINC, ERF;

    /**
     * The lookup map is built once, when the class loads, after every constant has set its id
     * field. Ids are lower-case, so find("SIN") returns empty.
     */
    private static final Map<String, BuiltInFunction> BY_ID = Arrays.stream(values())
            .collect(Collectors.toMap(BuiltInFunction::id, Function.identity()));

    private final String id = name().toLowerCase(Locale.ROOT);

    public static Optional<BuiltInFunction> find(String id) {
        return Optional.ofNullable(BY_ID.get(id));
    }

    public String id() {
        return id;
    }

    public int arity() {
        return switch (this) {
            // These five take two arguments, and every other constant takes one.
            case MIN, MAX, HYPOT, SAFE_DIV, POW -> 2;
            default -> 1;
        };
    }

    /** Applies this function to exactly {@link #arity()} arguments. */
    public double apply(List<Double> arguments) {
        // With one argument, getFirst and getLast return the same element, so y equals x and goes
        // unused. An empty list would throw, but the arity check in EvaluationContext.function
        // filters it out first.
        double x = arguments.getFirst();
        double y = arguments.getLast();
        return switch (this) {
            case MIN -> Math.min(x, y);
            case MAX -> Math.max(x, y);
            case HYPOT -> Math.hypot(x, y);
            // A divisor within 1e-12 of zero returns the dividend unchanged, so safe_div(5, 1e-13)
            // is 5.
            case SAFE_DIV -> Math.abs(y) <= 1e-12 ? x : x / y;
            case POW -> Math.pow(x, y);
            case ABS -> Math.abs(x);
            case FLOOR -> Math.floor(x);
            case CEIL -> Math.ceil(x);
            case ROUND -> SpecialMath.roundHalfAway(x);
            case SIGN -> Math.signum(x);
            case RELU -> Math.max(0.0, x);
            case SIN -> Math.sin(x);
            case COS -> Math.cos(x);
            case TAN -> Math.tan(x);
            case ASIN -> Math.asin(x);
            case ATAN -> Math.atan(x);
            case SINH -> Math.sinh(x);
            case COSH -> Math.cosh(x);
            case TANH -> Math.tanh(x);
            case SQRT -> Math.sqrt(x);
            case SAFE_SQRT -> Math.sqrt(Math.abs(x));
            case CBRT -> Math.cbrt(x);
            case SQUARE -> x * x;
            case CUBE -> x * x * x;
            case INV -> 1.0 / x;
            case EXP -> Math.exp(x);
            // Math.exp overflows to infinity above roughly 709.78, and min caps the result, so
            // safe_exp(1000) gives Double.MAX_VALUE.
            case SAFE_EXP -> Math.min(Math.exp(x), Double.MAX_VALUE);
            // Taking the absolute value first lets negative inputs through: safe_log(-0.5) equals
            // log 0.5. Zero still yields negative infinity.
            case SAFE_LOG -> Math.log(Math.abs(x));
            case SIGMOID -> SpecialMath.logistic(x);
            case SOFTPLUS -> SpecialMath.softplus(x);
            case GAUSSIAN -> SpecialMath.gaussianKernel(x);
            case SINC -> SpecialMath.sinc(x);
            case ERF -> SpecialMath.erf(x);
        };
    }
}
