package com.quasavio.kanaha.controller.appcontroller.workloadmodel.processor;

import com.quasavio.kanaha.controller.appcontroller.workloadmodel.WorkloadModelException;
import com.quasavio.kanaha.datacentermodel.ProcessorInfo;
import com.quasavio.kanaha.datacentermodel.SignalType;
import com.quasavio.kanaha.util.TimeStampedValue;
import com.quasavio.kanaha.util.TimeStampedValueSet;
import com.quasavio.kanaha.util.exception.ErrorCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 *  Class: AbstractProcessor
 * 
 *  AbstractProcessor implements basic functions for accessing history data.  It
 *  also implements default functions for getting and setting of
 *  core signals. AbstractProcessor supports receiving core signals like
 *  arrival rate and number of servers in the cluster.  AbstractProcessor
 *  supports multiple middleware tiers.  The history is kept per tier as an
 *  ArrayList of HistoryRecord elements, bounded by maxHistorySize.
 * 
 *  Subclass:
 * 
 *  This class is an abstract class.  A subclass must implement updateModel(),
 *  which is called after new history data has been recorded to update the
 *  model parameters, and may override deriveOutput().
 *
 *  Warnings:
 *   The implementation of AbstractProcessor is not synchronized.  Subclasses
 *   that use threads must synchronize them with the deriveOutput and
 *   updateModel calls.
 *
 */
public abstract class AbstractProcessor implements WorkLoadModelProcessor {

	public static final String IBM_COPYRIGHT = ""
			+ "Licensed Materials - Property of IBM\n"
			+ "5724-F75\n"
			+ "(C) Copyright IBM Corp.  2003\n"
			+ "All Rights Reserved\n"
			+ "US Government Users Restricted Rights -Use, duplication or \n"
			+ "disclosure restricted by GSA ADP Schedule Contract with IBM Corp."
			+ "";
	static Logger log = Logger.getLogger(AbstractProcessor.class.getName());
	protected ArrayList subscribedList = new ArrayList();
	protected ArrayList coreSignalList = new ArrayList(); // List of core data subscribed
                                                 // from TimeStampedValueSet
	protected int totalTiers = 0;
	protected int totalWorkLoadClasses = 0;
	protected int[] clusterIdMap = null;

	protected ArrayList[] histories = null;
	
	protected int maxHistorySize = 0; // Maximum number of recorded history of observations
							// per tier.
	private double[] outputRatio = null;

	protected int processorId = 0;
	protected int[] processorInfoId = null;
	protected int procTemplateId = 0;
	
	
	public abstract void updateModel() throws WorkloadModelException;
	public abstract void subscribeOutput(int outputIndex, SignalType trainingSignal)
			throws WorkloadModelException;
	public abstract void configureProcessor(int iprocTemplateId,
			int totalServiceClass, HashMap[] configProps);
	public abstract String getStrId();

