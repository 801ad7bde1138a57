package com.quasavio.kanaha.controller.appcontroller.predictor.predictionalgorithm;

import com.quasavio.kanaha.controller.appcontroller.predictor.PredictorException;
import com.quasavio.kanaha.util.exception.ErrorCode;

/**
 * Implements autoregression and holds autoregression coefficients. <BR>
 * Autoregression is based on the values that have already happened in the past: 
 * <CODE>x&#771;<sub>(t+i)</sub> = a<sub>1</sub> * x<sub>(t-d+1)</sub> +
 * a<sub>2</sub> * x<sub>(t-d+2)</sub> + ... + a<sub>n</sub> * x<sub>t</sub></CODE>.
 */
public class AutoRegression {

    public static final String IBM_COPYRIGHT = "Licensed Materials - Property of IBM\n" 
        + "5724-F75\n"
        + "(C) Copyright IBM Corp.  2003\n"
        + "All Rights Reserved\n"
        + "US Government Users Restricted Rights -Use, duplication or \n"
        + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    int degree = 0;                           // autoregression degree
    int maxPredictionSteps = 0;               // maximum number of predictions in advance 

    // standard deviation of error 
    // at each prediction step when using AutoRegression (normal distribution assumed)
    private double[] errorStdDeviation = null; // indexed by number of steps ahead: e<sub>nahead</sub>
    
    // reciprocals of the roots of the second-degree equation built from
    // the first two autoregression coefficients
    private double[] errorVarianceCoefficients = null;  // double[2]

    private double[] autoregressionCoefficients = null; // double[degree]

    /**
     * Constructor.
     * @param degree            number of samples that participate in prediction (d)
     * @param maxPredictionSteps   number of prediction steps to be done ahead
     * @exception PredictorException if values are invalid
     */
    public AutoRegression (int degree, int maxPredictionSteps) throws PredictorException {

        // Degree below 2 is refused because calculateErrorStdDeviation always reads coefficients
        // [0] and [1].
        if (degree < 2) {
            throw new PredictorException (ErrorCode.unexpectedPredictorError, 
                "AutoRegression constructor: invalid 'degree' parameter value.");
        }
        // At least one step ahead, so errorStdDeviation holds the zero horizon plus
        // maxPredictionSteps entries.
        if (maxPredictionSteps < 1) {
            throw new PredictorException (ErrorCode.unexpectedPredictorError, 
                "AutoRegression constructor: invalid 'maxPredictionSteps' parameter value.");
        }
        this.degree = degree;
        this.maxPredictionSteps = maxPredictionSteps;

        // extra 1 element - because first element is for "zero" horizon
        errorStdDeviation = new double[maxPredictionSteps + 1];
        // Until calculateCoefficients runs, every coefficient is 0.0, so predict returns 0.0 for
        // any stepsAhead of 1 or more.
        autoregressionCoefficients = new double[degree];
    }

