package com.quasavio.kanaha.controller.appcontroller.predictor;

import com.quasavio.kanaha.engines.util.CircularBuffer;
import com.quasavio.kanaha.engines.util.LinearRegression;
import com.quasavio.kanaha.engines.util.TrainingData;
import com.quasavio.kanaha.util.TimeStampedValue;
import com.quasavio.kanaha.util.exception.ErrorCode;

import java.util.Date;

/**
 * Fits a straight line to recent arrival-rate samples and extrapolates it forward by whole sample
 * steps.
 */
public class LinearTrendPredictor extends BasePredictor {

    public static final String IBM_COPYRIGHT = "Licensed Materials - Property of Example Vendor\n"
            + "5724-F75\n" + "(C) Copyright Example Vendor  2003\n" + "All Rights Reserved\n"
            + "US Government Users Restricted Rights -" + "Use, duplication or \n"
            + "disclosure restricted by GSA ADP Schedule " + "Contract with Example Vendor.";

    LinearRegression linearRegression = null;

    // Time intervals are in msec

    private long trainingIntervalMsec = 900000L; // 15 minutes, in msec
    /**
     * The buffer capacity is this span divided by the sampling interval. Example: 60000 ms
     * sampling gives 30 samples.
     */
    private long sampleBufSizeMsec = 1800000L; // 30 minutes, in msec

    private Date nextTrainingTime = new Date(0);

    private SampleBuffer trainingSampleSet;

    public LinearTrendPredictor() {}

    /**
     * Circular buffer for storing the last few minutes of signals.
     */
    private class SampleBuffer implements TrainingData {

        private CircularBuffer buffer = null;

        public SampleBuffer(int size) {
            buffer = new CircularBuffer(size);

        }

        public int getNumSamples() {
            return buffer.size();
        }

        /**
         * Return the X coordinate; samples further back in the buffer get more
         * negative values
         */
        public double getX(int index) {
            // X is the negated index, so x = 0 lies at index 0 and positive x runs forward in
            // sample steps. predictArrivalRates relies on this by passing a sample count as x.
            return -1 * index;
        }

        /**
         * Get Y coordinate relative to index 0 of the buffer
         * 
         * @param index
         * @returns sample value
         * @throws IndexOutOfBoundsException
         */

        public double getY(int index) throws IndexOutOfBoundsException {
            return buffer.get(index + 1);
        }

        /**
         * Append new sample to the sample set
         * 
         * @param arrivalRate
         *          Sample to append to the sample buffer
         */
        public void appendSample(double arrivalRate) {
            buffer.put(arrivalRate);
        }

        /**
         * Append new samples to the sample set
         * 
         * @param arrivalRate
         *          Double array containing samples to add the the sample set
         */
        public void appendSamples(double[] arrivalRate) {
            for (int i = 0; i < arrivalRate.length; i++) {
                buffer.put(arrivalRate[i]);
            }
        }

    }

    /**
     * Initialize and train a linear regression model using the last hour of
     * stored history.
     * 
     * @param currentDateTime
     *          current date and time
     * @throws PredictorException
     *           An exception that describes the details of an error in the
     *           Arrival Rate Predictor engine.
     */
    public void init(Date currentDateTime) throws PredictorException {

        linearRegression = new LinearRegression(0.0, 0.0);

        // Integer division. A sampling interval longer than the span gives a size of 0.
        int bufSize = (int) (sampleBufSizeMsec / samplingHelper.getTimeBetweenSamples());
        trainingSampleSet = new SampleBuffer(bufSize);

        // Starting one sample after "end minus one hour" makes the inclusive range hold exactly
        // one hour of samples. Example: 60000 ms sampling gives 60 samples.
        Date startTime = new Date(storedHistory.getEndDate().getTime() - 3600000L
                + samplingHelper.getTimeBetweenSamples());

        trainingSampleSet.appendSamples(fetchNormalizedSamples(startTime, storedHistory
                .getEndDate()));

        nextTrainingTime.setTime(currentDateTime.getTime() + trainingIntervalMsec
                - samplingHelper.getTimeBetweenSamples());

        // The model is fitted once here, so it is usable before the first update arrives.
        linearRegression.calcLinearRegression(trainingSampleSet);
    } // end init

    /**
     * Updates prediction model by adding the new values to the training set
     * and recalculating the linear regression
     * 
     * @param newValues
     *          An array of measured arrival rates for the application.
     * @throws PredictorUpdateModelException
     *           An exception that describes the details of an error in the
     *           Arrival Rate Predictor engine.
     */
    protected void updatePredictionModel(TimeStampedValue[] newValues)
            throws PredictorUpdateModelException {

        try {
            // An empty update leaves both the buffer and the fitted line untouched.
            if ((newValues == null) || (newValues.length == 0))
                return; // nothing to do

            // add new values to training buffer
            for (int i = 0; i < newValues.length; i++) {
                trainingSampleSet.appendSample(newValues[i].getValue());
            }

            // The line is refitted on every non-empty update, not on the training interval.
            linearRegression.calcLinearRegression(trainingSampleSet);
        }

        catch (Throwable t) {
            //error while updating the model
            throw new PredictorUpdateModelException(t);
        }
    }

    /**
     * Predict an incoming rate at a specified date and time
     * 
     * @param predictionTime
     *          Date and time to predict a Arrival Rate for
     * @throws PredictorException
     *           An exception that describes the details of an error in the
     *           Arrival Rate Predictor engine.
     * @return array of TimeStampedValue containing predicted arrival rates for
     *         the specified timestamps
     */
    public TimeStampedValue[] predictArrivalRates(Date predictionTime)
            throws PredictorException {

        // x counts sample steps from the newest sample in the history (the end init trained up
        // to, moved on by every trained sample) to the prediction time.
        int x = samplingHelper.numberOfSamplesBetweenDates(storedHistory.getEndDate(),
                predictionTime);

        double predictedValue = linearRegression.estimateY(x);
        return new TimeStampedValue[] { new TimeStampedValue(predictionTime, predictedValue) };
    }

    /**
     * get the std deviation of the error estimation from the user's prediction.
     * 
     * @param now
     *          The current simulation time.
     * @param time
     *          The time in the future for which you would like to retrieve the
     *          estimated error in the predicted value by the predictor.
     * @return The standard deviation of the anticipated error in the predicted
     *         value according to the predictor algorithm for the desired time.
     */
    public double getErrorStdDeviation(long now, long time) throws PredictorException {
        // At least four samples are required before a variance is reported.
        double n = linearRegression.getNumSamples();
        if (n <= 3)
            throw new PredictorException(ErrorCode.unexpectedPredictorError,
                    "Not enough samples for this predictor model.");
        double variance = linearRegression.calcVariance();
        return Math.sqrt(variance);

    }

    /**
     * is this predictor ready to predict?
     * 
     * @return returns true if and only if this predictor is currently ready to
     *         predict.
     */
    public boolean isReady() {
        return linearRegression != null && linearRegression.getNumSamples() > 3;

    }

    /**
     * is a given application history sufficient for use by this predictor
     * algorithm
     * 
     * @param history
     *          A history of arrival rate samples for a given application.
     * @return true if and only if the history supports the history requirements
     *         for this predictor model.
     */
    public boolean sufficientHistoryForModel(HistoryStream history) {

        // One hour matches the span of history that init fetches.
        if (history.numberOfHours() >= 1)
            return true;
        else
            return false;
    }

}
