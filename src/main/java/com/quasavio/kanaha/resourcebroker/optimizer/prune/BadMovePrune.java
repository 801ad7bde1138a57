package com.quasavio.kanaha.resourcebroker.optimizer.prune;

import com.quasavio.kanaha.resourcebroker.optimizer.searchspace.InfrastructureChange;
import com.quasavio.kanaha.resourcebroker.optimizer.searchspace.TreeNode;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The Bad Move Pruning Technique class is meant to prune nodes whose last change is a
 * bad move. At present every node is passed along unchanged.
 *
 */

public class BadMovePrune implements PruningTechnique{

   public static final String IBM_COPYRIGHT = 
   	  "Licensed Materials - Property of Example Corp"+//$NON-NLS-1$
   	  "\n5724-F75"+//$NON-NLS-1$
	  "\n(C) Copyright Example Corp.  2003"+//$NON-NLS-1$
	  "\nAll Rights Reserved"+//$NON-NLS-1$
	  "\nUS Government Users Restricted Rights -"+//$NON-NLS-1$
	  "Use, duplication or \ndisclosure restricted by GSA ADP Schedule"+//$NON-NLS-1$
	  " Contract with Example Corp.";//$NON-NLS-1$

    /**
     * May be null. Both pruning methods treat a null and a non-null list the same way.
     */
    private HashMap badMoveList;
    private boolean pruneBadMove;


    /**
     * Creation parameters for the pruning technique. The boolean indicates
     * whether pruning should occur or not.
     * 
     * @param newBadMoveList
     * @param newPruneBadMove
     */
    public BadMovePrune(HashMap newBadMoveList, boolean newPruneBadMove) {
        this.badMoveList = newBadMoveList;
        this.pruneBadMove = newPruneBadMove;
    }
    /**
     *  Returns all of the possible nodes; none are pruned.
     */
    public ArrayList pruneBranches(ArrayList possibleNodes, TreeNode startNode) {
        // Whichever branch runs, every node is added in input order, so the result has the same
        // nodes as possibleNodes. An empty input gives an empty list, and a null input throws
        // NullPointerException.
        ArrayList filteredList = new ArrayList();
        
        // Get the ArrayList of possibleNodes and check them
        for (int iIdx = 0; iIdx < possibleNodes.size(); iIdx ++) {
            TreeNode tn = (TreeNode) possibleNodes.get(iIdx);

            // The last change may be null, for example on a node with no change yet. The null test
            // means no dereference happens here.
            InfrastructureChange lastChange = tn.getLastChange();

            // Can we validate pruning is required?
            if ((lastChange != null) && (this.badMoveList != null)) {
            	
            	// Pass along the tree node
            	filteredList.add(tn);
            
            } else {
            	// Add the node to the filtered list
            	filteredList.add(tn);
            } // end if check prune necessary
           
        } // end for
       
        return filteredList;
	}

    /**
     * Never prunes the node.
     */
	public boolean pruneNode(TreeNode evalNode, TreeNode startNode) {
        // Both branches return false, so this node is kept whether or not it has a last change.
        InfrastructureChange lastChange = evalNode.getLastChange();
        
        // Can we validate pruning is required?
        if ((lastChange != null) && (this.badMoveList != null)) {
        	
        	return false;
        	
        } else {
            return false;

        } // end if check prune necessary

	}

}
