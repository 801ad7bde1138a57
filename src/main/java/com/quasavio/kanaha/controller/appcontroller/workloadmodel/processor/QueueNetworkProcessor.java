package com.quasavio.kanaha.controller.appcontroller.workloadmodel.processor;

import com.quasavio.kanaha.controller.appcontroller.workloadmodel.WorkloadModelException;
import com.quasavio.kanaha.datacentermodel.SignalType;

import java.util.HashMap;
import java.util.Properties;

public class QueueNetworkProcessor extends AbstractProcessor{
    /**
     * Implements a Queueing network processor. It currently calculates utilization
     * and response time. This is a very simple implementation allowing only the
     * modeling of a system with single dispatch queue
     *
     */
    public static final String IBM_COPYRIGHT = "Licensed Materials - Property of IBM\n" +
    "5724-F75\n" +
    "(C) Copyright IBM Corp.  2003\n" +
    "All Rights Reserved\n" +
    "US Government Users Restricted Rights -Use, duplication or \n" +
    "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    private int numQueues = 0;
    private double[][] sdArray = null;
    private double[][] sdWorkArray = null;
    private int[] processerArray = null;
    /**
     * History size handed to the superclass in configureProcessor.
     */
    private static final int MAX_HISTORY = 50;
    /**
     * Result ids used with findSignalIndex. NEXT_RESULT_INDEX is one past the last id and is what
     * subscribeOutput passes to subscribeOutputCheckIndex.
     */
    public static int UTILIZATION_RESULT = 0;
    public static int RESPONSE_TIME_RESULT = 1;
    public static int NEXT_RESULT_INDEX = 2;

    /**
     * configProps: Array Hashmap properties for each server. The current implementation
     * does not support different SDs for each server, so this properties value is more
     * for info purposes
     * totalServiceClass: number of classes processed by this processor.
     * @param iProcessorId
     * @param totalServiceClass
     * @param configProps
     */
    @Override
    public void configureProcessor(int iProcessorId, int totalServiceClass, HashMap[] configProps) {
        super.configureProcessor(iProcessorId, totalServiceClass, configProps, MAX_HISTORY);

        //Array for statical service demand in current model
        numQueues = configProps.length;

        sdArray = new double[numQueues][totalServiceClass];
        processerArray = new int[numQueues];
        // Use the properties as the service demand of this processor
        for (int iQueue=0; iQueue<configProps.length; iQueue++) {
            for (int iClass=0; iClass<totalServiceClass; iClass++) {
                // Each class needs a Properties entry keyed by Integer(iClass) with a numeric
                // qnet_sys_demand. A missing entry, missing value or non-number aborts with a
                // runtime exception.
                Properties tierProperties = (Properties)configProps[iQueue].get(new Integer(iClass));
                String propValue = tierProperties.getProperty("qnet_sys_demand");
                sdArray[iQueue][iClass] = Double.parseDouble(propValue);
            }
            //Currently all tiers have one processer
            processerArray[iQueue] = 1;
        }
        //With current assumtion of one processer
        derivedWorkingSDArray(processerArray);
    }

    /**
     * With this version of the processor no training data needs to be subscribed
     * @see com.quasavio.kanaha.controller.appcontroller.workloadmodel.processor.WorkLoadModelProcessor#subscribeOutput(int, SignalType)
     */
    @Override
    public void subscribeOutput(int outputIndex, SignalType trainingSignal)
            throws WorkloadModelException {
            super.subscribeOutputCheckIndex(outputIndex, trainingSignal, NEXT_RESULT_INDEX);
    }

    /**
     * Return Qn model utilization and response time results
     * @param: arrivalRates: Array of normalized arrival rates for each service class.
     * @return: array of calculated results for queue, service class, and signal.
     * @throws: WorkloadModelException
     *
     * The calculated signals are placed in the return array with the index that was
     * requested in the subscribeOutput.
     */
    @Override
    public double[][][] deriveOutput(double[] arrivalRates) throws WorkloadModelException {
        double[][][] output = super.deriveOutput(arrivalRates);
        if (output == null) {
            // superclass found that there are not enough input data to process
            return null;
        }
        int iUtilIdx = -1;
        int iRespIdx = -1; 
        // A value of -1 means the signal was not subscribed, so its column is skipped below.
        iUtilIdx = findSignalIndex(UTILIZATION_RESULT);
        iRespIdx = findSignalIndex(RESPONSE_TIME_RESULT);
        /*
          Calculate utilization based on the given properties
         */
        double[] utilqueue = new double[sdWorkArray.length];
        for (int iQueue = 0; iQueue < sdWorkArray.length; iQueue++) {
            utilqueue[iQueue] = 0.0;
            for (int iClass = 0; iClass < totalWorkLoadClasses; iClass++) {
                // Utilization law U = λ·D. For example, λ = 2/s and D = 0.1 s give 0.2.
                double utilization = arrivalRates[iClass] * sdWorkArray[iQueue][iClass];
                if (iUtilIdx != -1 && iQueue < totalTiers){
                    output[iQueue][iClass][iUtilIdx] = utilization;
                }
                // Queue utilization is the sum over all classes.
                utilqueue[iQueue] += utilization;
            }
        }
        double[] respTime = new double[totalWorkLoadClasses];
        for (int iClass = 0; iClass < totalWorkLoadClasses; iClass++) {
            respTime[iClass] = 0.0;
            for (int iQueue = 0; iQueue < sdWorkArray.length; iQueue++) {
                // R = D / (1 - U). For example, D = 0.1 and U = 0.5 give 0.2. U = 1 gives Infinity
                // and U > 1 gives a negative value, with no clamping.
                double responseTime = sdWorkArray[iQueue][iClass] / (1.0 - utilqueue[iQueue]);
                if (iRespIdx != -1 && iQueue < totalTiers){
                    output[iQueue][iClass][iRespIdx] = responseTime;
                }
                respTime[iClass] += responseTime;
            }
        }
        return output;
    }

