/*
 * Predicts one output signal per tier and workload class as scale times arrival rate plus
 * constant, clamped to configured bounds. configureProcessor must run before subscribeOutput,
 * because the base configuration clears all subscriptions and sizes the per-tier arrays. The
 * inherited trainOnline records history and then calls updateModel, which refits slope and
 * constant by least squares once two or more records exist. deriveOutput then evaluates the
 * current coefficients for new arrival rates.
 */
package com.quasavio.kanaha.controller.appcontroller.workloadmodel.processor;

import com.quasavio.kanaha.controller.appcontroller.workloadmodel.WorkloadModelException;
import com.quasavio.kanaha.datacentermodel.SignalType;

import java.util.HashMap;
import java.util.Iterator;

/**
 *  Class: LinearTransformProcessor
 *
 *  The signal is output as arrival rate * scale + constant, clamped to the
 *  configured minimum and maximum.  The constant defaults to zero.
 *  
 */

public class LinearTransformProcessor extends AbstractProcessor {

	public static final String IBM_COPYRIGHT = ""
			+ "Licensed Materials - Property of IBM\n"
			+ "5724-F75\n"
			+ "(C) Copyright IBM Corp.  2003\n"
			+ "All Rights Reserved\n"
			+ "US Government Users Restricted Rights -Use, duplication or \n"
			+ "disclosure restricted by GSA ADP Schedule Contract with IBM Corp."
			+ "";

	/**
	 * Each array is indexed [tier][class]; valAx and valB start from configuration and are
	 * overwritten by setSlope and setConstant during training.
	 */
	private double[][] valAx = null; // Stores multiplier for class.
	private double[][] valB = null;  // Stores constant for class.
	private double[][] minVal = null;  // Stores minimum value for class.
	private double[][] maxVal = null;  // Stores maximum value for class.
	
	/**
	 * Passed to the base configureProcessor, which caps each tier's history at ten records; this
	 * private field hides the inherited one.
	 */
	private int maxHistorySize = 10;

	public static final int LINEAR_RESULT = 0;
	/**
	 * Exclusive upper bound given to subscribeOutputCheckIndex, so LINEAR_RESULT (0) is the only
	 * output index accepted.
	 */
	public static final int NEXT_RESULT_INDEX = 1;
	public static final double DEFAULT_LINEAR_SCALE = 0.09286;
	public static final double DEFAULT_LINEAR_CONSTANT =0.0;
	public static final double DEFAULT_LINEAR_MIN = 0.0;
	public static final double DEFAULT_LINEAR_MAX = 1.0;
	
	/*
	 * (non-Javadoc)
	 * @see com.quasavio.kanaha.controller.appcontroller.workloadmodel.processor.AbstractProcessor#configureProcessor(int, int, java.util.HashMap[])
	 */
	public void configureProcessor(int iProcessorId, int totalServiceClass,
			HashMap[] configProps) {

		// Clears earlier subscriptions and sets totalTiers, which sizes the arrays below.
		super.configureProcessor(iProcessorId, totalServiceClass, configProps, 
								 maxHistorySize);

		valAx = new double[totalTiers][totalServiceClass];
		valB = new double[totalTiers][totalServiceClass];
		minVal = new double[totalTiers][totalServiceClass];
		maxVal = new double[totalTiers][totalServiceClass];
	
		for (int iTier = 0; iTier < totalTiers; iTier++) {

			for (int iClass = 0; iClass < totalServiceClass; iClass++) {

				// Enable use of different linear transform for each tier and
				// class.
				valAx[iTier][iClass] = getClusterProperty (configProps[iTier], iClass, "linear_scale", DEFAULT_LINEAR_SCALE);
				// A missing property falls back to its default, and getClusterProperty writes that
				// default back into the tier's Properties.
				valB[iTier][iClass] = getClusterProperty (configProps[iTier], iClass, "linear_constant", DEFAULT_LINEAR_CONSTANT);
				minVal[iTier][iClass] = getClusterProperty (configProps[iTier], iClass, "linear_min", DEFAULT_LINEAR_MIN );
				maxVal[iTier][iClass] = getClusterProperty (configProps[iTier], iClass, "linear_max", DEFAULT_LINEAR_MAX );
				
			}
		}

	}
	
	public void subscribeOutput(int outputIndex, SignalType trainingSignal)
			throws WorkloadModelException {

		// Any outputIndex of 1 or more throws, since 1 <= outputIndex fails the range check.
		super.subscribeOutputCheckIndex(outputIndex, trainingSignal, NEXT_RESULT_INDEX );

	}

