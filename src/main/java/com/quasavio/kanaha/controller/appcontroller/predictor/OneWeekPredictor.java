package com.quasavio.kanaha.controller.appcontroller.predictor;

import com.quasavio.kanaha.controller.appcontroller.predictor.predictionalgorithm.OneWeekModel;
import com.quasavio.kanaha.controller.appcontroller.predictor.predictionalgorithm.PredictionModel;
import com.quasavio.kanaha.util.Period;
import com.quasavio.kanaha.util.TimeStampedValue;
import com.quasavio.kanaha.util.exception.ErrorCode;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Forecasts future values for a signal
 */
class OneWeekPredictor extends BasePredictor {
	/** This string appears in all ITDI source files */
	public static final String IBM_COPYRIGHT =
		"Licensed Materials - Property of IBM\n"
			+ "5724-F75\n"
			+ "(C) Copyright IBM Corp.  2003\n"
			+ "All Rights Reserved\n"
			+ "US Government Users Restricted Rights -Use, duplication or \n"
			+ "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	private static Logger log = Logger.getLogger(OneWeekPredictor.class);
	
	/** The signal prediction algorithm. */
	private PredictionModel predictionModel = null;
	
	/** (msecs) The prediction model is re-trained after this much time has passed. */
	private static final int TEN_MINUTES = 10 * 60 * 1000;
	
	/** Synchronize on this so that two threads don't try to train the model at the same time */
	String historySynchronizeObject = new String("");
	
	/** (msecs) How far to look ahead when searching for the best period for re-training the model */
	long maxPredictionTime = 1;

	boolean learningEnabled = true;

	/** (msecs) At most this much history is used when training the model. */
	private static final long DEFAULT_HISTORY_RANGE_FOR_TRAINING = 7776000000L;

	
//-------------------------------------------------------------------------------
//  external interface.
//-------------------------------------------------------------------------------
	
	
	/** @see com.quasavio.kanaha.controller.appcontroller.predictor.BasePredictor#setMaxPrediction(long) */
	public void setMaxPrediction(long timeAhead) {
		maxPredictionTime = timeAhead;
	}


