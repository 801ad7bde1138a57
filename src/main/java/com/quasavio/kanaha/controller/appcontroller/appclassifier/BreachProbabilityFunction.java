package com.quasavio.kanaha.controller.appcontroller.appclassifier;

/**
 * Calculates the probability that the SLA will be breached
 * in a given cluster.
 */
public interface BreachProbabilityFunction {
  public static final String IBM_COPYRIGHT =
      "Licensed Materials - Property of IBM\n5724-F75\n(C) Copyright IBM Corp.  2003\nAll Rights Reserved\n"
          + "US Government Users Restricted Rights -Use, duplication or \n"
          + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

  /**
   * Instances are stored per cluster id through InfrastructureNeeds.setBreachProbabilityFunction.
   */
  public double classifyBreachProbability(int clusterId);
}