	public double[][][] deriveOutput(double[] arrivalRates)
			throws WorkloadModelException {
		// The base method throws when nothing is subscribed or arrivalRates.length differs from
		// the class count, otherwise it returns a zero-filled [tiers][classes][subscriptions]
		// array.
		double[][][] output = super.deriveOutput(arrivalRates);

		if (output == null)
			return null;
		
		int iLinearResult = -1;
		// Position of the LINEAR_RESULT subscription in subscribedList, used as the third index of
		// output.
		iLinearResult = findSignalIndex(LINEAR_RESULT );
		
		OutputSignal outSign;
		
		for (Iterator subscribeIter = subscribedList.iterator(); subscribeIter.hasNext();) {
			subscribeIter = subscribedList.iterator();

			int iSigIndex = 0;
			while (subscribeIter.hasNext() ) {
				outSign = (OutputSignal) subscribeIter.next();
				
				iSigIndex = outSign.getOutputIndex ();
				if( iSigIndex == LINEAR_RESULT ) {
					for (int iTier = 0; iTier < totalTiers; iTier++) {
						for (int iClass = 0; iClass < arrivalRates.length; iClass++ ) {
							// Example: scale 0.1, rate 20, tier 0 (ratio 1.0), constant 0 gives
							// 2.0, which clamps to the default maximum 1.0. For later tiers the
							// ratio is the product of outputRatio over the tiers before.
							output[iTier][iClass][iLinearResult] = valAx[iTier][iClass]
									* arrivalRates[iClass]
													* getTierArrivalRatio(iTier)
									+ valB[iTier][iClass];
							
							if(minVal[iTier][iClass] != Double.NaN && 
									output[iTier][iClass][iLinearResult] < minVal[iTier][iClass] ) {
								output[iTier][iClass][iLinearResult] = minVal[iTier][iClass];
							}
							if(maxVal[iTier][iClass] != Double.NaN && 
									output[iTier][iClass][iLinearResult] > maxVal[iTier][iClass] ) {
								output[iTier][iClass][iLinearResult] = maxVal[iTier][iClass];
							}
						}
					}
				}
			}
		}
		
		return output;
	}

	public void updateModel() throws WorkloadModelException {

		// N comes from tier 0's history and is used for every tier; with fewer than two records
		// the configured coefficients stay in place.
		double count = histories[0].size();
		
		//can't regress on one
		if(count < 2.0)
			return;
		
		// variables required to compute linear regression
		// where y = mx + b
		// m = ( N * sumofXY - ( sumofX * sumofY ) ) / ( N * sumofXSquared -
		// sumofX * sumofX )
		// b = ( sumof Y - ( m * sumofX ) ) / N
		double sumX = 0.0;
		double sumY = 0.0;
		double sumXY = 0.0;
		double sumXSquared = 0.0;

		double slope = 0.0;
		double constant = 0.0;
		
		double arrRate;
		double yAxis;

		for (int iTier = 0; iTier < totalTiers; iTier++) {

			for (int iClass = 0; iClass < totalWorkLoadClasses; iClass++) {
				for (int iSignal = 0; iSignal < subscribedList.size(); iSignal++) {
					sumX = 0.0;
					sumY = 0.0;
					sumXY = 0.0;
					sumXSquared = 0.0;
					HistoryRecord hr;
					for (int iHistory = 0; iHistory < histories[iTier].size(); iHistory++) {

						hr = (HistoryRecord) histories[iTier].get(iHistory);

						arrRate = hr.getArrivalRate(iClass);
						// x is the recorded arrival rate and y the subscribed signal value at
						// position iSignal.
						yAxis = hr.getHistoryData(iClass, iSignal);

						sumX += arrRate;
						sumY += yAxis;

						sumXY += (arrRate * yAxis);
						sumXSquared += (arrRate * arrRate);

					}

					// Determine slope.
					if (sumX != 0 && ( count * sumXSquared ) != ( sumX * sumX ) ) { 
						// Example with records (1,2) and (3,4): N=2, sumX=4, sumY=6, sumXY=14,
						// sumXSquared=10, slope=(28-24)/(20-16)=1, constant=(6-4)/2=1. When the
						// guard fails, the previous coefficients are kept.
						slope = (( count * sumXY) - ( sumX * sumY ))
										/ ( ( count * sumXSquared ) - ( sumX * sumX) );
						constant = (sumY - ( slope * sumX )) / count;
						// Coefficients are keyed by tier and class only, so with several
						// subscribed signals the last fitted signal's values remain.
						setSlope(iTier,iClass, slope);
						setConstant(iTier,iClass, constant);
					}
				} // end subscription signal loop
			} // end workload class loop
		} // end tier loop


	}

	/**
	 * Returns the template id stored by configureProcessor; subscribeOutputCheckIndex puts it in
	 * its error message.
	 */
	public String getStrId() {
		return String.valueOf(procTemplateId);
	}

	/**
	 * Called by updateModel; the next deriveOutput uses the new value in place of the configured
	 * linear_scale.
	 */
	public void setSlope(int tier, int serviceClass, double slope)
	{
		valAx[tier][serviceClass] = slope;
	}
	public void setConstant(int tier, int serviceClass, double constant)
	{
		valB[tier][serviceClass] = constant;
	}
}
