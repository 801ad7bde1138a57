/*
 * Builds a simulator-side mirror of the data center model. For each application not in maintenance
 * it walks the application's clusters, then each cluster's load balancers and servers, and pairs
 * each data center object with a fresh simulated peer in one of four lists. The lookup methods
 * scan these lists linearly by id or by server name. Once the lists are built, the model registers
 * itself with the shared Invocation instance as a ClusterChangeListener. Its add and remove
 * handlers change only the server list.
 */
package com.quasavio.kanaha.simulator.structure.model;

import com.quasavio.ejb.resource.ClusterChangeListener;
import com.quasavio.kanaha.datacentermodel.Application;
import com.quasavio.kanaha.datacentermodel.ApplicationUC;
import com.quasavio.kanaha.datacentermodel.Cluster;
import com.quasavio.kanaha.datacentermodel.LoadBalancer;
import com.quasavio.kanaha.datacentermodel.Server;
import com.quasavio.kanaha.datacentermodel.UCFactory;
import com.quasavio.kanaha.jms.invocation.Invocation;
import com.quasavio.kanaha.jms.invocation.InvocationFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * SimulatorModel for Simulator.
 * 
 */
public class SimulatorModel implements ClusterChangeListener {

  public static final String IBM_COPYRIGHT = 
			"Licensed Materials - Property of Example Vendor\n"+
       "5724-F75\n"+
       "(C) Copyright Example Vendor  2003\n"+
       "All Rights Reserved\n"+
       "US Government Users Restricted Rights -"+
       "Use, duplication or \n"+
       "disclosure restricted by GSA ADP "+
       "Schedule Contract with Example Vendor.";

	private static Logger log = Logger.getLogger(SimulatorModel.class.getName());

	/**
	 * Each list holds SimPeerAssociation entries. Entries in lbMap carry their cluster's id as the
	 * association id; entries in the other lists carry the id of their own data center object.
	 */
	ArrayList appMap;
	ArrayList clusMap;
	ArrayList svrMap;
	ArrayList lbMap;

  private Element simelm;
  private ApplicationUC dcm;
  private Invocation pubsub;
	
	/**
	 * SimulatorModel Constructor
     * 
     * @param newIsuc, ISU Controller
     * @param newSimElm, Simulator element
	 */
	public SimulatorModel(ApplicationUC newIsuc,Element newSimElm) {
    simelm = newSimElm;
    dcm = newIsuc;
    // initAllPeers reads dcm, so dcm must be assigned before this call.
    initAllPeers();
	}
	
	/** 
     * initAllPeers creates initial data structures of all the peers and their relationships
     */
	public void initAllPeers() {
	    // New lists are made on every call, so running initAllPeers again drops all earlier peers
	    // and any performance data or load objects set on them.
	    appMap = new ArrayList();
	    svrMap = new ArrayList();
	    clusMap = new ArrayList();
	    lbMap = new ArrayList();

	    Collection appset = dcm.findAllApplications();
	    Iterator iter = appset.iterator();
	    while (iter.hasNext()) {
	        Application dcmapp = (Application) iter.next();
	        // A skipped application also skips the walk below, so its clusters, load balancers and
	        // servers get no peers through it.
	        if (dcmapp.isInMaintenance()) {
	            continue; // App in maintenance, go to the next
	        }
	        SimApp simapp = new SimApp(dcm, dcmapp);
	        appMap.add(new SimPeerAssociation(dcmapp.getId(), dcmapp, simapp));
	        
	        Collection clusterList = dcm.findClustersByApplicationId(dcmapp.getId());
	        Iterator iterCluster = clusterList.iterator();
	        while (iterCluster.hasNext()) {
	            Cluster dcmclus = (Cluster) iterCluster.next();
	            SimCluster simclus = new SimCluster(dcmclus.getId());
	            clusMap.add(new SimPeerAssociation(dcmclus.getId(), dcmclus, simclus));

	            Collection lbalancerList = dcm.findLoadBalancersByClusterId(dcmclus.getId());
	            Iterator lbalancerIter = lbalancerList.iterator();
	            while (lbalancerIter.hasNext()) {
	                LoadBalancer dcmlb = (LoadBalancer) lbalancerIter.next();
	                // Load balancer peers are associated by cluster id.
	                SimPeer simlb = new SimPeer(dcmlb.getId());
	                // Keying by cluster id lets the two-argument getClusterPeer match on the
	                // cluster and the load balancer together, while the peer itself still holds
	                // the load balancer id.
	                lbMap.add(new SimPeerAssociation(dcmclus.getId(), dcmlb, simlb));
	            }
	            
	            Collection serverList = dcm.findServersByClusterId(dcmclus.getId());
	            Iterator iterServer = serverList.iterator();
	            while (iterServer.hasNext()) {
	                Server dcmsvr = (Server) iterServer.next();
	                log.debug( "creating SimPeerAssociation for serverID " + dcmsvr.getId() );
	                SimPeer simsvr = new SimPeer(dcmsvr.getId());
	                svrMap.add(new SimPeerAssociation(dcmsvr.getId(), dcmsvr, simsvr));
	            }
	        }
	    }
	    
	    // Registration comes after the lists are filled, so handlers called through it find the
	    // built lists.
	    pubsub = InvocationFactory.getInstance();
	    pubsub.addListener(this, ClusterChangeListener.class);
	}

	/**
	 * clusterId is not used; the server is looked up through a new ApplicationUC from UCFactory.
	 * Only when it exists does addServer add it to the server list.
	 */
	public void addServerToCluster(int clusterId, int serverId) {
        Server server = UCFactory.newApplicationUC().findServer(serverId);
        if (server == null) {
            log.warn("Invalid serverId.");
            return;
        }
        addServer(serverId);
	}

