/*
 * Turns data acquisition engine samples into metric snapshots in the data center model. service
 * must run first to supply the DCM access used everywhere else. start, under a JAAS client proxy,
 * subscribes a CPU utilization signal for every server and cluster not in maintenance, then
 * registers for samples, starts polling and listens for cluster-membership and effective-mode
 * notifications; stop undoes this. All signals live in one map keyed by Integer server or cluster
 * id, guarded by this object's lock; membership and mode changes add or remove entries, and
 * onSample reads every entry into a snapshot and writes them as one batch.
 */
package com.quasavio.kanaha.daelistener;

import com.quasavio.ejb.operatingmode.EffectiveModeChangeListener;
import com.quasavio.ejb.operatingmode.EffectiveModeProxy;
import com.quasavio.ejb.resource.ClusterChangeListener;
import com.quasavio.ejb.resource.ObjectStateException;
import com.quasavio.kanaha.dataacquisitionengine.DataAcquisitionEngine;
import com.quasavio.kanaha.dataacquisitionengine.DataAcquisitionEngineFactory;
import com.quasavio.kanaha.dataacquisitionengine.Sample;
import com.quasavio.kanaha.dataacquisitionengine.SampleListener;
import com.quasavio.kanaha.dataacquisitionengine.Signal;
import com.quasavio.kanaha.dataacquisitionengine.SubscriptionException;
import com.quasavio.kanaha.datacentermodel.Cluster;
import com.quasavio.kanaha.datacentermodel.DataAcquisitionEngineUC;
import com.quasavio.kanaha.datacentermodel.DataCenterException;
import com.quasavio.kanaha.datacentermodel.DcmObjectType;
import com.quasavio.kanaha.datacentermodel.MetricSnapshot;
import com.quasavio.kanaha.datacentermodel.OperatingModeType;
import com.quasavio.kanaha.datacentermodel.Server;
import com.quasavio.kanaha.datacentermodel.SignalType;
import com.quasavio.kanaha.jms.invocation.Invocation;
import com.quasavio.kanaha.jms.invocation.InvocationFactory;
import com.quasavio.kanaha.util.exception.ObjectNotFoundException;
import com.quasavio.users.JaasClientProxy;

import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.log4j.Logger;

