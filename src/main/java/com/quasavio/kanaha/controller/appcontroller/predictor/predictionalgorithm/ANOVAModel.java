package com.quasavio.kanaha.controller.appcontroller.predictor.predictionalgorithm;

import com.quasavio.kanaha.controller.appcontroller.predictor.PredictorException;
import com.quasavio.kanaha.util.exception.ErrorCode;

/**
 * ANOVA (ANalysis Of VAriance) prediction algorithm for Web traffic
 *
 */
public class ANOVAModel {

	public static final String IBM_COPYRIGHT =
		"Licensed Materials - Property of IBM\n"+
		"5724-F75\n"+
		"(C) Copyright IBM Corp.  2003\n"+
		"All Rights Reserved\n"+
		"US Government Users Restricted Rights -Use, duplication or \n"+
		"disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	/**
	 * 86,400,000 ms, which still fits in an int.
	 */
	private static final int MAX_PREDICTION_TIME = (24 * 60 * 60 * 1000);		// 24 hs in millisecs
	private int maxPredictionSteps = 0;

	private double average = 0;					// total average for whole period
	private double[] dayAverages = null;		// averages per day (numberOfDays)
	private double[] stepAverages = null;		// averages by individual time step within a day (samplesPerDay)
	private AutoRegression autoRegression;		// AutoRegression algorithm, fed with the residues after ANOVA

	private int startDay = 0;					// first day in the training set
	private int endDay = 0;						// last day in the training set
	private int numberOfDays = 0;				// total number of days in the training set
	private int samplesPerDay = 0;				// number of time steps per day
	private int timeBetweenSamples = 0;			// time between each pair of time steps (in msecs)
	private int autoregressionDegree = 0;		// autoregression degree
	private boolean canCalculateErrorStdDev = false;	// true after the regression error buffer has been filled
	private CompoundANOVAAdapter compoundAnovaAdapter;

	/**
	 * Create the model and all the data that can be kept untouched over each new calculation
	 *
	 * @param startDay week day (in range 0..6) to start the ANOVA training data
	 * @param endDay week day (in range 0..6) to end the ANOVA training data
	 * @param samplesPerDay number of observations we take per 24 hour day
	 */
	public ANOVAModel(int startDay, int endDay, int samplesPerDay,
			int autoregressionDegree, CompoundANOVAAdapter compoundAnovaAdapter) throws PredictorException {
		// save input parms
		this.startDay = startDay;
		this.endDay = endDay;
		// Counts both ends, e.g. startDay 1 and endDay 5 give 5 days; endDay below startDay gives
		// zero or a negative size, and a negative size fails at the array allocation below.
		this.numberOfDays = endDay-startDay+1;
		this.samplesPerDay = samplesPerDay;
		this.autoregressionDegree = autoregressionDegree;
		this.compoundAnovaAdapter = compoundAnovaAdapter;

		// validate parm & initialize
		if ( (samplesPerDay >= 1) && (samplesPerDay <= MAX_PREDICTION_TIME)) {

			// With samplesPerDay 288 this gives 300,000 ms between samples and 288 prediction
			// steps.
			timeBetweenSamples = MAX_PREDICTION_TIME / samplesPerDay;
			maxPredictionSteps = MAX_PREDICTION_TIME / timeBetweenSamples;

			dayAverages = new double[numberOfDays];
			stepAverages = new double[samplesPerDay];

			autoRegression = new AutoRegression(autoregressionDegree,
					maxPredictionSteps);

			cleanUp();
		} else {
			throw new PredictorException( ErrorCode.unexpectedPredictorError, "ANOVAModel constructor: invalid samplesPerDay parameter." );
		}
	}

	/**
	 * Runs before every calculateANOVA and marks the model not ready until calculateAutoRegression
	 * completes again.
	 */
	private void cleanUp() {
		average = 0.0;
		for (int iDay=0; iDay < numberOfDays; iDay++) {
			dayAverages[iDay] = 0.0;
		}
		for (int iStep=0; iStep < samplesPerDay; iStep++) {
			stepAverages[iStep] = 0.0;
		}
		canCalculateErrorStdDev = false;
	}

