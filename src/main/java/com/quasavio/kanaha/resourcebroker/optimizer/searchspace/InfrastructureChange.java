package com.quasavio.kanaha.resourcebroker.optimizer.searchspace;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This class represents the different kind of changes that this tree can present
 * Each node has one InfrastructureChange object, given by the change from the parent
 */

public class InfrastructureChange {
    /**
     * The getters report the first item only. Later items count only in isOppositeBehaviour and
     * getTotalServersChanged.
     */
    private ArrayList changeList;

    public InfrastructureChange(int newClusterid, int newServerType, int newDeltaServer)
	{
    	addChangeItem(newClusterid, newServerType, newDeltaServer);
	}

    /**
     * -1 means no items, though the constructor always adds one.
     */
    public int getClusterid() {
    	if(changeList == null || changeList.size() == 0) {
    		return -1;
    	}
    	
    	return ((InfrastructureChangeItem)changeList.get(0)).getClusterid();
	}

    public int getServerType() {
    	if(changeList == null || changeList.size() == 0) {
    		return -1;
    	}

    	return ((InfrastructureChangeItem)changeList.get(0)).getServerType();
	}
	
	public int getDeltaServer() {
    	if(changeList == null || changeList.size() == 0) {
    		return -1;
    	}

    	return ((InfrastructureChangeItem)changeList.get(0)).getDeltaServer();
	}
	
	// To verify if this change is against the argument change
	// For example if we are adding a server, then an remove server is opposite change!
	public boolean isOppositeBehaviour(InfrastructureChange change)
	{
	    // True if any item opposes the first item of the argument, since its getters read that
	    // item.
	    if(changeList == null || changeList.size() == 0) {
	    	return false;
	    }
	
	    for(int iIdx = 0; iIdx < changeList.size(); iIdx++) {
	    	InfrastructureChangeItem changeItem = (InfrastructureChangeItem)changeList.get(iIdx);
	    	if(changeItem.isOppositeBehaviour(change)) {
	    		return true;
	    	}
	    }
	    
		return false;
	}

	/**
	 * Sum of all item deltas; for example, +2 and -1 give 1.
	 */
	public int getTotalServersChanged() {
		int iChange = 0;
		
	    for(int iIdx = 0; iIdx < changeList.size(); iIdx++) {
	    	InfrastructureChangeItem changeItem = (InfrastructureChangeItem)changeList.get(iIdx);
	    	iChange += changeItem.getDeltaServer();
	    }

		return iChange;
	}
    
    /**
     * Returns the live list, so callers' edits change this object.
     */
    public Collection getInfrastructureChangeItem() {
    	return changeList;
	}
    
    public void addChangeItem(int newClusterid, int newServerType, int newDeltaServer) {
    	if(changeList == null) {
    		changeList = new ArrayList();
    	}
    	
    	InfrastructureChangeItem changeItem = new InfrastructureChangeItem(newClusterid, newServerType, newDeltaServer);
    	changeList.add(changeItem);
	}
}
