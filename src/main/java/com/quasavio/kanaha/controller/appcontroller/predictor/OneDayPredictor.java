package com.quasavio.kanaha.controller.appcontroller.predictor;

import com.quasavio.kanaha.controller.appcontroller.predictor.predictionalgorithm.AutoRegression;
import com.quasavio.kanaha.util.TimeStampedValue;
import com.quasavio.kanaha.util.exception.ErrorCode;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * This class predicts arrival rates for any point in a 24 hour period using an
 * autoregression algorithm. The make calculation easier, it makes two
 * assumptions:
 * 1. All days are substantially alike, such that the non-stationary component
 *    of the data signal for each day can be considered a daily template
 * 2. The non-stationary plus stationary component of the data signal for the
 *    last two full days are nearly identical, so the
 *    stationary component of the signal can be calculated by subtracting the
 *    nonstationary component (daily template) from the current signal value at
 *    each sample time.
 * An autoregression model of degree two is trained once every 3 hours using the
 * current arrival rate samples
 */
public class OneDayPredictor extends BasePredictor {

    public static final String IBM_COPYRIGHT = "Licensed Materials - Property of Example Vendor\n"
            + "5724-F75\n" + "(C) Copyright Example Vendor  2003\n" + "All Rights Reserved\n"
            + "US Government Users Restricted Rights -" + "Use, duplication or \n"
            + "disclosure restricted by GSA ADP Schedule " + "Contract with Example Vendor.";

    private static Logger log = Logger.getLogger(OneDayPredictor.class.getName());

    /**
     * Set in init before the SampleBuffer is built, because the buffer's high-water mark is
     * derived from it.
     */
    int maxPredictionSteps = 0; //number of samples for which arrival rate can

    // be predicted

    /* Degree of autoregression model */
    private static final int autoregressionDegree = 2;

    /**
     * Created in init after the sample buffer and before the first training.
     */
    private AutoRegression autoregressionModel = null;

    // current values buffer
    private Date currentValuesStartTime = null;

    /**
     * True only after a training run has finished without an exception.
     */
    private boolean autoregressionModelReady = false;

    /**
     * this interval must be less than the minimum sample buffer interval or we
     * could have gaps between the training set and the current value buffer
     */
    private Date nextTrainingTime = new Date(0);

    /**
     * Also the span shifted out of the current-value buffer when it fills.
     */
    private long trainingIntervalMsec = 10800000L; // 3hrs, in msec

    /**
     * At init the current-value half of the buffer holds this much data beyond the one-day
     * template.
     */
    private long minCurrentValueBufSizeMsec = 7200000L; // 2 hrs, in
    // msec

    private int sampleNumber = 0; // for DEBUG only
    
    /* buffer for storing down-sampled samples */
    SampleBuffer sampleBuffer = null; // created in init

    public void setMaxPrediction(long timeAhead) {

    }

    /**
     * Increment the date and time by a specified amount
     * 
     * @param date
     *          Date and time to be modified
     * @param mSecOffset
     *          Offset time in milliseconds to increment date and time
     */
    private void incrementDate(Date date, long mSecOffset) {

        date.setTime(date.getTime() + mSecOffset);
    }

    /**
     * Initialize and train an autoregression model using historical data from a
     * specified period. The non-stationary component of the data signal is
     * obtained by smoothing the samples of the prior day
     * 
     * @param currentDateTime
     *          current date and time
     * @throws PredictorException
     *           An exception that describes the details of an error in the
     *           Arrival Rate Predictor engine.
     */
    public void init(Date currentDateTime) throws PredictorException {

        // Integer division. Example: 288 samples per day gives 12 prediction steps.
        maxPredictionSteps = samplingHelper.getSamplesPerDay() / HOURS_PER_DAY; // one hour
        // of samples

        //set the steps to go backwards by whole days (24 hours)
        storedHistory.setPeriodIncrement(HistoryStream.STEP_BY_DAY);
        
        // Covers one day plus two hours, inclusive of the end. Example: at 5-minute sampling that
        // is 312 samples, 288 for the template and 24 current values.
        Date templateStartTime = new Date(storedHistory.getEndDate().getTime()
                - 86400000L - minCurrentValueBufSizeMsec
                + samplingHelper.getTimeBetweenSamples());

        // Must follow the assignment of maxPredictionSteps, which the SampleBuffer constructor
        // reads.
        sampleBuffer = new SampleBuffer(fetchNormalizedSamples(templateStartTime,
                storedHistory.getEndDate()));

        // Exactly one day after the template start, so current index i and template index i share
        // the same time of day.
        currentValuesStartTime = new Date(templateStartTime.getTime() + 86400000L);

        log.debug("currentValuesStartTime=" + currentValuesStartTime
                + " numberOfCurrentSamples=" + sampleBuffer.numberOfCurrentSamples());

        // set when next to train
        nextTrainingTime.setTime(currentDateTime.getTime() + trainingIntervalMsec
                - samplingHelper.getTimeBetweenSamples()); // also in updateModel

        // set when the models were last trained for the history helper
        signalHistoryHelper.storeHistoryLastTrained(currentDateTime);
        
        autoregressionModel = new AutoRegression(autoregressionDegree,
                maxPredictionSteps);

        // Runs last, because it needs the buffer, the model and maxPredictionSteps all in place.
        trainArModel();
    }

