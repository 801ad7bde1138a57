package com.quasavio.kanaha.controller.appcontroller;

import com.quasavio.kanaha.controller.appcontroller.appclassifier.BreachProbabilityFunction;

/**
 * ClusterNeeds stores the infrastructure needs of one cluster in one prediction interval.
 */
public class ClusterNeeds implements ClusterNeedsMBean{

    
    public static final String IBM_COPYRIGHT = 
        "Licensed Materials - Property of Example\n" +
        "5724-F75\n" +
        "(C) Copyright Example Corp.  2003\n" +
        "All Rights Reserved\n" +
        "US Government Users Restricted Rights -" +
        "Use, duplication or \n" +
        "disclosure restricted by GSA ADP Schedule " +
        "Contract with Example Corp.";
       
    /** Cluster Identifier */
    private int    clusterId         = -1;
    
    /** Number of Servers */
    private double numberOfServers   = -1;
  
    
    /**
     * @param newClusterId
     * @param newNumberOfServers
     */
    public ClusterNeeds(int newClusterId, double newNumberOfServers){
        // Both fields are set through the setters, so the -1 defaults are seen only if -1 is
        // passed in.
        setClusterId(newClusterId);
        setNumberOfServers(newNumberOfServers);        
    }

    /**
     * @return Returns the clusterId.
     */
    public int getClusterId() {
        return clusterId;
    }
    /**
     * @param newClusterId The clusterId to set.
     */
    public void setClusterId(int newClusterId) {
        this.clusterId = newClusterId;
    }

    /**
     * @param newNumberOfServers The numberOfServers to set.
     */
    public void setNumberOfServers(double newNumberOfServers) {
        // Held as a double, so fractional estimates such as 2.5 servers are kept as they are.
        this.numberOfServers = newNumberOfServers;
    }
    /**
     * @return Returns the numberOfServers.
     */
    public double getNumberOfServers() {
        return numberOfServers;
    }
    
    /** CPU utilization calculated using expected number of servers. 
     * Used for debugging.	*/
	private double utilization = 0.0;
    /**
     * @param newValue the utilization to set
     */
    public void setUtilization(double newValue){
    	// Only stored for inspection; nothing here reads it for a calculation.
    	utilization = newValue;
    }
    /**
     * @return value of CPU utilization
     */
    public double getUtilization(){
    	return utilization;
    }

	/** Critical CPU utilization. Used for debugging.*/
	private double criticalUtilization = 0.0;
	/**
	 * @param newValue the criticalUtilization to set
	 */
	public void setCriticalUtilization(double newValue) {
		criticalUtilization = newValue;
	}
	/**
	 * @return criticalUtilization
	 */
	public double getCriticalUtilization(){
		return criticalUtilization;
	}

	/** Final breach probability function (Used for debugging) */
	private BreachProbabilityFunction breachProbabilityFunction = null;
	/**
	 * @param newValue the breachProbabilityFunction to set
	 */
	public void setBreachProbabilityFunction(BreachProbabilityFunction newValue) {
		// Keeps the given reference, not a copy.
		breachProbabilityFunction = newValue;
	}
	/**
	 * @return breachProbabilityFunction
	 */
	public BreachProbabilityFunction getBreachProbabilityFunction(){
		return breachProbabilityFunction;
	}

}
