package com.cytenor.expression.parse;

/** The kinds of {@link Token} that the {@link Tokenizer} reads. */
public enum TokenType {
  NUMBER,
  IDENTIFIER,
  PLACEHOLDER,
  PLUS,
  MINUS,
  STAR,
  SLASH,
  CARET,
  PERCENT,
  LEFT_PAREN,
  RIGHT_PAREN,
  COMMA,
  END
}
