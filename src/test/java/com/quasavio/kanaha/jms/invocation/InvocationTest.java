/*
 * Checks the in-process invocation bus. A listener is registered under an interface, and the
 * publisher for that interface forwards each call to the listeners registered under it. One
 * recorder is registered under both interfaces and another only under the mode interface, which
 * shows who receives which call. A single removal then stops every delivery to the removed
 * recorder.
 */
package com.quasavio.kanaha.jms.invocation;

import static org.junit.Assert.assertEquals;

import com.quasavio.ejb.operatingmode.EffectiveModeChangeListener;
import com.quasavio.ejb.resource.ClusterChangeListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class InvocationTest {

  /**
   * Records each call as a string, so the order and the set of deliveries can be compared as a
   * list.
   */
  static class Recorder implements ClusterChangeListener, EffectiveModeChangeListener {
    List calls = new ArrayList();
    public void addServerToCluster(int clusterId, int serverId) { calls.add("add " + serverId); }
    public void removeServerFromCluster(int clusterId, int serverId) { calls.add("remove " + serverId); }
    public void effectiveModeChanged(int typeId, int objectId, String previous, String mode) { calls.add(mode); }
  }

  @Test
  public void callReachesListenersOfItsInterfaceUntilRemoved() {
    Invocation bus = new InvocationFactory.InProcessInvocation();
    Recorder both = new Recorder();
    Recorder modeOnly = new Recorder();
    bus.addListener(both, ClusterChangeListener.class);
    bus.addListener(both, EffectiveModeChangeListener.class);
    bus.addListener(modeOnly, EffectiveModeChangeListener.class);
    // The publisher is cast to the listener interface, and calling its methods delivers the call
    // to the registered listeners.
    ClusterChangeListener clusters = (ClusterChangeListener) bus.getPublisher(ClusterChangeListener.class);
    EffectiveModeChangeListener modes =
      (EffectiveModeChangeListener) bus.getPublisher(EffectiveModeChangeListener.class);

    clusters.addServerToCluster(1, 7);
    modes.effectiveModeChanged(2, 1, "normal", "maintenance");
    // The cluster call reached only the recorder registered for cluster changes, while the mode
    // change reached both recorders.
    assertEquals("[add 7, maintenance]", both.calls.toString());
    assertEquals("[maintenance]", modeOnly.calls.toString());

    // One removal, with no interface named, drops both registrations of this recorder; the
    // mode-only recorder keeps receiving.
    bus.removeListener(both);
    clusters.removeServerFromCluster(1, 7);
    modes.effectiveModeChanged(2, 1, "maintenance", "normal");
    assertEquals("[add 7, maintenance]", both.calls.toString());
    assertEquals("[maintenance, normal]", modeOnly.calls.toString());
  }
}
