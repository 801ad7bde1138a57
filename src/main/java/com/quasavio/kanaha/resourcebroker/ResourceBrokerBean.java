package com.quasavio.kanaha.resourcebroker;

import com.quasavio.ejb.operatingmode.EffectiveModeChangeListener;
import com.quasavio.ejb.recommendations.IRecommendationsProxy;
import com.quasavio.ejb.recommendations.RecommendationsProxy;
import com.quasavio.kanaha.controller.appcontroller.AppControllerResult;
import com.quasavio.kanaha.controller.appcontroller.AppControllerServerResult;
import com.quasavio.kanaha.controller.appcontroller.AppControllerServiceForRB;
import com.quasavio.kanaha.controller.appcontroller.ClusterNeeds;
import com.quasavio.kanaha.controller.appcontroller.InfrastructureNeeds;
import com.quasavio.kanaha.datacentermodel.Application;
import com.quasavio.kanaha.datacentermodel.ApplicationUC;
import com.quasavio.kanaha.datacentermodel.DataCenterException;
import com.quasavio.kanaha.datacentermodel.DcmObjectId;
import com.quasavio.kanaha.datacentermodel.DcmObjectType;
import com.quasavio.kanaha.datacentermodel.KanahaComponent;
import com.quasavio.kanaha.datacentermodel.OperatingModeType;
import com.quasavio.kanaha.infrastructure.consistency.InventoryCheckable;
import com.quasavio.kanaha.jms.invocation.Invocation;
import com.quasavio.kanaha.jms.invocation.InvocationFactory;
import com.quasavio.kanaha.resourcebroker.optimizer.Optimizer;
import com.quasavio.kanaha.stabilizer.Stabilizer;
import com.quasavio.kanaha.util.exception.ErrorCode;
import com.quasavio.kanaha.util.exception.KanahaApplicationException;
import com.quasavio.users.JaasClientProxy;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import javax.security.auth.login.LoginException;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.log4j.Logger;


/**
 * The ResourceBrokerBean class is a central involved in realtime resources
 * allocation in a data center solution.
 */
public class ResourceBrokerBean implements ResourceBrokerBeanMBean, InventoryCheckable, EffectiveModeChangeListener, Startable, Serviceable {

	/**
	 * The CopyRight information for this source code
	 */
	public static final String IBM_COPYRIGHT = "Licensed Materials - "
		+ "Property of Example Corp\n" + "5724-F75\n"
		+ "(C) Copyright Example Corp.  2003\n" + "All Rights Reserved\n"
		+ "US Government Users Restricted Rights -"
		+ "Use, duplication or \ndisclosure restricted by GSA ADP Schedule "
		+ "Contract with Example Corp.";

	/**
	 * The class logger
	 */
	private static Logger log = Logger.getLogger(ResourceBrokerBean.class.getName());

	//Holds the names of the startup delay and interval period
	private static final String STARTUP_DELAY= "resource-broker-startup-delay-msec";
	private static final String ITERATION_PERIOD= "resource-broker-iteration-period-msec";

	/** 
	 * Authorizer name
	 */
	public static final String AUTHORIZER = "resource-broker";

	/**
	 * Number of app controller server results required before deciding resource allocation
	 */
	private static final int ACS_NUMBER = 1;

	/** 
	 * Default time between decision making iterations
	 */
	private static final int DEFAULT_ITERATION_PERIOD = 30000;

	/**
	 * DEfault system startup time before making first decision
	 */
	private static final int DEFAULT_STARTUP_DELAY = 15000;


	/**
	 * Local cache of current iteration period
	 */
	private int iterationPeriod = 0;

	/**
	 * Local cache of current startup delay
	 */
	private int startupDelay = 0;

	/**
	 * The AppControllerServer reference to be looked up in service()
	 */
	private AppControllerServiceForRB appController = null;


	/**
	 * The ApplicationUC reference to be looked up in service()
	 */
	private ApplicationUC dcm = null;


	/**
	 * The Optimizer reference to be looked up in service()
	 */
	private Optimizer optimizer = null;


	/**
	 * The Stabilizer reference to be looked up in service()
	 */
	private Stabilizer stabilizer = null;

	private Timer repeatedTimer = null;
	private TimerTask repeatedTimerTask = null;

