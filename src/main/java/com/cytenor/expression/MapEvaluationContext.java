/*
 * Supplies variable and named-constant values from two maps copied at construction, so later
 * changes to the caller's maps are not seen. Unknown variables evaluate to NaN, while unknown
 * constants fall back to the interface's default namedConstant. Map.copyOf also rejects null keys
 * and values.
 */
package com.cytenor.expression;

import java.util.Map;
import java.util.Objects;

/**
 * Evaluation context backed by immutable copies of variable and named-constant maps.
 */
public record MapEvaluationContext(Map<String, Double> variables, Map<String, Double> constants) implements EvaluationContext {
    public MapEvaluationContext {
        // requireNonNull runs first, so a null map fails with this class's own message rather than
        // inside Map.copyOf.
        variables = Map.copyOf(Objects.requireNonNull(variables, strings[0]));
        constants = Map.copyOf(Objects.requireNonNull(constants, strings[1]));
    }

    public MapEvaluationContext(Map<String, Double> variables) {
        // Variables-only form: every named constant then goes through the interface default.
        this(variables, Map.of());
    }

    @Override
    public double variable(String name) {
        // A missing variable yields NaN instead of an exception, so undefined inputs carry through
        // the arithmetic.
        return variables.getOrDefault(name, Double.NaN);
    }

    @Override
    public double namedConstant(String name) {
        Double value = constants.get(name);
        // A supplied constant overrides the default, which is consulted only when the name is
        // absent.
        return value == null ? EvaluationContext.super.namedConstant(name) : value;
    }

    /**
     * Null-check messages for the two maps.
     */
    private final static String[] strings;

    static {
        // Fills the message table at class load, reading packed in chunks whose length comes from
        // the character after each chunk and transforming each chunk with key 95.
        String[] decoded = new String[2];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\t';
        int offset = -1;
        while (!packed.isEmpty()) {
            offset++;
            String text = decodeString(95, charsOf(packed.substring(offset, offset + chunkLength)));
            decoded[count++] = text;
            if ((offset += chunkLength) >= packedLength) {
                break;
            }
            chunkLength = packed.charAt(offset);
        }
        strings = decoded;
    }

    /**
     * A chunk shorter than two characters gets one extra XOR with 0x4e on its first character.
     */
    private static char[] charsOf(String text){
        char[] chars=text.toCharArray();
        if(chars.length<2){
            chars[0]^=0x4e;
        }
        return chars;
    }

    /**
     * XORs each character with the key combined with a mask that repeats every seven positions,
     * then interns the result.
     */
    private static String decodeString(int key,char[] chars){
        int len=chars.length;
        int idx=0;
        while(len>idx){
            char value=chars[idx]; int mask;
            switch(idx%7){
                case 0: mask=94; break;
                case 1: mask=95; break;
                case 2: mask=7; break;
                case 3: mask=125; break;
                case 4: mask=74; break;
                case 5: mask=56; break;
                default: mask=78; break;
            }
            chars[idx]=(char)(value^(key^mask));
            idx++;
        }
        return new String(chars).intern();
    }

}
