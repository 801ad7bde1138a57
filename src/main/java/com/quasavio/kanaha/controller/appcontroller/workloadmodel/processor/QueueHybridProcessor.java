package com.quasavio.kanaha.controller.appcontroller.workloadmodel.processor;

import com.quasavio.kanaha.controller.appcontroller.workloadmodel.WorkloadModelException;
import com.quasavio.kanaha.datacentermodel.ProcessorInfo;
import com.quasavio.kanaha.datacentermodel.SignalType;
import com.quasavio.kanaha.util.exception.ErrorCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Models each tier and class as a linear fit of CPU utilization against the normalized arrival
 * rate, widened by a prediction-interval margin. Response time comes from the queueing form U / (x
 * (1 - U)). The critical arrival rate is the rate at which that predicted response time reaches
 * slaMaxResponseTime.
 */
public class QueueHybridProcessor extends AbstractProcessor
{
	static Logger log = Logger.getLogger(QueueHybridProcessor.class.getName());
	
	/* the result index that this processor can provide */
	public static int UTILIZATION_RESULT = 0;
	public static int RESPONSE_TIME_RESULT = 1;
	public static int CRITICAL_UTILIZATION_RESULT = 2;
	public static int CRITICAL_RESPONSE_RESULT = 3;
	public static int CRITICAL_ARRIVAL_RESULT = 4;
	/**
	 * Count of the result indices above, passed as the bound when checking subscriptions.
	 */
	public static int NEXT_RESULT_INDEX = 5;
	
	/* the maximum desired utilization specified in SLA, defined as ratio (0% ~ 100%) */
	private static final double	DEFAULT_SLA_MAX_CPU	= 0.95d;
	
	/* the maximum desired response time as specified in SLA, in seconds */
	private static final double	DEFAULT_SLA_MAX_RESPONSE_TIME	= 0.167d;
	
	/* the default outlier limit */
	private static final double DEFAULT_OUTLIER_LIMIT = 0.05d;
	
	/* the maximum history record to be accepted */
	private static final int MAX_HISTORY = 50;
	
	/* the minimum data point to be accepted before training */
	private static final int MIN_HISTORY_FOR_TRAINING = 10;
	/**
	 * The maximum desired utilization specified in SLA, defined as ratio (0% ~ 100%)
	 */
	private double slaMaxCPU = DEFAULT_SLA_MAX_CPU;

	/**
	 * The maximum desired response time as specified in SLA, in seconds
	 */
	private double slaMaxResponseTime = DEFAULT_SLA_MAX_RESPONSE_TIME;
	
	/**
	 * The outlier limit
	 */
	private double outlierLimit = DEFAULT_OUTLIER_LIMIT;
	
	/**
	 * Minimum utilization to accept a data
	 */
	private static final double MIN_CPU_UTILIZATION = 0.1d;

	/**
	 * Minimal number of data samples to assume a normal distribtion
	 */
	private static final int MIN_COUNT_FOR_NORMAL_DISTRIBUTION = 32;
	
	/**
	 * Minimal percentage of outliers that must pass veto before the new outliers are accepted
	 */
	private static final double MIN_OUTLIER_PASS_RATIO = 0.6d;
	
	/**
	 * Threshold of sigma squared value below which a warning is logged, default to be -0.01
	 */
	private static final double NEGATIVE_SIGMA_SQUARED_THRESHOLD = -0.01d;
	
	/**
	 * Indices into storing the signal type into an array based on Processor-index order.
	 * These are needed to get the history data from the histories variable because the index has changed.
	 */
	private int iUtilIdx						= -1;
	private int iRespIdx						= -1;
	private int iCritUtilIdx					= -1;
	private int iCritRespIdx					= -1;
	private int iCritArvlIdx					= -1;
	private boolean bInitSignalIndex			= false;
	
	/**
	 * The outlier history for each tier
	 */
	private ArrayList[] outlierHistories = null;
	
	/**
	 * Resolved once, on the first updateModel or deriveOutput. Later subscriptions do not change
	 * the indices. An index of -1 means the output is not filled in.
	 */
	private void determineSignalIndex()
	{
		if (!bInitSignalIndex)
		{
			iUtilIdx = findSignalIndex(UTILIZATION_RESULT);
			iRespIdx = findSignalIndex(RESPONSE_TIME_RESULT);
			iCritUtilIdx = findSignalIndex(CRITICAL_UTILIZATION_RESULT);
			iCritRespIdx = findSignalIndex(CRITICAL_RESPONSE_RESULT);
			iCritArvlIdx = findSignalIndex(CRITICAL_ARRIVAL_RESULT);
			bInitSignalIndex = true;
		}
	}
	
	/**
	 * Default service demand 
	 */
	private static final double DEFAULT_CPU_SERVICE_DEMAND = 0.0129d;
	
	/**
	 * CPU utilization floor if arrival rate is 0
	 */
	private static final double DEFAULT_CPU_BASE = 0.0037d;
	
	/**
	 * Default t-alpha-by-two 
	 */
	private static final double DEFAULT_T_ALPHA_BY_TWO = 30d;
	
	/**
	 * sigma value in regression analysis 
	 */
	private static final double DEFAULT_SIGMA = 0.000d;
	