	/*
	 * 	(non-Javadoc)
	 * @see com.quasavio.kanaha.controller.appcontroller.workloadmodel.processor.WorkLoadModelProcessor#storeProcessorParameters()
	 */
    public ProcessorInfo[] storeProcessorParameters() {
    	// Builds one ProcessorInfo per tier from the ids read in configureProcessor, so
    	// configureProcessor must have run first. Each entry gets its own empty Properties set.
    	ProcessorInfo[] piTiers = new ProcessorInfo[totalTiers];
    
    	for(int iTier = 0; iTier < totalTiers; iTier++) {
    		piTiers[iTier] = new ProcessorInfo(processorInfoId[iTier], processorId
                    , clusterIdMap[iTier]);
			piTiers[iTier].setProperties(new Properties());
    	}
    	
    	return(piTiers);
    }
    
    
	public void configureProcessor(int iprocTemplateId,
			int totalServiceClass, HashMap[] configProps, int newMaxHistorySize) {

		// Reconfiguring drops all subscriptions and core signals and replaces the histories below,
		// so subscribeOutput must be called again after this.
		subscribedList.clear();
		coreSignalList.clear();

        procTemplateId = iprocTemplateId;
		totalWorkLoadClasses = totalServiceClass;
		totalTiers = configProps.length;
		clusterIdMap = new int[totalTiers];
        outputRatio = new double[totalTiers];
        processorInfoId = new int[totalTiers];
        
        // The processor id is read only from the first tier's class 0 properties. A missing value
        // becomes -1 and is written back into that property set.
        processorId = (int) getClusterProperty (configProps[0], 0, "processor_id", -1);
		for (int iTier = 0; iTier < totalTiers; iTier++) {
            processorInfoId[iTier] = (int) getClusterProperty (configProps[iTier], 0, "processor_info_id", -1);
			clusterIdMap[iTier] = (int) getClusterProperty (configProps[iTier], 0, "cluster_id", -1);
			outputRatio[iTier] = getClusterProperty(configProps[iTier], 0, "outputRatio", 1.0);

			// outputRatio is made cumulative, so outputRatio[i] is the product of the ratios of
			// tiers 0..i. For example, ratios 0.5 and 0.4 become 0.5 and 0.2.
			if(iTier > 0) {
				outputRatio[iTier] *= outputRatio[iTier-1];
			}
		}


//now set up appropriate history size for moving back.
		maxHistorySize = newMaxHistorySize;

		histories = new ArrayList[totalTiers];
		for (int iTier = 0; iTier < totalTiers; iTier++) {
			histories[iTier] = new ArrayList(newMaxHistorySize);
		}

	}

	public void subscribeOutputCheckIndex(int outputIndex,
			SignalType trainingSignal, int nextIndex) throws WorkloadModelException {

		// Make sure the next index is in range.
		if( nextIndex <= outputIndex ) {
			// outputIndex must be below nextIndex, the first index the subclass does not produce.
			throw new WorkloadModelException(ErrorCode.wlmInvalidConfiguration,
				"Subscribed index " + outputIndex + " not valid for processor id " + getStrId() );
		}

		// Remove the signal from the core signals if it is there.
			for(int iIdx = 0; iIdx < coreSignalList.size(); iIdx++ ) {
				SignalType signalType = (SignalType) coreSignalList.get(iIdx);
				if( signalType == trainingSignal) {
					coreSignalList.remove(iIdx);
					break;
				}
			}
		// Duplicates are not checked. Subscribing the same outputIndex twice adds two entries, and
		// findSignalIndex resolves to the first.
		subscribedList.add(new OutputSignal(outputIndex, trainingSignal));
	}
	
	/**
	 * Checks the input and returns a zero-filled array indexed [tier][class][subscription
	 * position] for subclasses to fill. arrivalRates must hold exactly one rate per workload
	 * class.
	 */
	public double[][][] deriveOutput(double[] arrivalRates) throws WorkloadModelException {

		// Throw exception if no subscribed output.
		if( subscribedList.size() == 0 ) {
			throw new WorkloadModelException(ErrorCode.wlmInvalidConfiguration,
				"No signals subscribed from processor." );
		}

		if(arrivalRates.length != totalWorkLoadClasses) {
			throw new WorkloadModelException(ErrorCode.wlmInvalidConfiguration,
				"Current arrival rate " + arrivalRates.length + " expected " + totalWorkLoadClasses);
		}

		double[][][] output = new double[totalTiers][totalWorkLoadClasses][subscribedList.size()];
		return output;

	}

