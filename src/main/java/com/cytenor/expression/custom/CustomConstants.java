package com.cytenor.expression.custom;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Turns constant definitions into the name-to-value map that {@link CustomContext} keeps. */
final class CustomConstants {
  private CustomConstants() {
  }

  static Map<String, Double> resolve(List<CustomConstantDefinition> constants) {
    return constants.stream()
        .collect(Collectors.toUnmodifiableMap(CustomConstantDefinition::name, CustomConstantDefinition::value));
  }
}
