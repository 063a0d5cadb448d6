package com.cytenor.expression.parse;

import com.cytenor.expression.BinaryOperator;

/** Holds the operator table that the {@link Tokenizer} reads while it scans. */
public final class ExpressionParser {
  private static BinaryOperator[] operators;

  static {
    setOperators(new BinaryOperator[5]);
  }

  private ExpressionParser() {
  }

  public static void setOperators(BinaryOperator[] operators) {
    ExpressionParser.operators = operators;
  }

  public static BinaryOperator[] operators() {
    return operators;
  }
}
