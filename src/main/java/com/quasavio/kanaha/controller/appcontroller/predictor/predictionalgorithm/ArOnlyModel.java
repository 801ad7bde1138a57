package com.quasavio.kanaha.controller.appcontroller.predictor.predictionalgorithm;

import com.quasavio.kanaha.controller.appcontroller.predictor.PredictorException;
import com.quasavio.kanaha.util.DateHelper;
import com.quasavio.kanaha.util.TimeStampedValue;
import com.quasavio.kanaha.util.exception.ErrorCode;

import java.text.DateFormat;
import java.util.Date;

/**
 * AR-only prediction algorithm: a degree-2 autoregression over a single day
 * of samples, without any day-of-week structure.
 *
 */
public class ArOnlyModel implements PredictionModel {

	public static final String IBM_COPYRIGHT =
		"Licensed Materials - Property of IBM\n"+
		"5724-F75\n"+
		"(C) Copyright IBM Corp.  2003\n"+
		"All Rights Reserved\n"+
		"US Government Users Restricted Rights -Use, duplication or \n"+
		"disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	/*
	 * Degree of autoregression.
	 */
	private int autoregressionDegree = 2;
	private int timeBetweenSamples = 0;		// time between time steps (in msecs)
	private int samplesPerDay = 0;			// number of time steps per day
	private int maxGapToFill = 2;
	private ANOVAModel model = null;
	private double[] currentValues = null;
	private int lastCurrentIndex = -1;
	private TimeStampedValue lastCurrentValue = new TimeStampedValue( new Date(), 0d );

	private DateHelper dateHelper = null;


	/**
	 * Create the algorithm, which includes initializing all the data that do not change from train() to train()
	 * 
	 * @param initTimeBetweenSamples time (in milliseconds) between observations
	 * @param initMaxGapToFill number of missing sample values we are going to "guess"
	 * @throws PredictorException
	 */
	public ArOnlyModel( int initTimeBetweenSamples, int initMaxGapToFill) throws PredictorException {
		dateHelper = new DateHelper( DateFormat.MEDIUM );
		timeBetweenSamples = initTimeBetweenSamples;
		maxGapToFill = initMaxGapToFill;
		// Rounded up, so the last, shorter slot of a day is counted too, e.g. 300,000 ms gives 288
		// and 7,000,000 ms gives 13; a spacing of 0 throws ArithmeticException.
		samplesPerDay = (int) ((86400000L + timeBetweenSamples - 1) / timeBetweenSamples);

		// initialize currentValues
		currentValues = new double[samplesPerDay];
		for ( int i = 0; i < currentValues.length; i++ ) {
			currentValues[i] = 0.0d;
		}

		// single-day model (day 0 only) without a compound adapter
		model = new ANOVAModel( 0, 0, samplesPerDay, autoregressionDegree, null );
	}

	private int getIndexFromTime( long time, long dayStartTime ) {
		// Slot within the day, e.g. 01:00 with 300,000 ms spacing gives slot 12.
		return (int) ((time - dayStartTime) / timeBetweenSamples);
	}

	private int getCurrentIndexFromTime( long time ) {
		return getIndexFromTime( time, dateHelper.getDayStart( time ) );
	}

	private int getCurrentIndexFromTime( Date time ) {
		return getCurrentIndexFromTime( time.getTime() );
	}

	/**
	 * Train with the given history.
	 * @param initHistoryValues one-dimensional array of samples for the training; it's assumed to be spaced
	 * by timeBetweenSamples, as given by the constructor.
	 * Must have the same length as the currentValues array
	 * @throws PredictorException
	 */
	public void train(TimeStampedValue[] initHistoryValues) throws PredictorException {
		// The history must hold exactly one day, one sample per slot.
		if ( (initHistoryValues == null) || (initHistoryValues.length != currentValues.length ) ) {
			throw new PredictorException( ErrorCode.notEnoughData );
		}

		double[] historyValues = new double[samplesPerDay];
		for ( int iSample = 0; iSample < historyValues.length; iSample++ ) {
			historyValues[iSample] = initHistoryValues[iSample].getValue();
		}

		calculateModels(historyValues);
	}

