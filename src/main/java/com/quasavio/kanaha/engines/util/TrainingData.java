package com.quasavio.kanaha.engines.util;

/**
 * Points (x, y) indexed 0 .. getNumSamples()-1, to fit a model to.
 */
public interface TrainingData {

  /**
   * @return number of points
   */
  int getNumSamples();

  /**
   * @param index point index
   * @return x of the point
   */
  double getX(int index);

  /**
   * @param index point index
   * @return y of the point
   * @throws IndexOutOfBoundsException if there is no such point
   */
  double getY(int index) throws IndexOutOfBoundsException;
}
