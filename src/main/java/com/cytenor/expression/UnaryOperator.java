/*
 * POSITIVE returns its operand unchanged and NEGATE flips the sign, turning 0.0 into -0.0. The
 * symbol is what rendering prints.
 */
package com.cytenor.expression;

/** The operators that take one operand. */
public enum UnaryOperator {
    POSITIVE("+"),
    NEGATE("-");

    private final String symbol;

    UnaryOperator(String symbol) {
        this.symbol = symbol;
    }

    public String symbol() {
        return symbol;
    }

    public double apply(double value) {
        return this == NEGATE ? -value : value;
    }
}
