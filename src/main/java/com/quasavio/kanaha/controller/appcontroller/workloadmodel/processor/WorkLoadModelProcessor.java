package com.quasavio.kanaha.controller.appcontroller.workloadmodel.processor;

import com.quasavio.kanaha.controller.appcontroller.workloadmodel.WorkloadModelException;
import com.quasavio.kanaha.datacentermodel.ProcessorInfo;
import com.quasavio.kanaha.datacentermodel.SignalType;
import com.quasavio.kanaha.util.TimeStampedValueSet;

import java.util.HashMap;

/**
 * WorkLoadModelProcessor provides interface for invoking 
 * some component in the workload modeling loop.
 */
public interface WorkLoadModelProcessor {
	/**
	 * A field declared in an interface is implicitly public, static and final. Every implementing
	 * class therefore inherits this constant. A class that declares its own field with the same
	 * name hides this one rather than replacing it, and callers then see whichever field their
	 * reference type selects.
	 */
	String IBM_COPYRIGHT =
		  "Licensed Materials - Property of Acme Works\n"
		+ "5724-F75\n"
		+ "(C) Copyright Acme Works  2003\n"
		+ "All Rights Reserved\n"
		+ "US Government Users Restricted Rights -"
		+ "Use, duplication or \ndisclosure restricted by GSA ADP Schedule "
		+ "Contract with Acme Works";
	   
	/**
	 * Specify configuration parameters for the given WorkLoadModelProcessor.
	 * @param clusterId int: cluster id
	 * @param index int: processor index
	 * @param parameterSettings HashMap[]: parameter settings for the processor
	 * 
	 */
	void configureProcessor(int clusterId,int index, HashMap[] parameterSettings);
	
	/**
	 * Subscribe a particular output from the given WorkloadModelProcessor.
	 * @param componentIndex
	 * @param outputType
	 * @throws WorkloadModelException
	 */
	void subscribeOutput(int componentIndex,SignalType outputType) throws WorkloadModelException;
	
	/**
	 * Derive output from inputs.
	 * @param inputValues double[]: input values
	 * @return double[][][]: outputs
	 * @throws WorkloadModelException
	 */
	double[][][] deriveOutput(double[] inputValues) throws WorkloadModelException;
	
	/**
	 * Update the servers known to the WorkLoadModelProcessor.
	 * @param ids int[]: server ids
	 * @throws WorkloadModelException
	 */
	void updateModelServers(int[] ids) throws WorkloadModelException;
	
    /**
     * WorkloadModelProcessor must saves its parameters periodically to DCM if its parameters has been changed.
     * It is assumed that it remembers its previous states when compare with its current states.
     * @throws WorkloadModelException
     */
    void updateModel() throws WorkloadModelException;
	
	/**
	 * Learn from an online sample.
	 * @param signal  TimeStampedValueSet: an online sample to learn from
	 * @throws WorkloadModelException
	 */
	void trainOnline(TimeStampedValueSet signal) throws WorkloadModelException;
	
	/**
	 * Get a unique String ID for this WorkLoadModelProcessor; 
	 * used by other WorkLoadModelProcessors to refer to this processor. 
	 * @return String: WorkLoadModelProcessor String ID
	 */
	String getStrId();
	
	/**
	 * @return ProcessorInfo[]: parameters of this processor 
	 */
	ProcessorInfo[] storeProcessorParameters();
}
