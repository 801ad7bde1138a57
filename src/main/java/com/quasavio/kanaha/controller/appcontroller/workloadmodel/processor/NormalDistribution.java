/*
 * Computes quantiles of the standard normal distribution, turning a probability into the z value
 * below which that share of the mass lies. It does this with two independent rational-polynomial
 * approximations. The inverse method delegates to getInverse, which checks the input, then picks
 * one of three regions bounded by plow and phigh. The qnorm method uses its own coefficient sets,
 * a single split on the distance from 0.5, and a square-root-of-log tail variable. All
 * coefficients are final instance arrays, so calls share no changing state.
 */
package com.quasavio.kanaha.controller.appcontroller.workloadmodel.processor;

/**
 * Normal distribution
 * Percentile functions for the normal distribution.
 *
 */

public class  NormalDistribution{
    public static final String IBM_COPYRIGHT = "Licensed Materials - Property of IBM\n" +
    "5724-F75\n" +
    "(C) Copyright IBM Corp.  2003\n" +
    "All Rights Reserved\n" +
    "US Government Users Restricted Rights -Use, duplication or \n" +
    "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    /**
     * Central-region numerator coefficients, evaluated in Horner form in r = (p-0.5)^2 and then
     * multiplied by q.
     */
    private final double[] ICDF_central_region1 = {-.3969683028665376e2,
        .2209460984245205e3, -.2759285104469687e3,
        .1383577518672690e3, -.3066479806614716e2, .2506628277459239e1};
    /**
     * Central-region denominator coefficients; the trailing constant 1 is added in the code rather
     * than stored here.
     */
    private final double[] ICDF_central_region2 = {-.5447609879822406e2,
        .1615858368580409e3, -.1556989798598866e3,
        .6680131188771972e2, -.1328068155288572e2};
    /**
     * Tail numerator coefficients, as a polynomial in q = sqrt(-2 ln p).
     */
    private final double[] ICDF_lower_upper_region1 = {-.7784894002430293e-2,
        -.3223964580411365e0, -.2400758277161838e1,
        -.2549732539343734e1, .4374664141464968e1, .2938163982698783e1};
    /**
     * Tail denominator coefficients, again with an implicit constant term of 1.
     */
    private final double[] ICDF_lower_upper_region2 = {.7784695709041462e-2,
        .3224671290700398e0, .2445134137142996e1,
        .3754408661907416e1};

    /**
     * Numerator for qnorm's central region, as a polynomial in powers of pdiff squared.
     */
    private final double[] qnorm_lower_region1 = {2.50662823884, -18.61500062529, 41.39119773534, -25.44106049637};
    private final double[] qnorm_lower_region2 = {-8.4735109309, 23.08336743743, -21.06224101826, 3.13082909833};
    /**
     * Cubic numerator in r = sqrt(-ln p) for qnorm's tails; the next arrays give the two
     * denominators.
     */
    private final double[] qnorm_upper_region1 = {-2.78718931138, -2.29796479134, 4.85014127135, 2.32121276858};
    private final double[] qnorm_upper_region2 = {3.54388924762, 1.63706781897};

    /**
     * phigh equals 1 - plow, so the upper tail can reuse the lower-tail polynomials by mirroring.
     */
    private final double plow = 0.02425;
    private final double phigh = 0.97575;
    /**
     * At p of 0 and 1 the method returns the extreme finite doubles rather than infinities.
     */
    private final double zeroProb = -Double.MAX_VALUE;
    private final double fullProb = Double.MAX_VALUE;

    /**
     * Split point between the central and the tail
     * approximations in qnorm.
     */
    private final double split = .42;

