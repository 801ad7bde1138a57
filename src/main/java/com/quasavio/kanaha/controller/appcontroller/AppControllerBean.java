package com.quasavio.kanaha.controller.appcontroller;

import com.quasavio.kanaha.controller.appcontroller.appclassifier.AppClassifier;
import com.quasavio.kanaha.controller.appcontroller.appclassifier.AppClassifierFactory;
import com.quasavio.kanaha.controller.appcontroller.appclassifier.BreachProbabilityFunction;
import com.quasavio.kanaha.controller.appcontroller.appclassifier.ClassifierException;
import com.quasavio.kanaha.controller.appcontroller.predictor.Predictor;
import com.quasavio.kanaha.controller.appcontroller.predictor.PredictorException;
import com.quasavio.kanaha.controller.appcontroller.predictor.PredictorFactory;
import com.quasavio.kanaha.controller.appcontroller.workloadmodel.WorkLoadModel;
import com.quasavio.kanaha.controller.appcontroller.workloadmodel.WorkLoadModelFactory;
import com.quasavio.kanaha.controller.appcontroller.workloadmodel.WorkloadModelException;
import com.quasavio.kanaha.controller.serviceobjective.ServiceLevelObjectiveSet;
import com.quasavio.kanaha.dataacquisitionengine.SubscriptionException;
import com.quasavio.kanaha.datacentermodel.Application;
import com.quasavio.kanaha.datacentermodel.ApplicationUC;
import com.quasavio.kanaha.datacentermodel.Cluster;
import com.quasavio.kanaha.datacentermodel.DcmObjectId;
import com.quasavio.kanaha.datacentermodel.KanahaComponent;
import com.quasavio.kanaha.datacentermodel.SignalType;
import com.quasavio.kanaha.datacentermodel.UCFactory;
import com.quasavio.kanaha.util.DateHelper;
import com.quasavio.kanaha.util.SignalValueSet;
import com.quasavio.kanaha.util.TimeStampedValue;
import com.quasavio.kanaha.util.TimeStampedValueSet;
import com.quasavio.kanaha.util.exception.ErrorCode;
import com.quasavio.kanaha.util.exception.KanahaApplicationException;
import com.quasavio.kanaha.util.exception.KanahaSystemException;

import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Class to provide application-level analytics (WLM, prediction and classification)
 *
 * This implementation is a stand-alone bean.
 */

class AppControllerBean implements AppController, AppControllerBeanMBean {

	/**
	 * Copyright notice
	 */
	public static final String IBM_COPYRIGHT = 
		"Licensed Materials - Property of Example Vendor\n5724-F75\n(C) "
		+ "Copyright Example Vendor  2003\nAll Rights Reserved\nUS Government "
		+ "Users Restricted Rights -Use, duplication or \ndisclosure "
		+ "restricted by GSA ADP Schedule Contract with Example Vendor.";
		
	/**
	 * One logger is shared by all instances and is named after this class.
	 */
	private static Logger log = Logger.getLogger(AppControllerBean.class.getName());

	/**
	 * Helper object for manipulating dates 
	 */
	private DateHelper dateHelper = null;
	
	/**
	 * Application this analytics pertains to 
	 */
	private Application application = null;
	
	/**
	 * Copy of application.getId(), used in log messages.
	 */
	private int appId = 0;
	
	/**
	 * List of clusters this App appears on (they can be used by several applications)
	 */
	private Collection clusterCollection = null;
	
	/**
	 * Cached cluster id
	 */
	private int _webClusterId = 0;
	
	/**
	 * Model for estimating performance
	 */
	private WorkLoadModel workLoadModel = null;
	
	/**
	 * Class for predicting arrival rates
	 */
	private Predictor predictor = null;
	
	/**
	 * Class for classifying infrastructure needs
	 */
	private AppClassifier classifier = null;
	
	/**
	 * List of values for query time offsets 
	 */
	private long[] predictionIntervals = null;
	
	/**
	 * List of needs, one per prediction interval
	 */
	private InfrastructureNeeds[] infrastructureNeeds = null;
	
	/**
	 * Most recent signal values
	 */
	private TimeStampedValueSet signalValues = null;
	
