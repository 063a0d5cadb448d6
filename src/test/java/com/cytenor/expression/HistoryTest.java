/*
 * Tests reading a variable's past values and applying the history functions over one series, x =
 * 5, 7, 4, 9, 6 with the newest value last. A small context record supplies that series. It
 * answers valueAt by counting back from the end of its array and answers historyAt by evaluating
 * the source in a map context that holds x as it was at that age. Further cases cover shortened
 * history, an unknown history count, contexts with no history, constructor checks, the maximum
 * history each function picks, and rendering.
 */
package com.cytenor.expression;

import static com.cytenor.expression.ExpressionTest.X;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import org.junit.jupiter.api.Test;

class HistoryTest {
    /** A caller's context over the series of x, newest last: each past step is evaluated with x as it was then. */
    record Series(double... values) implements EvaluationContext {
        @Override
        public double variable(String name) {
            // The current value is the one at lag zero.
            return valueAt(name, 0);
        }

        @Override
        public double valueAt(String name, int lag) {
            // Lag 0 is the last element, and lag 2 is values[5 - 1 - 2] = 4. A lag at or past the
            // length, or any name other than x, gives NaN.
            return name.equals("x") && lag < values.length ? values[values.length - 1 - lag] : Double.NaN;
        }

        @Override
        public double historyAt(Expression source, int age) {
            // Past the start of the series x becomes NaN, so the source evaluates to NaN at those
            // ages.
            return source.evaluate(new MapEvaluationContext(Map.of("x", valueAt("x", age))));
        }

        @Override
        public int historyCount() {
            // Five values give four past steps beyond the current one.
            return values.length - 1;
        }
    }

    static final Series SERIES = new Series(5, 7, 4, 9, 6);

    static double apply(HistoryFunction function, double parameter, EvaluationContext context) {
        // The three-argument constructor leaves the maximum history at its default, which is 20
        // for small windows, as shown below.
        return new HistoryFunctionExpression(function, X, parameter).evaluate(context);
    }

    @Test
    void readsAVariablesPastValue() {
        assertEquals(4.0, new HistoryExpression("x", 2).evaluate(SERIES));
        // Lag 9 lies beyond the five values, and a MapEvaluationContext keeps no history at all,
        // so even lag 1 is NaN there.
        assertTrue(Double.isNaN(new HistoryExpression("x", 9).evaluate(SERIES)));
        assertTrue(Double.isNaN(new HistoryExpression("x", 1).evaluate(new MapEvaluationContext(Map.of("x", 1.0)))));
        // Lag 0 is refused, so a history read must go back at least one step.
        assertThrows(IllegalArgumentException.class, () -> new HistoryExpression("x", 0));
        assertThrows(IllegalArgumentException.class, () -> new HistoryExpression(" ", 1));
        assertThrows(NullPointerException.class, () -> new HistoryExpression(null, 1));
    }