    /**
     * This method findes the quantile of
     * a normal distribution.<br>
     * <br><b>Required:</b> p >= 0, p <= 1.
     *
     * @param probability
     * @return Inverse of the distribution function
     *         for the normal distribution of the
     *         parameter at the point probability.<br>
     */
    private double getInverse(double probability) {
        double q;
        double r;
        // NaN must be tested explicitly because every comparison with NaN is false and it would
        // otherwise reach the formulas.
        if (Double.isNaN(probability) || probability < 0. || probability > 1.) {
            return Double.NaN;
        } else if (probability == 0.) {
            return zeroProb;
        } else if (probability == 1.) {
            return fullProb;
        }

        if (probability < plow)   // lower tail
        {
            // Example: p = 0.01 gives -2 ln p ≈ 9.21, so q ≈ 3.03.
            q = Math.sqrt(-2 * Math.log(probability));
            return (((((ICDF_lower_upper_region1[0] * q + ICDF_lower_upper_region1[1]) * q
                    + ICDF_lower_upper_region1[2]) * q
                    + ICDF_lower_upper_region1[3]) * q
                    + ICDF_lower_upper_region1[4]) * q
                    + ICDF_lower_upper_region1[5]) /
                   ((((ICDF_lower_upper_region2[0] * q + ICDF_lower_upper_region2[1]) * q
                     + ICDF_lower_upper_region2[2]) * q
                     + ICDF_lower_upper_region2[3]) * q + 1);
        } else if (probability > phigh) {
            // Mirrors the upper tail: p = 0.99 yields the same q as 0.01, and the result is
            // negated.
            q = Math.sqrt(-2 * Math.log(1 - probability));
            return -(((((ICDF_lower_upper_region1[0] * q + ICDF_lower_upper_region1[1]) * q
                    + ICDF_lower_upper_region1[2]) * q
                    + ICDF_lower_upper_region1[3]) * q
                    + ICDF_lower_upper_region1[4]) * q
                    + ICDF_lower_upper_region1[5]) /
                   ((((ICDF_lower_upper_region2[0] * q + ICDF_lower_upper_region2[1]) * q
                     + ICDF_lower_upper_region2[2]) * q
                     + ICDF_lower_upper_region2[3]) * q + 1);
        } else {
            // Centers on the median, so p = 0.5 gives q = 0 and a result of exactly 0.
            q = probability - .5;
            r = q * q;
            return (((((ICDF_central_region1[0] * r + ICDF_central_region1[1]) * r
                    + ICDF_central_region1[2]) * r
                    + ICDF_central_region1[3]) * r
                    + ICDF_central_region1[4]) * r
                    + ICDF_central_region1[5]) * q /
                   (((((ICDF_central_region2[0] * r + ICDF_central_region2[1]) * r
                     + ICDF_central_region2[2]) * r
                     + ICDF_central_region2[3]) * r
                     + ICDF_central_region2[4]) * r + 1);
        }
    }

    /**
     * Returns the quantile of a normal distribution.
     * @param p probability
     * @return the quantile, or NaN if p is outside [0, 1]
     */
    public double inverse(double p) {
        return getInverse(p);
    }

    /**
     * Finds the quantile of a normal distribution using a rational approximation.
     */
    public double qnorm(double p) {
        double r;
        double pdiff;
        double result = 0;

        pdiff = p - 0.5;
        // The split of 0.42 puts p from 0.08 to 0.92 in the central formula.
        if (Math.abs(pdiff) <= split)   // split = .42; use local approx
        {
            // The result is pdiff times an even function of pdiff, so p and 1-p give values of
            // opposite sign.
            result = pdiff * (((qnorm_lower_region1[3] * pdiff * pdiff + qnorm_lower_region1[2]) * pdiff * pdiff
                               + qnorm_lower_region1[1]) * pdiff * pdiff + qnorm_lower_region1[0]) / ((((qnorm_lower_region2[3]
                                       * pdiff * pdiff
                                       + qnorm_lower_region2[2]) * pdiff * pdiff + qnorm_lower_region2[1])
                                               * pdiff * pdiff
                                               + qnorm_lower_region2[0]) * pdiff * pdiff + 1);
        } else {
            if (pdiff > 0.0) // p > .5
            {
                // Folds the upper half onto the lower, for example p = 0.9 becomes 0.1.
                p = 1.0 - p;
            }

            // When the folded p is not positive, the log is not taken and result keeps its initial
            // 0.
            if (p > 0.0) {
                // Example: p = 0.1 gives -ln p ≈ 2.303, so r ≈ 1.517; unlike getInverse there is
                // no factor of 2.
                r = Math.sqrt(-Math.log(p));

                result = ((qnorm_upper_region1[3] * r + qnorm_upper_region1[2]) * r + qnorm_upper_region1[1]) * r
                         + qnorm_upper_region1[0];
                result = result / (((qnorm_upper_region2[1] * r + qnorm_upper_region2[0]) * r) + 1.0);

                // The tail value is computed for the folded probability; the sign comes from
                // pdiff, so results below the median are negative.
                if (pdiff < 0.0) // p < .5
                {
                    result = -result;
                }
            }
        }

        return result;
    }
}
