/*
 * Checks two lookup rules of the data center model's constants: a signal type is found again by
 * its id or by its name, and an object id compares equal by value.
 */
package com.quasavio.kanaha.datacentermodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ConstantTypesTest {

  @Test
  public void signalTypeLookupByIdAndName() {
    SignalType t = SignalType.CRITICAL_ARRIVAL_RATE;
    assertSame(t, SignalType.getSignalType(t.getId()));
    assertSame(t, SignalType.getSignalType("CRITICAL_ARRIVAL_RATE"));
    // An id or a name that matches no constant yields null, not an exception.
    assertNull(SignalType.getSignalType(999));
    assertNull(SignalType.getSignalType("NO_SUCH_SIGNAL"));
  }

  @Test
  public void dcmObjectIdHasValueEquality() {
    DcmObjectId pool = new DcmObjectId(DcmObjectType.SPARE_POOL, 7);
    assertEquals(pool, new DcmObjectId(DcmObjectType.SPARE_POOL, 7));
    assertEquals(pool.hashCode(), new DcmObjectId(DcmObjectType.SPARE_POOL, 7).hashCode());
    // The number 7 is the same but the type differs, so both the type and the number take part in
    // equality.
    assertFalse(pool.equals(new DcmObjectId(DcmObjectType.CLUSTER, 7)));
    // KANAHA is not equal to an application id numbered 0.
    assertFalse(DcmObjectId.KANAHA.equals(new DcmObjectId(DcmObjectType.APPLICATION, 0)));
  }
}
