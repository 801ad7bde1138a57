/*
 * Searches for the best redistribution of servers between a spare pool and its clusters, and
 * returns one server delta per cluster. Each optimizeResource call rereads the persisted pool
 * parameters and builds a heuristic search with pruners, a fitness evaluator and a starting node.
 * It then runs a depth-first traversal until the tree is exhausted or the time budget ends, and
 * reads each cluster's change from the best node. The evaluator, starting node, best node and
 * cluster collection are kept in fields, so the fitness methods and getClusterIds report on the
 * most recent optimizeResource run. The fitness methods throw if no run has set their objects yet.
 * The setters write values to the DCM under this pool's object, and later runs pick them up when
 * the parameters are rebuilt.
 */
package com.quasavio.kanaha.resourcebroker.optimizer;

import com.quasavio.kanaha.datacentermodel.CommonUC;
import com.quasavio.kanaha.resourcebroker.ResourceBrokerException;
import com.quasavio.kanaha.resourcebroker.optimizer.fitnessfunction.FitnessEvaluator;
import com.quasavio.kanaha.resourcebroker.optimizer.fitnessfunction.FitnessEvaluatorBean;
import com.quasavio.kanaha.resourcebroker.optimizer.fitnessfunction.FitnessFunctions;
import com.quasavio.kanaha.resourcebroker.optimizer.fitnessfunction.FitnessPoolParameters;
import com.quasavio.kanaha.resourcebroker.optimizer.fitnessfunction.MissingFitnessPoolParameter;
import com.quasavio.kanaha.resourcebroker.optimizer.prune.BadMovePrune;
import com.quasavio.kanaha.resourcebroker.optimizer.prune.HistoricPrune;
import com.quasavio.kanaha.resourcebroker.optimizer.prune.SysLimitItem;
import com.quasavio.kanaha.resourcebroker.optimizer.prune.SysLimitKey;
import com.quasavio.kanaha.resourcebroker.optimizer.prune.SysLimitPrune;
import com.quasavio.kanaha.resourcebroker.optimizer.search.heuristic.HeuristicSearch;
import com.quasavio.kanaha.resourcebroker.optimizer.search.heuristic.HeuristicSearchBean;
import com.quasavio.kanaha.resourcebroker.optimizer.searchspace.ConfigNode;
import com.quasavio.kanaha.resourcebroker.optimizer.searchspace.DepthFirstTraversalBean;
import com.quasavio.kanaha.resourcebroker.optimizer.searchspace.InfrastructureChange;
import com.quasavio.kanaha.resourcebroker.optimizer.searchspace.NetInfrastructureChange;
import com.quasavio.kanaha.resourcebroker.optimizer.searchspace.NetInfrastructureChangeItem;
import com.quasavio.kanaha.resourcebroker.optimizer.searchspace.Traversal;
import com.quasavio.kanaha.resourcebroker.optimizer.searchspace.TreeNode;
import com.quasavio.kanaha.util.exception.ErrorCode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

/** 
 * Class PoolOptimizerBean.
 * 
 * This is the wrapper class that receivers of the results from the depth first traversal heuristic
 * searcher and the fitness evaluator will access to obtain configuration increments, decrements
 * and other relavant information.
 */

public class PoolOptimizerBean implements PoolOptimizer {

	public static final String IBM_COPYRIGHT =
		    "Licensed Materials - Property of Example Vendor" + "\n" + 
	        "5724-F75"+ "\n" + 
		    "(C) Copyright Example Vendor  2003" + "\n" + 
	        "All Rights Reserved" + "\n"+ 
	        "US Government Users Restricted Rights -Use, duplication or " + "\n"+ 
	        "disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

	private static Logger log = Logger.getLogger(PoolOptimizerBean.class.getName());

	/**
	 * The default of 1 is always replaced in the constructor. The id selects the spare-pool object
	 * whose properties are read and written, and it appears in log messages.
	 */
	private int poolId = 1;
	/**
	 * Search budget in milliseconds, used when the stored max-search-time property is absent or is
	 * not a valid long.
	 */
	public static final long DEFAULT_MAX_SEARCH_TIME_MSEC = 120000l;  // 2 min is default
	// resource broker properties
	public static final String PROPERTY_OPTIMIZATION_BYPASS_THRESHOLD = "optimization-bypass-threshold";
	public static final String PROPERTY_OPTIMIZATION_USE_PREDICTED    = "optimization-use-predicted";
	/**
	 * These keys are read through PersistedPoolProperties, which checks the pool object first and
	 * falls back to the DCM root properties.
	 */
	public static final String PROPERTY_MAX_SEARCH_TIME               = "traversal-maxSearchTime-msec";
	