	/*
	 * Calculation of the ANOVA averages
	 */
	public void calculateANOVA(double[] samples) throws PredictorException {
		// samples is indexed by position in the week, step s of day d at d*samplesPerDay + s, and
		// only days startDay..endDay are read; the array needs at least (endDay+1)*samplesPerDay
		// entries.
		cleanUp();
		int iDay = 0;
		int iStep = 0;

		try {
			for (int iValue=startDay * samplesPerDay;
				iValue < (endDay+1) * samplesPerDay;
				iValue++) {
				dayAverages[iDay] += samples[iValue];
				stepAverages[iStep] += samples[iValue];
				average += samples[iValue];

				// next step
				iStep++;
				if (iStep == samplesPerDay) {
					iStep = 0;
					iDay++;
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// cleanUp has already run, so after this exception the model stays not ready and its
			// averages are partial.
			throw new PredictorException(
				ErrorCode.unexpectedPredictorError,
				"calculateModel: samples input array is too small." );
		}

		// calculate final averages
		average /= samplesPerDay * (endDay - startDay + 1);
		// After dividing by the total count, each day average becomes an offset from the grand
		// mean; e.g. one day [10, 20] gives average 15 and offset 0.
		for (iDay=0; iDay <= (endDay - startDay); iDay++) {
			dayAverages[iDay] = (dayAverages[iDay] / samplesPerDay)
					- average;
		}
		if (numberOfDays == 1) {  // just have one day
			// no averages per step are needed (the day average should compensate it)
			for (iStep=0; iStep < samplesPerDay; iStep++) {
				stepAverages[iStep] = 0.0;
			}
		} else {
			// Step averages are also offsets from the grand mean, so average + dayAverages[d] +
			// stepAverages[s] is the additive fit getAnovaValue returns.
			for (iStep=0; iStep < samplesPerDay; iStep++) {
				stepAverages[iStep] = (stepAverages[iStep] /
						(endDay - startDay + 1)) - average;
			}
		}
	}

	/*
	 * Calculate the autoregression part of the algorithm from the residues
	 * of ANOVA (subtracting average, day values and final values from samples)
	 */
	public boolean calculateAutoRegression(double[] samples) throws PredictorException {
		// create residue array
		double[] residues = new double[numberOfDays * samplesPerDay];

		// Must run after calculateANOVA on the same samples, since the residues subtract the
		// averages it produced.
		for (int iDay=0; iDay <= (endDay - startDay); iDay++) {
			for (int iStep=0; iStep < samplesPerDay; iStep++) {
				residues[iDay * samplesPerDay + iStep] =
							samples[((iDay + startDay) * samplesPerDay) + iStep] -
							dayAverages[iDay] -
							stepAverages[iStep] - average;
			}
		}

		// Do autoregression on residues
		autoRegression.calculateCoefficients(residues);

		// check that we can calculate error deviation
		// This requires that we feed autoRegression with all the previous error observations.
		// This includes the steps-1 previous error for multi-step-ahead predictions.
		double[] error = calculateError(samples);
		autoRegression.calculateErrorStdDeviation(error);

		// Set only after both the coefficients and the error deviation were computed; an exception
		// in either leaves the model not ready.
		canCalculateErrorStdDev = true;
		return canCalculateErrorStdDev;
	}

	/**
	 * @param currentSamples the same array passed to calculateAutoRegression()
	 * @return an array with one entry per training sample, with the error value for
	 * 	each sample, calculated as (predicted value-actual value)
	 * @throws PredictorException
	 */
	private double[] calculateError( double[] currentSamples ) throws PredictorException {
		// create error array
		double[] error = new double[numberOfDays * samplesPerDay];

		// The samples array covers the whole week, so the index into it starts at
		// the beginning of the first training day; each error is computed as a
		// one-step-ahead prediction from the previous sample, starting with the 2nd element.
		int indexInWeek = startDay * samplesPerDay;
		// error[i] is the one-step prediction of sample i from sample i-1 minus the actual sample,
		// using the same week-position indexing as calculateANOVA.
		for ( int i = 1; i < error.length; i++ ) {
			indexInWeek++;
			error[i] = predict( indexInWeek, currentSamples, indexInWeek-1 ) - currentSamples[indexInWeek];
		}
		/*
		 * The first value of error cannot be calculated and will be set to zero
		 */
		error[0] = 0.0;

		return error;
	}

	/**
	 * Predict the new value of the current samples buffer (we assume that all gaps up to lastValidCurrentSampleIndex
	 * have already been filled with valid predictions)
	 * @param predictIndex Index in the current samples array (input parameter) corresponding to the prediction we
	 * want to make
	 * @param currentSamples Current values array (can contain invalid values beyond lastValidCurrentSampleIndex)
	 * @param lastValidCurrentSampleIndex Index in the above array that points to the lastest valid sample
	 * @return Value predicted
	 */
	public double predict(int predictIndex, double[] currentSamples, int lastValidCurrentSampleIndex ) throws PredictorException {
		/*
		 * We can only make a prediction if we have a good value of lastValidCurrentSampleIndex,
		 * and if it points to a valid sample (so that we make the prediction starting after it)
		 */
		if ( (lastValidCurrentSampleIndex < 0 ) || (lastValidCurrentSampleIndex >= currentSamples.length) ) {
			throw new PredictorException( ErrorCode.unexpectedPredictorError, "predict: invalid lastValidCurrentSampleIndex parameter." );
		}

		/*
		 * predictIndex must lie within the week
		 */
		if ( (predictIndex < 0 ) || (predictIndex >= (samplesPerDay*7)) ) {
			// The bound is a full 7-day week even when training covers fewer days; getAnovaValue
			// rejects days outside startDay..endDay.
			throw new PredictorException( ErrorCode.unexpectedPredictorError, "predict: invalid predictIndex parameter." );
		}

		/*
		 * Without a compound adapter:
		 * 1) while there are not yet enough samples after the start of the training data to feed
		 * the autoregression, we simply return the last valid sample;
		 * 2) if predictIndex is still inside the initial autoregression zone, we also return the
		 * last valid sample;
		 * 3) if predictIndex is not after the last valid sample, we return the existing sample.
		 */
		if (compoundAnovaAdapter==null) {
			// E.g. startDay 0 and degree 2: while lastValidCurrentSampleIndex is below 1 there are
			// too few samples to fill the history buffer.
			if (lastValidCurrentSampleIndex < startDay * samplesPerDay + autoregressionDegree - 1 ) {
				// avoid the special beginning for which we don't have autoregression -- just return the only sample we have now
				return currentSamples[lastValidCurrentSampleIndex];
			} else if ( predictIndex < startDay * samplesPerDay + autoregressionDegree ){
				// the autoregression zone. Currently we don't make it
				return currentSamples[lastValidCurrentSampleIndex];
			} else if ( predictIndex <= lastValidCurrentSampleIndex ){
				// forecast in the "past" -- just return the sample available rather than doing any computation
				return currentSamples[predictIndex];
			}
		}

		/*
		 * The auto-regression only works on the values minus the ANOVA,
		 * using the autoregressionDegree samples up to lastValidCurrentSampleIndex.
		 */
		// TODO introduce some check above to verify that lastValidCurrentSampleIndex and day is ok for this (validation may affect performance though)

		double[] historyBuffer = new double[autoregressionDegree];
		for ( int i=0; i<autoregressionDegree; i++) {
			// E.g. degree 2, lastValidCurrentSampleIndex 0, array length 288: the buffer reads
			// indices 287 and 0.
			int historicIndex = lastValidCurrentSampleIndex - autoregressionDegree + 1 + i;
			if ( historicIndex < 0 ) {
				// 'roll' around the end of the array
				historicIndex = historicIndex + currentSamples.length;
			}
			double historicValue = currentSamples[historicIndex];
			// the input to the autoregression would be actually the residue, not the raw historic data
			historyBuffer[i] = historicValue - getNonstationaryComponent( historicIndex );
		}

		// Number of unknown values (gap + 1)
		int numberOfStepsAhead = predictIndex - lastValidCurrentSampleIndex;
		// E.g. predictIndex 1, lastValidCurrentSampleIndex 286, length 288 gives 3 steps ahead.
		if ( numberOfStepsAhead < 0 ) {
			// 'roll' around the end of the array
			numberOfStepsAhead = numberOfStepsAhead + currentSamples.length;
		}

		/*
		 * Do forecast based on the data, and then add the non-stationary component
		 */
		double stationaryValue =
			(autoregressionDegree == 2) ?
				autoRegression.optimizedPredictDegree2( historyBuffer[1], historyBuffer[0], numberOfStepsAhead ) :
				autoRegression.predict( historyBuffer, numberOfStepsAhead );
		// The stationary forecast covers only the residue, so the ANOVA component for the target
		// slot is added back.
		double nonStationaryValue = getNonstationaryComponent( predictIndex );

		return stationaryValue + nonStationaryValue;
	}

	/**
	 * Return the sum of the component values from ANOVA (compensate for day of week and time of day)
	 *
	 * @param indexInWeek index (0..(maxPredictionSteps*7-1)) from the beginning of the week
	 * @return summed-up component from ANOVA
	 */
	private double getNonstationaryComponent(int indexInWeek) throws PredictorException {
		// determine day of week and index within the day
		int dayOfWeek = indexInWeek / samplesPerDay;
		// E.g. samplesPerDay 288 and indexInWeek 600 give day 2, slot 24.
		int indexInDay = indexInWeek % samplesPerDay;
		double nonStationaryValue = 0.0d;
		// component from ANOVA
		if ( compoundAnovaAdapter != null ) {
			nonStationaryValue = compoundAnovaAdapter.getSmoothedAnovaValue( dayOfWeek, indexInDay );
		} else {
			nonStationaryValue = getAnovaValue( dayOfWeek, indexInDay );
		}
		return nonStationaryValue;
	}

	/**
	 * Return the sum of the componentes from ANOVA calculation
	 *
	 * @param dayOfWeek day the value is requested (from 0..6)
	 * @param indexInDay slot along the day (from 0..(maxPredictionSteps-1)
	 * @return sum of the components from ANOVA
	 * @throws PredictorException
	 */
	public double getAnovaValue( int dayOfWeek, int indexInDay ) throws PredictorException {
		/*
		 * A requested dayOfWeek out of range is reported here as a PredictorException
		 */
		try {
			// dayOfWeek is absolute within the week and is shifted by startDay into the
			// training-day array.
			return    average + dayAverages[dayOfWeek-startDay] + stepAverages[indexInDay];
		} catch ( Exception e ) {   // arrayIndexOutOfBounds, Nullpointer etc
			throw new PredictorException( ErrorCode.unexpectedPredictorError, "getAnovaValue: parameter out of range." );
		}
	}


	/*
	 * Get error standard deviation for requested number os steps ahead
	 */
	public double getErrorStdDeviation( int stepsAhead ) throws PredictorException {
		// Throws until calculateAutoRegression has completed after the last calculateANOVA.
		if ( !canCalculateErrorStdDev ) {
			throw new PredictorException( ErrorCode.cannotCalculateErrorVariance );
		}
		return autoRegression.getErrorStdDeviation( stepsAhead );
	}

	/*
	 * Return true if the model has been calculated and is ready to do predictions
	 */
	public boolean isReady () {
		return canCalculateErrorStdDev;
	}

}
