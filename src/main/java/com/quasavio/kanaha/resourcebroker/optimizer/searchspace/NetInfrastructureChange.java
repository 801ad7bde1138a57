/*
 * Holds the cumulative change of a tree node relative to the start node as one
 * NetInfrastructureChangeItem per cluster, kept in a TreeMap sorted by ascending cluster id.
 * equals, hashCode and toString all walk the items in that order, so two objects built from the
 * same items in any order compare equal. The hash is cached in a field and recomputed whenever
 * that field is zero; clone rebuilds a new instance from copied items.
 */
package com.quasavio.kanaha.resourcebroker.optimizer.searchspace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * This class represents the list of changes on a node in the tree with reference to the starting node
 *
 */
public class NetInfrastructureChange implements Cloneable {
	
	// Key is Integer for the cluster id, value is NetInfrastructureChangeItem
	private TreeMap clusterList = null;
	
	volatile private int hashCode = 0;
	
	private final static int INITIAL_HASH_VALUE = 17;
	private final static int HASH_MULTIPLIER = 37;
	
	public NetInfrastructureChange(Collection newClusterList) {
		// Orders the cluster-id keys ascending; a later item with a duplicate id replaces the
		// earlier one.
		this.clusterList = new TreeMap(new Comparator() {
			public int compare(Object o1, Object o2) {
				int clusterId1 = ((Integer)o1).intValue();
				int clusterId2 = ((Integer)o2).intValue();
				return clusterId1 - clusterId2;
			}
		});
		
		// A null collection gives an empty change.
		if(newClusterList != null) {
			Iterator iter = newClusterList.iterator();
			while(iter.hasNext()) {
				NetInfrastructureChangeItem nici = (NetInfrastructureChangeItem)iter.next();
				this.clusterList.put(new Integer(nici.getClusterId()), nici);
			}
		}
	}
	
	public void setNetInfrastructureChangeItem(NetInfrastructureChangeItem nici) {
		hashCode = 0;
		this.clusterList.put(new Integer(nici.getClusterId()), nici);		
	}
	
	public NetInfrastructureChangeItem getNetInfrastructureChangeItem(int clusterId) {
		// Null when the cluster has no entry.
		return (NetInfrastructureChangeItem) this.clusterList.get(new Integer(clusterId));
	}

	public int hashCode() {
		if(hashCode == 0) {
			int result = INITIAL_HASH_VALUE;
			final Iterator iter = clusterList.values().iterator();
			while(iter.hasNext()) {
				NetInfrastructureChangeItem nici = (NetInfrastructureChangeItem) iter.next();
				// Folds items in ascending cluster order: a single item with hash h gives 37 * 17
				// + h = 629 + h.
				result = HASH_MULTIPLIER * result + nici.hashCode();
			}
			hashCode = result;
		}
		return hashCode;
	}

	public boolean equals(Object otherObj) {
		if(!(otherObj instanceof NetInfrastructureChange)) {
			return false;
		}
		
		NetInfrastructureChange other = (NetInfrastructureChange) otherObj;
		if(this.clusterList.size() != other.getClusterList().size()) {
			return false;
		}
		
		final Iterator localIterator = clusterList.values().iterator();
		// Both iterators run in ascending cluster id order, so once the sizes match, items are
		// compared pair by pair.
		final Iterator otherIterator = other.getClusterList().iterator();
		while(localIterator.hasNext()) {
			NetInfrastructureChangeItem localChange = (NetInfrastructureChangeItem) localIterator.next();
			NetInfrastructureChangeItem otherChange = (NetInfrastructureChangeItem) otherIterator.next();
			if(!localChange.equals(otherChange)) {
				return false;
			}
		}
		return true;
	}
	
	public Collection getClusterList() {
		// A live view of the map's values in cluster order, not a copy.
		return this.clusterList.values();
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("NetInfrastructureChange (clusterId, delta): ");
		Iterator iter = clusterList.values().iterator();
		while(iter.hasNext()) {
			NetInfrastructureChangeItem nici = (NetInfrastructureChangeItem) iter.next();
			buf.append(" (" + nici.getClusterId());
			// Only server type 0 is printed.
			buf.append("," + nici.getServersChanged(0) + ")");
		}
		return buf.toString();
	}
	
	public Object clone() {
		ArrayList newNiciList = new ArrayList(this.clusterList.values().size());
		Iterator iter = this.clusterList.values().iterator();
		while(iter.hasNext()) {
			NetInfrastructureChangeItem nici = (NetInfrastructureChangeItem)iter.next();
			newNiciList.add(nici.clone());
		}
		return new NetInfrastructureChange(newNiciList);
	}
}
