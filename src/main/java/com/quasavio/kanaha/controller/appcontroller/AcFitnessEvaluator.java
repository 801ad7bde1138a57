package com.quasavio.kanaha.controller.appcontroller;

import com.quasavio.kanaha.controller.appcontroller.appclassifier.ClassifierException;
import com.quasavio.kanaha.datacentermodel.ApplicationUC;
import com.quasavio.kanaha.datacentermodel.Cluster;
import com.quasavio.kanaha.datacentermodel.SparePool;
import com.quasavio.kanaha.resourcebroker.ResourceBrokerException;
import com.quasavio.kanaha.resourcebroker.optimizer.PersistedPoolProperties;
import com.quasavio.kanaha.resourcebroker.optimizer.fitnessfunction.FitnessFunctions;
import com.quasavio.kanaha.resourcebroker.optimizer.fitnessfunction.FitnessPoolParameters;
import com.quasavio.kanaha.resourcebroker.optimizer.fitnessfunction.MissingFitnessPoolParameter;
import com.quasavio.kanaha.util.exception.ErrorCode;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Fitness function evaluator for the application controller.
 * Fitness function compares candidate server counts based on
 * estimated CPU utilization and infrastructure change cost,
 * trading off each value according to the pool's parameters.
 */
public final class AcFitnessEvaluator {

  public static final String IBM_COPYRIGHT =
    "Licensed Materials - Property of IBM\n"
      + "5724-F75\n"
      + "(C) Copyright IBM Corp.  2003\n"
      + "All Rights Reserved\n"
      + "US Government Users Restricted Rights -Use, duplication or \n"
      + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";


  // Key: poolId
  // Value: FitnessPoolParameters object
  // NOTE: NOT synchronized
  private HashMap hmPoolParameters =
    new HashMap();

  /**
   * Floor for the sampled CPU before it is scaled to other server counts. A sample of 0.03 is
   * treated as 0.10.
   */
  private final static double MINIMUM_CPU_UTILIZATION = 0.10;

  /**
   * Fitness evaluation data for a candidate configuration.
   */
  private class CountAndFitness {
    /**
     * Pairs a server count with its fitness, evaluated once at construction by a calculator that
     * all candidates of one search share.
     */
    private int numServers;
    private double fitnessValue;
    
    private FitnessCalculator fitness;

    /**
     * 
     * @param numServer number of servers in candidate
     * @param fitness fitness calculator to use for candidate
     */
    public CountAndFitness(int numServer, FitnessCalculator fitness) throws MissingFitnessPoolParameter {
      this.numServers = numServer;
      this.fitness = fitness;
      // Computed once here; every later comparison uses this cached value and never evaluates
      // again.
      this.fitnessValue = fitness.evaluate(numServer);
    }
    
    /**
     * Create a new CountAndFitness object for a different
     * server count using the same fitness function as
     * some existing CountAndFitness object.
     * 
     * @param ref Reference value for fitness function.
     * @param numServer number of servers in candidate configuration
     */
    public CountAndFitness(CountAndFitness ref, int numServer) throws MissingFitnessPoolParameter {
      this.numServers = numServer;
      this.fitness = ref.fitness;
      this.fitnessValue = fitness.evaluate(numServer);
    }
    
    /**
     * Return true if this value is better than the
     * reference number
     */
    public boolean isBetterThan( CountAndFitness ref ) {
      // Strict comparison: equal fitness is not better, so on a tie the candidate already held is
      // kept.
      if( fitness.compare(fitnessValue, ref.fitnessValue) > 0 ) 
        return true;
      else
        return false;
    }
    
    /**
     * Return true if more than the configured amount
     * better than the reference.
     * @throws MissingFitnessPoolParameter  
     */
    public boolean isSufficientlyBetterThan( CountAndFitness ref ) throws MissingFitnessPoolParameter {
      // The threshold depends only on how many servers change, not the direction. This object is
      // the proposed count and ref is the starting one.
      double threshold =
        fitness.infrastructureChangeThreshold(
          this.numServers, ref.numServers);
        
      if( fitness.compare(this.fitnessValue, ref.fitnessValue, threshold) > 0 )
        return true;
      else
        return false; 
    }

    /**
     * Return true if this value is worse than the reference.
     */
    public boolean isWorseThan(CountAndFitness ref) {
      if( fitness.compare(fitnessValue, ref.fitnessValue) < 0)
        return true;
      else
        return false;
    }

    /**
     * @return Returns the fitnessValue.
     */
    public double getFitnessValue() {
      return fitnessValue;
    }

    /**
     * @return Returns the numServers.
     */
    public int getNumServers() {
      return numServers;
    }
  }

