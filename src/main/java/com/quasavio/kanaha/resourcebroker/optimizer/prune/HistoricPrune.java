package com.quasavio.kanaha.resourcebroker.optimizer.prune;

import com.quasavio.kanaha.resourcebroker.optimizer.searchspace.ConfigNode;
import com.quasavio.kanaha.resourcebroker.optimizer.searchspace.InfrastructureChange;
import com.quasavio.kanaha.resourcebroker.optimizer.searchspace.InfrastructureChangeItem;
import com.quasavio.kanaha.resourcebroker.optimizer.searchspace.NetInfrastructureChange;
import com.quasavio.kanaha.resourcebroker.optimizer.searchspace.NetInfrastructureChangeItem;
import com.quasavio.kanaha.resourcebroker.optimizer.searchspace.TreeNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * The Historic Pruning Technique class trims branches in the tree search that
 * perform the reverse action to moves that have previously been 
 * executed.
 *
 */

public class HistoricPrune implements PruningTechnique{

   public static final String IBM_COPYRIGHT = 
   	  "Licensed Materials - Property of Example Corp"+//$NON-NLS-1$
   	  "\n5724-F75"+//$NON-NLS-1$
	  "\n(C) Copyright Example Corp.  2003"+//$NON-NLS-1$
	  "\nAll Rights Reserved"+//$NON-NLS-1$
	  "\nUS Government Users Restricted Rights -"+//$NON-NLS-1$
	  "Use, duplication or \ndisclosure restricted by GSA ADP Schedule"+//$NON-NLS-1$
	  " Contract with Example Corp.";//$NON-NLS-1$


    /**
     * Constructor method for the pruning technique.
     */
    public HistoricPrune() {
    }
    /**
     *  If the branch is for the reverse operation of the last change then we
     *  should prune the branch as it isn't worth investigating.
     */
    public ArrayList pruneBranches(ArrayList possibleNodes, TreeNode startNode) {
        // A new list in input order. possibleNodes itself is never modified.
        ArrayList filteredList = new ArrayList();
        // Get the ArrayList of possibleNodes and check them
        for (int iIdx = 0; iIdx < possibleNodes.size(); iIdx ++) {
            TreeNode tn = (TreeNode) possibleNodes.get(iIdx);
            // Reset for each node so that a conflict found in one node does not carry over to the
            // next.
            boolean bConflict = false;
            // Get the last change associated with the current node in the Search Space
            InfrastructureChange lastChng = tn.getLastChange();
            
            // Can we validate pruning is required?
            if (lastChng != null) {
            	// This is only applicable for ConfigNodes
            	if(tn instanceof ConfigNode) {
		            // Compare each item of the last change with the node's net change
		            ConfigNode cn = (ConfigNode) tn;
		            
		            NetInfrastructureChange nets = cn.getNetInfrastructureChange();
		            Collection changeCol = lastChng.getInfrastructureChangeItem();
		            Iterator iter = changeCol.iterator();
		            while (iter.hasNext()){
		                // Extract the change item from the last change for the current node and compare that
		            	// to the net change item of the same cluster.
		                InfrastructureChangeItem changeItem = (InfrastructureChangeItem) iter.next();
		                // Does the net change contain the cluster of this change item?
		                NetInfrastructureChangeItem cc = nets.getNetInfrastructureChangeItem(changeItem.getClusterid());
		                // The test multiplies the net change by the last delta. For example, a net
		                // change of +2 against a delta of -1 gives -2, which is an opposite move.
		                // A zero on either side gives 0 and is never a conflict.
		                if (cc == null) {
		                    // No net change for this cluster counts as a conflict
		                    bConflict = true;
		                    // One conflict is enough to drop the node, so the remaining items are
		                    // not checked.
		                    break;
		                } else {
		                    // A change has been detected in this cluster, is it opposite? 
			                if (cc.getServersChanged(0) * changeItem.getDeltaServer() < 0) {
			                    // Yes -- Server change detected but it was the opposite
			                    // of what we last did.
			                    bConflict = true;
			                    break;
			                }
		                } // if (cc == null) {
		            }// end iteration over infrastructure items
		       } // Check the treenode containing the change is the correct instance
	            // Add the nodes with no conflicts
	            if (bConflict != true) {
	                filteredList.add(tn);
	                
	            }	         
			}else {
					// A node without a last change has nothing to reverse, so it is always kept.
					filteredList.add(tn);
	        }// end if check prune necessary
        } // end for
        return filteredList;
	}
	/**
	 * Applies the same test as pruneBranches to a single node and returns true to prune it. Keep
	 * both copies of this logic in step.
	 */
	public boolean pruneNode(TreeNode evalNode, TreeNode startNode) {
		boolean bConflict = false;
       
        // Get the TreeNode to check and extract the infrastructure change
		TreeNode tn = evalNode;
		
		// Get the last change associated with the current node in the Search Space
        InfrastructureChange lastChng = tn.getLastChange();
        
        // Can we validate pruning is required?
        if (lastChng != null) {
        	// This is only applicable for ConfigNodes
        	if(tn instanceof ConfigNode) {
	            // Compare each item of the last change with the node's net change
	            ConfigNode cn = (ConfigNode) tn;
	            
	            NetInfrastructureChange nets = cn.getNetInfrastructureChange();
	            Collection changeCol = lastChng.getInfrastructureChangeItem();
	            Iterator iter = changeCol.iterator();
	            while (iter.hasNext()){
	                // Extract the change item from the last change for the current node and compare that
	            	// to the net change item of the same cluster.
	                InfrastructureChangeItem changeItem = (InfrastructureChangeItem) iter.next();
	                // Does the net change contain the cluster of this change item?
	                NetInfrastructureChangeItem cc = nets.getNetInfrastructureChangeItem(changeItem.getClusterid());
	                if (cc == null) {
	                    // No net change for this cluster counts as a conflict
	                    bConflict = true;
	                    break;
	                } else {
	                    // A change has been detected in this cluster, is it opposite? 
		                if (cc.getServersChanged(0) * changeItem.getDeltaServer() < 0) {
		                    // Yes -- Server change detected but it was the opposite
		                    // of what we last did.
		                    bConflict = true;
		                    break;
		                }
	                } // if (cc == null) {
	            }// end iteration over infrastructure items
		} // Check the treenode containing the change is the correct instance
	        // Keep the node when there is no conflict
	        if (bConflict != true) {
	            return false;
	        } // end check no conflict             
        // Reached only after a conflict, which can only be found for a ConfigNode.
        return true;
        }
        // No last change means there is nothing to compare, so the node is kept.
        return false;	
	}// end pruneNode
}
