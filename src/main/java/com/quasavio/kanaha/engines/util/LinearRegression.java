package com.quasavio.kanaha.engines.util;

/**
 * Least-squares fit of the line y = intercept + slope * x.
 */
public class LinearRegression {

  private double slope;

  private double intercept;

  private int numSamples = 0;

  private double residualSquareSum = 0.0;

  /**
   * @param slope slope before the first fit
   * @param intercept intercept before the first fit
   */
  public LinearRegression(double slope, double intercept) {
    this.slope = slope;
    this.intercept = intercept;
  }

  /**
   * Fits the line to all points of the data. Without points the line is kept; if all x are
   * equal the slope is kept and the line is moved through the mean point.
   * @param data the points
   */
  public void calcLinearRegression(TrainingData data) {
    int n = data.getNumSamples();
    numSamples = n;
    residualSquareSum = 0.0;
    if (n == 0) {
      return;
    }
    double sumX = 0.0;
    double sumY = 0.0;
    for (int i = 0; i < n; i++) {
      sumX += data.getX(i);
      sumY += data.getY(i);
    }
    double meanX = sumX / n;
    double meanY = sumY / n;
    double sxx = 0.0;
    double sxy = 0.0;
    for (int i = 0; i < n; i++) {
      double dx = data.getX(i) - meanX;
      sxx += dx * dx;
      sxy += dx * (data.getY(i) - meanY);
    }
    if (sxx > 0.0) {
      slope = sxy / sxx;
    }
    intercept = meanY - slope * meanX;
    for (int i = 0; i < n; i++) {
      double residual = data.getY(i) - estimateY(data.getX(i));
      residualSquareSum += residual * residual;
    }
  }

  /**
   * @param x x value
   * @return intercept + slope * x
   */
  public double estimateY(int x) {
    return estimateY((double) x);
  }

  private double estimateY(double x) {
    return intercept + slope * x;
  }

  /**
   * @return number of points of the last fit
   */
  public int getNumSamples() {
    return numSamples;
  }

  /**
   * @return variance of the residuals of the last fit (sum of squares / (n - 2)), 0 if n &lt;= 2
   */
  public double calcVariance() {
    return (numSamples > 2) ? residualSquareSum / (numSamples - 2) : 0.0;
  }
}
