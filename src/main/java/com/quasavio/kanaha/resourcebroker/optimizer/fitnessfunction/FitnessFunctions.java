package com.quasavio.kanaha.resourcebroker.optimizer.fitnessfunction;

/**
 * Helper functions for computing fitness values.
 */
public final class FitnessFunctions {
	public static final String IBM_COPYRIGHT =
		    "Licensed Materials - Property of IBM\n" +
		    "5724-F75\n" +
		    "(C) Copyright IBM Corp.  2003\n" +
		    "All Rights Reserved\n" +
		    "US Government Users Restricted Rights -Use, duplication or \n" +
		    "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    public static final double WORST_POSSIBLE_FITNESS = -Double.MAX_VALUE;

    public static final int FIRST_WORSE_THAN_SECOND = -1;
    public static final int EQUIVALENT = 0;
    public static final int FIRST_BETTER_THAN_SECOND = 1;

	public static int compareFitness(double r1, double r2)
	{
		if (r1 < r2)
			return FIRST_WORSE_THAN_SECOND;
		else if (r1 > r2)
			return FIRST_BETTER_THAN_SECOND;

		return EQUIVALENT;
	}

    /**
     * Differences no larger than threshold count as EQUIVALENT. With threshold 1, 5.0 and 5.5 are
     * equivalent, while 5.0 and 6.5 give FIRST_WORSE_THAN_SECOND.
     */
    public static int compareFitness(double r1, double r2, double threshold)
    {
        if (r1 + threshold < r2)
            return FIRST_WORSE_THAN_SECOND;
        else if (r1 > r2 + threshold)
            return FIRST_BETTER_THAN_SECOND;

        return EQUIVALENT;
    }

    /**
     * A smaller number means a higher priority.
     */
    public static double HIGH_PRIORITY = 1; // the high priority value

    public static double LOW_PRIORITY = 10; // the low priority value


	/**
	 *
	 * @param currentCPU
	 * @param currentServers
	 * @param newServers
	 * @return estimate of what the new CPU will be
	 */
	public static double estimateCPUUtilization(double currentCPU, double currentServers, double newServers)
	{
		// With no servers left the estimate is full load. Otherwise utilization scales inversely
		// with server count and can exceed 1: 0.8 on 4 servers moved to 2 gives 1.6.
		double estimate = 1;
		
		if (newServers > 0)
		{
			// CPU utilization increases as servers decrease:
			estimate = currentCPU * (currentServers / newServers);
		}

		return estimate;
	}


    /**
     *
     * @param currentIdleServers - idle servers
     * @return a SIGNED bias that shifts the target CPU of the fitness curve; positive when there are fewer idle
     * servers than the target, negative when there are more
     * @throws MissingFitnessPoolParameter 
     */
    public static double idleServerBias(double currentIdleServers, FitnessPoolParameters poolParameters) throws MissingFitnessPoolParameter
    {
    	// make sure our FitnessPoolParameters object has been set by caller:
		if (poolParameters == null)
			throw new MissingFitnessPoolParameter();

		double idleFactor = poolParameters.getIdleFactor(); // max effect the number of idle servers has on fitness
		double targetIdleServers = poolParameters.getTargetIdleServers(); // ideal number of servers we want in our pool
		double maxPoolSize = poolParameters.getMaxPoolSize(); // maximum number of servers in the pool available


		// calculate adjustment to the fitness curve based on number of idle servers:
        if (currentIdleServers < targetIdleServers)
        {
        	// avoid dividing by a target of zero
        	if (targetIdleServers <= 0)
        		return idleFactor;
        	
			// The bias falls linearly from idleFactor at 0 idle to 0 at the target. For example,
			// idleFactor 0.2, target 4 and 1 idle give 0.15. A negative idle count gives more than
			// idleFactor.
			double m = -1*idleFactor / targetIdleServers;

            return (m*currentIdleServers + idleFactor);

        }
        else if (currentIdleServers == targetIdleServers)
        {
            return 0;
        }
        else // >
        {

        	// avoid dividing by zero when the target is at or above the max pool size
        	if (targetIdleServers >= maxPoolSize)
        		return (-1*idleFactor);

            // The bias falls from 0 at the target to -idleFactor at maxPoolSize and keeps falling
            // beyond it. For example, target 4, max 10, 7 idle and idleFactor 0.2 give -0.1.
            double m = -1*idleFactor / (maxPoolSize - targetIdleServers);

            return (m*(currentIdleServers - targetIdleServers));
        } 

    }


    /**
     *
     * @param lastChange number of servers changed last time; no threshold applies if zero
     * @param totalServersChanged
     * @param poolParameters
     * @return
     */
    public static double infrastructureChangeThreshold(int lastChange, int totalServersChanged, FitnessPoolParameters poolParameters) throws MissingFitnessPoolParameter
    {
		// make sure our FitnessPoolParameters object has been set by caller:
		if (poolParameters == null)
			throw new MissingFitnessPoolParameter();

		double firstIncrement = poolParameters.getConfigChangeFirstIncrement();
		double subsequentIncrements =	poolParameters.getConfigChangeSubsequentIncrements();

		double threshold = 0;

    	if (lastChange == 0)
    		return threshold;

    	double absLastChange = Math.abs(lastChange); // turn to positive to eliminate problems with signage

    	// if the last change accounts for all servers changed, apply the first increment:
    	if (absLastChange == totalServersChanged)
    	{
    		// If the last change is every changed server, 3 of 3 costs first + 2*subsequent. If
    		// other servers changed too, 2 of 5 costs 2*subsequent.
    		if (absLastChange > 0)
    			threshold = firstIncrement;

    		if (absLastChange > 1) // do we have two+?
    			threshold += subsequentIncrements * (absLastChange - 1);
    	}
    	else
    		threshold = subsequentIncrements * absLastChange; // otherwise apply subsequent increments only

    	return threshold;
    }

