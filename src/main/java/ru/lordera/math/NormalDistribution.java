package ru.lordera.math;

/**
 * Standard normal distribution.
 */
public class NormalDistribution {

    /**
     * Cumulative distribution function Φ(x) = erfc(-x/√2)/2. erfc uses the Chebyshev fit of
     * Numerical Recipes (fractional error below 1.2e-7 everywhere).
     */
    public static double getDistr(double x) {
        return erfc(-x / Math.sqrt(2)) / 2;
    }

    private static double erfc(double x) {
        double z = Math.abs(x);
        double t = 1 / (1 + z / 2);
        double r = t * Math.exp(-z * z - 1.26551223 + t * (1.00002368 + t * (0.37409196
                + t * (0.09678418 + t * (-0.18628806 + t * (0.27886807 + t * (-1.13520398
                + t * (1.48851587 + t * (-0.82215223 + t * 0.17087277)))))))));
        return x >= 0 ? r : 2 - r;
    }
}
