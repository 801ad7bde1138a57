package com.quasavio.kanaha;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

import com.quasavio.ejb.recommendations.RecommendationsProxy;
import com.quasavio.kanaha.datacentermodel.DcmObjectId;
import com.quasavio.kanaha.datacentermodel.KanahaComponent;
import com.quasavio.kanaha.datacentermodel.UCFactory;

/**
 * Starts the whole program through the launcher and waits for the first decision cycle.
 */
public class LauncherTest {

  /** Collects the cluster ids that the recommendations stand-in logged. */
  private static class Recorder extends AppenderSkeleton {
    final Set clusters = new HashSet();

    protected synchronized void append(LoggingEvent event) {
      String text = String.valueOf(event.getMessage());
      if (text.startsWith("recommendation clusterId=")) {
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
    UCFactory.newApplicationUC().setProperty(DcmObjectId.KANAHA,
        KanahaComponent.RESOURCE_BROKER.getId(), "resource-broker-startup-delay-msec", "7000");
    UCFactory.newApplicationUC().setProperty(DcmObjectId.KANAHA,
        KanahaComponent.RESOURCE_BROKER.getId(), "resource-broker-iteration-period-msec", "2000");
    try {
      launcher.start();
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
}
