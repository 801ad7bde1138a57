package com.quasavio.kanaha.controller.appcontroller.predictor;

import com.quasavio.kanaha.datacentermodel.Application;
import com.quasavio.kanaha.datacentermodel.ApplicationUC;
import com.quasavio.kanaha.util.TimeStampedValue;
import com.quasavio.kanaha.util.exception.ErrorCode;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Picks, for one application, the most complex configured predictor type whose stored history is
 * enough and which initializes. It drops to a simpler type when the prediction error passes the
 * threshold or a model update fails, and climbs back from the most complex type about once an
 * hour.
 */
public class PredictorStrategy implements Predictor, PredictorStrategyMBean {

	public static final String IBM_COPYRIGHT = "Licensed Materials - Property of IBM\n" + "5724-F75\n" + "(C) Copyright IBM Corp.  2003\n"+ "All Rights Reserved\n" + "US Government Users Restricted Rights -" + "Use, duplication or \n" + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	private static Logger log = Logger.getLogger(PredictorStrategy.class.getName());

	// The predictor we are currently using
	private BasePredictor predictor = null;

	// The type of predictor we are currently using
	private PredictorType predictorType = null;

	// The data history for this application
	private HistoryStream storedHistory = null;

	// Helper class to manage the data history in the DCM
	private SignalHistoryHelper signalHistoryHelper = null;

	// The maximum number if samples we need to predict ahead
	private long maxPredictionTime = 0;
	private int maxPredictionSteps = 0;

	// The application
	private Application application = null;

	// Periodically we'll try a more complex prediction model to see if we can get
	// better performance. This variable indicates the next time we will try a
	// different predictor.
	private static final long predictorTestIntervalMsec = 60 * 60 * 1000;
	/**
	 * Compared against sample timestamps in trainOnline, and pushed ahead by
	 * setNextPredictorTestTime after every search.
	 */
	private Date nextPredictorTestTime = null;

	private static final int DEFAULT_AR_STATS_WINDOW_SIZE = 50;
	private PredictionErrorEvaluator errorEvaluator = null;

	private ApplicationUC dcm = null;

	/*-----------------------------------------------
	 * Public Methods
	 *-----------------------------------------------*/

	public PredictorStrategy(ApplicationUC dcm, Application application, int maxPredictionTime) throws PredictorException {
		
		this.dcm = dcm;
		
		this.application = application;
		// The predictor and error evaluator are still null here, so this call only sets the
		// horizon and step count they are built with later.
		setMaxPrediction(maxPredictionTime);

		signalHistoryHelper = new SignalHistoryHelper(dcm, application.getId(), application.getName());
		
		// Get the stored history
		storedHistory = new HistoryStream(
			signalHistoryHelper.fetchHistoryPeriod(), TIME_BETWEEN_SAMPLES);
			
		// Determine the collection of predictors we can use
		PredictorType.refresh(dcm);
		
		// Find the most complex predictor we can use
		findRequiredPredictor();
		// Without one there is no strategy to train.
		if (predictor == null)
			throw new PredictorException(ErrorCode.notEnoughData,
				"No predictor type has enough history for application '" + application.getName() + "'.");
	}





	/*-----------------------------------------------
	 * private methods
	 *-----------------------------------------------*/

	/**
	 * Try all predictors, starting from most complex
	 * until one is found that can use the data history
	 * we currently have.
	 */
	private void findRequiredPredictor() {
		findRequiredPredictor(PredictorType.last());
	}

	/**
	 * Walks from startPredictorType toward index 0 and keeps the first type that has enough
	 * history and reports ready. If that is the current type, the current instance and its error
	 * history are kept. If no type is ready, predictor is left as it was.
	 */
	private void findRequiredPredictor(PredictorType startPredictorType) {
		if (startPredictorType == null)
			startPredictorType = PredictorType.last();
			
		BasePredictor newPredictor = null;
		PredictorType newPredictorType = startPredictorType;
		// Clearing the stored best period and last-trained time happens only when the type tried
		// differs from the one last tried or in use; a new strategy starts with the stored ones.
		PredictorType previousPredictorType = predictorType;
		while (true) {
			if (newPredictorType.sufficientHistoryForModel(storedHistory)) {
				try {
					// Create a new predictor
					// If we are changing predictor type, clear the stored
					// best period and last-trained time
					if (previousPredictorType != null && newPredictorType != previousPredictorType) {
						signalHistoryHelper.storeHistoryBestPeriod(null);
						signalHistoryHelper.storeHistoryLastTrained(null);
					}
					// A new instance on every call; it is dropped if its type is the one in use.
					newPredictor = newPredictorType.getPredictor();
					newPredictor.compose(signalHistoryHelper, storedHistory, application);
					newPredictor.init(new Date());
					
					if (newPredictor.isReady()) {
						
						// If it is a different predictor type than before,
						// use this as the new predictor. If it is the same
						// as before, don't do anything.
						if (predictorType != newPredictorType) {
							predictorType = newPredictorType;
							predictor = newPredictor;
							// After init, which trains for one sample ahead, as later trainings
							// use the horizon.
							predictor.setMaxPrediction(maxPredictionTime);
							// A new evaluator restarts the error history for the new type. Its
							// window is the prediction horizon plus 50 samples.
							errorEvaluator = new PredictionErrorEvaluator(dcm, application, maxPredictionSteps + DEFAULT_AR_STATS_WINDOW_SIZE);
							log.info(
								"The '"  
								+ application.getName() 
								+ "' application will use the '" 
								+ predictorType.getName() 
								+ "' predictor type."
							);
						}
						
						break;
					}
					else {
						log.info(
							"Unable to initialize predictor type '" 
							+ newPredictorType.getName()
							+ "' for application '"
							+ application.getName()
							+ "'."
						);
					}
				}
				catch(PredictorException ex) {
					log.info(
						"Unable to initialize predictor type '" 
						+ newPredictorType.getName()
						+ "' for application '"
						+ application.getName()
						+ "' Error:" 
						+ ex.getLogString()
					);
				}

				// Types skipped for lack of history do not update this, so the next type that is
				// tried is compared with the last one actually attempted.
				previousPredictorType = newPredictorType;
			}

			// Index 0 is the simplest type, and the search stops after trying it.
			if (!newPredictorType.hasPrevious())
				break;

			newPredictorType = newPredictorType.previous();
		}

		// Done whatever the outcome, so a failed search is not retried on every sample.
		setNextPredictorTestTime();
	}