    /**
     * Updates prediction model every training interval by retraining an an
     * autoregression model using historical data from a specified sampleDuration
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
            if ((newValues == null) || (newValues.length == 0))
                return; // nothing to do

            // process new values and add to current values buffer
            for (int i = 0; i < newValues.length; i++) {

                // if the buffer is full, then drop the oldest samples
                int index = samplingHelper.numberOfSamplesBetweenDates(
                        currentValuesStartTime, newValues[i].getTimeStamp());

                // Keeps a margin of maxPredictionSteps before the end of the current-day half.
                // Example: 288 samples per day and 12 steps put the mark at 276. Crossing it
                // shifts out 36 samples (3 h at 5-minute sampling).
                if (index > sampleBuffer.getHighWaterMarkIndex()) {

                    // time to shift current value buffer
                    log.debug("sampleNumber=" + sampleNumber + " shiftBackSamples()");

                    long timeIntervalToShift = trainingIntervalMsec; // in milliseconds

                    int samplesToShift = (int) (trainingIntervalMsec / samplingHelper
                            .getTimeBetweenSamples());

                    sampleBuffer.shiftBackSamples(samplesToShift);

                    // The index is rebased so it still points at the same time after the shift.
                    index -= samplesToShift;

                    // The start time moves by the same span as the samples, keeping the mapping
                    // from index to time consistent.
                    incrementDate(currentValuesStartTime, timeIntervalToShift);

                    log.debug("currentValuesStartTime=" + currentValuesStartTime
                            + " numberOfCurrentSamples=" + sampleBuffer.numberOfCurrentSamples());
                }

                // add new value to the current value buffer
                sampleBuffer.appendNewSample(index, newValues[i].getValue());
                sampleNumber++; // for DEBUG only
            }

            //
            //retrain autoregression model every trainingIntervalMsec msec
            //
            Date currentTime = newValues[newValues.length - 1].getTimeStamp();

            // after() is strict. Subtracting one sample period in the schedule makes the sample
            // exactly 3 h later trigger retraining, rather than the one after it.
            if (currentTime.after(nextTrainingTime)) {

                // set when next to train
                nextTrainingTime.setTime(currentTime.getTime() + trainingIntervalMsec
                        - samplingHelper.getTimeBetweenSamples()); // also in
                // init

                // set when the models were last trained for the history helper
                signalHistoryHelper.storeHistoryLastTrained(currentTime);

                trainArModel();

            }

        } catch (Throwable t) {
            
            //error while updating the model
            throw new PredictorUpdateModelException(t);
        }
    }

    /**
     * Train an autoregression model using the current samples
     */

    private void trainArModel() throws PredictorException {

        // Cleared first, so a failure part way through training leaves the predictor reporting not
        // ready.
        autoregressionModelReady = false;

        // Measured values minus the template at the same time of day, so the autoregression model
        // sees only the stationary part.
        double[] residues = new double[sampleBuffer.numberOfCurrentSamples()];

        // create a training set that includes residues only (no nonstationary
        // data)

        for (int i = 0; i < residues.length; i++)
            residues[i] = sampleBuffer.getCurrentValue(i)
                    - sampleBuffer.getNonStationaryValue(i);

        //calculate a set of coefficients to fit data
        autoregressionModel.calculateCoefficients(residues);

        // Java zero-fills the array. Entries below autoregressionDegree stay 0, because predict
        // needs that many prior samples.
        double[] error = new double[sampleBuffer.numberOfCurrentSamples()];
        error[0] = 0;

        // One-step-ahead error of each sample, predicted from the samples just before it.
        for (int i = autoregressionDegree; i < error.length; i++)
            error[i] = predict(i, i - 1) - sampleBuffer.getCurrentValue(i);

        //variance from expected prediction from current model
        autoregressionModel.calculateErrorStdDeviation(error);

        // print out the model coefficients and estimated variance of error
        if (log.isDebugEnabled()) {
            log.debug("sampleNumber=" + sampleNumber + " trainArModel()");
            double[] coeff = autoregressionModel.getCoefficients();
            String buf = "";
            for (int i = 0; i < coeff.length; i++)
                buf += "coeff[" + i + "]=" + coeff[i];
            log.debug(buf);

            log.debug("errStdDev=" + autoregressionModel.getErrorStdDeviation(0));
        }

        // Reached only when coefficients and error spread were both computed.
        autoregressionModelReady = true;

    }