    @Test
    void historyFunctionsWorkOverTheSeries() {
        // Ages 0..4 hold 6, 9, 4, 7, 5.
        assertEquals(9.0, apply(HistoryFunction.DELAY, 1, SERIES));
        // DELAY n reads age n, giving 9 at age 1 and 7 at age 3.
        assertEquals(7.0, apply(HistoryFunction.DELAY, 3, SERIES));
        // Window functions read ages 1 to n. With window 2 the average is (9 + 4) / 2 = 6.5, and
        // with window 4 it is (9 + 4 + 7 + 5) / 4 = 6.25.
        assertEquals(6.5, apply(HistoryFunction.MOVING_AVERAGE, 2, SERIES), 1e-12);
        assertEquals(6.25, apply(HistoryFunction.MOVING_AVERAGE, 4, SERIES), 1e-12);
        // DIFFERENCE n subtracts age n from the current value: 6 - 9 = -3 and 6 - 5 = 1.
        assertEquals(-3.0, apply(HistoryFunction.DIFFERENCE, 1, SERIES));
        assertEquals(1.0, apply(HistoryFunction.DIFFERENCE, 4, SERIES));
        // DECAY sums rate^age * value over ages 0 to 4: 6 + 4.5 + 1 + 0.875 + 0.3125 = 12.6875.
        // EMA divides by the weight total, 1 + 0.5 + 0.25 + 0.125 + 0.0625 = 1.9375.
        assertEquals(12.6875, apply(HistoryFunction.DECAY, 0.5, SERIES), 1e-12);
        assertEquals(8.62890625, apply(HistoryFunction.DECAY, 0.25, SERIES), 1e-12);
        assertEquals(12.6875 / 1.9375, apply(HistoryFunction.EMA, 0.5, SERIES), 1e-12);
        assertEquals(8.62890625 / 1.33203125, apply(HistoryFunction.EMA, 0.25, SERIES), 1e-12);
        // This is the population spread over ages 1 to n. For 9 and 4 the mean is 6.5 and each
        // value deviates by 2.5. For 9, 4, 7, 5 the mean is 6.25 and the squared deviations sum to
        // 14.75, giving 14.75 / 4 = 3.6875.
        assertEquals(2.5, apply(HistoryFunction.ROLLING_STD, 2, SERIES), 1e-12);
        assertEquals(Math.sqrt(3.6875), apply(HistoryFunction.ROLLING_STD, 4, SERIES), 1e-12);
        // A window of 1 holds age 1 only, giving 9. Ages 1 to 3 hold 9, 4, 7, whose minimum is 4.
        assertEquals(9.0, apply(HistoryFunction.ROLLING_MIN, 1, SERIES));
        assertEquals(4.0, apply(HistoryFunction.ROLLING_MIN, 3, SERIES));
        assertEquals(4.0, apply(HistoryFunction.ROLLING_MAX, 1, new Series(4, 5)));
        assertEquals(9.0, apply(HistoryFunction.ROLLING_MAX, 4, SERIES));
        // The least-squares slope runs over ages n to 1, with time increasing toward the newest
        // value. From 4 to 9 the slope is 5. For 5, 7, 4, 9 at times 0 to 3 it is 4.5 / 5 = 0.9.
        assertEquals(5.0, apply(HistoryFunction.ROLLING_SLOPE, 2, SERIES), 1e-12);
        assertEquals(0.9, apply(HistoryFunction.ROLLING_SLOPE, 4, SERIES), 1e-12);
    }

    @Test
    void historyFunctionsHandleShortAndMissingHistory() {
        // A maximum history of 2 limits decay to ages 0..2: (0.5 * 4 + 9) * 0.5 + 6.
        assertEquals(11.5, new HistoryFunctionExpression(HistoryFunction.DECAY, X, 0.5, 2).evaluate(SERIES));
        // A window of 5 needs age 5, which the series does not have.
        assertTrue(Double.isNaN(apply(HistoryFunction.MOVING_AVERAGE, 5, SERIES)));
        // Constant series give a spread and a slope of zero rather than NaN.
        assertEquals(0.0, apply(HistoryFunction.ROLLING_STD, 3, new Series(2, 2, 2, 2)));
        assertEquals(0.0, apply(HistoryFunction.ROLLING_SLOPE, 2, new Series(0, 0, 0)));
        // A negative count means unknown: decay then reads up to its maximum history, which runs past the series.
        EvaluationContext unknown = new EvaluationContext() {
            @Override
            public double variable(String name) {
                return SERIES.variable(name);
            }

            @Override
            public double historyAt(Expression source, int age) {
                return SERIES.historyAt(source, age);
            }

            @Override
            public int historyCount() {
                return -1;
            }
        };
        // With a maximum history of 3, decay reads ages 0 to 3: 6 + 4.5 + 1 + 0.875 = 12.375. With
        // the default of 20, ages past 4 evaluate to NaN and the sum becomes NaN.
        assertEquals(12.375, new HistoryFunctionExpression(HistoryFunction.DECAY, X, 0.5, 3).evaluate(unknown));
        assertTrue(Double.isNaN(apply(HistoryFunction.DECAY, 0.5, unknown)));
        MapEvaluationContext map = new MapEvaluationContext(Map.of("x", 3.0));
        for (HistoryFunction function : HistoryFunction.values()) {
            // A map context reports a history count of 0, so only age zero is available. Rate
            // functions reduce to the current value 3, while every window function needs age 1 or
            // older and gives NaN.
            double value = apply(function, function.hasRateParameter() ? 0.5 : function.minimumWindow(), map);
            if (function.hasRateParameter()) {
                assertEquals(3.0, value, function.id());
            } else {
                assertTrue(Double.isNaN(value), function.id());
            }
        }
    }