	/**
	 * Sxx value in regression analysis
	 */
	private static final double DEFAULT_SXX = 200.000d;
	
	/**
	 * Syy value in regression analysis
	 */
	private static final double DEFAULT_SYY = 0.033282d;
	
	/**
	 * Service demand obtained for each tier and each service class
	 */
	private double[][] serviceDemand = null;
	
	/**
	 * CPU utilization floor when arrival rate is 0, for each tier and each service class
	 */
	private double[][] cpuBase = null;
	
	/**
	 * Value to calculate the confidence interval using t distribution, for each tier and each service class
	 */
	private double[][] t_alpha_by_two = null;
	
	/**
	 * Sigma value in regression analysis, for each tier and each service class
	 */
	private double[][] sigmaValue = null;
	
	/**
	 * Sxx value in regression analysis, for each tier and each service class
	 */
	private double[][] Sxx = null;
	
	/**
	 * Syy value in regression analysis, for each tier and each service class
	 */
	private double[][] Syy = null;
	
	/**
	 * Number of servers on each tier
	 */
	private int[] numberServers = null;
	
	/**
	 * Default critical arrival rate, 70 tps
	 */
	private static final double	DEFAULT_CRITICAL_ARRIVAL_RATE = 70.0d;
	
	/**
	 * Default critical CPU during critical operation
	 */
	private static final double	DEFAULT_CRITICAL_CPU = 0.95d;
	
	/**
	 * Default critical response time during critical operation
	 */
	private static final double DEFAULT_CRITICAL_RESPONSE_TIME = 0.05d;
	
	/**
	 * Critical arrival rate
	 */
	private double criticalArrivalRate = DEFAULT_CRITICAL_ARRIVAL_RATE;
	
	/**
	 * CPU utilization during critical operation
	 */
	private double criticalCPU = DEFAULT_CRITICAL_CPU;
	
	/**
	 * Response time during critical operation
	 */
	private double criticalResponseTime = DEFAULT_CRITICAL_RESPONSE_TIME;
	
	/**
	 * Number of servers on each tier when we derived the critical values
	 */
	private int[] criticalArrivalServers = null;
	
	/**
	 * Derive the critical values for the given tier and class.
	 * 
	 * Uses the service demand, CPU base, t alpha by two, sigma and sxx of the (tier, class) pair
	 * to compute the critical arrival rate, CPU and response time.
	 * 
	 * For each other tier, using the given criticalArrivalRate, compute the
	 * exponential queue response time and add that to the critical Response Time.
	 * 
	 * @param iTier		the tier index
	 * @param iClass	the service class index
	 */
	private void deriveCriticalValue(int iTier, int iClass)
	{
		// get necessary parameters
		double histCount = histories[iTier].size();
		double avgArrival = getNormalizedAverageArrivalRate(iTier, iClass);
		double lastArrival = getNormalizedLatestArrivalRate(iTier, iClass);
		
		// prediction interval terms at the latest and at the maximum arrival rate
		double rootTerm= Math.sqrt(1d + (1d/histCount) + Math.pow(lastArrival - avgArrival, 2d)/ Sxx[iTier][iClass]);
		log.debug("rootTerm: " + rootTerm);
		double maxArrival = getNormalizedMaximumArrivalRate(iTier, iClass);
		// The margin is evaluated at the largest normalized arrival rate seen, not at the latest
		// one.
		double fixTerm = t_alpha_by_two[iTier][iClass] * sigmaValue[iTier][iClass]
		    * Math.sqrt(1d + (1d/histCount) + Math.pow(maxArrival - avgArrival, 2d)/ Sxx[iTier][iClass]);
		
		// solve a x^2 + b x + c = 0 for the critical arrival rate x
		double valueA = -slaMaxResponseTime * serviceDemand[iTier][iClass];
		// The coefficients come from requiring U / (x (1 - U)) = slaMaxResponseTime with U =
		// cpuBase + fixTerm + serviceDemand * x. Multiplying out gives a = -Rmax*S, b = Rmax*(1 -
		// base - fix) - S and c = -(base + fix).
		double valueB = slaMaxResponseTime * (1.0d - cpuBase[iTier][iClass] - fixTerm) - serviceDemand[iTier][iClass];
		double valueC = -(cpuBase[iTier][iClass] + fixTerm);
		// With a positive service demand, a is negative, so this picks the larger root. With the
		// defaults (S 0.0129, base 0.0037, sigma 0, Rmax 0.167) it gives about 71.2, where U is
		// about 0.922 and U / (x (1 - U)) is about 0.167.
		criticalArrivalRate = (-valueB - Math.sqrt(Math.pow(valueB, 2) - 4 * valueA * valueC)) / (2 * valueA);
		
		if (criticalArrivalRate <= 0)
		{
			log.error("Critical arrivate rate " +  criticalArrivalRate + " is invalid.");
		}
		
		// adjust for CPU and response time
		criticalCPU = cpuBase[iTier][iClass] + serviceDemand[iTier][iClass] * (criticalArrivalRate);
		// fixTerm already holds t times sigma.
		criticalResponseTime = (criticalCPU + fixTerm) / (criticalArrivalRate * (1.0d - criticalCPU - fixTerm));
		// Snapshot of the server counts at derivation time. updateModel compares per-server rates
		// against these counts, not against the current ones.
		criticalArrivalServers = new int[totalTiers];
		System.arraycopy(numberServers, 0, criticalArrivalServers, 0, numberServers.length);
		// Converts the per-server, normalized rate into an overall rate: times the servers on this
		// tier, divided by the tier's arrival ratio. Everything below, and updateModel's stability
		// check, uses this scaled value.
		criticalArrivalRate *= criticalArrivalServers[iTier] / getTierArrivalRatio(iTier);
		
		// Using the overall arrival rate, calcualte other tier response time and sum it up
		//		Response_time_exp = E[S] / (1 - E[S] * Arrival_rate)
		for (int iOtherTier = 0; iOtherTier < totalTiers; iOtherTier++)
		{
			if (iOtherTier != iTier)
			{
				double otherArrivalRate = criticalArrivalRate * getTierArrivalRatio(iOtherTier);
				otherArrivalRate /= numberServers[iOtherTier];
				// 1 / (1/S - x) equals S / (1 - S*x) and stays positive only while the per-server
				// rate is below 1/S. For example, S 0.0129 and x 50 give 1 / (77.52 - 50), about
				// 0.036 s.
				double otherResponseTime = 1d / ((1d / serviceDemand[iOtherTier][iClass]) - otherArrivalRate);
				criticalResponseTime += otherResponseTime;
			}
		}
		log.debug("criticalArrivalRate: " + criticalArrivalRate + ", criticalCPU: " + criticalCPU + " on tier index " + iTier + " and class " + iClass);
		return;
	}

