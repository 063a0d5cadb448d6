/*
 * A record holding a named constant's value and a complexity score. Its compact constructor
 * rejects an invalid name, a non-finite value or a complexity outside 0 to 10,000. The error
 * messages come from a static STRINGS table built once at class initialization by the prepare and
 * decrypt helpers.
 */
package com.cytenor.expression.custom;

/** A custom named constant. */
public record CustomConstantDefinition(
        String name,
        double value,
        int complexity) {

    /**
     * Message texts used by the constructor: index 0 for the name check, 1 for the value check and
     * 2 for the complexity check.
     */
    private static final String[] STRINGS;

    static {
        String[] strings = new String[3];
        java.util.Arrays.fill(strings, "");
        int count = 0;
        String packed = "";
        char segmentLength = '\r';
        int position = -1;
        // The packed string holds length-prefixed segments.
        while (!packed.isEmpty()) {
            // Skips the length character, reads that many characters as one segment, then takes
            // the character after the segment as the next segment's length.
            position++;
            strings[count++] = decrypt(12, prepare(packed.substring(position, position + segmentLength)));
            position += segmentLength;
            if (position >= packed.length()) {
                break;
            }
            segmentLength = packed.charAt(position);
        }
        STRINGS = strings;
    }

    /**
     * The stored name is whatever NameValidator returns. NaN and both infinities are rejected. The
     * complexity bounds are inclusive, so 0 and 10000 pass and 10001 fails.
     */
    public CustomConstantDefinition {
        name = NameValidator.validate(name, STRINGS[0]);
        if (!Double.isFinite(value)) throw new IllegalArgumentException(STRINGS[1]);
        if (complexity < 0 || complexity > 10_000) throw new IllegalArgumentException(STRINGS[2]);
    }

    private static char[] prepare(String text) {
        char[] chars = text.toCharArray();
        // A one-character segment gets an extra XOR before decrypt.
        if (chars.length < 2) {
            chars[0] ^= 8;
        }
        return chars;
    }

    /**
     * Each character is XORed with key ^ mask, where the mask cycles by index mod 7, so index 7
     * reuses the index-0 mask; the result is interned.
     */
    private static String decrypt(int key, char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 27;
                    break;
                case 1:
                    mask = 27;
                    break;
                case 2:
                    mask = 88;
                    break;
                case 3:
                    mask = 84;
                    break;
                case 4:
                    mask = 72;
                    break;
                case 5:
                    mask = 11;
                    break;
                default:
                    mask = 8;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
