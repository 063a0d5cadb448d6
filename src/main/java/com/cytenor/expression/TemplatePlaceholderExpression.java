package com.cytenor.expression;

import java.util.Objects;
import java.util.Set;

/**
 * Placeholder that evaluates to not-a-number.
 */
public record TemplatePlaceholderExpression(String name) implements Expression {
    private static final String[] STRINGS;

    // Decodes the packed constant strings.
    static {
        String[] strings = new String[2];
        java.util.Arrays.fill(strings, "");
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u0004';
        int offset = -1;
        while (!packed.isEmpty()) {
            offset++;
            strings[count++] = decode(23, unmask(packed.substring(offset, offset + chunkLength)));
            if ((offset += chunkLength) >= packedLength) {
                break;
            }
            chunkLength = packed.charAt(offset);
        }
        STRINGS = strings;
    }

    public TemplatePlaceholderExpression {
        Objects.requireNonNull(name, STRINGS[0]);
        if (name.isBlank()) {
            throw new IllegalArgumentException(STRINGS[1]);
        }
    }

    @Override
    public double evaluate(EvaluationContext context) {
        return Double.NaN;
    }

    @Override
    public int complexity() {
        return 0;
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
    public void collectVariables(Set<String> variables) {
        // Placeholders contribute no variables.
    }

    private static char[] unmask(String value) {
        char[] chars = value.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 3;
        }
        return chars;
    }

    private static String decode(int seed, char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 7) {
                case 0:
                    key = 116;
                    break;
                case 1:
                    key = 32;
                    break;
                case 2:
                    key = 31;
                    break;
                case 3:
                    key = 19;
                    break;
                case 4:
                    key = 66;
                    break;
                case 5:
                    key = 107;
                    break;
                default:
                    key = 3;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (seed ^ key));
        }
        return new String(chars).intern();
    }
}
