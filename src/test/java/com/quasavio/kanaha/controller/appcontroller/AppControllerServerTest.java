/*
 * Tests the application controller server by starting it the way a container would. start builds a
 * DataCenterModel from an XML root and installs it as the UCFactory instance and as the
 * ApplicationUC service. When asked, it first starts the simulator on a zero-delay, 100 ms
 * schedule. It then gives the server a data acquisition engine whose listener keeps the latest
 * sample, and services and starts the server. nextResult polls the server's result queue until a
 * result covers both shipped applications. Each test changes shared static state: the simulator
 * schedule element, WorkLoadModelFactory.processorsTemplate and the factory's default config.
 * tearDown stops the server, then the simulator, and puts that state back.
 */
package com.quasavio.kanaha.controller.appcontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quasavio.ejb.operatingmode.EffectiveModeChangeListener;
import com.quasavio.kanaha.controller.appcontroller.appclassifier.ClassifierException;
import com.quasavio.kanaha.controller.appcontroller.workloadmodel.WorkLoadModelFactory;
import com.quasavio.kanaha.dataacquisitionengine.DataAcquisitionEngine;
import com.quasavio.kanaha.dataacquisitionengine.DataAcquisitionEngineFactory;
import com.quasavio.kanaha.dataacquisitionengine.Sample;
import com.quasavio.kanaha.dataacquisitionengine.SampleListener;
import com.quasavio.kanaha.datacentermodel.ApplicationUC;
import com.quasavio.kanaha.datacentermodel.Cluster;
import com.quasavio.kanaha.datacentermodel.DataCenterModel;
import com.quasavio.kanaha.datacentermodel.DcmObjectType;
import com.quasavio.kanaha.datacentermodel.SignalType;
import com.quasavio.kanaha.datacentermodel.UCFactory;
import com.quasavio.kanaha.jms.invocation.InvocationFactory;
import com.quasavio.kanaha.simulator.Simulator;
import com.quasavio.kanaha.util.TimeStampedValue;
import com.quasavio.kanaha.util.TimeStampedValueSet;
import com.quasavio.kanaha.util.XmlSetting;
import com.quasavio.kanaha.util.exception.KanahaApplicationException;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.management.ObjectName;

import org.apache.avalon.framework.container.ContainerUtil;
import org.apache.avalon.framework.service.DefaultServiceManager;
import org.jdom.Element;
import org.junit.After;
import org.junit.Test;

/**
 * The AppControllerServer serviced and started as the launcher does, over the shipped data center
 * (WebShop: clusters 10, 20; Payroll: 30, 40); where samples are needed the simulator plays its
 * traffic every 100 ms.
 */
public class AppControllerServerTest {

  /**
   * The simulator's schedule element; start overwrites two of its attributes and tearDown restores
   * them from saved.
   */
  private final Element schedule = XmlSetting.getSimulatorElement().getChild("schedule");

  /**
   * Read when the test instance is built, before start changes anything, so index 0 holds the
   * original startup-delay and index 1 the original iteration-period.
   */
  private final String[] saved = {schedule.getAttributeValue("startup-delay"),
      schedule.getAttributeValue("iteration-period")};

  private final AppControllerServer server = new AppControllerServer();

  private final Simulator simulator = new Simulator();

  /**
   * Written by the sample listener and read by the test, for example through daeHelper; volatile
   * makes the latest write visible whichever thread delivers samples.
   */
  private volatile Sample lastSample;

  private void start(Element root, boolean simulate) throws Exception {
    // Cleared before the model is built, so a template cached by an earlier test does not carry
    // over.
    WorkLoadModelFactory.processorsTemplate = null;
    // Drained so the first result read after start comes from this run.
    while (server.nextResult() != null) {
      // results left by others
    }
    DataCenterModel dcm = new DataCenterModel(root);
    // Tests later call UCFactory.newApplicationUC and expect this model, so the instance must be
    // set before the server starts.
    UCFactory.setInstance(dcm);
    DefaultServiceManager services = new DefaultServiceManager();
    services.put(ApplicationUC.class.getName(), dcm);
    if (simulate) {
      // setAttribute returns the element, which allows the chain; zero delay and a 100 ms period
      // make samples appear within the polling budget of nextResult.
      schedule.setAttribute("startup-delay", "0").setAttribute("iteration-period", "100");
      // Avalon order: service hands over the model, then start begins the simulation.
      ContainerUtil.service(simulator, services);
      ContainerUtil.start(simulator);
    }
    // The engine and its listener are set up before the server is serviced and started, so the
    // first samples already reach lastSample.
    DataAcquisitionEngine engine = DataAcquisitionEngineFactory.newDataAcquisitionEngine();
    engine.addSampleListener(new SampleListener() {
      public void onSample(Sample sample) {
        lastSample = sample;
      }
    });
    server.setDataAcquisitionEngine(engine);
    ContainerUtil.service(server, services);
    ContainerUtil.start(server);
  }

