package com.quasavio.kanaha.resourcebroker.optimizer;

import com.quasavio.ejb.resource.ClusterChangeListener;
import com.quasavio.kanaha.controller.appcontroller.ClusterNeeds;
import com.quasavio.kanaha.controller.appcontroller.InfrastructureNeeds;
import com.quasavio.kanaha.controller.appcontroller.appclassifier.BreachProbabilityFunction;
import com.quasavio.kanaha.datacentermodel.Application;
import com.quasavio.kanaha.datacentermodel.ApplicationUC;
import com.quasavio.kanaha.datacentermodel.Cluster;
import com.quasavio.kanaha.datacentermodel.DcmObjectId;
import com.quasavio.kanaha.datacentermodel.KanahaComponent;
import com.quasavio.kanaha.datacentermodel.Server;
import com.quasavio.kanaha.jms.invocation.Invocation;
import com.quasavio.kanaha.jms.invocation.InvocationFactory;
import com.quasavio.kanaha.resourcebroker.ClusterRecommendation;
import com.quasavio.kanaha.resourcebroker.ResourceBrokerException;
import com.quasavio.kanaha.util.exception.ErrorCode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.log4j.Logger;

/**
 * The OptimizerServer bean.  It uses a
 * PoolOptimizer implementation to determine the optimal
 * configuration for pools servicing multiple clusters.
 *
 */