	/**
	 * Get the index of the bottleneck tier based on demand * arrival ratio
	 * 
	 * @return the bottleneck tier index
	 */
	public int getBottleNeckTier()
	{
		int iBottleneckTier = 0;
		double worstDemand = 0d;

		// deduce the worst tier
		for (int iTier = 0; iTier < totalTiers; iTier++)
		{
			for (int iClass = 0; iClass < totalWorkLoadClasses; iClass++)
			{
				double overallDemand = serviceDemand[iTier][iClass] * getTierArrivalRatio(iTier);
				
				// Strict comparison keeps the first tier on ties. If no tier has positive demand,
				// tier 0 is returned.
				if (worstDemand < overallDemand)
				{
					worstDemand = overallDemand;
					iBottleneckTier = iTier;
				}
			}
		}
		
		return iBottleneckTier;
	}

	/**
	 * Derive using current history values the slope (service demand)
	 * and constant (cpuBase).
	 * 
	 *  The slope is the first derivative of the history line.
	 * 
	 * @param histList	the history lists per tier
	 * @param iTier		current tier
	 * @param iClass	current class
	 * @param signType	the signal type [currently only CPU_UTILIZATION is used]
	 * @param bFilterOutlier	filter the out lying point or not
	 * 
	 * @return HistoryCalculations class
	 */
	private HistoryCalculations deriveSlopeAndConstant(ArrayList[] histList, int iTier, int iClass, SignalType signType, boolean bFilterOutlier)
	{
		double olSlope = 0.0d;
		double olConstant = 0.0d;
		double olSumArr = 0.0d;
		double olSumCpu = 0.0d;
		double olSumArrCpu = 0.0d;
		double olSumArrSqr = 0.0d;
		double olSumCpuSqr = 0.0d;

		// the index only advances when the current record is kept
		for (int iHistory=0; iHistory < histList[iTier].size(); )
		{
			HistoryRecord olRecord = (HistoryRecord) histList[iTier].get(iHistory);
			double olArr = olRecord.getNormalizedArrivalRate(iClass);
			double olCpu = getHistoryDataValue(histList, iUtilIdx, iHistory, iTier, iClass, SignalType.CPU_UTILIZATION);
			
			// cap cpu utilization if it exceeds the critical cpu
			if (olCpu > criticalCPU)
				olCpu = criticalCPU;
			
			if (bFilterOutlier)
			{
				double theoreticalResult = serviceDemand[iTier][iClass] * olArr + cpuBase[iTier][iClass];
	
				if (olCpu < MIN_CPU_UTILIZATION)
				{
					// Records below MIN_CPU_UTILIZATION are dropped outright and never kept as
					// outliers. The removal shifts the next record into this index.
					histList[iTier].remove(olRecord);
					continue;
				}
				else if (Math.abs(theoreticalResult - olCpu) > outlierLimit)
				{
					histList[iTier].remove(olRecord);
					log
							.info("Skipping out-lying point for tier " + iTier + ", class " + iClass +
									". theoretical value " + theoreticalResult + ", cpuValue " + olCpu);

					// save off the history into the outlier list.
					// when the outlier list becomes sufficiently large comparing with the regular history list
					// promote the outlier list to the regular history list
					if (outlierHistories[iTier].size() >= MIN_HISTORY_FOR_TRAINING)
						outlierHistories[iTier].remove(0);
					// When the list already holds MIN_HISTORY_FOR_TRAINING records, the oldest is
					// dropped first, so the list keeps at most the latest 10.
					outlierHistories[iTier].add(olRecord);
					continue;
				}
			}

			olSumArr += olArr;
			olSumCpu += olCpu;
			olSumArrCpu += (olArr * olCpu);
			olSumArrSqr += (olArr * olArr);
			olSumCpuSqr += (olCpu * olCpu);
			iHistory++;
		}

		// Counts only the records that survived filtering. Removals are made in the caller's list,
		// so they persist even when this returns null.
		double olSize = histList[iTier].size();
		if (olSize < MIN_HISTORY_FOR_TRAINING)
		{
			log
					.debug("History stored but not trained for tier " + iTier +
							" because total histories " + olSize + " does not meet mininmum requirement " +
							MIN_HISTORY_FOR_TRAINING);
			return null;
		}

		// Zero when there are no arrivals or all arrival rates are equal, which would divide by
		// zero in the least-squares slope.
		if (olSumArr != 0.0d && (olSize * olSumArrSqr - olSumArr * olSumArr) != 0.0d)
		{
			// Least-squares slope. Arrivals 1, 2, 3 with CPU 0.2, 0.3, 0.4 give (3*2.0 - 6*0.9) /
			// (3*14 - 36) = 0.1, and the constant is (0.9 - 0.1*6) / 3 = 0.1.
			olSlope = (olSize * olSumArrCpu - olSumArr * olSumCpu) / (olSize * olSumArrSqr - olSumArr * olSumArr);
	
			// A non-positive slope is only logged, and the fit is still returned and used as the
			// service demand.
			if (olSlope <= 0.0d)
			{
				log
						.error("Training slope " + olSlope +
								" is invalid");
			}
			
			olConstant = (olSumCpu - olSlope * olSumArr) / olSize;
			return new HistoryCalculations(olSumArr, olSumCpu, olSumArrCpu, olSumArrSqr, olSumCpuSqr, olSlope, olConstant);
		}

		return null;
	}

