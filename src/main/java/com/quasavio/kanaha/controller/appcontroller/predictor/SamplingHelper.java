/*
 * Maps timestamps onto a fixed grid of slots timeBetweenSamples milliseconds wide, where slot
 * number = epoch millis / interval. Two resampling paths use that grid. The pairwise one turns a
 * previous and a new arrival rate into one linearly interpolated value per slot crossed. The array
 * one lays a series over a period as a double[] with gaps filled linearly. maxSampleGap bounds how
 * many slots either path will invent.
 */
package com.quasavio.kanaha.controller.appcontroller.predictor;

import com.quasavio.kanaha.util.DateHelper;
import com.quasavio.kanaha.util.Period;
import com.quasavio.kanaha.util.TimeStampedValue;
import com.quasavio.kanaha.util.exception.ErrorCode;

import java.text.DateFormat;
import java.util.Date;

public final class SamplingHelper {

	public static final String IBM_COPYRIGHT = 
		"Licensed Materials - Property of IBM\n" + 
		"5724-F75\n" +
		"(C) Copyright IBM Corp.  2003\n"+
		"All Rights Reserved\n" +
		"US Government Users Restricted Rights -" +
		"Use, duplication or \n" +
		"disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	private int timeBetweenSamples;
	private int maxSampleGap;
	private int samplesPerDay;
	private int samplesPerWeek;
	private DateHelper dateHelper;

	/**
	 * Both values must be positive; a zero interval would make every slot computation divide by
	 * zero.
	 */
	public SamplingHelper(int initTimeBetweenSamples, int initMaxGapToFill)
	throws PredictorException {
		if (initTimeBetweenSamples <= 0)
			throw new PredictorException(
				ErrorCode.unexpectedPredictorError,
				"SamplingHelper constructor: invalid initTimeBetweenSamples parameter."
			);
		if (initMaxGapToFill <= 0)
			throw new PredictorException(
				ErrorCode.unexpectedPredictorError,
				"SamplingHelper constructor: invalid initMaxGapToFill parameter."
			);
			
		timeBetweenSamples = initTimeBetweenSamples;
		maxSampleGap = initMaxGapToFill;
		// For example, a 60000 ms interval gives 1440 samples per day and 10080 per week.
		samplesPerDay = Math.round(86400000L/timeBetweenSamples);
		samplesPerWeek = Math.round(604800000L/timeBetweenSamples);
		dateHelper = new DateHelper(DateFormat.MEDIUM);
	}

	public final TimeStampedValue roundToNearestSampleTime(TimeStampedValue sample){
		return new TimeStampedValue(
			roundToNearestSampleTime(sample.getTimeStamp().getTime()),
			sample.getValue());
	}

	/**
	 * For example, with a 60000 ms interval, 125000 becomes 120000.
	 */
	public final long roundToNearestSampleTime(long timestamp){
		// Use integer division truncation to round down
		// to a multiple of the sample interval
		return (timestamp / timeBetweenSamples) * timeBetweenSamples;
	}

	private final long dateToSampleNumber(Date time) {
		return time.getTime() / timeBetweenSamples;
	}

	private final Date sampleNumberToDate(long sampleNumber){
		return new Date(sampleNumber * timeBetweenSamples);
	}

	/**
	 * Counts slot boundaries crossed, not elapsed time over the interval: with 60000 ms, 59000 to
	 * 61000 gives 1.
	 */
	public final int numberOfSamplesBetweenDates(Date startTime, Date endTime) 
	throws PredictorException {
		try {
			long startSampleNumber = startTime.getTime() / timeBetweenSamples;
			long endSampleNumber = endTime.getTime() / timeBetweenSamples;
			return (int)(endSampleNumber - startSampleNumber);
		} catch (NullPointerException e) {
			throw new PredictorException(
				ErrorCode.unexpectedPredictorError, 
				"invalid Date parameter."
			);
		}
	}


	/**
	 * Returns the slots after the previous sample's slot up to and including the new one. For
	 * example, previous at slot 10 with value 4 and new at slot 13 with value 10 gives slots 11,
	 * 12 and 13 with values 6, 8 and 10.
	 */
	public TimeStampedValue[] reSampleAndInterpolate(
	TimeStampedValue lastArrivalRate, TimeStampedValue arrivalRate
	) throws PredictorException
	{
		long startingSampleNumber = 0;
		long endSampleNumber = 0;
		try {
			// The first sample has nothing to interpolate from, so it is only snapped to the grid.
			if (lastArrivalRate == null) {
				lastArrivalRate = roundToNearestSampleTime(arrivalRate);
				return new TimeStampedValue[] {lastArrivalRate};
			}

			startingSampleNumber = dateToSampleNumber(lastArrivalRate.getTimeStamp());
			endSampleNumber = dateToSampleNumber(arrivalRate.getTimeStamp());
		} catch (NullPointerException e) {
			throw new PredictorException(ErrorCode.unexpectedPredictorError,
				"arrivalRate parameter is null.", e);
		}

		// A second reading in the same slot is returned as that slot's value.
		if (endSampleNumber == startingSampleNumber) {
			// Same sample time, no need to interpolate
			return new TimeStampedValue[] {roundToNearestSampleTime(arrivalRate)};
		}

		if (startingSampleNumber > endSampleNumber) {
			throw new PredictorException(
				ErrorCode.unexpectedPredictorError, 
				"Time is not monotonically increasing."
			);
		}

		int numSamples = (int)(endSampleNumber - startingSampleNumber);
		// A longer gap is refused rather than filled with invented values.
		if (numSamples > maxSampleGap) {
			throw new PredictorException(
				ErrorCode.sampleHistoryGapTooLarge
			);
		}

		TimeStampedValue[] sampleArray = new TimeStampedValue[numSamples];

		double startingSampleValue = lastArrivalRate.getValue();
		double endSampleValue = arrivalRate.getValue();

		double valueIncrement = (endSampleValue - startingSampleValue)/(double)numSamples;

		for (int i=0; i < sampleArray.length; i++) {
			startingSampleValue += valueIncrement;
			startingSampleNumber++;
			sampleArray[i] = new TimeStampedValue(
				sampleNumberToDate(startingSampleNumber), 
				startingSampleValue
			);
		}
			
		return sampleArray;
	}

