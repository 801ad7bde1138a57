package com.quasavio.kanaha.stabilizer;

import com.quasavio.ejb.recommendations.RecommendationChangeListener;
import com.quasavio.kanaha.datacentermodel.Application;
import com.quasavio.kanaha.datacentermodel.ApplicationUC;
import com.quasavio.kanaha.datacentermodel.Cluster;
import com.quasavio.kanaha.datacentermodel.DcmObjectId;
import com.quasavio.kanaha.datacentermodel.KanahaComponent;
import com.quasavio.kanaha.datacentermodel.Recommendation;
import com.quasavio.kanaha.jms.invocation.Invocation;
import com.quasavio.kanaha.jms.invocation.InvocationFactory;
import com.quasavio.kanaha.resourcebroker.ClusterRecommendation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.log4j.Logger;

/**
 * This bean is designed to listen for changes in a cluster's size then decide
 * whether or not the cluster can be permitted to grow another dynamic node.
 */
public class StabilizerBean implements Stabilizer, RecommendationChangeListener, Startable, Serviceable {
    public static final String IBM_COPYRIGHT = "Licensed Materials - Property of Example Corp.\n5724-F75\n"
            + "(C) Copyright Example Corp.  2003\n" + "All Rights Reserved\n" + "US Government Users Restricted Rights -"
            + "Use, duplication or \n"
            + "disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

    static Logger log = Logger.getLogger(StabilizerBean.class.getName());

    static final String POST_DEPLOYMENT_DELAY = "stabilizer-post-deployment-delay-msec";

    static final String MODERATION_PERIOD = "stabilizer-moderation-period-msec";

    private ApplicationUC dcm = null;

    private Invocation jmsInvocation = InvocationFactory.getInstance();

    /**
     * Maps recommendation id to Recommendation. The monitor of this map also guards
     * hmDeploymentInProgressCount; stabilizeResource takes it before the appList monitor.
     */
    HashMap hmPendingChanges = new HashMap();

    /**
     * Maps cluster id to its number of deployments in progress. A positive count makes
     * stabilizeResource cancel new recommendations for that cluster.
     */
    HashMap hmDeploymentInProgressCount = new HashMap();

    /**
     * The monitor of appList also guards hmClusterToPoolId, hmPreviousDecision and the pool
     * reference counts in idleServers.
     */
    private ArrayList appList =  new ArrayList();
    private HashMap hmClusterToPoolId = new HashMap();
    /**
     * Maps cluster id to the action last recorded for it outside a moderation window.
     */
    private HashMap hmPreviousDecision = new HashMap();

    /**
     * Milliseconds a finished deployment keeps blocking its cluster. The default is 0.
     */
    private int postDeploymentDelay = 0;
    
    /**
     * Reset to 0 by start(), so the first call after start falls outside the window unless
     * moderatePeriod exceeds the clock value.
     */
    private long lastModerateStart;
    private int moderatePeriod;

    private IdleServers idleServers = null;

    /**
     * Initialize the object that contains pending recommendations.
     */
    public void start() {
        // Clearing first lets start() run again without counting pools, applications or pending
        // changes twice.
        hmPendingChanges.clear();
        hmDeploymentInProgressCount.clear();
        appList.clear();
        hmClusterToPoolId.clear();
        hmPreviousDecision.clear();
        
        // This must come before the addApplication calls below, because addApplication registers
        // each pool through idleServers.
        idleServers = new IdleServers(dcm);
        Collection currentAppCollection = dcm.findAllApplications();
        Iterator appIter = currentAppCollection.iterator();
        
        while (appIter.hasNext())
        {
            Application app = (Application)appIter.next();
            // Applications in maintenance are not tracked, so their clusters get no pool mapping.
            if (!app.isInMaintenance())
            {
                addApplication(app.getId());
            }
        }
           
        // A missing or non-numeric property gives 0. For the moderation period, 0 means a window
        // only inside the same millisecond.
        postDeploymentDelay = fetchPersistedInt(POST_DEPLOYMENT_DELAY, 0);
        moderatePeriod = fetchPersistedInt(MODERATION_PERIOD, 0);
        lastModerateStart = 0;
        
        // populate pendingChanges with all the in progress recommendations
        Collection recommendations = dcm.findInProgressRecommendations();
        Iterator iter = recommendations.iterator();
        while (iter.hasNext()) {
            Recommendation recommendation = (Recommendation) iter.next();
            // Only in-progress recommendations are counted as pending when the state is rebuilt.
            if (recommendation.getStatus() == Recommendation.IN_PROGRESS) {
                addPendingChange(recommendation);
            }
        }

        // The listener is registered last, so deployment events are handled only after the pending
        // state is rebuilt.
        if (jmsInvocation != null) {
            jmsInvocation.addListener(this, RecommendationChangeListener.class);
        }
    }