	/**
	 * Adds one record per tier for this sample, holding class 0 only, then calls updateModel once
	 * for all tiers.
	 */
	public void trainOnline(TimeStampedValueSet sample)
			throws WorkloadModelException {

		HistoryRecord histRecord;

		for (int iTier = 0; iTier < totalTiers; iTier++) {

			histRecord = new HistoryRecord(totalWorkLoadClasses, subscribedList.size(), coreSignalList.size(),
					sample.getTimeStamp());

			// Record number of servers for current stored data.
			int serverCount = (int) sample.getClusterValue(clusterIdMap[iTier],
					SignalType.NUMBER_OF_SERVERS).getValue();
			
			// A tier without servers is counted as one server.
			serverCount = serverCount == 0 ? 1 : serverCount; 
			// A count of 0 was mapped to 1 above, so only negative counts reach this. Returning
			// skips the later tiers and updateModel, while earlier tiers keep the record they
			// already added.
			if( serverCount < 1 ) {
				WorkloadModelException wlme = new WorkloadModelException(
						ErrorCode.wlmInvalidConfiguration,
						"Cluster " + clusterIdMap[iTier] + " has only " + serverCount 
						+ " servers which is not at least 1 server");
				log.warn(wlme.getLogString());
				return;
			}

			histRecord.setServerCount(serverCount);

			log
					.debug("Server count for whole tier " + iTier + " is "
							+ serverCount);
			int iClass = 0; // This class actually applies for the entire tier.
							// Internally it is currently one model class per tier.
			double arrvRate;
			TimeStampedValue tsv = sample.getClusterValue(clusterIdMap[iTier], SignalType.ARRIVAL_RATE);
			if( tsv.isAvailable() ) {
				arrvRate = tsv.getValue();
			}
			else {
				// Without a measured rate, tier 0's rate is scaled by the cumulative ratio of the
				// tiers before this one. For example, 100 at tier 0 with ratio 0.5 gives 50 at
				// tier 1.
				arrvRate = getTierArrivalRatio(iTier) * 
					sample.getClusterValue(clusterIdMap[0], SignalType.ARRIVAL_RATE).getValue();
			}
			log.debug("Arrival rate for whole tier " + iTier + " is "
					+ arrvRate);

			histRecord.setArrivalRate(iClass, arrvRate);

			double value = 0.0;
			OutputSignal outSign;
			for (Iterator signalIter = subscribedList.iterator(); signalIter
					.hasNext();) {
				outSign = (OutputSignal) signalIter.next();
				value = sample.getClusterValue(clusterIdMap[iTier], outSign
						.getSignalType()).getValue();
				// Values are stored by position in subscribedList, not by outputIndex.
				// findSignalIndex maps the index to that position.
				histRecord
						.setHistoryData(iClass, findSignalIndex(outSign
								.getOutputIndex()), value);
				log.debug("Signal value for whole tier " + iTier
								+ " with index " + outSign.getOutputIndex()
								+ " is " + value);
			}

			int iCoreCount = 0;
			
			for (Iterator coreSignalIter = coreSignalList.iterator(); coreSignalIter
					.hasNext();) {
				SignalType signalType = (SignalType) coreSignalIter.next();

				value = sample.getClusterValue(clusterIdMap[iTier], signalType)
						.getValue();

				// Core data follows coreSignalList order, which findCoreSignalIndex uses to read
				// it back.
				histRecord.setCoreData(iClass, iCoreCount++, value);
			}

			// Drop the oldest records to make room for the new one.
			while (histories[iTier].size() >= maxHistorySize) {
			    histories[iTier].remove(0);
			}

			// After the add, the tier holds at most maxHistorySize records, oldest first, so index
			// size()-1 is the latest.
			histories[iTier].add(histRecord);
		}

		try {
			updateModel();
		}
		catch( WorkloadModelException wlme ) {
			// Insufficient history is expected until enough samples exist, so it is ignored. Other
			// errors propagate after the records were already stored.
			if(wlme.getErrorCode() == ErrorCode.wlmInsufficientHistory) {
				return;
			}
			throw wlme;
		}
	}

	/**
	 * Returns the position of the first subscription with this output index, or -1 when none
	 * matches.
	 */
	protected int findSignalIndex(int iOutputIndex) {
		int iFoundIndex = -1;

		OutputSignal outSign;
		int iPosition = 0;
		for (Iterator signalIter = subscribedList.iterator(); signalIter
				.hasNext();) {
			outSign = (OutputSignal) signalIter.next();
			if (outSign.getOutputIndex() == iOutputIndex) {
				iFoundIndex = iPosition;
				break;
			}
			iPosition++;
		}

		return iFoundIndex;
	}