	/**
	 * Bound to this pool in the constructor; every getter and setter that reads or writes stored
	 * values goes through it.
	 */
	private PersistedPoolProperties persistedProperties;
	
	/**
	 * Rebuilt at the start of each optimizeResource, so values persisted by the setters take
	 * effect on the next run. Before the first run, the getters read the instance built in the
	 * constructor.
	 */
	private FitnessPoolParameters poolParameters;

	/**
	 * Empty until the first optimizeResource; it keeps that call's iteration order, so
	 * getClusterIds lines up with the returned deltas.
	 */
	private Collection currentClusters;
   
   /**
    * Stays null until optimizeResource has run once; calculateClusterFitness throws while it is
    * null.
    */
   private FitnessEvaluator fitnessEval = null;
	private TreeNode tnStartingNode = null;
   private TreeNode tnBestNode = null;


	/**
	 * Constructs the optimizer for the given pool ID.
	 * 
	 * @param newPoolId
	 * @param dcm
	 */
	
	public PoolOptimizerBean(int newPoolId, CommonUC dcm) 
		throws ResourceBrokerException
	{
	   poolId = newPoolId;
		// PersistedPoolProperties throws ResourceBrokerException for a null dcm, so construction
		// fails before any other field is set.
		persistedProperties = new PersistedPoolProperties(dcm,poolId);	
		poolParameters = new FitnessPoolParameters(persistedProperties);
		currentClusters = new ArrayList();
	}
	
	
	/**
	 * Set up the fitness functions parameters and logic.
	 * 
	 * @param clusterCollection
	 * @param poolParameters
	 * @return Returns the FitnessEvaluator to be used.
	 */
	private FitnessEvaluator setupFitnessEvaluator(Collection clusterCollection,FitnessPoolParameters poolParameters, int idleServers ) {

		FitnessEvaluatorBean fitnessEvaluator = new FitnessEvaluatorBean();	
			
		// The upper bound on the pool size is the idle servers plus, for each cluster, the servers
		// it could give up above its minimum. For example, 3 idle servers, a cluster with 5
		// servers and min 2, and a cluster with 4 servers and min 4 give 3 + 3 + 0 = 6.
		int maxPoolSize = idleServers; // add in max for each cluster at end of loop below

		poolParameters.setIdlePoolSize(idleServers);
    
		Iterator iter = clusterCollection.iterator();
		while ( iter.hasNext() ) {
			OptimalCluster optimalCluster = (OptimalCluster) iter.next();
	
			double numServers    = optimalCluster.getNumberOfServers();
			double neededServers = optimalCluster.getNeededServers();
			double currentCPU     = optimalCluster.getUtilization(); 
			// Used only in the debug log. Current utilisation is scaled by current/needed servers;
			// for example, 0.6 on 4 servers with 3 needed gives 0.8. This is double division, so
			// zero needed servers yields infinity rather than an exception.
			double targetCPU      = currentCPU * numServers / neededServers;
			log.debug("clusterID=" + optimalCluster.getClusterId() +
					" numServers="     + numServers    +
			" neededServers="  + neededServers +
			" current CPU util="    + currentCPU     +
			" target CPU util=" + targetCPU     );
	
			double priority = optimalCluster.getClusterPriority();
			// determine the fitnessCurveAtZero and fitnessCurveAtOne for the cluster, based on priority:
			optimalCluster.setFitnessF0(FitnessFunctions.priorityToFitnessCurveAtZero(priority, poolParameters));  
			// Both curve points are stored on the cluster before setClusterParameters, so the
			// evaluator sees priority-based values.
			optimalCluster.setFitnessF1(FitnessFunctions.priorityToFitnessCurveAtOne(priority, poolParameters));  
			fitnessEvaluator.setClusterParameters(optimalCluster);
			// The compound assignment implicitly narrows the double sum back to int.
			maxPoolSize += (numServers - optimalCluster.getMinServers()); // add in max for each cluster
		}
	
		// Set only after the loop, because the maximum depends on every cluster's contribution.
		poolParameters.setMaxPoolSize(maxPoolSize);
			 	
		fitnessEvaluator.setPoolParameters(poolParameters);
	
		return fitnessEvaluator;
	}

