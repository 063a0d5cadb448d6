package com.cytenor.expression;

import java.util.Locale;

/** The functions a {@link HistoryFunctionExpression} applies over a source's past values. */
public enum HistoryFunction {
    DELAY(1, 2),
    MOVING_AVERAGE(1, 3),
    DIFFERENCE(1, 2),
    DECAY(1, 3),
    EMA(1, 3),
    ROLLING_STD(2, 4),
    ROLLING_MIN(1, 3),
    ROLLING_MAX(1, 3),
    ROLLING_SLOPE(2, 4);

    private final int minimumWindow;
    private final int complexity;

    HistoryFunction(int minimumWindow, int complexity) {
        this.minimumWindow = minimumWindow;
        this.complexity = complexity;
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Whether the parameter is a rate in (0, 1) rather than a whole-number window. */
    public boolean hasRateParameter() {
        return this == DECAY || this == EMA;
    }

    /** The smallest window the function accepts. */
    public int minimumWindow() {
        return minimumWindow;
    }

    public int complexity() {
        return complexity;
    }
}
