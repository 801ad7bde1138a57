package com.quasavio.kanaha.resourcebroker.optimizer.fitnessfunction;

import com.quasavio.kanaha.resourcebroker.optimizer.OptimalCluster;
import com.quasavio.kanaha.resourcebroker.optimizer.searchspace.TreeNode;

/**
 * Scores candidate nodes of the optimizer's search tree. In FitnessEvaluatorBean a node's fitness
 * is the sum of per-cluster fitness minus a change threshold, so higher is better and
 * compareFitness returns +1 when the first node scores higher.
 */
public interface FitnessEvaluator {
	static final String IBM_COPYRIGHT =
	    "Licensed Materials - Property of IBM\n" +
	    "5724-F75\n" +
	    "(C) Copyright IBM Corp.  2003\n" +
	    "All Rights Reserved\n" +
	    "US Government Users Restricted Rights -Use, duplication or \n" +
	    "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";


	/**
	 * Calculates the fitness value of the given node, i.e. how "good" or "bad" its configuration is.
	 */
	double calculateFitness(TreeNode node);

	/**
	 * Calculates the fitness of the starting node of the search tree, before any changes are applied.
	 */
	double getStartingNodeFitness();


	/**
	 * Compares the fitness values of two tree nodes.
	 *
	 * @param that
	 * @param other
	 * @return -1 if the fitness value of the first node is lower than the other's, +1 if
	 * it is higher, and 0 if they have the same fitness value
	 */
	int compareFitness(TreeNode that, TreeNode other);

	/**
	 * Calculates the fitness contribution of a single cluster for the given server changes.
	 */
	double calculateClusterFitness(int serversAddedToCluster, int netServersAddedToIdlePool, OptimalCluster oc) throws MissingFitnessPoolParameter;

}