	/**
	 * Data-center model component 
	 */
	private ApplicationUC dcm = null;
	
	/**
	 * Application service-level objectives 
	 */
	private ServiceLevelObjectiveSet serviceLevelObjectives = null;

	/**
	 * The Service-level objective breach threshold, used to calculate when the trap
	 * should be emitted.  Specified in %CPU utilization.  If the number is < 0.0,
	 * the critical (breached) utilization value of each cluster in the application
	 * is used instead.
	 */
	private double cpuSloTrapThreshold = 0.0;
	
	/**
	 * Default time interval for online WLM training
	 */
	private static final long DEFAULT_WLM_TRAINING_INTERVAL = 60000;
	
	/**
	 * Stores the time when the call to Workload Model train was done.
	 */	
	private long lastWLMTrainTime = 0;

	/**
	 * Time interval for retraining the Workload Model
	 */	
	private long trainWLMInterval = 0;	
	
	/**
	 * Scheduled sampling and calculation periods
	 */
	private int samplingPeriod = 0;
	/**
	 * Held only for the MBean getters and setters; nothing in this class acts on either period.
	 */
	private int calculationPeriod = 0;
	
	/** Key to use when persistently storing CPU SloTrap threshold 
	 * The value is a double.  The name is suffixed with a period
	 * and the priority number.
	 * */
	private final String SLO_THRESHOLD_BASENAME = "CPU-SLO-trap-threshold";

//----------------------------------------------------------------------------
//	public methods
//----------------------------------------------------------------------------

	/**
	 * Creates the controller for an application
	 * 
	 * @param application
	 *            controlled application
	 * @param newPredictionIntervals
	 *            Amounts of time (in msec) into the future from NOW() for which
	 *            arrival rate needs to be predicted.
	 * @throws AppControllerException
	 */
	public AppControllerBean(Application application, 
    				long[] newPredictionIntervals) throws AppControllerException {

		this.dateHelper = new DateHelper(DateFormat.MEDIUM);
		this.dcm = UCFactory.newApplicationUC();
		this.application = application;
		this.appId = application.getId();

		// Find all used clusters
		this.clusterCollection = dcm.findClustersByApplicationId(application
				.getId());
		
		// Extract the SLOs and store them 
		serviceLevelObjectives = new ServiceLevelObjectiveSet(dcm, clusterCollection);
		// This set is used only until the first estimateInfrastructureNeeds call, which builds a
		// new one from the estimated values.
		serviceLevelObjectives.loadFromDCM();
		
		// Initialize the last WLM training time
		lastWLMTrainTime = 0;
		// Calculate the WLM training interval
		String wlmTrainInterval = dcm.getProperty(DcmObjectId.KANAHA, KanahaComponent.APPLICATION_CONTROLLER.getId(), "WLMTrainInterval", String.valueOf(DEFAULT_WLM_TRAINING_INTERVAL));
		// The property is read with the default already filled in, so this falls back only on a
		// malformed stored value. A value of 0 or below turns periodic WLM training off (see
		// below).
		try {
			this.trainWLMInterval = Long.parseLong(wlmTrainInterval);
		} catch (NumberFormatException ex) {
			// If there is a problem, use the default.
			this.trainWLMInterval = DEFAULT_WLM_TRAINING_INTERVAL;
		}
		// Initialize the SLO priority and SLO trap threshold
        double priority = application.getPriority();
        
        // Get the CPU threshold for trapping SLO amendments
        cpuSloTrapThreshold = fetchCpuSloTrapThreshold((int)priority);
        

		// Must come before tiers.next(), which would throw NoSuchElementException on an empty
		// collection.
		if (clusterCollection.size() == 0) {
			throw new AppControllerException(ErrorCode.unexpectedControllerException,
					"Application " + application.getName() + "(appId=" + application.getId() + ") has no clusters.");
		}

		// The collection's iteration order decides which cluster is the web tier. Arrival-rate
		// signals are subscribed and read only for this first cluster.
		Iterator tiers = clusterCollection.iterator();
		
		// The first cluster is taken as the web layer
		this._webClusterId = ((Cluster) tiers.next()).getId();

		// Create application workload model
		try {
			// The application exception is rethrown as a system exception with the same error code
			// and log text.
			workLoadModel = WorkLoadModelFactory.createNewAppWLM(dcm, application, clusterCollection);
		} catch (KanahaApplicationException kae) {
			// Log and rethrow as a system exception
			log.error(kae.getLogString());
			throw new KanahaSystemException(kae.getErrorCode(), kae.getLogString());
		}
		// If the WLM training interval is <=0, then WLM training is disabled;
		// the model is trained once on zero values so that it is initialized.
		if (this.trainWLMInterval <= 0) {
			// onSample never trains the model while the interval is 0 or below. So one zero-load
			// sample per cluster, with its real server count, is the model's only training.
			log.info("WLM training is disabled for App=" + this.appId);
			SignalValueSet tempSignal = new SignalValueSet(new Date());
			Iterator iter = clusterCollection.iterator();
			for (int i = 0; iter.hasNext(); ++i) {
				Cluster cluster = (Cluster) iter.next();
				int clusterId = cluster.getId();
				tempSignal.setClusterValue(clusterId, SignalType.ARRIVAL_RATE, 0.0);
				tempSignal.setClusterValue(clusterId, SignalType.CPU_UTILIZATION, 0.0);
				tempSignal.setClusterValue(clusterId, SignalType.NUMBER_OF_SERVERS, this.dcm.findNumberOfServersByClusterId(clusterId));
			}
			this.workLoadModel.trainOnline(tempSignal);
		}
		else {
			log.info("The WLM training period is " + this.trainWLMInterval 
									+ " mSec for App=" + this.appId);
		}

		// Initialize prediction intervals
		setPredictionIntervals(newPredictionIntervals);
		
		// Initialize predictor
		try {
			// The last interval sets the predictor horizon, passed as an int. A failure here is
			// logged, not thrown, so construction goes on and onSample tries again. notEnoughData
			// is logged only at info level.
			predictor = PredictorFactory.getPredictor(dcm, application, (int)predictionIntervals[predictionIntervals.length - 1]);
		} catch (PredictorException ex) {
			// Swallow exception
			if( ex.getErrorCode() == ErrorCode.notEnoughData)
				log.info("Cannot initialize predictor for application '" + application.getName() + "': " + ex.getMessage());
			else 
				log.error(ex.getLogString());
		}

		// Initialize classifier
		classifier = AppClassifierFactory.getInstance();
		// Runs last so the classifier gets the predictor reference from the block above.
		classifier.init(application, clusterCollection, predictor,
				new AcFitnessEvaluator(dcm, clusterCollection));
	} // end of constructor

