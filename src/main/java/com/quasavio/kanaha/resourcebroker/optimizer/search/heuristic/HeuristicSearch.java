package com.quasavio.kanaha.resourcebroker.optimizer.search.heuristic;

import com.quasavio.kanaha.resourcebroker.optimizer.searchspace.TreeNode;

import java.util.ArrayList;

/**
 * Search strategy contract: scores a node and filters a list of candidate nodes.
 */
public interface HeuristicSearch {
	
	public static final String IBM_COPYRIGHT = "Licensed Materials - Property of Acme Systems\n5724-F75\n(C) Copyright Acme Systems  2003\nAll Rights Reserved\nUS Government Users Restricted Rights -Use, duplication or \ndisclosure restricted by GSA ADP Schedule Contract with Acme Systems.";

	/**	This method computes and returns a numerical goodness value for the node
	 * denoting how good this possible path is.
	*/
	public double getFitnessValue(TreeNode evalNode);

	/**	This method will call the necessary logic to take a list of possible
	 * 	options, and return a pruned list based on the heuristic rules.
	 */
	public ArrayList pruneUnnecessaryBranches(ArrayList possibleNodes,TreeNode startNode);
}
