/*
 * Predicts that the arrival rate at any requested time equals the most recent observed rate, held
 * in the inherited lastArrivalRate. The error spread is taken from rolling statistics over
 * incoming samples, with a fixed default until those statistics are available. init must run
 * before updatePredictionModel or getErrorStdDeviation, because it creates the statistics object
 * both use.
 */
package com.quasavio.kanaha.controller.appcontroller.predictor;

import com.quasavio.kanaha.util.TimeStampedValue;
import com.quasavio.kanaha.util.exception.ErrorCode;

import java.util.Date;

public class DefaultPredictor extends BasePredictor {

    public static final String IBM_COPYRIGHT = "Licensed Materials - Property of Example Vendor\n" + "5724-F75\n" + "(C) Copyright Example Vendor  2003\n" + "All Rights Reserved\n" + "US Government Users Restricted Rights -"
            + "Use, duplication or \n" + "disclosure restricted by GSA ADP Schedule "
            + "Contract with Example Vendor.";

    public static final double DEFAULT_ERROR_STD_DEVIATION = 1.0;
    private static final int DEFAULT_AR_STATS_WINDOW_SIZE = 50;
    /**
     * Null until init runs, so calling either method that uses it first throws
     * NullPointerException.
     */
    private ArrivalRateStatistics arrivalRateStats = null;

    public DefaultPredictor() {

    }

    public void init(Date currentTime) throws PredictorException {
        arrivalRateStats = new ArrivalRateStatistics(DEFAULT_AR_STATS_WINDOW_SIZE);
    }

    public double getErrorStdDeviation(long now, long time) throws PredictorException {

        double stdDeviation = DEFAULT_ERROR_STD_DEVIATION;
        // The now and time arguments are ignored, so the deviation does not widen for predictions
        // further ahead.
        if (arrivalRateStats.isAvailable())
            stdDeviation = arrivalRateStats.getStdDeviation();
        return stdDeviation;
    }

    public boolean isReady() {
        // Readiness needs only an application, not a sample, so predictArrivalRates may still
        // throw after this returns true.
        if (application == null)
            return false;
        return true;
    }

    public TimeStampedValue[] predictArrivalRates(Date predictionTime)
            throws PredictorException {

        if (lastArrivalRate == null)
            throw new PredictorException(ErrorCode.unexpectedPredictorError,
                    "Insufficient sample history for prediction.");

        TimeStampedValue result = new TimeStampedValue(predictionTime, lastArrivalRate.getValue());
        result = samplingHelper.roundToNearestSampleTime(result);
        return new TimeStampedValue[] { result };
    }

    /**
     * New values only feed the error statistics and do not change lastArrivalRate.
     */
    public void updatePredictionModel(TimeStampedValue[] newValues)
            throws PredictorUpdateModelException {

        // update normal distribution for predictor error
        for (int i = 0; i < newValues.length; i++)
            arrivalRateStats.newSample(newValues[i].getValue());
    }


    public boolean sufficientHistoryForModel(HistoryStream history) {

        return true; // model does not rely on history
    }

}