  /**
   * Fitness calculation for an application based on
   * its sampled CPU utilization.
   */
  private class FitnessCalculator {
    /**
     * Not final: evaluate raises it to the minimum the first time it is called.
     */
    private double currentCPU;
    private double currentServers;
    private double f0;
    private double fMax;
    private double f1;
    private FitnessPoolParameters poolParameters;

    /**
     * Return a fitness object based on the provided
     * parameters.
     * @param currentCPU Sampled CPU value.
     * @param currentServers Current number of servers in cluster.
     * @param poolParameters Fitness parameters of the cluster's pool.
     * @param priority Application's priority.
     */
    public FitnessCalculator( double currentCPU,
      double currentServers,
      FitnessPoolParameters poolParameters,
      double priority ) {
        
      this.currentCPU = currentCPU;
      this.currentServers = currentServers;
      f0 = FitnessFunctions.priorityToFitnessCurveAtZero(priority, poolParameters);
      fMax = poolParameters.getFitnessCurveMax();
      f1 = FitnessFunctions.priorityToFitnessCurveAtOne(priority, poolParameters);
      this.poolParameters = poolParameters;
    }

    /**
     * Evaluate the fitness function as if we 
     * were running on numServers.
     */
    public double evaluate( int numServers ) throws MissingFitnessPoolParameter {
      // Do not estimate < 10% CPU
      if( currentCPU < MINIMUM_CPU_UTILIZATION ) {
        // Overwrites the field, so the floor stays in place for every later evaluate call on this
        // calculator. All candidates that share it see the same floored value.
        currentCPU = MINIMUM_CPU_UTILIZATION;
      }
      
      double proposedServers = numServers;
      // Scales from currentServers, the count the sample was taken on, even when the search start
      // was clipped to [min,max].
      double cpuEstimate = FitnessFunctions.estimateCPUUtilization(currentCPU, currentServers, proposedServers);
      double cpuFitness =
        FitnessFunctions.CPUFitness(cpuEstimate,0.0,f0,fMax,f1,poolParameters);

      // Currently performance fitness is identical to CPU fitness
      return cpuFitness;
    }
    
    /**
     * Return 1, 0, -1 depending on which of the two values
     * is better.
     */
    public int compare( double value1, double value2 ) {
      return FitnessFunctions.compareFitness(value1, value2);
    }

    /**
     * Return 1, 0, -1 depending on which of the two values
     * is better, with a configured threshold.
     */
    public int compare( double value1, double value2, double threshold ) {
      return FitnessFunctions.compareFitness(value1, value2, threshold);
    }

    /**
     * Fitness value needed to outweigh costs
     * of changing number of servers from startServers to
     * bestServers. 
     * @throws MissingFitnessPoolParameter 
     */
    public double infrastructureChangeThreshold( int bestServers, int startServers ) throws MissingFitnessPoolParameter {
      // Absolute difference: moving from 5 to 3 and from 3 to 5 both give 2.
      int deltaServers = Math.abs(startServers-bestServers);

      double threshold =
        FitnessFunctions.infrastructureChangeThreshold(
          deltaServers,
          poolParameters);

      return threshold;
    }
  }

  /**
   * Create an AcFitnessEvaluator evaluator to choose between different
   * possible resource configurations based on fitness 
   * score.
   * 
   *  @param dcm
   *  @param clusters collection of clusters
   *  @throws AppControllerException
   */
  public AcFitnessEvaluator(
      ApplicationUC dcm,
      Collection clusters)
    throws AppControllerException {

    try {
      
      Iterator i = clusters.iterator();
      while( i.hasNext() ) {
        Cluster cluster = (Cluster) i.next();
        Integer poolId = cluster.getPoolId();
        
        // pool is optional, so a cluster may have no pool
        if( poolId != null && !hmPoolParameters.containsKey(poolId) ) {
          
          SparePool pool =
            dcm.findSparePool(poolId);
            
          PersistedPoolProperties persistedProperties =
            new PersistedPoolProperties(dcm, pool.getId());
            
          FitnessPoolParameters poolParameters =
            new FitnessPoolParameters(persistedProperties);
            
          // Keyed by the pool's own id. The containsKey check above means clusters that share a
          // pool load its parameters only once.
          hmPoolParameters.put(new Integer(pool.getId()),poolParameters);        
        }
      }        
            
    }
    catch (ResourceBrokerException ex) {
      // Keeps the broker's error code while wrapping it in the controller's exception type.
      throw new AppControllerException(ex.getErrorCode(), ex);
    }
  }

