/*
 * Runs the simulator and the DAE listener together under fast settings and checks what the
 * listener stores in the data center model. setUp starts the two blocks in array order, giving
 * each the model from UCFactory under both service names. tearDown stops them in reverse order and
 * restores the settings. The test reads the model's private snapshots map by reflection and waits
 * for rounds by watching server 11's snapshot object change. It then sends cluster and mode change
 * invocations and checks that the affected objects stop getting snapshots, then get them again.
 */
package com.quasavio.kanaha.daelistener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.quasavio.ejb.operatingmode.EffectiveModeChangeListener;
import com.quasavio.ejb.resource.ClusterChangeListener;
import com.quasavio.kanaha.datacentermodel.ApplicationUC;
import com.quasavio.kanaha.datacentermodel.DataAcquisitionEngineUC;
import com.quasavio.kanaha.datacentermodel.DataCenterModel;
import com.quasavio.kanaha.datacentermodel.DcmObjectType;
import com.quasavio.kanaha.datacentermodel.MetricSnapshot;
import com.quasavio.kanaha.datacentermodel.UCFactory;
import com.quasavio.kanaha.jms.invocation.InvocationFactory;
import com.quasavio.kanaha.simulator.Simulator;
import com.quasavio.kanaha.simulator.SimulatorTest;

import java.lang.reflect.Field;
import java.util.Map;

import org.apache.avalon.framework.container.ContainerUtil;
import org.apache.avalon.framework.service.DefaultServiceManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The DAE listener with the simulator as driver, over src/test/resources/tdnetwork-fast.xml.
 */
public class DAEListenerTest {

  private static final int CLUSTER = DcmObjectType.CLUSTER.getId();

  private static final int SERVER = DcmObjectType.SERVER.getId();

  private String savedSettings;

  /**
   * Index 0, the simulator, starts first and stops last; index 1, the listener, starts last and
   * stops first.
   */
  private Object[] blocks = {new Simulator(), new DAEListener()};

  @Before
  public void setUp() throws Exception {
    savedSettings = SimulatorTest.useFastSettings();
    DefaultServiceManager services = new DefaultServiceManager();
    // The model from UCFactory is registered under both service names.
    services.put(ApplicationUC.class.getName(), UCFactory.newApplicationUC());
    services.put(DataAcquisitionEngineUC.class.getName(), UCFactory.newApplicationUC());
    for (int i = 0; i < blocks.length; i++) {
      ContainerUtil.service(blocks[i], services);
      ContainerUtil.start(blocks[i]);
    }
  }

  @After
  public void tearDown() throws Exception {
    ContainerUtil.stop(blocks[1]);
    ContainerUtil.stop(blocks[0]);
    SimulatorTest.restoreSettings(savedSettings);
  }

  /** The latest snapshot the DCM holds for an object, or null. */
  private static MetricSnapshot snapshot(int id) throws Exception {
    // Reads the private snapshots map of the model, keyed by Integer object id.
    Field field = DataCenterModel.class.getDeclaredField("snapshots");
    field.setAccessible(true);
    return (MetricSnapshot) ((Map) field.get(UCFactory.newApplicationUC())).get(new Integer(id));
  }

  private static double value(int id) throws Exception {
    // Reads the private value field of the latest snapshot for the given id.
    Field field = MetricSnapshot.class.getDeclaredField("value");
    field.setAccessible(true);
    return field.getDouble(snapshot(id));
  }

  /** Waits until server 11 got n more snapshots. */
  private static void awaitRounds(int n) throws Exception {
    // A round counts when server 11's snapshot becomes a different object; each wait gives up
    // after 250 × 20 ms = 5 s without failing.
    for (int i = 0; i < n; i++) {
      MetricSnapshot last = snapshot(11);
      for (int j = 0; j < 250 && snapshot(11) == last; j++) {
        Thread.sleep(20);
      }
    }
  }

  @Test
  public void storesSnapshotsAndFollowsInvocations() throws Exception {
    // the first rounds may precede the simulator's first update
    for (int i = 0; i < 50 && (snapshot(11) == null || value(11) == 0); i++) {
      awaitRounds(1);
    }
    awaitRounds(1);
    // Server 12 has failed and reads 0, so cluster 10's mean is taken over server 11 alone: 0.7.
    assertEquals(0.7, value(11), 1e-9);
    assertEquals(0.0, value(12), 0.0); // failed
    assertEquals(0.7, value(10), 1e-9); // mean over the working servers
    assertEquals(1.0, value(31), 1e-9);
    // No snapshots at all for a server in maintenance, or for objects 40 and 41.
    assertNull(snapshot(23)); // maintenance
    assertNull(snapshot(40));
    assertNull(snapshot(41));
    ClusterChangeListener clusters = (ClusterChangeListener) InvocationFactory.getInstance()
        .getPublisher(ClusterChangeListener.class);
    EffectiveModeChangeListener modes = (EffectiveModeChangeListener) InvocationFactory
        .getInstance().getPublisher(EffectiveModeChangeListener.class);
    // Server 21 leaves cluster 20, server 22 goes into maintenance, and cluster 30 goes into
    // failure.
    clusters.removeServerFromCluster(20, 21);
    modes.effectiveModeChanged(SERVER, 22, "normal", "maintenance");
    modes.effectiveModeChanged(CLUSTER, 30, "normal", "failure");
    awaitRounds(2); // a round begun before the calls may still store
    int[] ids = {21, 22, 30};
    MetricSnapshot[] before = new MetricSnapshot[ids.length];
    for (int i = 0; i < ids.length; i++) {
      before[i] = snapshot(ids[i]);
    }
    awaitRounds(2);
    for (int i = 0; i < ids.length; i++) {
      // The same object after two more rounds means nothing new was stored for it.
      assertSame("dropped " + ids[i], before[i], snapshot(ids[i]));
    }
    // Undoes each change in the same order.
    clusters.addServerToCluster(20, 21);
    modes.effectiveModeChanged(SERVER, 22, "maintenance", "normal");
    modes.effectiveModeChanged(CLUSTER, 30, "failure", "normal");
    awaitRounds(2);
    for (int i = 0; i < ids.length; i++) {
      // A different object means storing has resumed for each id.
      assertNotSame("again " + ids[i], before[i], snapshot(ids[i]));
    }
  }
}
