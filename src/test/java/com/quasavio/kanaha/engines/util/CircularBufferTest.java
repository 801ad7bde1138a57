/*
 * Checks that a fixed-capacity buffer keeps only its newest values, indexed from 1 with the newest
 * first, and that capacity zero stores nothing.
 */
package com.quasavio.kanaha.engines.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CircularBufferTest {

  @Test
  public void keepsNewestValuesNewestFirst() {
    CircularBuffer buffer = new CircularBuffer(3);
    for (int i = 1; i <= 5; i++) {
      buffer.put(i);
    }
    assertEquals(3, buffer.size());
    // After 1 to 5 go into capacity 3, index 1 holds 5 and index 3 holds 3; the values 1 and 2
    // were overwritten.
    assertEquals(5.0, buffer.get(1), 0.0);
    assertEquals(3.0, buffer.get(3), 0.0);
    try {
      buffer.get(4);
      fail("beyond the stored values");
    } catch (IndexOutOfBoundsException expected) {
    }
    CircularBuffer empty = new CircularBuffer(0);
    empty.put(1.0);
    assertEquals(0, empty.size());
  }
}
