/*
 * Checks that SignalValueSet stores values that are set by signal name for a cluster, server or
 * application id, and returns them by SignalType as TimeStampedValues stamped with the set's date.
 * A lookup with nothing stored still returns a value object, marked unavailable but carrying the
 * same time stamp, so the test checks isAvailable instead of checking for null.
 */
package com.quasavio.kanaha.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quasavio.kanaha.datacentermodel.SignalType;

import java.util.Date;

import org.junit.Test;

public class SignalValueSetTest {

  @Test
  public void valueSetByNameIsReadByTypeAndUnsetValuesAreUnavailable() {
    Date now = new Date(5000);
    SignalValueSet set = new SignalValueSet(now);
    set.setClusterValue(3, "CRITICAL_CPU_UTILIZATION", 0.8);
    set.setServerValue(4, "CPU_UTILIZATION", 0.5);

    TimeStampedValue v = set.getClusterValue(3, SignalType.CRITICAL_CPU_UTILIZATION);
    assertTrue(v.isAvailable());
    assertEquals(0.8, v.getValue(), 0.0);
    assertEquals(now, v.getTimeStamp());
    assertEquals(0.5, set.getServerValue(4, SignalType.CPU_UTILIZATION).getValue(), 0.0);

    // Same id and name at another level, or another signal, is not set.
    TimeStampedValue unset = set.getClusterValue(4, SignalType.CPU_UTILIZATION);
    assertFalse(unset.isAvailable());
    assertEquals(now, unset.getTimeStamp());
    assertFalse(set.getApplicationValue(3, SignalType.CRITICAL_CPU_UTILIZATION).isAvailable());
  }
}
