/*
 * Checks equals and hashCode of Period: periods with the same start and end dates are equal and
 * share a hash code, a different end or a null start makes them unequal, two all-null periods are
 * equal, and equals(null) is false.
 */
package com.quasavio.kanaha.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Date;

import org.junit.Test;

public class PeriodTest {

  @Test
  public void equalityOnBothEndsIncludingNull() {
    Period p = new Period(new Date(1000), new Date(2000));
    assertEquals(p, new Period(new Date(1000), new Date(2000)));
    assertEquals(p.hashCode(), new Period(new Date(1000), new Date(2000)).hashCode());
    assertFalse(p.equals(new Period(new Date(1000), new Date(3000))));
    assertFalse(p.equals(new Period(null, new Date(2000))));
    assertEquals(new Period(null, null), new Period(null, null));
    assertFalse(p.equals(null));
  }
}