	/**
	 * App controller results ordered by timestamp
	 */
	private ArrayList appControllerResultList = null;

	/**
	 * Used to hold the applications managed by kanaha
	 */
	private HashMap hmAllApplications = null;

	/**
	 * Recommendations from the last decision cycle
	 */
	private ClusterRecommendation[] previousOptNeeds = null;

	/**
	 * The timestamp entry the last decision cycle used, read by checkApplicationConfigured
	 */
	private TimeStampResult lastTsr = null;

	/**
	 * Receives the recommendations of each decision cycle
	 */
	private IRecommendationsProxy recommendations = null;

	/**
	 * JMS invocation used to receive effective mode changes
	 */
	private Invocation jmsInvocation = InvocationFactory.getInstance();

	/**
	 * Retrieve a named property from the persistent store.
	 */
	private int fetchPersistedInt(final String key, int initialValue) {
		// Fetch the property as a string
		final String propertyStr =
			dcm.getProperty(
				DcmObjectId.KANAHA,
				KanahaComponent.RESOURCE_BROKER.getId(),
				key,
				" ");
		// The fallback " " cannot be parsed, so a missing property, like a non-numeric one, falls
		// back to initialValue.
		int value;
		try {
		    // Attempt to convert the string value to an integer
			value = Integer.parseInt(propertyStr);
		} catch (NumberFormatException nfe) {
			value = initialValue;
		}
		return value;
	}


	/**
	 * Set a named property in the persistent store.
	 */
	private void persist(final String key, final int value)
			throws ResourceBrokerException {
		// The value is stored as a decimal string under the resource broker component, and
		// fetchPersistedInt parses it back.
		try {
		    // Write the property
			dcm.setProperty(
				DcmObjectId.KANAHA,
				KanahaComponent.RESOURCE_BROKER.getId(),
				key,
				String.valueOf(value));
		} catch (DataCenterException ex) {
		    // Propagate any problems
			throw new ResourceBrokerException(ex.getErrorCode(), ex);
		}
	}


	/**
	 * dcm is used during initialization, so service() or setDcm must come first. Login and action
	 * failures are both reported as unexpectedResourceBrokerError.
	 */
	public void start() throws ResourceBrokerException {
		//private myPrivilegeAction has possibly thrown exception that needs to be rethrown
		JaasClientProxy jaasClientProxy = new JaasClientProxy();           

		try {
		    jaasClientProxy.run(new MyPrivilegedExceptionAction(this)); 
		}
	   catch (LoginException e) {
	       throw new ResourceBrokerException(ErrorCode.unexpectedResourceBrokerError, e);
	   }
	   catch (PrivilegedActionException e) {
	       throw new ResourceBrokerException(ErrorCode.unexpectedResourceBrokerError, e);
	   }

	}


	public void stop() {
		// Timer.cancel stops future cycles but lets a running one finish.
		repeatedTimer.cancel();
		// Clean up the local fields
		if (jmsInvocation != null) {
			// Removing the listener stops mode changes from altering the application set after
			// shutdown.
			jmsInvocation.removeListener(this);
		}
	}


	public void service(ServiceManager serviceManager) throws ServiceException {
		// Get the AppControllerServer reference
		appController = (AppControllerServiceForRB) serviceManager.lookup(AppControllerServiceForRB.class.getName());

		dcm = (ApplicationUC) serviceManager.lookup(ApplicationUC.class.getName());

		// Get the Optimizer reference
		optimizer = (Optimizer) serviceManager.lookup(Optimizer.class.getName());

		// Get the Stabilizer reference
		stabilizer = (Stabilizer) serviceManager.lookup(Stabilizer.class.getName());
	}



	public void setAppControllerServer(AppControllerServiceForRB appController)
	{
		this.appController = appController;
	}

	public void setDcm(ApplicationUC dcm)
	{
		this.dcm = dcm;
	}


	public void setJmsInvocation(Invocation jmsInvocation) {
		this.jmsInvocation = jmsInvocation;
	}


	public void setOptimizer(Optimizer optimizer)
	{
		this.optimizer = optimizer;
	}

	public void setStabilizer(Stabilizer stabilizer)
	{
		this.stabilizer = stabilizer;
	}

