package com.cytenor.expression;

/**
 * Numerically stable mathematical helpers.
 */
public final class SpecialMath {
    private static final double LN2 = Math.log(2.0);
    private static final double LN10 = Math.log(10.0);
    private static final double LN_SQRT_2PI = 0.9189385332046728;
    private static final double TWO_OVER_SQRT_PI = 1.1283791670955126;
    private static final double LANCZOS_G = 7.0;

    private static final double[] LANCZOS_COEFFICIENTS = {
            0.9999999999998099,
            676.5203681218851,
            -1259.1392167224028,
            771.3234287776531,
            -176.6150291621406,
            12.507343278686905,
            -0.13857109526572012,
            9.984369578019572e-06,
            1.5056327351493116e-07
    };

    private static final int MAX_ITERATIONS = 10_000;
    private static final double EPSILON = 2.0e-16;
    private static final double MIN_POSITIVE = 1.0e-300;

    private SpecialMath() {
    }

    /**
     * Returns logarithm base 2.
     *
     * @param value positive input
     * @return logarithm, or {@link Double#NaN} for non-positive input
     */
    public static double log2(double value) {
        return value > 0.0 ? Math.log(value) / LN2 : Double.NaN;
    }

    /**
     * Returns logarithm base 10.
     *
     * @param value positive input
     * @return logarithm, or {@link Double#NaN} for non-positive input
     */
    public static double log10(double value) {
        return value > 0.0 ? Math.log(value) / LN10 : Double.NaN;
    }

    /**
     * Evaluates inverse hyperbolic sine without unnecessary overflow.
     *
     * <pre>
     * y = \sinh^{-1} x
     * </pre>
     *
     * @param value input value
     * @return inverse hyperbolic sine
     */
    public static double asinh(double value) {
        double magnitude = Math.abs(value);
        if (magnitude > 2.68435456E8) {
            return Math.copySign(Math.log(magnitude) + LN2, value);
        }
        return Math.copySign(Math.log1p(magnitude + magnitude * magnitude / (1.0 + Math.hypot(1.0, magnitude))), value);
    }

    /**
     * Evaluates inverse hyperbolic cosine for values at or above one.
     *
     * <pre>
     * y = \cosh^{-1} x
     * </pre>
     *
     * @param value real input greater than or equal to one
     * @return inverse hyperbolic cosine
     */
    public static double acosh(double value) {
        if (value < 1.0) {
            return Double.NaN;
        }
        if (value > 2.68435456E8) {
            return Math.log(value) + LN2;
        }
        return Math.log1p((value - 1.0) + Math.sqrt(value - 1.0) * Math.sqrt(value + 1.0));
    }

    /**
     * Evaluates inverse hyperbolic tangent for values inside the open unit interval.
     *
     * <pre>
     * y = \tanh^{-1} x
     * </pre>
     *
     * @param value real input in {@code (-1, 1)}
     * @return inverse hyperbolic tangent
     */
    public static double atanh(double value) {
        if (Math.abs(value) >= 1.0) {
            return Double.NaN;
        }
        return 0.5 * Math.log1p((2.0 * value) / (1.0 - value));
    }

    /**
     * Evaluates the standard logistic sigmoid.
     *
     * <pre>
     * sigma(x) = \frac{1}{1 + e^{-x}}
     * </pre>
     *
     * @param value real input
     * @return logistic value in {@code [0, 1]}
     */
    public static double logistic(double value) {
        if (!Double.isFinite(value)) {
            return Double.NaN;
        }
        if (value >= 0.0) {
            return 1.0 / (1.0 + Math.exp(-value));
        }
        double exponential = Math.exp(value);
        return exponential / (1.0 + exponential);
    }

    /**
     * Evaluates the smooth positive softplus function.
     *
     * <pre>
     * softplus(x) = \log(1 + e^{x})
     * </pre>
     *
     * @param value real input
     * @return positive softplus value
     */
    public static double softplus(double value) {
        if (!Double.isFinite(value)) {
            return Double.NaN;
        }
        return Math.max(value, 0.0) + Math.log1p(Math.exp(-Math.abs(value)));
    }

    /**
     * Evaluates the Gaussian kernel.
     *
     * <pre>
     * k(x) = e^{-x^2}
     * </pre>
     *
     * @param value real input
     * @return kernel value in {@code (0, 1]}
     */
    public static double gaussianKernel(double value) {
        if (!Double.isFinite(value)) {
            return Double.NaN;
        }
        return Math.exp(-(value * value));
    }

