/*
 * Checks the static functions of SpecialMath against closed-form values and then checks that
 * inputs outside a function's domain, at a pole, NaN, or overflowing all come out as NaN.
 */
package com.cytenor.expression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SpecialMathTest {
    @Test
    void givesKnownValues() {
        // Γ(5) = 4! = 24, and Γ(-0.5) = -2√π covers a negative non-integer argument.
        assertEquals(24.0, SpecialMath.gamma(5), 1e-9);
        assertEquals(-2 * Math.sqrt(Math.PI), SpecialMath.gamma(-0.5), 1e-9);
        // logGamma gives the log of |Γ|: Γ(-0.5) is negative, yet the expected value is ln(2√π).
        assertEquals(Math.log(24), SpecialMath.logGamma(5), 1e-9);
        assertEquals(Math.log(2 * Math.sqrt(Math.PI)), SpecialMath.logGamma(-0.5), 1e-9);
        assertEquals(0.8427007929, SpecialMath.erf(1), 1e-9);
        assertEquals(-0.9999779095, SpecialMath.erf(-3), 1e-9);
        assertEquals(1.8427007929, SpecialMath.erfc(-1), 1e-9);
        // erfc(3) is about 2.2e-5, so the tolerance is shrunk to 1e-13 to pin about eight
        // significant digits.
        assertEquals(2.209049700e-5, SpecialMath.erfc(3), 1e-13);
        // ψ(1) = -γ, and ψ(-0.5) = ψ(0.5) + 2 = -γ - 2 ln 2 + 2 by the recurrence ψ(x+1) = ψ(x) +
        // 1/x.
        assertEquals(-0.5772156649, SpecialMath.digamma(1), 1e-9);
        assertEquals(-0.5772156649 + 2 - 2 * Math.log(2), SpecialMath.digamma(-0.5), 1e-9);
        assertEquals(0.5493061443, SpecialMath.atanh(0.5), 1e-9);
        assertEquals(Math.log(2 + Math.sqrt(5)), SpecialMath.asinh(2), 1e-12);
        // The expected value is the large-argument form -ln(2|x|) for x = -1e9.
        assertEquals(-Math.log(1e9) - Math.log(2), SpecialMath.asinh(-1e9), 1e-9);
        assertEquals(Math.log(2 + Math.sqrt(3)), SpecialMath.acosh(2), 1e-12);
        assertEquals(3.0, SpecialMath.log2(8), 1e-12);
        assertEquals(-2.0, SpecialMath.log10(0.01), 1e-12);
        // logistic(-40) is about 4.2e-18, and the 1e-30 tolerance demands that tiny value rather
        // than zero.
        assertEquals(1 / (1 + Math.exp(40)), SpecialMath.logistic(-40), 1e-30);
        // ln(1 + e^50) exceeds 50 only by about e^-50, far below the tolerance.
        assertEquals(50.0, SpecialMath.softplus(50), 1e-12);
        assertEquals(Math.exp(-4), SpecialMath.gaussianKernel(2), 1e-15);
        // Exact comparison at the removable point x = 0.
        assertEquals(1.0, SpecialMath.sinc(0));
        assertEquals(Math.sin(2) / 2, SpecialMath.sinc(2), 1e-15);
        // The derivative of sin(x)/x is (x cos x - sin x)/x², which is (2 cos 2 - sin 2)/4 at x =
        // 2.
        assertEquals((2 * Math.cos(2) - Math.sin(2)) / 4, SpecialMath.sincDerivative(2), 1e-15);
        assertEquals(3 / Math.sqrt(17), SpecialMath.ratioOverHypot(3, 4), 1e-15);
        // Ties round away from zero, so -2.5 goes to -3, where Math.round would give -2.
        assertEquals(-3.0, SpecialMath.roundHalfAway(-2.5));
        assertEquals(3.0, SpecialMath.roundHalfAway(2.5));
        assertEquals(2 / Math.sqrt(Math.PI) * Math.exp(-1), SpecialMath.erfDerivative(1), 1e-15);
    }

    @Test
    void givesNaNOutsideEachDomain() {
        // The inputs cover poles (Γ at 0 and -3, ψ at 0 and -2), out-of-domain arguments, NaN or
        // infinite inputs, and Γ(200) ≈ 199!, which is far beyond the double range.
        for (double value : new double[] {SpecialMath.log2(0), SpecialMath.log10(-1), SpecialMath.acosh(0.5),
                SpecialMath.atanh(1), SpecialMath.gamma(0), SpecialMath.gamma(-3), SpecialMath.logGamma(-1),
                SpecialMath.digamma(0), SpecialMath.digamma(-2), SpecialMath.erf(Double.NaN),
                SpecialMath.erfc(Double.POSITIVE_INFINITY), SpecialMath.logistic(Double.NaN),
                SpecialMath.softplus(Double.NEGATIVE_INFINITY), SpecialMath.gaussianKernel(Double.NaN),
                SpecialMath.sinc(Double.POSITIVE_INFINITY), SpecialMath.sincDerivative(Double.NaN),
                SpecialMath.ratioOverHypot(1, Double.NaN), SpecialMath.gamma(200)}) {
            assertTrue(Double.isNaN(value));
        }
    }
}
