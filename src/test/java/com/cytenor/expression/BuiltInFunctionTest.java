/*
 * Checks every built-in by calling it by id through a map context with no variables, which uses
 * the default function lookup. Two-argument functions are checked on (2, 3) and one-argument
 * functions on -0.5. Separate cases cover the guards in the safe variants and the NaN returned for
 * unknown names or wrong argument counts.
 */
package com.cytenor.expression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class BuiltInFunctionTest {
    /**
     * A shared context with no variables, in which only the built-in function ids resolve.
     */
    static final EvaluationContext EMPTY = new MapEvaluationContext(Map.of());

    static double call(String name, double... arguments) {
        // Boxes the varargs into a List<Double> so they match the context's function signature.
        return EMPTY.function(name, Arrays.stream(arguments).boxed().toList());
    }

    @Test
    void everyFunctionEvaluatesToItsValue() {
        Map<String, Double> expected = Map.ofEntries(
                Map.entry("min", 2.0), Map.entry("max", 3.0), Map.entry("hypot", Math.sqrt(13)),
                Map.entry("safe_div", 2.0 / 3.0), Map.entry("pow", 8.0));
        expected.forEach((name, value) -> assertEquals(value, call(name, 2, 3), 1e-12, name));
        // 1e-13 falls inside the 1e-12 guard, so the result is the dividend 5 instead of 5e13.
        assertEquals(5.0, call("safe_div", 5, 1e-13));

        double x = -0.5;
        // At -0.5, floor gives -1 and ceil gives -0.0. Round goes half away from zero to -1, relu
        // clamps to 0, and safe_sqrt and safe_log both work on 0.5.
        Map<String, Double> unary = Map.ofEntries(
                Map.entry("abs", 0.5), Map.entry("floor", -1.0), Map.entry("ceil", -0.0), Map.entry("round", -1.0),
                Map.entry("sign", -1.0), Map.entry("relu", 0.0), Map.entry("sin", Math.sin(x)),
                Map.entry("cos", Math.cos(x)), Map.entry("tan", Math.tan(x)), Map.entry("asin", Math.asin(x)),
                Map.entry("atan", Math.atan(x)), Map.entry("sinh", Math.sinh(x)), Map.entry("cosh", Math.cosh(x)),
                Map.entry("tanh", Math.tanh(x)), Map.entry("safe_sqrt", Math.sqrt(0.5)),
                Map.entry("cbrt", Math.cbrt(x)), Map.entry("square", 0.25), Map.entry("cube", -0.125),
                Map.entry("inv", -2.0), Map.entry("exp", Math.exp(x)), Map.entry("safe_exp", Math.exp(x)),
                Map.entry("safe_log", Math.log(0.5)), Map.entry("sigmoid", 1 / (1 + Math.exp(0.5))),
                Map.entry("softplus", Math.log(1 + Math.exp(x))), Map.entry("gaussian", Math.exp(-0.25)),
                Map.entry("sinc", Math.sin(x) / x), Map.entry("erf", -0.5204998778));
        unary.forEach((name, value) -> assertEquals(value, call(name, x), 1e-9, name));
        assertEquals(3.0, call("sqrt", 9));
        // exp(1000) overflows to infinity, and the cap replaces it with Double.MAX_VALUE.
        assertEquals(Double.MAX_VALUE, call("safe_exp", 1000));
    }

    @Test
    void anUnknownNameOrAWrongCountGivesNaN() {
        assertTrue(Double.isNaN(call("nope", 1)));
        // sin takes one argument and max takes two, so these counts fail the arity filter and give
        // NaN.
        assertTrue(Double.isNaN(call("sin", 1, 2)));
        assertTrue(Double.isNaN(call("max", 1)));
        assertTrue(Double.isNaN(EMPTY.function("sin", List.of())));
        // Here the lookup succeeds and inv(0) gives infinity. FunctionExpression then turns that
        // non-finite result into NaN.
        assertTrue(Double.isNaN(new FunctionExpression("inv", new ConstantExpression(0)).evaluate(EMPTY)));
    }
}
