package com.quasavio.kanaha.controller.appcontroller.predictor;

import java.text.DecimalFormat;
import java.text.FieldPosition;

/**
 * Calculates variance on a sliding window of arrival rate values.
 */
public class ArrivalRateStatistics {

    public static final String IBM_COPYRIGHT =
        "Licensed Materials - Property of Example Co.\n" +
        "5724-F75\n" +
        "(C) Copyright Example Co.  2003\n" +
        "All Rights Reserved\n" +
        "US Government Users Restricted Rights -Use, duplication or \n" +
        "disclosure restricted by GSA ADP Schedule Contract with Example Co.";

    private int  maxNumberOfSamples;
    private int  numberOfSamples = 0;           // number of samples held in the buffer
    private int  nextSampleIndex = 0;           // index to next sample

    private double[]  sampleBuffer;

    private double    variance   = 0.0;
    private double    mean       = 0.0;

    private boolean   available  = false;       // signals that we've received at least 2 samples so variance stats can be produced

    /**
     * Initialize the class.
     *
     * @param maxNumberOfSamples   number of samples to keep.
     */
    public ArrivalRateStatistics( int maxNumberOfSamples )  {
        this.maxNumberOfSamples = maxNumberOfSamples;
        sampleBuffer  = new double[maxNumberOfSamples];

    }
    /**
    * Add a new arrival rate sample to our set
    *
    * @param value The new arrival rate.
    */
    public void newSample(double value) {

        double sum      = 0.0;          // a running sum of the values
        double sumOfSquares = 0.0;      // a running sum of the squares

        // nextSampleIndex is wrapped to zero after this write, in the full-buffer branch below or,
        // for a buffer of one, before the early return.
        sampleBuffer[nextSampleIndex++] = value;
        numberOfSamples++;

        // With fewer than two samples, mean and variance keep their previous values, which start
        // at 0.0.
        if ( numberOfSamples < 2 ) {
            //
            //  On the second sample we have statistics that can
            //  be used...
            //
            available = false;
            nextSampleIndex %= maxNumberOfSamples;
            return;
        }
        else
           available = true;

        if ( numberOfSamples < maxNumberOfSamples) {
            //
            //  prior to the buffer filling up ...
            //
            sum           = 0.0;
            sumOfSquares  = 0.0;

            for ( int i=0; i<numberOfSamples; ++i ) {
                double sample = sampleBuffer[i];

                sum        += sample;
                sumOfSquares += (sample*sample);
            }
        }
        else {
            //
            //  after the buffer fill up...
            //
            numberOfSamples = maxNumberOfSamples;
            // Once full, the count is pinned to the buffer size and the buffer acts as a ring.
            // nextSampleIndex then points at the oldest sample.
            if ( nextSampleIndex >= maxNumberOfSamples )
                nextSampleIndex = 0;

            sum            = 0.0;
            sumOfSquares   = 0.0;

            //
            //  start with the oldest sample in the buffer and work around...
            //
            int index = nextSampleIndex;

            for ( int i=0; i<maxNumberOfSamples; ++i ) {
                double sample = sampleBuffer[index];

                sum        += sample;
                sumOfSquares += (sample*sample);

                index++;
                if ( index >= maxNumberOfSamples )
                    index = 0;
            }
        }

        variance = calculateVariance(numberOfSamples,sum,sumOfSquares);
        mean     = sum / numberOfSamples;
    }

    private double calculateVariance(int numSamples, double sum, double sumOfSquares) {
        //
        //  Produce the estimated variance of the sample set
        //
        if ( numSamples < 2 )
           return 0.0;

        // Sample variance with an n-1 divisor. Example: 2, 4, 6 gives sum 12 and squares 56, so
        // (56 - 144/3)/2 = 4.
        double value = (sumOfSquares - ((sum*sum)/numSamples))/(numSamples-1);
        // Rounding can leave equal samples a tiny negative value; a variance is never below 0.
        return Math.max(value, 0.0);
    }

    /**
     * Get the variance
     * @return The variance of the set of samples
     */
    public double getVariance() { return variance; }

    /**
     * Get the standard deviation of the arrival rate.
     * @return The standard deviation of the arrival rate.
     */
    public double getStdDeviation() { return Math.sqrt(variance); }

    /**
     * Get the mean (average) of all the samples in the sample set
     * @return The mean of all samples.
     */
    public double getMean() { return mean; }

    /**
     * Indicate whether or not there are enough samples
     * to have an estimate of the variance.
     *
     * @return true if there is an estimated variance; false otherwise.
     */
    public boolean isAvailable() { return available; }

    /**
     * Get the variance as a string value.
     *
     * @return The string representation of the variance. If the
     *         variance is not available, it returns "---".
     */
    public String varianceToString() {
        String valueStr = "---";

        if ( available ) {
            // Three decimals, so a variance of 4 shows as "4.000".
            DecimalFormat format = new DecimalFormat("0.000");
            FieldPosition f = new FieldPosition(0);
            StringBuffer  buf = new StringBuffer();
            format.format(variance,buf,f);
            valueStr = buf.toString();
        }

        return valueStr;
    }

}