	/**
	 * Update and train the model based on historical records.
	 * 
	 * @see com.quasavio.kanaha.controller.appcontroller.workloadmodel.processor.AbstractProcessor#updateModel()
	 */
	public void updateModel() throws WorkloadModelException
	{
		determineSignalIndex();
		
		double sumArr;
		double sumCPU;
		double sumArrCPU;
		double sumArrSquared;
		double sumCPUSquared;

		int iBottleneckTier = getBottleNeckTier();
		int iBottleneckClass = 0;

		// verify if current arrival rate is greater than maximum allowed arrival rate on the most
		// recently taken snapshop. if so, then discard the history and return
		double histCount = histories[iBottleneckTier].size();
		// Checks only the newest record on the bottleneck tier. If any class exceeds the
		// per-server critical rate, that record is removed and no training happens this round.
		if (histCount > 0)
		{
			HistoryRecord hrec = (HistoryRecord) histories[iBottleneckTier].get((int) histCount - 1);
			double maxTierArrival = getTierArrivalRatio(iBottleneckTier) * criticalArrivalRate;
			for (int iClass = 0; iClass < totalWorkLoadClasses; iClass++)
			{
				// Raw arrival rate per current server, compared with the critical rate per server
				// at the time it was derived. Both server arrays start at 1.
				if ((hrec.getArrivalRate(iClass) / numberServers[iBottleneckTier]) >
					(maxTierArrival / criticalArrivalServers[iBottleneckTier]))
				{
					histories[iBottleneckTier].remove(hrec);
					log
							.info("QueueHybridProcessor is unstable with tier " + iBottleneckTier + ", class " + iClass +
									". Server Arrival rate " + (hrec.getArrivalRate(iClass) / numberServers[iBottleneckTier]) +
									" greater than max arrival rate " + (maxTierArrival / criticalArrivalServers[iBottleneckTier]));
					return;
				}
			}
		}

		// collect all list on each tier
		for (int iTier = 0; iTier < totalTiers; iTier++)
		{
			// verify if it has sufficient data point for reliable trannging
			histCount = histories[iTier].size();
			if (histCount >= MIN_HISTORY_FOR_TRAINING)
			{
				histCount = histories[iTier].size();
				for (int iClass = 0; iClass < totalWorkLoadClasses; iClass++)
				{
					sumArr = sumCPU = sumArrCPU = sumArrSquared = sumCPUSquared = 0.0d;
					double basicSlope = 0d;
					double basicConstant = 0d;

					// get slope and constant while out-lying data points are removed
					// from the history array
					HistoryCalculations basicHistories = deriveSlopeAndConstant(histories, iTier, iClass, SignalType.CPU_UTILIZATION, true);
					boolean bUseOutliers = false;
					 
					// utilize the data from the outlier array
					// if we have more data in the outlier array than the regular history
					// and if enough points pass veto, then they replace the regular history
					// otherwise the oldest half of the outliers is discarded
					int outlierSize = outlierHistories[iTier].size();
					// The outlier list never holds more than MIN_HISTORY_FOR_TRAINING records, and
					// promotion swaps in a fresh list. So this only fires with exactly 10 outliers
					// and fewer than 10 records left in the regular history after filtering.
					if (outlierSize >= MIN_HISTORY_FOR_TRAINING && histories[iTier].size() < outlierSize
							&& histories[iTier].size() < MAX_HISTORY)
					{
						HistoryCalculations histCalc =
							deriveSlopeAndConstant(outlierHistories, iTier, iClass, SignalType.CPU_UTILIZATION, false);

						/* verify if at least 'MIN_OUTLIER_PASS_RATIO' percentage of the data points
						 * pass verification
						 */							
						if (histCalc != null)
						{
							double olMeanSlope = histCalc.getSlope();
							double olConstant = histCalc.getConstant();
							
							if (olMeanSlope > 0.0d)
							{
								Iterator olIter = outlierHistories[iTier].iterator();
								int passCount = 0, failCount = 0;
								while (olIter.hasNext())
								{
									HistoryRecord olRecord = (HistoryRecord) olIter.next();
									// The veto reads the stored utilization, while the regression
									// above used the value capped at criticalCPU.
									double checkCpu = olRecord.getHistoryData(iClass, iUtilIdx);
									double theoreticCpu = olRecord.getNormalizedArrivalRate(iClass) * olMeanSlope + olConstant;
									if (Math.abs(checkCpu - theoreticCpu) > outlierLimit)
										failCount++;
									else 
										passCount++;
								}
								// histCalc is non-null only with at least 10 records, so the
								// denominator is positive. For example, 6 passes out of 10 give
								// 0.6, which is accepted.
								if ((double) passCount / (passCount + failCount) >= MIN_OUTLIER_PASS_RATIO)
								{
									// accept the new operating range
									log
											.info("A new operating range has been detected for tier " +
													iTier + " with new service demand " + histCalc.getSlope());
									sumArr = histCalc.getSumArrival();
									sumCPU = histCalc.getSumCpu();
									sumArrCPU = histCalc.getSumArrivalCpu();
									sumArrSquared = histCalc.getSumArrivalSquare();
									sumCPUSquared = histCalc.getSumCpuSquare();									
									basicSlope = histCalc.getSlope();
									basicConstant = histCalc.getConstant();									
									// The outlier list object itself becomes the tier history.
									// Later classes in this loop filter that same list.
									histories[iTier] = outlierHistories[iTier];
									outlierHistories[iTier] = new ArrayList();
									bUseOutliers = true;
								}
								else
								{
									/* discard the oldest half of the outliers and rerun verification
									 * next time hopefully this data will go through veto
									 */
									log
											.debug("Veto failed for new opearting range " + passCount + "/" + failCount + ".  Discard half old points");
									// Integer division removes 5 records. The list holds at least
									// 10 here.
									for (int iDiscard = 0; iDiscard < (MIN_HISTORY_FOR_TRAINING / 2); iDiscard ++)
										outlierHistories[iTier].remove(0);
								}
							}
						}
					}
					
					// Continue with regression analysis
					if (bUseOutliers || basicHistories != null)
					{
						if (!bUseOutliers  && basicHistories != null)
						{
							sumArr = basicHistories.getSumArrival();
							sumCPU = basicHistories.getSumCpu();
							sumArrCPU = basicHistories.getSumArrivalCpu();
							sumArrSquared = basicHistories.getSumArrivalSquare();
							sumCPUSquared = basicHistories.getSumCpuSquare();
							basicSlope = basicHistories.getSlope();
							basicConstant = basicHistories.getConstant();
						}

						double sigmaSquared = 0d;
						sigmaValue[iTier][iClass] = 0d;

						serviceDemand[iTier][iClass] = basicSlope;
						log.debug("Service Demand for tier " + iTier + ", class " + iClass + ": " + serviceDemand[iTier][iClass]);
												
						cpuBase[iTier][iClass] = basicConstant;

						// n is the count of the records the sums cover, after filtering or
						// promotion. Sxx = sum x^2 - (sum x)^2 / n. For the arrivals 1, 2, 3 this
						// is 14 - 36/3 = 2.
						histCount = histories[iTier].size();
						Sxx[iTier][iClass] = sumArrSquared - sumArr * sumArr / histCount;
						Syy[iTier][iClass] = sumCPUSquared - sumCPU * sumCPU / histCount;
						
						// Sigma^2 = (Syy - b * Sxy) / (n - 2)
						double Sxy = sumArrCPU - sumArr * sumCPU / histCount;
						// n is at least MIN_HISTORY_FOR_TRAINING here, so n - 2 is at least 8.
						sigmaSquared = (Syy[iTier][iClass] - serviceDemand[iTier][iClass] * Sxy) / (histCount - 2);

						// Sigma^2 may be a very small negative value, which would result in NaN from sqrt
						if (sigmaSquared < 0)
						{
							String msg = "Negative sigma square value: " + sigmaSquared;
							// Values below -0.01 are logged via the exception's log string, and
							// the exception is not thrown. In both cases sigma is clamped to 0 so
							// that sqrt does not give NaN.
							if (sigmaSquared < QueueHybridProcessor.NEGATIVE_SIGMA_SQUARED_THRESHOLD)
							{
								WorkloadModelException wlme = new WorkloadModelException(
									ErrorCode.wlmInvalidInputValues, msg);
								log.warn(wlme.getLogString());
							}
							else
							{
								log.warn(msg + " probably due to precision error.");
							}
							sigmaSquared = 0d;
						}
						sigmaValue[iTier][iClass] = Math.sqrt(sigmaSquared);

						// T_alpha_by_two = T_{1-alpha/2} ( n - 2 )
						// where T_{1-alpha/2} ( n - 2 ) is the t-distribution at 1-alpha/2 and with n -2 degree of freedom
						double alpha = (1 + slaMaxCPU) / 2d;
						t_alpha_by_two[iTier][iClass] = 0d;
						// alpha is (1 + slaMaxCPU) / 2, which is 0.975 for the default 0.95. Up to
						// 32 records use the t distribution with n - 2 degrees of freedom; above
						// that, the normal distribution is used.
						if (histCount <= MIN_COUNT_FOR_NORMAL_DISTRIBUTION)
						{
							t_alpha_by_two[iTier][iClass] = getTInverse(alpha, histCount - 2);
						}
						else
							t_alpha_by_two[iTier][iClass] = getNormalInverse(alpha);
					}
				}
			}
			else
			{
				log
						.debug("History stored but not trained for tier " + iTier + " because total histories " + histCount + " does not meet mininmum requirement " +
								MIN_HISTORY_FOR_TRAINING);
			}
		}

		// Recomputed because training may have changed the service demands.
		iBottleneckTier = getBottleNeckTier();
		// determine the critical values
		for (int iTier = 0; iTier < totalTiers; iTier++)
		{
			// If any tier has no history left, the critical values keep their previous values.
			if (histories[iTier].size() < 1)
			{
				log
						.warn("Out-lier filtering results in tier " +
								iTier + " with no history.");
				return;
			}
		}
		// Critical values are always derived for class 0 of the bottleneck tier.
		deriveCriticalValue(iBottleneckTier, iBottleneckClass);
	}