    /**
     * Calculate autoregression coefficients.<BR>
     * This is calculated using straightforward algorithm based on equations
     * for a<sub>i</sub> coefficients:<BR>
     * <CODE>ksi<sub>p</sub> = a<sub>1</sub> * ksi<sub>(p-1)</sub> + 
     * a<sub>2</sub> * ksi<sub>(p-2)</sub> + ... + a<sub>d</sub> * ksi<sub>(p-d)</sub>
     * where ksi<sub>i</sub> is i-th autocorrelation coefficient, p = 1 .. d.</CODE>
     * @param input             input historical sequence of values x
     * @return array of autoregression coefficients a<sub>i</sub> (ordered by i, i = 1 .. n)
     * @exception PredictorException if system of equations is singular
     */
    public double[] calculateCoefficients (double[] input) 
        throws PredictorException {

        // Sums run over n = degree .. numberOfValues - degree - 1, and the lag-degree divisor is
        // numberOfValues - 3 * degree, which must stay positive. With degree 2 that needs at least
        // 7 values; with 6 the sums are empty and 0 / 0 gives NaN.
        int numberOfValues = input.length;
        // [degree][degree + 1] because we also need the free words of the equations
        double[][] autoCorrelationMatrix = new double[degree][degree + 1];
        double[] autoCorrelationCoefficientsDown = 
            new double[degree + 1];
        double[] autoCorrelationCoefficientsUp = 
            new double[degree + 1];

        for (int k = 0; k <= degree; k++) {
            // we can use those coefficients that have received enough input signals
            // because autocorrelation coefficients are based on averaging
            for (int n = degree; n < numberOfValues - degree; n++) {
                autoCorrelationCoefficientsDown[k] += input[n] * input[n + k];
            }
            // degree << 1 is 2 * degree. For example, numberOfValues 10 and degree 2 give 6
            // products per lag, divided by 6, 5 and 4 for k = 0, 1, 2.
            autoCorrelationCoefficientsDown[k] /= numberOfValues - (degree << 1) - k;
        }
        // here we collect autoCorrelationMatrix[i][j] as k(i-j)
        for (int i = 0; i < degree; i++) {
            for (int j = 0; j <= i; j++) {
                // Diagonal and lower triangle: row i, column j gets lag i - j, so the diagonal is
                // lag 0.
                autoCorrelationMatrix[i][j] = autoCorrelationCoefficientsDown[i - j];
            }
            // note the - sign that moves free word to the right side of equation
            autoCorrelationMatrix[i][degree] = -autoCorrelationCoefficientsDown[i + 1]; 
        }

        // order 0 ... -degree
        for (int k = 0; k >= -degree; k--) {
            // we can use those coefficients that have received enough input signals
            // because autocorrelation coefficients are based on averaging
            for (int n = degree; n < numberOfValues - degree; n++) {
                // n starts at degree and k stops at -degree, so n + k never goes below 0.
                autoCorrelationCoefficientsUp[-k] += input[n] * 
                    input[n + k];
            }
            // k is negative here, so the divisor grows with the lag: numberOfValues 10 and degree
            // 2 give 6, 7 and 8.
            autoCorrelationCoefficientsUp[-k] /= 
                numberOfValues - (degree << 1) - k;
        }

        // here we collect autoCorrelationMatrix[i][j] as k(i-j)
        for (int i = 0; i < degree; i++) {
            for (int j = i + 1; j < degree; j++) {
                // here we use "-k": k(i-j) for i < j is taken from
                // autoCorrelationCoefficientsUp at index j - i
                autoCorrelationMatrix[i][j] = autoCorrelationCoefficientsUp[j - i];
            }
        }
        // The solver changes autoCorrelationMatrix in place. If it throws on a zero pivot, the
        // field keeps its previous coefficients.
        autoregressionCoefficients = 
            AutoRegression.solveLinearEquations (autoCorrelationMatrix, degree);
        // now we need a[i] = -a[i] because later we predict
        // using (minus)*-a[1]*ksi1 (minus)*-a[2]*ksi2 ...  and so on
        for (int i = 0; i < autoregressionCoefficients.length; i++) {
            autoregressionCoefficients[i] = -autoregressionCoefficients[i];
        }
        // The returned array is the field itself, so changes made by the caller alter later
        // predictions.
        return autoregressionCoefficients;
    }

    private static double calculateVariance (int numSamples, double sum, 
        double sumOfSquares) {

        if (numSamples < 2) // for one sample variance is 0 
        {
            return 0.0;
        }
        // Sample variance with an n - 1 divisor: errors 1 and 3 give sum 4 and sumOfSquares 10, so
        // (10 - 16 / 2) / 1 = 2.
        double value = (sumOfSquares - sum * sum / numSamples) / (numSamples - 1);
        return value;
    }

