/*
 * Runs the resource broker with the real optimizer and stabilizer on the shipped data center and
 * checks its decisions through the log. start puts the model, a stub app controller that hands out
 * queued results one at a time, and the optimizer and stabilizer into a service manager. It then
 * services and starts the three blocks in order, and stop stops them in reverse. feed builds app
 * controller results for clusters 10 to 40 by hand. Each test either calls optimizeResources
 * directly or lets the timed cycle run, then searches the text captured by a root logger appender.
 */
package com.quasavio.kanaha.resourcebroker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quasavio.ejb.operatingmode.EffectiveModeChangeListener;
import com.quasavio.ejb.resource.ClusterChangeListener;
import com.quasavio.kanaha.controller.appcontroller.AppControllerResult;
import com.quasavio.kanaha.controller.appcontroller.AppControllerServerResult;
import com.quasavio.kanaha.controller.appcontroller.AppControllerServiceForRB;
import com.quasavio.kanaha.controller.appcontroller.ClusterNeeds;
import com.quasavio.kanaha.controller.appcontroller.InfrastructureNeeds;
import com.quasavio.kanaha.controller.appcontroller.appclassifier.BreachProbabilityFunction;
import com.quasavio.kanaha.datacentermodel.ApplicationUC;
import com.quasavio.kanaha.datacentermodel.DataCenterModel;
import com.quasavio.kanaha.datacentermodel.DcmObjectId;
import com.quasavio.kanaha.datacentermodel.DcmObjectType;
import com.quasavio.kanaha.datacentermodel.KanahaComponent;
import com.quasavio.kanaha.datacentermodel.OperatingModeType;
import com.quasavio.kanaha.jms.invocation.InvocationFactory;
import com.quasavio.kanaha.resourcebroker.optimizer.Optimizer;
import com.quasavio.kanaha.resourcebroker.optimizer.OptimizerServer;
import com.quasavio.kanaha.stabilizer.Stabilizer;
import com.quasavio.kanaha.stabilizer.StabilizerBean;
import com.quasavio.kanaha.util.XmlSetting;
import com.quasavio.kanaha.util.exception.ErrorCode;
import com.quasavio.kanaha.util.exception.KanahaApplicationException;

import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.avalon.framework.container.ContainerUtil;
import org.apache.avalon.framework.service.DefaultServiceManager;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Test;

/**
 * The resource broker's jobs on the shipped data center, with the real optimizer and stabilizer
 * serviced as the launcher does; app controller results are fed in by hand.
 */
public class ResourceBrokerBeanTest {

  /**
   * Returns a breach probability of 0 for any server count; every fed cluster is given this
   * function.
   */
  private static final BreachProbabilityFunction NO_BREACH = new BreachProbabilityFunction() {
    public double classifyBreachProbability(int servers) {
      return 0;
    }
  };

  /**
   * Queue of app controller results; the stub removes them from the head, so they come out in feed
   * order, and it returns null once the queue is empty.
   */
  private final Vector results = new Vector();
  /**
   * Everything the root logger writes during a test is collected here, and the assertions search
   * this text.
   */
  private final StringWriter log = new StringWriter();
  private final WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
  private DataCenterModel dcm;
  private Object[] blocks;
  private ResourceBrokerBean rb;
  /**
   * Timestamp for the next fed result, raised by one on each feed; a test lowers it to give two
   * results the same stamp.
   */
  private long stamp = 1;

  /** Services and starts optimizer, stabilizer and resource broker on dcm, as the launcher does. */
  private void start(DataCenterModel model, String startupDelay) throws Exception {
    Logger.getRootLogger().addAppender(appender);
    dcm = model;
    // The delay is stored in the model before the broker starts. The default of 600000 ms keeps
    // the timed cycle from running during tests that call optimizeResources themselves, while 10
    // ms lets it run soon.
    setProperty(DcmObjectId.KANAHA, "resource-broker-startup-delay-msec", startupDelay);
    DefaultServiceManager sm = new DefaultServiceManager();
    sm.put(ApplicationUC.class.getName(), dcm);
    // Stub app controller service: each call takes the oldest queued result, or returns null when
    // none is left.
    sm.put(AppControllerServiceForRB.class.getName(), new AppControllerServiceForRB() {
      public AppControllerServerResult nextResult() {
        return results.isEmpty() ? null : (AppControllerServerResult) results.remove(0);
      }
    });
    // The broker comes last in the array, so the optimizer and stabilizer are already serviced and
    // started when it is serviced; rb is kept for direct calls.
    blocks = new Object[] {new OptimizerServer(), new StabilizerBean(), rb = new ResourceBrokerBean()};
    sm.put(Optimizer.class.getName(), blocks[0]);
    sm.put(Stabilizer.class.getName(), blocks[1]);
    for (int i = 0; i < blocks.length; i++) {
      ContainerUtil.service(blocks[i], sm);
      ContainerUtil.start(blocks[i]);
    }
  }

