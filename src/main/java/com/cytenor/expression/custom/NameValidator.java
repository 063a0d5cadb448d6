package com.cytenor.expression.custom;

import java.util.Objects;

/** Checks that a name is one identifier as the tokenizer reads one: a letter or '_', then letters, digits or '_'. */
final class NameValidator {
  private NameValidator() {
  }

  static String validate(String name, String message) {
    Objects.requireNonNull(name, message);
    if (name.isEmpty() || !(name.charAt(0) == '_' || Character.isLetter(name.charAt(0)))
        || !name.chars().allMatch(c -> c == '_' || Character.isLetterOrDigit(c))) {
      throw new IllegalArgumentException(message);
    }
    return name;
  }
}
