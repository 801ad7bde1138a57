package com.quasavio.kanaha.resourcebroker.optimizer.prune;

import com.quasavio.kanaha.resourcebroker.optimizer.searchspace.ConfigNode;
import com.quasavio.kanaha.resourcebroker.optimizer.searchspace.NetInfrastructureChange;
import com.quasavio.kanaha.resourcebroker.optimizer.searchspace.NetInfrastructureChangeItem;
import com.quasavio.kanaha.resourcebroker.optimizer.searchspace.TreeNode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The Hysteresis Pruning Technique class adjusts the weight of an action that falls
 * within pre-defined bounds and prunes nodes whose changes exceed the allowed variance.
 *
 */

public class HysteresisPrune implements PruningTechnique{

   public static final String IBM_COPYRIGHT = 
   	  "Licensed Materials - Property of Example Corp"+//$NON-NLS-1$
   	  "\n5724-F75"+//$NON-NLS-1$
	  "\n(C) Copyright Example Corp.  2003"+//$NON-NLS-1$
	  "\nAll Rights Reserved"+//$NON-NLS-1$
	  "\nUS Government Users Restricted Rights -"+//$NON-NLS-1$
	  "Use, duplication or \ndisclosure restricted by GSA ADP Schedule"+//$NON-NLS-1$
	  " Contract with Example Corp.";//$NON-NLS-1$

	/**
	 * Positive changes below addThreshold are raised. Negative changes above removeThreshold are
	 * lowered, so removeThreshold is compared as a value below zero.
	 */
	private double addThreshold;
	private double removeThreshold;
	private int variance;
	
	/**
	 * Constructor for the Hysteresis Pruning technique this initializes the 
	 * Hysteresis pruning technique
	 * 
	 * @param newAddThreshold
	 * @param newRemoveThreshold
	 * @param newVariance
	 */
	public HysteresisPrune(double newAddThreshold, double newRemoveThreshold, int newVariance ) {
		this.addThreshold = newAddThreshold;
		this.removeThreshold = newRemoveThreshold;
		this.variance = newVariance;
	}
    /**
    *  Raises small server changes to the rounded thresholds and prunes any node in
    *  which a cluster change lies outside the allowed variance.
    */
	public ArrayList pruneBranches(ArrayList possibleNodes, TreeNode startNode) {

		ArrayList filteredList = new ArrayList();
		
        for (int iIdx = 0; iIdx < possibleNodes.size(); iIdx ++) {
            TreeNode tn = (TreeNode) possibleNodes.get(iIdx);

        	if(tn instanceof ConfigNode) {
                // Iterate over all the changes and check the server change of each cluster
                ConfigNode cn = (ConfigNode) tn;
                boolean bPrune = false;
                // Adjustments are written into this node's own net change items. They stay on the
                // node even if it is pruned later in this loop.
                NetInfrastructureChange nets = cn.getNetInfrastructureChange();
            
    	        java.util.Collection changeList = nets.getClusterList();   	
    	        Iterator netChangeItemIterator = changeList.iterator();
                while (netChangeItemIterator.hasNext()) {	     
                	// Get a infrastructure item that represents the change to the cluster
                	NetInfrastructureChangeItem cc = (NetInfrastructureChangeItem) netChangeItemIterator.next(); 
                	
					// If the change lies between zero and the threshold, set it to the
	                // rounded threshold unless that rounds to 0.
					if(cc.getServersChanged(0) > 0 && cc.getServersChanged(0) < addThreshold) {
		               // For example, addThreshold 2.6 rounds to 3, so a change of 1 or 2 becomes
		               // 3. With addThreshold 0.4 the rounded value is 0 and the change is left as
		               // it is.
		               int iPassThreshold = (int) Math.round(addThreshold);
		               if (iPassThreshold != 0) cc.setServersChanged(0, iPassThreshold) ;
		            } else if (cc.getServersChanged(0) < 0 && cc.getServersChanged(0) > removeThreshold) {
	               // Math.round rounds half toward positive infinity, so -2.5 gives -2 and -2.6
	               // gives -3. With -2.6, a change of -1 or -2 becomes -3.
	               int iPassThreshold  = (int) Math.round(removeThreshold);
	               if (iPassThreshold != 0) cc.setServersChanged(0, iPassThreshold) ;	 
				   
				    } // end if change warrants adjustment
                
                    // Prune when the change lies outside the allowed variance
                    if ((cc.getServersChanged(0) > variance) || (cc.getServersChanged(0) < (0 - variance))) {
                    	// The variance check runs after the adjustment. With addThreshold 2.6 and
                    	// variance 2, a change of 1 is raised to 3 and the node is pruned.
                    	bPrune = true;
                    	// Clusters after this one in the same node are neither adjusted nor
                    	// checked.
                    	break;
                    } // end if variance check
                    
                } // end while for NetInfrastructureChangeItem
                
                // Do we need to perform pruning?
                if (bPrune == false) {
                    filteredList.add(tn);
                }// end if check no need to prune
            } else {
                // Nodes that are not ConfigNodes are kept without adjustment.
                filteredList.add(tn);
            }// end if check treenode instanceof is correct.
              
        } // end for
        return filteredList;
		
	}

    /**
     * Never prunes the node.
     */
	public boolean pruneNode(TreeNode evalNode, TreeNode startNode) {
		// Adjustment and the variance limit happen only in pruneBranches, so this method always
		// returns false.
		return false;
	}
}