	/**
	 * Notify that a process model wants to subscribe output from this processor.
	 * Find out about a scalable trainer signal type.
	 * 
	 * @param outputIndex	the output index for this process model from this processor.
	 * @param trainingSignal the signal type providing this output
	 */
	public void subscribeOutput(int outputIndex, SignalType trainingSignal) throws WorkloadModelException
	{
		super.subscribeOutputCheckIndex(outputIndex, trainingSignal, NEXT_RESULT_INDEX);
	}

	/**
	 * Return the resulting parameters to be span into the database repository
	 * 
	 * @return ProcessorInfo which holds the subclass properties
	 */
	public ProcessorInfo[] storeProcessorParameters()
	{
		ProcessorInfo[] piTiers = super.storeProcessorParameters();
		for (int iTier = 0; iTier < totalTiers; iTier++)
		{
			// Tiers with fewer than 10 records keep only the superclass properties. The keys carry
			// no class index, so each class overwrites the previous one, and the last class's
			// values remain.
			if (histories[iTier].size() >= MIN_HISTORY_FOR_TRAINING)
			for (int iClass = 0; iClass < totalWorkLoadClasses; iClass++)
			{
				// Load into the existing properties
				Properties tierProps = (Properties) piTiers[iTier].getProperties(); 
				// The key names must match those read back in configureProcessor.
				tierProps.setProperty("qh_cpuServiceDemand", String.valueOf(serviceDemand[iTier][iClass]));
				tierProps.setProperty("qh_cpuBase", String.valueOf(cpuBase[iTier][iClass]));
				tierProps.setProperty("qh_tAlphaByTwo", String.valueOf(t_alpha_by_two[iTier][iClass]));
				tierProps.setProperty("qh_sigma", String.valueOf(sigmaValue[iTier][iClass]));
				tierProps.setProperty("qh_sxx", String.valueOf(Sxx[iTier][iClass]));
				tierProps.setProperty("qh_syy", String.valueOf(Syy[iTier][iClass]));
			}
		}
		return piTiers;
	}