	/**  @see BasePredictor */
	public void init(Date currentDateTime) throws PredictorException {
		// Overwrites any value passed to setMaxPrediction, so training started from init scores
		// predictions one sample ahead. Every init, including the one trainPrediction makes,
		// resets it.
		maxPredictionTime = getTimeBetweenSamples();
		storedHistory.setPeriodIncrement(HistoryStream.STEP_BY_WEEK);
		Period bestPeriod =	signalHistoryHelper.getBestPeriod();
		HistoryStream bestPeriodStream = new HistoryStream(bestPeriod, getTimeBetweenSamples());
		// Falls back to the full stored history when the stored best period spans no complete
		// week.
		if (bestPeriodStream.numberOfCompleteWeeks() == 0) {
			bestPeriodStream = storedHistory;
		}
		
		bestPeriodStream.setPeriodIncrement(HistoryStream.STEP_BY_WEEK);

	    synchronized (historySynchronizeObject) {
			predictionModel = new OneWeekModel(samplingHelper);
			// At least one complete week is required, the same rule as sufficientHistoryForModel.
			if (bestPeriodStream.numberOfCompleteWeeks() < 1) {
				throw new PredictorException(ErrorCode.notEnoughData);
			} else if ((bestPeriodStream.numberOfCompleteWeeks() > 1) || (bestPeriod == null)) {
				// trainPrediction may call init again while this lock is held. Java monitors are
				// reentrant, so the nested synchronized block on the same object does not
				// deadlock.
				bestPeriod = trainPrediction(bestPeriodStream, maxPredictionTime, currentDateTime);
				if (bestPeriod == null) {
					throw new PredictorException(ErrorCode.cannotInitializePredictor, "The signal history does not contain a suitable period.");
				}
			}
	    	predictionModel.train(
				samplingHelper.reSampleAndInterpolate(
					signalHistoryHelper.fetchSamples(bestPeriod),
					bestPeriod));
	
			//	Set the most recent values in the prediction model (the current week, 604800000 msecs long)
			long currentWeekStartTime = dateHelper.getWeekStart(currentDateTime);
			// 604800000 msecs = 7 * 24 * 3600 * 1000, one week from the week start.
			Period thisWeek = new Period(new Date(currentWeekStartTime), new Date(currentWeekStartTime + 604800000L));
			predictionModel.setCurrentValues(signalHistoryHelper.fetchSamples(thisWeek));
	    }
	}

	
	/** @see BasePredictor */
	protected void updatePredictionModel(TimeStampedValue[] newValues) throws PredictorUpdateModelException {
		try {
			predictionModel.setCurrentValues(newValues);
			// newValues must be non-empty and end with its newest sample. An empty array fails
			// here and is wrapped in PredictorUpdateModelException like any other Throwable.
			Date currentTime = newValues[newValues.length-1].getTimeStamp();
			if (predictorNeedsTraining(currentTime)) {
				trainPrediction(storedHistory, maxPredictionTime, currentTime);
			}
		} catch (Throwable t) {
			throw new PredictorUpdateModelException(t);
		}
	}

	
	/** 
	  * Filter the new data so that it does not have any samples as recent as the most
	  * recent values that have already been processed and used to update the prediction model.
	  * @see BasePredictor.
	  */  
	protected TimeStampedValue[] filterInput(TimeStampedValue[] input) {
		TimeStampedValue[] usefulValues = new TimeStampedValue[input.length];
		int usefulValuesCount = 0;
		// Only samples strictly newer than lastArrivalRate are kept, so a sample with the same
		// timestamp is not applied twice.
		if (lastArrivalRate != null) {
			usefulValues = new TimeStampedValue[input.length];
			for (int iValue = 0; iValue < input.length; ++iValue) {
				if (input[iValue].getTimeStamp().getTime() > lastArrivalRate.getTimeStamp().getTime()) {
					usefulValues[usefulValuesCount] = input[iValue];
					++usefulValuesCount;
				}
			}
			if (usefulValuesCount == 0) {
				return null;
			}
		
			//	Resize the filtered array to its correct size.
			if (usefulValuesCount != input.length) {
				TimeStampedValue[] temp = new TimeStampedValue[usefulValuesCount];
				System.arraycopy(usefulValues, 0, temp, 0, usefulValuesCount);
				usefulValues = temp;
			}
		} else {	//	no useful filter available yet. We don't know what is newest in the model
			// Before any value has been processed, the whole input passes through unfiltered.
			usefulValues = input;
			usefulValuesCount = input.length;
		}

		return usefulValues;
	}
	

