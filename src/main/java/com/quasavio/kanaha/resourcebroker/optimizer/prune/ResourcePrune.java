package com.quasavio.kanaha.resourcebroker.optimizer.prune;

import com.quasavio.kanaha.resourcebroker.optimizer.searchspace.ConfigNode;
import com.quasavio.kanaha.resourcebroker.optimizer.searchspace.NetInfrastructureChange;
import com.quasavio.kanaha.resourcebroker.optimizer.searchspace.NetInfrastructureChangeItem;
import com.quasavio.kanaha.resourcebroker.optimizer.searchspace.TreeNode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The Resource Pruning Technique class prunes any node whose total server changes
 * exceed the number of idle servers.
 *
 */

public class ResourcePrune implements PruningTechnique{

   public static final String IBM_COPYRIGHT = 
   	  "Licensed Materials - Property of Example Corp"+//$NON-NLS-1$
   	  "\n5724-F75"+//$NON-NLS-1$
	  "\n(C) Copyright Example Corp.  2003"+//$NON-NLS-1$
	  "\nAll Rights Reserved"+//$NON-NLS-1$
	  "\nUS Government Users Restricted Rights -"+//$NON-NLS-1$
	  "Use, duplication or \ndisclosure restricted by GSA ADP Schedule"+//$NON-NLS-1$
	  " Contract with Example Corp.";//$NON-NLS-1$


	
	/**
	 * Upper limit on the summed server change of a single node.
	 */
	private int idleServers;
    /**
     * Constructor method for the pruning technique.
     */
    public ResourcePrune(int newIdleServers) {
    	this.idleServers = newIdleServers;
    }
    /**
     *  Will allow branches up to the number of idle servers.
     */
    public ArrayList pruneBranches(ArrayList possibleNodes, TreeNode startNode) {
        // A new list in input order. possibleNodes itself is never modified.
        ArrayList filteredList = new ArrayList();
        // Get the ArrayList of possibleNodes and check them
        for (int iIdx = 0; iIdx < possibleNodes.size(); iIdx ++) {
            TreeNode tn = (TreeNode) possibleNodes.get(iIdx);
            
        	if(tn instanceof ConfigNode) {
	            // Sum the server changes over all clusters of the node
	            ConfigNode cn = (ConfigNode) tn;
	            // The sum is net, so additions and removals cancel. For example, +3 and -2 give 1,
	            // which passes when idleServers is 1. A node that only removes servers sums to at
	            // most 0 and passes whenever idleServers is 0 or more.
	            int iTotalAdd = 0;
	          //Get NetInfrastructureChange from the ConfigNode (cn)
                NetInfrastructureChange nets = cn.getNetInfrastructureChange();

    	        java.util.Collection changeCol = nets.getClusterList();
    	        Iterator netChangeItemIterator = changeCol.iterator();
                while (netChangeItemIterator.hasNext()) {
                	// Get a infrastructure item that represents the change to the cluster
                	NetInfrastructureChangeItem cc = (NetInfrastructureChangeItem) netChangeItemIterator.next();
                	iTotalAdd = iTotalAdd + cc.getServersChanged(0);
 
                }// end while for NetInfrastructureChangeItem
                
                // Do we need to perform pruning?
                if (iTotalAdd <= this.idleServers) {
                	// The changes fit within the idle servers
                	filteredList.add(tn);                    
                }// end if check no need to prune
        	} else {
                // Nodes that are not ConfigNodes are kept without any check.
                filteredList.add(tn);

        	}// end if check that TreeNode Is the correct instance for pruning
        } // end for
        return filteredList;
	}    
	
    /**
     * Never prunes the node.
     */	
	public boolean pruneNode(TreeNode evalNode, TreeNode startNode) {
		// The idle-server limit is applied only in pruneBranches, so this method always returns
		// false.
		return false;
	}

}