	/**
	 * Returns the current startup delay.
	 */
	public int getStartupDelay() {
		return startupDelay;
	}


	/**
	 * Changes the startup period.
	 */
	public void setStartupDelay(final int newStartupDelay) {
		// This is only read at start(), so the running timer keeps its current schedule.
		startupDelay = newStartupDelay;
		try {
			persist(STARTUP_DELAY, startupDelay);
		} catch (ResourceBrokerException ex) {
			// We still note this, even if the persist() failed.
			// This case will be logged, so this isn't a major concern.
			log.error("setStartupDelay() failed in ResourceBrokerProcessor.");
			log.error(ex.getLogString());
		}
	}


	/**
	 * Returns the current iteration period.
	 */
	public int getIterationPeriod() {
		return iterationPeriod;
	}


	/**
	 * Changes the iteration period.
	 */
	public void setIterationPeriod(final int newIterationPeriod) {
		// Stop the resource cycle
		repeatedTimer.cancel();
		// Note the iteration period
		iterationPeriod = newIterationPeriod;
		try {
			persist(ITERATION_PERIOD, iterationPeriod);
		} catch (ResourceBrokerException ex) {
			// We still note this, even if the persist() failed.
			// This case will be logged, so this isn't a major concern.
			log.error("setIterationPeriod() failed in ResourceBrokerProcessor.");
			log.error(ex.getLogString());
		}
		// Create and fire the timer
		repeatedTimer = new Timer();
		repeatedTimerTask = new ResourceBrokerProcessor(this);
		// The new schedule uses the iteration period as both the first delay and the repeat
		// period; the startup delay is not used here. Timer rejects a period of zero or less.
		repeatedTimer.schedule(
			repeatedTimerTask,
			iterationPeriod,
			iterationPeriod);
	}


	/**
	 * called in decideAndDelploy and checkApplicationConfigured
	 *
	 */
	private void addAppControllerResult()
	{
		AppControllerServerResult acsr = null;
		// Drain every pending result and keep the list sorted by ascending timestamp. Results
		// sharing a timestamp are grouped into one TimeStampResult. With timestamps [10, 30], a
		// result at 20 is inserted at index 1, one at 30 joins the existing entry, and one at 40
		// is appended.
		while ((acsr = appController.nextResult()) != null)
		{
			boolean bAdded = false;

			TimeStampResult tsr;
			TimeStampResult newTsr;

			if (appControllerResultList.size() == 0)
			{
				newTsr = new TimeStampResult(acsr.getTimeStamp());
				newTsr.addAppControllerServerResult(acsr);
				appControllerResultList.add(newTsr);
			}
			else
			{
				for (int iIdx = 0; iIdx < appControllerResultList.size(); iIdx++)
				{
					tsr = (TimeStampResult) appControllerResultList.get(iIdx);
					if (acsr.getTimeStamp() == tsr.getTimeStamp())
					{
						tsr.addAppControllerServerResult(acsr);
						bAdded = true;
						break;
					}
					else if (acsr.getTimeStamp() < tsr.getTimeStamp())
					{
						newTsr = new TimeStampResult(acsr.getTimeStamp());
						newTsr.addAppControllerServerResult(acsr);
						appControllerResultList.add(iIdx, newTsr);
						bAdded = true;
						break;
					}
				}

				// The loop found no equal or larger timestamp, so this result is newer than every
				// entry.
				if (bAdded == false) // larger than all existing timestamp
				{
					newTsr = new TimeStampResult(acsr.getTimeStamp());
					newTsr.addAppControllerServerResult(acsr);
					appControllerResultList.add(newTsr);
				}
			}
		}
	}


	/**
	 * Runs one decision cycle and logs any failure.
	 */
	public void optimizeResources() {
		// Failures are logged, not thrown, so a manual run behaves like a timer iteration.
		try {
		   decideAndDeploy();
		} catch (Throwable thr) {
		   ResourceBrokerException rbEx = new ResourceBrokerException(ErrorCode.unexpectedResourceBrokerError, thr);
		   log.error("Decide and deploy failed in ResourceBrokerProcessor.");
		   log.error(rbEx.getLogString());
		}
	}