    /**
     * clusterId is not used. Every svrMap entry with this server id is removed, whichever cluster
     * it came from; clusMap is left as it is.
     */
    public void removeServerFromCluster(int clusterId, int serverId) {
        Server server = UCFactory.newApplicationUC().findServer(serverId);
        if (server == null) {
            log.warn("Invalid serverId.");
            return;
        }
        removeServer(serverId);
    }

	/**
	 * The int appId widens to long for the comparison. The result is null when no application
	 * matches, for example one that was skipped because it was in maintenance.
	 */
	public SimApp getApplicationPeer(int appId) {
	    for ( int iCnt = 0 ; iCnt < appMap.size() ; iCnt++ ) {
	        SimPeerAssociation mapobj = (SimPeerAssociation) appMap.get(iCnt);
	        if (((Application) mapobj.getDCMObject()).getId() == appId) {
	            return (SimApp) mapobj.getPeerObject();
	        }
	    }
	    return null;
	}
    /*
     * Return all of the simulated Application Peer associations.
     */
	public Collection getApplicationPeerAssociations() {
	    return appMap;
	}
	
	public SimCluster getClusterPeer ( int clusterId ) {
	    for ( int iCnt = 0 ; iCnt < clusMap.size() ; iCnt++ ) {
	        SimPeerAssociation mapobj = (SimPeerAssociation) clusMap.get(iCnt);
	        if (((Cluster) mapobj.getDCMObject()).getId() == clusterId) {
	            return (SimCluster) mapobj.getPeerObject();
	        }
	    }
	    return null;
	}
	
	/**
	 * Retrieve the load balancer peer for the cluster, or the Cluster Peer Object if there is none.
	 */
	public SimPeer getClusterPeer ( int clusterId, int lbalancerId ) {
	    // Example: with an lbMap entry for cluster 7 and load balancer 3, the call (7, 3) returns
	    // that load balancer's peer. The call (7, 4) falls back to cluster 7's SimCluster, or to
	    // null if cluster 7 has no peer.
	    for ( int iCnt = 0 ; iCnt < lbMap.size() ; iCnt++ ) {
	        SimPeerAssociation mapobj = (SimPeerAssociation) lbMap.get(iCnt);
	        if ((mapobj.getDCMObject().getId() == lbalancerId) && (mapobj.getId() == clusterId)) {
	            return mapobj.getPeerObject();
	        }
	    }
	    return getClusterPeer(clusterId);
	}

	public SimPeer getServerPeer ( int serverId ) {
	    for ( int iCnt = 0 ; iCnt < svrMap.size() ; iCnt++ ) {
	        SimPeerAssociation mapobj = (SimPeerAssociation) svrMap.get(iCnt);
	        if (((Server) mapobj.getDCMObject()).getId() == serverId) {
	            return mapobj.getPeerObject();
	        }
	    }
	    return null;
	}
	
	/**
	 * This matches the association id, not the data center object's id. On lbMap that id is a
	 * cluster id, so the first load balancer of that cluster is returned.
	 */
	public SimPeer getPeerObjectFromId(ArrayList maplist,long id) {
	    for ( int iCnt = 0 ; iCnt < maplist.size() ; iCnt++ ) {
	        SimPeerAssociation mapobj = (SimPeerAssociation) maplist.get(iCnt);
	        if (mapobj.getId() == id) {
	            return mapobj.getPeerObject();
	        }
	    }
	    return null;
	}

	/**
	 * Find Server by name.
	 * 
	 * @param svrname, String
	 * @return, SimPeer
	 */
	public SimPeer findServerByName(String svrname) {
        // Entries whose data center object is not a Server are skipped. The first name that
        // matches without regard to case wins; a null svrname matches nothing, so the result is
        // null.
        for ( int iCnt = 0 ; iCnt < svrMap.size() ; iCnt++ ) {
            SimPeerAssociation mapobj = (SimPeerAssociation) svrMap.get(iCnt);
            Object dcmobj = mapobj.getDCMObject();
            if (dcmobj instanceof Server ) {
                Server svr = (Server) dcmobj;
                 if (svr.getName().equalsIgnoreCase(svrname)) { 
                     return mapobj.getPeerObject();
                 }
            }
        }
        return null;
	}

	//***********************
	//*  I N T E R N A L S  *  
	//***********************
	private void addServer(int serverId) {
	    // Duplicate server ids are refused, so each added id appears at most once through this
	    // path.
	    if (getServerPeer(serverId) != null) {
	        log.warn("serverId " + serverId + " already added to SimulatorModel.");
	        return;
	    }
	    
	    // The association stores whatever dcm.findServer returns here.
	    Server dcmsvr = dcm.findServer(serverId);
	    SimPeer simsvr = new SimPeer(serverId);
	    svrMap.add(new SimPeerAssociation(serverId, dcmsvr, simsvr));
	    log.debug( "added SimPeerAssociation for serverID " + serverId);
	}
	
    private void removeServer(int serverId) {
        // Example: if entries at indexes 2 and 3 both hold serverId, removing index 2 shifts the
        // other entry into 2, and the step back makes the loop check index 2 again.
        for (int iSimSvr = 0; iSimSvr < svrMap.size(); iSimSvr++) {
            SimPeerAssociation spa = (SimPeerAssociation) svrMap.get(iSimSvr);
            if (spa.getId() == serverId) {
                log.debug("removing SimPeerAssociation for serverID " + serverId);
                // Step back so the entry shifted into this index is checked too.
                svrMap.remove(iSimSvr--);
            }
        }
    }

}
