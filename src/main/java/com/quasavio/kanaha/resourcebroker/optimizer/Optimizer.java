package com.quasavio.kanaha.resourcebroker.optimizer;

import com.quasavio.kanaha.controller.appcontroller.InfrastructureNeeds;
import com.quasavio.kanaha.resourcebroker.ClusterRecommendation;
import com.quasavio.kanaha.resourcebroker.ResourceBrokerException;

/** 
 * The interface for Optimizer. 
 */
public interface Optimizer {
  public static final String IBM_COPYRIGHT = "Licensed Materials - Property of IBM\n"
      + "5724-F75\n" + "(C) Copyright IBM Corp.  2003\n" + "All Rights Reserved\n"
      + "US Government Users Restricted Rights -Use, duplication or \n"
      + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

  /**
   * Compute server transfers and return the result.
   * 
   * @param infrastructureImpacts indexed by application, then by prediction index;
   *     OptimizerServer skips null rows and reads entries 0 and 1 of every other row
   * @return An array of ClusterRecommendation objects.
   */
  ClusterRecommendation[] optimizeResource(
      InfrastructureNeeds[][] infrastructureImpacts) throws ResourceBrokerException;

  /**
  * Add an application.
  * 
  * @param applicationId the application's ID
  */
  void addApplication(int applicationId) throws ResourceBrokerException;
  
  /**
   * Remove an application.
   * 
   * @param applicationId the application's ID
   */
  void removeApplication(int applicationId);

}
