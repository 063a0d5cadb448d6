/*
 * Evaluates one history function (delay, difference, moving average, decay, exponential average,
 * rolling standard deviation, minimum, maximum or slope) over past values of a source expression.
 * Each sample is fetched from the EvaluationContext by age through historyAt. The compact
 * constructor checks the parameter against the function's kind: window functions need a whole
 * number no larger than maximumHistory, and DECAY and EMA need a rate strictly between 0 and 1.
 * evaluate dispatches to one kernel per function. Windowed kernels read ages 1 through window,
 * DIFFERENCE also reads age 0, and the rate kernels fold from the oldest available age down to 0.
 */
package com.cytenor.expression;

import java.util.Objects;
import java.util.Set;

/**
 * Unary history function applied to one source expression.
 *
 * <p>The expression keeps no samples itself. Every evaluation asks the {@link EvaluationContext} for the
 * source's value at a given history age, looking back at most {@link #maximumHistory()} samples. Kernels
 * rescale by the largest magnitude in the window where that avoids overflow and use compensated summation
 * for the moving average.</p>
 */
public record HistoryFunctionExpression(HistoryFunction function, Expression source, double parameter,
                                        int maximumHistory) implements Expression {
    /**
     * Upper bound on maximumHistory accepted by the constructor, so no window parameter can exceed
     * 1000.
     */
    public static final int MAXIMUM_HISTORY = 1_000;
    /**
     * Floor used by the three-argument constructor, so small windows and every rate function still
     * get 20 samples of history.
     */
    public static final int DEFAULT_MAXIMUM_HISTORY = 20;
    public HistoryFunctionExpression {
        function = Objects.requireNonNull(function, strings[0]);
        source = Objects.requireNonNull(source, strings[1]);
        // NaN and infinite parameters are rejected before the switch, so the rint comparison below
        // only sees finite values.
        if (!Double.isFinite(parameter) || maximumHistory < 1 || maximumHistory > MAXIMUM_HISTORY) {
            throw new IllegalArgumentException(strings[2]);
        }
        switch (function) {
            case DELAY, MOVING_AVERAGE, DIFFERENCE, ROLLING_STD, ROLLING_MIN, ROLLING_MAX, ROLLING_SLOPE -> {
                // Window functions need an integral value between the function's minimum window
                // and maximumHistory; for example 2.5, or 30 when maximumHistory is 20, is
                // rejected.
                if (parameter != Math.rint(parameter) || parameter < function.minimumWindow()
                        || parameter > maximumHistory) {
                    throw new IllegalArgumentException(function.id() + strings[3] + function.minimumWindow() + strings[4]);
                }
            }
            case DECAY, EMA -> {
                // Written as a negated conjunction so that both ends, 0 and 1, are excluded.
                if (!(parameter > 0.0 && parameter < 1.0)) {
                    throw new IllegalArgumentException(function.id() + strings[5]);
                }
            }
        }
    }

    /**
     * Creates a history macro with a maximum history appropriate for its parameter.
     */
    public HistoryFunctionExpression(HistoryFunction function, Expression source, double parameter) {
        // Example: ROLLING_MAX with parameter 50 gets maximumHistory 50, with parameter 5 gets 20,
        // and EMA gets 20.
        this(function, source, parameter, defaultMaximum(function, parameter));
    }

    @Override
    public double evaluate(EvaluationContext context) {
        return switch (function) {
            // The cast is exact because the constructor already required an integral parameter for
            // DELAY.
            case DELAY -> finite(context.historyAt(source, (int) parameter));
            case MOVING_AVERAGE -> movingAverage(context);
            // Current value minus the value integerParameter() samples back; an overflowing
            // difference becomes NaN through finite.
            case DIFFERENCE -> finite(context.historyAt(source, 0) - context.historyAt(source, integerParameter()));
            case DECAY -> decay(context);
            case EMA -> exponentialMovingAverage(context);
            case ROLLING_STD -> rollingStandardDeviation(context);
            case ROLLING_MIN -> rollingExtremum(context, true);
            case ROLLING_MAX -> rollingExtremum(context, false);
            case ROLLING_SLOPE -> rollingSlope(context);
        };
    }

    @Override
    public int complexity() {
        return saturatingAdd(function.complexity(), source.complexity());
    }

    @Override
    public int maximumDepth() {
        // Adds one level for this node on top of the source's depth.
        return saturatingAdd(1, source.maximumDepth());
    }

    @Override
    public int constantCount() {
        // The numeric parameter counts as one constant on top of any constants inside the source.
        return saturatingAdd(1, source.constantCount());
    }

    @Override
    public void collectVariables(Set<String> names) {
        source.collectVariables(names);
    }

    /**
     * Returns the delay or rolling-window integer parameter.
     */
    public int integerParameter() {
        // DECAY and EMA hold a fraction, so truncating it to an int would give 0; asking for it
        // throws instead.
        if (function.hasRateParameter()) {
            throw new IllegalStateException(function.id() + strings[6]);
        }
        return (int) parameter;
    }

    /**
     * Averages ages 1 through window, so the current sample at age 0 is left out. Partial sums are
     * kept in units of the largest magnitude seen so far, which stays near 1 and avoids overflow.
     */
    private double movingAverage(EvaluationContext context) {
        int window = integerParameter();
        double scale = 0;
        double sum = 0;
        double correction = 0;
        int i=1;while (i<=window) {
            double value = context.historyAt(source, i);
            if (!Double.isFinite(value)) {
                return Double.NaN;
            }
            double magnitude = Math.abs(value);
            if (magnitude > scale) {
                // When a larger magnitude appears, sum and correction move to the new unit: scale
                // 2, sum 1.5 (that is, 3), new magnitude 4 gives rescale 0.5 and sum 0.75. From
                // scale 0 the factor is 0, which is harmless because sum is still 0.
                double rescale = scale == 0 ? 0 : scale / magnitude;
                sum *= rescale;
                correction *= rescale;
                scale = magnitude;
            }
            // Kahan-Neumaier summation retains precision when a long window contains large and small samples.
            double scaled = scale == 0 ? 0 : value / scale;
            double next = sum + scaled;
            // Adds the rounding error of sum + scaled, taken from whichever operand is larger in
            // magnitude so the error term is computed exactly.
            correction += Math.abs(sum) >= Math.abs(scaled)
                    ? sum - next + scaled
                    : scaled - next + sum;
            sum = next;
            i++;
        }
        // The correction is added back once, then the scaled mean is multiplied by scale. An
        // all-zero window gives scale 0 and result 0.
        return finite((sum + correction) / window * scale);
    }

    /**
     * Computes the sum of parameter^age times the value over ages 0 to available by Horner's rule,
     * starting at the oldest sample. It is a weighted sum, not a mean: rate 0.5 with every sample
     * 1 gives nearly 2.
     */
    private double decay(EvaluationContext context) {
        int available = availableHistory(context);
        double state = context.historyAt(source, available);
        if (!Double.isFinite(state)) {
            return Double.NaN;
        }
        int age=available - 1;while (age>=0) {
            // The fma rounds once per step for state = parameter * state + value.
            state = Math.fma(parameter, state, context.historyAt(source, age));
            if (!Double.isFinite(state)) {
                return Double.NaN;
            }
            age--;
        }
        return state;
    }

    private double exponentialMovingAverage(EvaluationContext context) {
        int available = availableHistory(context);
        /*
         * Weighted mean with geometric weights (parameter^age). The running weight total normalises every step,
         * so a partially filled history still yields a mean.
         */
        double value = context.historyAt(source, available);
        if (!Double.isFinite(value)) {
            return Double.NaN;
        }
        // remainingWeight is the weight total 1 + p + … + p^k of the samples folded so far,
        // measured relative to the newest one.
        double remainingWeight = 1.0;
        int age=available - 1;while (age>=0) {
            double input = context.historyAt(source, age);
            if (!Double.isFinite(input)) {
                return Double.NaN;
            }
            // Example with p 0.5, oldest 4, newest 2: nextWeight 1.5, value (0.5/1.5)·4 + 2/1.5 ≈
            // 2.667, which is (2·1 + 4·0.5)/1.5.
            double nextWeight = Math.fma(parameter, remainingWeight, 1.0);
            value = Math.fma(parameter * remainingWeight / nextWeight, value,
                    input / nextWeight);
            remainingWeight = nextWeight;
            if (!Double.isFinite(value) || !Double.isFinite(remainingWeight)) {
                return Double.NaN;
            }
            age--;
        }
        return value;
    }

    /**
     * Population standard deviation (divides by window, not window − 1) of ages 1 through window,
     * using Welford's update on samples divided by the largest magnitude.
     */
    private double rollingStandardDeviation(EvaluationContext context) {
        int window = integerParameter();
        double scale = historyScale(context, window);
        if (!Double.isFinite(scale)) {
            return Double.NaN;
        }
        // An all-zero window has no spread; returning here also avoids dividing by a zero scale.
        if (scale == 0) {
            return 0;
        }
        double mean = 0;
        double sumSquaredDistance = 0;
        int age=1;while (age<=window) {
            double value = context.historyAt(source, age) / scale;
            double delta = value - mean;
            mean += delta / age;
            // delta times (value − new mean) is Welford's increment to the sum of squared
            // deviations.
            sumSquaredDistance = Math.fma(delta, value - mean, sumSquaredDistance);
            age++;
        }
        // max(0, …) keeps a tiny negative rounding result away from sqrt before the spread is
        // scaled back.
        return finite(Math.sqrt(Math.max(0, sumSquaredDistance / window)) * scale);
    }

    /**
     * Reads ages 1 through window. A single non-finite sample makes the result NaN instead of
     * being skipped, and window 1 returns the age-1 sample.
     */
    private double rollingExtremum(EvaluationContext context, boolean wantMinimum) {
        int window = integerParameter();
        double selected = context.historyAt(source, 1);
        if (!Double.isFinite(selected)) {
            return Double.NaN;
        }
        int age=2;while (age<=window) {
            double value = context.historyAt(source, age);
            if (!Double.isFinite(value)) {
                return Double.NaN;
            }
            selected = wantMinimum ? Math.min(selected, value) : Math.max(selected, value);
            age++;
        }
        return selected;
    }

    /**
     * Least-squares slope per sample step over ages 1 through window. Centred time indices make
     * the covariance sum divided by the sum of squared centred times equal the slope.
     */
    private double rollingSlope(EvaluationContext context) {
        int window = integerParameter();
        double scale = historyScale(context, window);
        if (!Double.isFinite(scale)) {
            return Double.NaN;
        }
        if (scale == 0) {
            return 0;
        }
        // Mean of the time indices 0 to window − 1.
        double centeredTime = (window - 1.0) / 2.0;
        double covariance = 0;
        int age=0;while (age<window) {
            // Time index zero is the oldest sample in the window; the newest sample gets the largest index.
            double value = context.historyAt(source, window - age) / scale;
            covariance = Math.fma(age - centeredTime, value, covariance);
            age++;
        }
        // The sum of (t − centre)^2 for t = 0 to window − 1 is window(window² − 1)/12. Window 3
        // gives 2, and samples 1, 2, 3 (oldest first) give covariance −1 + 0 + 3 = 2, so the slope
        // is 1.
        double denominator = window * ((double) window * window - 1.0) / 12.0;
        return finite((covariance / denominator) * scale);
    }

    /**
     * Returns the largest absolute value over ages 1 through window, or NaN when any sample is not
     * finite, so callers get both a validity check and a normalising unit.
     */
    private double historyScale(EvaluationContext context, int window) {
        double max = 0;
        int age=1;while (age<=window) {
            double value = context.historyAt(source, age);
            if (!Double.isFinite(value)) {
                return Double.NaN;
            }
            max = Math.max(max, Math.abs(value));
            age++;
        }
        return max;
    }

    /**
     * A negative historyCount falls back to maximumHistory; otherwise the count is clamped to
     * maximumHistory.
     */
    private int availableHistory(EvaluationContext context) {
        int available = context.historyCount();
        if (available < 0) {
            return maximumHistory;
        }
        return Math.min(maximumHistory, available);
    }

    private static int defaultMaximum(HistoryFunction function, double parameter) {
        if (function.hasRateParameter()) {
            return DEFAULT_MAXIMUM_HISTORY;
        }
        // Rounds up before the cast, and the constructor still requires the parameter to be
        // integral for window functions.
        double roundedUp = Math.ceil(parameter);
        return Math.max(DEFAULT_MAXIMUM_HISTORY, (int) roundedUp);
    }

    private static int saturatingAdd(int left, int right) {
        long sum = (long) left + right;
        // Adding in long cannot overflow, and sums at or above Integer.MAX_VALUE are clamped to
        // it.
        return sum >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) sum;
    }

    private static double finite(double value) {
        // Maps both infinities to NaN, so callers only have to handle one non-finite result.
        return Double.isFinite(value) ? value : Double.NaN;
    }

    /**
     * Message texts read by the constructor and integerParameter, at indexes 0 to 6.
     */
    private final static String[] strings;

    /**
     * Class-wide operator table, installed as a four-slot array by the static initializer through
     * setOperators.
     */
    private static BinaryOperator[]operators;

    static {
        // Fills strings once at class load. Each chunk of packed is read, passed through
        // decodeString with key 3 and stored in order, and the length character after it sizes the
        // next chunk. The switch then moves on to a second block under key 64.
        String[] decoded = new String[7];
        java.util.Arrays.fill(decoded, "");
        BinaryOperator[] operatorTable = new BinaryOperator[4];
        int count = 0;
        setOperators(operatorTable);
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\b';
        int offset = -1;
        outer: while (true) {
            if (packed.isEmpty()) {
                strings = decoded;
                break;
            }
            int key = 3;
            offset++;
            String chunk = packed.substring(offset, offset + chunkLength);
            int pass = -1;
            while (true) {
                String text = decodeString(key, charsOf(chunk));
                switch (pass) {
                    case 0:
                        decoded[count++] = text;
                        if ((offset += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(offset);
                            break;
                        }
                        strings = decoded;
                        break outer;
                    default:
                        decoded[count++] = text;
                        if ((offset += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(offset);
                            continue outer;
                        }
                        // The second block of packed strings is decoded with another key.
                        packed = "";
                        packedLength = ""
                                .length();
                        chunkLength = ')';
                        offset = -1;
                        break;
                }
                key = 64;
                offset++;
                chunk = packed.substring(offset, offset + chunkLength);
                pass = 0;
            }
        }
    }

    /**
     * Replaces the table for the whole class; getOperators hands back this same array reference.
     */
    public static void setOperators(final BinaryOperator[]operators){
        HistoryFunctionExpression.operators=operators;
    }

    public static BinaryOperator[]getOperators(){
        return operators;
    }

    /**
     * A chunk shorter than two characters gets one extra XOR with 0x52 on its first character
     * before decodeString runs.
     */
    private static char[] charsOf(String text){
        char[] chars=text.toCharArray();
        if(chars.length<2){
            chars[0]^=0x52;
        }
        return chars;
    }

    /**
     * XORs each character with the key combined with a mask that repeats every seven positions,
     * then interns the result.
     */
    private static String decodeString(int key,char[] chars){
        int len=chars.length;
        int idx=0;
        while(len>idx){
            char value=chars[idx]; int mask;
            switch(idx%7){
                case 0: mask=5; break;
                case 1: mask=79; break;
                case 2: mask=2; break;
                case 3: mask=43; break;
                case 4: mask=70; break;
                case 5: mask=108; break;
                default: mask=82; break;
            }
            chars[idx]=(char)(value^(key^mask));
            idx++;
        }
        return new String(chars).intern();
    }

}
