package com.quasavio.kanaha.resourcebroker.optimizer;

import com.quasavio.kanaha.resourcebroker.ResourceBrokerException;

import java.util.Collection;

/** 
 * Class PoolOptimizer.
 * 
 * This is the interface that receivers of the results from the depth first traversal heuristic
 * searcher and the fitness evaluator will access to obtain configuration increments, decrements
 * and other relavant information. It also defines getter functions for some of the
 * parameters used by the optimization.
 */

public interface PoolOptimizer {

public static final String IBM_COPYRIGHT =
		"Licensed Materials - Property of Example Vendor" + "\n" + 
          "5724-F75"+ "\n" + 
		"(C) Copyright Example Vendor  2003" + "\n" + 
          "All Rights Reserved" + "\n"+ 
          "US Government Users Restricted Rights -Use, duplication or " + "\n"+ 
          "disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

	// given an array of Servers-Managing-Clusters, return the delta servers.
	public double[] optimizeResource(Collection clusterCollection, int idlePoolSize);

	// Calculates the fitness of a cluster for the given changes, using the FitnessEvaluator
	// set up by the last call to optimizeResource().
	public double calculateClusterFitness(int serversAddedToCluster, int serversAddedToIdleServersPool, OptimalCluster clusterParameters)	
	throws ResourceBrokerException;	 


	// fitness values of the starting and best nodes of the last search
	public double getBestNodeFitness()
	throws ResourceBrokerException;
				
	/**
	 * Both fitness getters depend on the last optimizeResource() call. Implementations may throw
	 * ResourceBrokerException before one has run.
	 */
	public double getStartingNodeFitness()
	throws ResourceBrokerException;		
		


	// getter functions 
	public double getOptimizationBypassThreshold();	 
	
	/**
	 * In PoolOptimizerBean these getters read the persisted properties on every call. A value set
	 * through the bean therefore applies without building a new optimizer.
	 */
	public boolean getOptimizationUsePredicted();



}