    /**
     * Applies the first increment if any servers were changed, plus the subsequent increment for each further changed server.
     * @param totalServersChanged
     * @param poolParameters
     * @return
     * @throws MissingFitnessPoolParameter 
     */
    public static double infrastructureChangeThreshold(int totalServersChanged, FitnessPoolParameters poolParameters) throws MissingFitnessPoolParameter
    {
        // make sure our FitnessPoolParameters object has been set by caller:
        if (poolParameters == null)
            throw new MissingFitnessPoolParameter();

        double firstIncrement = poolParameters.getConfigChangeFirstIncrement();
        double subsequentIncrements =	poolParameters.getConfigChangeSubsequentIncrements();

        // For example, 3 changed servers cost first + 2*subsequent, while zero or a negative count
        // costs nothing.
        double threshold = 0;

        // apply first change if there were changes applied this round:
        if (totalServersChanged > 0)
            threshold = firstIncrement;


        // add per-node increments if we're still changing:
        if (totalServersChanged > 1)
            threshold += subsequentIncrements * (totalServersChanged - 1);

        return threshold;
    }

	/**
	 * Piecewise linear fitness curve: rises from f0 at 0% CPU to fMax at the lower edge of the target plateau,
	 * stays at fMax across the plateau (centred on the target CPU shifted by the bias), and falls to f1 at 100% CPU.
	 */
	public static double CPUFitness(double estimate, double bias, double f0, double fMax, double f1, FitnessPoolParameters poolParameters) throws MissingFitnessPoolParameter
	{
		// make sure our FitnessPoolParameters object has been set by caller:
		if (poolParameters == null)
			throw new MissingFitnessPoolParameter();

		double CPUTarget = poolParameters.getFitnessCurveTargetCPU();
		double targetWidth = poolParameters.getFitnessCurveTargetPlateauWidth();

		// A positive bias, from a short idle pool, moves the plateau to higher CPU; a negative
		// bias moves it lower.
		CPUTarget += bias;

		double lowerTarget = CPUTarget - (targetWidth / 2);
		double upperTarget = CPUTarget + (targetWidth / 2);

		double fitness = 0;

        if (estimate < lowerTarget)
        {
            // For example, target 0.6 and width 0.2 with no bias give a plateau of 0.5-0.7. An
            // estimate of 0.25 with f0 0 and fMax 1 gives 0.5.
            fitness = (fMax - f0) * estimate / lowerTarget + f0;

        }
			
        else if (estimate > upperTarget)
        {

			// This is the line through fMax at upperTarget and f1 at 100%, as m*(estimate - 1) +
			// f1. With upper 0.7, fMax 1 and f1 -1, 0.85 gives 0. Estimates above 1 fall below f1.
			double m = (f1 - fMax) / (1 - upperTarget);

			fitness = m * estimate + f1 - m;            
        }
        else
        {
            fitness = fMax;
        }
        
        return fitness;
	}


	/**
	 * Priorities are clamped to 1..10 and interpolated between them, so 5.5 lands halfway between
	 * the high- and low-priority values.
	 */
	public static double priorityToFitnessCurveAtZero(double priority, FitnessPoolParameters poolParameters)
	{
		double f0_lowPriority = poolParameters.getFitnessCurveAtZeroLowPriority();
		double f0_highPriority = poolParameters.getFitnessCurveAtZeroHighPriority();

		if (priority <= HIGH_PRIORITY)
			return f0_highPriority;
		else if (priority >= LOW_PRIORITY)
			return f0_lowPriority;

		return linearInterpolation(priority, HIGH_PRIORITY, LOW_PRIORITY, f0_highPriority, f0_lowPriority);
	}
	
	public static double priorityToFitnessCurveAtOne(double priority, FitnessPoolParameters poolParameters)
	{
		double f1_lowPriority = poolParameters.getFitnessCurveAtOneLowPriority();
		double f1_highPriority = poolParameters.getFitnessCurveAtOneHighPriority();

		if (priority <= HIGH_PRIORITY)
			return f1_highPriority;
		else if (priority >= LOW_PRIORITY)
			return f1_lowPriority;

		return linearInterpolation(priority, HIGH_PRIORITY, LOW_PRIORITY, f1_highPriority, f1_lowPriority);
	}

	private static double linearInterpolation(double input, double x0, double x1, double y0, double y1)
	{
		// This is a straight line through (x0, y0) and (x1, y1); x0 must differ from x1.
		return (((input - (x0)) * (y1 - y0)) / (x1 - x0)) + y0;
	}
}