    /**
     * Calculate standard deviation for error distribution for prediction 
     * [1..maxPredictionSteps] steps ahead.
     * @param error input sequence of error values 
     *          (calculated as differences between actual and predicted values)
     * @return array of standard deviations of error for [0..maxPredictionSteps] 
     *          steps ahead
     * @exception PredictorException if 'error' is empty or coefficients
     *          are not available
     */
    public double[] calculateErrorStdDeviation (double[] error) 
        throws PredictorException {

        // A null 'error' throws NullPointerException here, not PredictorException.
        if (error.length < 1) {
            throw new PredictorException(ErrorCode.unexpectedPredictorError, 
                 "calculateErrorStdDeviation: input parameter 'error' has length < 1.");
        }
        if (autoregressionCoefficients == null) {
            throw new PredictorException(ErrorCode.unexpectedPredictorError, 
                 "calculateErrorStdDeviation: must call calculateCoefficients() first.");
        }
        double sum = 0.0;              // sum of error values 
        double sumOfSquares = 0.0;     // sum of squares of error values
        for (int i = 0; i < error.length; i++) {
            double sample = error[i];
            sum += sample;
            sumOfSquares += sample * sample;
        }
errorStdDeviation[0] = 
    Math.sqrt(AutoRegression.calculateVariance(error.length, sum, sumOfSquares));
        // The roots x of a2*x*x + a1*x - 1 = 0 have reciprocals z that solve z*z - a1*z - a2 = 0.
        // Only a1 and a2 enter, whatever the degree.
        errorVarianceCoefficients = solveSecondDegreeEquation (
            autoregressionCoefficients[1], autoregressionCoefficients[0], -1);
        // If the roots are complex, every horizon gets the one-step deviation.
        if (errorVarianceCoefficients == null) 
        {
            for (int i = 1; i < errorStdDeviation.length; i++) 
            {
                errorStdDeviation[i] = errorStdDeviation[0];
            }
        }
        else
        {
            // take reciprocals of the roots
            errorVarianceCoefficients[0] = 1.0 / errorVarianceCoefficients[0];
            errorVarianceCoefficients[1] = 1.0 / errorVarianceCoefficients[1];
            // With reciprocal roots z1 and z2, step i gets std[0] * sqrt(sum over j = 1..i of
            // ((z1^j - z2^j) / (z1 - z2))^2). For i = 1 the factor is 1, so std[1] equals std[0].
            double tempMultiplyBy =
                errorStdDeviation[0] / 
                Math.abs(errorVarianceCoefficients[0] - errorVarianceCoefficients[1]);
            double power0 = 1.0;
            double power1 = 1.0;
            double tempSum = 0.0;
            // Example with a1 = a2 = 0.5: roots -2 and 1, reciprocals -0.5 and 1, |difference|
            // 1.5. Step 2 gives sqrt(2.25 + 0.5625) / 1.5 ≈ 1.118 times std[0].
            for (int i = 1; i < errorStdDeviation.length; i++) 
            {
                // After iteration i, power0 and power1 hold z1^i and z2^i, kept as running
                // products.
                power0 *= errorVarianceCoefficients[0];
                power1 *= errorVarianceCoefficients[1];
                double tempDiff = power0 - power1;
                tempSum += tempDiff * tempDiff;
                errorStdDeviation[i] = 
                    Math.sqrt(tempSum) * tempMultiplyBy;
            }
        }
        return errorStdDeviation;
    }

    /**
     * @return array of autoregression coefficients (ai array, i = 1 .. n)
     */
    public double[] getCoefficients () {
        return autoregressionCoefficients;
    }

    /**
     * Get standard deviation of error distribution for predicting N
     * steps in advance.
     * @param stepsAhead    number of steps in advance
     * @return standard deviation
     * @exception PredictorException if BEYOND HORIZON, or input parameter 
     *              'stepsAhead' is < zero
     */
    public double getErrorStdDeviation (int stepsAhead) throws PredictorException 
    {
        // Valid indexes are 0 .. maxPredictionSteps, and index 0 is the zero horizon. Entries read
        // before calculateErrorStdDeviation runs are 0.0.
        if (stepsAhead >= errorStdDeviation.length) 
        {
            throw new PredictorException(ErrorCode.beyondPredictionHorizon);
        }
        try 
        {
            // A negative stepsAhead throws ArrayIndexOutOfBoundsException here, which is caught
            // and rethrown with the message below.
            return errorStdDeviation[stepsAhead];
        }
        catch (Exception e) 
        {
            throw new PredictorException (ErrorCode.unexpectedPredictorError, 
                "getErrorStdDeviation: input parameter 'stepsAhead' must be >= 0.");
        }
    }