  /**
   * Use fitness calculation to estimate the number of
   * resources needed.
   * 
   * @param cluster Configured cluster information.
   * @param priority Application's priority.
   * @param currentNumberOfServers Current number of servers used by the application's cluster.
   * @param currentCPUUtilization Latest CPU sample.
   * @return proposed number of servers.
   * @throws ClassifierException 
   */
  public int neededNumberOfServers(
      Cluster cluster,
      double priority,
      int currentNumberOfServers,
      double currentCPUUtilization)
    throws ClassifierException {

    // Assume at least how many we have
    int startCount = currentNumberOfServers;

    final int minServers = cluster.getMinServers();
    final int maxServers = cluster.getMaxServers();

    // Clip starting point to [min,max]
    if( startCount < minServers ) 
      startCount = minServers;
    // Checked after the minimum, so if min exceeds max the result is max. For example, min 2, max
    // 6 and current 8 give a start of 6.
    if( startCount > maxServers )
      startCount = maxServers;

    // Null when the cluster has no pool or its pool was not among the clusters given to the
    // constructor. The calculator reads these parameters directly, so such a cluster has no
    // estimate.
    FitnessPoolParameters poolParameters =
      (FitnessPoolParameters) hmPoolParameters.get(cluster.getPoolId());
 
    try {
      if (poolParameters == null)
        throw new MissingFitnessPoolParameter();

      // Built from the unclipped currentNumberOfServers so that CPU estimates scale from the real
      // count. With 8 servers and max 6, estimates still scale from 8 while the search starts at
      // 6.
      FitnessCalculator fitness =
        new FitnessCalculator(
          currentCPUUtilization, 
          currentNumberOfServers, 
          poolParameters,
          priority);

      // Get the fitness at the provided number of servers as our
      // startpoint. Next step is to search up and down from that
      // point to see if those values are better.
      CountAndFitness start =
        new CountAndFitness(startCount, fitness);
      
      // First, go up and see if more servers has a better "fit"
      CountAndFitness bestUp = searchUp(start, maxServers);
      
      // Second, go down and see if fewer servers has a better "fit"
      CountAndFitness bestDown = searchDown(start, minServers);
      
      // Third, choose best of two points
      CountAndFitness best = bestDown;
      // Strict test, so on a tie the lower count from the downward search wins.
      if( bestUp.isBetterThan(bestDown) ) {
        best = bestUp;
      }
      
      // Fourth, decide if it's sufficiently better than
      // our existing infrastructure to change the number of
      // servers used.
      if( best.isSufficientlyBetterThan(start) )
        return best.getNumServers();
      else
        return start.getNumServers();
    }
    catch (MissingFitnessPoolParameter e) {
      throw new ClassifierException(ErrorCode.cannotEstimateNumberOfServers, e);
    }

  }

  /**
   * Search up from start to maxServers and
   * return best match.
   * @throws MissingFitnessPoolParameter 
   */
  private CountAndFitness searchUp( CountAndFitness start, int maxServers ) throws MissingFitnessPoolParameter {
    // Starts one above start. If start already equals maxServers the loop never runs and start is
    // returned.
    int currentCount = start.getNumServers() + 1;

    CountAndFitness best = start;
    CountAndFitness previous = start; 

    while( currentCount <= maxServers ) {
      CountAndFitness current = new CountAndFitness(start, currentCount);
      if( current.isBetterThan(best) )
        best = current;
      // Only a strictly worse step stops the search; equal consecutive values keep it going.
      if( current.isWorseThan(previous) ) {
        // Once we find one that's worse than the previous
        // one, assume that the rest will also be worse.
        // (Monotonic increase in marginal cost vs.
        // marginal benefit). 
        break;
      }
      previous = current;
      currentCount++;
    }

    return best;
  }
  
  /**
   * Search down from start to minServers and
   * return best match.
   * @throws MissingFitnessPoolParameter 
   */
  private CountAndFitness searchDown( CountAndFitness start, int minServers ) throws MissingFitnessPoolParameter {
    // Mirrors searchUp. Start is returned if it already equals minServers or if no lower count
    // beats it.
    int currentCount = start.getNumServers() - 1;

    CountAndFitness best = start;
    CountAndFitness previous = start;
    
    while( currentCount >= minServers ) {
      CountAndFitness current = new CountAndFitness(start, currentCount);
      if( current.isBetterThan(best) ) 
        best = current;
      if( current.isWorseThan(previous) ) {
        // Once we find one that's worse than the previous
        // one, assume that the rest will also be worse.
        // (Monotonic increase in marginal cost vs.
        // marginal benefit). 
        break;
      }
      previous = current;
      currentCount--;
    }

    return best;
  }
}