	/**
	 * Subscribe for signals returned by data-acquisition engine
	 * 
	 * @param daeHelper
	 *            data-acquisition engine helper instance
	 * @throws SubscriptionException
	 */
	public void subscribeDataAcquisitionEngine(
			DataAcquisitionEngineHelper daeHelper)
			throws SubscriptionException {

		// Web layer arrival rates
		daeHelper.subscribeClusterSignal(_webClusterId, SignalType.ARRIVAL_RATE);
		// The raw arrival rate is subscribed only for the web cluster.
		daeHelper.subscribeClusterSignal(_webClusterId, SignalType.RAW_ARRIVAL_RATE);
		
		// Tier-specific signals
		Iterator iter = clusterCollection.iterator();
		// The web cluster is in the collection too, so it also gets CPU and server-count
		// subscriptions.
		while (iter.hasNext()) {
			int clusterId = ((Cluster) iter.next()).getId();

			// CPU utilization
			daeHelper.subscribeClusterSignal(clusterId, SignalType.CPU_UTILIZATION);
			// Number of operational servers
			daeHelper.subscribeClusterSignal(clusterId, SignalType.NUMBER_OF_SERVERS);
		}
	} // end of subscribeDataAcquisitionEngine method

	/**
	 * Unsubscribe from signals returned by data-acquisition engine
	 * 
	 * @param daeHelper
	 *            data-acquisition engine helper instance
	 */
	public void unSubscribeDataAcquisitionEngine(
			DataAcquisitionEngineHelper daeHelper) {

		// The first failure stops the remaining unsubscriptions; it is logged and not rethrown.
		try {
			// Web layer arrival rates
			daeHelper.unSubscribeClusterSignal(_webClusterId,
					SignalType.ARRIVAL_RATE);
			daeHelper.unSubscribeClusterSignal(_webClusterId,
					SignalType.RAW_ARRIVAL_RATE);
			
			// Tier-specific signals
			Iterator iter = clusterCollection.iterator();
			while (iter.hasNext()) {
				int clusterId = ((Cluster) iter.next()).getId();

				// CPU utilization
				daeHelper.unSubscribeClusterSignal(clusterId, SignalType.CPU_UTILIZATION);
				// Number of operational servers
				daeHelper.unSubscribeClusterSignal(clusterId, SignalType.NUMBER_OF_SERVERS);
			}
		} catch (SubscriptionException ex) {
			// Swallow it, we are on the way down anyways
			log.error(ex.getLogString());
		}
	} // end of unSubscribeDataAcquisitionEngine method

