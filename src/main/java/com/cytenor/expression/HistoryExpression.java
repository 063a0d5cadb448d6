/*
 * Represents a leaf that reads a named variable a given number of steps back through the context's
 * valueAt. Construction requires a non-null, non-blank name and a lag of at least one. Evaluation
 * keeps finite values and turns infinities and NaN into NaN. The node weighs two in complexity, is
 * one level deep, holds no constants, and adds its name to the variable set.
 */
package com.cytenor.expression;

import java.util.Objects;
import java.util.Set;

/** Reads a variable's value from {@code lag} steps back; non-finite values become NaN. */
public record HistoryExpression(String variableName, int lag) implements Expression {
    private static final String[] messages;

    static {
        // The packed text holds length-prefixed encoded parts, one per message.
        String[] decoded = new String[3];
        java.util.Arrays.fill(decoded, "");
        int index = 0;
        String packed = "";
        int packedLength = ""
                .length();
        // The first part's length, 12, comes from this literal. Each later length is read from the
        // character that follows the previous part.
        char partLength = '\f';
        int position = -1;
        while (!packed.isEmpty()) {
            position++;
            String part = decode(42, toKeyChars(packed.substring(position, position + partLength)));
            decoded[index++] = part;
            if ((position += partLength) >= packedLength) {
                break;
            }
            partLength = packed.charAt(position);
        }
        messages = decoded;
    }

    public HistoryExpression {
        // Null is checked first, so a null name raises NullPointerException before isBlank is
        // called on it.
        Objects.requireNonNull(variableName, messages[0]);
        if (variableName.isBlank()) {
            throw new IllegalArgumentException(messages[1]);
        }
        // Zero and negative lags are rejected, so valueAt only ever receives a lag of one or more.
        if (lag < 1) {
            throw new IllegalArgumentException(messages[2]);
        }
    }

    @Override
    public double evaluate(EvaluationContext context) {
        double value = context.valueAt(variableName, lag);
        // Infinities and NaN from the context all become NaN, so callers can test for an unusable
        // reading with Double.isNaN alone.
        return Double.isFinite(value) ? value : Double.NaN;
    }

    @Override
    public int complexity() {
        // Weighted two, one more than a constant, though it still counts as a single-level leaf.
        return 2;
    }

    @Override
    public int maximumDepth() {
        return 1;
    }

    @Override
    public int constantCount() {
        return 0;
    }

    @Override
    public void collectVariables(Set<String> variableNames) {
        // Only the name is recorded, not the lag, so reads of one variable at different lags
        // register once.
        variableNames.add(variableName);
    }

    private static char[] toKeyChars(String s) {
        char[] chars = s.toCharArray();
        // A part shorter than two characters gets this extra XOR before decoding.
        if (chars.length < 2) {
            chars[0] ^= 0x42;
        }
        return chars;
    }

    /** Decodes the characters in place with a position-dependent XOR mask. */
    private static String decode(int key, char[] chars) {
        // Each character is XORed with key ^ mask, and the mask repeats every seven positions.
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 119;
                    break;
                case 1:
                    mask = 28;
                    break;
                case 2:
                    mask = 74;
                    break;
                case 3:
                    mask = 12;
                    break;
                case 4:
                    mask = 35;
                    break;
                case 5:
                    mask = 89;
                    break;
                default:
                    mask = 66;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
