package com.quasavio.kanaha.controller.appcontroller.workloadmodel.processor;

import java.util.Date;

/**
 *  Class: HistoryRecord
 *
 *  This class is an individual observation from the application.  This
 *  class stores the time stamp of the observation, the number of servers when the
 *  observation was made and the arrival rate for the class.
 *  The rest of the data is subscription data with the index defined from the output
 *  or core signal list generated when the subscribe was called.
 *  
 */
public class HistoryRecord
{    
	public static final String IBM_COPYRIGHT =  ""+
			"Licensed Materials - Property of IBM\n"+
			"5724-F75\n"+
			"(C) Copyright IBM Corp.  2003\n"+
			"All Rights Reserved\n"+
			"US Government Users Restricted Rights -Use, duplication or \n"+
			"disclosure restricted by GSA ADP Schedule Contract with IBM Corp."+
			"";

	// storedValues[iClass][i] is the value for the ith subscribed signal
	private double[][] storedValues;
	private double[][] coreValues;
	private double[] arrivalRate;
	private Date recordDate;
	private int totalWorkLoadClasses;
	private int totalSignals;
	private int totalCoreSignals;
	private int numberServers;
	
	/**
	 * Array sizes are fixed here. Signal and core indices must stay below the counts given, which
	 * trainOnline takes from the list sizes at record time.
	 */
	public HistoryRecord( int numberOfWLClass, int numberOfSignals, int numberCoreSignals, Date newDate )
	{
		totalWorkLoadClasses = numberOfWLClass;
		totalSignals = numberOfSignals;
		totalCoreSignals = numberCoreSignals;
		// Store time in recordDate variable.
		recordDate = newDate;
		// Create arrays sized by class and signal counts.
		storedValues = new double[totalWorkLoadClasses][totalSignals];
		coreValues = new double[totalWorkLoadClasses][totalCoreSignals];
		arrivalRate = new double[totalWorkLoadClasses];
		
		// Defaults to one server, so per-server rates have a nonzero divisor until setServerCount
		// is called.
		numberServers = 1;
	}
	
	
	//  Collect HistoryData for particular signal index.
	public void setHistoryData(int iClass, int iSignalIndex, double newValue)
	{
		storedValues[iClass][iSignalIndex] = newValue;
	}
	public double getHistoryData(int iClass, int iSignalIndex)
	{
		return storedValues[iClass][iSignalIndex];
	}
	public int getServersCount()
	{
		return numberServers;
	}
	//  Collect core data for particular signal index.
	public void setCoreData(int iClass, int iSignalIndex, double newValue)
	{
		coreValues[iClass][iSignalIndex] = newValue;
	}
	public double getCoreData(int iClass, int iSignalIndex)
	{
		return coreValues[iClass][iSignalIndex];
	}
	public void setArrivalRate(int iClass, double newValue)
	{
		arrivalRate[iClass] = newValue;
	}
	public double getArrivalRate(int iClass)
	{
		return arrivalRate[iClass];
	}
	public double getNormalizedArrivalRate(int iClass)
	{
		// Double division. For example, a rate of 30 on 4 servers gives 7.5.
		return arrivalRate[iClass] / numberServers;
	}

	/**
	 * No range check is made here. trainOnline passes only counts of at least 1.
	 */
	public void setServerCount(int iNumberServers)
	{
		numberServers = iNumberServers;
	}

}