	/**
	 * Build infrastructure needs vector using application workload model
	 * 
	 * @param signalValues
	 *            most recently obtained signal values
	 * @return function approximating the application need at different
	 *         prediction times
	 */
	public InfrastructureNeeds[] estimateInfrastructureNeeds(
			TimeStampedValueSet signalValues) throws AppControllerException {

		// Slot 0 is the "now" offset added by setPredictionIntervals. If any exception is thrown,
		// the fields infrastructureNeeds and signalValues keep their previous values, because they
		// are assigned only after the loop.
		InfrastructureNeeds[] needs = new InfrastructureNeeds[predictionIntervals.length];

		// Predict arrival rate for all query prediction intervals
		// and make a decision for each one
		for (int iPredictionInterval = 0; iPredictionInterval < predictionIntervals.length; ++iPredictionInterval) {

			// Prediction instant in the future
			Date estimationTime = new Date(signalValues.getTimeStamp().getTime()
					+ predictionIntervals[iPredictionInterval]);
			
			// Estimated performance signal values
			SignalValueSet estimatedValues = new SignalValueSet(estimationTime);
				
			// Estimates are anchored on the sample's timestamp, not the clock. An offset of 300000
			// ms targets 5 minutes after the sample.
			TimeStampedValue [] prediction = null;
			try { 
				prediction = predictor.predictArrivalRates(estimationTime);
				
				// The model fills estimatedValues in place from the per-class predicted arrival
				// rates.
				workLoadModel.estimateResponse(prediction, estimatedValues);
			} catch (PredictorException ex) {
				throw new AppControllerException(
						ErrorCode.cannotEstimateInfrastructureNeeds,
						application.getName(), 
						ex);
				
			} catch(WorkloadModelException wlmex) {
				ErrorCode errorCode = wlmex.getErrorCode();
				// Insufficient history keeps its own error code, so callers can tell it apart from
				// other model failures.
				if( errorCode == ErrorCode.wlmInsufficientHistory) {
					throw new AppControllerException(errorCode, wlmex);
				} else {
					throw new AppControllerException(ErrorCode.cannotEstimateInfrastructureNeeds, wlmex);
				}
			}

			// Only the "now" slot rebuilds the SLO set. Later slots are classified against this
			// same set, which is why offset 0 must stay first.
			if (iPredictionInterval == 0) {
				// Capture performance-related values for the current time only

				// Service-level objectives
				serviceLevelObjectives = new ServiceLevelObjectiveSet(dcm,
						clusterCollection);
				serviceLevelObjectives
						.update(estimatedValues);
				
				log.debug(serviceLevelObjectives.toString());
				
				// This diagnostic line reads the measured server count, arrival rate and CPU for
				// the web cluster from the sample.
				StringBuffer buf = new StringBuffer();
				
				buf.append("webClusterId=" + _webClusterId);
				
				buf.append(" nServers=" + signalValues.getClusterValue(_webClusterId, SignalType.NUMBER_OF_SERVERS).valueToString());
				
				buf.append(" AR=" + signalValues.getClusterValue(_webClusterId, SignalType.ARRIVAL_RATE).valueToString());
				
				buf.append(" currCPU=" + signalValues.getClusterValue(_webClusterId, SignalType.CPU_UTILIZATION).valueToString());
				
				buf.append(" critCPU=" + estimatedValues.getClusterValue(_webClusterId, SignalType.CRITICAL_CPU_UTILIZATION).valueToString());

				buf.append(" critAR=" + estimatedValues.getClusterValue(_webClusterId, SignalType.CRITICAL_ARRIVAL_RATE).valueToString());

				log.info(buf.toString());
				
				// Runs after the SLO update. The SLO set therefore sees the model's estimated CPU,
				// while the classifier sees the measured CPU for the current slot.
				Iterator iterCluster = clusterCollection.iterator();
				while (iterCluster.hasNext()) {
					Cluster cluster = (Cluster) iterCluster.next();
					int clusterId = cluster.getId();

					// Take current CPU utilization and set estimatedValues
					double utilization = signalValues.getClusterValue(
							clusterId, SignalType.CPU_UTILIZATION).getValue();

					estimatedValues.setClusterValue(clusterId,
							SignalType.CPU_UTILIZATION, utilization);
				} // end of all clusters loop
			} // end of first iteration

			// Calculate total arrival rate into the application
			double totalArrivalRate = 0;
			{
				// Calculate total arrival rate for all requests
				for (int iWorkLoadClass = 0; 
				     iWorkLoadClass < prediction.length; 
				     ++iWorkLoadClass) {
					// Sum over workload classes. Predicted rates of 12.5 and 7.5 give 20.0, which
					// is stored as the web cluster's arrival rate.
					double arrivalRate = prediction[iWorkLoadClass].getValue();

					totalArrivalRate += arrivalRate;
				} // end of all workload classes loop
			}

			// Make a decision
			estimatedValues.setClusterValue(_webClusterId,
					SignalType.ARRIVAL_RATE, totalArrivalRate);
			
			// Get application infrastructure needs
			// under this estimation
			try {
				// The measured sample, the estimate and the SLO set are passed together; later
				// slots reuse the SLOs built in slot 0.
				needs[iPredictionInterval] = classifier.classifyInfrastructureNeeds(
						signalValues, 
						estimatedValues,
						serviceLevelObjectives);

			} catch (ClassifierException ex) {
				throw new AppControllerException(
						ErrorCode.cannotEstimateInfrastructureNeeds,
						application.getName(), 
						ex);
			}
		} // end of estimation intervals loop

		// Remember the decision for MBean
		infrastructureNeeds = needs;
		// Needs and the sample are replaced together and read later by the MBean getters.
		this.signalValues = signalValues;

		// Check for an SLO breach
		checkSloBreachTrap(signalValues, serviceLevelObjectives);
		
		// Return all infrastructure needs to the caller
		return needs;
	} // end of estimateInfrastructureNeeds method