	/**
	  * Predicts the value of the signal at the given time.
	  * @return a single value, stamped with the prediction time.
	  */
	public TimeStampedValue[] predictArrivalRates(Date predictionTime) throws PredictorException {
		double predictedValue = 0.0;
		
	    // Holding the lock keeps a prediction from running while init or trainPrediction replaces
	    // or retrains predictionModel.
	    synchronized (historySynchronizeObject) {
			predictedValue = predictionModel.predict(predictionTime);
	    }

		return new TimeStampedValue[] { new TimeStampedValue(predictionTime, predictedValue) };
	}
	
	
	/** 
	  * Compute the normalized root mean square error of the model over a history period.
	  * Each squared error is divided by (observed value + 1.0), which softens the effect of large
	  * differences between predicted and observed values on lightly used applications.
	  *	
	  * @param model
	  * @param historyPeriod
	  * @param predictNumberSamplesAhead
	  * @return normalized root mean square error
	  * @see PredictionErrorEvaluator
	  */
	protected double measurePeriodError(PredictionModel model, Period historyPeriod, int predictNumberSamplesAhead)
	throws PredictorException {
		double totalError = 0.0;
		
		long currentTime = historyPeriod.getStart().getTime();
		// Example: 7 samples ahead at 120000 msecs apart gives an offset of 840000 msecs.
		long predictionOffset = (predictNumberSamplesAhead * getTimeBetweenSamples());		
		double[] samples = samplingHelper.reSampleAndInterpolate(signalHistoryHelper.fetchSamples(historyPeriod), historyPeriod);

		// If the period yields no more samples than predictNumberSamplesAhead, the loop does not
		// run. The result is then NaN or -0.0, and a NaN error never wins in findBestPeriod.
		int sampleCount = samples.length - predictNumberSamplesAhead;
		for (int i = 0; i < samples.length - predictNumberSamplesAhead; ++i) {
			// The model is given one observed sample at a time, so each prediction uses only data
			// up to currentTime.
			model.setCurrentValues(new TimeStampedValue[]{ new TimeStampedValue(currentTime, samples[i]) });
			long predictionTime = currentTime + predictionOffset;
			double predictedValue = model.predict(new Date(predictionTime));
			double error = predictedValue - samples[i + predictNumberSamplesAhead];
			// The + 1.0 keeps zero observations from dividing by zero. Example: predicted 12,
			// observed 9 gives 3 * 3 / 10 = 0.9.
			totalError += error * error / (samples[i + predictNumberSamplesAhead] + 1.0);
			currentTime += getTimeBetweenSamples();
		}
			
		// This is the square root of the sum divided by the count, not the root of the mean. Four
		// terms of 1.0 give sqrt(4) / 4 = 0.5. PredictionErrorEvaluator uses the same formula.
		return Math.sqrt(totalError) / sampleCount;
	}
	

	/** 
	  * Find the best alignment (in real time) of a prediction model relative to historical data.
	  * @return Period with the smallest error, relative to given input data. Null if no candidate period made the model ready.
	  */	
	protected Period findBestPeriod(
		PredictionModel model,
		HistoryStream trainingRange,
		int predictNumberSamplesAhead)
	{
		Period result = null;
		// A separate copy lets each candidate be scored against every period without moving the
		// training stream's position.
		HistoryStream evaluationRange = new HistoryStream(trainingRange);
		
		double bestMatchError = Double.MAX_VALUE;
		Period candidatePeriod = trainingRange.nextPeriod();
		while (candidatePeriod != null) {
			try {
				log.debug("  trainingOn=" + candidatePeriod);
				// The same model object is retrained for each candidate, so its state reflects
				// only the latest candidate.
				model.train(samplingHelper.reSampleAndInterpolate(signalHistoryHelper.fetchSamples(candidatePeriod), candidatePeriod));
				if (model.isReady()) {
					double totalError = 0;
					int numberOfPeriods = 0;
					evaluationRange.reset();
					for (Period evaluationPeriod = evaluationRange.nextPeriod(); evaluationPeriod != null; evaluationPeriod = evaluationRange.nextPeriod()) {
						double periodError = measurePeriodError(model, evaluationPeriod, predictNumberSamplesAhead);
						log.debug("   periodError=" + periodError + ", predictingAgainst=" + evaluationPeriod);
						totalError += periodError;
						++numberOfPeriods;
					}
					if (numberOfPeriods > 0) {
						totalError /= numberOfPeriods;
						// The comparison is strict, so on a tie the earlier candidate is kept.
						if (bestMatchError > totalError) {
							bestMatchError = totalError;
							result = candidatePeriod;
						}
					} else if (result == null) {
						result = candidatePeriod;		//	best known result so far
					}
				}
			} catch (PredictorException ex) {
				// A candidate that throws PredictorException is logged and skipped. Other
				// exceptions propagate.
				log.warn("Error in findBestPeriod() " + ex.getLogString());
			} finally {
				// Advancing in finally keeps the loop moving when a candidate throws.
				candidatePeriod = trainingRange.nextPeriod();
			}
		}

		log.debug("Best period: error=" + bestMatchError + ", Period=" + result);
		return result;
	}

	
	/** @see BasePredictor */
	protected boolean predictorNeedsTraining(Date currentTime) {
		boolean bTrainPrediction = false;
		Date lastTrainingTime = signalHistoryHelper.getLastTrained();
		// A missing last-training time always triggers training.
		if (lastTrainingTime == null) {
			//	No prediction has ever been trained (or maybe it was trained but the data was never persisted to the database)
			bTrainPrediction = true;
		} else if (lastTrainingTime.getTime() + TEN_MINUTES < currentTime.getTime()) {
			//	At least TEN_MINUTES have passed since the last time the predictor was trained.
			long beginningOfThisWeek = dateHelper.getWeekStart(currentTime);
			// Training needs more than TEN_MINUTES since the last training and no training since
			// this week began. In effect this allows at most one training per week.
			if (lastTrainingTime.getTime() < beginningOfThisWeek) {
				//	The predictor has not been trained yet this week.
				bTrainPrediction = true;
			}
		}
		return bTrainPrediction;
	}


