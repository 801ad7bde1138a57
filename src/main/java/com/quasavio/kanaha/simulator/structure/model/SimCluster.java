package com.quasavio.kanaha.simulator.structure.model;

import com.quasavio.kanaha.simulator.traffic.LoadObject;

/**
 * Cluster Peer abstraction
 */
public class SimCluster extends SimPeer {
	
  public static final String IBM_COPYRIGHT = 
			"Licensed Materials - Property of Example Vendor\n"+
       "5724-F75\n"+
       "(C) Copyright Example Vendor  2003\n"+
       "All Rights Reserved\n"+
       "US Government Users Restricted Rights -"+
       "Use, duplication or \n"+
       "disclosure restricted by GSA ADP "+
       "Schedule Contract with Example Vendor.";
    
	/**
	 * This stays null until setLoadObject is called.
	 */
	private LoadObject loadObj = null;
	
	/**
	 * create a simulator cluster set.
	 * 
	 * @param id, long Id
	 */
	public SimCluster(long id) {
		// SimulatorModel passes the DCM cluster id here, and it looks clusters up by that same id.
		super(id);
	}

    /**
     * Set the load object of this cluster.
     * 
     * @param newLoadObject, LoadObject
     */
    public void setLoadObject(LoadObject newLoadObject) {
        loadObj = newLoadObject;
    }

    /**
     * Get the load object of this cluster.
     * 
     * @return LoadObject
     */
    public LoadObject getLoadObject() {
        return loadObj;
    }

}