   /**
    * Set up the heuristic search object, and return it.
    * 
    * @param clusterCollection
    * @param basicChanges
    * @return
    */
	private HeuristicSearch setupHeuristicSearch(Collection clusterCollection, int idleServers, ArrayList basicChanges, HashMap hmClusterNeeds) {

      HeuristicSearchBean heuristicSearch = new HeuristicSearchBean();
		HashMap hmLimits = new HashMap();

		Iterator iter = clusterCollection.iterator();
		while ( iter.hasNext() ) {
			OptimalCluster optimalCluster = (OptimalCluster) iter.next();
          
          int clusterId = optimalCluster.getClusterId();
          // Each cluster contributes two basic moves, one server added and one removed at index 0.
          // basicChanges is an output list that setupTraversal hands to the traversal.
          basicChanges.add(new InfrastructureChange(clusterId, 0, 1));
          basicChanges.add(new InfrastructureChange(clusterId, 0, -1));

		    SysLimitKey slk = new SysLimitKey(clusterId,0);
		    int numServers = optimalCluster.getNumberOfServers();
			double neededServers = optimalCluster.getNeededServers();			
			// The need is stored as a delta from the current size; for example, 6.5 needed on 5
			// servers gives 1.5. hmClusterNeeds is also an output map passed to the traversal.
			hmClusterNeeds.put(slk, new Double(neededServers-numServers)); 	    	
			// Limits are relative to the current size; for example, min 2 and max 8 on 5 servers
			// give a change range of -3 to +3. Note that SysLimitItem takes the maximum before the
			// minimum.
			int iMinChange = optimalCluster.getMinServers()-numServers;
			int iMaxChange = optimalCluster.getMaxServers()-numServers;
		    SysLimitItem  sli = new SysLimitItem(clusterId,0, iMaxChange, iMinChange);
		    hmLimits.put(slk,sli);
		}
		  //add pruners
      heuristicSearch.addPrune(new BadMovePrune(null,true));
      heuristicSearch.addPrune(new HistoricPrune());
      // The limit pruner also receives the idle count, alongside the per-cluster change limits
      // built above.
      heuristicSearch.addPrune(new SysLimitPrune(hmLimits, idleServers));

		return heuristicSearch;

	}
	
	/**
	 * Create the starting node.
	 * 
	 * If there is a cluster that is below its MIN_SERVERS, take from the pool
	 * and add to the cluster.
	 * 
	 * @param clusterCollection
	 * @param fitnessEval
	 * @return ConfigNode
	 */
	private ConfigNode createStartingNode(final Collection clusterCollection, final FitnessEvaluator fitnessEval, int spareServers) {

		// Collects the moves that lift any cluster below its minimum, so the tree starts from a
		// configuration that respects each minimum.
		NetInfrastructureChange nets = new NetInfrastructureChange(null);

		// Counts every server available to the pool, idle plus assigned, so it can be compared
		// with the sum of all minimums.
		int totalServers     = spareServers;
		int minRequiredServers = 0;
		
		Iterator iter = clusterCollection.iterator();
		while ( iter.hasNext() ) {
			OptimalCluster optimalCluster = (OptimalCluster) iter.next();
			
			double numServers = optimalCluster.getNumberOfServers();
			double minServers = optimalCluster.getMinServers();
			
			totalServers = (int) (totalServers + numServers);
			minRequiredServers = (int) (minRequiredServers + minServers); 	
			if (numServers<minServers) {   // also requires a move in order to start the tree from a valid location for each cluster
				// below MIN_SERVERS for this cluster, so we will fill it up with spare servers

				int deltaServers[] = new int[1];
				  // Only one element is used, index 0, matching the index that getResults reads.
				  // For example, min 3 on 1 server gives +2.
				  deltaServers[0] = (int) (minServers - numServers);

				NetInfrastructureChangeItem item = new NetInfrastructureChangeItem(optimalCluster.getClusterId(), deltaServers);

				nets.setNetInfrastructureChangeItem(item);
			}				
	    }



		// create initial ConfigNode
		ConfigNode startingNode = null;

		// If even all servers together cannot meet every minimum, no valid start exists. For
		// example, 1 idle server and clusters of 1 and 2 servers with mins 3 and 2 give 4 < 5, and
		// the log reports 1 missing server.
		if (totalServers < minRequiredServers) {
			// create an artificial starting node that is terribly low fitness value
			startingNode = new ConfigNode(null,null, fitnessEval.getStartingNodeFitness()  );
			log.error("Require " + (minRequiredServers-totalServers) + " additional spare server(s) to satisfy MIN_SERVER values for pool ID=" + poolId);
		} else {  //create a good starting node - the one that fills up all clusters up to min required
			// The placeholder fitness of 0 is overwritten right away by the evaluator's score of
			// the filled-up configuration.
			startingNode = new ConfigNode(nets,null,0 );		
	        double fitnessValue = fitnessEval.calculateFitness(startingNode);
	        startingNode.setFitnessValue(fitnessValue);
		}

		return startingNode;
	}
	
