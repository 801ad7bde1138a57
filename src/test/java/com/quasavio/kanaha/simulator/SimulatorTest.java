/*
 * Runs the simulator against the fast test settings and checks its computed performance data, its
 * enable switch and its MBean over JMX. It also checks the simulator's reaction to cluster change
 * invocations and that the data acquisition engine reads its values. setUp points the settings
 * property at the test file and installs a shared model before servicing the simulator; tearDown
 * stops it and restores both. Values are read through check, which polls, because after start the
 * simulator's values are not there at once.
 */
package com.quasavio.kanaha.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quasavio.ejb.resource.ClusterChangeListener;
import com.quasavio.kanaha.dataacquisitionengine.DataAcquisitionEngine;
import com.quasavio.kanaha.dataacquisitionengine.DataAcquisitionEngineFactory;
import com.quasavio.kanaha.dataacquisitionengine.Sample;
import com.quasavio.kanaha.dataacquisitionengine.SampleListener;
import com.quasavio.kanaha.dataacquisitionengine.Signal;
import com.quasavio.kanaha.datacentermodel.ApplicationUC;
import com.quasavio.kanaha.datacentermodel.DataCenterModel;
import com.quasavio.kanaha.datacentermodel.DcmObjectType;
import com.quasavio.kanaha.datacentermodel.SignalType;
import com.quasavio.kanaha.datacentermodel.UCFactory;
import com.quasavio.kanaha.jms.invocation.InvocationFactory;
import com.quasavio.kanaha.simulator.structure.TestLogic;
import com.quasavio.kanaha.simulator.structure.model.SimulatorModel;
import com.quasavio.kanaha.util.XmlSetting;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.ObjectOutputStream;
import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.avalon.framework.container.ContainerUtil;
import org.apache.avalon.framework.service.DefaultServiceManager;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The simulator over src/test/resources/tdnetwork-fast.xml, serviced as the Launcher does.
 */
public class SimulatorTest {

  /**
   * System property holding the path of the settings file; the tests point it at their own files.
   */
  private static final String SETTINGS = "kanaha.tdnetwork";

  private static final int CLUSTER = DcmObjectType.CLUSTER.getId();

  private static final int SERVER = DcmObjectType.SERVER.getId();

  /**
   * Previous value of the property, restored after each test.
   */
  private String savedSettings;

  private Simulator simulator = new Simulator();

  /**
   * Makes the fast test settings and a model loaded from them current; returns the old setting.
   */
  public static String useFastSettings() throws Exception {
    // The property must be set before the model is built, because the model is read from
    // XmlSetting's root element.
    String saved = System.getProperty(SETTINGS);
    System.setProperty(SETTINGS,
        new File(SimulatorTest.class.getResource("/tdnetwork-fast.xml").toURI()).getPath());
    UCFactory.setInstance(new DataCenterModel(XmlSetting.getRootElement()));
    return saved;
  }

  /** Restores the setting useFastSettings returned and drops the shared model. */
  public static void restoreSettings(String saved) {
    // A null saved value means the property was unset, so it is cleared, since System.setProperty
    // rejects null.
    if (saved == null) {
      System.clearProperty(SETTINGS);
    } else {
      System.setProperty(SETTINGS, saved);
    }
    // Drops the shared model and the engine's default config, so the next setup builds them again
    // from its own settings.
    UCFactory.setInstance(null);
    DataAcquisitionEngineFactory.setDefaultConfig(null);
  }

  @Before
  public void setUp() throws Exception {
    savedSettings = useFastSettings();
    DefaultServiceManager services = new DefaultServiceManager();
    // The simulator gets the shared model through the service manager, as it would when launched.
    services.put(ApplicationUC.class.getName(), UCFactory.newApplicationUC());
    ContainerUtil.service(simulator, services);
  }

  @After
  public void tearDown() throws Exception {
    // The simulator is stopped before the settings and the shared model are taken away.
    simulator.stop();
    restoreSettings(savedSettings);
  }

  /** Waits for the simulator to show the expected value, then checks it. */
  private void check(int type, int id, SignalType signal, double expected)
      throws InterruptedException {
    double value = 0;
    // Up to 100 tries 20 ms apart, about 2 s; the last value read is asserted, so a timeout
    // reports what was seen.
    for (int i = 0; i < 100; i++) {
      value = simulator.getPerformanceData(type, id, -1, signal.getId());
      if (Math.abs(value - expected) < 1e-9) {
        break;
      }
      Thread.sleep(20);
    }
    assertEquals(type + "/" + id + "/" + signal, expected, value, 1e-9);
  }

