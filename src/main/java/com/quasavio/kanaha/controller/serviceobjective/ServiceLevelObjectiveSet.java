/*
 * Holds the current objective values for each cluster (critical CPU utilization, arrival rate and
 * response time) in one map keyed by cluster id and objective name, and mirrors changed values
 * into the data center model. The constructor fixes the list of clusters and seeds only their CPU
 * objective with a default. loadFromDCM then overwrites entries with any objectives already
 * stored. update walks the same clusters and sends each available sample value through put, which
 * changes the map first and writes to the DCM only when the stored value differs. get and toString
 * read only the map.
 */
package com.quasavio.kanaha.controller.serviceobjective;

import com.quasavio.kanaha.controller.appcontroller.AppControllerException;
import com.quasavio.kanaha.datacentermodel.ApplicationUC;
import com.quasavio.kanaha.datacentermodel.Cluster;
import com.quasavio.kanaha.datacentermodel.DataCenterException;
import com.quasavio.kanaha.datacentermodel.ServiceLevelObjective;
import com.quasavio.kanaha.datacentermodel.ServiceLevelObjectiveType;
import com.quasavio.kanaha.datacentermodel.SignalType;
import com.quasavio.kanaha.util.SignalValueSet;
import com.quasavio.kanaha.util.TimeStampedValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * ServiceLevelObjectiveSet encapselutes objectives including arrival rate, response time 
 * and CPU utilization, types defined in SignalType class.
 */
public class ServiceLevelObjectiveSet {
	public static final String IBM_COPYRIGHT =
		  "Licensed Materials - Property of Acme Works\n"
		+ "5724-F75\n"
		+ "(C) Copyright Acme Works  2003\n"
		+ "All Rights Reserved\n"
		+ "US Government Users Restricted Rights -"
		+ "Use, duplication or \ndisclosure restricted by GSA ADP Schedule "
		+ "Contract with Acme Works";
   

	/**
	 * Joins the cluster id and the objective name into a map key, so cluster 7 gives "7-" followed
	 * by the name.
	 */
	private static final String ID_SEPARATOR = "-";
	private Date timeStamp = null;
	private ApplicationUC dcm = null;
	/**
	 * Values are Double objects under keys from composeHashKey; a key that was never put makes get
	 * throw.
	 */
	private HashMap hmSloValues = new HashMap();
	/**
	 * Only these ids are visited by loadFromDCM, update and toString; put itself accepts any
	 * cluster id.
	 */
	private ArrayList clusterIdList = new ArrayList();
	/**
	 * Fixed order in which loadFromDCM and update visit the objectives of each cluster.
	 */
	public static final SignalType[] objectiveTypes = { SignalType.CRITICAL_CPU_UTILIZATION, SignalType.CRITICAL_ARRIVAL_RATE, SignalType.CRITICAL_RESPONSE_TIME };
	
	/**
	 * Only the CPU objective gets a default, so arrival rate and response time stay absent until
	 * loaded or updated.
	 */
	private static final double DEFAULT_CRITICAL_CPU_UTILIZATION = 0.6;
	
	/**
	 * ServiceLevelObjectiveSet constructor
	 * @param dcm DataCenterModel to write service level objectives to
	 * @param clusters Collection: clusters for which the objectives are maintained
	 */
	public ServiceLevelObjectiveSet(ApplicationUC dcm,Collection clusters) {
		// A null dcm is allowed; loadFromDCM then does nothing and put changes only the map.
		this.dcm=dcm;
		
		for (Iterator iter = clusters.iterator(); iter.hasNext();) {
			Cluster cluster = (Cluster) iter.next();
			int clusterId=cluster.getId();
			String key=composeHashKey(clusterId, SignalType.CRITICAL_CPU_UTILIZATION);
			hmSloValues.put(key,new Double(DEFAULT_CRITICAL_CPU_UTILIZATION));
			clusterIdList.add(new Integer(clusterId));
		}
	}

    /**
     * Load service level objectives from DCM.
     */
    public void loadFromDCM() {
        if(dcm==null) return;
		
		for (Iterator iter = clusterIdList.iterator(); iter.hasNext();) {
			int clusterId = ((Integer) iter.next()).intValue();
			for(int i=0;i<objectiveTypes.length;i++){
				SignalType objectiveType=objectiveTypes[i]; 
				ServiceLevelObjective slo=dcm.findServiceLevelObjective(clusterId, objectiveType.getName());
				// An objective missing from the DCM keeps its current entry, or stays absent if it
				// has none.
				if(slo!=null){
					String key=composeHashKey(clusterId, objectiveType);
					hmSloValues.put(key,new Double(slo.getValue()));
				}
			}
		}
    }

