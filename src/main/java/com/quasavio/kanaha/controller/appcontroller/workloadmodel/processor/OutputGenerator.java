package com.quasavio.kanaha.controller.appcontroller.workloadmodel.processor;

import com.quasavio.kanaha.controller.appcontroller.workloadmodel.WorkLoadCluster;
import com.quasavio.kanaha.controller.appcontroller.workloadmodel.WorkLoadModelFactory;
import com.quasavio.kanaha.controller.appcontroller.workloadmodel.WorkloadModelException;
import com.quasavio.kanaha.datacentermodel.ApplicationUC;
import com.quasavio.kanaha.datacentermodel.DataCenterException;
import com.quasavio.kanaha.datacentermodel.ProcessorInfo;
import com.quasavio.kanaha.datacentermodel.ProcessorTemplate;
import com.quasavio.kanaha.datacentermodel.SignalTemplate;
import com.quasavio.kanaha.util.TimeStampedValueSet;
import com.quasavio.kanaha.util.exception.ErrorCode;
import com.quasavio.kanaha.util.exception.KanahaApplicationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This objects keeps track of the processors that are connected.
 */
public class OutputGenerator{
    /**
     * The OutputGenerator calculates all values for the the processors
     * for each cluster. It stores the outputs per cluster in a data map:
     * iCluster, iServiceClass, iOuputIndex
     */
    public static final String IBM_COPYRIGHT = "Licensed Materials - Property of IBM\n" +
    "5724-F75\n" +
    "(C) Copyright IBM Corp.  2003\n" +
    "All Rights Reserved\n" +
    "US Government Users Restricted Rights -Use, duplication or \n" +
    "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    private static Logger log =
        Logger.getLogger(OutputGenerator.class.getName());

    /**
     * Processors in creation order. generateResults, updateModelServers and trainOnline all walk
     * this order.
     */
    private ArrayList processorList = new ArrayList();
    private ApplicationOutputDescriptor applicationOutputs = null;
    /**
     * Maps each processor to its SignalAccess list in subscription order. generateResults uses
     * list position as the processor's output column.
     */
    private Hashtable processorSignals = new Hashtable();
    /**
     * Running count over all processors' signals. Each new signal takes the current value, so the
     * final value is the third dimension of storedResults.
     */
    private int totalOutputIndex = 0;
    /**
     * Overwritten by every cluster, so the last cluster's class count wins. All clusters are
     * assumed to have the same number of service classes.
     */
    private int iTotalClass = 0;
    private int iTotalClusters = 0;
    private double[][][] storedResults = null;
    private ApplicationUC dcmuc = null;

    public OutputGenerator(ApplicationUC dcm) {
        dcmuc = dcm;
    }

