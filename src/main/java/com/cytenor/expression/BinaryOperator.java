/*
 * Each operator carries the symbol used for rendering and applies plain double arithmetic.
 * Division by zero therefore gives an infinity, and MODULO keeps the dividend's sign, as Java's %
 * does.
 */
package com.cytenor.expression;

/** The operators that join two operands. */
public enum BinaryOperator {
    ADD("+"),
    SUBTRACT("-"),
    MULTIPLY("*"),
    DIVIDE("/"),
    POWER("^"),
    MODULO("%");

    private final String symbol;

    BinaryOperator(String symbol) {
        this.symbol = symbol;
    }

    public String symbol() {
        return symbol;
    }

    /** Whether the operands may be swapped without changing the result. */
    public boolean commutative() {
        // Only these two qualify. SUBTRACT, DIVIDE, POWER and MODULO all depend on the order of
        // their operands.
        return this == ADD || this == MULTIPLY;
    }

    public double apply(double left, double right) {
        return switch (this) {
            case ADD -> left + right;
            case SUBTRACT -> left - right;
            case MULTIPLY -> left * right;
            case DIVIDE -> left / right;
            case POWER -> Math.pow(left, right);
            case MODULO -> left % right;
        };
    }
}
