/*
 * Pins down what simplify does to small trees built from x, y and constants. It folds constant
 * operations and constant function calls, drops identity operands, rewrites negations, applies
 * rules for known functions, collects like terms and puts commutative operands in a fixed order.
 * It also checks that the instance method and the static ExpressionSimplifier.simplify agree. Leaf
 * nodes must come back as the same object, and a history function's source is simplified while its
 * window and maximum history stay the same.
 */
package com.cytenor.expression;

import static com.cytenor.expression.ExpressionTest.X;
import static com.cytenor.expression.ExpressionTest.Y;
import static com.cytenor.expression.ExpressionTest.binary;
import static com.cytenor.expression.ExpressionTest.constant;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class ExpressionSimplifierTest {
    static Expression negate(Expression operand) {
        return new UnaryExpression(UnaryOperator.NEGATE, operand);
    }

    static Expression call(String name, Expression... arguments) {
        return new FunctionExpression(name, arguments);
    }

    @Test
    void simplifiesATree() {
        // (1 * x) + 0 loses both identities, which leaves x.
        Expression tree = binary(BinaryOperator.ADD, binary(BinaryOperator.MULTIPLY, constant(1), X), constant(0));
        assertEquals(X, tree.simplify());
        assertEquals(X, ExpressionSimplifier.simplify(tree));
    }

    @Test
    void foldsConstantsAndIdentities() {
        assertEquals(constant(7), binary(BinaryOperator.ADD, constant(3), constant(4)).simplify());
        // max over two constants is computed at simplify time and gives the constant 2.
        assertEquals(constant(2), call("max", constant(1), constant(2)).simplify());
        assertEquals(X, binary(BinaryOperator.POWER, X, constant(1)).simplify());
        assertEquals(X, binary(BinaryOperator.DIVIDE, X, constant(1)).simplify());
        // Both 0 - x and -1 * x become a negation node rather than a binary one.
        assertEquals(negate(X), binary(BinaryOperator.SUBTRACT, constant(0), X).simplify());
        assertEquals(negate(X), binary(BinaryOperator.MULTIPLY, constant(-1), X).simplify());
        // Division by zero is not folded into a constant.
        Expression byZero = binary(BinaryOperator.DIVIDE, constant(1), constant(0));
        assertEquals(byZero, byZero.simplify());
    }

    @Test
    void rewritesNegations() {
        // x - (-y) becomes x + y, and x + (-y) becomes x - y.
        assertEquals(binary(BinaryOperator.ADD, X, Y), binary(BinaryOperator.SUBTRACT, X, negate(Y)).simplify());
        assertEquals(binary(BinaryOperator.SUBTRACT, X, Y), binary(BinaryOperator.ADD, X, negate(Y)).simplify());
        assertEquals(X, negate(negate(X)).simplify());
        assertEquals(X, new UnaryExpression(UnaryOperator.POSITIVE, X).simplify());
        // Negating a constant folds into the negative constant itself.
        assertEquals(constant(-3), negate(constant(3)).simplify());
    }

    @Test
    void simplifiesFunctionCalls() {
        // abs of abs collapses to one abs, and abs around exp is dropped because exp is never
        // negative.
        assertEquals(call("abs", X), call("abs", call("abs", X)).simplify());
        assertEquals(call("exp", X), call("abs", call("exp", X)).simplify());
        // sin is odd, so the minus moves outside the call. cos is even, so a minus or an abs on
        // its argument is dropped.
        assertEquals(negate(call("sin", X)), call("sin", negate(X)).simplify());
        assertEquals(call("cos", X), call("cos", negate(X)).simplify());
        assertEquals(call("cos", X), call("cos", call("abs", X)).simplify());
        // safe_div by 1 or -1 reduces to x or -x, since neither divisor is near zero.
        assertEquals(X, call("safe_div", X, constant(1)).simplify());
        assertEquals(negate(X), call("safe_div", X, constant(-1)).simplify());
        assertEquals(X, call("pow", X, constant(1)).simplify());
        assertEquals(X, call("min", X, X).simplify());
        // hypot's arguments are put in the same x-before-y order used for commutative operators.
        assertEquals(call("hypot", X, Y), call("hypot", Y, X).simplify());
        // exp has no rule for a negated argument, so the call is kept as written.
        assertEquals(call("exp", negate(X)), call("exp", negate(X)).simplify());
        // An unknown function keeps its call, but its argument is still simplified.
        assertEquals(call("custom", X), call("custom", binary(BinaryOperator.MULTIPLY, X, constant(1))).simplify());
    }

    @Test
    void collectsLikeTermsAndOrdersOperands() {
        // 2x + 3x collects into 5x, and sin x + sin x becomes 2 * sin x.
        Expression sum = binary(BinaryOperator.ADD,
                binary(BinaryOperator.MULTIPLY, constant(2), X), binary(BinaryOperator.MULTIPLY, constant(3), X));
        assertEquals(binary(BinaryOperator.MULTIPLY, constant(5), X), sum.simplify());
        Expression sine = call("sin", X);
        assertEquals(binary(BinaryOperator.MULTIPLY, constant(2), sine), binary(BinaryOperator.ADD, sine, sine).simplify());
        // A bare variable added to itself is kept as x + x, unlike the repeated sine call.
        assertEquals(binary(BinaryOperator.ADD, X, X), binary(BinaryOperator.ADD, X, X).simplify());
        // y + x is reordered to x + y, but y - x keeps its order because SUBTRACT is not
        // commutative.
        assertEquals(binary(BinaryOperator.ADD, X, Y), binary(BinaryOperator.ADD, Y, X).simplify());
        assertEquals(binary(BinaryOperator.SUBTRACT, Y, X), binary(BinaryOperator.SUBTRACT, Y, X).simplify());
        // The text lists the operands in their reordered form after the operator.
        assertEquals("+ x y", binary(BinaryOperator.ADD, Y, X).toText());
    }

    @Test
    void keepsLeavesAndSimplifiesHistorySources() {
        Expression history = new HistoryExpression("x", 1);
        // A HistoryExpression is a leaf, so simplify returns the very same instance.
        assertSame(history, history.simplify());
        // Only the source x + 0 is reduced. The window 2 and the maximum history 5 carry over
        // unchanged.
        HistoryFunctionExpression delay = new HistoryFunctionExpression(HistoryFunction.DELAY,
                binary(BinaryOperator.ADD, X, constant(0)), 2, 5);
        assertEquals(new HistoryFunctionExpression(HistoryFunction.DELAY, X, 2, 5), delay.simplify());
    }
}