	// Load the DB read properties to inidividual processors
	/**
	 * Method to retrive the properties stored in the DB for this processor.
	 * Initialize the variables of this class as well as those of the super class AbstractProcessor.
	 * 
	 * @see com.quasavio.kanaha.controller.appcontroller.workloadmodel.processor.AbstractProcessor#configureProcessor(int, int, java.util.HashMap[])
	 */
	public void configureProcessor(int iProcessorId, int totalServiceClass, HashMap[] configProps)
	{
		super.configureProcessor(iProcessorId, totalServiceClass, configProps, MAX_HISTORY);

		// Add the signals that we care about for parsing the history string
		coreSignalList.add(SignalType.CPU_UTILIZATION);

		// Get the SLA-Max-CPU & SLA-Max-Resp values
		slaMaxCPU = getClusterProperty(configProps[0], 0, "slaMaxCPU", DEFAULT_SLA_MAX_CPU);
		// The SLA and outlier settings are read once, from tier 0 and class 0, and apply to all
		// tiers.
		slaMaxResponseTime = getClusterProperty(configProps[0], 0, "slaMaxResponseTime", DEFAULT_SLA_MAX_RESPONSE_TIME);
		outlierLimit = getClusterProperty(configProps[0], 0, "outlier-limit", DEFAULT_OUTLIER_LIMIT);
		
		// Initialize the parameters set from each tier & service class
		serviceDemand = new double[totalTiers][totalServiceClass];
		cpuBase = new double[totalTiers][totalServiceClass];
		t_alpha_by_two = new double[totalTiers][totalServiceClass];
		sigmaValue = new double[totalTiers][totalServiceClass];
		Sxx = new double[totalTiers][totalServiceClass];
		Syy = new double[totalTiers][totalServiceClass];
		outlierHistories = new ArrayList[totalTiers];
		
		numberServers = new int[totalTiers];
		criticalArrivalServers = new int[totalTiers];
		
		for (int iTier = 0; iTier < totalTiers; iTier++)
		{
			// Every tier starts with one server. Both server arrays start equal so that the first
			// stability check compares like with like.
			numberServers[iTier] = 1;
			criticalArrivalServers[iTier] = 1;
			outlierHistories[iTier] = new ArrayList();
			for (int iClass = 0; iClass < totalServiceClass; iClass++)
			{
				// get the parameter values for a tier, class and store them in the appropriate members
				serviceDemand[iTier][iClass] = getClusterProperty(configProps[iTier], iClass, "qh_cpuServiceDemand", DEFAULT_CPU_SERVICE_DEMAND);
				cpuBase[iTier][iClass] = getClusterProperty(configProps[iTier], iClass, "qh_cpuBase", DEFAULT_CPU_BASE);
				t_alpha_by_two[iTier][iClass] = getClusterProperty(configProps[iTier], iClass, "qh_tAlphaByTwo", DEFAULT_T_ALPHA_BY_TWO); 
				sigmaValue[iTier][iClass] = getClusterProperty(configProps[iTier], iClass, "qh_sigma", DEFAULT_SIGMA);
				Sxx[iTier][iClass] = getClusterProperty(configProps[iTier], iClass, "qh_sxx", DEFAULT_SXX);
				Syy[iTier][iClass] = getClusterProperty(configProps[iTier], iClass, "qh_syy", DEFAULT_SYY);
			}
		}
	}

