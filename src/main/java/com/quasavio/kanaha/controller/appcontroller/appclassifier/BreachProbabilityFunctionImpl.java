package com.quasavio.kanaha.controller.appcontroller.appclassifier;

import com.quasavio.kanaha.controller.appcontroller.InfrastructureNeeds;
import com.quasavio.kanaha.controller.serviceobjective.ServiceLevelObjectiveSet;
import com.quasavio.kanaha.datacentermodel.SignalType;
import com.quasavio.kanaha.util.TimeStampedValueSet;

import org.apache.log4j.Logger;

/**
 * Implementation of BreachProbabilityFunction. This class finds the Breach
 * probability of a cluster.
 */
class BreachProbabilityFunctionImpl implements BreachProbabilityFunction {

    public static final String IBM_COPYRIGHT =
    "Licensed Materials - Property of Example Co.\n" +
    "5724-F75\n" +
    "(C) Copyright Example Co.  2003\n" +
    "All Rights Reserved\n" +
    "US Government Users Restricted Rights -Use, duplication or \n" +
    "disclosure restricted by GSA ADP Schedule Contract with Example Co.";

    public static Logger log = Logger
            .getLogger(BreachProbabilityFunctionImpl.class.getName());

    private int clusterId;
    private double predictorErrorStdDeviation;
    private double criticalCPUUtilization = 0.0;
    private double currentArrivalRate;
    private double currentCPUUtilization;
    private double currentNumberOfServers;
    private double predictedArrivalRate;
    
    /**
     * Default critical CPU utilization if the breach probability SLO is
     * not defined. The SLO value is in fraction form. A value 0.9
     * corresponds to 90%.
     */
    private static final double DEFAULT_CRITICAL_CPU_UTILIZATION = 0.9;
    
    /**
     * Minimum CPU utilization of system under which the breach probability
     * estimate is not accurate. The value is in fraction form.
     */
    private static final double MINIMUM_CPU_UTILIZATION = 0.2;

    /**
     * Coefficients of the cumulative normal distribution approximation.
     */
    private static final double A1 =  0.4361836;
    private static final double A2 = -0.1201676;
    private static final double A3 =  0.937298;
    private static final double P = 0.33267;
    
    private static final double ONE = 1.0;
    private static final double TWO = 2.0;
    
    /* Constructor for BreachProbabilityFunctionImpl.
     */
    public BreachProbabilityFunctionImpl(int initClusterId, int webClusterId,
                            InfrastructureNeeds parent, double predictorErrorStdDeviation,
                            ServiceLevelObjectiveSet serviceLevelObjectives ) {
        
        this.predictorErrorStdDeviation = predictorErrorStdDeviation;
        this.clusterId = initClusterId;
        
        // Get critical CPU utilization
        try {
            // Any exception from the SLO lookup, including a missing value for this cluster, falls
            // back to the 0.9 default.
            criticalCPUUtilization = serviceLevelObjectives.get(
                    clusterId,
                    SignalType.CRITICAL_CPU_UTILIZATION
                );
        } catch (Exception e) {
            criticalCPUUtilization = DEFAULT_CRITICAL_CPU_UTILIZATION;
        }
        
        // Get current signals
        TimeStampedValueSet currentValueSet = parent.getCurrentValueSet(); 

        // The arrival rate is read from the web cluster, while CPU utilization and server count
        // come from this cluster.
        currentArrivalRate =
            currentValueSet.getClusterValue(
                webClusterId,
                SignalType.ARRIVAL_RATE
            ).getValue();

        currentCPUUtilization =
            currentValueSet.getClusterValue(
                clusterId,
                SignalType.CPU_UTILIZATION
            ).getValue();

        currentNumberOfServers =
            currentValueSet.getClusterValue(
                clusterId,
                SignalType.NUMBER_OF_SERVERS
            ).getValue();
         
        // Get predictions
        TimeStampedValueSet predictedValueSet = parent.getPredictedValueSet();

        predictedArrivalRate =
            predictedValueSet.getClusterValue(
                webClusterId,
                SignalType.ARRIVAL_RATE
            ).getValue();
        
        log.debug("clusterId=" + clusterId +
                ", AR=" + currentArrivalRate +
                ", predAR=" + predictedArrivalRate +
                ", CPU=" + currentCPUUtilization +
                ", critCPU=" + criticalCPUUtilization +
                ", errorStdDev=" + predictorErrorStdDeviation +
                ", currServers=" + currentNumberOfServers);
    }
    
