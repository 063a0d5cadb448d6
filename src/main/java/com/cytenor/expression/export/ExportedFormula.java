/*
 * Pairs an exported formula string with a map from helper names to their implementation text. The
 * compact constructor rejects null for either part and freezes the map, and its null-check
 * messages are built once by the static initializer through mask and unmask.
 */
package com.cytenor.expression.export;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The result of an export: a formula expression together with the implementations of the helper functions it
 * relies on.
 */
public record ExportedFormula(String expression, Map<String, String> helperImplementations) {
  /**
   * Null-check messages for the constructor, in order: expression, then helper map.
   */
  private static final String[] STRINGS;

  static {
    String[] strings = new String[2];
    java.util.Arrays.fill(strings, "");
    int count = 0;
    String packed = "";
    int length = packed.length();
    char partLength = '\n';
    int index = -1;
    // Each pass decodes one segment of partLength chars, then reads the next segment's length from
    // the char that follows it.
    while (!packed.isEmpty()) {
      index++;
      strings[count++] = unmask(35, mask(packed.substring(index, index + partLength)));
      if ((index += partLength) >= length) {
        break;
      }
      partLength = packed.charAt(index);
    }
    STRINGS = strings;
  }

  public ExportedFormula {
    expression = Objects.requireNonNull(expression, STRINGS[0]);
    // The LinkedHashMap copy keeps the caller's order and ignores later changes to the caller's
    // map, and the wrapper blocks changes through the accessor.
    helperImplementations = Collections.unmodifiableMap(new LinkedHashMap<>(Objects.requireNonNull(helperImplementations, STRINGS[1])));
  }

  /** First step of decoding the class's encoded string constants. */
  private static char[] mask(String string) {
    char[] chars = string.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0x5d;
    }
    return chars;
  }

  /** Second step of decoding the class's encoded string constants. */
  private static String unmask(int seed, char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 7) {
        case 0:
          mask = 113;
          break;
        case 1:
          mask = 75;
          break;
        case 2:
          mask = 95;
          break;
        case 3:
          mask = 65;
          break;
        case 4:
          mask = 37;
          break;
        case 5:
          mask = 75;
          break;
        default:
          mask = 93;
          break;
      }
      // The key is seed XOR a value picked by i % 7, so it repeats every seven chars.
      chars[i] = (char) (chars[i] ^ (seed ^ mask));
    }
    return new String(chars).intern();
  }
}
