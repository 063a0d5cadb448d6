package com.cytenor.expression.parse;

/**
 * Signals that an input expression is not syntactically valid. The message is the description followed by the
 * line and column; the character offset, line and column point at the offending position.
 */
public final class ParseException extends IllegalArgumentException {
  private final int offset;
  private final int line;
  private final int column;
  private static final String[] STRINGS;

  static {
    String[] strings = new String[2];
    java.util.Arrays.fill(strings, "");
    int count = 0;
    String packed = "";
    int length = packed.length();
    char partLength = '\t';
    int index = -1;
    while (!packed.isEmpty()) {
      index++;
      strings[count++] = unmask(113, mask(packed.substring(index, index + partLength)));
      if ((index += partLength) >= length) {
        break;
      }
      partLength = packed.charAt(index);
    }
    STRINGS = strings;
  }

  public ParseException(String description, int offset, int line, int column) {
    super(description + STRINGS[0] + line + STRINGS[1] + column);
    this.offset = offset;
    this.line = line;
    this.column = column;
  }

  /** The 0-based character index in the input where the error was detected. */
  public int getOffset() {
    return this.offset;
  }

  /** The 1-based line of the offending position. */
  public int getLine() {
    return this.line;
  }

  /** The 1-based column of the offending position. */
  public int getColumn() {
    return this.column;
  }

  /** First step of decoding the class's encoded string constants. */
  private static char[] mask(String string) {
    char[] chars = string.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0x68;
    }
    return chars;
  }

  /** Second step of decoding the class's encoded string constants. */
  private static String unmask(int seed, char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 7) {
        case 0:
          mask = 96;
          break;
        case 1:
          mask = 124;
          break;
        case 2:
          mask = 60;
          break;
        case 3:
          mask = 108;
          break;
        case 4:
          mask = 100;
          break;
        case 5:
          mask = 65;
          break;
        default:
          mask = 104;
          break;
      }
      chars[i] = (char) (chars[i] ^ (seed ^ mask));
    }
    return new String(chars).intern();
  }
}