	/** 
	  *	Train the prediction algorithm.
	  * @param trainingRange the period used to train the prediction algorithm.
	  */
	private Period trainPrediction(HistoryStream trainingRange, long timeAhead, Date currentDateTime) throws PredictorException {
		log.debug(" ");
		log.debug("*** attempting to trainPrediction " + currentDateTime);
		// The time is stored before any check, so a run that returns null or throws still counts
		// as this week's training.
		signalHistoryHelper.storeHistoryLastTrained(currentDateTime);
			
		// Integer division truncates. A 15-minute horizon at 2-minute samples gives 7. The initial
		// maxPredictionTime of 1 msec gives 0, and no training runs.
		int predictNumberSamplesAhead = (int)(timeAhead / getTimeBetweenSamples());
		
		if (predictNumberSamplesAhead <= 0) {
			log.debug("timeAhead too short. No training performed.");
			return null;
		}
	
		// 7776000000 msecs = 90 days of history at most.
		trainingRange.limitDuration(DEFAULT_HISTORY_RANGE_FOR_TRAINING);
		
		//	Make sure there is enough data for the given algorithm.
		if (trainingRange.numberOfCompleteWeeks() < 1) {
			throw new PredictorException(ErrorCode.unexpectedPredictorError, "OneWeekPredictor requires >= 1 complete week of data.");
		}
	
		// A separate model is used for the search, so the live predictionModel keeps serving
		// predictions until init replaces it.
		PredictionModel tempModel = new OneWeekModel(samplingHelper);
		Period result = findBestPeriod(tempModel, trainingRange, predictNumberSamplesAhead);
		// The model is rebuilt only when the best period changes. Once the new period is stored, a
		// nested trainPrediction from init finds it equal and does not recurse again.
		if ((result != null) && (!result.equals(signalHistoryHelper.getBestPeriod()))) {
		    synchronized (historySynchronizeObject) {
				signalHistoryHelper.storeHistoryBestPeriod(result);
				log.debug("new best period: " + result);
				init(currentDateTime);
		    }
		}
		
		return result;
	}
	
	//===========================================================================
			

	/** Standard deviation of the prediction error, as reported by the prediction model. */
	public double getErrorStdDeviation(long now, long time) throws PredictorException {
		return predictionModel.getErrorStdDeviation(now, time);
	}


	public boolean isReady(){
		// predictionModel is null until init succeeds.
		if (predictionModel == null) {
			return false;
		}
		return predictionModel.isReady();
	}
	
	
	public boolean sufficientHistoryForModel(HistoryStream history) {
		if (history.numberOfCompleteWeeks() >= 1) {
			return true;
		}
		return false;
	}
}