    /**
     * predict an incoming rate at a specified sample number This method is valid
     * if the specified prediction time is equal to or more than "degree" samples
     * past the start of the current value buffer and no more than
     * maxPredictionSteps past the current buffer time
     * 
     * @param predictIndex
     *          the specified prediction sample index (used to look up
     *          nonstationary signal)
     * @param lastSampleIndex
     *          the specified last sample index
     * @throws PredictorException
     *           An exception that describes the details of an error in the
     *           Arrival Rate Predictor engine.
     * @return predicted arrival rates for the specified sampleIndex
     */
    private double predict(int predictIndex, int lastSampleIndex)
            throws PredictorException {

        int numberOfStepsAhead = 0;

        // Filled oldest first. Example: with degree 2 and lastSampleIndex 10, residues at indexes
        // 9 and 10 are used.
        double[] historyBuffer = new double[autoregressionDegree];

        // copy last samples into history Buffer
        int k = lastSampleIndex - autoregressionDegree + 1; //location in
        // sampleBuffer to
        // copy from

        for (int i = 0; i < autoregressionDegree; i++) {
            historyBuffer[i] = sampleBuffer.getCurrentValue(k)
                    - sampleBuffer.getNonStationaryValue(k);
            k++;
        }

        // During training this is always 1.
        numberOfStepsAhead = predictIndex - lastSampleIndex;

        double stationaryValue = autoregressionModel.predict(historyBuffer,
                numberOfStepsAhead);

        double nonStationaryValue = sampleBuffer.getNonStationaryValue(predictIndex);

        // The template is added back to turn the stationary prediction into an arrival rate.
        return nonStationaryValue + stationaryValue;
    }

    /**
     * Predict an incoming rate at a specified date and time
     * 
     * @param predictionTime
     *          Date and time to predict a Arrival Rate for
     * @throws PredictorException
     *           An exception that describes the details of an error in the
     *           Arrival Rate Predictor engine.
     * @return predicted arrival rates for the specified timestamps
     */
    public TimeStampedValue[] predictArrivalRates(Date predictionTime)
            throws PredictorException {

        //
        // compute the index into the sample buffer
        //
        int index = samplingHelper.numberOfSamplesBetweenDates(currentValuesStartTime,
                predictionTime);

        double predictedValue = -1;

        try {
            // The newest buffered sample is the history. The index is relative to
            // currentValuesStartTime, so a time far outside the buffer fails here.
            predictedValue = predict(index, sampleBuffer.numberOfCurrentSamples() - 1);
        } catch (Exception e) {
            log.error("predictionTime=" + predictionTime + " currentValuesStartTime="
                    + currentValuesStartTime + " index=" + index);
            throw new PredictorException(ErrorCode.unexpectedPredictorError);
        }

        return new TimeStampedValue[] { new TimeStampedValue(predictionTime,
                predictedValue) };
    }

    /**
     * get the std deviation of the error estimation from the user's prediction.
     * 
     * @param now
     *          The current simulation time
     * @param time
     *          The time in the future for which you would like to retrieve the
     *          estimated error in the predicted value by the predictor.
     * @return The standard deviation of the anticipated error in the predicted
     *         value according to the predictor algorithm for the desired time.
     */
    public double getErrorStdDeviation(long now, long time) throws PredictorException {

        // now and time are converted to a number of sample steps ahead.
        return getErrorStdDeviation(samplingHelper.numberOfSamplesBetweenDates(new Date(
                now), new Date(time)));

    }

    /**
     * Calculate the standard deviation of the error estimate from the user's
     * prediction.
     * 
     * @param stepsAhead
     * @return standard deviation of the difference between the
     *         predicted value and the actual value stepsAhead samples in the
     *         future.
     */
    private double getErrorStdDeviation(int stepsAhead) throws PredictorException {

        // Fails until the first training run completes.
        if (autoregressionModelReady == false)
            throw new PredictorException(ErrorCode.cannotCalculateErrorVariance);

        return autoregressionModel.getErrorStdDeviation(stepsAhead);
    }

    /**
     * is this predictor ready to predict?
     * 
     * @return returns true if and only if this predictor is currently ready to
     *         predict.
     */
    public boolean isReady() {
        return autoregressionModelReady;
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

        // Requires at least 25 whole hours from the stream start.
        if (history.numberOfHours() >= 25)
            return true;
        else
            return false;
    }

    /**
     * structure to hold prior day's non-stationary signal and the current
     * samples
     */
    private class SampleBuffer {

        /* raw buffer contains the samples used to build the nonstationary
        signal followed by the current samples */

        private double[] rawBuffer;

        private double[] template = null;