    /**
     * Clean up.
     */
    public void stop() throws Exception {
        if (jmsInvocation != null) {
            jmsInvocation.removeListener(this);
        }
    }

    /**
     * Access the DCM.
     */
    public void service(ServiceManager serviceManager) throws ServiceException {
        // dcm has to be set here or through setDcm before start(), which uses it at once.
        dcm = (ApplicationUC) serviceManager.lookup(ApplicationUC.class.getName());
    }

    public void setDcm(ApplicationUC dcm) {
        this.dcm = dcm;
    }

    public void setJmsInvocation(Invocation jmsInvocation) {
        this.jmsInvocation = jmsInvocation;
    }

    
    /**
     * Values are read from the resource broker component's properties.
     */
    private int fetchPersistedInt(String key, int defaultValue) {
        String propertyStr = dcm.getProperty(DcmObjectId.KANAHA, KanahaComponent.RESOURCE_BROKER.getId(), key, null);
        
        int value;
        try {
            // A null property makes parseInt throw, so a missing key also falls back to
            // defaultValue.
            value = Integer.parseInt(propertyStr);
        } catch (Exception e) {
            value = defaultValue;
        }
        
        return value;
    }
    
    /**
     * Determines how many servers can be allocated to the requested cluster,
     * based on how many spare servers are in the spare pool as well as what
     * other clusters have requested servers from that spare pool.
     * 
     * @param optimizerRecommendations
     *                   The recommendations produced by the optimizer.
     * @return ClusterRecommendation[] The revised set of recommendations.
     */
    public ClusterRecommendation[] stabilizeResource(ClusterRecommendation[] optimizerRecommendations) {
        //If optimizerRecommendation.length = 0, return empty stabilizerResults
        ClusterRecommendation[] stabilizerResults =
            new ClusterRecommendation[optimizerRecommendations.length];
        
        // Idle counts are reloaded once per call. The loop below decrements its local copy, so
        // clusters sharing a pool cannot together get more than the pool holds. Example: with 3
        // idle servers, cluster A asking 2 and then B asking 2 gives A 2 and B 1.
        synchronized (appList) {
            idleServers.refresh();
        }
        
        // With a moderatePeriod of 5000 and the last decision 3000 ms ago, this call is inside the
        // window.
        boolean bInModeratePeriod =
            System.currentTimeMillis() - lastModerateStart <= moderatePeriod;
        // Eliminate any recommendations for clusters where a change is already in
        // progress.
        // Allocate servers from the spare pool in such a way that competing
        // clusters will not get more servers than the pool can provide.
        synchronized (hmPendingChanges) {
            // Lock order is hmPendingChanges and then appList. isChangePending takes
            // hmPendingChanges again, which is allowed because Java monitors are reentrant.
            synchronized (appList) {
                for (int i = 0; i < optimizerRecommendations.length; i++) {
                    ClusterRecommendation cr = optimizerRecommendations[i];
                    int action = cr.getRecommendedAction();
                    double numberOfServers = cr.getNumberOfServers();
                    int clusterId = cr.getClusterId();

                    String reason="";
                    // if there are existing changes for the requested cluster,
                    // cancel
                    // the current recommendation.

                    if (isChangePending(clusterId)) {
                        // Any pending deployment for the cluster turns the recommendation into no
                        // action, whatever was asked.
                        numberOfServers = 0;
                        action = 0;
                        reason = "deployment in progress for clusterID="+clusterId;
                        log.info(reason);
                    } else if (action == 1) {
                        double requestedServers = cr.getNumberOfServers();
                        int serversToGive = 0;

                        //  check that enough spare servers exist in the spare
                        // pool
                        Integer poolId = (Integer)hmClusterToPoolId.get(new Integer(clusterId));
                        int poolIdleServers = idleServers.get(poolId);
                        
                        // The loop runs while iReq is below a double, so a fractional request
                        // rounds up. For example, 2.5 runs for iReq 0, 1 and 2 and can give 3
                        // servers.
                        for (int iReq = 0; iReq < requestedServers; iReq++) {
                            if (poolIdleServers >= 1) {
                                poolIdleServers--;
                                serversToGive++;
                            }
                        }
                        // update the idle servers in the pool
                        idleServers.set(poolId, poolIdleServers);
                        numberOfServers = serversToGive;

                        if (numberOfServers < requestedServers) {
                            reason = "not enough spare servers in poolID="+poolId;
                            log.info(reason);
                        }

                    }

                    //moderate the recommendation
                    if (bInModeratePeriod) {
                        Integer previousAction = 
                          (Integer)hmPreviousDecision.get(new Integer(clusterId));
                        if ( previousAction != null ) {
                            if ( (previousAction.intValue() != action) && 
                                 (previousAction.intValue() != 0) &&
                                 (action != 0)) {
                                // moderate the recommendation by dampening the action
                                // by 50% 
                                numberOfServers = Math.floor(numberOfServers / 2);
                                log.info("moderating size of change for clusterID="+clusterId);
                                if (reason.length() > 0) {
                                    reason = reason + "\r\n";
                                }
                                reason = reason + "moderating size of change for clusterID="+clusterId;
                            }
                        }
                    } else {
                        //if the number of servers is zero, than the action must be
                        // "no action.
                        if (numberOfServers == 0) {
                            action = 0;
                        }
                       //Record the previous decision
                       hmPreviousDecision.put(new Integer(clusterId), new Integer(action));
                       //Set the last time that moderation was performed.
                       lastModerateStart = System.currentTimeMillis();
                    }
     
                    // populate stabilizerResults[i]
                    stabilizerResults[i] = new ClusterRecommendation(action, numberOfServers, cr);
                    if (reason.length() > 0) {
                        stabilizerResults[i].setStabilizerReason(reason);
                    }
                }
            }
        }
        return stabilizerResults;
    }