	private void logInfo(String source, ClusterRecommendation[] crs) {
		if (log.isInfoEnabled()) {
			boolean noChanges = true;
			for (int i=0;i<crs.length;++i) {
				final ClusterRecommendation cr = crs[i];
				// Action 0 means no change, so only clusters with an action are logged.
				if (cr.getRecommendedAction() != 0) {
					noChanges = false;
					log.info(source+" clusterId="+cr.getClusterId()+" action="+cr.getRecommendedActionStr()+" numServers="+cr.getNumberOfServers());
				}
			}
			if (noChanges) {
				log.info(source+" no changes");
			}
		}
	}

	private void logDebug(InfrastructureNeeds[][] ifn) {
		if (log.isDebugEnabled()) {
			for(int iApp=0; iApp<ifn.length; iApp++) {
				if(ifn[iApp] == null) {
					continue;
				}
				// Only the first InfrastructureNeeds of each application is logged.
				ClusterNeeds[] clusterNeedsArray = ifn[iApp][0].getClusterNeeds();

				for(int iCluster=0;iCluster<clusterNeedsArray.length;iCluster++) {
					final ClusterNeeds cn = clusterNeedsArray[iCluster];
					log.debug("AppController IFN:"
							+" clusterId="+cn.getClusterId()
							+" numServers="+cn.getNumberOfServers());
				}
			}
		}
	}



	/**
	 * called in ResourceBrokerProcessor::run() and optimizeResources()
	 *
	 * Throws ResourceBrokerException if the JAAS login or the privileged action fails
	 */
	final void decideAndDeploy() throws ResourceBrokerException
	{
	   // This local class shadows the member class of the same name inside this method.
	   class MyPrivilegedExceptionAction implements PrivilegedExceptionAction {

		   public Object run() throws Exception {

			   log.info(" ");
			   log.info( "*** new decision cycle ***");

			   int[] clusters;
			   int[] deltas;
			   String[] reasons;

			   // This is the same lock as enableApplication and checkApplicationConfigured, so the
			   // application set cannot change while ifn is built and the recommendations are
			   // sent. hmAllApplications must already exist, which start() guarantees.
			   synchronized (hmAllApplications)
			   {

				   TimeStampResult tsr = null;

				   addAppControllerResult();

				   // Scan from newest to oldest for the first timestamp that has at least ACS_NUMBER
				   // results, then drop it and every older entry. Because the list is sorted
				   // ascending, removing index 0 iIdx+1 times removes exactly those entries. For
				   // example, with three entries where index 1 is complete, indices 0 and 1 go and
				   // index 2 stays for a later cycle.
				   for (int iIdx=appControllerResultList.size()-1; iIdx >=0; iIdx--)
				   {
					   tsr = (TimeStampResult) appControllerResultList.get(iIdx);
					   if (tsr.getResultSize() >= ACS_NUMBER)
					   {
						   for (int iCount=0; iCount <= iIdx; iCount++)
						   {
							   appControllerResultList.remove(0);
						   }
						   break;
					   }
				   }

				   // tsr is still null here only when no results were queued at all.
				   if (tsr == null)
				   {
					   log.warn("Resource broker does not have sufficient inputs to perform processing");
					   return null;
				   }
				   lastTsr = tsr;

				   Iterator iter = hmAllApplications.values().iterator();
				   InfrastructureNeeds[][] ifn =
					   new InfrastructureNeeds[hmAllApplications.size()][];
				   Application iterApp;
				   AppControllerResult acr;
				   int iAppCount = 0;

				   while (iter.hasNext())
				   {
					   iterApp = (Application) iter.next();
					   acr = tsr.findResultForApp(iterApp.getId());

					   if (acr == null) {
						   log.warn("Ignoring Application with ID="+iterApp.getId()+". ResourceBroker has no input data for this Application.");
						   // The slot stays null so that ifn indexes still follow the map's
						   // iteration order. logDebug skips null slots.
						   ifn[iAppCount] = null;
					   } else {
						   ifn[iAppCount] = acr.getInfrastructureNeeds();
					   }
					   iAppCount++;
				   }

				   logDebug(ifn);

				   ClusterRecommendation[] optNeeds =
					   optimizer.optimizeResource(ifn);

				   logInfo("Optimizer :",optNeeds);

				   optNeeds = stabilizer.stabilizeResource(optNeeds);

				   logInfo("Stabilizer:",optNeeds);

				   previousOptNeeds = optNeeds;
				   clusters = new int[optNeeds.length];
				   deltas = new int[clusters.length];
				   reasons = new String[clusters.length];
				   for (int i = 0; i < optNeeds.length; ++i) {
					   clusters[i] = optNeeds[i].getClusterId();
					   reasons[i] = optNeeds[i].getDescription();
					   // Action 1 adds servers and -1 removes them. Any other action leaves the
					   // delta at Java's default of 0. For example, action -1 with 2 servers gives
					   // a delta of -2.
					   switch (optNeeds[i].getRecommendedAction()) {
					   case 1:
						   deltas[i] = (int)optNeeds[i].getNumberOfServers();
						   break;
					   case -1:
						   deltas[i] = -(int)optNeeds[i].getNumberOfServers();
						   break;
					   default:
						   break;
					   }
				   }
				   recommendations.processRecommendations(clusters, deltas, reasons);


			   }
			   return null;
		   }
	   }

	   //private myPrivilegeAction has possibly thrown exception that needs to be rethrown
	   JaasClientProxy jaasClientProxy = new JaasClientProxy();           

	   try {
	       jaasClientProxy.run(new MyPrivilegedExceptionAction()); 
	   }
	   catch (LoginException e) {
	       throw new ResourceBrokerException(ErrorCode.unexpectedResourceBrokerError, e);
	   }
	   catch (PrivilegedActionException e) {
	       throw new ResourceBrokerException(ErrorCode.unexpectedResourceBrokerError, e);
	   }


	}


