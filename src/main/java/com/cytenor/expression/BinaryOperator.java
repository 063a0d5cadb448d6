package com.cytenor.expression;

/** The operators that join two operands. */
public enum BinaryOperator {
    ADD("+"),
    SUBTRACT("-"),
    MULTIPLY("*"),
    DIVIDE("/"),
    POWER("^"),
    MODULO("%");

    private static String[] labels;

    static {
        setLabels(new String[0]);
    }

    private final String symbol;

    BinaryOperator(String symbol) {
        this.symbol = symbol;
    }

    public String symbol() {
        return symbol;
    }

    /** Whether the operands may be swapped without changing the result. */
    public boolean commutative() {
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

    public static void setLabels(String[] labels) {
        BinaryOperator.labels = labels;
    }

    public static String[] state() {
        return labels;
    }
}
