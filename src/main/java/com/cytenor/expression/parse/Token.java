package com.cytenor.expression.parse;

/**
 * A token of an expression, with the position it was read from.
 */
public record Token(TokenType type, String text, int offset, int line, int column) {}