    /**
     * Evaluates the unnormalized sinc function, using a series near zero.
     *
     * <pre>
     * sinc(x) = \frac{\sin(x)}{x}
     * </pre>
     *
     * @param value real input
     * @return sinc value with {@code sinc(0)=1}
     */
    public static double sinc(double value) {
        if (!Double.isFinite(value)) {
            return Double.NaN;
        }
        if (Math.abs(value) < 1.0e-4) {
            double squared = value * value;
            return 1.0 - squared / 6.0 + (squared * squared) / 120.0;
        }
        return Math.sin(value) / value;
    }

    /**
     * Evaluates the derivative of the unnormalized sinc function.
     *
     * <pre>
     * \frac{d}{dx}\operatorname{sinc}(x) = \frac{x\cos(x)-\sin(x)}{x^2}
     * </pre>
     *
     * @param value real input
     * @return derivative of sinc, approximately zero near the origin
     */
    public static double sincDerivative(double value) {
        if (!Double.isFinite(value)) {
            return Double.NaN;
        }
        if (Math.abs(value) < 1.0e-4) {
            return -value / 3.0 + value * value * value / 30.0;
        }
        return (value * Math.cos(value) - Math.sin(value)) / (value * value);
    }

    /**
     * Divides a value by the hypotenuse of one and a scale.
     *
     * <pre>
     * rho(x, s) = \frac{x}{\sqrt{1+s^2}}
     * </pre>
     *
     * @param value real numerator
     * @param scale real scale
     * @return scaled value, or {@link Double#NaN} if either input is not finite
     */
    public static double ratioOverHypot(double value, double scale) {
        if (!Double.isFinite(value) || !Double.isFinite(scale)) {
            return Double.NaN;
        }
        double denominator = Math.hypot(1.0, scale);
        return value / denominator;
    }

    /**
     * Rounds halfway cases away from zero.
     *
     * @param value finite input
     * @return rounded value
     */
    public static double roundHalfAway(double value) {
        if (Math.abs(value) >= (1L << 52)) {
            return value;
        }
        double rounded = value < 0.0 ? Math.ceil(value - 0.5) : Math.floor(value + 0.5);
        return rounded == 0.0 ? Math.copySign(0.0, value) : rounded;
    }

    /**
     * Evaluates the gamma function with Lanczos approximation and reflection for values below one half.
     *
     * @param value finite non-pole input
     * @return gamma(value)
     */
    public static double gamma(double value) {
        if (!Double.isFinite(value) || isNonPositiveInteger(value)) {
            return Double.NaN;
        }
        double logMagnitude;
        double sign = 1.0;
        if (value < 0.5) {
            double sinPart = Math.sin(Math.PI * value);
            sign = Math.copySign(1.0, sinPart);
            logMagnitude = Math.log(Math.PI) - Math.log(Math.abs(sinPart)) - logGammaLanczos(1.0 - value);
        } else {
            logMagnitude = logGammaLanczos(value);
        }
        double result = Math.copySign(Math.exp(logMagnitude), sign);
        return Double.isFinite(result) ? result : Double.NaN;
    }

    /**
     * Evaluates the natural logarithm of the gamma function.
     *
     * @param value finite non-pole input
     * @return log(gamma(value))
     */
    public static double logGamma(double value) {
        if (!Double.isFinite(value) || isNonPositiveInteger(value)) {
            return Double.NaN;
        }
        if (value < 0.5) {
            double sinPart = Math.sin(Math.PI * value);
            return Math.log(Math.PI) - Math.log(Math.abs(sinPart)) - logGammaLanczos(1.0 - value);
        }
        return logGammaLanczos(value);
    }

    /**
     * Evaluates the real error function.
     *
     * @param value finite input
     * @return erf(value)
     */
    public static double erf(double value) {
        if (!Double.isFinite(value)) {
            return Double.NaN;
        }
        double magnitude = Math.abs(value);
        if (magnitude == 0.0) {
            return value;
        }
        if (magnitude >= 27.0) {
            return Math.copySign(1.0, value);
        }
        double p = gammaP(0.5, magnitude * magnitude);
        return Math.copySign(Math.clamp(p, 0.0, 1.0), value);
    }