	public int getMaxSampleGap() {
		return maxSampleGap;
	}
	
	public int getTimeBetweenSamples() {
		return timeBetweenSamples;
	}
	
	public int getSamplesPerDay() {
		return samplesPerDay;
	}
	
	public int getSamplesPerWeek() {
		return samplesPerWeek;
	}
	
	/**
	 * Fills indices strictly between startIndex and endIndex on a straight line. Index -1 stands
	 * for before the array and endIndex == length for past it, and both ends then count as 0.0.
	 */
	private void fillGap(double[] values, int startIndex, int endIndex) 
	throws PredictorException {
		// A backward pair restarts the fill from index 0.
		if (endIndex < startIndex)
			startIndex = 0;
		int gapSize = endIndex - startIndex - 1;
		if (gapSize <= 0)
			return;
		// Leading and trailing gaps count against the limit too.
		if (gapSize > maxSampleGap)
			throw new PredictorException(ErrorCode.sampleHistoryGapTooLarge);
			
		double startValue = (startIndex >= 0) ? values[startIndex] : 0.0;
		double endValue = (endIndex < values.length) ? values[endIndex] : 0.0;
		
		double valueIncrement = 
			(endValue - startValue)/(double)(gapSize + 1); 
		
		double currentValue = startValue;
		for (int iValue = startIndex + 1; iValue < endIndex; iValue++) {
			currentValue += valueIncrement;
			values[iValue] = currentValue;
		}
	}
	
	/**
	 * The period runs from the start of the week holding the first sample to one interval before
	 * the next week. With 60000 ms, that is 10080 slots.
	 */
	public double[] normalizeInputValues(TimeStampedValue[] inputValues) 
	throws PredictorException {
		if (inputValues == null || inputValues.length == 0)
			throw new PredictorException(ErrorCode.notEnoughData);
		
		long weekStartTime = dateHelper.getWeekStart(inputValues[0].getTimeStamp());
		long weekEndTime = weekStartTime + 604800000L - 
			timeBetweenSamples;  
			
		return reSampleAndInterpolate(inputValues, 
			new Period(new Date(weekStartTime), new Date(weekEndTime)));
	}
	
	/**
	 * Both period ends are included, hence the +1.
	 */
	public double[] reSampleAndInterpolate(TimeStampedValue[] inputValues, Period period) 
	throws PredictorException {
		if (inputValues == null || inputValues.length == 0)
			throw new PredictorException(ErrorCode.notEnoughData);
		
		// Create an array to contain the values linearly 
		// sampled across the period
		int numberOfSamples = 0;
		try {
			numberOfSamples = this.numberOfSamplesBetweenDates(
				period.getStart(), 
				period.getEnd()) + 1;
		} catch (NullPointerException e) {
			throw new PredictorException(
				ErrorCode.unexpectedPredictorError, 
				"reSampleAndInterpolate(): period parameter is null or contains null Dates.",
				e);
		}
		double result[] = new double[numberOfSamples]; 

		// Copy input values into their respective locations in the output array
		// the first time a valid value for sample K is encountered:
		// compute linear interpolation between it (if K>0) and 
		// the previous value where K-1 was valid (or 0 if K=0) 
		int lastValueIndex = -1;
		int currentValueIndex = 0;
		// Inputs are read in order, and the scan stops at the first one after the period's end.
		for (int iSample = 0; iSample < inputValues.length; iSample++) {
			Date date = inputValues[iSample].getTimeStamp();
			// ignore values after end
			if (date.after(period.getEnd()))
				break;
			  
			currentValueIndex = numberOfSamplesBetweenDates(period.getStart(), date);
			// Only the first available value per slot is kept; unavailable ones leave their slot
			// to interpolation.
			if (currentValueIndex != lastValueIndex 
			&& inputValues[iSample].isAvailable()) {
				// use the first value we find for each sample
				result[currentValueIndex] = inputValues[iSample].getValue();
				fillGap(result, lastValueIndex, currentValueIndex);
				lastValueIndex = currentValueIndex;
			}
		}
		
		// Interpolate up to the end
		fillGap(result, lastValueIndex, result.length);
		
		return result;
	}
	
}
