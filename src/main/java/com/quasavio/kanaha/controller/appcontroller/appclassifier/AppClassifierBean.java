package com.quasavio.kanaha.controller.appcontroller.appclassifier;

import com.quasavio.kanaha.controller.appcontroller.AcFitnessEvaluator;
import com.quasavio.kanaha.controller.appcontroller.InfrastructureNeeds;
import com.quasavio.kanaha.controller.appcontroller.InfrastructureNeedsFactory;
import com.quasavio.kanaha.controller.appcontroller.predictor.Predictor;
import com.quasavio.kanaha.controller.appcontroller.predictor.PredictorException;
import com.quasavio.kanaha.controller.serviceobjective.ServiceLevelObjectiveSet;
import com.quasavio.kanaha.datacentermodel.Application;
import com.quasavio.kanaha.datacentermodel.Cluster;
import com.quasavio.kanaha.datacentermodel.SignalType;
import com.quasavio.kanaha.util.SignalValueSet;
import com.quasavio.kanaha.util.TimeStampedValueSet;
import com.quasavio.kanaha.util.exception.ErrorCode;

import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Default implementation of AppClassifier interface.
 */
class AppClassifierBean implements AppClassifier, AppClassifierBeanMBean {

  public static final String IBM_COPYRIGHT =
      "Licensed Materials - Property of IBM\n5724-F75\n(C) Copyright IBM Corp.  2003\nAll Rights Reserved\n"
          + "US Government Users Restricted Rights -Use, duplication or \n"
          + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

  private static Logger log = Logger.getLogger(AppClassifierBean.class.getName());

  private Application application = null;
  private Collection clusters = null;
  private Predictor predictor = null;
  private AcFitnessEvaluator fitnessEvaluator = null;

  /**
   * Set by init to the id of the first cluster in the collection.
   */
  private int webClusterId = 0;
  private double priority = 0.0;
  /**
   * Floor for the predictor error spread. For example, a reported 0.02 is raised to 0.1 before
   * breach probabilities are built.
   */
  private static final double MINIMUM_ERROR_STD_DEVIATION = 0.1;
  /**
   * No method of this class changes it, so isLearningEnabled returns true.
   */
  private boolean learningEnabled = true;

  /**
   * Initialize the classifier
   * 
   * @param application Application to be managed
   * @param clusters Clusters to be managed
   * @param predictor Pointer to the signal predictor module
   * @param fitnessEvaluator Pointer to the fitness evaluator module
   */
  public void init(Application application, Collection clusters, Predictor predictor, AcFitnessEvaluator fitnessEvaluator) {
    this.application = application;
    // The priority is read once here. A later change to the application's priority is not seen
    // until init runs again.
    priority = application.getPriority();
    this.clusters = clusters;
    this.predictor = predictor;
    this.fitnessEvaluator = fitnessEvaluator;
    // An empty collection makes next() throw NoSuchElementException.
    Iterator tiers = clusters.iterator();
    // The first cluster is taken as the web cluster
    webClusterId = ((Cluster)tiers.next()).getId();
  }

  /**
   * Perform classification.
   * 
   * The predicted signal values are also used to determine the impact of adding or subtracting
   * a server to the cluster.
   * 
   * @param currentValues The raw values currently reported by monitoring and collected in a value set
   * @param predictedValues The predicted values
   * @return The result returned in the form of an InfrastructureNeeds object
   * @throws ClassifierException In case of error
   */
  public InfrastructureNeeds classifyInfrastructureNeeds(
      TimeStampedValueSet currentValues, 
      SignalValueSet predictedValues,
      ServiceLevelObjectiveSet serviceLevelObjectives) throws ClassifierException {
    
    // Calculate the needed number of servers for all clusters.
    // Done as a pre-process because all clusters must be predicted
    // to calculate the probability of SLA breach.
    Iterator iterCluster = clusters.iterator();
    while (iterCluster.hasNext()) {
      Cluster cluster = (Cluster)iterCluster.next();
      
      // The cast truncates, so a reported 3.7 servers counts as 3.
      int currentNumberOfServers = (int)currentValues.getClusterValue(cluster.getId(),SignalType.NUMBER_OF_SERVERS).getValue();
      // Unmanaged clusters, and clusters without a pool, keep their current count as the needed
      // count.
      double numberOfNeededServers = currentNumberOfServers;
      if (cluster.isManaged() && cluster.getPoolId() != null) {
        double currentCPUUtilization = currentValues.getClusterValue(cluster.getId(),SignalType.CPU_UTILIZATION).getValue();
        
        numberOfNeededServers = 
          fitnessEvaluator.neededNumberOfServers(cluster, priority, currentNumberOfServers, currentCPUUtilization);
        
        log.debug("clusterId=" + cluster.getId() + 
            " currentCPU=" + currentCPUUtilization + 
            " critCPU=" + predictedValues.getClusterValue(cluster.getId(),SignalType.CRITICAL_CPU_UTILIZATION).getValue() + 
            " neededServers=" + numberOfNeededServers);
      }
      // Written for every cluster, overwriting any predicted count. This must finish for all
      // clusters before breach functions are built, since each function reads the whole
      // InfrastructureNeeds.
      predictedValues.setClusterValue(cluster.getId(),SignalType.NUMBER_OF_SERVERS, numberOfNeededServers);
    }

    // Populate signal value sets
    InfrastructureNeeds infrastructureNeeds = 
      InfrastructureNeedsFactory.getInstance(application, clusters, currentValues, predictedValues);

    // Get prediction error standard deviation for SLA breach probability calculation
    double predictorErrorStdDeviation = MINIMUM_ERROR_STD_DEVIATION;
    try {
      // The error is taken over the span from the current sample time to the prediction time.
      predictorErrorStdDeviation =
        predictor.getErrorStdDeviation(infrastructureNeeds.getCurrentTime(), infrastructureNeeds.getPredictionTime());
      if (predictorErrorStdDeviation < MINIMUM_ERROR_STD_DEVIATION)
        predictorErrorStdDeviation = MINIMUM_ERROR_STD_DEVIATION;
    } catch (PredictorException ex) {
      // Any predictor failure aborts the whole classification, and no partial InfrastructureNeeds
      // is returned.
      throw new ClassifierException(ErrorCode.cannotCalculateBreachProbability, ex, application.getName());
    }

    iterCluster = clusters.iterator();
    while (iterCluster.hasNext()) {
      Cluster cluster = (Cluster)iterCluster.next();
      int clusterId = cluster.getId();
      // This matches the filter in InfrastructureNeedsImpl. Other clusters get no function and
      // read back as null.
      if (cluster.isManaged() && cluster.getPoolId() != null) {
        // Calculate SLABreachProbability
        BreachProbabilityFunction bpf = new BreachProbabilityFunctionImpl(
          clusterId, webClusterId, infrastructureNeeds, predictorErrorStdDeviation, serviceLevelObjectives);
        infrastructureNeeds.setBreachProbabilityFunction(clusterId, bpf);
      }
    }
    
    return infrastructureNeeds;
  }
  
  public boolean isLearningEnabled() {
    return learningEnabled;
  }
  
}