public class OptimizerServer
    implements
      Optimizer,
      ClusterChangeListener,
      Startable,
      Serviceable {

  public static final String IBM_COPYRIGHT = "Licensed Materials - Property of IBM\n"
      + "5724-F75\n"
      + "(C) Copyright IBM Corp.  2003\n"
      + "All Rights Reserved\n"
      + "US Government Users Restricted Rights -Use, duplication or \n"
      + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

  private static Logger log = Logger.getLogger(OptimizerServer.class.getName());

  /**
   * Set by service() or setDcm(), and required before start().
   */
  private ApplicationUC dcm = null;
  /**
   * Keyed by Integer pool id; both maps are cleared and rebuilt by start().
   */
  private HashMap hmPoolInfo = new HashMap();
  /**
   * Keyed by Integer cluster id; holds the same OptimalCluster objects as the PoolInfo lists.
   */
  private HashMap hmOptimalCluster = new HashMap();
  private Invocation jmsInvocation = InvocationFactory.getInstance();

  /**
   * Look up the DCM service
   * @throws ServiceException
   * @see org.apache.avalon.framework.service.Serviceable#service(org.apache.avalon.framework.service.ServiceManager)
   */
  public void service(ServiceManager serviceManager) throws ServiceException {
    this.dcm = (ApplicationUC) serviceManager.lookup(ApplicationUC.class
        .getName());
  }

  /**
   * Set JMS invocation
   * @param newJmsInvocation
   */
  public void setJmsInvocation(Invocation newJmsInvocation) {
    this.jmsInvocation = newJmsInvocation;
  }

  /**
   * Set DCM
   * @param dcm
   */
  public void setDcm(ApplicationUC dcm) {
    this.dcm = dcm;
  }

  /**
   * Attach the ClusterNeeds of each application to the known
   * OptimalCluster entities.  Invoke pool optimizer to determine
   * amount transfer of servers for each cluster.  Return result.
   *
   * @param ifn infrastructure needs per application and prediction index
   */
  public synchronized ClusterRecommendation[] optimizeResource(InfrastructureNeeds[][] ifn) throws ResourceBrokerException {

    // iterate through application/AC info[prediction #], building array of input data 
    ArrayList optimizationResults = new ArrayList();

    // A null row skips that application; a non-null row must have non-null entries at indexes 0
    // and 1.
    for (int iApp = 0; iApp < ifn.length; iApp++) {
      if (ifn[iApp] != null) {
        // Index 0 is stored before index 1 for each cluster, which the list growth in
        // addAppControllerInfo requires.
        for (int predictionIndex = 0; predictionIndex <= 1; predictionIndex++) {
          InfrastructureNeeds appInfrastructureNeeds = ifn[iApp][predictionIndex];
            // iterate through each cluster in the app/info
          ClusterNeeds[] clusterNeedsArray = appInfrastructureNeeds.getClusterNeeds();
          for (int iCluster = 0; iCluster < clusterNeedsArray.length; iCluster++) {
            ClusterNeeds needs = clusterNeedsArray[iCluster];
            int clusterId = needs.getClusterId();
            // Every cluster id in the needs must already be registered by addCluster; an unknown
            // id makes get return null and the next line throws NullPointerException.
            OptimalCluster optimalCluster = (OptimalCluster) hmOptimalCluster.get(new Integer(clusterId));
            optimalCluster.addAppControllerInfo(predictionIndex,needs);
          }
        }
      }
    }
      
    // pool optimizer: iterate through all known pools, building a
    // per-pool list of optimal clusters that have AC info present
    Iterator iterPoolInfo = hmPoolInfo.values().iterator();
    while (iterPoolInfo.hasNext()) {
      PoolInfo poolInfo = (PoolInfo) iterPoolInfo.next();
      // Must run before bypassOptimizer(), which depends on the spare count and AC add total
      // computed here. For clusters updated above, current info is still index 0, so these totals
      // use actual rather than predicted needs.
      poolInfo.refresh(dcm);
      PoolOptimizer poolOptimizer = poolInfo.getPoolOptimizer();

      Collection inputList = poolInfo.getOptimalClusters();
      Iterator iterOptimalCluster = inputList.iterator();
      ArrayList manageList = new ArrayList();
      while (iterOptimalCluster.hasNext()) {
        OptimalCluster optimalCluster = (OptimalCluster) iterOptimalCluster.next();
        // special case:  cluster definitions may be present before any AC
        // info has been received; where this is the case, no optimization
        // (& no recommendation) is to be performed
        if (optimalCluster.getBreachProbFunction() != null) {	        
	        // use current or predicted info per option
	        	        
	        if (poolInfo.getOptimizationUsePredicted()) {
	          optimalCluster.setCurrentPredictionIndex(1);
	        } else {
	          optimalCluster.setCurrentPredictionIndex(0);
	        }
	        // The order of manageList fixes which poolResult entry belongs to which cluster;
	        // buildClusterRecommendations walks the same list in the same order.
	        manageList.add(optimalCluster);
        }
      }
      // Stays null when bypassed; buildClusterRecommendations then uses app controller deltas
      // instead.
      double[] poolResult = null;
      if (poolInfo.bypassOptimizer()) {
        log.info("bypassing Optimizer for poolID="+poolInfo.getPoolId());
      } else {
        // One entry is read per manageList element, in order, so the result needs at least that
        // many entries.
        poolResult = poolOptimizer.optimizeResource
            (manageList, poolInfo.getNumSpareServers());
      }
      
      buildClusterRecommendations(manageList, poolResult, poolInfo, optimizationResults);
    }

    // Empty array when there are no pools or no cluster has app controller info.
    return (ClusterRecommendation[]) optimizationResults.toArray(new ClusterRecommendation[0]);
  }

  /**
   * Add ClusterRecommendation entities for this round of optimization to
   * the overall optimization results, using the pool optimizer result
   * (or the app controller deltas when the optimizer was bypassed).
   * @param optimalClusterList
   * @param poolResult
   * @param poolInfo
   * @param optimizationResults
   */
  private void buildClusterRecommendations (Collection optimalClusterList,
      double[] poolResult,
      PoolInfo poolInfo,
      ArrayList optimizationResults) {
    // check whether the optimizer was bypassed for this pool
    boolean bypassingOptimizer = poolInfo.bypassOptimizer();
    
    // determine the net servers added to the spare pool as a result of this run
    int netServersAddedToSparePool = 0;
    if (poolResult != null) {
      for (int i = 0; i < poolResult.length; i++) {
        // Each entry is truncated toward zero and negated: results {+2, -3} give +1, so the pool
        // gains one server net.
        netServersAddedToSparePool -= (int) poolResult[i];
      }
    }
    
    Iterator iterOptimalCluster = optimalClusterList.iterator();
    int poolResultIndex = 0;
    while (iterOptimalCluster.hasNext()) {
      OptimalCluster optimalCluster = (OptimalCluster) iterOptimalCluster.next();
      double numServers = optimalCluster.getNumberOfServers();
      double deltaServers;
      if (bypassingOptimizer) {
        // Bypassed: delta is the app controller need minus the current count.
        deltaServers = optimalCluster.getDeltaAcServers();
      } else {
        // The index only advances when the optimizer ran, keeping it aligned with manageList.
        deltaServers = poolResult[poolResultIndex++];
      }
      ClusterRecommendation cr = new ClusterRecommendation(deltaServers, 
  	        optimalCluster);
      // set common cluster descriptions
      cr.setClusterDesc ( optimalCluster.getName(),
        optimalCluster.getClusterPriority(),
        (int) numServers,
        optimalCluster.getUtilization());
      // set pool-specific descriptions
      cr.setSparePoolDesc( poolInfo.getPoolId(),
        poolInfo.getNumSpareServers());
      // set app controller-specific descriptions
      cr.setAppControllerDesc( (int) optimalCluster.getDeltaAcServers(),
        (int) poolInfo.getTotalAcAddServers(),
        (int) poolInfo.getTotalAcRemoveServers());
        // set breach probability-specific descriptions
      BreachProbabilityFunction bpf = optimalCluster.getBreachProbFunction();
      if (bpf != null) {
        // Classified at the current count and after the delta, both truncated to int: 4 servers
        // with delta 2 give 4 and 6.
        cr.setBreachProbabilityDesc(
          bpf.classifyBreachProbability((int) numServers),
          bpf.classifyBreachProbability((int) (numServers + deltaServers)));
      }
            
      // minServers already includes failed servers: a minimum of 2 with 1 failed gives 3, so a
      // cluster with 2 servers gets this reason.
      if (numServers < optimalCluster.getMinServers()) {
	      // special case:  cluster below its minimum, reason should be specified
      	cr.setReason("Cluster has fewer than minServers.");
      }
      
      // set per-iteration pool descriptions (fitness values, descriptions)
      if (bypassingOptimizer) {
        cr.setOptimizerBypassDesc();
      } else {
        // A failure here is only logged at debug; the recommendation is still added, without
        // fitness descriptions.
        try {
	        PoolOptimizer po = poolInfo.getPoolOptimizer();
          cr.setFitnessDesc( po.getStartingNodeFitness(), 
            po.getBestNodeFitness(),
            po.calculateClusterFitness((int) deltaServers, netServersAddedToSparePool, optimalCluster));
        } catch (ResourceBrokerException re) {
        	// this should not occur, since the same information should
        	// have been used in the optimizer (and generate an error at that point)
          log.debug(re.getLogString()); 
        }
      }
      optimizationResults.add(cr);
    }
  }

  /**
   * Called when a server is added to a cluster.
   * The number of servers is fetched from the DCM rather than
   * adjusted by +/- 1 per assignment or removal.
   *
   * @param clusterId
   * @param serverId
   * @see com.quasavio.ejb.resource.ClusterChangeListener#addServerToCluster(int, int)
   */
  public synchronized void addServerToCluster(int clusterId, int serverId) {
    // Each call replaces the count with the DCM value, so a repeated or lost event does not leave
    // it off; serverId is not used.
    refreshClusterServerCount(clusterId);
  }

  /**
   * Called when a server is removed from a cluster.
   *
   * @see com.quasavio.ejb.resource.ClusterChangeListener#removeServerFromCluster(int, int)
   */
  public synchronized void removeServerFromCluster(int clusterId, int serverId) {
    refreshClusterServerCount(clusterId);
  }

  /**
   * Fetch the number of servers for a given cluster (where the
   * clusterId already exists) and write the value to the local hashmap.
   * @param clusterId
   */
  private void refreshClusterServerCount(int clusterId) {
    // Clusters outside any pool, or of applications skipped at start, are not in the map and only
    // log a warning.
    OptimalCluster optimalCluster = (OptimalCluster) hmOptimalCluster.get(new Integer(clusterId));
    if (optimalCluster != null) {
      int numberOfServers = dcm.findNumberOfServersByClusterId(clusterId);
      optimalCluster.setNumberOfServers(numberOfServers);
      log.debug("refreshCluster: clusterId="+clusterId+" servers="+numberOfServers);
    } else {
      log.warn("refreshCluster: Invalid clusterId "+clusterId);
      // no update, just leave things alone
    }
  }

  /**
   * @see com.quasavio.kanaha.resourcebroker.optimizer.Optimizer#addApplication(int)
   */
  public synchronized void addApplication(int applicationId) throws ResourceBrokerException {
    // Clusters without a pool are skipped by addCluster; an exception for one cluster leaves the
    // earlier ones registered.
    Iterator iterCluster = dcm.findClustersByApplicationId(applicationId).iterator();
    while (iterCluster.hasNext()) {
      Cluster cluster = (Cluster) iterCluster.next();
      addCluster(cluster);
    }
  }

  /**
   * @see com.quasavio.kanaha.resourcebroker.optimizer.Optimizer#removeApplication(int)
   */
  public synchronized void removeApplication(int applicationId) {
    Iterator iterCluster = dcm.findClustersByApplicationId(applicationId).iterator();
    while (iterCluster.hasNext()) {
      Cluster cluster = (Cluster) iterCluster.next();
      removeCluster(cluster);
    }
  }
  
  /**
   * Remove cluster from locally maintained caches.
   * @param cluster
   */
  private void removeCluster(Cluster cluster) {	
    Integer clusterId = cluster.getIntegerId();
    // Returns null when the cluster was never registered, for example a cluster without a pool.
    Object optimalCluster = hmOptimalCluster.remove(clusterId);
    if (optimalCluster == null) {
      log.warn("clusterId="+clusterId+"was not in hmOptimalCluster.");
    }
    Integer poolId = cluster.getPoolId();
    // Only this cluster leaves its pool's list; the other clusters of the pool stay optimized.
    PoolInfo pi = (PoolInfo) hmPoolInfo.get(poolId);
    if (pi == null || !pi.getOptimalClusters().remove(optimalCluster)) {
      log.warn("clusterId="+clusterId+"was not in hmOptimalCluster.");
    }
  }
  
  /**
   * Add cluster to local hashmaps.
   * @param cluster
   * @throws ResourceBrokerException
   */
  private void addCluster(Cluster cluster) throws ResourceBrokerException {	
    Integer pool = cluster.getPoolId();
    // Clusters without a pool never enter either map.
    if (pool != null) {  // otherwise this cluster is not of interest
      PoolInfo pi = (PoolInfo) hmPoolInfo.get(pool);
      // The first cluster of a pool creates its PoolInfo, whose constructor can throw for an
      // unknown optimizer setting.
      if (pi == null) {
        // add new pool Info
        pi = new PoolInfo(dcm,pool);
        hmPoolInfo.put(pool,pi);
      }
      // add new cluster 
      Application app = dcm.findApplication(cluster.getApplicationId());
      // Thrown after the PoolInfo was stored, so a pool entry can remain without this cluster.
      if (app == null) {
        throw new ResourceBrokerException(ErrorCode.unexpectedResourceBrokerError,
          "Application id "+cluster.getApplicationId()+" does not exist in DCM.");
      }
      // Server count comes from the DCM and minServers is raised by the number of failed servers.
      OptimalCluster optimalCluster = new OptimalCluster(
        cluster.getId(), 
        dcm.findNumberOfServersByClusterId(cluster.getId()),
        cluster.getMaxServers(), 
        adjustMinServers(cluster),
        app.getId(),
        app.getPriority());
      optimalCluster.setName(cluster.getName());
      hmOptimalCluster.put(new Integer(optimalCluster.getClusterId()),optimalCluster);
      pi.putOptimalCluster(optimalCluster);
    }
  }
  
  /**
   * Return the minServers setting; if any servers have failed, increase value
   * by that number.
   * @param cluster
   * @return adjusted minimum number of servers
   */
  private int adjustMinServers(Cluster cluster) {
    Iterator serverIter = dcm.findServersByClusterId(cluster.getId()).iterator();
    int numberOfFailedServers = 0;
    while (serverIter.hasNext()) {
      Server server = (Server) serverIter.next();
      if (server.isFailed()) {
        numberOfFailedServers++;
      }
    }
    // Computed only when the cluster is added; server change events update the count but not this
    // value.
    return cluster.getMinServers() + numberOfFailedServers;
  }

  /**
   * Build OptimalCluster info
   *
   * @see org.apache.avalon.framework.activity.Startable#start()
   */
  public void start() throws ResourceBrokerException {
    // Clearing first lets a repeated start() rebuild from the DCM without stale entries.
    hmPoolInfo.clear();
    hmOptimalCluster.clear();
    
    // Get list of all applications
    Collection currentAppCollection = dcm.findAllApplications();
    Iterator appIter = currentAppCollection.iterator();
    // For each application, check to see if it has clusters in a pool
    while (appIter.hasNext()) {
      Application app = (Application) appIter.next();
      if (app.isInMaintenance()) {
        continue; // skip if Application is in maintenance mode
      }
      // An exception for any application aborts start, leaving the maps partly filled and the
      // listener not registered.
      addApplication(app.getId());
    }
    
    if (jmsInvocation != null) {
      // Registered only after the maps are built, so change events are not handled against a
      // half-built map.
      jmsInvocation.addListener(this, ClusterChangeListener.class);
    }
  }

  /**
   * @see org.apache.avalon.framework.activity.Startable#stop()
   */
  public void stop() throws Exception {
    if (jmsInvocation != null) {
      jmsInvocation.removeListener(this);
    }
  }

  /** Track pool-related info (for a single pool) to be evaluated in optimization */
  private class PoolInfo {
    /**
     * One instance per pool id, created by addCluster for the first cluster in that pool.
     */
    private int poolId;
    private ArrayList inputList;
    private PoolOptimizer poolOptimizer;
    private double optimizationBypassThreshold;
    private boolean optimizationUsePredicted;
    private int numSpareServers;
    private double totalAcAddServers;
    private double totalAcRemoveServers;

    /**
     * Create a new pool info for a specified pool ID.
     * @param dcm
     * @param poolId
     * @throws ResourceBrokerException
     */
    public PoolInfo(ApplicationUC dcm, int poolId) throws ResourceBrokerException {
      this.poolId = poolId;
      this.inputList = new ArrayList();
      String propertyStr = dcm.getProperty(DcmObjectId.KANAHA, KanahaComponent.RESOURCE_BROKER.getId(), "pool-optimizer","<none>");
      if (propertyStr.equals("PoolOptimizerBean")) {
        poolOptimizer = new PoolOptimizerBean(poolId,dcm);
	      // The threshold is re-read on every refresh(), but usePredicted is read only here, so a
	      // change to it takes effect only when a new PoolInfo is built.
	      optimizationBypassThreshold = poolOptimizer.getOptimizationBypassThreshold();
        optimizationUsePredicted  = poolOptimizer.getOptimizationUsePredicted();
        log.debug("poolId="+poolId+", usePredicted="+optimizationUsePredicted);
      } else {
        throw new ResourceBrokerException(ErrorCode.unknownPoolOptimizer,propertyStr);
      }
    }
    
    /**
     * Should we bypass the optimizer?
     * This is only when the spare servers left after AC additions exceed the threshold.
     * @return true if optimizer invocation should be bypassed
     */
    public boolean bypassOptimizer() {
      // A negative threshold disables bypassing. With 10 spare servers, AC additions of 3 and
      // threshold 5, 7 > 5 so the optimizer is bypassed.
      return ((optimizationBypassThreshold >= 0) && 
               ((numSpareServers-totalAcAddServers) > optimizationBypassThreshold));
    }
    
    /**
     * use predicted info rather than current?
     * @return true if predicted info should be used
     */
    public boolean getOptimizationUsePredicted() {
      return optimizationUsePredicted;
    }
    
    /**
     * Return list of OptimalCluster's for this pool 
     * @return list of OptimalCluster's for this pool
     */
    public Collection getOptimalClusters() {
      return inputList;
    }
    
    /**
     * Return Pool ID.
     * @return pool ID
     */
    public int getPoolId() {
    	return poolId;
    }
    
    /**
     * Return number of spare servers, after refresh
     * @return number of spare servers
     */
    public int getNumSpareServers() {
      return numSpareServers;
    }
    
    /**
     * return the total number of servers to be added based on AppController recommendations
     */
    public double getTotalAcAddServers() {
    	return totalAcAddServers;
    }
    
    /**
     * return the total number of servers to be removed based on AppController recommendations
     */
    public double getTotalAcRemoveServers() {
    	return totalAcRemoveServers;
    }
    
    public void refresh(ApplicationUC dcm) {
      optimizationBypassThreshold = poolOptimizer.getOptimizationBypassThreshold();
      // Counts idle servers in this spare pool at refresh time.
      numSpareServers = dcm.findNumberOfIdleServersBySparePoolId(poolId);
      // sum cluster counts, disregarding any cluster that has no AC generated yet
	    totalAcAddServers = 0;
	    totalAcRemoveServers = 0;
	    // iterate through all of the clusters for this pool, computing totals
      Iterator iter = inputList.iterator();
      while (iter.hasNext()) {
        OptimalCluster optimalCluster = (OptimalCluster) iter.next();
        // Clusters without app controller info are left out, matching their exclusion from the
        // optimizer input.
        if (optimalCluster.getBreachProbFunction() == null) {
          continue;
        }
        // Deltas +2, -1, +3 give totalAcAddServers 5 and totalAcRemoveServers 1; both totals are
        // kept non-negative.
        double deltaServers = optimalCluster.getDeltaAcServers();
	      if (deltaServers > 0) {
	        totalAcAddServers += deltaServers;
	      }
	      if (deltaServers < 0) {
	        totalAcRemoveServers -= deltaServers;
        }
      }
    }
      
    /**
     * Return pool optimizer for this pool
     * @return PoolOptimizer
     */
    public PoolOptimizer getPoolOptimizer( ) {
    	return poolOptimizer;
    }
    
    /**
     * Add OptimalCluster to local list 
     * @param optimalCluster
     */
    public void putOptimalCluster(OptimalCluster optimalCluster) {
      // No duplicate check; adding the same cluster twice lists it twice.
      this.inputList.add(optimalCluster);
    }

  }

}