    /**
     * Configures the processor with the cluster properties and registers its outputs.
     * @param appClusters
     * @param generalProcessor
     * @param procTemplate     
     */
    private void initProcessor(Collection appClusters, WorkLoadModelProcessor generalProcessor, ProcessorTemplate procTemplate) throws WorkloadModelException{
        // A processor cannot be configured without at least one cluster.
        if ((appClusters == null) || (appClusters.size() == 0)){
            //throw exception cannot continue
            throw new WorkloadModelException(ErrorCode.wlmInvalidConfiguration, "No clusters could be found for processor: " + generalProcessor.getStrId());
        } else {
            /**
             * this option just does a pass through of what is in the appClusters
             */
            HashMap[] allClusterProps = new HashMap[appClusters.size()];
            int iClusProp = 0;
            Iterator clusterIter = appClusters.iterator();
            while (clusterIter.hasNext()) {
                WorkLoadCluster wlCluster = (WorkLoadCluster) clusterIter.next();
                iTotalClass = wlCluster.getTotalServiceClass();
                HashMap clusHash = wlCluster.getWorkLoadProperties();
                //Add cluster id to properties so it can be identified when processors' properties are saved to datacenter database   
                //0 is used since processors only apply to one tier  
                Properties props = (Properties)clusHash.get(new Integer(0));
                props.setProperty("cluster_id", String.valueOf(wlCluster.getId()));
                allClusterProps[iClusProp++] = clusHash;
            }

            // start configuring general processor
            generalProcessor.configureProcessor(procTemplate.getProcessorId(),
                    iTotalClass,
                    allClusterProps);

            /**
             * Create processor outputs for this processor and add the output
             * to the application output
             */
            //currently we must give signals to be configured to processor
            Iterator signalIterator = procTemplate.getSignalTable().values().iterator();
            while (signalIterator.hasNext()) {
                SignalTemplate sigTemplate = (SignalTemplate) signalIterator.next();
                generalProcessor.subscribeOutput(sigTemplate.getOutputIdx(), sigTemplate.getSignalType());
                // Creates an indicator to the generated result and adds it to the
                // application output descripto
                applicationOutputs.addOutputDescriptor(
                        new OutputDescriptor(this,
                                sigTemplate.getName(),
                                WorkLoadModelFactory.getAggregateType(sigTemplate.getClusterAggregation()),
                                WorkLoadModelFactory.getAggregateType(sigTemplate.getServerAggregation()),
                                totalOutputIndex));
                // Add access to the output data for later use
                ArrayList procSignalList = (ArrayList) processorSignals.get(generalProcessor);
                if (procSignalList == null) {
                    procSignalList = new ArrayList();
                    processorSignals.put(generalProcessor, procSignalList);
                }
                procSignalList.add(new SignalAccess(totalOutputIndex,
                        WorkLoadModelFactory.getAggregateType(sigTemplate.getClusterAggregation()),
                        WorkLoadModelFactory.getAggregateType(sigTemplate.getServerAggregation())));
                // Increment the output index
                totalOutputIndex++;
            }
        }
    }

    /**
     * When all configuration are available the processors are initialized wirth the 
     * correct inpout data.
     * @param templateTable
     * @param applicationId
     * @param appClusters
     * @return the descriptor for this application
     */
    public ApplicationOutputDescriptor createProcessors(Hashtable templateTable, 
            int applicationId, Collection appClusters) throws WorkloadModelException {
        Iterator processorIterator = templateTable.values().iterator();
        // Output indices restart at 0 for each application.
        totalOutputIndex = 0;
        //Build Processor array for this application
        while (processorIterator.hasNext()){
            ProcessorTemplate procTemplate = (ProcessorTemplate) processorIterator.next();
            // Templates without signals create no processor.
            if (procTemplate.getSignalTable() != null && procTemplate.getSignalTable().size() != 0){
                // Created lazily, so null is returned when no template has signals.
                if (applicationOutputs == null) {
                    applicationOutputs = new ApplicationOutputDescriptor(applicationId);
                }
                try {
                    Class processorClass = Class.forName(procTemplate.getProcessorClass());
                    WorkLoadModelProcessor generalProcessor = (WorkLoadModelProcessor) processorClass.newInstance();
                    processorList.add(generalProcessor);
                    initProcessor(appClusters, generalProcessor, procTemplate);
                } catch (Throwable ex){
                    WorkloadModelException wlmEx =
                        new WorkloadModelException(ErrorCode.invalidWorkloadClassId, ex);                    
                    log.error(ex.getMessage());
                    throw wlmEx;
                }
            }
        }
        //instantiate the result map
        storedResults = new double[appClusters.size()][iTotalClass][totalOutputIndex];
        iTotalClusters = appClusters.size(); 

        return applicationOutputs;
    }

