/*
 * Represents an operator node of an expression tree: evaluation computes both operand values and
 * hands them to the operator's apply. The size, depth, constant and variable queries each recurse
 * into both children and combine their answers, so a whole tree's metrics come from its subtrees.
 * The three null-check messages are unpacked by a static initializer when the class loads, before
 * any instance is built.
 */
package com.cytenor.expression;

import java.util.Objects;
import java.util.Set;

/** Two operands joined by one operator, evaluated strictly left first. */
public record BinaryExpression(BinaryOperator operator, Expression left, Expression right)
        implements Expression {
    private static final String[] messages;

    static {
        // The packed text holds length-prefixed encoded parts, one per message.
        String[] decoded = new String[3];
        // Filling every slot keeps messages[0] to messages[2] non-null even if the loop stores
        // fewer than three parts.
        java.util.Arrays.fill(decoded, "");
        int index = 0;
        String packed = "";
        int packedLength = "".length();
        char partLength = '\b';
        // Starting at -1 lets the increment at the loop top land on the first part. With a first
        // length of 8 ('\b'), the loop reads chars 0 to 7 and moves to 8, where the next length
        // character sits; the next part then starts at 9.
        int position = -1;
        while (!packed.isEmpty()) {
            position++;
            String part = decode(97, toKeyChars(packed.substring(position, position + partLength)));
            decoded[index++] = part;
            // The loop stops once the cursor reaches or passes the end, so no length character is
            // read beyond the text.
            if ((position += partLength) >= packedLength) {
                break;
            }
            partLength = packed.charAt(position);
        }
        messages = decoded;
    }

    public BinaryExpression {
        // Components are checked in declaration order, so when several are null the operator is
        // the one reported.
        Objects.requireNonNull(operator, messages[0]);
        Objects.requireNonNull(left, messages[1]);
        Objects.requireNonNull(right, messages[2]);
    }

    @Override
    public double evaluate(EvaluationContext context) {
        // Java evaluates arguments left to right, so the left subtree is fully evaluated before
        // the right one.
        return operator.apply(left.evaluate(context), right.evaluate(context));
    }

    @Override
    public int complexity() {
        // Counts this node plus every node below it; an operator over two constants gives 1 + 1 +
        // 1 = 3.
        return 1 + left.complexity() + right.complexity();
    }

    @Override
    public int maximumDepth() {
        // An operator over a constant and another constant-only operator gives 1 + max(1, 2) = 3.
        return 1 + Math.max(left.maximumDepth(), right.maximumDepth());
    }

    @Override
    public int constantCount() {
        return left.constantCount() + right.constantCount();
    }

    @Override
    public void collectVariables(Set<String> variableNames) {
        // Both subtrees add into the same caller-owned set, so a name used on both sides is stored
        // once.
        left.collectVariables(variableNames);
        right.collectVariables(variableNames);
    }

    private static char[] toKeyChars(String s) {
        char[] chars = s.toCharArray();
        // Only a part shorter than two characters gets this extra XOR before decoding.
        if (chars.length < 2) {
            chars[0] ^= 0x49;
        }
        return chars;
    }

    /** Decodes the characters in place with a position-dependent XOR mask. */
    private static String decode(int key, char[] chars) {
        // Each character is XORed with key ^ mask, and the mask repeats every seven positions; the
        // result is interned.
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 23;
                    break;
                case 1:
                    mask = 104;
                    break;
                case 2:
                    mask = 43;
                    break;
                case 3:
                    mask = 79;
                    break;
                case 4:
                    mask = 127;
                    break;
                case 5:
                    mask = 92;
                    break;
                default:
                    mask = 73;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
