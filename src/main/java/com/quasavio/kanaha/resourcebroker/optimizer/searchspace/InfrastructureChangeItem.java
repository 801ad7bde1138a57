package com.quasavio.kanaha.resourcebroker.optimizer.searchspace;

/**
 * A single cluster change (cluster, server type, server delta) within an InfrastructureChange
 */

public class InfrastructureChangeItem {
    private int clusterid;
    private int serverType;
    private int deltaServer;

    /**
     * Package-private, so items are made through InfrastructureChange.addChangeItem.
     */
    InfrastructureChangeItem(int newClusterid, int newServerType, int newDeltaServer)
    {
        setClusterid(newClusterid);
        setDeltaServer(newDeltaServer);
        setServerType(newServerType);
    }

    public int getClusterid() {
        return this.clusterid;
	}

    public void setClusterid(int newClusterid) {
        clusterid = newClusterid;
	}


    /**
     * The argument is ignored, so all items compare equal on server type.
     */
    public void setServerType(int newServerType) {
       // Only server type 0 is tracked
       serverType = 0;	
	}

    public int getServerType() {
        return serverType;
	}

    public void setDeltaServer(int newDeltaServer) {
       deltaServer = newDeltaServer;
	}

    public int getDeltaServer() {
        return deltaServer;
	}

    	// To verify if this change is against the argument change
	// For example if we are adding a server, then an remove server is opposite change!
	public boolean isOppositeBehaviour(InfrastructureChange change)
	{
		// Opposite means same cluster and type with deltas of opposite sign. A zero delta never
		// opposes anything.
		if(  (getClusterid() == change.getClusterid())
		   &&(getServerType() == change.getServerType())
		   &&(getDeltaServer() *  change.getDeltaServer() < 0))
		{
			return true;
		}
		return false;
	}

}
