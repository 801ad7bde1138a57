package com.quasavio.kanaha.controller.appcontroller.predictor;

import com.quasavio.kanaha.controller.appcontroller.predictor.predictionalgorithm.ArOnlyModel;
import com.quasavio.kanaha.controller.appcontroller.predictor.predictionalgorithm.PredictionModel;
import com.quasavio.kanaha.util.Period;
import com.quasavio.kanaha.util.TimeStampedValue;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * This class serves as an interface to the prediction algorithm.
 */
public class ArOnlyPredictor extends BasePredictor {

    public static final String IBM_COPYRIGHT =
        "Licensed Materials - Property of Example Co.\n" +
        "5724-F75\n" +
        "(C) Copyright Example Co.  2003\n" +
        "All Rights Reserved\n" +
        "US Government Users Restricted Rights -Use, duplication or \n" +
        "disclosure restricted by GSA ADP Schedule Contract with Example Co.";
    
    private static Logger log = Logger.getLogger(ArOnlyPredictor.class.getName());

    private PredictionModel predictionModel = null;

    /**
     * 1000*60*10 = 600000 ms. This is the minimum gap after the last training before another
     * training is considered.
     */
    private static final int TEN_MINUTES = (1000*60*10);

    /**
     * init, predictArrivalRates and the model swap in trainPrediction all synchronize on this
     * object.
     */
    String historySynchronizeObject = new String("");

    // maximum prediction interval between trainings
    long maxPredictionTime = Predictor.TIME_BETWEEN_SAMPLES;

    // history range in mSec to use for prediction algorithm training
    // 3 months
    private static final long DEFAULT_HISTORY_RANGE_FOR_TRAINING = 7776000000L;
    
    /**
     * Sets the maximum interval between trainings.
     *
     * @param timeAhead The maximum training interval.
     *
     * @see com.quasavio.kanaha.controller.appcontroller.predictor.BasePredictor#setMaxPrediction(long)
     */
    public void setMaxPrediction(long timeAhead) {
        // trainPrediction divides this value by the sample interval to get the number of samples
        // predicted ahead. Anything shorter than one interval disables training.
        maxPredictionTime = timeAhead;
    }

    /**
     * Create a prediction model and initialize it
     * with stored arrival rates
     *
     * @param currentDateTime The current time.
     *
     * @throws PredictorException
     */
    public void init(Date currentDateTime) throws PredictorException {

        // Without a stored best period, search the stored history for one first; that search
        // stores it and calls init again.
        if (signalHistoryHelper.getBestPeriod() == null)
            trainPrediction(storedHistory, maxPredictionTime, currentDateTime);

        // trainPrediction calls init while already holding this lock. That works because Java
        // monitors are reentrant.
        synchronized (historySynchronizeObject) {

            HistoryStream bestPeriodStream = new HistoryStream(signalHistoryHelper.getBestPeriod(), getTimeBetweenSamples());
            bestPeriodStream.setPeriodIncrement(HistoryStream.STEP_BY_DAY);

            // A model is built only when the best period holds at least one complete day.
            // Otherwise predictionModel keeps its previous value, which is null on the first call,
            // so isReady reports false.
            if ( bestPeriodStream.numberOfCompleteDays() >= 1 ) {
                predictionModel = new ArOnlyModel(getTimeBetweenSamples(),getMaxSampleGap());

                // load the stored bestPeriod and train our prediction model...
                Period bestPeriod = bestPeriodStream.nextPeriod();

                // Stored samples are resampled and interpolated to regular spacing before
                // training.
                predictionModel.train(samplingHelper.reSampleAndInterpolate(signalHistoryHelper.fetchSamples(bestPeriod), bestPeriod));

                long startOfDay = dateHelper.getDayStart(currentDateTime);                        // beginning of the current day

                // 604800000 ms = 7*24*3600*1000, one week from the start of today. The samples in
                // this window seed the model's current values.
                Period today = new Period(new Date(startOfDay),new Date(startOfDay+604800000L));

                predictionModel.setCurrentValues(signalHistoryHelper.fetchSamples(today));
            }
            else {
                //
                //  In this case there is no stored history....
                //
                log.info("The history for prediction was not set for application '" + application.getName() + "'.");
            }
        }
    }


    /**
     *  update the prediction model whenever new arrival rate samples
     *  are provided be the 'trainOnline' method.
     *
     * @param newValues An array of incoming arrival rates that have
     *                  just been confirmed to be well-spaced, that is,
     *                  they must arrive without more than a certain gap.
     */
    protected void updatePredictionModel(TimeStampedValue[] newValues) throws PredictorUpdateModelException {

        try {
        predictionModel.setCurrentValues(newValues);                             // update the prediction model with the newest values

        // Takes the newest sample's time as the current time. newValues must be non-empty, and
        // trainOnline guarantees this.
        Date currentTime = newValues[newValues.length-1].getTimeStamp();         // Get the last timestamp  (its the current time)


        if ( predictorNeedsTraining(currentTime) ) {                                              // DETERMINE IF TRAINING IS NEEDED
            trainPrediction(storedHistory, maxPredictionTime, currentTime);
        }
        }
        catch (Throwable t) {
            // Any Throwable, runtime errors included, reaches callers only as
            // PredictorUpdateModelException.
            throw new PredictorUpdateModelException(t);
        }

        return;
    }


