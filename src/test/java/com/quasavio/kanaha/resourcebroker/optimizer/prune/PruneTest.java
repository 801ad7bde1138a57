/*
 * Builds search nodes as chains of one-cluster steps and checks two pruning rules. SysLimitPrune
 * weighs the chain against per-cluster limits and a number of idle servers. HistoricPrune drops a
 * step that undoes an earlier one.
 */
package com.quasavio.kanaha.resourcebroker.optimizer.prune;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quasavio.kanaha.resourcebroker.optimizer.searchspace.ConfigNode;
import com.quasavio.kanaha.resourcebroker.optimizer.searchspace.InfrastructureChange;

import java.util.HashMap;

import org.junit.Test;

public class PruneTest {

  /** The node reached by the given one-cluster steps, e.g. {10, 1, 10, -1}. */
  private static ConfigNode node(int[] steps) {
    // The root has no parent change. Each pair in steps adds a child whose change is cluster
    // steps[i] by steps[i + 1], added to the parent's net change.
    ConfigNode node = new ConfigNode(null, null, 0);
    for (int i = 0; i < steps.length; i += 2) {
      node = new ConfigNode(node.getNetInfrastructureChange(), new InfrastructureChange(steps[i], 0, steps[i + 1]), 0);
    }
    return node;
  }

  @Test
  public void sysLimitPruneKeepsClusterLimitsAndIdleServers() {
    HashMap limits = new HashMap();
    limits.put(new SysLimitKey(10, 0), new SysLimitItem(10, 0, 2, -1));
    // Limits for cluster 10 only, with 2 idle servers to draw on.
    SysLimitPrune prune = new SysLimitPrune(limits, 2);
    // Two additions to cluster 10 pass, but a third is pruned, and so are two removals from it.
    assertFalse(prune.pruneNode(node(new int[] {10, 1, 10, 1}), null));
    assertTrue(prune.pruneNode(node(new int[] {10, 1, 10, 1, 10, 1}), null));
    assertTrue(prune.pruneNode(node(new int[] {10, -1, 10, -1}), null));
    // Adding 2 to cluster 10 and 1 to cluster 20 needs three servers from 2 idle and is pruned;
    // freeing one from cluster 30 makes it fit.
    assertTrue(prune.pruneNode(node(new int[] {10, 2, 20, 1}), null));
    assertFalse(prune.pruneNode(node(new int[] {10, 2, 20, 1, 30, -1}), null));
  }

  @Test
  public void historicPruneDropsStepsThatUndoEarlierOnes() {
    HistoricPrune prune = new HistoricPrune();
    // Adding and then removing on the same cluster is pruned whatever the sizes, while a removal
    // on another cluster, or two removals on the same one, is kept.
    assertTrue(prune.pruneNode(node(new int[] {10, 1, 10, -1}), null));
    assertTrue(prune.pruneNode(node(new int[] {10, 2, 10, -1}), null));
    assertFalse(prune.pruneNode(node(new int[] {10, 1, 20, -1}), null));
    assertFalse(prune.pruneNode(node(new int[] {10, -1, 10, -1}), null));
  }
}
