package com.quasavio.kanaha.resourcebroker;

import com.quasavio.kanaha.resourcebroker.optimizer.OptimalCluster;

/**
 * A recommendation to add servers to, or remove servers from, one cluster, with the
 * human-readable reasons collected by the optimizer and the stabilizer.
 */
public class ClusterRecommendation {

  private int clusterId;

  /** 1 = add, -1 = remove, 0 = no change */
  private int recommendedAction;

  /** Number of servers to add or remove, never negative */
  private double numberOfServers;

  private String clusterDesc;
  private String sparePoolDesc;
  private String appControllerDesc;
  private String breachProbabilityDesc;
  private String reason;
  private String optimizerDesc;
  private String stabilizerReason;

  /**
   * Creates the optimizer's recommendation for a cluster: the action is the sign of the delta
   * and the number of servers its magnitude.
   *
   * @param deltaServers servers to add (positive) or remove (negative)
   * @param oc the cluster
   */
  public ClusterRecommendation(double deltaServers, OptimalCluster oc) {
    clusterId = oc.getClusterId();
    recommendedAction = deltaServers > 0 ? 1 : (deltaServers < 0 ? -1 : 0);
    numberOfServers = Math.abs(deltaServers);
  }

  /**
   * Creates a copy of a recommendation (cluster id and descriptions) with a new action and
   * number of servers.
   *
   * @param action 1 = add, -1 = remove, 0 = no change
   * @param numberOfServers number of servers to add or remove
   * @param base the recommendation to copy
   */
  public ClusterRecommendation(int action, double numberOfServers, ClusterRecommendation base) {
    clusterId = base.clusterId;
    recommendedAction = action;
    this.numberOfServers = numberOfServers;
    clusterDesc = base.clusterDesc;
    sparePoolDesc = base.sparePoolDesc;
    appControllerDesc = base.appControllerDesc;
    breachProbabilityDesc = base.breachProbabilityDesc;
    reason = base.reason;
    optimizerDesc = base.optimizerDesc;
    stabilizerReason = base.stabilizerReason;
  }

  /**
   * @return the cluster id
   */
  public int getClusterId() {
    return clusterId;
  }

  /**
   * @return 1 = add, -1 = remove, 0 = no change
   */
  public int getRecommendedAction() {
    return recommendedAction;
  }

  /**
   * @return "add", "remove" or "none"
   */
  public String getRecommendedActionStr() {
    switch (recommendedAction) {
      case 1:
        return "add";
      case -1:
        return "remove";
      default:
        return "none";
    }
  }

  /**
   * @return the number of servers to add or remove
   */
  public double getNumberOfServers() {
    return numberOfServers;
  }

  /**
   * Returns the reason for this recommendation, one line per description part that was set.
   *
   * @return the description, empty when no part was set
   */
  public String getDescription() {
    String[] parts = {clusterDesc, sparePoolDesc, appControllerDesc, breachProbabilityDesc, reason,
      optimizerDesc, stabilizerReason};
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < parts.length; i++) {
      if (parts[i] != null) {
        if (sb.length() > 0) {
          sb.append("\r\n");
        }
        sb.append(parts[i]);
      }
    }
    return sb.toString();
  }

  /**
   * Describes the cluster.
   */
  public void setClusterDesc(String name, double clusterPriority, int numServers, double utilization) {
    clusterDesc = "cluster " + name + ": priority=" + clusterPriority + ", servers=" + numServers
      + ", utilization=" + utilization;
  }

  /**
   * Describes the spare pool of the cluster.
   */
  public void setSparePoolDesc(int poolId, int numSpareServers) {
    sparePoolDesc = "spare pool " + poolId + ": " + numSpareServers + " spare servers";
  }

  /**
   * Describes what the application controllers asked for.
   */
  public void setAppControllerDesc(int deltaAcServers, int totalAcAddServers, int totalAcRemoveServers) {
    appControllerDesc = "app controller: delta=" + deltaAcServers + ", pool total add="
      + totalAcAddServers + ", pool total remove=" + totalAcRemoveServers;
  }

  /**
   * Describes the probability of breaching the service level, before and after the change.
   */
  public void setBreachProbabilityDesc(double atCurrent, double afterDelta) {
    breachProbabilityDesc = "breach probability: " + atCurrent + " now, " + afterDelta + " after change";
  }

  /**
   * Sets a special reason for this recommendation.
   */
  public void setReason(String reason) {
    this.reason = reason;
  }

  /**
   * Notes that the optimizer was bypassed and the app controller delta used.
   */
  public void setOptimizerBypassDesc() {
    optimizerDesc = "optimizer bypassed: app controller delta used";
  }

  /**
   * Describes the fitness values of the optimizer run.
   */
  public void setFitnessDesc(double startingNodeFitness, double bestNodeFitness, double clusterFitness) {
    optimizerDesc = "fitness: starting node=" + startingNodeFitness + ", best node=" + bestNodeFitness
      + ", cluster=" + clusterFitness;
  }

  /**
   * Sets the reason why the stabilizer changed the recommendation.
   */
  public void setStabilizerReason(String reason) {
    stabilizerReason = "stabilizer: " + reason;
  }
}
