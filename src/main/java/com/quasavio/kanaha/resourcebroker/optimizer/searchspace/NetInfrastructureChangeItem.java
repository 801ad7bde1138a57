/*
 * Records, for one cluster, how many servers of each type have changed, indexed by server type.
 * Equality covers the cluster id and every array element. hashCode caches its result in a field
 * that setClusterId and setServersChanged reset to zero. clone copies the array, while the
 * constructor and getAllServersChanged share the same array with the caller.
 */
package com.quasavio.kanaha.resourcebroker.optimizer.searchspace;

import org.apache.log4j.Logger;

public class NetInfrastructureChangeItem implements Cloneable {

	private static Logger log = Logger.getLogger(NetInfrastructureChangeItem.class.getName());

	volatile private int hashCode = 0;

	// Store how many servers have changed on the cluster, array element is for each type of server
	private int[]	changeOfServers;
	private int clusterId;

	private final static int INITIAL_HASH_VALUE = 17;
	private final static int HASH_MULTIPLIER = 37;

	public NetInfrastructureChangeItem(int newClusterId, int[] newChangeOfServers) {
		setClusterId(newClusterId);
		this.changeOfServers = newChangeOfServers;
	}

	public int getServersChanged(int iSvrType) {
		// An index outside the array throws ArrayIndexOutOfBoundsException.
		return (changeOfServers[iSvrType]);
	}

    public void setServersChanged(int iSvrType, int newChanged) {
		// An index at or past the length is only logged at debug level and otherwise ignored; a
		// negative index still throws.
		if (iSvrType < changeOfServers.length) {
			changeOfServers[iSvrType] = newChanged;
			hashCode = 0;
		} else {
			log.debug("Programmatic error on settings servers changed");
		}
		return;
	}

    public int hashCode() {
        if (hashCode == 0) {
								int result = INITIAL_HASH_VALUE;
								for (int iSvrType = 0; iSvrType < changeOfServers.length; iSvrType++) {
									result = HASH_MULTIPLIER * result + changeOfServers[iSvrType];
								}
								// Example: changes [2] on cluster 5 give 37*17+2 = 631, then
								// 37*631+5 = 23352.
								result = HASH_MULTIPLIER * result + clusterId;
								hashCode = result;
						}
        return hashCode;
    }


	public void setClusterId(int newClusterId) {
		clusterId = newClusterId;
		hashCode = 0;
	}

	public int getClusterId() {
		return clusterId;
	}

	public int[] getAllServersChanged() {
		return this.changeOfServers;
	}

	public boolean equals(Object destObj) {
		if((destObj instanceof NetInfrastructureChangeItem) == false) {
			return false;
		}

		NetInfrastructureChangeItem destCc = (NetInfrastructureChangeItem) destObj;
		if(this.getClusterId() != destCc.getClusterId() ) {
			return false;
		}

		int[] srcsvrs = this.getAllServersChanged();
		int[] destsvrs = destCc.getAllServersChanged();

		// Arrays of different length are never equal, even when the shared entries match.
		if(srcsvrs.length != destsvrs.length) {
			return false;
		}

		for(int iType = 0; iType < srcsvrs.length; iType++) {
			if(srcsvrs[iType] != destsvrs[iType]) {
				return false;
			}
		}

		return true;
	}

	public Object clone() {
		int[] svrChng = new int[this.changeOfServers.length];
		System.arraycopy(this.changeOfServers, 0, svrChng, 0, this.changeOfServers.length);
		return new NetInfrastructureChangeItem(this.getClusterId(), svrChng);
	}

}