  /**
   * Polls every 50 ms for at most 100 tries, about 5 s. A result that covers fewer than two
   * applications is dropped and polling goes on. A null poll also keeps the loop going, so only
   * the last poll decides what is returned, and the assertion fails if it was null.
   */
  private AppControllerServerResult nextResult() throws InterruptedException {
    AppControllerServerResult result = null;
    for (int i = 0; i < 100 && (result == null || result.size() < 2); i++) {
      Thread.sleep(50);
      result = server.nextResult();
    }
    assertNotNull(result);
    return result;
  }

  @After
  public void tearDown() throws Exception {
    // The server stops before the simulator that feeds it.
    server.stop();
    simulator.stop();
    DataAcquisitionEngineFactory.setDefaultConfig(null);
    WorkLoadModelFactory.processorsTemplate = null;
    schedule.setAttribute("startup-delay", saved[0]).setAttribute("iteration-period", saved[1]);
  }

  /**
   * An application with no clusters and priority 3; callers add clusters or a maintenance flag.
   */
  private static Element application(String id, String name) {
    return new Element("application").setAttribute("id", id).setAttribute("name", name)
        .setAttribute("priority", "3");
  }

  @Test
  public void startControlsEveryApplicationNotInMaintenanceThatHasClusters() throws Exception {
    // Cloned so the shipped root stays unchanged for other tests.
    Element root = (Element) XmlSetting.getRootElement().clone();
    Element datacenter = root.getChild("datacenter");
    // Empty has no clusters, and Frozen has a cluster but is in maintenance, so neither should get
    // a controller; only the shipped ids 1 and 2 remain.
    datacenter.addContent(application("3", "Empty"));
    datacenter.addContent(application("4", "Frozen").setAttribute("maintenance", "true")
        .addContent(new Element("cluster").setAttribute("id", "50").setAttribute("name", "f")
            .setAttribute("min-servers", "1").setAttribute("max-servers", "1")));
    start(root, false);
    int[] ids = server.getApplicationIDs();
    // Sorted so the assertion does not depend on the order in which the server lists its
    // applications.
    Arrays.sort(ids);
    assertArrayEquals(new int[] {1, 2}, ids);
  }

  @Test
  public void aClusterWithoutAPoolHasNoEstimatedServerCount() throws Exception {
    Element root = (Element) XmlSetting.getRootElement().clone();
    // Cluster 50 has server limits but no pool element.
    root.getChild("datacenter").addContent(application("3", "Poolless").addContent(
        new Element("cluster").setAttribute("id", "50").setAttribute("name", "p")
            .setAttribute("min-servers", "1").setAttribute("max-servers", "3")));
    start(root, false);
    ApplicationUC dcm = UCFactory.newApplicationUC();
    Collection clusters = dcm.findClustersByApplicationId(3);
    try {
      // For a cluster with no pool, the estimate must throw ClassifierException rather than return
      // a count.
      new AcFitnessEvaluator(dcm, clusters).neededNumberOfServers(
          (Cluster) clusters.iterator().next(), 3, 1, 0.5);
      fail();
    } catch (ClassifierException e) {
      // expected
    }
  }

  @Test
  public void eachSampleQueuesTheNeedsOfEveryApplicationNowAndAfterTheInterval()
      throws Exception {
    // The shipped root is used as is, since nothing is changed.
    start(XmlSetting.getRootElement(), true);
    AppControllerServerResult result = nextResult();
    assertEquals(2, result.size());
    for (int app = 1; app <= 2; app++) {
      InfrastructureNeeds[] needs = result.getAppResult(app).getInfrastructureNeeds();
      assertEquals(2, needs.length);
      // needs[0] is for the current time (offset 0); needs[1] is 900000 ms, 15 minutes, ahead,
      // with one entry for each of the application's two clusters.
      assertEquals(0, needs[0].getPredictionTime() - needs[0].getCurrentTime());
      // predictor-prediction-interval-msec
      assertEquals(900000, needs[1].getPredictionTime() - needs[1].getCurrentTime());
      assertEquals(2, needs[1].getClusterNeeds().length);
    }
  }