  @Test
  public void updatesFollowTheFormulasPerApplicationAndTier() throws Exception {
    simulator.start();
    assertEquals(60.0, simulator.getArrivalRate(1), 0.0); // 200 capped at max_amplitude
    // Web tier: 60 on its one working server; the failed one reads 0.
    check(CLUSTER, 10, SignalType.ARRIVAL_RATE, 60.0);
    // CPU is 0.1 plus 0.01 per request: 0.1 + 0.6 = 0.7 at a rate of 60.
    check(SERVER, 11, SignalType.CPU_UTILIZATION, 0.1 + 0.01 * 60);
    check(SERVER, 12, SignalType.CPU_UTILIZATION, 0.0);
    // Response time is 1 / (77 - rate), which gives 1/17 at a rate of 60.
    check(CLUSTER, 10, SignalType.RESPONSE_TIME, 1.0 / (77 - 60));
    // Next tier: output ratio 0.5 gives 30 over three servers.
    check(CLUSTER, 20, SignalType.ARRIVAL_RATE, 30.0);
    // Each of the three servers receives 10, so CPU is 0.1 + 0.1 = 0.2.
    check(SERVER, 22, SignalType.CPU_UTILIZATION, 0.1 + 0.01 * 10);
    // 1 / (77 - 10) = 1/67.
    check(CLUSTER, 20, SignalType.RESPONSE_TIME, 1.0 / (77 - 10));
    // Payroll: 95 on one server puts CPU and response time at their max.
    check(SERVER, 31, SignalType.CPU_UTILIZATION, 1.0);
    check(CLUSTER, 30, SignalType.RESPONSE_TIME, 5.0);
  }

  @Test
  public void settingsCanDisableTheSimulator() throws Exception {
    // Works on a clone, so the disabled copy leaves the root that other code reads unchanged.
    Element root = (Element) XmlSetting.getRootElement().clone();
    root.getChild("simulator").setAttribute("enable", "false");
    File off = File.createTempFile("tdnetwork", ".xml");
    off.deleteOnExit();
    FileWriter out = new FileWriter(off);
    new XMLOutputter().output(new Document(root), out);
    out.close();
    // Pointing the property at the copy before start makes the simulator read enable=false.
    System.setProperty(SETTINGS, off.getPath());
    simulator.start();
    assertFalse(simulator.getEnable());
    assertRejected(simulator, 1, "not enabled");
  }

  @Test
  public void mbeanOverJmx() throws Exception {
    simulator.start();
    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    ObjectName name = new ObjectName("com.quasavio.kanaha.test:type=Simulator");
    server.registerMBean(simulator, name);
    try {
      // Calls go through a JMX proxy, so arguments, results and exceptions pass through the MBean
      // server as they would for a remote client.
      SimulatorMBean mbean = (SimulatorMBean) JMX.newMBeanProxy(server, name, SimulatorMBean.class);
      // A rate set on a stopped application is kept and read back, and starting the application
      // brings back its configured 95.
      mbean.setArrivalRate(2, 40.0);
      assertFalse(mbean.isRunning(2));
      assertEquals(40.0, mbean.getArrivalRate(2), 0.0);
      mbean.start(2);
      assertTrue(mbean.isRunning(2));
      assertEquals(95.0, mbean.getArrivalRate(2), 0.0);
      // A stopped application reads a rate of 0.
      mbean.stop(1);
      assertEquals(0.0, mbean.getArrivalRate(1), 0.0);
      assertRejected(mbean, 99, "does not recognize application ID=99");
      mbean.setEnable(false);
      assertRejected(mbean, 1, "not enabled");
      mbean.setEnable(true);
      // After re-enabling, application 1 reports running again even though it was stopped above.
      assertTrue(mbean.getEnable() && mbean.isRunning(1));
    } finally {
      server.unregisterMBean(name);
    }
  }