	private class TimeStampResult
	{
		private ArrayList resultList = new ArrayList();
		private long timeStamp;

		public TimeStampResult(long newTimeStamp)
		{
			timeStamp = newTimeStamp;
		}


		/**
		 * Adds a result, replacing any earlier one from the same app controller system.
		 */
		public void addAppControllerServerResult(AppControllerServerResult newAcsr)
		{
			// A result list holds at most one result per app controller system ID, and a later
			// result from the same system replaces the earlier one. getResultSize therefore counts
			// distinct systems, and with ACS_NUMBER at 1 an entry is complete once any system
			// reports.
			if (resultList.size() > 0)
			{
				AppControllerServerResult acsr;
				for (int iIdx = 0; iIdx < resultList.size(); iIdx++)
				{
					acsr = (AppControllerServerResult) resultList.get(iIdx);
					if (newAcsr.getAppControllerSystemID() == acsr.getAppControllerSystemID())
					{
						resultList.set(iIdx, newAcsr);
						return;
					}
				}
			}

			resultList.add(newAcsr);
		}

		public long getTimeStamp()
		{
			return timeStamp;
		}


		public int getResultSize()
		{
			return resultList.size();
		}

		public AppControllerResult findResultForApp(long lAppId)
		{
			AppControllerServerResult acsr;
			AppControllerResult acr;

			// If several systems report the same application, the first one in the list wins.
			for (int iIdx = 0; iIdx < resultList.size(); iIdx++)
			{
				acsr = (AppControllerServerResult) resultList.get(iIdx);
				acr = acsr.getAppResult(lAppId);
				if (acr != null)
				{
					return acr;
				}
			}

			return null;
		}

	}


	/**
	 * Timer task that runs a decision cycle on each iteration.
	 */
	static class ResourceBrokerProcessor extends TimerTask
	{
		// The local RB
		ResourceBrokerBean resBrokerBean;

		/**
		 * Allows construction of these timer tasks
		 */
		public ResourceBrokerProcessor(ResourceBrokerBean newRb)
		{
			super();

			resBrokerBean = newRb;
		}
		 
		/** 
		 * Executes the next iteration of the timer task.
		 */
		public synchronized void run()
		{
			// Runs decideAndDeploy() inside a JAAS privileged context
			class MyPrivilegedExceptionAction implements PrivilegedExceptionAction { 

				public Object run() throws Exception 
				{

					resBrokerBean.decideAndDeploy(); 
		
					return null;
				}
			}

			try {
			    JaasClientProxy jaasClientProxy = new JaasClientProxy();           
			    jaasClientProxy.run(new MyPrivilegedExceptionAction()); 
			}
		   catch (Throwable thr) {
		       ResourceBrokerException rbEx = new ResourceBrokerException(ErrorCode.unexpectedResourceBrokerError, thr);
			   log.error("Decide and deploy failed in ResourceBrokerProcessor.");
			   log.error(rbEx.getLogString());
		   }
		}
	}