public class DAEListener 
	implements SampleListener, ClusterChangeListener, Startable, Serviceable, EffectiveModeChangeListener
	{
	public static final String IBM_COPYRIGHT =
		  "Licensed Materials - Property of Acme Works\n"
		+ "5724-F75\n"
		+ "(C) Copyright Acme Works  2003\n"
		+ "All Rights Reserved\n"
		+ "US Government Users Restricted Rights -"
		+ "Use, duplication or \ndisclosure restricted by GSA ADP Schedule "
		+ "Contract with Acme Works";
   
    private static  Logger log = Logger.getLogger(DAEListener.class);
                                                            
    /**
     * The engine instance is created when this listener is constructed.
     */
    private DataAcquisitionEngine dae = DataAcquisitionEngineFactory.newDataAcquisitionEngine();
    
    /**
     * Set by service; start, onSample and the change handlers all dereference it.
     */
    private DataAcquisitionEngineUC daeUC = null;
    
	/** Mapping of server and cluster ids to DAE signals */
	private HashMap signals = new HashMap();

	private Invocation jms = InvocationFactory.getInstance();
	

	// Implementation of the Startable interface
	public void start() throws Exception {
		// subscribeToAll runs before the sample listener is added and polling starts, so the first
		// sample can already be read through the subscribed signals.
		new JaasClientProxy().run(
			new PrivilegedExceptionAction() {
				public Object run() throws Exception {
				    subscribeToAll();
					dae.addSampleListener(DAEListener.this);
					dae.startPolling();
					jms.addListener(DAEListener.this, ClusterChangeListener.class);
					jms.addListener(DAEListener.this, EffectiveModeChangeListener.class);
					return null;
				}
			}
		);
		
	} // start()

	
    /**
     * Listener registrations are removed before unsubscribeFromAll releases every signal and
     * clears the map.
     */
    public void stop() throws Exception {
        jms.removeListener(this);
        dae.stopPolling();
        dae.removeSampleListener(this);
        unsubscribeFromAll();
    }
	
	
	// Implementation of the Serviceable interface
    public void service(ServiceManager manager) throws ServiceException {
       // Looks up the DCM component by its interface's class name.
       this.daeUC = (DataAcquisitionEngineUC) manager.lookup(DataAcquisitionEngineUC.class.getName());
    }
    
	          
	// Implementation of SampleListener
	public void onSample(Sample sample) {
		// Snapshots are collected while holding this listener's lock, which guards the signals
		// map. The DCM write below runs after that lock is released.
		List metrics = new ArrayList();
		synchronized(this) {
			for (Iterator ids = signals.keySet().iterator();
					ids.hasNext();) {
				// The key is the Integer server or cluster id and becomes the snapshot's id.
				Object clientData = ids.next();
				Signal signal = (Signal) signals.get(clientData);
				// the signal is null if it is known in advance that 
				// it is "offline" and so we do not need to query it
				if (signal != null && signal.available(sample)) {
				    metrics.add(
				    		new MetricSnapshot(
				    				((Integer)clientData).intValue(), 
									sample.getTimestamp(),
									signal.value(sample)));
				}
			}
		}
		try {
		    // Runs even with no snapshots; a DCM failure is logged and not rethrown, so later
		    // samples are still handled.
		    daeUC.updateMetricSnapshot((MetricSnapshot[])metrics.toArray(new MetricSnapshot[metrics.size()]));
		}
		catch (DataCenterException dce) {
		    log.error(dce.getLogString());
		}
	}
	
	
	// Implementation of ClusterChangeListener
	
	public synchronized void addServerToCluster(int clusterId, int serverId) {
	    log.debug("addServerToCluster(clusterId=" + clusterId + "," + "serverId=" + serverId + ")");
	    
	    // The server is subscribed only if it exists and the DCM already places it in the notified
	    // cluster.
	    Server server = daeUC.findServer(serverId);
	    
	    if(server != null 
	    	&& server.getClusterId() != null
	        && server.getClusterId().intValue() == clusterId)
	    {
	        subscribeToServer(server);
	        
            //check to see if we already a cluster subscription for this server's cluster
            if (signals.get(new Integer(clusterId)) == null) {
                subscribeToCluster(clusterId);
            }
	    }
	}
	
	public synchronized void removeServerFromCluster(int clusterId, int serverId) {
	    log.debug("removeServerFromCluster(clusterId=" + clusterId + "," + "serverId=" + serverId + ")");
	    
	    // Only the server's signal is released; the cluster signal stays even when its last server
	    // leaves.
	    unsubscribe(serverId);
	}
	
	

	// Implementation of the EffectiveModeChangeListener
	public synchronized void effectiveModeChanged(
            			int typeId, 
            			int objectId,
		            	String oldOpMode,
		            	String newOpMode) 
	{
	    log.debug("effectiveModeChanged(typeId=" + typeId + ","
	        																		+ "objectId=" + objectId + ","
	        																		+ "oldOpMode=" + oldOpMode + "," 
	        																		+ "newOpMode=" + newOpMode + ")");
	    
        // Entering maintenance or failure releases the object's signal, leaving either mode
        // subscribes it again; application-level changes are ignored.
        if (OperatingModeType.MAINTENANCE.getName().equals(newOpMode)
			|| OperatingModeType.FAILURE.getName().equals(newOpMode)) {
		    if (typeId != DcmObjectType.APPLICATION.getId()) {
		        if (typeId == DcmObjectType.CLUSTER.getId()) {
		        	unsubscribe(objectId);
		        }
		        else if (typeId == DcmObjectType.SERVER.getId()) {
		        	unsubscribe(objectId);	
		        }
		    }
		}
		else if (OperatingModeType.MAINTENANCE.getName().equals(oldOpMode)
			|| OperatingModeType.FAILURE.getName().equals(oldOpMode)) {
		    if (typeId != DcmObjectType.APPLICATION.getId()) {
		        if (typeId == DcmObjectType.CLUSTER.getId()) {
				    // Only the cluster's own signal is added; its servers are not resubscribed
				    // here.
				    subscribeToCluster(objectId);
		        }
		        else if (typeId == DcmObjectType.SERVER.getId()) {
		        	// The server is looked up again so its cluster id is current; an unknown id is
		        	// ignored.
		        	Server server = 
		        		daeUC.findServer(objectId);
		        	
		        	if (server != null)
		        		subscribeToServer(server);
		        }
		    }
		}
	}
	
    private synchronized void subscribeToAll() {
        for (Iterator clusters = daeUC.findAllClusters().iterator(); 
    			clusters.hasNext();)
        {
        	Cluster cluster = (Cluster) clusters.next();
        	
        	// skip clusters in maintenance mode
        	try {
                // If the mode check throws, the error is logged and the cluster is still
                // subscribed.
                if (new EffectiveModeProxy().isInMaintenanceMode(cluster.getId()))
                    continue;
            } 
        	catch (ObjectStateException e) {
                log.error(e.getLogString(), e);
            }
        	catch (ObjectNotFoundException e) {
                log.error(e.getLogString(), e);
            }
        		
	        for (Iterator servers = daeUC.findServersByClusterId(cluster.getId()).iterator() ;
	    			servers.hasNext();)
            {
            	Server server = (Server) servers.next();
			  	// Servers in maintenance are skipped; the cluster signal is added after its
			  	// servers.
			  	if(server.isInMaintenance()) continue;
            	
            	subscribeToServer(server);
            }
        
            subscribeToCluster(cluster.getId());
        }
    }
    
    /**
     * Every signal in the map is released with the engine before the map is emptied.
     */
    private synchronized void unsubscribeFromAll() {
            // remove all of the DAE signals
        for (Iterator i = signals.values().iterator(); i.hasNext();) {
            dae.unsubscribe(((Signal) i.next()));
        }
        signals.clear();
    }
    
    private void subscribeToServer(Server server) {
        try {
            // Replaces any earlier entry under the same id and releases its signal. The server must
            // have a cluster id. If the subscription fails, it is logged and no entry is added.
            Signal previous = (Signal) signals.put(
            		server.getIntegerId(),
            		dae.subscribe(
					    server.getClusterId().intValue(),
					    server.getId(),
					    SignalType.CPU_UTILIZATION));
            if (previous != null) {
                dae.unsubscribe(previous);
            }
        }
        catch (SubscriptionException se) {
            log.error(se.getLogString(), se);
        }
    }
    
    /**
     * A failed subscription is logged and leaves the map unchanged.
     */
    private void subscribeToCluster(int clusterId) {
        try {
            signals.put(
            		new Integer(clusterId),
				    dae.subscribe(
					        clusterId,
					        SignalType.CPU_UTILIZATION));
        }
        catch (SubscriptionException se) {
            log.error(se.getLogString(), se);
        }
    }

    /**
     * Used for both server and cluster ids; an id with no entry does nothing.
     */
    private void unsubscribe(int objectId) {
		Signal signal = (Signal) signals.remove(new Integer(objectId));
		if (signal != null) {
			dae.unsubscribe(signal); 
		}
    }
}
