package com.quasavio.kanaha.controller.appcontroller.predictor.predictionalgorithm;

import com.quasavio.kanaha.controller.appcontroller.predictor.PredictorException;
import com.quasavio.kanaha.controller.appcontroller.predictor.SamplingHelper;
import com.quasavio.kanaha.util.DateHelper;
import com.quasavio.kanaha.util.TimeStampedValue;
import com.quasavio.kanaha.util.exception.ErrorCode;

import java.text.DateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Prediction model based on one week of samples, using ANOVA and autoregression.
 * @see PredictionModel
 */
public class OneWeekModel implements PredictionModel {

	public static final String IBM_COPYRIGHT = "Licensed Materials - Property of IBM\n"
		+ "5724-F75\n"
		+ "(C) Copyright IBM Corp.  2003\n"
		+ "All Rights Reserved\n"
		+ "US Government Users Restricted Rights -Use, duplication or \n"
		+ "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	private static Logger log = Logger.getLogger(OneWeekModel.class.getName());

	/**
	 * Passed to CompoundANOVAAdapter, and also the number of history samples copied into the
	 * current week by calculateModels.
	 */
	private int autoregressionDegree = 2;
    public static final int WEEK_SIZE = 7;

    private CompoundANOVAAdapter compoundAnovaAdapter = null;

    private double[] bestTrainingWeekSamples = null;

    // current week's samples, indexed by sample position in week
    private double[] currentWeeksSamples = null;
    /**
     * -1 means no current value has been set yet. Before training, predict answers only once this
     * is 0 or more.
     */
    private int lastCurrentIndex = -1;
    private TimeStampedValue lastCurrentValue
        = new TimeStampedValue (new Date(), 0.0);
    private DateHelper dateHelper = null;
    private SamplingHelper samplingHelper = null;

    private long calculateDuration = 0;
    private boolean wasHistoryLoaded = false;
    private boolean isReady = false;

    public static final int INVALID_INDEX = -2;

    /**
     * Constructor.
     * @param initSamplingHelper   some settings and values that are known when prediction should be done
     * @throws PredictorException  if something's wrong
     */
    public OneWeekModel (SamplingHelper initSamplingHelper) 
        throws PredictorException {

        samplingHelper = initSamplingHelper;
        dateHelper = new DateHelper (DateFormat.MEDIUM);
        // One slot per sample of the week; train accepts only a history of exactly this length.
        currentWeeksSamples = new double[WEEK_SIZE * samplingHelper.getSamplesPerDay()];
        for (int i = 0; i < currentWeeksSamples.length; i++) {
            currentWeeksSamples[i] = 0;
        }
        compoundAnovaAdapter = new CompoundANOVAAdapter (samplingHelper.getSamplesPerDay(), 
                autoregressionDegree);
    }
    
    private int getCurrentIndexFromTime (long time) {

        // integer division drops the milliseconds within a sampling interval
        long result = (time - dateHelper.getWeekStart (time)) 
            / samplingHelper.getTimeBetweenSamples();
        // wrap the result into [0 .. WEEK_SIZE * samplingHelper.getSamplesPerDay() - 1] range
        result -= result / (WEEK_SIZE * samplingHelper.getSamplesPerDay()) 
                                   * (WEEK_SIZE * samplingHelper.getSamplesPerDay());
        // Example: 96 samples per day give 672 slots, and an offset of 700 samples wraps to 28. A
        // time before the week start gives a negative offset that truncating division keeps
        // negative, so INVALID_INDEX is returned.
        if (result < 0) 
        {
            result = INVALID_INDEX;
        }
        return (int) result;
    }
    
    private int getCurrentIndexFromTime (Date time) {
        return getCurrentIndexFromTime (time.getTime());
    }
        
    public void train(double [] initHistoryValues)
        throws PredictorException
    {
        if (initHistoryValues == null || 
                initHistoryValues.length != currentWeeksSamples.length) {
            throw new PredictorException(ErrorCode.notEnoughData);
        }
        bestTrainingWeekSamples = initHistoryValues;
        calculateModels();
        // Only set this flag after calculateModels() succeeds
        wasHistoryLoaded = true;
        return;
    }

    /**
     * If the model has not been trained yet, the method returns the last
     * of the known current values. 
     * @param time  time when prediction is performed 
     * @return predicted value
     * @throws PredictorException  if the model is not trained and no current
     *                      values have been set
     */
    public double predict(Date time)
        throws PredictorException 
    {
        if (! wasHistoryLoaded)
        {
            // The untrained answer is the last element passed to setCurrentValues, which is not
            // necessarily the latest time.
            if (lastCurrentIndex >= 0 )
            {
                // use most recent value if no training was done
                if (lastCurrentValue == null)
                {
                    return 0;
                }
                return lastCurrentValue.getValue();
            }
            throw new PredictorException(ErrorCode.notEnoughData);
        }
        // A time before the week start yields INVALID_INDEX, which is passed on unchanged.
        int predictIndex = getCurrentIndexFromTime(time);
        return compoundAnovaAdapter.predict (predictIndex, 
                currentWeeksSamples, lastCurrentIndex);
    }

    private void calculateModels () throws PredictorException {
        
        long _startTime = System.currentTimeMillis();
        // isReady may end up false while train still sets wasHistoryLoaded. The copy after this
        // overwrites the first autoregressionDegree current slots, including values set there
        // earlier by setCurrentValues.
        isReady = compoundAnovaAdapter.calculateModels (bestTrainingWeekSamples);
	// fill in our values with historical values
System.arraycopy (bestTrainingWeekSamples, 0, currentWeeksSamples, 0, autoregressionDegree);
        calculateDuration = System.currentTimeMillis() - _startTime;
	log.debug ( "OneWeekModel.calculateModels finished in " + calculateDuration + " milliseconds." );
    }
    
    public void setCurrentValues(TimeStampedValue[] initCurrentValues)
        throws PredictorException 
    {
        // Null or empty input leaves the current state untouched.
        if (initCurrentValues == null || initCurrentValues.length == 0) {
            return;
        }
        int iSample = 0;
        for (iSample = 0; iSample < initCurrentValues.length; iSample++) 
        {
            // Samples are stored in array order, and lastCurrentIndex and lastCurrentValue come
            // from the last element, so that element should be the newest. A timestamp that maps
            // to INVALID_INDEX makes the store below throw ArrayIndexOutOfBoundsException.
            lastCurrentIndex = getCurrentIndexFromTime(initCurrentValues[iSample].getTimeStamp());
            currentWeeksSamples[lastCurrentIndex] = initCurrentValues[iSample].getValue();
        }
        lastCurrentValue = initCurrentValues[initCurrentValues.length - 1];
    }

    /**
     * @param now       current time - reference time
     * @param ahead     any time from 'now' to 'now + (sampling interval) * maxPredictionSteps'
     *                  (within PREDICTION HORIZON)
     * @return standard deviation of error (normal distribution assumed)
     */
    public double getErrorStdDeviation(long now, long ahead)
        throws PredictorException {
	
        // Each time is wrapped into the week on its own before the difference is taken.
        int nowIndex = getCurrentIndexFromTime (now);
        int aheadIndex = getCurrentIndexFromTime (ahead);
        return compoundAnovaAdapter.getErrorStdDeviation(nowIndex, aheadIndex);
    }

    public boolean isReady()
    {
        return isReady;
    }
    
}
