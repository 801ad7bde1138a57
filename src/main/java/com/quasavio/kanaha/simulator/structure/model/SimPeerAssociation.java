package com.quasavio.kanaha.simulator.structure.model;

import com.quasavio.kanaha.datacentermodel.DcmObject;

/**
 * SimPeerAssociation class manages the relationships between Application, Cluster, LoadBalancer, and Server.
 */
public class SimPeerAssociation {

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
	 * This is the lookup key. For applications, clusters and servers it equals the DCM object's
	 * id. For load balancers it holds the cluster id, so the balancer's own id must come from
	 * getDCMObject.
	 */
	private long id;
	private DcmObject dcmobj;
	private SimPeer peerobj;
	
	/**
	 * SimPeerAssociation Constructor
	 * @param nid, long node Id
	 * @param nDcmObject, DcmObject
	 * @param nPeerObject, SimPeer
	 */
	public SimPeerAssociation(long nid,DcmObject nDcmObject,SimPeer nPeerObject) {
		id = nid;
    dcmobj = nDcmObject;
    peerobj = nPeerObject;
	}
	
	/**
	 * @return the long id
	 */
	public long getId() {
		return id;
	}

  /**
   * @return the DcmObject
   */
  public DcmObject getDCMObject() {
    return dcmobj;
  }

  /**
   * @return the SimPeer
   */
  public SimPeer getPeerObject() {
    return peerobj;
  }


}