    @Test
    void historyFunctionsRefuseBadParameters() {
        // ROLLING_STD has a minimum window of 2, so a window of 1 is refused. DELAY refuses 0,
        // below its minimum of 1, and refuses 21, which exceeds a maximum history of 20.
        assertThrows(IllegalArgumentException.class, () -> new HistoryFunctionExpression(HistoryFunction.ROLLING_STD, X, 1));
        assertThrows(IllegalArgumentException.class, () -> new HistoryFunctionExpression(HistoryFunction.DELAY, X, 0));
        assertThrows(IllegalArgumentException.class, () -> new HistoryFunctionExpression(HistoryFunction.DELAY, X, 21, 20));
        // Window functions need a whole number. A rate must lie strictly between 0 and 1, so 1.0,
        // 0.0 and NaN are refused.
        assertThrows(IllegalArgumentException.class, () -> new HistoryFunctionExpression(HistoryFunction.DELAY, X, 1.5));
        assertThrows(IllegalArgumentException.class, () -> new HistoryFunctionExpression(HistoryFunction.EMA, X, 1.0));
        assertThrows(IllegalArgumentException.class, () -> new HistoryFunctionExpression(HistoryFunction.DECAY, X, 0.0));
        // Maximum histories of 0 and 1001 both fall outside the accepted range.
        assertThrows(IllegalArgumentException.class, () -> new HistoryFunctionExpression(HistoryFunction.DELAY, X, 1, 0));
        assertThrows(IllegalArgumentException.class, () -> new HistoryFunctionExpression(HistoryFunction.EMA, X, 0.5, 1001));
        assertThrows(IllegalArgumentException.class, () -> new HistoryFunctionExpression(HistoryFunction.EMA, X, Double.NaN));
        assertThrows(NullPointerException.class, () -> new HistoryFunctionExpression(null, X, 1));
        assertThrows(NullPointerException.class, () -> new HistoryFunctionExpression(HistoryFunction.DELAY, null, 1));
        // Asking a rate function for an integer parameter throws, because its parameter is not a
        // window.
        assertThrows(IllegalStateException.class,
                () -> new HistoryFunctionExpression(HistoryFunction.EMA, X, 0.5).integerParameter());
    }

    @Test
    void historyFunctionsPickTheirMaximumHistoryAndRender() {
        // A window of 30 raises the maximum history to 30, while a window of 3 and a rate both get
        // 20.
        assertEquals(30, new HistoryFunctionExpression(HistoryFunction.DELAY, X, 30).maximumHistory());
        assertEquals(20, new HistoryFunctionExpression(HistoryFunction.DELAY, X, 3).maximumHistory());
        assertEquals(20, new HistoryFunctionExpression(HistoryFunction.EMA, X, 0.5).maximumHistory());
        // The hidden separators render blank: the id, the source, then the parameter.
        assertEquals("moving_averagex3", new HistoryFunctionExpression(HistoryFunction.MOVING_AVERAGE, X, 3).toText());
        assertEquals("ema20x0.5", new HistoryFunctionExpression(HistoryFunction.EMA, X, 0.5).toText());
        HistoryFunctionExpression slope = new HistoryFunctionExpression(HistoryFunction.ROLLING_SLOPE, X, 4);
        // Complexity is the function's own weight plus one for the source x. Depth is this node
        // over the leaf x, which gives 2.
        assertEquals(HistoryFunction.ROLLING_SLOPE.complexity() + 1, slope.complexity());
        assertEquals(2, slope.maximumDepth());
    }
}