	protected int findCoreSignalIndex(SignalType signalType) {
		int coreIndex = -1;
		for (Iterator coreIter = coreSignalList.iterator(); coreIter
				.hasNext();) {
			// The counter is bumped before the compare, so a match at position k returns k. With
			// no match the last position is returned, and -1 only for an empty list.
			coreIndex++;
			SignalType coreSignal = (SignalType) coreIter.next();
			if (coreSignal == signalType) {
				break;
			}
		}
		
		return coreIndex;
	}

	// This function returns the average arrival rate of all
	// history records stored for the tier and class.
	// 0 is returned if there are no history records.
	protected double getAverageArrivalRate(int iTier, int iClass) {
		double avgResult = 0.0;

		if (histories[iTier].size() != 0) {
			HistoryRecord hrecord;
			for (Iterator histIter = histories[iTier].iterator(); histIter
					.hasNext();) {
				hrecord = (HistoryRecord) histIter.next();
				avgResult += hrecord.getArrivalRate(iClass);
			}

			// Divides by the record count. For example, rates 10, 20 and 30 give 20.
			avgResult /= histories[iTier].size();
		}

		return avgResult;
	}

	// This function returns the average per-server arrival rate of all
	// history records stored for the tier and class.
	// 0 is returned if there are no history records.
	protected double getNormalizedAverageArrivalRate(int iTier, int iClass) {
		double avgResult = 0.0;

		if (histories[iTier].size() != 0) {
			HistoryRecord hrecord;
			for (Iterator histIter = histories[iTier].iterator(); histIter
					.hasNext();) {
				hrecord = (HistoryRecord) histIter.next();
				// Each record's rate is divided by its own server count. For example, 40 on 4
				// servers and 30 on 2 servers average (10 + 15) / 2 = 12.5.
				avgResult += hrecord.getArrivalRate(iClass)
						/ hrecord.getServersCount();
			}

			avgResult /= histories[iTier].size();
		}

		return avgResult;
	}

	// This function returns the maximum arrival rate of all
	// history records stored for the tier and class.
	// 0 is returned if there are no history records.
	protected double getMaximumArrivalRate(int iTier, int iClass) {
		// Starting at 0 means the result is 0 also when no recorded rate is positive.
		double maxResult = 0.0;

		if (histories[iTier].size() != 0) {
			double tempValue;
			HistoryRecord hrecord;
			for (Iterator histIter = histories[iTier].iterator(); histIter
					.hasNext();) {
				hrecord = (HistoryRecord) histIter.next();
				tempValue = hrecord.getArrivalRate(iClass);
				if (tempValue > maxResult)
					maxResult = tempValue;
			}
		}

		return maxResult;
	}

	// This function returns the maximum per-server arrival rate of all
	// history records stored for the tier and class.
	// 0 is returned if there are no history records.
	protected double getNormalizedMaximumArrivalRate(int iTier, int iClass) {
		double maxResult = 0.0;

		if (histories[iTier].size() != 0) {
			HistoryRecord hrecord;
			double tempValue;
			for (Iterator histIter = histories[iTier].iterator(); histIter
					.hasNext();) {
				hrecord = (HistoryRecord) histIter.next();
				tempValue = hrecord.getArrivalRate(iClass)
						/ hrecord.getServersCount();
				if (tempValue > maxResult)
					maxResult = tempValue;
			}
		}

		return maxResult;
	}

	// This function returns the arrival rate of the latest
	// history record stored for the tier and class.
	// 0 is returned if there are no history records.
	protected double getLatestArrivalRate(int iTier, int iClass) {
		double lastResult = 0.0;

		if (histories[iTier].size() != 0) {
			HistoryRecord hrecord = (HistoryRecord) histories[iTier]
					.get(histories[iTier].size() - 1);

			lastResult = hrecord.getArrivalRate(iClass);
		}

		return lastResult;
	}