  @Test
  public void breachProbabilityAnswersFromTheLastEstimate() throws Exception {
    // WebShop's max-response-time of 0.02 s puts its critical CPU (0.34) below its CPU (0.39)
    Element root = (Element) XmlSetting.getRootElement().clone();
    // The first application element is WebShop; its SLO value becomes the 0.02 s max response
    // time.
    root.getChild("datacenter").getChild("application").getChild("slo").setAttribute("value",
        "0.02");
    start(root, true);
    double breach = 0; // the first estimates may precede the simulator's first traffic
    // Checks up to 20 results, stopping as soon as cluster 10 of application 1 passes 0.5.
    for (int i = 0; i < 20 && breach <= 0.5; i++) {
      nextResult();
      breach = server.getBreachProbabilityForCluster(1, 10);
    }
    assertTrue(breach > 0.5);
    // Application 99 is unknown, and the server answers 0.0 instead of failing.
    assertEquals(0.0, server.getBreachProbabilityForCluster(99, 10), 0.0);
  }

  @Test
  public void maintenanceRemovesTheControllerAndItsSubscriptionsUntilItEnds() throws Exception {
    start(XmlSetting.getRootElement(), true);
    // A publisher proxy for the listener interface; calls on it reach the subscribed server.
    EffectiveModeChangeListener tier = (EffectiveModeChangeListener) InvocationFactory
        .getInstance().getPublisher(EffectiveModeChangeListener.class);
    int app = DcmObjectType.APPLICATION.getId();
    // Name of Payroll's controller MBean (application id 2), used to check registration.
    ObjectName payroll = new ObjectName("com.quasavio.kanaha:type=AppControllerBean,id=2");
    // Waits for a full result so both controllers run before the mode change.
    nextResult();
    tier.effectiveModeChanged(app, 2, "normal", "maintenance");
    assertFalse(ManagementFactory.getPlatformMBeanServer().isRegistered(payroll));
    assertEquals("1", server.getCheckableProperty("TotalApplications"));
    assertTrue(server.checkApplicationConfigured(1, false));
    try {
      server.checkApplicationConfigured(2, false);
      fail();
    } catch (KanahaApplicationException e) {
      // expected
    }
    // Converts the last sample as the server does: Payroll's cluster 30 no longer has a CPU value,
    // while WebShop's cluster 20 still does.
    TimeStampedValueSet values = server.daeHelper.getTimeStampedValueSet(lastSample);
    assertFalse(values.getClusterValue(30, SignalType.CPU_UTILIZATION).isAvailable());
    assertTrue(values.getClusterValue(20, SignalType.CPU_UTILIZATION).isAvailable());

    // Leaving maintenance registers the MBean again, and results cover two applications once more.
    tier.effectiveModeChanged(app, 2, "maintenance", "normal");
    assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(payroll));
    assertEquals(2, nextResult().size());

    // An application the model does not know fails its swap, but polling goes on.
    tier.effectiveModeChanged(app, 99, "normal", "maintenance");
    // Gives the failed swap for application 99 time to happen before the queue is drained.
    Thread.sleep(500);
    while (server.nextResult() != null) {
      // results from before
    }
    assertEquals(2, nextResult().size());
  }

  @Test
  public void aControllerWithoutHistoryForAnyPredictorTypePredictsOnceHistoryIsStored()
      throws Exception {
    Element root = (Element) XmlSetting.getRootElement().clone();
    // LinearTrendPredictor, which needs an hour of history, is the only type left
    for (Iterator i = root.getChild("datacenter").getChildren("property").iterator(); i.hasNext();) {
      Element property = (Element) i.next();
      if (property.getAttributeValue("key").equals("predictor-type.1.enable")) {
        property.setAttribute("value", "false");
      }
    }
    start(root, true);
    // With no stored history, nothing is predicted, so after 500 ms the queue is still empty.
    Thread.sleep(500);
    assertEquals(null, server.nextResult());
    DataCenterModel dcm = (DataCenterModel) UCFactory.newApplicationUC();
    long now = System.currentTimeMillis();
    for (int app = 1; app <= 2; app++) {
      // 32 samples 120000 ms (2 minutes) apart, rate 40, from now back to now − 31 × 120000 = now
      // − 62 minutes, which is just over an hour.
      TimeStampedValue[] hour = new TimeStampedValue[32];
      for (int i = 0; i < hour.length; i++) {
        hour[i] = new TimeStampedValue(now - 120000L * i, 40);
      }
      // Stored under each application's ARRIVAL_RATE descriptor; the next result must then cover
      // both applications.
      dcm.storeSignalSamples(dcm.findSignalDescriptor(app, "ARRIVAL_RATE").getId(), hour);
    }
    assertEquals(2, nextResult().size());
  }
}
