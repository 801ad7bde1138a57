/*
 * Runs the pool optimizer with the settings of shipped spare pool 100 on two hand-built clusters.
 * It checks where a single spare server goes when no configuration can meet every cluster's
 * minimum.
 */
package com.quasavio.kanaha.resourcebroker.optimizer;

import static org.junit.Assert.assertEquals;

import com.quasavio.kanaha.controller.appcontroller.ClusterNeeds;
import com.quasavio.kanaha.controller.appcontroller.appclassifier.BreachProbabilityFunction;
import com.quasavio.kanaha.datacentermodel.DataCenterModel;
import com.quasavio.kanaha.util.XmlSetting;

import java.util.Arrays;

import org.junit.Test;

/**
 * The pool optimizer with the fitness settings of the shipped spare pool 100.
 */
public class PoolOptimizerBeanTest {

  /**
   * Builds a cluster with one app controller entry that asks for one server more than the cluster
   * has, at utilization 1.0, with the given breach probability for any count.
   */
  private static OptimalCluster cluster(int id, int servers, int min, int max, final double breach) {
    OptimalCluster oc = new OptimalCluster(id, servers, max, min, 1, 1);
    ClusterNeeds needs = new ClusterNeeds(id, servers + 1);
    needs.setUtilization(1.0);
    needs.setBreachProbabilityFunction(new BreachProbabilityFunction() {
      public double classifyBreachProbability(int n) {
        return breach;
      }
    });
    oc.addAppControllerInfo(0, needs);
    return oc;
  }

  @Test
  public void spareServerGoesToAnOverloadedClusterEvenWhenMinimumsCannotBeMet() throws Exception {
    PoolOptimizerBean optimizer = new PoolOptimizerBean(100, new DataCenterModel(XmlSetting.getRootElement()));
    // cluster 10 needs 6 more servers to reach its minimum, the pool has 1: every node is negative
    double[] deltas = optimizer.optimizeResource(
        Arrays.asList(new OptimalCluster[] {cluster(10, 2, 8, 10, 1), cluster(20, 2, 1, 3, 0)}), 1);
    // The deltas follow the list order. Cluster 10 gets nothing, because it is 6 short of its
    // minimum of 8; the one spare server goes to cluster 20, which stays within its maximum of 3.
    assertEquals(0, deltas[0], 0);
    assertEquals(1, deltas[1], 0);
  }
}