    /**
     * Predict an arrival rate for a given time.
     *
     * @param predictionTime  The time for which an arrival rate should
     *                        be predicted.
     *
     * @return A value of the predicted arrival rate.
     */
    public TimeStampedValue[] predictArrivalRates(Date predictionTime) throws PredictorException {

        double predictedValue = 0.0;

        synchronized (historySynchronizeObject) {
            // The lock keeps a prediction from running while init is replacing predictionModel.
            predictedValue = predictionModel.predict(predictionTime);
        }

        return new TimeStampedValue[] {new TimeStampedValue(predictionTime, predictedValue)};
    }


    /**
     * Compute cumulative error over a period, given that we predict N
     * samples ahead.  [ note the period should be normalized and resampled.
     * that is assumed to enter this method.  ]
     */
    private double measurePeriodError(PredictionModel model, Period historyPeriod, int predictNumberSamplesAhead ) throws PredictorException {

        double totalError = 0;
        long currentTime;

        currentTime = historyPeriod.getStart().getTime();

        double[]  samples = samplingHelper.reSampleAndInterpolate(signalHistoryHelper.fetchSamples(historyPeriod), historyPeriod);

        // Sample i is compared with the sample predictNumberSamplesAhead positions later. The
        // bound keeps that index inside the array.
        for ( int i=0; i < samples.length - predictNumberSamplesAhead; ++i) {

            model.setCurrentValues(new TimeStampedValue[] {new TimeStampedValue(currentTime, samples[i])});

            long predictionTime = currentTime + (predictNumberSamplesAhead * getTimeBetweenSamples());

            //
            //  Do the prediction and compute the error...
            //
            double predictedValue = model.predict(new Date(predictionTime));

            double error = predictedValue - samples[i + predictNumberSamplesAhead];

            totalError += (error*error);

            currentTime += getTimeBetweenSamples();

            //     note: none of the timing information is preserved by this calculation.
        }

        //
        //  Return the Root Mean Square error over all samples in this period.
        //
        return Math.sqrt(totalError/(samples.length - predictNumberSamplesAhead));
    }





    /**
     * Step through all possible historyStreams and find the
     * period with the lowest cumulative training-only error.
     */
    private Period findBestPeriod(PredictionModel model, HistoryStream trainingRange, int predictNumberSamplesAhead) {
        Period result = null;

        // The evaluation range is a copy, so stepping through evaluation periods does not advance
        // the candidate cursor. It is reset for every candidate.
        HistoryStream evaluationRange = new HistoryStream(trainingRange);

        // The first candidate that yields an evaluated error always wins. After that, only a
        // strictly lower error replaces it, so ties keep the earlier period.
        double bestMatchError = Double.MAX_VALUE;

        Period candidatePeriod = trainingRange.nextPeriod();
        while ( candidatePeriod != null ) {
            try {
            log.debug("  trainingOn="+candidatePeriod);

            model.train(samplingHelper.reSampleAndInterpolate(signalHistoryHelper.fetchSamples(candidatePeriod),candidatePeriod));

            // A candidate whose model is not ready after training is skipped without evaluation.
            if (model.isReady()) {
                //
                //  For each candidate period (a prediction model is trained on that period as it is created)
                //

                double totalError = 0.0;
                int numberOfPeriods = 0;

                evaluationRange.reset();

                //
                //  Now update the prediction model, get all values from one evaluation period, and
                //  sum the errors across that period.  Do that with each evaluation phase using
                //  the same prediction model
                //
                for ( Period evaluationPeriod = evaluationRange.nextPeriod(); evaluationPeriod != null; evaluationPeriod = evaluationRange.nextPeriod() ) {

                    double periodError;
                    periodError = measurePeriodError(model, evaluationPeriod, predictNumberSamplesAhead );

                    log.debug("   periodError="+periodError+", predictingAgainst="+evaluationPeriod);
                    totalError += periodError;
                    numberOfPeriods++;
                }

                //
                //  completed training, now sum its error and convert it to an average error per prediction period
                //
                if ( numberOfPeriods > 0 ) {
                    totalError /= numberOfPeriods;
                    if ( bestMatchError > totalError ) {
                        bestMatchError = totalError;
                        result = candidatePeriod;
                    }
                }
            }
            }
            catch (PredictorException ex) {
                // A failing candidate is only logged. The finally block still advances to the next
                // candidate, so one bad period neither stops the search nor repeats forever.
                log.warn("Error in findBestPeriod() "+ex.getLogString());
            } finally {
                candidatePeriod = trainingRange.nextPeriod();
            }

        }

        log.debug("Best period: error="+bestMatchError+", Period="+result);

        // Null when no candidate produced a ready model with at least one evaluation period.
        return result;
    }

