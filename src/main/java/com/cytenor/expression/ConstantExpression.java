/*
 * Holds a literal leaf whose evaluation ignores the context and returns the stored value. The
 * compact constructor rejects NaN and infinities and folds -0.0 into 0.0.
 */
package com.cytenor.expression;

import java.util.Set;

/** A finite literal value. Negative zero is normalized to positive zero. */
public record ConstantExpression(double value) implements Expression {
    /**
     * The rejection message is decoded once, when the class initializes.
     */
    private static final String message = decode(37,
            toKeyChars(""));

    public ConstantExpression {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(message);
        }
        // Because -0.0 == 0.0 is true, this branch also catches negative zero. Record equality
        // compares doubles with Double.compare, so without the fold 0.0 and -0.0 would be unequal
        // constants.
        if (value == 0.0) {
            value = 0.0;
        }
    }

    @Override
    public double evaluate(EvaluationContext context) {
        return value;
    }

    @Override
    public int complexity() {
        // A leaf counts as one node, one level deep, and one constant, matching the 1 + sums used
        // by operator nodes.
        return 1;
    }

    @Override
    public int maximumDepth() {
        return 1;
    }

    @Override
    public int constantCount() {
        return 1;
    }

    @Override
    public void collectVariables(Set<String> variableNames) {
    }

    private static char[] toKeyChars(String s) {
        char[] chars = s.toCharArray();
        // Only an input of exactly one character gets the extra XOR.
        if (chars.length == 1) {
            chars[0] ^= 0x31;
        }
        return chars;
    }

    /** Decodes the characters in place with a position-dependent XOR mask. */
    private static String decode(int key, char[] chars) {
        // The mask picked by position modulo seven is combined with the key before each character
        // is XORed.
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 82;
                    break;
                case 1:
                    mask = 13;
                    break;
                case 2:
                    mask = 52;
                    break;
                case 3:
                    mask = 43;
                    break;
                case 4:
                    mask = 74;
                    break;
                case 5:
                    mask = 41;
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
