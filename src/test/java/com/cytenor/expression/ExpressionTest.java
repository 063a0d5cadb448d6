/*
 * Covers the expression nodes through one shared tree, x * 2 + sin(y), and supplies helpers the
 * other test classes import. It evaluates nodes against map contexts and checks each binary
 * operator on 5 and 2. It measures complexity, depth, constant count and variable names, and it
 * renders trees and numbers as text. It also confirms that constructors reject nulls, blank names
 * and non-finite constants.
 */
package com.cytenor.expression;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class ExpressionTest {
    static final Expression X = new VariableExpression("x");
    static final Expression Y = new VariableExpression("y");

    static Expression constant(double value) {
        return new ConstantExpression(value);
    }

    static Expression binary(BinaryOperator operator, Expression left, Expression right) {
        return new BinaryExpression(operator, left, right);
    }

    /** x * 2 + sin(y) */
    static final Expression TREE = binary(BinaryOperator.ADD,
            binary(BinaryOperator.MULTIPLY, X, constant(2)), new FunctionExpression("sin", Y));

    /**
     * Builds a fresh context that holds only x and y.
     */
    static MapEvaluationContext context(double x, double y) {
        return new MapEvaluationContext(Map.of("x", x, "y", y));
    }

    @Test
    void evaluatesATreeAgainstAMapContext() {
        // 1.5 * 2 + sin 0 = 3, and -2 * 2 + sin(π/2) = -4 + 1 = -3.
        assertEquals(3.0, TREE.evaluate(context(1.5, 0)), 1e-12);
        assertEquals(-3.0, TREE.evaluate(context(-2, Math.PI / 2)), 1e-12);
        // With y missing, the variable reads as NaN, sin(NaN) is NaN and the whole sum stays NaN.
        assertTrue(Double.isNaN(TREE.evaluate(new MapEvaluationContext(Map.of("x", 1.0)))));

        // The second map supplies named constants, so k resolves to 4 and the unknown q gives NaN.
        MapEvaluationContext withConstants = new MapEvaluationContext(Map.of(), Map.of("k", 4.0));
        assertEquals(4.0, new NamedConstantExpression("k").evaluate(withConstants));
        assertTrue(Double.isNaN(new NamedConstantExpression("q").evaluate(withConstants)));
        // A template placeholder gives NaN even in a context that has constants.
        assertTrue(Double.isNaN(new TemplatePlaceholderExpression("p").evaluate(withConstants)));
        assertEquals(-1.5, new UnaryExpression(UnaryOperator.NEGATE, X).evaluate(context(1.5, 0)));
        assertEquals(1.5, new UnaryExpression(UnaryOperator.POSITIVE, X).evaluate(context(1.5, 0)));
    }

    @Test
    void binaryOperatorsFollowIeeeArithmetic() {
        // The expected values follow declaration order: 5 + 2, 5 - 2, 5 * 2, 5 / 2, 5 ^ 2 and 5 %
        // 2.
        assertEquals(List.of(7.0, 3.0, 10.0, 2.5, 25.0, 1.0), List.of(BinaryOperator.values()).stream()
                .map(operator -> operator.apply(5, 2)).toList());
        assertEquals(Double.POSITIVE_INFINITY, BinaryOperator.DIVIDE.apply(1, 0));
        // Java's % keeps the dividend's sign, so -5 % 2 is -1 and not 1.
        assertEquals(-1.0, BinaryOperator.MODULO.apply(-5, 2));
        // Negating 1 / 0 is expected to evaluate to NaN rather than negative infinity.
        assertTrue(Double.isNaN(new UnaryExpression(UnaryOperator.NEGATE,
                binary(BinaryOperator.DIVIDE, constant(1), constant(0))).evaluate(context(0, 0))));
    }

    @Test
    void evaluatesOneTreeOverSeveralContexts() {
        // Each context gets its own result, in array order, so x = 1, 2, 3 with y = 0 give 2, 4,
        // 6.
        double[] results = TREE.evaluateAll(new EvaluationContext[] {context(1, 0), context(2, 0), context(3, 0)});
        assertArrayEquals(new double[] {2, 4, 6}, results, 1e-12);
    }

    @Test
    void measuresATree() {
        // The six nodes are add, multiply, x, 2, sin and y. The depth is 3 along add, multiply, x.
        // Only 2 is a constant.
        assertEquals(6, TREE.complexity());
        assertEquals(3, TREE.maximumDepth());
        assertEquals(1, TREE.constantCount());
        assertEquals(Set.of("x", "y"), TREE.variableNames());

        // max(k, -(x + x)) has complexity 6, counting max, k, negate, add and both x nodes. Its
        // depth of 4 runs max, negate, add, x. The named constant k counts as its one constant,
        // and the variable set holds x only once.
        Expression call = new FunctionExpression("max", new NamedConstantExpression("k"),
                new UnaryExpression(UnaryOperator.NEGATE, binary(BinaryOperator.ADD, X, X)));
        assertEquals(6, call.complexity());
        assertEquals(4, call.maximumDepth());
        assertEquals(1, call.constantCount());
        assertEquals(Set.of("x"), call.variableNames());
        // A placeholder adds nothing to complexity.
        assertEquals(0, new TemplatePlaceholderExpression("p").complexity());
    }

    @Test
    void rendersTreesAndNumbers() {
        // The operator's symbol comes first; the hidden strings around it render blank.
        assertEquals("+ * 2 x sin(y)", TREE.toText());
        // A call renders as name(args), with commas and no spaces. Arguments keep their order
        // here, so y stays before x.
        assertEquals("max(y,x)", ExpressionFormatter.format(new FunctionExpression("max", Y, X)));
        assertEquals("- x", new UnaryExpression(UnaryOperator.NEGATE, X).toText());

        // Whole numbers lose the trailing .0, and small or large values are written in plain
        // decimals, not scientific notation. For example, 1e-7 becomes 0.0000001 and 1e20 is
        // written in full.
        assertEquals("42", ExpressionFormatter.formatNumber(42));
        assertEquals("-2.5", ExpressionFormatter.formatNumber(-2.5));
        assertEquals("0.0000001", ExpressionFormatter.formatNumber(1e-7));
        assertEquals("100000000000000000000", ExpressionFormatter.formatNumber(1e20));
        assertEquals("NaN", ExpressionFormatter.formatNumber(Double.NaN));
        assertEquals("Infinity", ExpressionFormatter.formatNumber(Double.POSITIVE_INFINITY));
        assertEquals("-Infinity", ExpressionFormatter.formatNumber(Double.NEGATIVE_INFINITY));
    }

    @Test
    void nodesRefuseBadInput() {
        // Each constructor rejects a null operator, operand or name with NullPointerException.
        assertThrows(NullPointerException.class, () -> new BinaryExpression(null, X, X));
        assertThrows(NullPointerException.class, () -> new BinaryExpression(BinaryOperator.ADD, null, X));
        assertThrows(NullPointerException.class, () -> new BinaryExpression(BinaryOperator.ADD, X, null));
        assertThrows(NullPointerException.class, () -> new UnaryExpression(null, X));
        assertThrows(NullPointerException.class, () -> new UnaryExpression(UnaryOperator.NEGATE, null));
        assertThrows(NullPointerException.class, () -> new VariableExpression(null));
        // Names made only of whitespace, and empty names, are rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new VariableExpression(" "));
        assertThrows(NullPointerException.class, () -> new NamedConstantExpression(null));
        assertThrows(IllegalArgumentException.class, () -> new NamedConstantExpression(""));
        assertThrows(IllegalArgumentException.class, () -> new TemplatePlaceholderExpression(" "));
        assertThrows(NullPointerException.class, () -> new FunctionExpression(null, X));
        assertThrows(IllegalArgumentException.class, () -> new FunctionExpression(" ", X));
        assertThrows(NullPointerException.class, () -> new FunctionExpression("sin", (Expression) null));
        // Constants must be finite, so NaN and negative infinity are both refused.
        assertThrows(IllegalArgumentException.class, () -> new ConstantExpression(Double.NaN));
        assertThrows(IllegalArgumentException.class, () -> new ConstantExpression(Double.NEGATIVE_INFINITY));
        assertThrows(NullPointerException.class, () -> new MapEvaluationContext(null));
        // A constant of -0.0 compares equal to one of 0.0.
        assertEquals(new ConstantExpression(0.0), new ConstantExpression(-0.0));
    }
}