	/**
	 * Update objectives with training samples.
	 * @param wlmResults SignalValueSet: samples
	 * @throws AppControllerException
	 */
	public void update(SignalValueSet wlmResults) throws AppControllerException {
		// The time stamp is recorded even when no value in the set is available.
		timeStamp=wlmResults.getTimeStamp();
		
		for (Iterator iter = clusterIdList.iterator(); iter.hasNext();) {
			int clusterId = ((Integer) iter.next()).intValue();
			for(int i=0;i<objectiveTypes.length;i++){
				SignalType objectiveType=objectiveTypes[i]; 
				TimeStampedValue tsValue=wlmResults.getClusterValue(clusterId, objectiveType);
				// Unavailable samples are skipped, so the previous value stays in effect.
				if(tsValue.isAvailable()){
					put(clusterId, objectiveType, tsValue.getValue());
				}
			}
		}
	}
    
	/**
	 * Set an objective value and store it in the DCM when it changed.
	 * @param clusterId int: clusterId
	 * @param objectiveType SignalType:
	 * @param newValue double
	 * @throws AppControllerException
	 */
	public void put(int clusterId,SignalType objectiveType, double newValue) throws AppControllerException{
		String hashKey=composeHashKey(clusterId,objectiveType);
		// The map is updated before any DCM access, so it holds the new value even if the store
		// below throws.
		hmSloValues.put(hashKey, new Double(newValue));
		if(dcm==null) return;
		String objectiveTypeName=objectiveType.getName();
		ServiceLevelObjective slo=dcm.findServiceLevelObjective(clusterId, objectiveTypeName);
		if(slo==null){
			ServiceLevelObjectiveType type=dcm.findServiceLevelObjectiveType(objectiveTypeName, true);
			// A new record starts at newValue-1 so the comparison below sees a change and stores
			// it; for newValue 0.8 it starts at -0.2, is set to 0.8 and written.
			slo = new ServiceLevelObjective(-1,type.getId(),true,objectiveTypeName,newValue-1,-1,new Integer(clusterId));
		}
		//store updated or new objective in the DCM
		if(newValue!=slo.getValue()){
			slo.setValue(newValue);
			try {
				dcm.storeServiceLevelObjective(slo);
			} catch (DataCenterException ex) {
				// The DCM error code is carried over into the controller exception.
				throw new AppControllerException(ex.getErrorCode(), ex);
			}
		}
	}

	/**
	 * Reads the map only; throws NoSuchElementException when the cluster and objective have no
	 * value.
	 */
	public double get(int clusterId,SignalType objectiveType) throws NoSuchElementException {
		Double value=(Double)hmSloValues.get(composeHashKey(clusterId,objectiveType));
		if(value==null) throw new NoSuchElementException();
		return value.doubleValue();
	}

	/**
	 * Get the time stamp when these values were obtained.
	 * @return Date: time stamp
	 */
	public Date getTimeStamp(){
		return timeStamp;
	}
    
	private String composeHashKey(int clusterId,SignalType objectiveType) {
		return (new StringBuffer())
			.append(clusterId)
			.append(ID_SEPARATOR)
			.append(objectiveType.getName())
			.toString();
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		for (Iterator iter = clusterIdList.iterator(); iter.hasNext();) {
			int clusterId = ((Integer) iter.next()).intValue();
			buf.append("SLO clusterId=").append(clusterId);
			// Each objective is fetched separately so a missing one prints as not present without
			// hiding the others.
			try {
				buf.append(", critAR=" + get(clusterId,SignalType.CRITICAL_ARRIVAL_RATE));
			} catch (Exception e) {
				buf.append(", critAR=<not present>");
			}
			try {
				buf.append(", critRT=" + get(clusterId,SignalType.CRITICAL_RESPONSE_TIME));
			} catch (Exception e) {
				buf.append(", critRT=<not present>");
			}
			try {
				buf.append(", critCPU=" + get(clusterId,SignalType.CRITICAL_CPU_UTILIZATION));
			} catch (Exception e) {
				buf.append(", critCPU=<not present>");
			}
			buf.append("\r\n");
		}
		return buf.toString();
	}
}
