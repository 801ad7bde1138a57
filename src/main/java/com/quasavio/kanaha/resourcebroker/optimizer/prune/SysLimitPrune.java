/*
 * Filters candidate nodes of the search tree against per-cluster server limits and a count of idle
 * servers. Both methods run the same test on a ConfigNode's net change. Each cluster's server
 * delta must lie within the SysLimitItem stored for that cluster with server class 0, and the
 * deltas summed over all clusters must not exceed idleServers. pruneBranches returns the nodes of
 * a list that pass, while pruneNode judges one node and returns true when it should be dropped.
 */
package com.quasavio.kanaha.resourcebroker.optimizer.prune;

import com.quasavio.kanaha.resourcebroker.optimizer.searchspace.ConfigNode;
import com.quasavio.kanaha.resourcebroker.optimizer.searchspace.NetInfrastructureChange;
import com.quasavio.kanaha.resourcebroker.optimizer.searchspace.NetInfrastructureChangeItem;
import com.quasavio.kanaha.resourcebroker.optimizer.searchspace.TreeNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SysLimitPrune implements PruningTechnique {

	public static final String IBM_COPYRIGHT = "Licensed Materials - Property of Acme Systems\n5724-F75\n(C) Copyright Acme Systems  2003\nAll Rights Reserved\nUS Government Users Restricted Rights -Use, duplication or \ndisclosure restricted by GSA ADP Schedule Contract with Acme Systems.";

	//System limits, keyed by cluster and server class.
	private HashMap hmLimits;
	/**
	 * Servers free to hand out; the summed deltas of a node may not exceed this.
	 */
	private int idleServers;

	/**	Loads up the data elements necessary to perform pruning.
	*/
	public SysLimitPrune(HashMap newLimits, int newIdleServers) {
		// The map is kept as given, so later changes by the caller show up here; a null map turns
		// off the min/max test and leaves only the idle-server test.
		hmLimits = newLimits;
		idleServers = newIdleServers;
	}

	public ArrayList pruneBranches(ArrayList possibleNodes, TreeNode startNode){
		ArrayList filteredList = new ArrayList();
		ConfigNode cn = null;
		NetInfrastructureChangeItem cc = null;
		TreeNode tn;
		
		for (int iIdx=0; iIdx<possibleNodes.size(); iIdx++){
			tn = (TreeNode)possibleNodes.get(iIdx);
			// Nodes of any other type are kept without any check.
			if ((tn instanceof ConfigNode)) {
				cn = (ConfigNode)tn;
				NetInfrastructureChange nets = cn.getNetInfrastructureChange();

				boolean bPrune = false;
				int iTotalAdd = 0;

				// make sure that we haven't exceeded sys limits (min/max)
				Iterator netChangeItemIterator = nets.getClusterList().iterator();
				while (netChangeItemIterator.hasNext()) {
					cc = (NetInfrastructureChangeItem)netChangeItemIterator.next();
					if (hmLimits != null) {
						// Only server class 0 is looked up, and the lookup works because
						// SysLimitKey's equals and hashCode match on cluster id and class.
						SysLimitItem sli = (SysLimitItem)hmLimits.get(new SysLimitKey(cc.getClusterId(), 0));
						if (sli != null && 
								(sli.getMaxServers() < cc.getServersChanged(0) 
								|| sli.getMinServers() > cc.getServersChanged(0))) {
							// With max 3 and min -2, a delta of 4 or -3 prunes the node; a cluster
							// with no map entry is never limited.
							bPrune = true;
							break;
						}
					}
					// Removals are negative deltas and offset additions: +3 on one cluster and -1
					// on another sum to 2, which passes with two idle servers.
					iTotalAdd += cc.getServersChanged(0);
				}
				// don't proceed if we need to add more than we have
				if (bPrune || iTotalAdd > idleServers)
					continue;
			}
			filteredList.add(tn);
		}
		return filteredList;
	}

	/**
	 * Same test as pruneBranches, applied to a single node; a non-ConfigNode returns false, so it
	 * is never pruned.
	 */
	public boolean pruneNode(TreeNode evalNode, TreeNode startNode){
		ConfigNode cn = null;
		NetInfrastructureChangeItem cc = null;
		TreeNode tn = evalNode;
		
		
		if (!(tn instanceof ConfigNode)) {
			return false;
		}
	
		cn = (ConfigNode)tn;
		NetInfrastructureChange nets = cn.getNetInfrastructureChange();

		boolean bPrune = false;
		int iTotalAdd = 0;

		// make sure that we haven't exceeded sys limits (min/max)
		Iterator netChangeItemIterator = nets.getClusterList().iterator();
		while (netChangeItemIterator.hasNext()) {
			cc = (NetInfrastructureChangeItem)netChangeItemIterator.next();
			if (hmLimits != null) {
				SysLimitItem sli = (SysLimitItem)hmLimits.get(new SysLimitKey(cc.getClusterId(), 0));
				if (sli != null && 
					(sli.getMaxServers() < cc.getServersChanged(0) 
					|| sli.getMinServers() > cc.getServersChanged(0))) {
					bPrune = true;
					break;
				}
			}
			iTotalAdd += cc.getServersChanged(0);
		}
		// don't proceed if we need to add more than we have
		if (bPrune || iTotalAdd > idleServers)
			return true;
		return false;
	}
}