	/**
	 * Read state from the configuration instance
	 * 
	 * @param xmlConfig
	 *            Loaded configuration.
	 */
	public void initConfig(String xmlConfig) {
		// Nothing yet
	} // end of initConfig method

	/**
	 * Get application provider component name
	 * 
	 * @return application name
	 */
	public String getName() {
		return application.getName();
	} // end of getName method

	/**
	 * Get application object
	 * 
	 * @return get application object
	 */
	public Application getApplication() {
		return application;
	} // end of getApplication method

	public int getSamplingPeriod () {
		return samplingPeriod;
	}

	public void setSamplingPeriod (int value) {
		this.samplingPeriod = value;
	}

	public int getCalculationPeriod() {
		return calculationPeriod;
	}

	public void setCalculationPeriod(int value) { 
		this.calculationPeriod = value;
	}

	/**
	 * Implementation of getAppWLM 
	 */
	public WorkLoadModel getAppWLM() {
		return workLoadModel;
	} // end of getAppWLM method

	/**
	 * Implementation of getPredictor 
	 */
	public Predictor getPredictor() {
		return predictor;
	} // end of getPredictor method

	/**
	 * Implementation of getAppClassifier 
	 */
	public AppClassifier getAppClassifier() {
		return classifier;
	} // end of getAppClassifierMethod

	/**
	 * Get last reported infrastructure needs vector
	 * 
	 * @return last reported infrastructure needs vector
	 */
	public InfrastructureNeeds[] getInfrastructureNeeds() {
		return infrastructureNeeds;
	} // end of getInfrastructureNeedsMethod

