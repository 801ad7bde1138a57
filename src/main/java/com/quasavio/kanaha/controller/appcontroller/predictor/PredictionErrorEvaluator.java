package com.quasavio.kanaha.controller.appcontroller.predictor;

import com.quasavio.kanaha.datacentermodel.Application;
import com.quasavio.kanaha.datacentermodel.ApplicationUC;
import com.quasavio.kanaha.datacentermodel.DcmObjectId;
import com.quasavio.kanaha.datacentermodel.KanahaComponent;
import com.quasavio.kanaha.util.TimeStampedValue;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
  * Compares predicted and observed values of an application on a time line.
  * <br>The x-axis is the time line.
  * <br>The y-axis is (predictedValue -observedValue)^2 / (observedValue + 1).
  * <br>The values are placed on the time line.
  * <br>The prediction error is the square root of the sum of these values, divided by the number
  * of timestamps that have both a predicted and an observed value.
  */
class PredictionErrorEvaluator {
	/** This string appears in all ITDI source files */
	public static final String IBM_COPYRIGHT =
		"Licensed Materials - Property of IBM\n"
			+ "5724-F75\n"
			+ "(C) Copyright IBM Corp.  2003\n"
			+ "All Rights Reserved\n"
			+ "US Government Users Restricted Rights -Use, duplication or \n"
			+ "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	private static Logger log = Logger.getLogger(PredictionErrorEvaluator.class);

	/**  Can only compare up to this many samples of predicted and observed values.
	  *   Prevents very old predicted but unobserved values from staying around too long.
	  */
	private int maxNumberOfSamples = 0;

	/** Array of predicted and observed pairs, sorted by timestamp. */
	private ArrayList values = null;

	/** To which application do these prediction errors apply? */
	private Application application = null;

	private ApplicationUC dcm = null;
	
	private static final int DEFAULT_PREDICTION_ERROR_THRESHOLD = 20;

	
	/**
	  * @param maxNumberOfSamples must be greater than zero.
	  */
	public PredictionErrorEvaluator(ApplicationUC dcm, Application application, int maxNumberOfSamples) throws PredictorException {
		this.dcm = dcm;
		this.application = application;
		// The limit must be positive; otherwise no pair could ever be kept.
		if (maxNumberOfSamples <= 0)
			throw new IllegalArgumentException("PredictionErrorEvaluator Ctor: maxNumberOfSamples=" + maxNumberOfSamples);
		this.maxNumberOfSamples = maxNumberOfSamples;
		values = new ArrayList();
	}

	
	/**
	  * Insert the predicted value into our values array.
	  * Only accept predicted values when they are in the future.
	  */
	public synchronized void setPredictedValue(TimeStampedValue newValue) {
		// Predictions for the present or past are dropped, so only forecasts made ahead of their
		// time are compared.
		if (newValue.getTimeStamp().getTime() <= System.currentTimeMillis())
			return;
		setValue(newValue, TimeStampedPair.PREDICTED);
	}
	

	/**
	  * Insert the observed value into our values array.
	  */
	public synchronized void setObservedValue(TimeStampedValue newValue) {
		setValue(newValue, TimeStampedPair.OBSERVED);
	}
	

