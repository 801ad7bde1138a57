package com.quasavio.kanaha.controller.appcontroller.predictor;

import com.quasavio.kanaha.datacentermodel.Application;
import com.quasavio.kanaha.util.DateHelper;
import com.quasavio.kanaha.util.Period;
import com.quasavio.kanaha.util.TimeStampedValue;

import java.text.DateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * This is a base class for all predictors 
 */
abstract class BasePredictor {

    public static final String IBM_COPYRIGHT =
        "Licensed Materials - Property of Example Co.\n" +
        "5724-F75\n" +
        "(C) Copyright Example Co.  2003\n" +
        "All Rights Reserved\n" +
        "US Government Users Restricted Rights -Use, duplication or \n" +
        "disclosure restricted by GSA ADP Schedule Contract with Example Co.";

    private static Logger log = Logger.getLogger(BasePredictor.class.getName());

    protected HistoryStream storedHistory = null;

    /**
     * @link dependency
     */
    protected SignalHistoryHelper signalHistoryHelper = null;

    /**
     * @link dependency
     */
    protected DateHelper dateHelper = null;

    /**
     * @link dependency
     */
    protected SamplingHelper samplingHelper = null;

    /**
     * @link dependency
     */
    protected Application application = null;
    
    protected TimeStampedValue lastArrivalRate = null;        // last arrival rate used to construct complete arrival rate set.


    protected static final int HOURS_PER_DAY = 24;


    /**
     * All helpers stay null until compose runs. Calling trainOnline or the sample-spacing getters
     * before that fails.
     */
    public BasePredictor() {
    }

    /**
     * Initialize the class
     *
     * @param signalHistoryHelper  An object that is used
     *                             for manging arrival rate
     *                             history.
     * @param storedHistory        A list of stored historical values
     *
     */
    public void compose(SignalHistoryHelper signalHistoryHelper,
        HistoryStream storedHistory, Application application)
        throws PredictorException {

        this.signalHistoryHelper = signalHistoryHelper;
        this.storedHistory       = storedHistory;
        this.application         = application;

        dateHelper = new DateHelper(DateFormat.MEDIUM);

        // getTimeBetweenSamples and getMaxSampleGap both read from this helper.
        samplingHelper = new SamplingHelper(Predictor.TIME_BETWEEN_SAMPLES,
                        300);
        return;
    }

    /**
     * Initialize the prediction.
     *
     * @param currentDateTime  The time for deciding on the time
     *                         periods used to generate the initial
     *                         predictor model.
     */
    abstract public void init(Date currentDateTime)
            throws PredictorException;

    /**
     *  Updates the prediction model using the model-specific updatePredictionModel() method.
     *
     * @param newValues The new arrival rate values.
     *
     */
    protected abstract void updatePredictionModel(
        TimeStampedValue[] newValues) throws PredictorUpdateModelException;


    /**
     * Triggers the update of the prediction model with new
     * arrival rates through the model-specific updatePredictionModel().
     *
     * @param arrivalRate A new arrival rate value that needs to be
     *                    processed and analyzed for use by
     *                    the prediction method.  There may be
     *                    "gaps" in the time sequence. Hence,
     *                    this method will perform re-sampling
     *                    and interpolation to produce a sequence
     *                    of regularly-spaced values.
     *
     * @return The re-sampled and interpolated values, or null if
     *         there are none.
     *
     */
    public final TimeStampedValue[] trainOnline(TimeStampedValue arrivalRate)
            throws PredictorException, PredictorUpdateModelException {

        // A null or unavailable sample returns null and leaves lastArrivalRate and the stored
        // history untouched.
        if (arrivalRate == null || arrivalRate.isAvailable() == false) {
            return null;
        }

        //
        //  1.   Re-Sample and Interpolate to make continuous input
        //
        TimeStampedValue[] predictorNewValues = null;

        try {
            // lastArrivalRate is null on the first call, so resampling can only continue from a
            // previous call's last value.
            predictorNewValues = samplingHelper.reSampleAndInterpolate(lastArrivalRate, arrivalRate);
        } catch (PredictorException ex) {
            log.warn("Error in arrival rate signal: "+ex.getLogString());
            // The retry passes null, dropping continuity with the previous sample. Any exception
            // from the retry propagates.
            predictorNewValues = samplingHelper.reSampleAndInterpolate(null, arrivalRate);      // try again; THIS TIME TELL IT TO START FROM SCRATCH
        }

        if (predictorNewValues == null || predictorNewValues.length == 0) {
            return null;
        }

        //
        //  2.  Insert filtering (smoothing) function here.
        //
        predictorNewValues = filterInput(predictorNewValues);
        // If the filter removes every value, nothing is stored and the model is not updated.
        if (predictorNewValues == null || predictorNewValues.length == 0) {
            return null;
        }


        //
        //  3.  Store input so that it will survive a reboot.
        //
        signalHistoryHelper.storeSamples(predictorNewValues);

        // Samples, lastArrivalRate and the history end are updated before the model update. If
        // updatePredictionModel throws, the next call still continues from here.
        lastArrivalRate = predictorNewValues[predictorNewValues.length-1];          // current max

        // Moves the stored history end to the newest sample, so later training ranges include it.
        storedHistory.setEndDate(lastArrivalRate.getTimeStamp());


        //
        //  4. Update prediction model
        //
        updatePredictionModel(predictorNewValues);


        //
        //  5.  Return array with interpolated and resampled values.
        //
        return predictorNewValues;
    }


    /**
     * Filter that will be applied to input arrival rates.
     * The default implementation returns the input unchanged.
     *
     * @param input   An array of values that need to be
     *                evaluated.
     */
    protected TimeStampedValue[] filterInput(TimeStampedValue[] input) {
        // Overrides may return null or an empty array; trainOnline then returns null.
        return input;
    }


    /**
     * Creates a prediction for a list of values based
     * upon a given time interval.
     *
     * @param predictionTime The time for which an arrival rate should be predicted
     *
     *
     */
    public abstract TimeStampedValue[] predictArrivalRates(Date predictionTime) throws PredictorException;


    /**
     * Calculates the standard deviation for predicting
     * a given amount of ahead. This represents the expected
     * deviation from the average value that will occur in
     * prediction.
     *
     * @param now  The current time.
     * @param time The time in the future that we are going to predict.
     */
    public abstract double getErrorStdDeviation(long now, long time) throws PredictorException;


    /**
     * Determines whether the predictor is
     * sufficiently init and ready to produce
     * some results.
     */
    public abstract boolean isReady();


    /**
     * Update the predictor with the maximum prediction interval
     * allowed between trainings.
     *
     * @param timeAhead The maximum interval between trainings.
     */
    public void setMaxPrediction(long timeAhead) {
    }

    protected int getMaxSampleGap() {
        return samplingHelper.getMaxSampleGap();
    }

    protected int getTimeBetweenSamples() {
        return samplingHelper.getTimeBetweenSamples();
    }


    protected double[]  fetchNormalizedSamples(Date startTime,Date endTime) throws PredictorException {

        Period period = new Period(startTime, endTime);

        TimeStampedValue[] rawSamples = signalHistoryHelper.fetchSamples(period);

        // Uses the period-based overload, which returns regularly spaced values across the whole
        // period.
        return samplingHelper.reSampleAndInterpolate(rawSamples, period);
    }



    /**
     * Determines if there is enough history to create a prediction model
     *
     * @param history  A temporal range of arrival rate
     *                 samples.
     *
     * @return True if there is enough history.
     */
    public abstract boolean sufficientHistoryForModel(HistoryStream history);

}
