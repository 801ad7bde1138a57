// Stand-in for the application-server tier (not available): the interface for sending the
// resource broker's recommendations.
package com.quasavio.ejb.recommendations;

/**
 * Receives the recommendations of a decision cycle.
 */
public interface IRecommendationsProxy {

  /**
   * Processes one decision cycle's recommendations, given as parallel arrays.
   *
   * @param clusterIds the cluster ids
   * @param deltas servers to add (positive) or remove (negative), 0 for no change
   * @param reasons the human-readable reason of each recommendation
   */
  void processRecommendations(int[] clusterIds, int[] deltas, String[] reasons);
}
