/*
 * Checks that Tokenizer turns formula text into typed tokens, each with a 0-based offset, 1-based
 * line and 1-based column, ending with an END token. It also checks that malformed input throws a
 * ParseException that points at the offending character.
 */
package com.cytenor.expression.parse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import org.junit.jupiter.api.Test;

class TokenizerTest {
    @Test
    void tokenizesWithPositions() {
        List<Token> tokens = new Tokenizer().tokenize("max(x_1, 2.5e3) *\n  $rate % .5^-y/(1)");
        assertEquals(List.of(
                new Token(TokenType.IDENTIFIER, "max", 0, 1, 1),
                new Token(TokenType.LEFT_PAREN, "(", 3, 1, 4),
                new Token(TokenType.IDENTIFIER, "x_1", 4, 1, 5),
                new Token(TokenType.COMMA, ",", 7, 1, 8),
                new Token(TokenType.NUMBER, "2.5e3", 9, 1, 10),
                new Token(TokenType.RIGHT_PAREN, ")", 14, 1, 15),
                new Token(TokenType.STAR, "*", 16, 1, 17),
                new Token(TokenType.PLACEHOLDER, "rate", 20, 2, 3),
                new Token(TokenType.PERCENT, "%", 26, 2, 9),
                new Token(TokenType.NUMBER, ".5", 28, 2, 11),
                new Token(TokenType.CARET, "^", 30, 2, 13),
                new Token(TokenType.MINUS, "-", 31, 2, 14),
                new Token(TokenType.IDENTIFIER, "y", 32, 2, 15),
                new Token(TokenType.SLASH, "/", 33, 2, 16),
                new Token(TokenType.LEFT_PAREN, "(", 34, 2, 17),
                new Token(TokenType.NUMBER, "1", 35, 2, 18),
                new Token(TokenType.RIGHT_PAREN, ")", 36, 2, 19),
                new Token(TokenType.END, "", 37, 2, 20)), tokens);
        // An uppercase E with a sign belongs to the number, the following '+' is a separate PLUS,
        // and "3." with a trailing dot is still a number.
        assertEquals(List.of(new Token(TokenType.NUMBER, "1E+2", 0, 1, 1), new Token(TokenType.PLUS, "+", 4, 1, 5),
                new Token(TokenType.NUMBER, "3.", 5, 1, 6), new Token(TokenType.END, "", 7, 1, 8)),
                new Tokenizer().tokenize("1E+2+3."));
        assertEquals(List.of(new Token(TokenType.END, "", 2, 2, 1)), new Tokenizer().tokenize(" \n"));
    }

    @Test
    void reportsTheOffendingPosition() {
        // Each bad spot is reported where it starts. That is the '#', a '$' with no name or one
        // followed by a digit, or the 'e' of an exponent with no digits, such as offset 8 in "y +
        // 12.5e".
        assertError("2 # 3", 2, 1, 3);
        assertError("x + $", 4, 1, 5);
        assertError("x\n + $1", 5, 2, 4);
        assertError("1e+", 1, 1, 2);
        assertError("y + 12.5e", 8, 1, 9);
        assertThrows(NullPointerException.class, () -> new Tokenizer().tokenize(null));
    }

    static void assertError(String source, int offset, int line, int column) {
        ParseException error = assertThrows(ParseException.class, () -> new Tokenizer().tokenize(source));
        assertEquals(List.of(offset, line, column), List.of(error.getOffset(), error.getLine(), error.getColumn()));
    }
}
