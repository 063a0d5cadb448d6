/*
 * Applies one operator to the value of a single child expression and reports tree metrics by
 * adding one level to the child's. Evaluation runs the operand first, then the operator, and turns
 * any result that is not finite into NaN. The constructor rejects a null operator or operand,
 * using messages from a string table that the static initializer fills before any instance exists.
 */
package com.cytenor.expression;

import java.util.Objects;
import java.util.Set;

/**
 * Unary arithmetic expression.
 *
 * @param operator unary operator
 * @param operand  embedded expression
 */
public record UnaryExpression(UnaryOperator operator, Expression operand) implements Expression {
    private static final String[] STRINGS;

    // Decodes the packed constant strings.
    static {
        String[] strings = new String[2];
        java.util.Arrays.fill(strings, "");
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\b';
        int offset = -1;
        while (!packed.isEmpty()) {
            offset++;
            strings[count++] = decode(9, unmask(packed.substring(offset, offset + chunkLength)));
            if ((offset += chunkLength) >= packedLength) {
                break;
            }
            chunkLength = packed.charAt(offset);
        }
        STRINGS = strings;
    }

    /**
     * Both components must be non-null; a null fails here with NullPointerException instead of
     * later inside evaluate.
     */
    public UnaryExpression {
        Objects.requireNonNull(operator, STRINGS[0]);
        Objects.requireNonNull(operand, STRINGS[1]);
    }

    @Override
    public double evaluate(EvaluationContext context) {
        double value = operator.apply(operand.evaluate(context));
        // Folds positive and negative infinity into NaN so callers see a single non-finite value;
        // for example, an operator result of Infinity comes back as NaN.
        return Double.isFinite(value) ? value : Double.NaN;
    }

    @Override
    public int complexity() {
        // Counts this node as one, so a unary node over a variable scores 1 + 1 = 2.
        return 1 + operand.complexity();
    }

    @Override
    public int maximumDepth() {
        return 1 + operand.maximumDepth();
    }

    @Override
    public int constantCount() {
        // A unary node holds no constant of its own, so the count is the operand's.
        return operand.constantCount();
    }

    @Override
    public void collectVariables(Set<String> variables) {
        // Adds nothing itself; the operand writes its names into the caller's set.
        operand.collectVariables(variables);
    }

    private static char[] unmask(String value) {
        char[] chars = value.toCharArray();
        if (chars.length < 2) {
            // Only a one-character chunk gets this extra XOR; longer chunks pass through
            // unchanged.
            chars[0] ^= 0x49;
        }
        return chars;
    }

    private static String decode(int seed, char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 7) {
                case 0:
                    key = 35;
                    break;
                case 1:
                    key = 90;
                    break;
                case 2:
                    key = 83;
                    break;
                case 3:
                    key = 74;
                    break;
                case 4:
                    key = 50;
                    break;
                case 5:
                    key = 87;
                    break;
                default:
                    key = 73;
                    break;
            }
            // XORs each char with the seed combined with a key picked by its index modulo 7, so
            // the key pattern repeats every seven characters.
            chars[index] = (char) (chars[index] ^ (seed ^ key));
        }
        return new String(chars).intern();
    }
}