	public boolean checkApplicationConfigured(int appId, boolean bAutoFix) throws KanahaApplicationException {
		synchronized (hmAllApplications) {
			final Integer appKey = new Integer(appId);
			final Application targetApp = this.dcm.findApplication(appId);
			// Pending app controller results count for the check, as they do for the next cycle.
			addAppControllerResult();
			// Only applications not in maintenance may be held by the resource broker
			if ( hmAllApplications.containsKey(appKey) == targetApp.isInMaintenance() ) {
				throw new KanahaApplicationException(ErrorCode.utilCheckDBInconsistent,
						"Application "+appId+" has maintenance flag '"+targetApp.isInMaintenance()
						+"' but resource broker reference to app is '"+hmAllApplications.containsKey(appKey));
			}

			// The application is ready only if the newest complete timestamp entry has a result for
			// it. With no complete entry (an empty list, or iIdx ends at -1), the entry the last
			// decision cycle used decides, and before any cycle that counts as not ready.
			boolean bReady = (lastTsr != null) && (lastTsr.findResultForApp(appId) != null);
			if ((appControllerResultList != null) && (appControllerResultList.size() != 0) ) {
				TimeStampResult tsr;

				int iIdx;
				for (iIdx=appControllerResultList.size()-1; iIdx >=0; iIdx--) {
					tsr = (TimeStampResult) appControllerResultList.get(iIdx);
					if (tsr.getResultSize() >= ACS_NUMBER)
					{
						// Making sure AppControllerResult is available for this application
						bReady = (tsr.findResultForApp(appId) != null);
						break;
					}
				}
			}

			if (bReady) {
				return true;
			} else {
				// Failure is reported by throwing, never by returning false.
				throw new KanahaApplicationException(ErrorCode.utilCheckModuleNotReady,
						"Application "+appId+" AppControllerResult cannot be found "+
						"for making resource broker decisions.");
			}
		}
	}

	/**
	 * Cluster, server, load balancer and switch checks are not supported here and always throw.
	 */
	public boolean checkClusterConfigured(int clusterId, boolean bAutoFix) throws KanahaApplicationException {
		throw new KanahaApplicationException(ErrorCode.utilCheckNotSupported, ResourceBrokerBean.class.getName() + "-" + "checkClusterConfigured");
	}

	public boolean checkServerConfigured(int serverId, boolean bAutoFix) throws KanahaApplicationException {
		throw new KanahaApplicationException(ErrorCode.utilCheckNotSupported, ResourceBrokerBean.class.getName() + "-" + "checkServerConfigured");
	}

	public boolean checkLoadBalancerConfigured(int loadBalancerId, boolean bAutoFix) throws KanahaApplicationException {
		throw new KanahaApplicationException(ErrorCode.utilCheckNotSupported, ResourceBrokerBean.class.getName() + "-" + "checkLoadBalancerConfigured");
	}

	public boolean checkSwitchConfigured(int switchId, boolean bAutoFix) throws KanahaApplicationException {
		throw new KanahaApplicationException(ErrorCode.utilCheckNotSupported, ResourceBrokerBean.class.getName() + "-" + "checkSwitchConfigured");
	}

	public String getCheckableProperty(String propertyKey) throws KanahaApplicationException {
		// The key is compared case-insensitively. The count covers only applications currently
		// held, which excludes those in maintenance.
		if (propertyKey.equalsIgnoreCase("TotalApplications")) {
			return String.valueOf(hmAllApplications.size());
		} else {
			throw new KanahaApplicationException(ErrorCode.utilCheckNotSupported,
					"Property '"+propertyKey+"' is not supported in "+ ResourceBrokerBean.class.getName());
		}
	}

