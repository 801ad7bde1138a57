package com.quasavio.kanaha.resourcebroker.optimizer.prune;

/**
 * Minimum and maximum server limits for one cluster and server class, stored as values in the
 * limits map under a SysLimitKey.
 */
public class SysLimitItem {
	
	public static final String IBM_COPYRIGHT = "Licensed Materials - Property of Acme Systems\n5724-F75\n(C) Copyright Acme Systems  2003\nAll Rights Reserved\nUS Government Users Restricted Rights -Use, duplication or \ndisclosure restricted by GSA ADP Schedule Contract with Acme Systems.";
	
	//Cluster Id
	private int clusterId;

	//Maximum servers we can add
	private int maxServers;

	//Minimum number of servers we will have to keep
	private int minServers;

	//The server class in question
	private int serverClass;

	private static final int HASH_FACTOR = 31;


	/** Constructor, with field values to add.
	 */
	public SysLimitItem(final int newClusterId, final int newServerClass, final int newMaxServers, final int newMinServers) {
		super();
		// Constructor arguments run cluster, server class, max, min; passing them in setter order
		// would swap values without error.
		setClusterId(newClusterId);
		setMaxServers(newMaxServers);
		setMinServers(newMinServers);
		setServerClass(newServerClass);
	}

	//Cluster Id
	public int getClusterId() {
		return clusterId;
	}

	//Cluster Id
	public void setClusterId(final int newClusterId) {
		clusterId = newClusterId;
	}

	//Maximum servers we can add
	public void setMaxServers(final int newMaxServers) {
		maxServers = newMaxServers;
	}

	//Maximum servers we can add
	public int getMaxServers() {
		return maxServers;
	}

	//Minimum number of servers we will have to keep
	public void setMinServers(final int newMinServers) {
		minServers = newMinServers;
	}

	//Minimum number of servers we will have to keep
	public int getMinServers() {
		return minServers;
	}

	//The server class in question
	public void setServerClass(final int newServerClass) {
		serverClass = newServerClass;
	}

	//The server class in question
	public int getServerClass() {
		return serverClass;
	}

	/* Any object may be passed to this method; objects of another
		type are never equal. Two items are equal when all their
		field values match.
	*/ 
	public boolean equals(Object destObj) {

		//Check the passing argument is the right type:
		if (!(destObj instanceof SysLimitItem))
			return false;

		//Make a casted reference for easier access:
		SysLimitItem destItem = (SysLimitItem)destObj;

		//Compare field values:
		if (getServerClass() != destItem.getServerClass())
			return false;
		if (getClusterId() != destItem.getClusterId())
			return false;
		if (getMaxServers() != destItem.getMaxServers())
			return false;
		if (getMinServers() != destItem.getMinServers())
			return false;
		return true;
	}

	// Combines cluster id and server class.
	public int hashCode() {
		// Uses only cluster id and server class, so items that are equal always hash alike even
		// though equals also compares the limits. Cluster 2, class 5 gives 31*2+5 = 67; (1,0) and
		// (0,31) both give 31.
		int result = HASH_FACTOR * clusterId + serverClass;

		return result;
	}
}
