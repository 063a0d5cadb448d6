package com.cytenor.expression;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * Renders an {@link Expression} as text.
 */
public final class ExpressionFormatter {

    private static final String[] STRINGS;

    static {
        String[] strings = new String[4];
        java.util.Arrays.fill(strings, "");
        int count = 0;
        String packed = "";
        char segmentLength = '\u0006';
        int key = 89;
        boolean lastPart = false;
        int position = -1;
        // Each packed string holds length-prefixed segments; the remaining entries
        // are stored in a second packed string with its own key.
        while (!packed.isEmpty()) {
            position++;
            strings[count++] = decrypt(key, prepare(packed.substring(position, position + segmentLength)));
            position += segmentLength;
            if (position < packed.length()) {
                segmentLength = packed.charAt(position);
            } else if (lastPart) {
                break;
            } else {
                lastPart = true;
                packed = "";
                segmentLength = '\b';
                key = 110;
                position = -1;
            }
        }
        STRINGS = strings;
    }

    private ExpressionFormatter() {
    }

    public static String format(Expression expression) {
        Objects.requireNonNull(expression);
        return switch (expression) {
            case ConstantExpression constant -> formatNumber(constant.value());
            case NamedConstantExpression constant -> STRINGS[0] + constant.name();
            case VariableExpression variable -> STRINGS[1] + variable.name();
            case UnaryExpression unary -> "" + unary.operator().symbol() + " " + format(unary.operand()) + "";
            case BinaryExpression binary -> formatBinary(binary);
            case FunctionExpression fn -> formatFunction(fn);
            case HistoryExpression history -> STRINGS[2] + history.variableName() + "" + history.lag() + "";
            case HistoryFunctionExpression function -> formatHistoryFunction(function);
            case TemplatePlaceholderExpression placeholder -> STRINGS[3] + placeholder.name();
        };
    }

    private static String formatBinary(BinaryExpression binary) {
        String left = format(binary.left());
        String right = format(binary.right());
        // Canonical, order-independent rendering for commutative operators.
        if (binary.operator().commutative() && left.compareTo(right) > 0) {
            String swap = left;
            left = right;
            right = swap;
        }
        return "" + binary.operator().symbol() + " " + left + " " + right + "";
    }

    private static String formatFunction(FunctionExpression fn) {
        StringBuilder builder = new StringBuilder(fn.functionName()).append('(');
        for (int i = 0; i < fn.arguments().size(); i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append(format(fn.arguments().get(i)));
        }
        return builder.append(')').toString();
    }

    private static String formatHistoryFunction(HistoryFunctionExpression function) {
        String rateSuffix = function.function().hasRateParameter()
                ? "" + function.maximumHistory() : "";
        return function.function().id()
                + rateSuffix
                + ""
                + format(function.source())
                + ""
                + formatNumber(function.parameter())
                + "";
    }

    /**
     * Formats a double, writing whole numbers without a fractional part and
     * avoiding scientific notation.
     */
    public static String formatNumber(double value) {
        if (value == 0.0d) {
            return ""; // covers both +0.0 and -0.0
        }
        if (value >= Long.MIN_VALUE && value < Long.MAX_VALUE
                && value == Math.rint(value)) {
            return Long.toString((long) value);
        }
        if (!Double.isFinite(value)) {
            return Double.toString(value);
        }
        String shortest = Double.toString(value);
        if (shortest.indexOf('E') >= 0 || shortest.indexOf('e') >= 0) {
            return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
        }
        return shortest;
    }

    private static char[] prepare(String text) {
        char[] chars = text.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x31;
        }
        return chars;
    }

    private static String decrypt(int key, char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 105;
                    break;
                case 1:
                    mask = 81;
                    break;
                case 2:
                    mask = 96;
                    break;
                case 3:
                    mask = 51;
                    break;
                case 4:
                    mask = 77;
                    break;
                case 5:
                    mask = 79;
                    break;
                default:
                    mask = 49;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

}
