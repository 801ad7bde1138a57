package com.quasavio.kanaha.controller.appcontroller.predictor.predictionalgorithm;

import com.quasavio.kanaha.controller.appcontroller.predictor.PredictorException;

/**
 * This class manages the ANOVA models of one week: one model for
 * workdays and one for the weekend. 
 */
public class CompoundANOVAAdapter {

    public static final String IBM_COPYRIGHT = "Licensed Materials - Property of IBM\n"
		+ "5724-F75\n"
		+ "(C) Copyright IBM Corp.  2003\n"
		+ "All Rights Reserved\n"
		+ "US Government Users Restricted Rights -Use, duplication or \n"
		+ "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    private int samplesPerDay = 0;

    private ANOVAModel workdaysModel = null;
    private ANOVAModel weekendModel = null;

    /**
     * Width of the blending zone in samples, used at both the start and the end of a day.
     */
    private static final int START_OF_DAY_SMOOTHING_INTERVAL = 36;
    private static final double ONE = 1.0;

    /**
     * @param samplesPerDay     number of samples per 24h
     * @param autoregressionDegree  degree of autoregression used by the models
     * @throws PredictorException if a model cannot be created
     */
    CompoundANOVAAdapter (int samplesPerDay, 
            int autoregressionDegree) throws PredictorException {

        this.samplesPerDay = samplesPerDay;
        // Days 0..4 and 5..6 must match the split in getModel and getAnovaValue; change all three
        // together.
        workdaysModel = new ANOVAModel (0, 4, samplesPerDay, autoregressionDegree, this);
        weekendModel = new ANOVAModel (5, 6, samplesPerDay, autoregressionDegree, this);
    }

    private ANOVAModel getModel (int indexInWeek) {
        // Integer division truncates toward zero, so any negative index, such as
        // OneWeekModel.INVALID_INDEX, selects the workdays model.
        int dayOfWeek = indexInWeek / samplesPerDay;
        if (dayOfWeek < 5) {
            return workdaysModel;
        }
        return weekendModel;
    }

    /**
     * Calculate all components of all models.
     * @param historyValues     must hold exactly one week values
     * @return  true if both models are ready
     * @throws PredictorException
     */
    public boolean calculateModels (double[] historyValues) 
        throws PredictorException {

        workdaysModel.calculateANOVA (historyValues);
        weekendModel.calculateANOVA (historyValues);
        // after ANOVAs are ready we can predict values inside history 
        // for calculating AR coefs
        workdaysModel.calculateAutoRegression (historyValues);
        weekendModel.calculateAutoRegression (historyValues);

        boolean isReady = workdaysModel.isReady() && weekendModel.isReady();
        return isReady;
    }

    /**
     * If you want more smoothed values, use another method.
     * @param dayOfWeek     0 .. 6; days 0 .. 4 are workdays, 5 .. 6 weekend
     * @param indexInDay    0 .. samplesPerDay - 1
     * @return average
     * @throws PredictorException
     */
    private double getAnovaValue (int dayOfWeek, int indexInDay) 
        throws PredictorException {

        if (dayOfWeek < 5) {
            return workdaysModel.getAnovaValue (dayOfWeek, indexInDay);
        }
        return weekendModel.getAnovaValue (dayOfWeek, indexInDay);
    }

    // ANOVA value blended with the neighbouring day near the start and end of a day
    public double getSmoothedAnovaValue (int dayOfWeek, int indexInDay) 
        throws PredictorException {

        double anovaValue = getAnovaValue (dayOfWeek, indexInDay);
        // The weight rises from 0 at index 0 to 1 at index 36, so index 0 yields the midpoint of
        // the previous day's last value and this day's first value. Day 0 takes day 6 as its
        // previous day.
        if (indexInDay < START_OF_DAY_SMOOTHING_INTERVAL) {
            int previousDayOfWeek = dayOfWeek - 1;
            if (previousDayOfWeek < 0) {
                previousDayOfWeek = 6;
            }
            double previousEndOfDayValue = 
                getAnovaValue (previousDayOfWeek, samplesPerDay - 1);
            double startOfDayValue = 
                getAnovaValue (dayOfWeek, 0);
            double newValueWeight = 
                (double) indexInDay / START_OF_DAY_SMOOTHING_INTERVAL;
            // so the average value is calculated based on piece-wise linear interpolation between
            // anova model value and midpoint between value for this start of day and previous day
            // end of day picture
            anovaValue = 
                newValueWeight * anovaValue + 
                (1.0 - newValueWeight) * (previousEndOfDayValue + startOfDayValue) / 2.0;
        }
        else if (indexInDay > samplesPerDay - START_OF_DAY_SMOOTHING_INTERVAL) {
            // This midpoint is the same one the next day starts from at index 0. With 96 samples
            // per day this branch covers indexes 61..95, with the weight falling from 35/36 to
            // 1/36. Below 72 samples per day the two zones overlap and the start branch wins.
            int nextDayOfWeek = dayOfWeek + 1;
            if (nextDayOfWeek > 6) {
                nextDayOfWeek = 0;
            }
                
            double nextStartOfDayValue = 
                getAnovaValue (nextDayOfWeek, 0);
            double currentEndOfDayValue = 
                getAnovaValue (dayOfWeek, samplesPerDay - 1);
            double newValueWeight = 
                (double) (samplesPerDay - indexInDay) / START_OF_DAY_SMOOTHING_INTERVAL;
            anovaValue = 
                newValueWeight * anovaValue + 
                (1.0 - newValueWeight) * (nextStartOfDayValue + currentEndOfDayValue) / 2.0;
        }
        return anovaValue;
    }

    public double getErrorStdDeviation (int nowIndex, int aheadIndex) 
        throws PredictorException {

        // The model is chosen by the target index. The step count is a plain index difference, so
        // a target past the end of the week gives a negative count.
        return getModel (aheadIndex).getErrorStdDeviation (aheadIndex - nowIndex);
    }

    /**
     * @param predictIndex  index in 'currentSamples' of value to be predicted:
     *                      must be [lastValidCurrentSampleIndex + 1 
     *                               .. currentSamples.length - 1]
     * @param currentSamples  last samples 
     * @param lastValidCurrentSampleIndex  index of last value in 'currentSamples' 
     *                              that is filled with valid value
     * @return predictedValue
     * @throws PredictorException
     */
    public double predict (int predictIndex,
            double[] currentSamples, int lastValidCurrentSampleIndex)
            throws PredictorException {

        return getModel (predictIndex).predict (predictIndex, 
                currentSamples, lastValidCurrentSampleIndex);
    }
}
