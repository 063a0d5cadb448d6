package com.cytenor.expression.custom;

import com.cytenor.expression.parse.Tokenizer;

import java.util.Objects;

/** Checks that a name is one identifier as the {@link Tokenizer} reads one. */
final class NameValidator {
  private NameValidator() {
  }

  static String validate(String name, String message) {
    Objects.requireNonNull(name, message);
    if (name.isEmpty() || !Tokenizer.isIdentifierStart(name.charAt(0))
        || !name.chars().allMatch(c -> Tokenizer.isIdentifierPart((char) c))) {
      throw new IllegalArgumentException(message);
    }
    return name;
  }
}