	/**
	  * Stores the value at its timestamp, keeping the list sorted and no longer than maxNumberOfSamples.
	  */
	private void setValue(TimeStampedValue newValue, int predictedOrObserved) {
		// The list stays in ascending timestamp order. A new value is inserted before the first
		// later entry.
		for (int iValue = 0; iValue<values.size(); ++iValue) {
			TimeStampedPair value = (TimeStampedPair)values.get(iValue);
			if (newValue.getTimeStamp().getTime() < value.timestamp.getTime()) {
				// Insert new item before this one
				if (values.size() >= maxNumberOfSamples && iValue == 0) {
					//	new value is older than oldest sample, so ignore new value
					return;
				} else {
					TimeStampedPair newPair = new TimeStampedPair(newValue.getTimeStamp(), newValue.getValue(), predictedOrObserved);
					values.add(iValue, newPair);
					// Removing index 0 drops the oldest pair, keeping size at or below
					// maxNumberOfSamples.
					if (values.size() > maxNumberOfSamples) {
						values.remove(0);
					}
					return;
				}
			} else if (value.timestamp.getTime() == newValue.getTimeStamp().getTime()) {
				// An entry for this timestamp already exists; update its predicted or observed value.
				switch (predictedOrObserved) {
					case TimeStampedPair.PREDICTED:
						value.setPredicted(newValue.getValue());
						break;
					case TimeStampedPair.OBSERVED:
						value.setObserved(newValue.getValue());
						break;
					default:
						throw new IllegalArgumentException("PredictionErrorEvaluator.setValue: predictedOrObserved=" + predictedOrObserved);
				}
				return;
			}
		}
		// all values are earlier than this new item
		TimeStampedPair newPair = new TimeStampedPair(newValue.getTimeStamp(), newValue.getValue(), predictedOrObserved);
		// The newest value goes at the end, and the oldest is dropped if the limit is exceeded.
		values.add(newPair);
		if (values.size() > maxNumberOfSamples) {
			values.remove(0);
		}
	}

	
	/**
	  * Return the root mean squared prediction error, normalized by the number of sample comparisons considered.
	  * @return null if no comparison ever done.
	  */
	public synchronized Double getPredictionError() {
		double result = 0;
		int count = 0;
		
		Iterator iterValue = values.iterator();
		while (iterValue.hasNext()) {
			TimeStampedPair value = (TimeStampedPair) iterValue.next();
			// Only pairs with both a prediction and an observation are counted.
			if (value.isComplete()) {
				//	Compute root mean squared error of fit as you go, then normalize by dividing by total data points
				double difference = (value.getObserved() - value.getPredicted());
				// Example: observed 4, predicted 6 gives 2 * 2 / 5 = 0.8. The + 1.0 allows zero
				// observations.
				result += (difference * difference) / (value.getObserved() + 1.0);
				++count;
			}
		}
		
		if (count == 0) {
			return null;
		} else {
			// This matches OneWeekPredictor.measurePeriodError: the root of the sum divided by the
			// count.
			result = Math.sqrt(result) / count;
			return new Double(result);
		}
	}
	
	
	/**
	  * Set the maximum number of items for which we will attempt to perform comparisons of observed and predicted values.
	  */
	public synchronized void setMaxNumberOfSamples(int newMaxNumberOfSamples) {
		maxNumberOfSamples = newMaxNumberOfSamples;
		// Shrinking drops the oldest pairs first. Unlike the constructor, no lower bound is
		// checked, and a value of zero or less empties the list.
		while (values.size() > maxNumberOfSamples) {
			values.remove(0);
		}
	}
	
	
	/**
	  * Returns the prediction error threshold for the application
	  * supported by this prediction error evaluator.
	  * 
	  * @return prediction error threshold for the application
	  */
	public int getErrorThreshold() {
		// A per-application property wins. If it is missing or not an integer, the global default
		// is used.
		String sErrorThreshold =
			dcm.getProperty(application.getObjectId(),
										KanahaComponent.APPLICATION_CONTROLLER.getId(),
										"prediction-error-threshold",
										null);
		int errorThreshold = 0;
		if (sErrorThreshold == null) {
			errorThreshold = getDefaultErrorThreshold();
		} else {
			try {
				errorThreshold = Integer.parseInt(sErrorThreshold);
			} catch (NumberFormatException ex) {
				errorThreshold = getDefaultErrorThreshold();
			}
		}

		log.debug("Prediction error threshold for the '" +
				application.getName() + "' application" +
				": " + errorThreshold);

		return errorThreshold;
	}
	
	
	private final int getDefaultErrorThreshold() {
		// If the global property is missing or unparsable, DEFAULT_PREDICTION_ERROR_THRESHOLD (20)
		// is used.
		String sDefaultErrorThreshold =
			dcm.getProperty(DcmObjectId.KANAHA,
										KanahaComponent.APPLICATION_CONTROLLER.getId(),
										"default-prediction-error-threshold",
										String.valueOf(DEFAULT_PREDICTION_ERROR_THRESHOLD));
		
		try {
			return Integer.parseInt(sDefaultErrorThreshold);
		} catch (NumberFormatException ex) { }
		
		return DEFAULT_PREDICTION_ERROR_THRESHOLD;
	}
	

	//===========================================================================
	
		
	/** Item in a list of values targeted to the same point on the time line. */
	private class TimeStampedPair {
		public Date timestamp = null;
		/**
		 * A null side means that value has not arrived yet, which is what isComplete tests.
		 */
		private Double observed = null;
		private Double predicted = null;
		public static final int PREDICTED = 1;
		public static final int OBSERVED = 2;
		
	
		public TimeStampedPair(Date timestamp, double value, int predictedOrObserved) {
			this.timestamp = timestamp;
			switch (predictedOrObserved) {
				case PREDICTED:
					setPredicted(value);
					break;
				case OBSERVED:
					setObserved(value);
					break;
				default:
					throw new IllegalArgumentException("TimeStampedPair Ctor: predictedOrObserved=" + predictedOrObserved);
			}
		}
		
	
		public boolean isComplete() {
			return ((observed != null) && (predicted != null));
		}
		
		
		public double getObserved() {
			// Auto-unboxing throws NullPointerException while observed is null, so callers check
			// isComplete first.
			return observed;
		}
		
		
		public void setObserved(double observed) {
			this.observed = new Double(observed);
		}
		
		
		public double getPredicted() {
			return predicted;
		}
		
		
		public void setPredicted(double predicted) {
			this.predicted = new Double(predicted);
		}
		
		
		public String toString() {
			return "" + timestamp + ",observed=" + observed + ",predicted=" + predicted;
		}
	}
}
