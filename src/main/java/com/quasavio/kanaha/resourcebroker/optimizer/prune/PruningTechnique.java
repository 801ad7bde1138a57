package com.quasavio.kanaha.resourcebroker.optimizer.prune;

import com.quasavio.kanaha.resourcebroker.optimizer.searchspace.TreeNode;

import java.util.ArrayList;

/**
 * The pruning class provides the mechanism by which the underlying implementations
 * will prune the search tree.
 * Implementations return a new list in input order and never remove items from
 * possibleNodes. pruneNode returns true when the node should be dropped.
 */

public interface PruningTechnique {

   public static final String IBM_COPYRIGHT = 
   	  "Licensed Materials - Property of Example Corp"+//$NON-NLS-1$
   	  "\n5724-F75"+//$NON-NLS-1$
	  "\n(C) Copyright Example Corp.  2003"+//$NON-NLS-1$
	  "\nAll Rights Reserved"+//$NON-NLS-1$
	  "\nUS Government Users Restricted Rights -"+//$NON-NLS-1$
	  "Use, duplication or \ndisclosure restricted by GSA ADP Schedule"+//$NON-NLS-1$
	  " Contract with Example Corp.";//$NON-NLS-1$
    
    /**
     * Defines the interface that pruning classes will implement
     * @param possibleNodes
     * @param startNode
     * @return ArrayList containing the nodes that are kept
     */
    public ArrayList pruneBranches(ArrayList possibleNodes, TreeNode startNode) ;
    
    /**
     * The pruneNode method contains the logic to prune a single node.
     * @param evalNode
     * @param startNode
     * @return boolean that indicates whether pruning should occur of the node
     */
    public boolean pruneNode(TreeNode evalNode, TreeNode startNode) ;
}