	private Traversal setupTraversal(final Collection clusterCollection, FitnessPoolParameters poolParameters, int idleServers ) {
		ArrayList basicChanges = new ArrayList();
		HashMap   hmClusterNeeds = new HashMap();

	    // Must run first, because it fills basicChanges and hmClusterNeeds, which the traversal
	    // constructor needs.
	    HeuristicSearch heuristicSearch = setupHeuristicSearch(clusterCollection, idleServers, basicChanges, hmClusterNeeds);

	    // Assigned to the field before the starting node is created, because scoring that node
	    // needs the evaluator, and the public fitness methods use it later.
	    fitnessEval = setupFitnessEvaluator(clusterCollection, poolParameters,idleServers);

	    tnStartingNode = createStartingNode(clusterCollection, fitnessEval, idleServers );
		
		return new DepthFirstTraversalBean(tnStartingNode, basicChanges, heuristicSearch, fitnessEval, hmClusterNeeds);

	}
	/**
	 * Perform the traversal and find the best node.
	 * 
	 * @param traversal
	 * @return
	 */
	private TreeNode findBestNode(Traversal traversal, long searchEndTime) {
		// If traverseNextNode throws, node keeps its previous value. The loop therefore stops only
		// when that value was null or when the deadline has passed.
		TreeNode node = null;
		int i=0;
		do {
        try {
          node = traversal.traverseNextNode();
        } catch(Throwable thr) {
            thr.printStackTrace();
        }
     
        i++;	               
		// loop until no more nodes or the search time is used up
		} while ( (node != null) && (searchEndTime > System.currentTimeMillis()) );


		// The traversal tracks the best node itself, so the result does not depend on which node
		// the loop ended on.
		TreeNode bestSoFar = traversal.getBestSoFarNode();
            
		// The pre-decrement removes one call from the count, the last call, which ends the loop
		// when it returns null.
		log.debug("traversed " + (--i) + " nodes" );
		log.debug("=== BEST NODE ===" );
		if (bestSoFar != null) {
			log.debug(bestSoFar.toString());
		}
		log.debug("=========================" );
		
		return bestSoFar;
	}

	
	/**
	 * Returns the servers changed for each cluster in the best node.
	 * 
	 * @param bestNode
	 * @param clusterCollection
	 * @return
	 */
	private double[] getResults(TreeNode bestNode, Collection clusterCollection) {

      // Slots follow the collection's iteration order, the same order getClusterIds uses.
      double[] changes = new double[clusterCollection.size()];

		NetInfrastructureChange netChange = bestNode.getNetInfrastructureChange();
		Iterator iter = clusterCollection.iterator();
		int i=0;
		while (iter.hasNext()) {
			OptimalCluster optimalCluster = (OptimalCluster) iter.next();
			int clusterId = optimalCluster.getClusterId();
			NetInfrastructureChangeItem item = netChange.getNetInfrastructureChangeItem(clusterId);
			// A cluster without a change item in the best node was not moved, so its delta is 0.
			if (item==null) {
				changes[i] = 0;
			} else {
				changes[i] = item.getServersChanged(0);
			}
			i++;
		}
		
		return changes;
	}
	