    // interface RecommendationChangeListener
    public void deploymentFinished(final int recommendationId, int recommendationType, final int _clusterId,
    		boolean successful) {
        // clear the pending recommendation after the post deployment delay; the timer ends with
        // its one task
        final Timer timer = new Timer();
        
        TimerTask timerTask = new TimerTask() {
            public void run() {
                timer.cancel();
                Recommendation svrEvent = null;                
                Integer clusterId = new Integer(_clusterId);
                int newDeploymentCount = 0;

                synchronized (hmPendingChanges) {
                    // The count decremented below is the one for the cluster id passed with the
                    // event, not the one stored in the Recommendation.
                    svrEvent = (Recommendation) hmPendingChanges.remove(new Integer(recommendationId));

                    if (svrEvent == null) {
                        log.warn("removePendingChange - recommendation not found: " + " recommendationId=" + recommendationId);
                        return;
                    }

                    // remove recommendation from the deployment count
                    Integer deploymentInProgressCount = (Integer) hmDeploymentInProgressCount.get(clusterId);
                    if (deploymentInProgressCount != null) {
                        newDeploymentCount = deploymentInProgressCount.intValue() - 1;
                        // The entry is kept at 0 and not removed. isChangePending treats 0 as not
                        // pending.
                        hmDeploymentInProgressCount.put(clusterId, new Integer(newDeploymentCount));
                    } else {
                        log.error("removePendingChange - no pendingChange entry for recommendationId=" + recommendationId);
                    }
                }
                log.debug( "removePendingChange recommendationId="+recommendationId + " clusterId="+clusterId+ " new deploymentCount="+newDeploymentCount);
            }
        };
        timer.schedule(timerTask, postDeploymentDelay);


    }

