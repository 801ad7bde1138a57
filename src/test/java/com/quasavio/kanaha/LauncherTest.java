/*
 * Integration tests that start the program through Launcher and watch it from outside. The first
 * watches the log events of RecommendationsProxy, and the second uses the platform MBean server.
 * Each test stops the launcher in a finally block, so a failed wait still shuts it down.
 */
package com.quasavio.kanaha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.management.ManagementFactory;
import java.util.HashSet;
import java.util.Set;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

import com.quasavio.ejb.recommendations.RecommendationsProxy;
import com.quasavio.kanaha.controller.appcontroller.InfrastructureNeeds;
import com.quasavio.kanaha.datacentermodel.DcmObjectId;
import com.quasavio.kanaha.datacentermodel.KanahaComponent;
import com.quasavio.kanaha.datacentermodel.UCFactory;

/**
 * Starts the whole program through the launcher and waits for the first decision cycle.
 */
public class LauncherTest {

  /** Collects the cluster ids that the recommendations stand-in logged. */
  private static class Recorder extends AppenderSkeleton {
    /**
     * A set, so a cluster recommended again in later cycles counts once and size reaches 4 only
     * with four distinct ids.
     */
    final Set clusters = new HashSet();

    /**
     * Logging threads call this while the test thread polls size, so both use the recorder's lock.
     */
    protected synchronized void append(LoggingEvent event) {
      String text = String.valueOf(event.getMessage());
      if (text.startsWith("recommendation clusterId=")) {
        // Index 25 is the prefix length, so the id runs to the next space: "recommendation
        // clusterId=30 ..." yields "30".
        clusters.add(text.substring(25, text.indexOf(' ', 25)));
      }
    }

    synchronized int size() {
      return clusters.size();
    }

    public void close() {
    }

    public boolean requiresLayout() {
      return false;
    }
  }

  @Test
  public void firstDecisionCycleRecommendsForEveryManagedCluster() throws Exception {
    Recorder recorder = new Recorder();
    Logger.getLogger(RecommendationsProxy.class).addAppender(recorder);
    Launcher launcher = new Launcher();
    // The broker timings are written before start, a 7000 ms delay against a wait of at most 300
    // polls of 100 ms, about 30 s.
    UCFactory.newApplicationUC().setProperty(DcmObjectId.KANAHA,
        KanahaComponent.RESOURCE_BROKER.getId(), "resource-broker-startup-delay-msec", "7000");
    UCFactory.newApplicationUC().setProperty(DcmObjectId.KANAHA,
        KanahaComponent.RESOURCE_BROKER.getId(), "resource-broker-iteration-period-msec", "2000");
    try {
      launcher.start();
      // Polling ends at four distinct clusters or on timeout; the exact set compare then fails on
      // any missing or extra id.
      for (int i = 0; i < 300 && recorder.size() < 4; i++) {
        Thread.sleep(100);
      }
    } finally {
      launcher.stop();
      Logger.getLogger(RecommendationsProxy.class).removeAppender(recorder);
    }
    Set expected = new HashSet();
    expected.add("10");
    expected.add("20");
    expected.add("30");
    expected.add("40");
    assertEquals(expected, recorder.clusters);
  }

  private static Object servers(MBeanServer server, ObjectName controller, int clusterId)
      throws Exception {
    // The signature "int" selects the primitive-int operation for the boxed Integer argument.
    return server.invoke(controller, "getNumberOfServersForCluster",
        new Object[] {new Integer(clusterId)}, new String[] {"int"});
  }

  @Test
  public void eachApplicationsControllerAnswersAsAnMBeanUntilTheStop() throws Exception {
    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    ObjectName webShop = new ObjectName("com.quasavio.kanaha:type=AppControllerBean,id=1");
    ObjectName payroll = new ObjectName("com.quasavio.kanaha:type=AppControllerBean,id=2");
    Launcher launcher = new Launcher();
    try {
      launcher.start();
      Object first = null;
      // Up to 200 polls of 50 ms wait for the first non-null needs.
      for (int i = 0; i < 200 && first == null; i++) {
        Thread.sleep(50);
        first = server.getAttribute(webShop, "InfrastructureNeeds");
      }
      server.setAttribute(webShop, new Attribute("PredictionIntervals", new long[] {600000}));
      Object next = first;
      // == compares references, so this waits for a new array computed after the interval change.
      for (int i = 0; i < 200 && next == first; i++) {
        Thread.sleep(50);
        next = server.getAttribute(webShop, "InfrastructureNeeds");
      }
      // Element 1 must lie 600000 ms past its current time, matching the set interval.
      InfrastructureNeeds horizon = ((InfrastructureNeeds[]) next)[1];
      assertEquals(600000, horizon.getPredictionTime() - horizon.getCurrentTime());
      assertEquals(new Double(2), servers(server, webShop, 10));
      assertEquals(new Double(2), servers(server, payroll, 30));
    } finally {
      launcher.stop();
    }
    // Stopping must unregister both controllers' MBeans.
    assertFalse(server.isRegistered(webShop) || server.isRegistered(payroll));
  }
}