	/**
	 * Same but the double[] is provided by the caller.
	 * @see #train(TimeStampedValue[])
	 */
	public void train(double[] initHistoryValues) throws PredictorException {
		if ( (initHistoryValues == null) || (initHistoryValues.length != currentValues.length ) ) {
			throw new PredictorException( ErrorCode.notEnoughData );
		}

		calculateModels(initHistoryValues);
	}

	/**
	 * @see com.quasavio.kanaha.controller.appcontroller.predictor.predictionalgorithm.PredictionModel#predict(java.util.Date)
	 */
	public double predict(Date time) throws PredictorException {
		int predictIndex = getCurrentIndexFromTime( time );

		if ( model.isReady() ) {
			// perform the actual prediction
			return model.predict( predictIndex, currentValues, lastCurrentIndex );
		}

		if ( lastCurrentIndex >= 0 ) return (lastCurrentValue == null) ? 0d : lastCurrentValue.getValue();
		
		/*
		 * Without a trained model and without any current sample there is nothing to predict from.
		 */
		throw new PredictorException( ErrorCode.notEnoughData );
	}

	/**
	 * Calculate the model on the given history values.
	 * @param historyValues values we use for the training.
	 * @throws PredictorException
	 */
	private void calculateModels(double[] historyValues) throws PredictorException {
		// ANOVA must come first because the autoregression is fitted on residues after removing
		// the ANOVA averages.
		model.calculateANOVA(historyValues);
		model.calculateAutoRegression(historyValues);
		// seed the current values with the first autoregressionDegree history samples
		System.arraycopy( historyValues, 0, currentValues, 0, autoregressionDegree );
	}

	/**
	 * Update the current values (which are used to construct the prediction) with the last
	 * observed data. Each sample is put in its location in the array according to its time;
	 * the last one processed becomes the latest current sample.
	 * @see com.quasavio.kanaha.controller.appcontroller.predictor.predictionalgorithm.PredictionModel#setCurrentValues(TimeStampedValue[])
	 */
	public void setCurrentValues(TimeStampedValue[] initCurrentValues) throws PredictorException {
		if ( (initCurrentValues == null) || (initCurrentValues.length == 0) ) {
			return;
		}

		for ( int iSample = 0; iSample < initCurrentValues.length; iSample++ ) {
			// Each sample overwrites the slot for its time of day; the last array element, not the
			// latest timestamp, sets lastCurrentIndex and lastCurrentValue.
			lastCurrentIndex = getCurrentIndexFromTime( initCurrentValues[iSample].getTimeStamp() );
			currentValues[lastCurrentIndex] = initCurrentValues[iSample].getValue();
			lastCurrentValue = initCurrentValues[iSample];
		}
	}

	/**
	 * @see com.quasavio.kanaha.controller.appcontroller.predictor.predictionalgorithm.PredictionModel#getErrorStdDeviation(long, long)
	 */
	public double getErrorStdDeviation(long now, long ahead) throws PredictorException {
		int nowIndex = getCurrentIndexFromTime( now );
		int aheadIndex = getIndexFromTime( ahead, dateHelper.getDayStart( now ) );
		// Both times are counted in slots from the start of now's day, so only the slot difference
		// counts; e.g. with 300,000 ms spacing, 10:00 and 10:15 give 3, and 23:55 and 00:05 give 2.
		return model.getErrorStdDeviation( aheadIndex - nowIndex );
	}

	/**
	 * @see com.quasavio.kanaha.controller.appcontroller.predictor.predictionalgorithm.PredictionModel#isReady()
	 */
	public boolean isReady() {
		return model.isReady();
	}
}