  private void start() throws Exception {
    start(shipped(), "600000");
  }

  private static DataCenterModel shipped() {
    return new DataCenterModel(XmlSetting.getRootElement());
  }

  @After
  public void stop() throws Exception {
    Logger.getRootLogger().removeAppender(appender);
    // Reverse order stops the broker first, then the stabilizer, then the optimizer.
    for (int i = blocks.length - 1; i >= 0; i--) {
      ContainerUtil.stop(blocks[i]);
    }
  }

  private void setProperty(DcmObjectId obj, String key, String value) throws Exception {
    // Properties are written under the resource broker component for the given object, such as
    // KANAHA or spare pool 100.
    dcm.setProperty(obj, KanahaComponent.RESOURCE_BROKER.getId(), key, value);
  }

  private String property(String key) {
    // Returns null when the key is not set.
    return dcm.getProperty(DcmObjectId.KANAHA, KanahaComponent.RESOURCE_BROKER.getId(), key, null);
  }

  /** Queues one app controller result: needed servers and utilization of clusters 10-40. */
  private void feed(double[] needs, double[] utils) {
    // The result is stamped with the current stamp and system id 0, and stamp++ keeps each fed
    // result distinct unless a test winds it back.
    AppControllerServerResult acsr = new AppControllerServerResult(stamp++, 0, null);
    for (int app = 1; app <= 2; app++) {
      final ClusterNeeds[] cn = new ClusterNeeds[2];
      for (int i = 0; i < 2; i++) {
        // Application 1 gets clusters 10 and 20, and application 2 gets 30 and 40: c runs 0 to 3
        // and the cluster id is 10 * (c + 1). For example, app 2 with i = 1 gives c = 3 and
        // cluster 40, with needs[3] and utils[3].
        int c = 2 * app - 2 + i;
        cn[i] = new ClusterNeeds(10 * (c + 1), needs[c]);
        cn[i].setUtilization(utils[c]);
        cn[i].setBreachProbabilityFunction(NO_BREACH);
      }
      // A dynamic proxy answers every InfrastructureNeeds method with the same cluster needs
      // array, so the broker sees these two clusters whatever method it calls.
      InfrastructureNeeds in = (InfrastructureNeeds) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class[] {InfrastructureNeeds.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
              return cn;
            }
          });
      acsr.addNewOutput(new AppControllerResult(app, new InfrastructureNeeds[] {in, in}));
    }
    results.add(acsr);
  }

  /** Web tier of WebShop busy, web tier of Payroll idle. */
  private void feedBusyAndIdle() {
    // Needs of 3, 2, 1, 1 and utilizations of 0.9, 0.5, 0.1, 0.5 for clusters 10, 20, 30 and 40.
    feed(new double[] {3, 2, 1, 1}, new double[] {0.9, 0.5, 0.1, 0.5});
  }

  private boolean logged(String text) {
    return log.toString().indexOf(text) >= 0;
  }

  @Test
  public void timedCycleAddsToBusyClusterAndRemovesFromIdleOne() throws Exception {
    // The result is queued before start, so the first timed cycle finds it waiting.
    feedBusyAndIdle();
    start(shipped(), "10");
    // Polls the log every 50 ms for at most 100 tries, about 5 s, until cluster 40's
    // recommendation appears as the last of the cycle.
    for (int i = 0; i < 100 && !logged("clusterId=40"); i++) {
      Thread.sleep(50);
    }
    // The trailing space stops delta=1 from also matching a longer number such as delta=10.
    assertTrue(log.toString(), logged("recommendation clusterId=10 delta=1 "));
    assertTrue(logged("recommendation clusterId=30 delta=-1 "));
    assertTrue(logged("recommendation clusterId=20 delta=0 "));
  }

  @Test
  public void bypassThresholdPassesAppControllerDeltasThrough() throws Exception {
    start();
    // A threshold of 0 on spare pool 100 makes the broker skip the optimizer for that pool, so the
    // deltas expected below are the app controller's own.
    setProperty(new DcmObjectId(DcmObjectType.SPARE_POOL, 100), "optimization-bypass-threshold", "0");
    feed(new double[] {3, 3, 2, 1}, new double[] {0.9, 0.3, 0.1, 0.5});
    // Called directly, since the long startup delay holds the timed cycle back.
    rb.optimizeResources();
    assertTrue(log.toString(), logged("bypassing Optimizer for poolID=100"));
    assertTrue(logged("recommendation clusterId=20 delta=1 "));
    assertTrue(logged("recommendation clusterId=30 delta=0 "));
  }

  @Test
  public void jmxSettingsAreStoredInTheModelAndACycleWithoutInputSaysSo() throws Exception {
    start();
    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    ObjectName name = new ObjectName("com.quasavio.kanaha:type=ResourceBrokerBeanTest");
    // Registered on the platform MBean server and unregistered in finally, so the fixed name is
    // free again for later runs.
    server.registerMBean(rb, name);
    try {
      // No result is queued, so the cycle logs that it lacks inputs instead of recommending
      // anything.
      server.invoke(name, "optimizeResources", null, null);
      assertTrue(logged("does not have sufficient inputs"));
      // The JMX setters write through to the model's properties, which read back as strings.
      server.setAttribute(name, new Attribute("StartupDelay", new Integer(1234)));
      server.setAttribute(name, new Attribute("IterationPeriod", new Integer(50)));
      assertEquals("1234", property("resource-broker-startup-delay-msec"));
      assertEquals("50", property("resource-broker-iteration-period-msec"));
      Thread.sleep(300);
      // With a 50 ms period, 300 ms leaves room for several cycles, and more than three pieces
      // from split means at least three "new decision cycle" lines.
      assertTrue(log.toString().split("new decision cycle").length > 3);
    } finally {
      server.unregisterMBean(name);
    }
  }

  @Test
  public void entryReportedByTwoSystemsIsUsedOnceAndDropped() throws Exception {
    start();
    feedBusyAndIdle();
    // Winding the stamp back gives the second result the same stamp as the first.
    stamp--;
    feedBusyAndIdle();
    ((AppControllerServerResult) results.get(1)).setAppControllerSystemID(1);
    // The first cycle uses the shared entry once; the second cycle finds nothing left, so both
    // reports were consumed together.
    rb.optimizeResources();
    assertTrue(log.toString(), logged("recommendation clusterId=10 delta=1 "));
    rb.optimizeResources();
    assertTrue(logged("does not have sufficient inputs"));
  }

  @Test
  public void inventoryChecks() throws Exception {
    start();
    // The shipped model has two applications.
    assertEquals("2", rb.getCheckableProperty("totalapplications"));
    feedBusyAndIdle();
    assertTrue(rb.checkApplicationConfigured(2, false));
    rb.optimizeResources();
    assertTrue(rb.checkApplicationConfigured(1, false));
    try {
      // An unknown property name throws KanahaApplicationException with utilCheckNotSupported
      // instead of returning a value.
      rb.getCheckableProperty("Foo");
      fail();
    } catch (KanahaApplicationException e) {
      assertEquals(ErrorCode.utilCheckNotSupported, e.getErrorCode());
    }
  }

  @Test
  public void applicationInMaintenanceLeavesTheCycleAndComesBack() throws Exception {
    start();
    EffectiveModeChangeListener modes = (EffectiveModeChangeListener)
        InvocationFactory.getInstance().getPublisher(EffectiveModeChangeListener.class);
    String maintenance = OperatingModeType.MAINTENANCE.getName();
    // Application 2 going into maintenance removes it from the count and from the cycle, so
    // cluster 30 gets no recommendation while it is out.
    modes.effectiveModeChanged(DcmObjectType.APPLICATION.getId(), 2, "normal", maintenance);
    // Here the mixed-case name TotalApplications is accepted, while inventoryChecks uses the
    // lower-case totalapplications.
    assertEquals("1", rb.getCheckableProperty("TotalApplications"));
    feedBusyAndIdle();
    rb.optimizeResources();
    assertTrue(log.toString(), logged("recommendation clusterId=10 delta=1 "));
    assertFalse(logged("clusterId=30"));
    // After the return to normal, the next cycle includes cluster 30 again and removes its idle
    // server.
    modes.effectiveModeChanged(DcmObjectType.APPLICATION.getId(), 2, maintenance, "normal");
    feedBusyAndIdle();
    rb.optimizeResources();
    assertTrue(logged("recommendation clusterId=30 delta=-1 "));
  }

  @Test
  public void optimizerFollowsClusterChanges() throws Exception {
    final int[] webServers = {2};
    // This model subclass reports the web tier's server count from webServers, so the count can
    // change after start.
    start(new DataCenterModel(XmlSetting.getRootElement()) {
      public synchronized int findNumberOfServersByClusterId(int clusterId) {
        return clusterId == 10 ? webServers[0] : super.findNumberOfServersByClusterId(clusterId);
      }
    }, "600000");
    // The count is raised before the change is published, so anything that re-reads the model on
    // the event sees 3.
    webServers[0] = 3;
    ((ClusterChangeListener) InvocationFactory.getInstance().getPublisher(ClusterChangeListener.class))
        .addServerToCluster(10, 101);
    feedBusyAndIdle();
    rb.optimizeResources();
    // The optimizer's log line for the web tier shows the new count of 3.
    assertTrue(log.toString(), logged("cluster webshop-web: priority=1.0, servers=3,"));
  }
}
