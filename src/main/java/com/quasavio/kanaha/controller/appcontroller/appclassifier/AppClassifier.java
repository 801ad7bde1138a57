package com.quasavio.kanaha.controller.appcontroller.appclassifier;

import com.quasavio.kanaha.controller.appcontroller.AcFitnessEvaluator;
import com.quasavio.kanaha.controller.appcontroller.InfrastructureNeeds;
import com.quasavio.kanaha.controller.appcontroller.predictor.Predictor;
import com.quasavio.kanaha.controller.serviceobjective.ServiceLevelObjectiveSet;
import com.quasavio.kanaha.datacentermodel.Application;
import com.quasavio.kanaha.util.SignalValueSet;
import com.quasavio.kanaha.util.TimeStampedValueSet;

import java.util.Collection;

/**
 * Each application classifier provides a classifyInfrastructureNeeds method which receives the set of
 * monitoring metrics and classifies them within a structure providing all the data
 * attached to the application. It also calculates the utilization, the number of servers
 * needed and, if need be, the impact of adding or subtracting a server.
 */
public interface AppClassifier {
  public static final String IBM_COPYRIGHT =
      "Licensed Materials - Property of IBM\n5724-F75\n(C) Copyright IBM Corp.  2003\nAll Rights Reserved\n"
          + "US Government Users Restricted Rights -Use, duplication or \n"
          + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

  /**
   * Must be called before classifyInfrastructureNeeds. In AppClassifierBean, clusters must be
   * non-empty and its first element is taken as the web cluster, so iteration order matters.
   * classifyInfrastructureNeeds also writes NUMBER_OF_SERVERS into the predicted value set passed
   * to it, so that set is changed in place.
   */
  public void init(Application application, Collection clusters, Predictor predictor, AcFitnessEvaluator fitnessEvaluator);
  
  /**
   * Perform classification.
   * 
   * The predicted signal values are also used to determine the impact of adding or subtracting
   * a server to the cluster.
   * 
   * @param currentValues The raw values currently reported by monitoring and collected in a value set
   * @param predictedValues The predicted values
   * @param serviceLevelObjectives A description of the current SLA for the application (as opposed to the original SLO)
   * @return The result returned in the form of an InfrastructureNeeds object
   * @throws ClassifierException In case of error
   */
  public InfrastructureNeeds classifyInfrastructureNeeds(
      TimeStampedValueSet currentValues,
      SignalValueSet predictedValues,
      ServiceLevelObjectiveSet serviceLevelObjectives
  ) throws ClassifierException;
  
}