    /**
     * When the rates for all cluster are calculated this method will be called
     * generate the results for it.
     * @param arrivalRates
     * @return stored results
     * @throws WorkloadModelException
     */
    public double[][][] generateResults(double[] arrivalRates) throws WorkloadModelException{
        Iterator processorIter = processorList.iterator();
        while (processorIter.hasNext()){
            WorkLoadModelProcessor currentProcessor = (WorkLoadModelProcessor) processorIter.next();
            double[][][] results = currentProcessor.deriveOutput(arrivalRates);
            SignalAccess signalInfo;
            int iStoreIdx;
            // now copy the signals to the stored results
            ArrayList signalList = (ArrayList)processorSignals.get(currentProcessor);
            // The column count comes from the processor's result array. signalList needs an entry
            // for each column, and results must cover iTotalClusters × iTotalClass.
            for (int iSigIndex = 0; iSigIndex < results[0][0].length; iSigIndex++){
                signalInfo = (SignalAccess)signalList.get(iSigIndex);
                iStoreIdx = signalInfo.getOutputIndex();
                for (int iTier=0;iTier<iTotalClusters;iTier++){
                    for (int iClass=0;iClass<iTotalClass;iClass++){
                        storedResults[iTier][iClass][iStoreIdx] = results[iTier][iClass][iSigIndex];  
                    }
                }  
            }
        }
        // Returns the field itself, so the next call overwrites what the caller holds.
        return storedResults;
    }

    /**
     * Returns the result at the given index of the storedResults map.
     * @param iTier
     * @param iServiceClass
     * @param iSignalIndex
     * @return double
     */
    public double getStoredResult(int iTier, int iServiceClass, int iSignalIndex){
        return storedResults[iTier][iServiceClass][iSignalIndex];
    }
    
    public ApplicationOutputDescriptor getApplicationOutputDescriptor(){
        return applicationOutputs;
    }

    /**
     * Notify all processors about the healthy amount of servers
     * @param servers
     * @throws WorkloadModelException
     */
    public void updateModelServers(int[] servers) throws WorkloadModelException {
        // Every processor receives the same array.
        Iterator processorIter = processorList.iterator();
        while (processorIter.hasNext()) {
            WorkLoadModelProcessor generalProcessor = (WorkLoadModelProcessor) processorIter.next();
            generalProcessor.updateModelServers(servers);
        }
    } 

    /**
     * Trains each processor, then saves its per-tier parameters. Tiers with null properties are
     * skipped.
     */
    public void trainOnline(TimeStampedValueSet sample) throws WorkloadModelException {
        Iterator processorIter = processorList.iterator();
        while (processorIter.hasNext()) {
            WorkLoadModelProcessor generalProcessor = (WorkLoadModelProcessor) processorIter.next();
            generalProcessor.trainOnline(sample);
            ProcessorInfo[] piTiers = generalProcessor.storeProcessorParameters();
            // Save the values:
            for (int iTier=0; iTier<piTiers.length; iTier++) {
                Properties tierProps = (Properties) piTiers[iTier].getProperties();
                try {
                    if (tierProps != null) {
                        dcmuc.storeProcessorInfoProperties(piTiers[iTier]);
                    }
                } catch (KanahaApplicationException kae) {
                    log.info(kae.getLogString());
                    // A DataCenterException is only logged and the remaining tiers are still
                    // stored. Any other application exception aborts training.
                    if (!(kae instanceof DataCenterException)) {
                        throw new WorkloadModelException(ErrorCode.unexpectedWorkLoadModelException, kae);
                    }
                }
            }
        }
    } 

    /**
     * Encapsulates the access to the location of stored output data
     */
    private class SignalAccess{
        private int iOutputIndex;
        private int iClusterAggregation;
        private int iServerAggregation;

        public SignalAccess(int newOutputIndex, int newClusterAggregate, int newServerAggregate){
            iOutputIndex = newOutputIndex;
            iClusterAggregation = newClusterAggregate;
            iServerAggregation = newServerAggregate;
        }

        public int getOutputIndex(){
            return iOutputIndex;
        }
        public int getClusterAggregation(){
            return iClusterAggregation;
        }
        public int getServerAggregation(){
            return iServerAggregation;
        }
    }

}
