/*
 * Tests the workload models that WorkLoadModelFactory builds for an application from a cloned data
 * center. Before a build, model clears the factory's static processor template and installs the
 * model as the UCFactory instance. Tests change the processor-template element (processor class,
 * signal templates, output index) before building. The two train overloads feed samples in which
 * CPU grows linearly with arrival rate, and estimate asks a model for the signals at a single
 * arrival rate. Other tests run QueueNetworkProcessor and TDistribution directly.
 */
package com.quasavio.kanaha.controller.appcontroller.workloadmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quasavio.kanaha.controller.appcontroller.workloadmodel.processor.QueueNetworkProcessor;
import com.quasavio.kanaha.controller.appcontroller.workloadmodel.processor.TDistribution;
import com.quasavio.kanaha.datacentermodel.Application;
import com.quasavio.kanaha.datacentermodel.DataCenterModel;
import com.quasavio.kanaha.datacentermodel.SignalType;
import com.quasavio.kanaha.datacentermodel.UCFactory;
import com.quasavio.kanaha.util.SignalValueSet;
import com.quasavio.kanaha.util.TimeStampedValue;
import com.quasavio.kanaha.util.XmlSetting;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.jdom.Element;
import org.junit.After;
import org.junit.Test;

/**
 * The application workload model built by WorkLoadModelFactory over the shipped data center (or a
 * copy with another processor template): WebShop's clusters 10 and 20 have two servers each.
 */
public class WorkLoadModelTest {

  /**
   * Package prefix joined to the simple names of processor classes.
   */
  private static final String PROCESSORS =
      "com.quasavio.kanaha.controller.appcontroller.workloadmodel.processor.";

  /**
   * A fresh clone for each test instance, so edits never reach the shipped root.
   */
  private final Element root = (Element) XmlSetting.getRootElement().clone();

  /**
   * The element whose class attribute and signal-template children the tests change.
   */
  private final Element template = root.getChild("datacenter").getChild("processor-template");

  @After
  public void tearDown() {
    WorkLoadModelFactory.processorsTemplate = null;
  }

  private WorkLoadModel model(String appName) throws WorkloadModelException {
    // Cleared before each build and again in tearDown, so no template is shared between builds or
    // tests.
    WorkLoadModelFactory.processorsTemplate = null;
    DataCenterModel dcm = new DataCenterModel(root);
    UCFactory.setInstance(dcm);
    Application app = dcm.findApplication(appName);
    return WorkLoadModelFactory.createNewAppWLM(dcm, app,
        dcm.findClustersByApplicationId(app.getId()));
  }

  /**
   * Trains on the web tier's (webId) arrival rate; the next tier is webId + 10. Each of the two
   * servers of a tier has a CPU of 0.0129 per request/s.
   */
  private static void train(WorkLoadModel model, double rate, int webId) {
    train(model, rate, webId, 0);
  }

  /** As above, with the given CPU added to every tier's. */
  private static void train(WorkLoadModel model, double rate, int webId, double cpu) {
    // Only the web tier gets an arrival rate; both tiers get two servers and a CPU of 0.0129 ×
    // rate / 2 + cpu. For rate 40 and cpu 0, that is 0.258 per tier.
    SignalValueSet sample = new SignalValueSet(new Date());
    sample.setClusterValue(webId, SignalType.ARRIVAL_RATE, rate);
    for (int clusterId = webId; clusterId <= webId + 10; clusterId += 10) {
      sample.setClusterValue(clusterId, SignalType.NUMBER_OF_SERVERS, 2);
      sample.setClusterValue(clusterId, SignalType.CPU_UTILIZATION, 0.0129 * rate / 2 + cpu);
    }
    model.trainOnline(sample);
  }

  private static SignalValueSet estimate(WorkLoadModel model, double rate)
      throws WorkloadModelException {
    SignalValueSet estimated = new SignalValueSet(new Date());
    // One arrival rate at time 0; the estimate is written into estimated.
    model.estimateResponse(new TimeStampedValue[] {new TimeStampedValue(0, rate)}, estimated);
    return estimated;
  }