	/**
	 * Optimize the pool, by performing depth-first searach and returning deltas to make.
	 * 
	 * @param clusterCollection
	 * @param idlePoolSize
	 */
	public double[] optimizeResource(Collection clusterCollection, int idlePoolSize) {
     
      // Stored so that getClusterIds can report which cluster each returned delta belongs to.
      currentClusters = clusterCollection;
		
		// The deadline is fixed before setup, so building the search counts against the budget.
		// The budget is reread from the DCM on every call.
		long searchEndTime  = System.currentTimeMillis()+getMaxSearchTime(); // finish no matter what, even if best result not achived

		log.debug("Currently " + idlePoolSize + " idle servers in pool ID " + poolId);

		// A fresh parameter object picks up any values persisted since the last run.
		poolParameters = new FitnessPoolParameters(persistedProperties);
		/******************************************************************
		 * perform a depth-first traversal to the next best config change.
		 ******************************************************************
		 */
		Traversal traversal = setupTraversal(clusterCollection, poolParameters, idlePoolSize);

		/******************************************************************
		 * find the result based on the search.
		 ******************************************************************
		 */
		tnBestNode = findBestNode(traversal, searchEndTime);
		
		return getResults(tnBestNode, clusterCollection);
	}
	
   public double calculateClusterFitness(int serversAddedToCluster, int netServersAddedToIdlePool,
                                      OptimalCluster clusterParameters )
   throws ResourceBrokerException
   {
   		// Requires an earlier optimizeResource, which creates the evaluator.
   		if (fitnessEval==null) throw new ResourceBrokerException(ErrorCode.unexpectedResourceBrokerError,"missing fitnessEvaluator object.");

		try {
			return fitnessEval.calculateClusterFitness( serversAddedToCluster,  netServersAddedToIdlePool,
                clusterParameters);
		} catch (MissingFitnessPoolParameter mfpp) {
			// Wraps the evaluator's missing-parameter exception so that callers only handle
			// ResourceBrokerException.
			throw new ResourceBrokerException(ErrorCode.unexpectedResourceBrokerError,mfpp);
		}
	}
   public double getBestNodeFitness() 
   throws ResourceBrokerException
   {
		if (tnBestNode==null) throw new ResourceBrokerException(ErrorCode.unexpectedResourceBrokerError,"missing bestNode object.");
		
		// Rescores the node with the evaluator from the latest run instead of returning a stored
		// value.
		return fitnessEval.calculateFitness(tnBestNode);
	}
		
	public double getStartingNodeFitness()
	throws ResourceBrokerException
	{
		if (tnStartingNode==null) throw new ResourceBrokerException(ErrorCode.unexpectedResourceBrokerError,"missing startingNode object.");

		return fitnessEval.calculateFitness(tnStartingNode);
	}
 

	/**
	 * Reads from the parameters of the latest run, or from the constructor's instance before any
	 * run; a value set since then shows only after the next optimizeResource.
	 */
	public final double getConfigChangeFirstIncrement() {
		return poolParameters.getConfigChangeFirstIncrement();
	}
	
	public final double getConfigChangeSubsequentIncrements() {
		return poolParameters.getConfigChangeSubsequentIncrements();
	}

	public final double getFitnessCurveAtOneHighPriority() {
		return poolParameters.getFitnessCurveAtOneHighPriority();
	}
	
	public final double getFitnessCurveAtOneLowPriority() {
		return poolParameters.getFitnessCurveAtOneLowPriority();
	}
	
	public final double getFitnessCurveAtZeroHighPriority() {
		return poolParameters.getFitnessCurveAtZeroHighPriority();
	}
	
	public final double getFitnessCurveAtZeroLowPriority() {
		return poolParameters.getFitnessCurveAtZeroLowPriority();
	}
	
	public final double getFitnessCurveMax() {
		return poolParameters.getFitnessCurveMax();
	}
	
	public final double getFitnessCurveTargetCPU() {
		return poolParameters.getFitnessCurveTargetCPU();
	}

	public final double getFitnessCurveTargetPlateauWidth() {
		return poolParameters.getFitnessCurveTargetPlateauWidth();
	}

	public final double getIdleFactor() {
		return poolParameters.getIdleFactor();
	}

   /**
    * @return Returns the target number of idle servers.
    */
   public final double getTargetIdleServers() {
      return poolParameters.getTargetIdleServers();
   }
	