        private int currentValueStartIndex;

        private int highWaterMarkIndex;

        private int numberOfCurrentSamples = 0;

        // each smoothed sample averages the neighbours within 1/19 of the
        // template length on either side
        private static final int fractionOfBufferSmoothed = 19;

        /**
         * create a sample buffer to hold current new signals over a full day and
         * the template over a full day
         * 
         * @param sampleSet
         *          A set of down-sampled samples for the application.
         */
        public SampleBuffer(double[] sampleSet) {

            // create a buffer to hold both the prior day's nonStationaryValue
            // signal and the current day's raw data signal
            int templateBufferSize = samplingHelper.getSamplesPerDay();
            // Each half spans one day: the template half uses indexes 0 to spd-1 and the current
            // half uses spd to 2*spd-1.
            int currentBufferSize = samplingHelper.getSamplesPerDay();

            rawBuffer = new double[templateBufferSize + currentBufferSize];

            // Also serves as the template length for the modulus in getNonStationaryValue.
            currentValueStartIndex = templateBufferSize; // start index for
            // raw data signal

            highWaterMarkIndex = currentBufferSize - maxPredictionSteps;

            // copy last day's samples into buffer
            System.arraycopy(sampleSet, 0, rawBuffer, 0, sampleSet.length);

            // Requires sampleSet to hold at least one day of samples and at most two. Otherwise
            // this count is negative or the copy fails.
            numberOfCurrentSamples = sampleSet.length - currentValueStartIndex;

            // compute a smooth nonstationary signal from the raw samples

            template = smoothSamples(rawBuffer, currentValueStartIndex);
        }

        /** appended a sample at a specified index in the current sample set
         * 
         * @param index
         *          The index of the at the current sample set to append the new
         *          sample
         * @param newSample
         *          The new sample to append
         */

        public void appendNewSample(int index, double newSample) {

            // Written at an absolute slot. Slots skipped between updates keep whatever they held
            // before.
            rawBuffer[currentValueStartIndex + index] = newSample;

            numberOfCurrentSamples = index + 1;
        }

        /**
         * returns the signal at a specified index within the raw data signal
         * 
         * @param index
         *          The index into the current day's measured signal.
         * @return The measured arrival rate at the current time index.
         */
        public double getCurrentValue(int index) {

            return rawBuffer[currentValueStartIndex + index];
        }

        /**
         * returns the nonStationary value of the signal at a specified index
         * within the signal
         * 
         * @param index
         *          The index into the non-stationary data signal.
         * @returns The non-stationary component of the data signal at the current
         *          time index.
         */
        public double getNonStationaryValue(int index) {
            // Indexes beyond one day wrap to the same time of day. Example: with 288 per day,
            // index 300 reads template[12].
            return template[index % currentValueStartIndex];
        }

        /**
         * Returns the current sample index beyond which the current value buffer
         * has to be shifted back
         */
        public int getHighWaterMarkIndex() {
            return highWaterMarkIndex;
        }

        public int numberOfCurrentSamples() {
            return numberOfCurrentSamples;
        }

        /*
         * shift the buffered signal back by the given number of samples and
         * rebuild the template
         */
        public void shiftBackSamples(int samplesToShift) {

            // shift down the given number of samples
            System.arraycopy(rawBuffer, samplesToShift, rawBuffer, 0, rawBuffer.length
                    - samplesToShift); //overlapping OK

            // update the non-stationary component
            template = smoothSamples(rawBuffer, currentValueStartIndex);

            //update number of samples for current day's signal
            numberOfCurrentSamples -= samplesToShift;
        }

        /**
         * given a raw data signal create a smoothed version for use as a template
         * signal
         */
        private double[] smoothSamples(double[] input, int outputLength) {

            double[] result = new double[outputLength];

            // Example: 288 / 19 = 15 neighbours on each side, so a window of up to 31 samples.
            int numberOfNeighbours = outputLength / fractionOfBufferSmoothed;

            //for each output sample, replace it with the smoothed version obtained
            // from
            // the average of the inputBuffer samples occurring in a small range
            // numberOfNeighborus on either side of the sample, subject to boundary
            // conditions

            for (int i = 0; i < outputLength; i++) {

                double sum = 0;
                int numberOfSamplesAveraged = 0;

                // Clipped at 0 below but at input.length above. Template points near the end of
                // the day therefore average in early current-day samples.
                for (int j = i - numberOfNeighbours; j <= i + numberOfNeighbours; j++)
                    if ((j >= 0) && (j < input.length)) {
                        sum += input[j];
                        numberOfSamplesAveraged++;
                    }

                // Never divides by zero here: j = i is always in range, because outputLength does
                // not exceed input.length.
                result[i] = sum / numberOfSamplesAveraged;
            }

            return result;
        }

    };

}