    /* Implements cumulative normal distribution function. It finds the
     * breach probability of a cluster, having given number of servers,
     * assuming the predicted arrival rate has normal distribution. The
     * primary formula is [1/(sqrt(2*Pi))]*[somefunction(x/sqrt(2)].
     * @see com.quasavio.kanaha.controller.appcontroller.appclassifier.BreachProbabilityFunction#classifyBreachProbability(int)
     */
    public double classifyBreachProbability(int numberOfServers) {

        double SLABreachProbability = 0.0;

        // Below 20% CPU the estimate is not accurate. A zero arrival rate or a server count under
        // one also leaves the probability at 0.0.
        if ((currentArrivalRate != 0.0) &&
            (currentCPUUtilization > MINIMUM_CPU_UTILIZATION) &&
            (numberOfServers > 0)) {

            // Calculate upper Arrival Rate, that matches a given CPU Utilization.
            double upperArrivalRate =
                convertCPUUtilizationToArrivalRate(
                        currentArrivalRate,
                        currentCPUUtilization,
                        currentNumberOfServers,
                        criticalCPUUtilization,
                        numberOfServers );

            // Calculate breach probability
            SLABreachProbability = cumulativeNormalFunction(
                    ( predictedArrivalRate - upperArrivalRate ) /
                     predictorErrorStdDeviation);

            // Worked example: predicted 300, upper 270, std dev 30 gives x = 1 and a probability
            // of about 0.84. A prediction equal to the upper rate gives 0.5. The result is capped
            // at 1.0, but there is no lower clamp.
            if (SLABreachProbability > ONE) {
                SLABreachProbability = ONE;
            }
            
        }   // Else SLABreachProbability = 0.0

        log.debug(
                "clusterId=" + clusterId +
                ", numServers=" + numberOfServers +
                ", BP=" + SLABreachProbability);
        
        return SLABreachProbability;

    } // classifyBreachProbability
    
    /**
     * This method helps to calculate convert a CPU utilization to a service level
     * arrival rate. It determines the arrival rate per server, adjusts this
     * value for the new CPU utilization and returns a valid arrival rate
     * at the specified service level.
     */
    private double convertCPUUtilizationToArrivalRate(
            double currentArrivalRate,
            double currentCPUUtilization,
            double currentNumberOfServers,
            double convertCPUUtilization,
            double convertNumberOfServers) {
    
           // Scales the per-server rate linearly in CPU and servers. Example: 100 req at 50% on 4
           // servers, target 90% on 6 servers: 100*6*0.9/(4*0.5) = 270.
           double convertArrivalRate = ( currentArrivalRate *
                           convertNumberOfServers *
               convertCPUUtilization ) /
               ( currentNumberOfServers *
                   currentCPUUtilization );

            return convertArrivalRate;
            
    } // convertCPUUtilizationToArrivalRate
    
    /**
     * Defines the cumulative normal function using a polynomial
     * approximation.
     * This implementation used formula 26.2.16 provided in
     * Handbook of Mathematical Functions, Milton Abramowitz and Irene
     * Stegun (Eds.). Dover Publications, Inc., New York, 1970
     *            
     * @see footnote at the bottom of the file for more
     * details about underlying mathematics.
     */
    private double cumulativeNormalFunction(double x) {

        // The polynomial holds only for x >= 0, so negative arguments use the symmetry F(-x) = 1 -
        // F(x).
        if (x < 0.0) {
            return ONE - cumulativeNormalFunction(-x);
        }
        // z is the standard normal density at x. Multiplied by the polynomial in t, it gives the
        // upper tail. Example: x = 0 gives z = 0.3989, t = 1 and a tail of about 0.5, so the
        // result is 0.5.
        double z = Math.exp(-x*x/TWO)/Math.sqrt(TWO*Math.PI);
        double t = ONE/(ONE+P*x);
        return ONE - z*t*(A1+t*(A2+t*A3));
    }

}// BreachProbabilityFunctionImpl

/**
 *       Calculate breach probability:
 *       
 *       1. Given an arrival rate R and a critical cpu, C_cr it is possible to 
 *           determine an upper limit on the arrival rate, A_cr.
 *
 *       2. It is reasonable to  assume that the predicted arrival rate is normal
 *           with mean E (expected value), and variance V^2 
 *
 *       3. Then,
 *
 *                     F(x)->P(X<x | E, V)
 *                  ~                                 A_cr
 *
 *       4. and the probability of a breach is
 *
 *                 B_p =  1 - F(a) = P(X>=A_cr  | E,V)
 */