	/***************************************************************
	 * Called through the JMS invocation listener registered in start()
	 */
	public void effectiveModeChanged(int typeId, int objectId,
			String previousOpmode, String newOpmode) {
		log.debug("effectiveModeChanged(typeId="+typeId+",objectId="+objectId
				+",previousOpmode="+previousOpmode+",newOpmode="+newOpmode+")");

		try {
			// Only application mode changes matter. Entering MAINTENANCE or FAILURE disables the
			// application and leaving either state re-enables it; other transitions are ignored.
			if(typeId == DcmObjectType.APPLICATION.getId()) {
				if (OperatingModeType.MAINTENANCE.getName().equals(newOpmode)
				 || OperatingModeType.FAILURE.getName().equals(newOpmode)) {
					// treat FAILURE like MAINTENANCE, just disable the application
					enableApplication(objectId, false);
				} else if (OperatingModeType.MAINTENANCE.getName().equals(previousOpmode)
						|| OperatingModeType.FAILURE.getName().equals(previousOpmode)) {
					enableApplication(objectId, true);
				}
			}
		} catch (ResourceBrokerException e) {
			log.error(e.getLogString());
			return;
		}
	}

	private void enableApplication(int appId, boolean enable) throws ResourceBrokerException {
		final Integer appKey = new Integer(appId);
		synchronized (hmAllApplications) {
			if(!enable) {
				// Disabling an application that is not held does nothing.
				if(hmAllApplications.containsKey(appKey)) {
					hmAllApplications.remove(appKey);
					optimizer.removeApplication(appId);
					stabilizer.removeApplication(appId);
				}
			} else { // enable == true
				// Enabling always fetches the application again and replaces any existing entry,
				// and it notifies the optimizer and stabilizer even if the application was already
				// held.
				final Application app = dcm.findApplication(appId);
				hmAllApplications.put(appKey, app);
				optimizer.addApplication(appId);
				stabilizer.addApplication(appId);
			}
		}
	}



/**
 * Initializes the resource broker inside a JAAS privileged context.
 *
 */
private class MyPrivilegedExceptionAction implements PrivilegedExceptionAction {
    private ResourceBrokerBean resBrokerBean;

	public MyPrivilegedExceptionAction(ResourceBrokerBean resourceBrokerBean) {
		super();
		this.resBrokerBean = resourceBrokerBean;
	}
	public Object run() throws Exception {

	
		// The map, result list and recommendations proxy are all set up before the timer is
		// scheduled, because the first cycle reads them.
		resBrokerBean.hmAllApplications =  
			new HashMap();

		// Load all current Applications into resource broker
		final Collection currentAppCollection = dcm.findAllApplications();
		

		final Iterator appIter = currentAppCollection.iterator();

		Application app;
		while(appIter.hasNext()) {
			app = (Application)appIter.next();
			// Applications in maintenance are left out, which matches the rule in
			// checkApplicationConfigured.
			if(!app.isInMaintenance()) {
				resBrokerBean.hmAllApplications.put(new Integer(app.getId()), app);
			}
		}


	
		resBrokerBean.appControllerResultList = new ArrayList();

	
		//This gets us a reference to an instance of IRecommendationsProxy.
		//This is the interface for sending recommendations
		resBrokerBean.recommendations = new RecommendationsProxy();




		// Get the startup delay and iteration period
		resBrokerBean.startupDelay = resBrokerBean.fetchPersistedInt(STARTUP_DELAY, DEFAULT_STARTUP_DELAY);
		resBrokerBean.iterationPeriod =	resBrokerBean. fetchPersistedInt(ITERATION_PERIOD, DEFAULT_ITERATION_PERIOD);

		// Fire the timer
		resBrokerBean.repeatedTimer = new Timer();
		resBrokerBean.repeatedTimerTask =
			new ResourceBrokerProcessor(resBrokerBean);
		// The first cycle runs after startupDelay ms, then every iterationPeriod ms. With the
		// defaults that is 15 s, then 45 s, 75 s and so on.
		resBrokerBean.repeatedTimer.schedule(
			resBrokerBean.	repeatedTimerTask, resBrokerBean.startupDelay,
												resBrokerBean.iterationPeriod);
		// The listener is registered last, so mode changes only arrive once the application map
		// exists.
		if(resBrokerBean.jmsInvocation != null) {
			resBrokerBean.jmsInvocation.addListener(resBrokerBean,
					EffectiveModeChangeListener.class);
		}
		return null;
	}
}
}
