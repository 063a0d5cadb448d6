package com.cytenor.expression;

import java.util.Objects;
import java.util.Set;

/**
 * Named constant leaf resolved against an {@link EvaluationContext}.
 */
public record NamedConstantExpression(String name) implements Expression {
    public NamedConstantExpression {
        name = requireName(name);
    }

    @Override
    public double evaluate(EvaluationContext context) {
        return context.namedConstant(name);
    }

    @Override
    public int complexity() {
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
    public void collectVariables(Set<String> names) {
        // A named constant contributes no variables.
    }

    private static String requireName(String value) {
        Objects.requireNonNull(value, strings[0]);
        if (value.isBlank()) {
            throw new IllegalArgumentException(strings[1]);
        }
        return value;
    }

    private final static String[] strings;

    static {
        String[] decoded = new String[2];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0004';
        int offset = -1;
        while (!packed.isEmpty()) {
            offset++;
            String text = decodeString(98, charsOf(packed.substring(offset, offset + chunkLength)));
            decoded[count++] = text;
            if ((offset += chunkLength) >= packedLength) {
                break;
            }
            chunkLength = packed.charAt(offset);
        }
        strings = decoded;
    }

    private static char[] charsOf(String text){
        char[] chars=text.toCharArray();
        if(chars.length<2){
            chars[0]^=0x58;
        }
        return chars;
    }

    private static String decodeString(int key,char[] chars){
        int len=chars.length;
        int idx=0;
        while(len>idx){
            char value=chars[idx]; int mask;
            switch(idx%7){
                case 0: mask=58; break;
                case 1: mask=120; break;
                case 2: mask=37; break;
                case 3: mask=98; break;
                case 4: mask=51; break;
                case 5: mask=7; break;
                default: mask=88; break;
            }
            chars[idx]=(char)(value^(key^mask));
            idx++;
        }
        return new String(chars).intern();
    }

}
