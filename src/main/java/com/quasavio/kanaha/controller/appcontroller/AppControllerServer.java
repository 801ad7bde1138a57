package com.quasavio.kanaha.controller.appcontroller;

import com.quasavio.ejb.operatingmode.EffectiveModeChangeListener;
import com.quasavio.kanaha.dataacquisitionengine.DataAcquisitionEngine;
import com.quasavio.kanaha.dataacquisitionengine.DataAcquisitionEngineFactory;
import com.quasavio.kanaha.dataacquisitionengine.Sample;
import com.quasavio.kanaha.dataacquisitionengine.SampleListener;
import com.quasavio.kanaha.dataacquisitionengine.SubscriptionException;
import com.quasavio.kanaha.datacentermodel.Application;
import com.quasavio.kanaha.datacentermodel.ApplicationUC;
import com.quasavio.kanaha.datacentermodel.DcmObjectId;
import com.quasavio.kanaha.datacentermodel.DcmObjectType;
import com.quasavio.kanaha.datacentermodel.KanahaComponent;
import com.quasavio.kanaha.datacentermodel.OperatingModeType;
import com.quasavio.kanaha.infrastructure.consistency.InventoryCheckable;
import com.quasavio.kanaha.jms.invocation.Invocation;
import com.quasavio.kanaha.jms.invocation.InvocationFactory;
import com.quasavio.kanaha.util.TimeStampedValueSet;
import com.quasavio.kanaha.util.exception.ErrorCode;
import com.quasavio.kanaha.util.exception.KanahaApplicationException;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Iterator;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.log4j.Logger;

/**
 * The singular instantiation of this class supports a set of AppController instances, one for 
 * each Application.
 */
