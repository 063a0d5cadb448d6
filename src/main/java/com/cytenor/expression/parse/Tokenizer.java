package com.cytenor.expression.parse;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Turns the raw text of a formula into a flat list of {@link Token}s that remember where in the source they came
 * from.
 *
 * <p>It reads numbers (with an optional fraction and exponent), identifiers made of letters, digits and
 * underscores, {@code $name} placeholders, and single-character operators, commas and parentheses.</p>
 */
public final class Tokenizer {
  private static final String[] STRINGS;

  static {
    String[] strings = new String[4];
    java.util.Arrays.fill(strings, "");
    int count = 0;
    String packed = "";
    int length = packed.length();
    char partLength = '\u0006';
    int index = -1;
    while (!packed.isEmpty()) {
      index++;
      strings[count++] = unmask(71, mask(packed.substring(index, index + partLength)));
      if ((index += partLength) >= length) {
        break;
      }
      partLength = packed.charAt(index);
    }

    packed = "";
    length = packed.length();
    partLength = '\u0016';
    index = -1;
    while (!packed.isEmpty()) {
      index++;
      strings[count++] = unmask(80, mask(packed.substring(index, index + partLength)));
      if ((index += partLength) >= length) {
        break;
      }
      partLength = packed.charAt(index);
    }
    STRINGS = strings;
  }

  private static char[] mask(String string) {
    char[] chars = string.toCharArray();
    switch (chars.length) {
      case 0:
      case 1: {
        chars[0] = (char)(chars[0] ^ 'g');
      }

      default: {
        return chars;
      }
    }
  }

  private static String unmask(int seed, char[] chars) {
    char[] unmasked = chars;
    int length = chars.length;
    int characters = seed;
    int i = 0;

    while (true) {
      if (length > i) {
        int mask;

        switch (i % 7) {
          case 0: {
            mask = '-';
            break;
          }

          case 1: {
            mask = 'D';
            break;
          }

          case 2: {
            mask = '@';
            break;
          }

          case 3: {
            mask = 'o';
            break;
          }

          case 4: {
            mask = '\u000f';
            break;
          }

          case 5: {
            mask = '3';
            break;
          }

          default: {
            mask = '\147';
          }
        }

        unmasked[i] = (char)(unmasked[i] ^ (characters ^ mask));
        ++i;
      } else {
        break;
      }
    }

    return new String(unmasked).intern();
  }

  /**
   * Tokenizes {@code source}, always ending the list with an {@link TokenType#END END} token.
   *
   * @throws ParseException if the text is not lexically valid
   */
  public List<Token> tokenize(String source) {
    Objects.requireNonNull(source, STRINGS[0]);
    List<Token> tokens = new ArrayList<>();
    int index = 0;
    int line = 1;
    int column = 1;

    while (index < source.length()) {
      char current = source.charAt(index);

      if (Character.isWhitespace(current)) {
        if (current == '\n') {
          ++line;
          column = 1;
        } else {
          ++column;
        }

        ++index;
        continue;
      }

      int offset = index;
      int startColumn = column;

      if (Character.isDigit(current)
          || current == '.' && index + 1 < source.length() && Character.isDigit(source.charAt(index + 1))) {
        index = scanNumber(source, index, line, column);
        String literal = source.substring(offset, index);

        tokens.add(new Token(TokenType.NUMBER, literal, offset, line, startColumn));
        column += index - offset;
        continue;
      }

      if (isIdentifierStart(current)) {
        ++index;
        while (index < source.length() && isIdentifierPart(source.charAt(index))) {
          ++index;
        }

        String literal = source.substring(offset, index);
        tokens.add(new Token(TokenType.IDENTIFIER, literal, offset, line, startColumn));
        column += index - offset;
        continue;
      }

      if (current == '$') {
        ++index;
        if (index >= source.length() || !isIdentifierStart(source.charAt(index))) {
          throw newError(STRINGS[1], offset, line, startColumn);
        }

        int nameStart = index;

        while (index < source.length() && isIdentifierPart(source.charAt(index))) {
          ++index;
        }

        tokens.add(new Token(TokenType.PLACEHOLDER, source.substring(nameStart, index), offset, line, startColumn));
        column += index - offset;
        continue;
      }

      TokenType type;
      switch (current) {
        case '%':
          type = TokenType.PERCENT;
          break;
        case '(':
          type = TokenType.LEFT_PAREN;
          break;
        case ')':
          type = TokenType.RIGHT_PAREN;
          break;
        case '*':
          type = TokenType.STAR;
          break;
        case '+':
          type = TokenType.PLUS;
          break;
        case ',':
          type = TokenType.COMMA;
          break;
        case '-':
          type = TokenType.MINUS;
          break;
        case '/':
          type = TokenType.SLASH;
          break;
        case '^':
          type = TokenType.CARET;
          break;
        default:
          throw newError(STRINGS[2] + current + "", index, line, column);
      }

      tokens.add(new Token(type, Character.toString(current), index, line, column));
      ++index;
      ++column;
    }

    tokens.add(new Token(TokenType.END, "", index, line, column));
    return List.copyOf(tokens);
  }

  private static int scanNumber(String source, int start, int line, int column) {
    int index = start;

    while (index < source.length()) {
      if (Character.isDigit(source.charAt(index))) {
        ++index;
        continue;
      }

      break;
    }

    fraction:
    {
      if (index < source.length() && source.charAt(index) == '.') {
        ++index;

        while (index < source.length()) {
          if (!Character.isDigit(source.charAt(index))) {
            break fraction;
          }

          ++index;
        }
      }
    }

    exponent:
    {
      if (index >= source.length() || source.charAt(index) != 'e' && source.charAt(index) != 'E') {
        break exponent;
      }

      int exponentStart = index++;
      if (index < source.length() && (source.charAt(index) == '+' || source.charAt(index) == '-')) {
        ++index;
      }

      int digitsStart = index;

      while (index < source.length()) {
        if (!Character.isDigit(source.charAt(index))) {
          break;
        }

        ++index;
      }

      if (digitsStart == index) {
        throw newError(STRINGS[3], exponentStart, line, column + exponentStart - start);
      }
    }

    return index;
  }

  /** Whether {@code c} may begin an identifier: a letter or '_'. */
  public static boolean isIdentifierStart(char c) {
    return c == '_' || Character.isLetter(c);
  }

  /** Whether {@code c} may continue an identifier: a letter, a digit or '_'. */
  public static boolean isIdentifierPart(char c) {
    if (c != '_') {
      return Character.isLetterOrDigit(c);
    } else {
      return true;
    }
  }

  private static ParseException newError(String msg, int pos, int line, int col) {
    return new ParseException(msg, pos, line, col);
  }
}