    /**
     *  Determine if prediction needs to be trained because either
     *  it has never been trained or the time since the last training is too long
     *
     * @param currentTime  The current time
     */
    public boolean predictorNeedsTraining(Date currentTime) {

        boolean bTrainPrediction = false;

        Date lastTrainingTime = signalHistoryHelper.getLastTrained();

        // A null last-training time means the model was never trained, so training is required.
        if (lastTrainingTime == null)
            bTrainPrediction = true;
        else {
            // Training needs more than ten minutes since the last training, and a last training
            // from before today's start. Example: trained 23:55, at 00:03 only 8 minutes have
            // passed, so no training; at 00:06, training runs.
            if ((lastTrainingTime.getTime() + TEN_MINUTES) < currentTime.getTime()) {

                long beginningOfToday = dateHelper.getDayStart(currentTime);

                if ( lastTrainingTime.getTime() < beginningOfToday)          // ensures that its never trained in the middle of the day
                    bTrainPrediction = true;
            }
        }
        return bTrainPrediction;
    }


    /**
     * This method does the work of trainPrediction.
     * Steps:
     *      store the current time as the last training time
     *      compute the number of samples to predict ahead; stop if it is not positive
     *      limit the training range and search it for the best period
     *      if a new best period was found, store it and re-initialize the prediction model
     *
     * @param trainingRange Time period to train
     * @param timeAhead Time ahead to train
     * @param currentDateTime  Current timestamp
     * @return New best period
     */
    private Period trainPrediction(HistoryStream trainingRange, long timeAhead, Date currentDateTime) throws PredictorException {

        Period result = null;

        log.debug(" ");
        log.debug("*** attempting trainingPrediction "+currentDateTime);

        // The training time is stored before any early return. A skipped or fruitless search
        // therefore still counts as today's training.
        signalHistoryHelper.storeHistoryLastTrained(currentDateTime);     // we just thought about it; indicate that time has expired till next training

        // Integer division. Example: 600000 ms ahead with samples 120000 ms apart gives 5.
        // Anything under one interval gives 0.
        int predictNumberSamplesAhead = (int) (timeAhead / getTimeBetweenSamples());        // number of samples to predict ahead

        if (predictNumberSamplesAhead <= 0) {
            log.debug("timeAhead too short. No training performed.");

            return null;
        }

        //
        //   Only do full period (develop RMSE stat for each period)
        //
        trainingRange.limitDuration(DEFAULT_HISTORY_RANGE_FOR_TRAINING);

        trainingRange.setPeriodIncrement(HistoryStream.STEP_BY_DAY);

        //
        //  TRAIN A NEW MODEL
        //
        PredictionModel tempModel = new ArOnlyModel(getTimeBetweenSamples(), getMaxSampleGap());

        result = findBestPeriod(tempModel, trainingRange, predictNumberSamplesAhead);

        // The search used a separate temporary model, so the live model keeps serving predictions.
        // It is rebuilt only when the best period actually changed.
        if ((result != null) && (!result.equals(signalHistoryHelper.getBestPeriod()))) {

            synchronized (historySynchronizeObject) {
                //
                //  we received a new "best" period.  For efficiency reasons, to ensure the prediction is
                //  always available a newly trained prediction model will be swapped in once ready and
                //  the old will be garbage collected...
                //
                signalHistoryHelper.storeHistoryBestPeriod(result);
                log.debug("new best period: " + result);

                // Must follow storeHistoryBestPeriod, because init reads the best period back from
                // signalHistoryHelper.
                init(currentDateTime);
            }
        }

        return result;
    }



    /**
     * Calculates the standard deviation for predicting
     * a given amount of ahead. This represents the expected
     * deviation from the average value that will occur in
     * prediction.
     *
     * @param now  The current time.
     * @param time The time in the future that we are going to predict.
     *
     * @return The standard deviation in the prediction model.
     */
    public double getErrorStdDeviation(long now, long time) throws PredictorException  {
        //
        //  Return the "rough" standard deviation for predicting AT that time...
        //
        return predictionModel.getErrorStdDeviation(now, time);
    }


    /**
     * Returns whether the predictor is first initialized.
     *
     * @returns True if the prediction model is ready
     */
    public boolean isReady() {
        // Stays null until init finds at least one complete day of history.
        if ( predictionModel == null )
           return false;

        return predictionModel.isReady();
    }


    /**
     * Confirms that there is sufficient history for a model.
     *
     * @param history The history stream to examine.
     *
     * @return true if the history stream is long enough, false otherwise.
     */
    public boolean sufficientHistoryForModel(HistoryStream history) {
        // Requires at least 25 hours of history: one full day plus one hour.
        if ( history.numberOfHours() >= (HOURS_PER_DAY+1) )
            return true;
        else
            return false;
    } // sufficientHistoryForModel()

}