  /**
   * Expects getArrivalRate to throw SimulatorException with the given text, and the exception to
   * survive Java serialization.
   */
  private static void assertRejected(SimulatorMBean mbean, int appId, String message)
      throws Exception {
    try {
      mbean.getArrivalRate(appId);
      fail();
    } catch (SimulatorException e) {
      assertTrue(e.getMessage(), e.getMessage().indexOf(message) >= 0);
      // A remote JMX client receives it serialized.
      new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(e);
    }
  }

  @Test
  public void modelFollowsClusterChangeInvocations() throws Exception {
    simulator.start();
    // Server 21 of cluster 20 reads 0.2 while it carries load.
    check(SERVER, 21, SignalType.CPU_UTILIZATION, 0.2);
    ClusterChangeListener bus = (ClusterChangeListener) InvocationFactory.getInstance()
        .getPublisher(ClusterChangeListener.class);
    // The removal reaches the simulator over the invocation bus and takes effect before the call
    // returns: the peer is gone and the reading is 0 without polling.
    bus.removeServerFromCluster(20, 21);
    assertNull(simulator.getSimModel().getServerPeer(21));
    assertEquals(0.0, simulator.getPerformanceData(SERVER, 21, -1,
        SignalType.CPU_UTILIZATION.getId()), 0.0);
    bus.addServerToCluster(20, 21);
    // Adding the server back restores its reading.
    check(SERVER, 21, SignalType.CPU_UTILIZATION, 0.2);
  }

  @Test
  public void removingAServerListedTwiceDropsEveryPeer() throws Exception {
    // Server 21 under cluster 10 too, so its two entries are adjacent.
    DataCenterModel twice = new DataCenterModel(XmlSetting.getRootElement()) {
      // Adds server 21 to cluster 10's list too, so the model sees it under two clusters.
      public synchronized Collection findServersByClusterId(int clusterId) {
        Collection servers = super.findServersByClusterId(clusterId);
        if (clusterId == 10) {
          servers.add(findServer(21));
        }
        return servers;
      }
    };
    SimulatorModel model = new SimulatorModel(twice, null);
    // A single removal leaves no peer for server 21, although it was listed twice.
    model.removeServerFromCluster(20, 21);
    assertNull(model.getServerPeer(21));
  }

  @Test
  public void clusterWithoutPeerLeavesTheOthersUpdated() throws Exception {
    SimulatorModel model = new SimulatorModel(UCFactory.newApplicationUC(), null);
    Element root = (Element) XmlSetting.getRootElement().clone();
    // Adds cluster 15 to the first application in a copy of the settings; the simulator model was
    // built without it and has no peer for it.
    root.getChild("datacenter").getChild("application").addContent(new Element("cluster")
        .setAttribute("id", "15").setAttribute("name", "new").setAttribute("min-servers", "1")
        .setAttribute("max-servers", "2"));
    // Runs one update from a model that includes the extra cluster.
    new TestLogic(model).updatePerformanceData(new DataCenterModel(root), null);
    // Payroll, after WebShop's new cluster, still gets its update: no load, CPU at its constant.
    assertEquals(0.1, model.getServerPeer(31).getPerformanceData(SignalType.CPU_UTILIZATION),
        1e-9);
  }

  @Test
  public void engineReadsTheSimulatorThroughTheLoadBalancer() throws Exception {
    simulator.start();
    // Waits until the simulator has values before the engine subscribes.
    check(CLUSTER, 10, SignalType.ARRIVAL_RATE, 60.0);
    DataAcquisitionEngine engine = DataAcquisitionEngineFactory.newDataAcquisitionEngine();
    // Subscribes to two signals of cluster 10; the listener queues every sample for the reading
    // below.
    Signal rate = engine.subscribe(10, SignalType.ARRIVAL_RATE);
    Signal time = engine.subscribe(10, SignalType.RESPONSE_TIME);
    final BlockingQueue samples = new LinkedBlockingQueue();
    engine.addSampleListener(new SampleListener() {
      public void onSample(Sample sample) {
        samples.add(sample);
      }
    });
    engine.startPolling();
    try {
      // Waits up to 5 s for the first sample, then reads both signals from that one sample.
      Sample sample = (Sample) samples.poll(5, TimeUnit.SECONDS);
      assertEquals(60.0, rate.value(sample), 1e-9);
      assertEquals(1.0 / (77 - 60), time.value(sample), 1e-9);
    } finally {
      // Polling stops in finally, even if a check fails.
      engine.stopPolling();
    }
  }
}
