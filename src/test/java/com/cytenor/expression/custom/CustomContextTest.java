/*
 * Tests CustomContext, which wraps a delegate EvaluationContext and lays user-defined constants
 * and functions over it. The fixture defines k = 3, f(a, b) = a·k + b and g(a) = f(a, a) + sin(a),
 * so g calls both another custom function and a built-in one. The tests check that these
 * definitions evaluate correctly. They also check that any name the definitions do not cover,
 * including history lookups, goes to the delegate. Finally, they check that the definition
 * constructors reject malformed names, parameter lists and bodies.
 */
package com.cytenor.expression.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytenor.expression.BinaryExpression;
import com.cytenor.expression.BinaryOperator;
import com.cytenor.expression.ConstantExpression;
import com.cytenor.expression.EvaluationContext;
import com.cytenor.expression.Expression;
import com.cytenor.expression.FunctionExpression;
import com.cytenor.expression.HistoryExpression;
import com.cytenor.expression.HistoryFunction;
import com.cytenor.expression.HistoryFunctionExpression;
import com.cytenor.expression.MapEvaluationContext;
import com.cytenor.expression.NamedConstantExpression;
import com.cytenor.expression.VariableExpression;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class CustomContextTest {
    static final Expression A = new VariableExpression("a");
    static final Expression B = new VariableExpression("b");
    static final Expression X = new VariableExpression("x");
    /**
     * Constant k with value 3; definitionsRefuseBadInput shows that its third argument must lie
     * between 0 and 10 000.
     */
    static final CustomConstantDefinition K = new CustomConstantDefinition("k", 3, 1);
    /** f(a, b) = a * k + b */
    static final CustomFunctionDefinition F = new CustomFunctionDefinition("f", List.of("a", "b"),
            new BinaryExpression(BinaryOperator.ADD,
                    new BinaryExpression(BinaryOperator.MULTIPLY, A, new NamedConstantExpression("k")), B));
    /** g(a) = f(a, a) + sin(a) */
    static final CustomFunctionDefinition G = new CustomFunctionDefinition("g", List.of("a"),
            new BinaryExpression(BinaryOperator.ADD, new FunctionExpression("f", A, A), new FunctionExpression("sin", A)));

    /**
     * Builds a fresh context over the given delegate, so no test shares state with another.
     */
    static CustomContext over(EvaluationContext delegate) {
        return new CustomContext(delegate, List.of(K), List.of(F, G));
    }

    @Test
    void evaluatesCustomConstantsAndFunctions() {
        // Covers a positive and a negative fractional x. For x = 2, f(x, 2) = 2·3 + 2 = 8 and g(2)
        // = 8 + sin 2.
        for (double x : new double[] {2, -0.5}) {
            CustomContext context = over(new MapEvaluationContext(Map.of("x", x)));
            assertEquals(x * 3 + 2, new FunctionExpression("f", X, new ConstantExpression(2)).evaluate(context), 1e-12);
            assertEquals(x * 3 + x + Math.sin(x), new FunctionExpression("g", X).evaluate(context), 1e-12);
            assertEquals(3.0, new NamedConstantExpression("k").evaluate(context));
            // Variables are not defined by the custom layer, so x comes from the delegate.
            assertEquals(x, X.evaluate(context));
        }
    }

    @Test
    void fallsBackToItsDelegate() {
        // The delegate supplies its own constants c = 7 and k = 9 to test precedence.
        CustomContext context = over(new MapEvaluationContext(Map.of("x", 1.0), Map.of("c", 7.0, "k", 9.0)));
        assertEquals(7.0, new NamedConstantExpression("c").evaluate(context));
        // The custom k = 3 shadows the delegate's k = 9.
        assertEquals(3.0, new NamedConstantExpression("k").evaluate(context));
        // An unknown constant yields NaN instead of throwing.
        assertTrue(Double.isNaN(new NamedConstantExpression("unknown").evaluate(context)));
        assertEquals(Math.sin(1), new FunctionExpression("sin", X).evaluate(context), 1e-12);
        // Calling f with one argument when it declares two yields NaN, as does an unknown function
        // name.
        assertTrue(Double.isNaN(new FunctionExpression("f", X).evaluate(context)));
        assertTrue(Double.isNaN(new FunctionExpression("nope", X).evaluate(context)));
        // With the map delegate, EMA of x at factor 0.5 returns x itself, 1.0.
        assertEquals(1.0, new HistoryFunctionExpression(HistoryFunction.EMA, X, 0.5).evaluate(context));

        // Fixed answers make each pass-through visible: variable 4, valueAt 4 - lag, historyAt
        // 10·age and one history entry.
        EvaluationContext history = new EvaluationContext() {
            @Override
            public double variable(String name) {
                return 4;
            }

            @Override
            public double valueAt(String name, int lag) {
                return 4 - lag;
            }

            @Override
            public double historyAt(Expression source, int age) {
                return 10 * age;
            }

            @Override
            public int historyCount() {
                return 1;
            }
        };
        // The lag 2 reaches the delegate unchanged: valueAt("x", 2) = 4 - 2 = 2.
        assertEquals(2.0, new HistoryExpression("x", 2).evaluate(over(history)));
        // Ages 0 and 1 hold 0 and 10: decay is 0.5 * 10 + 0.
        assertEquals(5.0, new HistoryFunctionExpression(HistoryFunction.DECAY, X, 0.5).evaluate(over(history)));
    }

    @Test
    void definitionsRefuseBadInput() {
        // Each name is empty, starts with a digit, or contains '-', a space or '$', and it is
        // refused as a constant name, a function name and a parameter name.
        for (String name : new String[] {"", "1a", "a-b", "a b", "$a"}) {
            assertThrows(IllegalArgumentException.class, () -> new CustomConstantDefinition(name, 1, 1), name);
            assertThrows(IllegalArgumentException.class, () -> new CustomFunctionDefinition(name, List.of("a"), A));
            assertThrows(IllegalArgumentException.class, () -> new CustomFunctionDefinition("h", List.of(name), A));
        }
        // A leading underscore, digits after the first character, and a third argument of 0 are
        // all accepted.
        new CustomConstantDefinition("_k2", 1, 0);
        assertThrows(NullPointerException.class, () -> new CustomConstantDefinition(null, 1, 1));
        // A NaN value is refused, and the third argument must stay within 0 to 10 000.
        assertThrows(IllegalArgumentException.class, () -> new CustomConstantDefinition("k", Double.NaN, 1));
        assertThrows(IllegalArgumentException.class, () -> new CustomConstantDefinition("k", 1, -1));
        assertThrows(IllegalArgumentException.class, () -> new CustomConstantDefinition("k", 1, 10_001));
        // Duplicate parameters and an empty parameter list are refused, as is a body that uses b
        // when b is not a parameter.
        assertThrows(IllegalArgumentException.class, () -> new CustomFunctionDefinition("h", List.of("a", "a"), A));
        assertThrows(IllegalArgumentException.class, () -> new CustomFunctionDefinition("h", List.of(), A));
        assertThrows(IllegalArgumentException.class, () -> new CustomFunctionDefinition("h", List.of("a"), B));
        // Null arguments throw NullPointerException rather than IllegalArgumentException.
        assertThrows(NullPointerException.class, () -> new CustomFunctionDefinition("h", null, A));
        assertThrows(NullPointerException.class, () -> new CustomFunctionDefinition("h", List.of("a"), null));
        assertThrows(NullPointerException.class, () -> new CustomContext(null, List.of(), List.of()));
    }
}
