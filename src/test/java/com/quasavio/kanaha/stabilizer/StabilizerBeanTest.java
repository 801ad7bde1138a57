/*
 * Tests the stabilizer bean, which adjusts a batch of cluster recommendations before they are sent
 * on. Each test first calls start, which prepares a data center model, sets the post-deployment
 * delay property and then services and starts the bean with that model. The @After method stops
 * the bean. The tests cover blocking a cluster while its deployment runs, capping additions at the
 * spare pool's idle servers, and halving a reversal of direction.
 */
package com.quasavio.kanaha.stabilizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quasavio.ejb.recommendations.RecommendationChangeListener;
import com.quasavio.kanaha.datacentermodel.ApplicationUC;
import com.quasavio.kanaha.datacentermodel.DataCenterModel;
import com.quasavio.kanaha.datacentermodel.DcmObjectId;
import com.quasavio.kanaha.datacentermodel.KanahaComponent;
import com.quasavio.kanaha.jms.invocation.InvocationFactory;
import com.quasavio.kanaha.resourcebroker.ClusterRecommendation;
import com.quasavio.kanaha.resourcebroker.optimizer.OptimalCluster;
import com.quasavio.kanaha.util.XmlSetting;

import org.apache.avalon.framework.container.ContainerUtil;
import org.apache.avalon.framework.service.DefaultServiceManager;
import org.jdom.Element;
import org.junit.After;
import org.junit.Test;

/**
 * The stabilizer on the shipped data center (spare pool 100 holds 3 idle servers), plus an
 * undeployed recommendation 500 for cluster 10.
 */
public class StabilizerBeanTest {

  private final StabilizerBean stabilizer = new StabilizerBean();

  private void start(String postDeploymentDelay) throws Exception {
    // Works on a clone so that adding the recommendation below leaves the root returned by
    // XmlSetting unchanged.
    Element root = (Element) XmlSetting.getRootElement().clone();
    // Takes the first cluster element of the first application; the recommendation added to it is
    // the one with id 500 that the deployment test starts and finishes.
    Element web = (Element) root.getChild("datacenter").getChild("application").getChildren("cluster").get(0);
    web.addContent(new Element("recommendation").setAttribute("id", "500")
        .setAttribute("status", "0").setAttribute("servers", "1"));
    DataCenterModel dcm = new DataCenterModel(root);
    // The delay is passed as a string of milliseconds; "0" turns off the wait after a deployment.
    dcm.setProperty(DcmObjectId.KANAHA, KanahaComponent.RESOURCE_BROKER.getId(),
        "stabilizer-post-deployment-delay-msec", postDeploymentDelay);
    DefaultServiceManager sm = new DefaultServiceManager();
    // The model is registered under the ApplicationUC class name, which is the key the bean is
    // serviced with.
    sm.put(ApplicationUC.class.getName(), dcm);
    // service must come before start so the bean has its model when it starts.
    ContainerUtil.service(stabilizer, sm);
    ContainerUtil.start(stabilizer);
  }

  @After
  public void stop() throws Exception {
    stabilizer.stop();
  }

  private static ClusterRecommendation rec(int clusterId, double delta) {
    // Builds a recommendation from a signed delta and a cluster id; the other OptimalCluster
    // arguments are the same fixed values for every cluster.
    return new ClusterRecommendation(delta, new OptimalCluster(clusterId, 2, 4, 1, 1, 1));
  }

  /** Stabilizes the given cluster deltas and returns the signed results. */
  private double[] stabilize(int[] clusters, double[] deltas) {
    ClusterRecommendation[] in = new ClusterRecommendation[clusters.length];
    for (int i = 0; i < in.length; i++) {
      in[i] = rec(clusters[i], deltas[i]);
    }
    ClusterRecommendation[] out = stabilizer.stabilizeResource(in);
    double[] result = new double[out.length];
    for (int i = 0; i < out.length; i++) {
      // Multiplies the recommended action by the server count, so that one signed number carries
      // both direction and size, for example -1 for one removal.
      result[i] = out[i].getRecommendedAction() * out[i].getNumberOfServers();
    }
    return result;
  }

  @Test
  public void deploymentBlocksItsClusterUntilFinishedAndDelayPassed() throws Exception {
    start("300");
    RecommendationChangeListener events = (RecommendationChangeListener)
        InvocationFactory.getInstance().getPublisher(RecommendationChangeListener.class);
    // Sends deploymentStarted through the publisher from InvocationFactory, and the stabilizer is
    // expected to list recommendation 500 as in progress.
    events.deploymentStarted(500);
    assertTrue(stabilizer.listDeploymentsInProgress().indexOf("recommendationID=500") >= 0);
    int[] clusters = {10, 20};
    // While the deployment runs, cluster 10 asks for +1 and gets 0.
    assertEquals(0, stabilize(clusters, new double[] {1, 1})[0], 0);
    events.deploymentFinished(500, 1, 10, true);
    // It stays 0 after the finish, because the 300 ms post-deployment delay has not yet passed.
    assertEquals(0, stabilize(clusters, new double[] {1, 1})[0], 0);
    // Waiting 800 ms, well over the 300 ms delay, empties the list, and cluster 10 then gets its
    // server.
    Thread.sleep(800);
    assertEquals("no deployments in progress", stabilizer.listDeploymentsInProgress());
    assertEquals(1, stabilize(clusters, new double[] {1, 1})[0], 0);
  }

  @Test
  public void additionsAreCappedByTheIdleServersOfThePool() throws Exception {
    start("0");
    ClusterRecommendation[] out = stabilizer.stabilizeResource(
        new ClusterRecommendation[] {rec(10, 2), rec(30, 2), rec(20, -1)});
    // With 3 idle servers in pool 100, cluster 10 takes 2, which leaves 1. Cluster 30 is cut from
    // 2 to 1 and its description gives the reason, while cluster 20's removal passes unchanged.
    assertEquals(2, out[0].getNumberOfServers(), 0);
    assertEquals(1, out[1].getNumberOfServers(), 0);
    assertTrue(out[1].getDescription().endsWith("stabilizer: not enough spare servers in poolID=100"));
    assertEquals(1, out[2].getNumberOfServers(), 0);
    // a cluster in no tracked pool gets no server, and the rest of the batch is still stabilized
    out = stabilizer.stabilizeResource(new ClusterRecommendation[] {rec(99, 1), rec(40, 1)});
    // Cluster 99 belongs to no tracked pool and gets 0 servers, while cluster 40 in the same batch
    // still gets its 1.
    assertEquals(0, out[0].getNumberOfServers(), 0);
    assertEquals(1, out[1].getNumberOfServers(), 0);
  }

  @Test
  public void reversalInsideTheModerationPeriodIsHalved() throws Exception {
    start("0");
    int[] clusters = {10, 20, 30};
    // The first batch records the directions: +2, +1 and no change.
    stabilize(clusters, new double[] {2, 1, 0});
    double[] second = stabilize(clusters, new double[] {-3, 1, -3});
    // Cluster 10 turned from +2 to -3 within the moderation period and is halved to -1. Cluster 20
    // kept its direction, so it stays +1, and cluster 30 had no change before, so its -3 is not a
    // reversal.
    assertEquals(-1, second[0], 0);
    assertEquals(1, second[1], 0);
    assertEquals(-3, second[2], 0);
  }
}