	// This function returns the per-server arrival rate of the latest
	// history record stored for the tier and class.
	// 0 is returned if there are no history records.
	protected double getNormalizedLatestArrivalRate(int iTier, int iClass) {
		double lastResult = 0.0;

		if (histories[iTier].size() != 0) {
			HistoryRecord hrecord = (HistoryRecord) histories[iTier]
					.get(histories[iTier].size() - 1);

			lastResult = hrecord.getArrivalRate(iClass)
					/ hrecord.getServersCount();
		}

		return lastResult;
	}

	protected double getHistoryDataValue(ArrayList[] hist, int iSignalIndex,
			int iHistory, int iTier, int iClass, SignalType signType) {
		double outputValue = 0.0;

		// An index of -1 selects core data, looked up by signal type in coreSignalList.
		if (iSignalIndex != -1)
			outputValue = ((HistoryRecord) hist[iTier].get(iHistory))
					.getHistoryData(iClass, iSignalIndex);
		else
			outputValue = ((HistoryRecord) hist[iTier].get(iHistory))
				.getCoreData(iClass, findCoreSignalIndex(signType));

		return outputValue;
	}

	public void updateModelServers(int[] servers)
			throws WorkloadModelException {

		// Only validates the tier count; no server data is kept.
		if (servers.length != totalTiers) {
			throw new WorkloadModelException(
					ErrorCode.wlmInvalidInputValues,
					new IllegalArgumentException(
							"updateModelServers expects " + totalTiers + " clusters but gets "
							+ servers.length + " servers."));
		}

		// Nothing to do
		return;
	}

	/**
	 * The map must hold a Properties entry under the Integer key iClass. Missing or empty values
	 * are written back as the default's string. Unparsable values fall back to the default without
	 * a write-back.
	 */
	protected double getClusterProperty(HashMap hashSet, int iClass, String propertyName, double defaultValue) {

		double resultValue = defaultValue;
		Properties propSet = (Properties) hashSet.get(new Integer(iClass));
		String strValue = propSet.getProperty(propertyName);
		if( strValue != null && strValue.length() != 0 ) {
			try {
				resultValue = Double.parseDouble(strValue);
			}
			catch(NumberFormatException nfe) {
				log.warn("WLM Cannot interpret " + propertyName + " with value " 
						+ strValue + ".  Using Default WLM values");
				resultValue = defaultValue;
			}
		}
		else {
			log.warn("WLM Processor property '" + propertyName + "' is missing.  Using Default WLM value " 
					+ defaultValue);
			resultValue = defaultValue;
			//Need to perform a put operation here so that new property will be saved into database.
			propSet.setProperty(propertyName,Double.toString(defaultValue));
		}
		return resultValue;
	}

	// OutputSignal
	//
	// Stores pointers to the index of the location of the signal in the output
	// matrix and the SignalType.
	protected class OutputSignal {
		/**
		 * outputIndex is the slot in the subclass's result layout. The position in subscribedList
		 * is the third index of the output array.
		 */
		private int outputIndex; // index into output location

		private SignalType signalType; // Model Signal Type iden

		public OutputSignal(int outputIndex, SignalType signalType) {
			setOutputIndex(outputIndex);
			setSignalType(signalType);
		}

		public void setOutputIndex(int outputIndex) {
			this.outputIndex = outputIndex;
		}

		public int getOutputIndex() {
			return outputIndex;
		}

		public void setSignalType(SignalType signalType) {
			this.signalType = signalType;
		}

		public SignalType getSignalType() {
			return signalType;
		}
	}
	
	// The arrival ratio is related to the last tier.
	protected double getTierArrivalRatio(int iTier) {
		if( iTier == 0 ) {
			return 1.0;
		}
		// outputRatio[iTier-1] is the cumulative product of the ratios of all earlier tiers.
		return outputRatio[iTier-1];
	}
}
