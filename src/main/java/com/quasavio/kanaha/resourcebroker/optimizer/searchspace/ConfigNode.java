/*
 * Holds one configuration in the search tree: the per-cluster server changes built up so far plus
 * a fitness value. The constructor takes a parent's NetInfrastructureChange and one
 * InfrastructureChange, and merges that change into the per-cluster deltas. Equality and hashing
 * depend only on the net change, so nodes reached by different paths compare as the same
 * configuration.
 */
package com.quasavio.kanaha.resourcebroker.optimizer.searchspace;

import org.apache.log4j.Logger;

public class ConfigNode implements TreeNode {
	
	public static final String IBM_COPYRIGHT = "Licensed Materials - Property of Acme Systems\n5724-F75\n(C) Copyright Acme Systems  2003\nAll Rights Reserved\nUS Government Users Restricted Rights -Use, duplication or \ndisclosure restricted by GSA ADP Schedule Contract with Acme Systems.";

	private static Logger log = Logger.getLogger(ConfigNode.class.getName());

    	private NetInfrastructureChange nets;
	/**
	 * Arrival cost given to the constructor, returned as the fitness value.
	 */
	private double arvlCost;
	private InfrastructureChange lastChange;
	
	public ConfigNode(NetInfrastructureChange newNets, 
			  InfrastructureChange newChange,
			  double newArvlCost){
		
		setFitnessValue(newArvlCost);
		lastChange = newChange;
		// With no set given, an empty one is made; otherwise the node works on the result of
		// clone() rather than on newNets itself.
		if (newNets == null) {
			nets = new NetInfrastructureChange(null);
		} else {
			nets = (NetInfrastructureChange)newNets.clone();
		}

		// A null change leaves the node holding just the copied set.
		if (newChange == null) {
			return;
		}

		NetInfrastructureChangeItem cc = nets.getNetInfrastructureChangeItem(
			                                 newChange.getClusterid());
		if (cc == null) {
			int[] iSvrChng = new int[1];
			iSvrChng[0] = newChange.getDeltaServer();
			// if we have a brand new cluster, get it
			// started with the right number of servers
			// added or subtracted
			cc = new NetInfrastructureChangeItem(
				  newChange.getClusterid(), iSvrChng);
			nets.setNetInfrastructureChangeItem(cc);
		} else {
			// otherwise just increment/decrement the 
			// existing cluster.
			int iDelta = cc.getServersChanged(0) +
				  newChange.getDeltaServer();
			// Deltas that cancel drop the cluster entry: an existing +2 with a change of -2 gives
			// 0 and removes it, so the node equals one that never touched that cluster.
			if (iDelta == 0) {
				nets.getClusterList().remove(cc);
			} else {
				cc.setServersChanged(0, iDelta);
			}
		}
	}
	
	
	public double getFitnessValue(){
		return arvlCost;
	}

	public void setFitnessValue(double newArvlCost){
		arvlCost = newArvlCost;
	}

	/**
	 * Fitness is left out of hashCode and equals, so two nodes with the same net change but
	 * different costs are equal.
	 */
	public int hashCode() {
		if (nets == null) {
			return 0;
		} else {
			return nets.hashCode();
		}
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof ConfigNode)) {
			return false;
		}
		ConfigNode cn = (ConfigNode)obj;
		return cn.nets.equals(nets);
	}

	public InfrastructureChange getLastChange() {
		return lastChange;
	}

    public NetInfrastructureChange getNetInfrastructureChange() {
		return nets;
    }
	
	public void dump(){
	    log.debug("*****");
	    log.debug("Arrival cost is: " + String.valueOf(arvlCost));
	    log.debug(nets.toString());
	    log.debug("*****");
	}

    public String toString(){
		StringBuffer buf = new StringBuffer();
		buf.append("Fitness value=" + arvlCost + "\n");
		buf.append(nets.toString());
		return buf.toString();
	}
}
