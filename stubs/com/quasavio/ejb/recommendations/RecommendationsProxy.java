// Stand-in for the application-server tier (not available), which deployed recommendations:
// this one only logs them; it deploys nothing.
package com.quasavio.ejb.recommendations;

import org.apache.log4j.Logger;

/**
 * Logs each recommendation it receives, one line per cluster.
 */
public class RecommendationsProxy implements IRecommendationsProxy {

  private static final Logger log = Logger.getLogger(RecommendationsProxy.class);

  /**
   * Logs one INFO line per cluster with its id, delta and reason (line breaks flattened).
   */
  public void processRecommendations(int[] clusterIds, int[] deltas, String[] reasons) {
    for (int i = 0; i < clusterIds.length; i++) {
      log.info("recommendation clusterId=" + clusterIds[i] + " delta=" + deltas[i] + " reason="
        + String.valueOf(reasons[i]).replaceAll("\\s*[\\r\\n]+\\s*", "; "));
    }
  }
}
