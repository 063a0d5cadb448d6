package com.cytenor.expression.export;

/** Holds the export flag that {@link ExportedFormula} reads. */
public final class ExpressionExporter {
  private static boolean exportFlag;

  private ExpressionExporter() {
  }

  public static void setExportFlag(boolean exportFlag) {
    ExpressionExporter.exportFlag = exportFlag;
  }

  public static boolean exportFlag() {
    return exportFlag;
  }
}