public class AppControllerServer
 implements AppControllerService, 
            AppControllerServiceForRB,
            SampleListener,
            InventoryCheckable,
            EffectiveModeChangeListener, 
            Startable,
            Serviceable {


    public static final String IBM_COPYRIGHT = 
        "Licensed Materials - Property of Example\n" +
        "5724-F75\n" +
        "(C) Copyright Example Corp.  2003\n" +
        "All Rights Reserved\n" +
        "US Government Users Restricted Rights -" +
        "Use, duplication or \n" +
        "disclosure restricted by GSA ADP Schedule " +
        "Contract with Example Corp.";
    
    /** Class logger, for debugging. */
    static Logger log 
        = Logger.getLogger(AppControllerServer.class.getName());
    
    /**
     * AppControllers supported by this AppControllerServer, keyed by application ID. 
     */
    HashMap hmAppControllers                     = null;
    
    // components this services depends on:
    
    private ApplicationUC                   dcm  = null;
    
    /**
     * Created when the object is constructed; setDataAcquisitionEngine can replace it, but only
     * before start(), since start() hands it to daeHelper.
     */
    private DataAcquisitionEngine dataAcquisitionEngine 
        = DataAcquisitionEngineFactory.newDataAcquisitionEngine();
    
    /**
     * Built in start() from the engine and dcm set at that moment, so any setter for either must
     * be called before start().
     */
    DataAcquisitionEngineHelper daeHelper = null;
    
	/**
	 * Shared singleton queue: sample runner threads enqueue results here and nextResult() dequeues
	 * them.
	 */
	AppControllerQueue appControllerQueue = AppControllerQueue.getInstance();
      
    /**
     * Invocation service for subscribing to UI invocations
     */
    private Invocation jmsInvocation 
        = InvocationFactory.getInstance();
    
    // constants dealing with prediction intervals:
    
    private static final int FIFTEEN_MINUTES = 1000 * 60 * 15; // msec/min
    
    /** Duration of the finest-grained prediction interval. */
    private static final int DEFAULT_PREDICTION_INTERVAL_LENGTH =
        FIFTEEN_MINUTES;
    
    /**
     * The default is 15 * 60 * 1000 = 900000 ms; start() overwrites it from the stored property.
     */
    private int predictionIntervalLength = DEFAULT_PREDICTION_INTERVAL_LENGTH;
    
    /** Total Number of prediction intervals computed - 
     *  each subsequent one prediction interval length longer than the previous.
     */
    private static final int numberOfPredictionIntervals = 1;
    
    // Thread to run onSample()
    private Thread onSampleThread = null;
    /**
     * Only used to give each runner thread a distinct name; it increments once per started thread.
     */
    private long onSampleThreadId = 0;
    		
    /** Empty constructor. */  	
    public AppControllerServer() {
    }
    
    /** 
     * Initialize worker threads for this component and SSM. 
     */
    public void start() throws  AppControllerException
    {            
        // Requires dcm to be set beforehand, through service() or setDcm().
        daeHelper = new DataAcquisitionEngineHelper(dataAcquisitionEngine, dcm);
        
        // The map is created here, so methods that lock or read hmAppControllers depend on start()
        // having run.
        hmAppControllers = new HashMap();
        
        // Read the prediction interval from the KANAHA record in the props table,
        // If found, set the prediction interval length,
        // If not found: use the default value for the prediction interval length 
        // (currently 15 minutes)
        String sPredictionIntervalLength =
            dcm.getProperty(DcmObjectId.KANAHA,KanahaComponent.APPLICATION_CONTROLLER.getId(),
            	"predictor-prediction-interval-msec", 
                String.valueOf(DEFAULT_PREDICTION_INTERVAL_LENGTH));
        // Text that is not a number also falls back to the default.
        try{
        	setPredictionIntervalLength(Integer.parseInt(sPredictionIntervalLength));
        } catch(NumberFormatException ex){
        	setPredictionIntervalLength(DEFAULT_PREDICTION_INTERVAL_LENGTH);
        }
        
        Iterator appIter = dcm.findAllApplications().iterator();
        while (appIter.hasNext()) {
            Application newApp = (Application) appIter.next();
            // Applications in maintenance get no controller now; effectiveModeChanged adds one
            // when they leave maintenance.
            if (!newApp.isInMaintenance()) {
                try{
                    addApplication(newApp);
                }catch(KanahaApplicationException ex){
                	// One failing application does not stop start(); it is simply left without a
                	// controller.
                	log.warn("Error initializing AppController for application '" + newApp.getName() + "':" + ex.getLogString());
                }
            }
        }
        
        // Make sure we get any uiinvocations for changing operating mode of Applications.
        if (jmsInvocation != null)
            jmsInvocation.addListener(this, EffectiveModeChangeListener.class);     
        
        // The listener is registered before polling starts so the first published sample is not
        // missed.
        if (dataAcquisitionEngine != null) {
            dataAcquisitionEngine.addSampleListener(this);
            dataAcquisitionEngine.startPolling();
        }
        
    }
    
    
    /** Stop worker threads for this component. */
    public void stop() throws Exception
    {
        // Polling stops before the listener is removed. A runner thread already in progress is not
        // waited for.
        if (dataAcquisitionEngine != null) {
            dataAcquisitionEngine.stopPolling();
            dataAcquisitionEngine.removeSampleListener(this);
        }
        
        if (jmsInvocation != null)
            jmsInvocation.removeListener(this);
        
        synchronized(hmAppControllers){
            Iterator iter = hmAppControllers.keySet().iterator();
            while (iter.hasNext())
                registerMBean(((Integer)iter.next()).intValue(), null);
        }
    }
    
    /**
     * Obtain reference to this component's dependencies.
     */
    public void service(ServiceManager serviceManager) throws ServiceException
    {
        // The service is looked up by class name; the cast fails if the registered object is not
        // an ApplicationUC.
        dcm = (ApplicationUC) serviceManager.lookup(ApplicationUC.class.getName());
    }
    
    /**
     * Set specific implementation of ApplicationUC (for test harnesses).
     */
    public void setDcm(ApplicationUC dcm)
    {
        this.dcm = dcm;
    }
    
    /**
     * Set specific implementation of Invocation (for test harnesses).
     */
    public void setJmsInvocation(Invocation jmsInvocation) {
        this.jmsInvocation = jmsInvocation;
    }
    
    /**
     * Set specific implementation of DataAcquisitionEngine (for test harnesses).
     */
    public void setDataAcquisitionEngine(DataAcquisitionEngine dataAcquisitionEngine) {
        this.dataAcquisitionEngine = dataAcquisitionEngine;
    }
    /**
     * Add an Application to be supported in this AppControllerServer.
     * 
     * <p> synchronized to ensure only one thread is accessing the hash map.
     * 
     * @param application	Application to be supported
     * @throws AppControllerException
     */
    private void addApplication (Application application)
    	throws AppControllerException, SubscriptionException
    {
        // removeApplication and enableApplication lock the same map. Java monitors are reentrant,
        // so the nested locking from enableApplication does not block.
        synchronized(hmAppControllers){
            AppControllerBean appController = 
                new AppControllerBean(application, getPredictionIntervals());
            // The controller subscribes before it is stored, so if subscribing throws, nothing is
            // put in the map.
            appController.subscribeDataAcquisitionEngine(daeHelper);            
            // A second add for the same ID replaces the earlier entry in the map.
            hmAppControllers.put(new Integer(application.getId()), appController);
            registerMBean(application.getId(), appController);
        }
        
    }

    /**
     * Remove an Application supported in this AppControllerServer.
     * 
     * <p> synchronized to ensure only one thread is accessing the hash map.
     * 
     * @param application	Application to be removed
     * @throws AppControllerException
     */
    private void removeApplication (Application application)
    	throws AppControllerException
    {
        synchronized(hmAppControllers){
            AppControllerBean appController = 
                (AppControllerBean)hmAppControllers.get(new Integer(application.getId()));
            // An ID with no controller is a no-op.
            if (appController != null){
                appController.unSubscribeDataAcquisitionEngine(daeHelper);
                hmAppControllers.remove(new Integer(application.getId()));
                registerMBean(application.getId(), null);
            }
        }
    }

    /**
     * Register an application's controller with the platform MBean server as
     * com.quasavio.kanaha:type=AppControllerBean,id=applicationId, replacing any bean under that
     * name, or only unregister it when appController is null. A failure is logged.
     * 
     * @param applicationId	ID of the controller's application
     * @param appController	controller to register, or null
     */
    private void registerMBean(int applicationId, AppControllerBean appController) {
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName("com.quasavio.kanaha:type=AppControllerBean,id=" + applicationId);
            if (server.isRegistered(name))
                server.unregisterMBean(name);
            if (appController != null)
                server.registerMBean(appController, name);
        } catch (JMException ex) {
            log.warn("Cannot register the AppController MBean of application " + applicationId + ": " + ex);
        }
    }

    /**
     * Get the IDs of this AppControllerServer's applications.
     * @return int[] application ID's
     */ 
    public int[] getApplicationIDs() {
    	// This AppControllerServer's application IDs
        synchronized(hmAppControllers){
            int[] appIdList = new int[hmAppControllers.size()];
            // IDs come out in HashMap iteration order, not sorted.
            Iterator iter = hmAppControllers.keySet().iterator();
            for (int i=0; iter.hasNext(); i++)
                appIdList[i] = ((Integer)iter.next()).intValue();
            return appIdList;
        }
    }
        
    /**
     * Compute the prediction intervals for an AppController in milliseconds.
     * 
     */
    private long[] getPredictionIntervals(){
        // Element i is (i + 1) * length. With one interval and the default length the result is
        // {900000}; with two it would be {900000, 1800000}.
        long[] predictionIntervals = new long[numberOfPredictionIntervals];
        for(int iInterval = 0; iInterval < numberOfPredictionIntervals; iInterval++){
        	// (iInterval + 1) times predictionIntervalLength.
            predictionIntervals[iInterval] = (iInterval + 1)*getPredictionIntervalLength();
        }
        return predictionIntervals;
    }
    
    /**
     * Process the sample data for an AppController.
     * 
     * <p>This method:
     * <ol><li> estimates infrastructure needs for this application of this appController
     * 		(the controller itself does not know the total set of applications which make up a cluster)
     * <li> constructs and returns the AppControllerResult containing these infrastructure needs
     * </ol>
     * 
     * @param appController		the controller that has this sample for its application
     * @param data				time stamped values of the current sample
     * @return AppControllerResult which holds infrastructure needs for the cluster
     *    		  				of this application
     */
    final AppControllerResult processAppInput(AppController appController, TimeStampedValueSet data)
        throws AppControllerException{
        
        // Estimate infrastructure needs for this application of this AppController.
        // (appController does not know the total set of applications which make up a cluster)
        //
        InfrastructureNeeds[] infrastructureNeeds = 
            appController.estimateInfrastructureNeeds(data);
        
        // Construct and return the AppControllerResult.
		//
        AppControllerResult acr = 
            new AppControllerResult(appController.getApplication().getId(),
                    			    infrastructureNeeds);
        return acr;
        
    }
    
    /**
     * Process the newest sample from a DataAcquisitionEngine.
     * 
     * <p>A new thread is created to call AppController.onSample (and to process the 
     *    AppControllerResult) so sample threads don't accumulate. Samples arriving 
     *    while the previous thread is still running are simply dropped.
     * 
     * @param  sample    Current sample from the DataAcquisitionEngine
     * 
     */
    public synchronized void onSample(Sample sample){
        // A null sample is ignored.
        if (sample == null) return;
        
        // The method is synchronized, so the check and the thread creation cannot interleave with
        // another sample. A sample arriving while a runner is still alive is dropped.
        if (onSampleThread != null && onSampleThread.isAlive())
            return;
        
        // The counter in the thread name increases with every thread started.
        onSampleThread = new Thread("AppControllerServer.onSample runner " + onSampleThreadId++){
            
            public void run(){
                
		        try{
                    // The runner holds the map lock for the whole pass. Adding, removing, enabling
                    // and checkApplicationConfigured wait until the pass ends.
                    synchronized(hmAppControllers){
                        
                        // Collect the results of all applications for this sample.
                        AppControllerServerResult acsr = 
                            new AppControllerServerResult(System.currentTimeMillis(), 0, null);
                        
                        // The value set is derived once per sample and shared by every controller.
                        TimeStampedValueSet valueSet = daeHelper.getTimeStampedValueSet(sample);
                        
                        // call on sample for each appcontroller
                        for (Iterator iter = hmAppControllers.values().iterator(); iter.hasNext();) {
                            AppControllerBean appCont = (AppControllerBean)iter.next();
                            try{

                                // Only controllers that report they used the sample contribute a
                                // result.
                                boolean sampleIsUsed = appCont.onSample(valueSet);
                                
                                if (sampleIsUsed) {
                                    
                                    AppControllerResult acr = processAppInput(appCont, valueSet);
                                    
                                    // Add the infrastructure requirements for this application of the AppControler
                                    // to the AppControllerServerResult.
                                    //
                                    acsr.addNewOutput(acr);
                                }
                                
                            } catch(KanahaApplicationException ex){
                                // log the Application Specific problem and go on to the next
                                log.warn(ex.getLogString());
                            } catch (Exception ex) {
                                // log the error and  go on to the next
                            	AppControllerException acEx = new AppControllerException(ErrorCode.unexpectedControllerException, ex);
                                // A failure in one controller is logged and the loop moves on to
                                // the next.
                                log.warn(acEx.getLogString());
                            }
                        }

                        // Send the AppControllerServer model predictions to the ResourceBalancer
                        // only if results were found, 
						if (acsr.size() > 0)
							appControllerQueue.enQueue(acsr);
                        
                    }
                } catch (Throwable ex){
                    // catch anything unexpected
                    AppControllerException acEx = new AppControllerException(ErrorCode.unexpectedControllerException, ex);
            		// Throwable is caught so that nothing escapes the runner thread unlogged.
            		log.error(acEx.getLogString());
                }
            }
        };
        // The field is assigned before the thread starts, so the next onSample sees this thread in
        // its isAlive check.
        onSampleThread.start();          		
        
    }
    
    /**
     * Disable the AppController of an application when it enters maintenance or
     * failure mode, and enable it again when it leaves one of these modes.
     * 
     * @param typeId   type of the DcmObject that is affected
     * @param objectId Identifier of DcmObject that is affected
     * @param previousOpmode previous operating mode
     * @param newOpmode new operating mode
     *
     */
    public void effectiveModeChanged(int typeId, int objectId,
            String previousOpmode,
            String newOpmode) {
        
        log.debug("effectiveModeChanged(typeId=" + typeId
            + ",objectId=" + objectId
            + ",previousOpmode=" + previousOpmode
            + ",newOpmode=" + newOpmode
            + ")");
        
        try{
            // Mode changes for any other object type are ignored.
            if (typeId == DcmObjectType.APPLICATION.getId()){
                if (OperatingModeType.MAINTENANCE.getName().equals(newOpmode) 
                        || OperatingModeType.FAILURE.getName().equals(newOpmode)){
                    // Entering maintenance or failure disables the application. Going from
                    // maintenance to failure disables it again, which is harmless because removal
                    // of a missing entry is a no-op.
                    enableApplication(objectId, false);
                } else if (OperatingModeType.MAINTENANCE.getName().equals(previousOpmode)
                        || OperatingModeType.FAILURE.getName().equals(previousOpmode)){
                    // Re-enabled only when leaving maintenance or failure for some other mode;
                    // other transitions change nothing.
                    enableApplication(objectId, true);
                }
            }
        } catch (AppControllerException e){
            // Errors are logged, not passed back to the invocation caller.
            log.error(e.getLogString());
        }
    }

    /**
     * Enable/disable application. 
     * Stop and restart polling to ensure DataAcquisitionEngine isn't
     * trying to retrieve data records for, or publish samples for, 
     * disabled applications.
     * @param appId		ID of application to enable or disable
     * @param enable	true if application is to be enabled
     * @throws AppControllerException
     */
    private void enableApplication(int appId, boolean enable)
    	throws AppControllerException {
    	
    	Application application = dcm.findApplication(appId);
        // Polling is paused while controllers are swapped, so the engine does not fetch or publish
        // data for an application being removed.
        dataAcquisitionEngine.stopPolling();
        // Polling resumes even when the swap throws, so the other applications keep their samples.
        try {
            synchronized(hmAppControllers){
                // Removal always comes first, so enabling an already enabled application replaces its
                // controller with a new one.
                removeApplication(application);
                if (enable){
                    try{
                        // If re-adding fails, the error is logged and the application stays without a
                        // controller.
                        addApplication(application);
                    } catch (SubscriptionException se) {
                    	log.error("Failed to enable application '" + application.getName() + "':" + se.getLogString());
                    } catch (AppControllerException ace) {
                    	log.error("Failed to enable application '" + application.getName() + "':" + ace.getLogString());
                    }
                }
            }
        } finally {
            dataAcquisitionEngine.startPolling();
        }
    }
    /**
     * Check whether a application is configured in this app controller server.
     * @param appId application ID
     * @param bAutoFix whether to try to fix the database on error
     * @return true if pass
     * @throws KanahaApplicationException if check fails
     */
    public boolean checkApplicationConfigured(int appId, boolean bAutoFix)
        throws KanahaApplicationException {
        
        synchronized(hmAppControllers){
            Integer appIdKey = new Integer(appId);
            // A missing application throws instead of returning false, so true is the only return
            // value.
            if (!hmAppControllers.containsKey(appIdKey))
    			throw new KanahaApplicationException(ErrorCode.utilCheckDBInconsistent,
    			        "Application " + appId + " is not supported in this AppControllerServer.");
        }
        
        return true;
    }

    /**
     * Not applicable.
     */
    public boolean checkClusterConfigured(int clusterId, boolean bAutoFix)
        throws KanahaApplicationException {
        
        // Always throws; clusters are not checked by this component.
        throw new KanahaApplicationException(ErrorCode.utilCheckNotSupported,
                AppControllerServer.class.getName() + '-' + "checkClusterConfigured");
    }

    /**
     * Not applicable.
     */
    public boolean checkServerConfigured(int serverId, boolean bAutoFix)
        throws KanahaApplicationException {
        
        throw new KanahaApplicationException(ErrorCode.utilCheckNotSupported,
                AppControllerServer.class.getName() + '-' + "checkServerConfigured");
    }

    /**
     * Not applicable.
     */
    public boolean checkLoadBalancerConfigured(int loadBalancerId, boolean bAutoFix)
        throws KanahaApplicationException {
        
        throw new KanahaApplicationException(ErrorCode.utilCheckNotSupported,
                AppControllerServer.class.getName() + '-' + "checkLoadBalancerConfigured");
    }

    /**
     * Not applicable.
     */
    public boolean checkSwitchConfigured(int switchId, boolean bAutoFix)
        throws KanahaApplicationException {
        
        throw new KanahaApplicationException(ErrorCode.utilCheckNotSupported,
                AppControllerServer.class.getName() + '-' + "checkSwitchConfigured");
    }

    /**
     * Return number of application under this control.
     * @param propertyKey
     * 		TotalApplications
     */
    public String getCheckableProperty(String propertyKey)
        throws KanahaApplicationException {
        
        // Matching ignores case, so "totalapplications" is also accepted.
        if (propertyKey.equalsIgnoreCase("TotalApplications")){
            return String.valueOf(hmAppControllers.size());
        }
        
        throw new KanahaApplicationException(ErrorCode.utilCheckNotSupported,
                "Property '" + propertyKey + "' is not supported in " 
                + AppControllerServer.class.getName());
    }
 
    
    /**
     * @return Returns the prediction interval length.
     */
    private int getPredictionIntervalLength() {
        return predictionIntervalLength;
    }
    
    /**
     * @param newPredictionIntervalLength The prediction interval length to set.
     */
    private void setPredictionIntervalLength(int newPredictionIntervalLength) {
        this.predictionIntervalLength = newPredictionIntervalLength;
    }

    /**
     * getBreachProbabilityForCluster is a public method that provides access to 
     * the AppControllerBeanMBean method of the same name.
     * 
     * It is used by the ResourceBalancer to determine what the breach probability 
     * of the next n servers will be (n = delta servers).  
     * 
     * It is not clear if this is indeed the right method since the number of clusters
     * is not taken into account ... if just one new server is added, the breach probability
     * should be re-evaluated right away (second call should show no change...).
     */
    public double getBreachProbabilityForCluster(int applicationId, int clusterId){
        // lookup the controller for this application
        
        AppControllerBeanMBean appController = 
            (AppControllerBeanMBean)hmAppControllers.get(new Integer(applicationId));
        
        // An application with no controller gives 0.0 rather than an error.
        if (appController == null){
            return 0.0;            
        }

        return appController.getBreachProbabilityForCluster(clusterId);
        
    }

   /**
    * Get next available result from the AppControllerServer queue.
    * 
    * @return AppControllerServerResult
    */
    public AppControllerServerResult nextResult() {
    	// Returns whatever the shared singleton queue yields; all runner threads feed the same
    	// queue.
    	return appControllerQueue.deQueue();
	}




}
