package com.quasavio.kanaha.resourcebroker.optimizer.prune;

/**
 * Map key for the limits table; a key matches any entry with the same cluster id and server class,
 * whatever limits that entry holds.
 */
public class SysLimitKey {

	public static final String IBM_COPYRIGHT = "Licensed Materials - Property of Acme Systems\n5724-F75\n(C) Copyright Acme Systems  2003\nAll Rights Reserved\nUS Government Users Restricted Rights -Use, duplication or \ndisclosure restricted by GSA ADP Schedule Contract with Acme Systems.";

	//Cluster Id
	private int clusterId;

	//The server class in question
	private int serverClass;

	private static final int HASH_FACTOR = 31;

	/** Constructor, with field values to add.
	*/
	public SysLimitKey(final int newClusterId, final int newServerClass) {
		super();
		setClusterId(newClusterId);
		setServerClass(newServerClass);
	}

	//Cluster Id
	public int getClusterId() {
		return clusterId;
	}

	//Cluster Id
	public void setClusterId(final int newClusterId) {
		// Changing cluster id or class of a key already in a HashMap changes its hash, so the
		// entry can no longer be found.
		clusterId = newClusterId;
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
			type are never equal. Two keys are equal when cluster id
			and server class match.
		*/
	public boolean equals(Object destObj) {

		//Check the passing argument is the right type:
		if (!(destObj instanceof SysLimitKey))
			return false;

		//Make a casted reference for easier access:
		SysLimitKey destKey = (SysLimitKey)destObj;

		//Compare field values:
		if (getServerClass() != destKey.getServerClass())
			return false;
		if (getClusterId() != destKey.getClusterId())
			return false;
		return true;
	}

	// Combines cluster id and server class.
	public int hashCode() {
		// 31 * clusterId + serverClass, as in SysLimitItem; cluster 3, class 0 gives 93.
		int result = HASH_FACTOR * clusterId + serverClass;

		return result;
	}
}
