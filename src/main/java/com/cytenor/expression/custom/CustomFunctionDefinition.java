/*
 * A user-defined function made of a name, an ordered list of parameter names and a body
 * expression, checked at construction so every variable in the body is one of the parameters.
 * evaluate binds the arguments to the parameters by position in a fresh context. It passes named
 * constants and function calls through to the caller's outer context, so the body sees only its
 * own parameters as variables. A class-wide enabled flag is set to true during static
 * initialization and can be toggled and queried through the static methods. Error messages come
 * from STRINGS, built once by prepare and decrypt.
 */
package com.cytenor.expression.custom;

import com.cytenor.expression.EvaluationContext;
import com.cytenor.expression.Expression;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A custom function defined by named parameters and a body expression.
 */
public record CustomFunctionDefinition(
        String name,
        List<String> parameters,
        Expression body) {

    /**
     * Static, so one flag is shared by every definition.
     */
    private static boolean enabled;
    private static final String[] STRINGS;

    static {
        // Runs before the STRINGS table is built, so the flag already reads true once the class is
        // initialized.
        setEnabled(true);
        String[] strings = new String[7];
        java.util.Arrays.fill(strings, "");
        int count = 0;
        String packed = "";
        char segmentLength = '\r';
        int key = 112;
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
                // When the first packed string runs out, the loop switches once to the second
                // string with its own key and starting length; lastPart stops it at the end of
                // that second string.
                lastPart = true;
                packed = "";
                segmentLength = '%';
                key = 49;
                position = -1;
            }
        }
        STRINGS = strings;
    }

    public CustomFunctionDefinition {
        name = NameValidator.validate(name, STRINGS[0]);
        // Rejects a null list and checks each name through NameValidator. Stream.toList collects
        // the results into a new unmodifiable list, so later changes to the caller's list do not
        // reach this record.
        parameters = Objects.requireNonNull(parameters, STRINGS[1])
                .stream()
                .map(p -> NameValidator.validate(p, STRINGS[6]))
                .toList();
        // An empty parameter list is rejected, so every function takes at least one argument.
        if (parameters.isEmpty())
            throw new IllegalArgumentException(STRINGS[2]);
        Set<String> seen = new HashSet<>();
        // Duplicates are checked after validation, so names are compared in the form validate
        // returns. The message names the repeated parameter: (x, y, x) fails on x.
        parameters.forEach(p -> {
            if (!seen.add(p))
                throw new IllegalArgumentException(STRINGS[5] + p);
        });
        Objects.requireNonNull(body, STRINGS[3]);
        // Every body variable must be a parameter. The message lists the set difference:
        // parameters (x) with a body using x and y reports [y].
        if (!parameters.containsAll(body.variableNames())) {
            Set<String> unbound = new HashSet<>(body.variableNames());
            unbound.removeAll(parameters);
            throw new IllegalArgumentException(STRINGS[4] + unbound);
        }
    }

    public double evaluate(List<Double> arguments, EvaluationContext outer) {
        // A wrong argument count returns NaN instead of throwing.
        if (arguments.size() != parameters.size()) return Double.NaN;
        // Parameter i is bound to argument i.
        Map<String, Double> bound = new HashMap<>();
        for (int i = 0; i < parameters.size(); i++)
            bound.put(parameters.get(i), arguments.get(i));
        return body.evaluate(new EvaluationContext() {
            @Override
            public double variable(String n) {
                // Only parameters resolve; any other name yields NaN.
                return bound.getOrDefault(n, Double.NaN);
            }

            @Override
            public double namedConstant(String n) {
                // Passes through to outer, so the body can use the caller's named constants and
                // other functions.
                return outer.namedConstant(n);
            }

            @Override
            public double function(String n, List<Double> functionArguments) {
                return outer.function(n, functionArguments);
            }
        });
    }

    public static void setEnabled(boolean enabled) {
        CustomFunctionDefinition.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isDisabled() {
        // Simply the negation of isEnabled.
        return !isEnabled();
    }

    private static char[] prepare(String text) {
        char[] chars = text.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x2b;
        }
        return chars;
    }

    /**
     * Same scheme as the other helper: each character is XORed with key ^ mask, the mask cycling
     * by index mod 7, and the result is interned.
     */
    private static String decrypt(int key, char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 116;
                    break;
                case 1:
                    mask = 89;
                    break;
                case 2:
                    mask = 3;
                    break;
                case 3:
                    mask = 1;
                    break;
                case 4:
                    mask = 5;
                    break;
                case 5:
                    mask = 88;
                    break;
                default:
                    mask = 43;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