	/**
	 * Get the time the predictor was last trained
	 * 
	 * @return last prediction training time, or null while there is no predictor
	 */
	public Date getLastTrainPredictionTime() {
		return predictor == null ? null : predictor.getLastPredictionTrainingTime();
	} // end of getLastTrainPredictionTime method
	
	/**
	 * Get prediction intervals, the first one being the "now" pseudo-interval
	 * 
	 * @return offset values from NOW()
	 */
	public long[] getPredictionIntervals() {
		return predictionIntervals;
	} // end of getPredictionInterval method

	/**
	 * Set current value for prediction interval
	 * 
	 * @param newPredictionIntervals
	 *            new offset values from NOW().
	 */
	public void setPredictionIntervals(long[] newPredictionIntervals) {
		// Add "now" pseudo-interval so that we can classify to set our
		// currentNeeds.
		predictionIntervals = new long[newPredictionIntervals.length + 1];

		// 1st prediction for "now"
		predictionIntervals[0] = 0;
		System.arraycopy(newPredictionIntervals, 0, predictionIntervals, 1, newPredictionIntervals.length);

		if (predictor != null) {
			// set the latest predictionInterval to the predictor
			predictor.setMaxPrediction(predictionIntervals[predictionIntervals.length-1]);
		}
		
	} // end of setPredictionIntervals method

	/**
	 * Train the predictor on a new sample, and the workload model once
	 * its training interval has elapsed.
	 */
	public boolean onSample(TimeStampedValueSet valueSet) throws AppControllerException {
		// A null sample trains nothing and reports false.
		if( valueSet == null ) 
			return false;
		
		boolean result = false;
		// Locks on the model object, so predictor and model training for this controller run one
		// sample at a time.
		synchronized(workLoadModel) {			
			// Get current web arrival rate
			TimeStampedValue arrivalRate = valueSet
					.getClusterValue(_webClusterId, SignalType.ARRIVAL_RATE);
			
			try {
				// A predictor that could not be built yet is built again, and handed to the classifier.
				if (predictor == null) {
					predictor = PredictorFactory.getPredictor(dcm, application, (int)predictionIntervals[predictionIntervals.length - 1]);
					classifier.init(application, clusterCollection, predictor, new AcFitnessEvaluator(dcm, clusterCollection));
				}
				// The predictor's own result is what onSample returns.
				result = predictor.trainOnline(arrivalRate);
			} catch (PredictorException ex) {
				String [] messageParams = new String[2];
				messageParams[0] = application.getName();
				messageParams[1]= ex.getMessage();
				throw new AppControllerException(
						ErrorCode.cannotTrainPrediction, 
						messageParams,
						ex);
			}
			// Train the WLM only when the time period has been reached.
			if (this.trainWLMInterval > 0) {
				long currentTime = System.currentTimeMillis();
				// The comparison is strict. With a 60000 ms interval, a sample 60001 ms after the
				// last training retrains and one at exactly 60000 ms does not. The first sample
				// trains because lastWLMTrainTime starts at 0.
				if (currentTime-lastWLMTrainTime > this.trainWLMInterval) {
					workLoadModel.trainOnline(valueSet);
					// The stamp is taken after training, so time spent training does not count
					// toward the next interval.
					lastWLMTrainTime = System.currentTimeMillis();
				}
			}
		}
		return result;
	} // end of onSample method
	
	/**
	 * Only logs the app id before normal finalization.
	 */
	protected void finalize() throws Throwable {
		try {
			log.debug("finalizing AppController for appId=" + application.getId());
		} finally {
			super.finalize();
		} 
	} // end of finalize method