    public void addPendingChange(Recommendation event) {
        Integer recommendationId = new Integer(event.getId());
        Integer clusterId = new Integer(event.getClusterId());
        int newDeploymentCount = 0;

        synchronized (hmPendingChanges) {
            // start() and deploymentStarted can both report the same recommendation. Ignoring
            // repeats keeps the cluster count from being raised twice.
            if (hmPendingChanges.containsKey(recommendationId)) {
                log.warn("addPendingChange - duplicate recommendation: recommendationId=" + recommendationId);
                return;
            }

            hmPendingChanges.put(recommendationId, event);

            // increment the count of in progress deployments for the specified
            // cluster
            Integer deploymentInProgressCount = (Integer) hmDeploymentInProgressCount.get(clusterId);

            if (deploymentInProgressCount != null) {
                newDeploymentCount = deploymentInProgressCount.intValue();
            }

            newDeploymentCount++;
            hmDeploymentInProgressCount.put(clusterId, new Integer(newDeploymentCount));
        }

        log.debug("addPendingChange recommendationId=" + recommendationId + " clusterId=" + clusterId + " new deploymentCount="
            + newDeploymentCount);
    }

    public void deploymentStarted(int recommendationId) {
        addPendingChange(dcm.findRecommendation(recommendationId));
    }

    private boolean isChangePending(int clusterId) {

        int count = 0;

        synchronized (hmPendingChanges) {
            Integer pendingChangeCount = (Integer) hmDeploymentInProgressCount.get(new Integer(clusterId));
            if (pendingChangeCount != null) {
                count = pendingChangeCount.intValue();
            }
        }
        // Only a count above 0 blocks the cluster.
        if (count > 0) {
            return true;
        }
        return false;
    }

    public String listDeploymentsInProgress()
    {
        StringBuffer textBuf = new StringBuffer();
        synchronized (hmPendingChanges) {
            if(hmPendingChanges.size() == 0){
                textBuf.append("no deployments in progress");
            }
            else{
                Iterator iter = hmPendingChanges.values().iterator();
                while (iter.hasNext()) {
                    Recommendation pendingChange = (Recommendation) iter.next();
                    textBuf.append(" recommendationID=" + pendingChange.getId());
                    textBuf.append(" status=" + pendingChange.getStatus());
                    textBuf.append(" clusterID=" + pendingChange.getClusterId());
                    textBuf.append(" numberOfServers=" + pendingChange.getNumberOfServers());
                    // Entries are separated with HTML line breaks.
                    textBuf.append("<br>");
                }
            }
        }
        return textBuf.toString();
    }
    
    /**
     * Add an application to the list of applications that are being managed by
     * the Stabilizer and register the spare pools of its clusters.
     */
    public void addApplication(int applicationId) {
        synchronized (appList) {
            // Each call adds one pool reference per pooled cluster, so each add needs a matching
            // removeApplication before the pool's stats are dropped.
            appList.add(new Integer(applicationId));
            Iterator iterator = dcm.findClustersByApplicationId(applicationId).iterator();
            while (iterator.hasNext()) {
                Cluster cluster = (Cluster)iterator.next();
                Integer poolId = cluster.getPoolId();
                // Clusters without a pool get no mapping and are not counted in any pool.
                if ( poolId != null ) {
                    Integer clusterId = new Integer(cluster.getId());
                    hmClusterToPoolId.put(clusterId, poolId);
                    idleServers.addPoolReference(poolId);
                }
            }
        }
    }

    /**
     * Tells the Stabilizer that an Application has been removed from the
     * managed group.
     */
    public void removeApplication(int applicationId) {
        synchronized (appList) {
            Integer appId = new Integer(applicationId);
            // Ids that were never added are ignored, so pool references are not decremented for
            // them.
            if (appList.contains(appId) ) {
                Iterator iterator = dcm.findClustersByApplicationId(applicationId).iterator();
                while (iterator.hasNext()) {
                    Cluster cluster = (Cluster)iterator.next();
                    Integer poolId = cluster.getPoolId();
                    if ( poolId != null ) {
                        hmClusterToPoolId.remove(cluster.getIntegerId());
                        idleServers.removePoolReference(poolId);
                    }
                    // The previous decision is dropped for every cluster of the application,
                    // whether or not it has a pool.
                    hmPreviousDecision.remove(cluster.getIntegerId());
                }
                appList.remove(appId);
            }
        }
    }


    /**
     * @return moderate period in milseconds
     */
    public int getModeratePeriod() {
        return moderatePeriod;
    }

    /**
     * @return post deploy time
     */
    public int getPostDeploymentDelay() {
        return postDeploymentDelay;
    }