  @Test
  public void everyProcessorEstimatesTheTrainedCpuOfTwoServerClusters() throws Exception {
    List signals = template.getChildren("signal-template");
    // Keeps only the first signal template, so every processor tried only has to give CPU.
    while (signals.size() > 1) {
      signals.remove(1); // CPU_UTILIZATION at index 0, which every processor gives
    }
    List clusters = root.getChild("datacenter").getChild("application").getChildren("cluster");
    for (int c = 0; c < 2; c++) {
      ((Element) clusters.get(c)).addContent(new Element("processor-info")
          .setAttribute("processor", "1").addContent(new Element("parameter")
              .setAttribute("key", "qnet_sys_demand").setAttribute("value", "1")));
    }
    String[] names = {"QueueHybridProcessor", "LinearTransformProcessor", "QueueNetworkProcessor"};
    for (int i = 0; i < names.length; i++) {
      template.setAttribute("class", PROCESSORS + names[i]);
      WorkLoadModel model = model("WebShop");
      // Two points, 40 and 60 requests/s, on the same linear CPU line.
      train(model, 40, 10);
      train(model, 60, 10);
      // 50 requests/s over two servers: 0.0129 * 25 = 0.3225 (the hybrid model adds 0.0037)
      assertEquals(names[i], 0.3225, estimate(model, 50)
          .getClusterValue(20, SignalType.CPU_UTILIZATION).getValue(), 0.005);
    }
  }

  @Test
  public void aLooserMaxResponseTimeGivesAHigherCriticalArrivalRate() throws Exception {
    WorkLoadModel shop = model("WebShop"); // max-response-time 0.2
    // Trained at rate 0; only the critical arrival rate is compared between the two applications.
    train(shop, 0, 10);
    double shopRate = estimate(shop, 0).getClusterValue(10, SignalType.CRITICAL_ARRIVAL_RATE)
        .getValue();
    WorkLoadModel payroll = model("Payroll"); // max-response-time 0.5
    train(payroll, 0, 30);
    // Payroll's looser time must give a critical rate more than 1 above WebShop's.
    assertTrue(estimate(payroll, 0).getClusterValue(30, SignalType.CRITICAL_ARRIVAL_RATE)
        .getValue() > shopRate + 1);
  }

  @Test
  public void hybridCriticalValuesKeepTheMaxResponseTimeAndLeaveOutAnOutlier() throws Exception {
    Element shop = root.getChild("datacenter").getChild("application");
    // Cluster 20 is removed; train still sets values for it, and the model has no use for them.
    shop.removeContent((Element) shop.getChildren("cluster").get(1)); // the web tier alone
    WorkLoadModel model = model("WebShop");
    WorkLoadModel withOutlier = model("WebShop");
    for (int i = 0; i < 10; i++) {
      // CPU alternates 0.01 above and below a 0.0037 offset, over rates from 20 to 65 in steps of
      // 5.
      double cpu = 0.0037 + (i % 2 == 0 ? 0.01 : -0.01);
      train(model, 20 + 5 * i, 10, cpu);
      train(withOutlier, 20 + 5 * i, 10, cpu);
    }
    // Only withOutlier gets a point 0.3 CPU above the others at rate 40.
    train(withOutlier, 40, 10, 0.3);
    SignalValueSet estimated = estimate(model, 40);
    // max-response-time 0.2
    assertEquals(0.2, estimated.getClusterValue(10, SignalType.CRITICAL_RESPONSE_TIME).getValue(),
        1e-6);
    // The critical arrival rates must agree within 1e-6, which shows that the outlier is left out.
    assertEquals(estimated.getClusterValue(10, SignalType.CRITICAL_ARRIVAL_RATE).getValue(),
        estimate(withOutlier, 40).getClusterValue(10, SignalType.CRITICAL_ARRIVAL_RATE)
            .getValue(), 1e-6);
  }

  @Test
  public void queueNetworkTakesATierWithoutServersNextToOneWithTwo() throws Exception {
    HashMap[] tiers = new HashMap[2];
    // Two tiers, each with a demand of 0.1 stored under key 0.
    for (int i = 0; i < 2; i++) {
      Properties demand = new Properties();
      demand.setProperty("qnet_sys_demand", "0.1");
      tiers[i] = new HashMap();
      tiers[i].put(new Integer(0), demand);
    }
    QueueNetworkProcessor processor = new QueueNetworkProcessor();
    processor.configureProcessor(1, 1, tiers);
    // The first tier has 0 servers; the test passes if the update throws nothing.
    processor.updateModelServers(new int[] {0, 2});
  }

  @Test
  public void tQuantilesOfFewDegreesOfFreedom() {
    // Two-tailed 99% quantiles: 5.841 for 3 degrees of freedom, and −4.604 for 4 by symmetry.
    assertEquals(5.841, new TDistribution(3).inverse(0.995), 0.001);
    assertEquals(-4.604, new TDistribution(4).inverse(0.005), 0.001);
  }

  @Test
  public void anOutputIndexTheProcessorLacksIsAConfigurationError() {
    ((Element) template.getChildren("signal-template").get(4)).setAttribute("output-index", "5");
    try {
      model("WebShop");
      fail();
    } catch (WorkloadModelException e) {
      assertTrue(e.getLogString(),
          e.getLogString().indexOf("Subscribed index 5 not valid for processor id 1") > 0);
    }
  }
}
