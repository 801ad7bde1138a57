package com.quasavio.kanaha.controller.appcontroller.predictor.predictionalgorithm;

import com.quasavio.kanaha.controller.appcontroller.predictor.PredictorException;
import com.quasavio.kanaha.util.TimeStampedValue;

import java.util.Date;

/**
 * Interface for all prediction algorithms.
 * Class that implements this interface should auto-tune the prediction model,
 * i.e. you should call only train(historyValues) and after this you can
 * predict any values from future.
 */
public interface PredictionModel {

    /**
     * Interface fields are implicitly public static final, and OneWeekModel declares its own
     * IBM_COPYRIGHT, which hides this one.
     */
    public static final String IBM_COPYRIGHT = "Licensed Materials - Property of IBM\n"
        + "5724-F75\n"
        + "(C) Copyright IBM Corp.  2003\n"
        + "All Rights Reserved\n"
        + "US Government Users Restricted Rights -Use, duplication or \n"
        + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    
    /**
     * Train the model using historical values.
     * @throws PredictorException     if model cannot be trained
     */
    void train(double [] initHistoryValues)
        throws PredictorException;

    
    /**
     * Predict service demand value for some Date in future or past
     * (limits on past and future dates depend on prediction model)
     * @param futureTime      time of the prediction
     * @return predicted value for service demand
     * @throws PredictorException     if something nasty occurred
     */
    double predict(Date futureTime)
        throws PredictorException;
   
    
    /**
     * If the prediction model is time separation sensitive, such as ARMA,
     * the prediction models will use these values as initial values for prediction.
     * @param initValues data from which to construct the model initial state
     * @throws PredictorException     if context is not prepared to accept the initialization
     */
    void setCurrentValues(TimeStampedValue[] initValues)
        throws PredictorException;
  
    
    /**
     * @return standard deviation of error distribution for predicting futureTime
     * @throws PredictorException     if futureTime cannot be predicted
     */
    double getErrorStdDeviation(long now, long futureTime)
        throws PredictorException;

    /**
     * @return true if predictor has a fully trained model
     *         ready to perform prediction.
     */
    boolean isReady();
}