	/**
	 * 60 minutes minus 2 gives the next full search 58 minutes from now.
	 */
	private void setNextPredictorTestTime(){
		// Allow 2 mins for next time to train
		nextPredictorTestTime = 
			new Date(System.currentTimeMillis() + predictorTestIntervalMsec - 2*60*1000);
	}




	/**
	 * Any switch of predictor happens before the new sample is trained, so the sample goes to the
	 * predictor in use afterwards. Returns true only when the predictor produced new samples.
	 */
	public boolean trainOnline(TimeStampedValue arrivalRate) throws PredictorException
	{ 
		Date currentTime = arrivalRate.getTimeStamp();

		// See if we should try the next predictor
		if (currentTime.after(nextPredictorTestTime)) {
			// Starting again from the most complex type lets an earlier fallback be undone once
			// the history supports it.
			findRequiredPredictor();
		}
		else if (predictorType != null){

			// If the prediction error is too large, fall back to
			// the previous predictor type
			Double predictionError = errorEvaluator.getPredictionError();

			log.info("Prediction error for application '" + application.getName() + "': " + predictionError);
			// A null error means the evaluator cannot compute one yet, and no fallback happens.
			if (predictionError != null && predictionError.doubleValue() > errorEvaluator.getErrorThreshold()){
				// At index 0, previous() returns the same type, so the search retries only the
				// simplest type.
				findRequiredPredictor(predictorType.previous());
			}
		}

		TimeStampedValue[] predictorNewValues = null;

		// Let the predictor process the data, and see what the predict-next
		// value was
		try {
			predictorNewValues = predictor.trainOnline(arrivalRate);
			if (predictorNewValues != null) {
				for (int iValue=0; iValue<predictorNewValues.length; iValue++) {
					// Every sample the predictor produced is recorded as observed, so it can be
					// paired with earlier predictions.
					errorEvaluator.setObservedValue(predictorNewValues[iValue]);
				}
			}
		} catch (PredictorUpdateModelException pu) {
			log.info(
				"Unable to update predictor type '" 
				+ predictorType.getName()
				+ "' for application '"
				+ application.getName()
				+ "'."
			);
			// After this fallback predictorNewValues stays null, so the call returns false.
			findRequiredPredictor(predictorType.previous());
		}

		return predictorNewValues != null;
	}

	public TimeStampedValue[] predictArrivalRates(Date startTime) throws PredictorException {
		TimeStampedValue[] predicted = predictor.predictArrivalRates(startTime);
		// Only the first predicted value is handed to the error evaluator, on the sample grid so it
		// pairs with the observed value of that slot.
		errorEvaluator.setPredictedValue(predictor.samplingHelper.roundToNearestSampleTime(predicted[0]));
		return predicted;
	}

	
	/**
	 * Returns the standard deviation for the error in the
	 * prediction at time.
	 */
	public double getErrorStdDeviation(long now, long time) throws PredictorException {
		return predictor.getErrorStdDeviation(now, time);
	}

	public boolean isReady() {
		return predictor.isReady();
	}
	
	public Date getLastPredictionTrainingTime() {
		return signalHistoryHelper.getLastTrained();
	}

	public void setMaxPrediction(long timeAhead) {
		maxPredictionTime = timeAhead;
		// With one sample every 120000 ms, 600000 ms ahead gives 600000 / 120000 + 1 = 6 steps.
		maxPredictionSteps = (int)((maxPredictionTime / TIME_BETWEEN_SAMPLES) + 1);
		
		// Both are null while the constructor runs.
		if (predictor != null)
			predictor.setMaxPrediction(timeAhead);
		
		if (errorEvaluator != null)
			errorEvaluator.setMaxNumberOfSamples(maxPredictionSteps + DEFAULT_AR_STATS_WINDOW_SIZE);
	}

	public String getPredictorTypeName() {
		return predictorType.getName();
	}

	public Double getPredictionError() {
		return errorEvaluator.getPredictionError();
	}
}