	/**
	 * Calculate the derived Exp Queue network response time.
	 * 
	 * output[iTier][iClass][signal type index]
	 * 	 
	 * @see com.quasavio.kanaha.controller.appcontroller.workloadmodel.processor.AbstractProcessor#deriveOutput(double[])
	 */
	public double[][][] deriveOutput(double[] arrivalRates) throws WorkloadModelException
	{
		double[][][] output = super.deriveOutput(arrivalRates);

		// verify if the history has valid contents
		for (int iTier = 0; iTier < totalTiers; iTier++)
		{
			// Guarantees a non-empty history, which the response-time fallback relies on when it
			// reads the latest record.
			if (histories[iTier].size() == 0)
			{
				throw new WorkloadModelException(ErrorCode.wlmInsufficientHistory,
						"There is no valid history to generate data on tier " + iTier);
			}
		}

		determineSignalIndex();

		// go through all the tiers & classes, calculate the CPU & Response time
		for (int iTier = 0; iTier < totalTiers; iTier++)
		{
			for (int iClass = 0; iClass < totalWorkLoadClasses; iClass++)
			{
				double avgArrival = getNormalizedAverageArrivalRate(iTier, iClass);
				// Per-server rate for the requested arrival rates, scaled by the tier's arrival
				// ratio.
				double lastArrival = (arrivalRates[iClass] / numberServers[iTier]) * getTierArrivalRatio(iTier);
				
				// calculate the estimated utilization
				//		but if the simulated arrival rate is not below the critical arrival rate
				//		the model is overloaded and the SLA maximum CPU is reported
				if (iUtilIdx != -1)
				{
					if (criticalArrivalRate * getTierArrivalRatio(iTier) > lastArrival)
						output[iTier][iClass][iUtilIdx] = cpuBase[iTier][iClass] + serviceDemand[iTier][iClass] * lastArrival;
					else
						output[iTier][iClass][iUtilIdx] = slaMaxCPU;
				}
				
				// calculate response time
				if (iRespIdx != -1)
				{
					if (serviceDemand[iTier][iClass] != 0.0d)
					{
						double rootTerm = Math.sqrt(
												1 + (1d / histories[iTier].size()) +
													(Math.pow(lastArrival - avgArrival, 2) /
														Sxx[iTier][iClass]));
						double commonTerm =
							(serviceDemand[iTier][iClass] * lastArrival) +
							(t_alpha_by_two[iTier][iClass] * sigmaValue[iTier][iClass] *
								rootTerm);
						// serviceRate is x / U, where U includes the prediction margin, so the result
						// equals U / (x (1 - U)). For U 0.5 and x 10 this gives 1 / (20 - 10) =
						// 0.1 s. A zero arrival rate gives 1 / 0.0, which is Infinity.
						double serviceRate = lastArrival / (cpuBase[iTier][iClass] + commonTerm);
						output[iTier][iClass][iRespIdx] = 1 / (serviceRate - lastArrival );
					}
					else		// copy the response time from the latest history
					{
						// Used when the service demand is zero, since the queueing formula needs a
						// non-zero demand.
						HistoryRecord hr = (HistoryRecord) histories[iTier].get(histories[iTier].size() - 1);
						output[iTier][iClass][iRespIdx] = hr.getHistoryData(iClass, iRespIdx);
					}
				}
				
				// save critical values
				if (iCritArvlIdx != -1)
					output[iTier][iClass][iCritArvlIdx] = criticalArrivalRate * getTierArrivalRatio(iTier);
				if (iCritUtilIdx != -1)
					output[iTier][iClass][iCritUtilIdx] = criticalCPU;
				if (iCritRespIdx != -1)
					output[iTier][iClass][iCritRespIdx] = criticalResponseTime;
			}
		}

		return output;
	}