	/**
	 * Returns the calculated SLA Breach Probability for a cluster.
	 * The method returns the most recent "current" values.  Predicted
	 * values are never returned.   If either the signal values or infrastructure
	 * needs are null, then 0.0 will be returned.
	 */
	public double getBreachProbabilityForCluster(int clusterId) {
		// Return 0.0 if values are not available yet
		if ( (infrastructureNeeds == null) || (signalValues == null) )
			return 0.0;
		// Index 0 is the "now" slot, so predicted slots are never used here.
		InfrastructureNeeds currentNeeds = infrastructureNeeds[0];
		// If the most recent (== "current") infrastructure needs have not
		// been computed, return 0.0
		if (currentNeeds == null)
			return 0.0;
		// Get the breach probability function for the cluster
		BreachProbabilityFunction bpf = currentNeeds.getSLABreachProbabilityFunction(clusterId);
		// If the breach probability function has not been populated yet, 0.0
		// will be returned
		if (bpf == null)
			return 0.0;
		double numberOfServers = 
			signalValues.getClusterValue(clusterId, SignalType.NUMBER_OF_SERVERS).getValue();
		// The measured server count is rounded for the lookup; 2.6 servers is looked up as 3.
		double breachProbability = bpf.classifyBreachProbability((int)Math.round(numberOfServers));
		return breachProbability;
	} // end of getBreachProbabilityForCluster method
	
	public double getNumberOfServersForCluster(int clusterId) {
		// Return 0.0 if values are not available yet
		if (signalValues == null)
			return 0.0;
		double numberOfServers =
			signalValues.getClusterValue(clusterId, SignalType.NUMBER_OF_SERVERS).getValue();
		return numberOfServers;
	} // end of getNumberOfServerForCluster method
	
	public double getCpuUtilizationForCluster(int clusterId) {
		// Return 0.0 if values are not available yet
		if (signalValues == null)
			return 0.0;
		double cpuUtilization =
			signalValues.getClusterValue(clusterId, SignalType.CPU_UTILIZATION).getValue();
		return cpuUtilization;
	} // end of getCpuUtilizationForCluster method
	
	/**
	 * Determines the CPU trap threshold for each cluster in the Application.
	 * No trap is generated yet.
	 * @param signalValues
	 * @param sloSet
	 */
	private void checkSloBreachTrap(TimeStampedValueSet signalValues, ServiceLevelObjectiveSet sloSet) {
		Iterator iter = this.clusterCollection.iterator();
		while (iter.hasNext()) {
			Cluster cluster = (Cluster) iter.next();
			int clusterId = cluster.getId();
			double trapThreshold = cpuSloTrapThreshold;
			if (cpuSloTrapThreshold < 0.0)
				trapThreshold = sloSet.get(clusterId, SignalType.CRITICAL_CPU_UTILIZATION);
		}
	} // end of checkSloBreachTrap method
	
	/**
	 * Fetch the current value of the cpu threshold SLO trap threshold.
	 * If no priority-specific value is found, the "default" value is used.
	 * If no "default" value exists, then -1.0 is specified
	 */
	private double fetchCpuSloTrapThreshold(int applicationPriority) {
        // The cast to int in the constructor truncates the priority, so 2.7 builds the key
        // "CPU-SLO-trap-threshold.priority=2".
        String keyName = SLO_THRESHOLD_BASENAME + ".priority=" + applicationPriority;
        // Lookup order is the priority key, then the base key, then -1.0. A value of exactly -1.0
        // stored under the priority key also falls through to the base key.
        double value = fetchPersistedDouble(DcmObjectId.KANAHA, keyName, -1.0);
        if (value == -1.0)
        	value = fetchPersistedDouble(DcmObjectId.KANAHA, SLO_THRESHOLD_BASENAME, -1.0);
        return value;
	} // end of fetchCpuSloTrapThreshold method
	
	/**
	 * Common implementation of fetching the threshold values.
	 * 
	 * @param objectId
	 * @param key
	 * @param defaultValue returned if the property is missing or not a number
	 */
	private double fetchPersistedDouble(DcmObjectId objectId, String key, double defaultValue) {
		// The default is passed in its string form, e.g. -1.0 becomes "-1.0", so a missing
		// property parses back to the default.
		String propertyStr = dcm.getProperty(objectId, KanahaComponent.APPLICATION_CONTROLLER.getId(), key, defaultValue + "");
		double value = 0.0;
		try {
			// A malformed stored value yields the default instead of throwing.
			value = Double.parseDouble(propertyStr);
		}
		catch (NumberFormatException e) {
			value = defaultValue;
		}
		return value;
	} // end of fetchPersistedDouble method
	
} // end of AppControllerBean class
