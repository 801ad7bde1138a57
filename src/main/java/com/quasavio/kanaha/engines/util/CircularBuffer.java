package com.quasavio.kanaha.engines.util;

/**
 * A fixed-capacity buffer of the most recent values; when full, a new value overwrites the
 * oldest. A buffer of capacity 0 keeps nothing.
 */
public class CircularBuffer {

  private final double[] values;

  private int next = 0;

  private int size = 0;

  /**
   * @param capacity maximum number of values kept
   */
  public CircularBuffer(int capacity) {
    values = new double[capacity];
  }

  /**
   * Appends a value, overwriting the oldest one if the buffer is full.
   * @param value the value
   */
  public void put(double value) {
    if (values.length == 0) {
      return;
    }
    values[next] = value;
    next = (next + 1) % values.length;
    if (size < values.length) {
      size++;
    }
  }

  /**
   * @return number of values kept
   */
  public int size() {
    return size;
  }

  /**
   * @param k position counted from the newest value, 1-based: get(1) is the newest value
   * @return the k-th newest value
   * @throws IndexOutOfBoundsException if k is not in 1..size()
   */
  public double get(int k) throws IndexOutOfBoundsException {
    if (k < 1 || k > size) {
      throw new IndexOutOfBoundsException("CircularBuffer index " + k + ", size " + size);
    }
    return values[(next - k + values.length) % values.length];
  }
}