    /**
     * Predict value.
     * @param sampleBuffer  all historical values (x1 .. xn)
     * @param stepsAhead    number of steps in advance; 0 returns the last
     *                      historical value
     * @return predicted value xp
     * @exception PredictorException if 'sampleBuffer' is null or has fewer values
     *            than autoregression degree
     */
    public double predict (double[] sampleBuffer, int stepsAhead) 
        throws PredictorException {

        // input[0] holds the newest sample and input[degree - 1] the oldest one used, so
        // coefficient k weights the value k + 1 steps back.
        double[] input = new double[degree];
        try {
            for (int i = 0; i < degree; i++) {
                // according to AR formula must start from end of array
                input[i] = sampleBuffer[sampleBuffer.length - i - 1];
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {
            // Reached when the buffer holds fewer than degree samples, including an empty buffer.
            throw new PredictorException (ErrorCode.unexpectedPredictorError, 
                "predict: input parameter 'sampleBuffer' must have as many values as "
                + "autoregression degree.");
        }
        catch (NullPointerException e) {
            throw new PredictorException (ErrorCode.unexpectedPredictorError, 
                "predict: input parameter 'sampleBuffer' cannot be null.");
        }

        double output = 0.0;
        // A stepsAhead of zero or less skips the loop and returns the newest sample. Each
        // predicted value is fed back as the newest input for the next step.
        for (int i = 0; i < stepsAhead; i++) {
            output = 0.0;
            for (int k = 0; k < degree; k++) {
                output += autoregressionCoefficients[k] * input[k];
            }
            // shift the delay line by one position and put the new value first
            for (int k = degree - 1; k > 0; k--) {
                input[k] = input[k - 1];
            }
            input[0] = output;
        }
        return input[0];
    }

    /**
     * Optimized version of {@link #predict(double[], int)} for the case
     * when degree of autoregression = 2.
     * This method is also <I>public</I> for tuning reasons.
     * <P>This method doesn't check for correctness of parameters.
     * @param initDelay0    previous historical sample
     * @param initDelay1    sample before previous
     * @param stepsAhead    number of steps in advance; 0 returns 'initDelay0'
     * @return predicted value xp
     */
    public double optimizedPredictDegree2 (double initDelay0, double initDelay1, 
    int stepsAhead) {

        // Same recurrence as predict but without allocating an array. Only coefficients 0 and 1
        // are used, so for a higher degree the result differs from predict.
        double delay0 = initDelay0;
        double delay1 = initDelay1;
        for (int i = 0; i < stepsAhead; i++) {
            double output = 
                autoregressionCoefficients[0] * delay0 + 
                autoregressionCoefficients[1] * delay1;
            delay1 = delay0;
            delay0 = output;
        }
        return delay0;
    }

    /**
     * Solve <I>degree</I> equations with <I>degree</I> variables in format:<BR>
     * <CODE>x1 * a1 + x2 * a2 + ... + xn * an = b</CODE>
     *<BR>
     *Gaussian elimination without row exchange is used:
     *<UL>
     *<LI>
     *each row is divided by its pivot element, creating 1 in main position
     *<LI>
     *using the main 1 value it nullifies values under it.
     *</UL>
     * The resulting upper triangle matrix is resolved starting from the bottom row.
     * @param matrix            [degree][degree + 1] matrix: first degree columns represent
     *                          variables [0..degree - 1], last column [degree] contains free
     *                          words of equations [0 .. degree - 1]; modified in place
     * @param degree            number of equations
     * @return resolving variables
     * @exception PredictorException if a pivot element is zero
     */
    private static double[] solveLinearEquations (double[][] matrix, int degree) 
        throws PredictorException {

        double[] result = new double[degree];

        // There are no row exchanges: a zero diagonal element throws even when reordering rows
        // would solve the system, and tiny nonzero pivots pass.
        for (int i = 0; i < degree; i++) {
            // precondition: having already nullified columns 0...i - 1 below i-th row
            double pivot = matrix[i][i];
            if (pivot == 0.0) {
                throw new PredictorException(ErrorCode.singularSystemOfLinearEquations);
            }
            // by dividing by pivot element we create 1 in main position
            for (int iCol = i; iCol <= degree; iCol++) {
                matrix[i][iCol] /= pivot;
            }
            // nullify all values in column i, below i-th row
            for (int iRow = i + 1; iRow < degree; iRow++) {
                for (int iCol = i + 1; iCol <= degree; iCol++) {
                    // matrix[iRow][i] is the row multiplier. Column i is skipped so the multiplier
                    // stays fixed for the whole row, and it is cleared only afterwards.
                    matrix[iRow][iCol] -= matrix[i][iCol] * matrix[iRow][i];
                }
                matrix[iRow][i] = 0;
	    }
        }
        // Back substitution from the last row; each result uses the results already found for the
        // rows below.
        for (int iRow = degree - 1; iRow >= 0; iRow--) {
            // note that pivot element is already 1.0
            result[iRow] = matrix[iRow][degree];
            for (int iCol = iRow + 1; iCol < degree; iCol++) {
                result[iRow] -= matrix[iRow][iCol] * result[iCol];
            }
        }
        return result;
    }

    /**
     * Simple method to solve x*x*a + x*b + c = 0 equation.
     * @param a     coefficient of the second degree
     * @param b     coefficient of the first degree
     * @param c     equation constant
     * @return array of resolving variables (or null if there are no real solutions)
     */
    private static double[] solveSecondDegreeEquation (double a, double b, double c) {
        double[] result = new double[2];
        // Linear case: the single root -c / b is stored twice, and with b == 0 it is infinite or
        // NaN.
        if (a == 0) {
            result[0] = -c / b;
            result[1] = result[0];
            return result;
        }
        // D = b * b - 4 * a * c
        double delta = b * b - 4.0 * a * c;
        if (delta < 0) {
            // there are no real solutions, roots are complex numbers
            return null;
        }
        delta = Math.sqrt(delta);
        // order is: (root with "-delta") then (root with "+delta")
        result[0] = (-b - delta) / (2.0 * a);
        result[1] = (-b + delta) / (2.0 * a);
        return result;
    }
}