    /**
     * @param moderatePeriod sets the moderatePeriod in millisecond.
     */
    public void setModeratePeriod(int moderatePeriod) {
        this.moderatePeriod = moderatePeriod;
    }

    /**
     * @param postDeploymentDelay sets the post deployment delay in millisecond.
     */
    public void setPostDeploymentDelay(int postDeploymentDelay) {
        this.postDeploymentDelay = postDeploymentDelay;
    }

    

    /**
     * A cache of statistics about spare pools.  This cache is initialized
     * after an application has been registered and is refreshed from the DCM
     * each time recommendations are stabilized.
     */
    private class IdleServers {
        /**
         * Maps pool id to its cached idle count and reference count.
         */
        private HashMap hmPoolStats = new HashMap();
        
        private ApplicationUC dcm;
        
        public IdleServers(ApplicationUC dcm) {
            this.dcm = dcm;
        }
        
        /**
         * Increments the reference counter for the specified spare pool.
         * If the pool is already being managed, the counter is incremented
         * by one.
         */
        void addPoolReference(Integer poolId) {
            PoolStats poolStats = (PoolStats)hmPoolStats.get(poolId);
            
            if ( poolStats == null ) {
                // A new PoolStats starts with a reference count of 1, which counts this first
                // caller.
                hmPoolStats.put(poolId, new PoolStats());
                log.debug("created new PoolStats for poolId="+poolId);
            } else {
               int refCount = poolStats.incrementReferenceCount();
               log.debug("PoolStats for poolId="+poolId+" refCount="+refCount);
            }
            return;
        }

        /**
         * Decrements the reference counter for the specified spare pool.
         * If there are no more references an attempt is made to remove the 
         * PoolStats object.
         */
        void removePoolReference(Integer poolId) {
            PoolStats poolStats = (PoolStats)hmPoolStats.get(poolId);
            
            if ( poolStats != null ) {
               int refCount = poolStats.decrimentReferenceCount();
               // Stats are dropped once the last cluster referring to the pool is gone.
               if ( refCount <= 0 ) {
                  hmPoolStats.remove(poolId);
                  log.debug("Removing PoolStats for poolId="+poolId);
               }
            }
            return;
        }
        
        /**
         * Refresh the locally cached values of idle servers in the spare pool.
         */
        public void refresh() {
            // Only pools that have a live reference are reloaded from the DCM.
            Iterator iterator = hmPoolStats.keySet().iterator();
            
            while ( iterator.hasNext() ) {
                Integer poolIdKey = (Integer)iterator.next();
                int numIdleServers = 
                       dcm.findNumberOfIdleServersBySparePoolId(poolIdKey);
                set(poolIdKey, numIdleServers);
                log.info("refresh: poolID="+poolIdKey.intValue()+" spareServers="+numIdleServers);
            }
        }
        
        int get(Integer poolId) {
            PoolStats poolStats = (PoolStats)hmPoolStats.get(poolId);
            
            if ( poolStats == null ) {
                log.error("Unexpected reference to poolId="+poolId);
                return 0;
            }
            return poolStats.getNumberOfServers();
        }
        
        void set(Integer poolId, int idleServers) {
            PoolStats poolStats = (PoolStats)hmPoolStats.get(poolId);
            
            if ( poolStats == null ) {
                poolStats = new PoolStats();
                log.debug("created new PoolStats for poolId="+poolId);
            } 
            poolStats.setNumberOfServers(idleServers);
            log.debug("Resource pool "+poolId+" has "+idleServers+" idle servers.");
        }
      
    }
    
    /**
     * Statistics about the number of servers assigned to the pool.
     */
    private class PoolStats {
        private int numberOfServers = 0;
        /**
         * Starts at 1 because PoolStats is created for its first referring cluster.
         */
        private int referenceCount = 1;
        
        public int getNumberOfServers() {
            return numberOfServers;
        }
        /**
         * @param numberOfServers The numberOfServers to set.
         */
        public void setNumberOfServers(int numberOfServers) {
            this.numberOfServers = numberOfServers;
        }
        
        public int incrementReferenceCount() {
            referenceCount++;
            return referenceCount;
        }
        
        public int decrimentReferenceCount() {
            referenceCount--;
            return referenceCount;
        }
    }

}