	/**
	 * Inverse of the t-distribution.
	 * 
	 * @param probability		the probability
	 * @param degreesOfFreedom	the degrees of freedom
	 * @return the t value for the given probability
	 */
	private double getTInverse(double probability, double degreesOfFreedom)
	{
		// Degrees of freedom are truncated to an int. With at least 10 records there are at least
		// 8.
		TDistribution tDist = new TDistribution((int) degreesOfFreedom);
		double calcValue = tDist.inverse(probability);
		log
				.debug("T-inverse of " + probability + " with degree of freedom " +
						degreesOfFreedom + " = " + calcValue);
		return calcValue;
	}
	
	/**
	 * Inverse of the standard normal distribution.
	 * 
	 * @param probability	the probability
	 * @return the normal value for the given probability
	 */
	private double getNormalInverse(double probability)
	{
		NormalDistribution normalDist = new NormalDistribution();
		double calcValue = normalDist.inverse(probability);
		log
				.debug("Normal-inverse of " + probability + " = " +
						calcValue);
		return calcValue;
	}
	
	/**
	 * handle updating of servers
	 */
	public void updateModelServers(int[] servers) throws WorkloadModelException
	{
		super.updateModelServers(servers);
		// Keeps a reference to the caller's array, so later changes to it affect the model.
		numberServers = servers;
	}
	
	/**
	 * Sums and regression coefficients derived from a history list
	 */
	private class HistoryCalculations
	{
		private double sumArrival;

		private double sumCpu;

		private double sumArrivalCpu;

		private double sumArrivalSquare;

		private double sumCpuSquare;

		private double slope;

		private double constant;

		/**
		 * Constructor for HistoryCalculations
		 * 
		 * @param sumArrival	the sum arrival rate
		 * @param sumCpu		the sum cpu utilization
		 * @param sumArrivalCpu	the sum of the products of arrival rate and cpu utilization
		 * @param sumArrivalSquare	the sum of the squared of arrival rate
		 * @param sumCpuSquare		the sum of the square of cpu utilization
		 * @param slope				the derived slope
		 * @param constant			the derived constant
		 */
		public	HistoryCalculations(double sumArrival, double sumCpu, double sumArrivalCpu, double sumArrivalSquare,
				double sumCpuSquare, double slope, double constant)
		{
			super();
			this.sumArrival = sumArrival;
			this.sumCpu = sumCpu;
			this.sumArrivalCpu = sumArrivalCpu;
			this.sumArrivalSquare = sumArrivalSquare;
			this.sumCpuSquare = sumCpuSquare;
			this.slope = slope;
			this.constant = constant;
		}

		/**
		 * @param sumCpu The sumCpu to set.
		 */
		public void setSumCpu(double sumCpu)
		{
			this.sumCpu = sumCpu;
		}

		/**
		 * @return Returns the sumCpu.
		 */
		public double getSumCpu()
		{
			return sumCpu;
		}

		/**
		 * @param sumArrivalCpu The sumArrivalCpu to set.
		 */
		public void setSumArrivalCpu(double sumArrivalCpu)
		{
			this.sumArrivalCpu = sumArrivalCpu;
		}

		/**
		 * @return Returns the sumArrivalCpu.
		 */
		public double getSumArrivalCpu()
		{
			return sumArrivalCpu;
		}

		/**
		 * @param sumArrivalSquare The sumArrivalSquare to set.
		 */
		public void setSumArrivalSquare(double sumArrivalSquare)
		{
			this.sumArrivalSquare = sumArrivalSquare;
		}

		/**
		 * @return Returns the sumArrivalSquare.
		 */
		public double getSumArrivalSquare()
		{
			return sumArrivalSquare;
		}

		/**
		 * @param sumCpuSquare The sumCpuSquare to set.
		 */
		public void setSumCpuSquare(double sumCpuSquare)
		{
			this.sumCpuSquare = sumCpuSquare;
		}

		/**
		 * @return Returns the sumCpuSquare.
		 */
		public double getSumCpuSquare()
		{
			return sumCpuSquare;
		}

		/**
		 * @param sumArrival The sumArrival to set.
		 */
		public void setSumArrival(double sumArrival)
		{
			this.sumArrival = sumArrival;
		}

		/**
		 * @return Returns the sumArrival.
		 */
		public double getSumArrival()
		{
			return sumArrival;
		}

		/**
		 * @param slope The slope to set.
		 */
		public void setSlope(double slope)
		{
			this.slope = slope;
		}

		/**
		 * @return Returns the slope.
		 */
		public double getSlope()
		{
			return slope;
		}

		/**
		 * @param constant The constant to set.
		 */
		public void setConstant(double constant)
		{
			this.constant = constant;
		}

		/**
		 * @return Returns the constant.
		 */
		public double getConstant()
		{
			return constant;
		}
	}

	/**
	 * Returns the string instance id
	 * 
	 * @return String the instance id
	 */
	public String getStrId()
	{
		return String.valueOf(procTemplateId);
	}

	public static final String	IBM_COPYRIGHT	= "Licensed Materials - Property of Examplesoft\n5724-F75\n(C) Copyright Examplesoft  2003\n" +
														"All Rights Reserved\n" +
														"US Government Users Restricted Rights -Use, duplication or \n" +
														"disclosure restricted by GSA ADP Schedule Contract with Examplesoft.";
}
