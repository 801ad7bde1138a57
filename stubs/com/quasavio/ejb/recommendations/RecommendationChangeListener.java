// Stand-in for the application-server tier (not available): the listener interface for
// deployment progress of recommendations, with the members the project calls.
package com.quasavio.ejb.recommendations;

/**
 * Receives the progress of recommendation deployments.
 */
public interface RecommendationChangeListener {

  /**
   * Called when the deployment of a recommendation starts.
   */
  void deploymentStarted(int recommendationId);

  /**
   * Called when the deployment of a recommendation has finished.
   */
  void deploymentFinished(int recommendationId, int recommendationType, int clusterId, boolean successful);
}