    /**
     * Store the amount of healthy resources and recalculate the working array.
     * Is not recomended that servers == 0.
     * @see com.quasavio.kanaha.controller.appcontroller.workloadmodel.processor.WorkLoadModelProcessor#updateModelServers(int[])
     */
    @Override
    public void updateModelServers(int[] servers) throws WorkloadModelException {
        super.updateModelServers(servers);
        // Keeps the caller's array itself. Its length must equal the tier count, or
        // derivedWorkingSDArray throws IllegalArgumentException.
        processerArray = servers;
        derivedWorkingSDArray(processerArray);
    }

    @Override
    public void updateModel() throws WorkloadModelException  {
        // New demand per tier and class is the mean of utilization / per-server arrival rate over
        // the history. For example, ratios 0.1 and 0.3 give 0.2. An empty history leaves sdArray
        // unchanged.
        int iCPUIndex = findSignalIndex(UTILIZATION_RESULT);
        /*
           Re-adjusted the stored service demand data
         */
        for (int iClass = 0; iClass < totalWorkLoadClasses; iClass++) {
            // Result is iTier, iClass, iSignal = 0(CPU Utilization)
            for (int iTier = 0; iTier < totalTiers; iTier++) {
                double[] sumDemand = new double[histories[iTier].size()];
                double systemDemand = 0.0;
                for (int iHistory = 0; iHistory < histories[iTier].size(); iHistory++) {
                    // Each term is divided by the history size first, so the running sum equals
                    // the mean after the last record. A zero arrival rate makes the demand
                    // infinite or NaN.
                    sumDemand[iHistory] = ((HistoryRecord) histories[iTier].get(iHistory)).getHistoryData(iClass, iCPUIndex) /
                      histories[iTier].size() / ((HistoryRecord) histories[iTier].get(iHistory)).getNormalizedArrivalRate(iClass);
                    systemDemand += sumDemand[iHistory];
                    sdArray[iTier][iClass] = systemDemand;
                }
            }
        }
        // The working array depends on sdArray, so it is rebuilt after every demand change.
        derivedWorkingSDArray(processerArray);
    }

    @Override
    public String getStrId() {
        return String.valueOf(procTemplateId);
    }

    /**
     * Splits the service demand of each tier over its processers; a tier with
     * more than one processer gets an extra queue appended after the tier queues.
     * @param processers number of processers per tier
     */
    private void derivedWorkingSDArray(int[] processers){
        // processers must have exactly one entry per tier.
        if (processers.length != sdArray.length) {
            throw new IllegalArgumentException("Number of queues is illegal in derivedWorkingSDArray.");
        }

        // One row per tier, and one extra row per tier with more than one processer.
        int iAllQueue = processers.length;
        for (int iCnt = 0; iCnt < processers.length; iCnt++) {
            if (processers[iCnt] > 1) iAllQueue++;
        }

        // Tier rows come first, then extra rows. For example, processers {1, 2} with tier-1 demand
        // 0.4 give rows 0 and 1 for the tiers and row 2 = 0.4·1/2 = 0.2.
        sdWorkArray = new double[iAllQueue][totalWorkLoadClasses];
        int iNewIdx = processers.length;
        for (int iQueue = 0; iQueue < processers.length; iQueue++) {
            for (int iClass = 0; iClass < totalWorkLoadClasses; iClass++) {
                // A tier with no processers gets zero demand, which also avoids dividing by zero.
                if (processers[iQueue] == 0){
                    //If all resources are down the service demand on this queue is 0
                    sdWorkArray[iQueue][iClass] = 0;
                } else {
                    sdWorkArray[iQueue][iClass] = sdArray[iQueue][iClass] / processers[iQueue];
                }
            }

            if (processers[iQueue] > 1) {
                for (int iClass = 0; iClass < totalWorkLoadClasses; iClass++) {
                    sdWorkArray[iNewIdx][iClass] = sdArray[iQueue][iClass] * (processers[iQueue] - 1) /
                                                   processers[iQueue];
                }
                iNewIdx++;
            }
        }
    }

}
