/*
 * Runs each candidate node through an ordered list of PruningTechnique objects and keeps only the
 * nodes that none of them rejects.
 */
package com.quasavio.kanaha.resourcebroker.optimizer.search.heuristic;

import com.quasavio.kanaha.resourcebroker.optimizer.prune.PruningTechnique;
import com.quasavio.kanaha.resourcebroker.optimizer.searchspace.TreeNode;

import java.util.ArrayList;

public class HeuristicSearchBean implements HeuristicSearch {
	
	public static final String IBM_COPYRIGHT = "Licensed Materials - Property of Acme Systems\n5724-F75\n(C) Copyright Acme Systems  2003\nAll Rights Reserved\nUS Government Users Restricted Rights -Use, duplication or \ndisclosure restricted by GSA ADP Schedule Contract with Acme Systems.";
	
	//List of pruning algorithms.
	private ArrayList pruneTechs;	
	
	/**
	 * Stores the caller's list itself, so addPrune also appends to that list.
	 */
	public HeuristicSearchBean(ArrayList pruneList){
		pruneTechs = pruneList;
	}
	
	public void addPrune(PruningTechnique prune) {
		pruneTechs.add(prune);
	}

	public HeuristicSearchBean(){
		pruneTechs = new ArrayList();
	}
	
	public double getFitnessValue(TreeNode evalNode) {
		throw new UnsupportedOperationException("Method getFitnessValue() not yet implemented.");
	}

	public ArrayList pruneUnnecessaryBranches(ArrayList possibleNodes,TreeNode startNode){
			
		ArrayList prunedList = new ArrayList();

		for (int iPoss=0; iPoss<possibleNodes.size(); iPoss++) {
			TreeNode tn = (TreeNode)(possibleNodes.get(iPoss));
			// iIdx outlives the loop and equals pruneTechs.size() only when no technique broke
			// out, which is the keep test below; with no techniques every node is kept.
			int iIdx = 0;
			for (iIdx=0; iIdx<pruneTechs.size(); iIdx++) {
				PruningTechnique pt = (PruningTechnique)(pruneTechs.get(iIdx));
				// The first technique that returns true ends the checks, so later techniques are
				// not asked about that node.
				if (pt.pruneNode(tn, startNode)) {
					break;
				}
			}
			// no technique pruned the node, so save it
			if (iIdx>=pruneTechs.size())
				prunedList.add(tn);
		}
		return prunedList;
	}
}