   /**
    * @return Returns the IDs of the clusters of the last optimization.
    */
   public final int[] getClusterIds() {
      // Walks the same collection that optimizeResource iterated, so index i matches the i-th
      // returned delta.
      int[] clusterIds = new int[currentClusters.size()];
      Iterator iter = currentClusters.iterator();
      int i = 0;
      while (iter.hasNext()) {
         OptimalCluster optimalCluster = (OptimalCluster) iter.next();
         clusterIds[i] = optimalCluster.getClusterId();
         i++;
      }
      return clusterIds;
   }
   
   /**
    * Must be obtained from the persisted properties storage.
    * 
    * @return
    */
	public long getMaxSearchTime() {
		// Falls back to two minutes if the value is absent, not numeric or the lookup throws.
		return persistedProperties.fetchLong(PROPERTY_MAX_SEARCH_TIME,DEFAULT_MAX_SEARCH_TIME_MSEC);
	}


	public final double getOptimizationBypassThreshold() {
		// Returns -1.0 when the value is absent or not parseable as a double.
		return persistedProperties.fetchDouble(PROPERTY_OPTIMIZATION_BYPASS_THRESHOLD, -1.0);
	}
	 
	public final boolean getOptimizationUsePredicted() {
		// Only a stored value equal to "true", ignoring case, gives true; any other stored value
		// gives false, and an absent one falls back to false.
		return persistedProperties.fetchBoolean(PROPERTY_OPTIMIZATION_USE_PREDICTED, false);
	}


	// setter methods - persisted in the DCM
	public final void setConfigChangeFirstIncrement(double value) 
		throws ResourceBrokerException
	{
		// Written under the pool object only; the fetch methods check the pool before the root, so
		// this value shadows any root-level one.
		persistedProperties.persist("fitness-configChangeFirstIncrement",value);
	}
	
	public final void setConfigChangeSubsequentIncrements(double value)
		throws ResourceBrokerException
	{
		persistedProperties.persist("fitness-configChangeSubsequentIncrements",value);		
	}

	public final void setFitnessCurveAtOneHighPriority(double value) 
	throws ResourceBrokerException
	{
		persistedProperties.persist("fitness-curveAtOne-highPriority",value);
	}
	
	public final void setFitnessCurveAtOneLowPriority(double value)
	throws ResourceBrokerException
	{
		persistedProperties.persist("fitness-curveAtOne-lowPriority",value);
	}
	
	public final void setFitnessCurveAtZeroHighPriority(double value)
	throws ResourceBrokerException
	{
		persistedProperties.persist("fitness-curveAtZero-highPriority",value);
	}
	
	public final void setFitnessCurveAtZeroLowPriority(double value)
	throws ResourceBrokerException
	{
		persistedProperties.persist("fitness-curveAtZero-lowPriority",value);
	}
	
	public final void setFitnessCurveTargetCPU(double value)
	throws ResourceBrokerException
	{
		persistedProperties.persist("fitness-curveTargetCPU",value);
	}

	public final void setFitnessCurveTargetPlateauWidth(double value)
		throws ResourceBrokerException
	{
		persistedProperties.persist("fitness-curveTargetPlateauWidth",value);
	}

	public final void setIdleFactor(double value)
		throws ResourceBrokerException
	{
		persistedProperties.persist("fitness-idleFactor",value);
	}

	public final void setMaxSearchTime(long value)
		throws ResourceBrokerException
	{
		// Stored as a decimal long string; getMaxSearchTime reads it again at the start of the
		// next optimizeResource.
		persistedProperties.persist(PROPERTY_MAX_SEARCH_TIME, value);
	}

	   public final void setOptimizationBypassThreshold(double value)
		   throws ResourceBrokerException
	   {
		  persistedProperties.persist(PROPERTY_OPTIMIZATION_BYPASS_THRESHOLD, value);
	   }

	public final void setOptimizationUsePredicted(boolean enable)
		throws ResourceBrokerException
   {
		// String.valueOf writes "true" or "false", which fetchBoolean's case-insensitive
		// comparison reads back correctly.
		persistedProperties.persist(PROPERTY_OPTIMIZATION_USE_PREDICTED, enable);
	}
	   

	/**
	 * @param value
	 * @throws ResourceBrokerException
	 */
	public final void setTargetIdleServers(double value) 
		throws ResourceBrokerException
   {
		// Stored with String.valueOf on a double, so whole numbers are written with a ".0" suffix.
		persistedProperties.persist("fitness-targetIdleServers", value);
	}
	   
}
