/*
 * Fits a least-squares line to four points and checks the intercept, the slope and the residual
 * variance.
 */
package com.quasavio.kanaha.engines.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LinearRegressionTest {

  /** Points (-i, y[i]). */
  private static TrainingData data(final double[] y) {
    return new TrainingData() {
      public int getNumSamples() {
        return y.length;
      }
      public double getX(int index) {
        return -index;
      }
      public double getY(int index) {
        return y[index];
      }
    };
  }

  @Test
  public void fitsLineAndResidualVariance() {
    LinearRegression lr = new LinearRegression(0.0, 0.0);
    // y = 10 + 2x with residuals +1, -1, -1, +1 at x = 0, -1, -2, -3
    lr.calcLinearRegression(data(new double[] { 11.0, 7.0, 5.0, 5.0 }));
    assertEquals(4, lr.getNumSamples());
    // The fit is y = 10 + 2x, because the mean point is (-1.5, 7), Sxy = 10 and Sxx = 5.
    assertEquals(10.0, lr.estimateY(0), 1e-9);
    // At x = 2 the estimate is 10 + 2 * 2 = 14, which lies outside the fitted x range of -3 to 0.
    assertEquals(14.0, lr.estimateY(2), 1e-9);
    // The squared residuals sum to 4, and dividing by n - 2 = 2 gives a variance of 2.
    assertEquals(4.0 / 2, lr.calcVariance(), 1e-9);
  }
}