    /**
     * Evaluates the complementary error function.
     *
     * @param value finite input
     * @return erfc(value)
     */
    public static double erfc(double value) {
        if (!Double.isFinite(value)) {
            return Double.NaN;
        }
        double magnitude = Math.abs(value);
        if (magnitude >= 27.0) {
            return value < 0.0 ? 2.0 : 0.0;
        }
        double q = gammaQ(0.5, magnitude * magnitude);
        return value < 0.0 ? Math.clamp(2.0 - q, 0.0, 2.0) : Math.clamp(q, 0.0, 2.0);
    }

    /**
     * Evaluates the digamma function for real non-pole inputs using reflection and an asymptotic expansion.
     *
     * @param value finite non-pole input
     * @return psi(value)
     */
    public static double digamma(double value) {
        if (!Double.isFinite(value) || isNonPositiveInteger(value)) {
            return Double.NaN;
        }
        if (value < 0.5) {
            double sinPart = Math.sin(Math.PI * value);
            return digamma(1.0 - value) - Math.PI * Math.cos(Math.PI * value) / sinPart;
        }
        double result = 0.0;
        double x = value;
        while (x < 8.0) {
            result -= 1.0 / x;
            x += 1.0;
        }
        double inverse = 1.0 / x;
        double inverseSquared = inverse * inverse;
        return result + Math.log(x) - 0.5 * inverse
                - inverseSquared * (1.0 / 12.0
                - inverseSquared * (1.0 / 120.0
                - inverseSquared * (1.0 / 252.0
                - inverseSquared * (1.0 / 240.0))));
    }

    /**
     * Evaluates the derivative of the error function.
     *
     * @param value finite input
     * @return derivative of erf with respect to {@code value}
     */
    public static double erfDerivative(double value) {
        return TWO_OVER_SQRT_PI * Math.exp(-value * value);
    }

    private static double logGammaLanczos(double z) {
        double x = z - 1.0;
        double accumulator = LANCZOS_COEFFICIENTS[0];
        for (int index = 1; index < LANCZOS_COEFFICIENTS.length; index++) {
            accumulator += LANCZOS_COEFFICIENTS[index] / (x + index);
        }
        double tee = x + LANCZOS_G + 0.5;
        return LN_SQRT_2PI + (x + 0.5) * Math.log(tee) - tee + Math.log(accumulator);
    }

    private static double gammaP(double shape, double value) {
        if (value == 0.0) {
            return 0.0;
        }
        double logPrefix = -value + shape * Math.log(value) - logGammaLanczos(shape);
        if (value < shape + 1.0) {
            double term = 1.0 / shape;
            double sum = term;
            double denominator = shape;
            for (int iteration = 1; iteration <= MAX_ITERATIONS; iteration++) {
                denominator += 1.0;
                term *= value / denominator;
                sum += term;
                if (Math.abs(term) <= Math.abs(sum) * EPSILON) {
                    break;
                }
            }
            return sum * Math.exp(logPrefix);
        }
        return 1.0 - gammaQ(shape, value);
    }

    private static double gammaQ(double shape, double value) {
        if (value == 0.0) {
            return 1.0;
        }
        if (value < shape + 1.0) {
            return 1.0 - gammaP(shape, value);
        }
        double logPrefix = -value + shape * Math.log(value) - logGammaLanczos(shape);
        double b = value + 1.0 - shape;
        double c = 1.0 / MIN_POSITIVE;
        double d = 1.0 / Math.max(Math.abs(b), MIN_POSITIVE);
        if (b < 0.0) {
            d = -d;
        }
        double h = d;
        for (int iteration = 1; iteration <= MAX_ITERATIONS; iteration++) {
            double numerator = -iteration * (iteration - shape);
            b += 2.0;
            d = numerator * d + b;
            if (Math.abs(d) < MIN_POSITIVE) {
                d = Math.copySign(MIN_POSITIVE, d == 0.0 ? 1.0 : d);
            }
            c = b + numerator / c;
            if (Math.abs(c) < MIN_POSITIVE) {
                c = Math.copySign(MIN_POSITIVE, c == 0.0 ? 1.0 : c);
            }
            d = 1.0 / d;
            double delta = d * c;
            h *= delta;
            if (Math.abs(delta - 1.0) <= EPSILON) {
                break;
            }
        }
        return Math.exp(logPrefix) * h;
    }

    private static boolean isNonPositiveInteger(double value) {
        return value <= 0.0 && value == Math.rint(value);
    }
}
