package com.quasavio.kanaha.simulator.structure.model;

import com.quasavio.kanaha.datacentermodel.SignalType;

import java.util.HashMap;

/**
 * Basic Peer abstraction. All members are private, so provide public methods to set/get values.
 */
public class SimPeer {

  public static final String IBM_COPYRIGHT = 
			"Licensed Materials - Property of Example Vendor\n"+
       "5724-F75\n"+
       "(C) Copyright Example Vendor  2003\n"+
       "All Rights Reserved\n"+
       "US Government Users Restricted Rights -"+
       "Use, duplication or \n"+
       "disclosure restricted by GSA ADP "+
       "Schedule Contract with Example Vendor.";

	private long id;
	
	/**
	 * Keys are SignalType and values are Double. The map is raw, so the type is not checked when
	 * putting.
	 */
	private HashMap performanceHash;  // performance values mapped by SignalType
	
	/**
	 * SimPeer Constructor
	 * 
	 * @param nid, long peer Id
	 */
	public SimPeer(long nid) {
		id = nid;
    performanceHash = new HashMap();
	}
	
    /**
     * Add a performance value for a signal type
     * 
     * @param type, SignalType
     * @param initValue, double
     */
    public void addPerformanceData(SignalType type,double initValue) {
        // This behaves the same as setPerformanceData. A put replaces any value already held for
        // the type.
        performanceHash.put(type,new Double(initValue));
    }
    
    /**
     * Set a performance value for a signal type
     * 
     * @param type, SignalType
     * @param val, double
     */
    public void setPerformanceData(SignalType type,double val) {
        performanceHash.put(type,new Double(val));
    }
	
	/**
	 * Get the performance value for a signal type
	 * 
	 * @param type, SignalType
	 * @return double, hashed data value or 0 if none is set
	 */
	public double getPerformanceData(SignalType type) {
    Double val = (Double)performanceHash.get(type);
    if(val == null) {
      // An unset signal reads as 0, so callers cannot tell a missing value from a recorded 0.0.
      return 0;
    }
    else {
      return val.doubleValue();
    }
	}
	
    /**
     * Get the peer Id
     * 
     * @return long id, peer Id
     */
    public long getId() {
        return id;
    }

    /**
     * This method returns the map of performance data
     * 
     * @return HashMap performanceHash
     */
    public HashMap getPerformanceHash() {
        // Returns the live map, not a copy. Entries put through it are seen by getPerformanceData,
        // and they must be Double or that method's cast fails.
        return performanceHash;
    }
    


}
