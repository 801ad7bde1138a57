/*
 * Holds the numeric settings for one pool's fitness calculation: eleven doubles for curve points,
 * target CPU, plateau width, change increments and idle targets, plus two integer pool sizes.
 * Values come from stored pool properties, from explicit arguments, or from an existing instance
 * combined with new pool sizes. Every field has a public setter, so an instance can change after
 * construction, and nothing checks ranges or the ordering between values. The string constants
 * near the end are the property keys that the first constructor reads.
 */
package com.quasavio.kanaha.resourcebroker.optimizer.fitnessfunction;

import com.quasavio.kanaha.resourcebroker.optimizer.PersistedPoolProperties;

public class FitnessPoolParameters {

   /**
    * Reads each double through fetchDouble, passing the matching key constant and 0D. The two pool
    * sizes are not read here, so idlePoolSize and maxPoolSize stay at their initial 0 until a
    * setter is called.
    */
   public FitnessPoolParameters(PersistedPoolProperties params) {
      this.configChangeFirstIncrement = params.fetchDouble(CONFIG_CHANGE_FIRST_INCREMENT, 0D);
      this.configChangeSubsequentIncrements = params.fetchDouble(CONFIG_CHANGE_SUBSEQUENT_INCREMENTS, 0D);
      this.fitnessCurveAtOneHighPriority = params.fetchDouble(FITNESS_CURVE_AT_ONE_HIGH_PRIORITY, 0D);
      this.fitnessCurveAtOneLowPriority = params.fetchDouble(FITNESS_CURVE_AT_ONE_LOW_PRIORITY, 0D);
      this.fitnessCurveAtZeroHighPriority =  params.fetchDouble(FITNESS_CURVE_AT_ZERO_HIGH_PRIORITY, 0D);
      this.fitnessCurveAtZeroLowPriority = params.fetchDouble(FITNESS_CURVE_AT_ZERO_LOW_PRIORITY, 0D);
      this.fitnessCurveMax = params.fetchDouble(FITNESS_CURVE_MAX, 0D);
      this.fitnessCurveTargetCPU =   params.fetchDouble(FITNESS_CURVE_TARGET_CPU, 0D);
      this.fitnessCurveTargetPlateauWidth = params.fetchDouble(FITNESS_CURVE_TARGET_PLATEAU_WIDTH, 0D);
      this.idleFactor = params.fetchDouble(IDLE_FACTOR, 0D);
      this.targetIdleServers = params.fetchDouble(TARGET_IDLE_SERVERS, 0D);

   }
 
   /**
    * All values are positional and mostly the same type, and the parameter order differs from the
    * field order (the at-zero values come first, then max, then the at-one values). Swapped
    * arguments therefore compile without complaint, so check the order when adding a parameter.
    */
   public FitnessPoolParameters(double fitnessCurveAtZeroLowPriority, double fitnessCurveAtZeroHighPriority, double fitnessCurveMax, double fitnessCurveAtOneLowPriority, double fitnessCurveAtOneHighPriority, double fitnessCurveTargetCPU, double fitnessCurveTargetPlateauWidth, double configChangeFirstIncrement, double configChangeSubsequentIncrements, double idleFactor, int idlePoolSize, int maxPoolSize, double targetIdleServers) {
      this.configChangeFirstIncrement = configChangeFirstIncrement;
      this.configChangeSubsequentIncrements=configChangeSubsequentIncrements;
      this.fitnessCurveAtZeroLowPriority = fitnessCurveAtZeroLowPriority;
      this.fitnessCurveAtZeroHighPriority = fitnessCurveAtZeroHighPriority;
      this.fitnessCurveAtOneLowPriority = fitnessCurveAtOneLowPriority;
      this.fitnessCurveAtOneHighPriority = fitnessCurveAtOneHighPriority;
      this.fitnessCurveMax = fitnessCurveMax;
      this.fitnessCurveTargetCPU = fitnessCurveTargetCPU;
      this.fitnessCurveTargetPlateauWidth = fitnessCurveTargetPlateauWidth;
      this.idleFactor = idleFactor;
      this.idlePoolSize = idlePoolSize;
      this.maxPoolSize = maxPoolSize;
      this.targetIdleServers = targetIdleServers;
   }
   /**
    * Copies the eleven double values from ref as they are at this moment and replaces only the two
    * pool sizes. Because the fields are primitives, later setter calls on either object do not
    * affect the other. A null ref throws NullPointerException on the first getter call.
    */
   public FitnessPoolParameters(FitnessPoolParameters ref, int idlePoolSize, int maxPoolSize) {
         this.configChangeFirstIncrement =  ref.getConfigChangeFirstIncrement();
         this.configChangeSubsequentIncrements= ref.getConfigChangeSubsequentIncrements();
         this.fitnessCurveAtZeroLowPriority =  ref.getFitnessCurveAtZeroLowPriority();
         this.fitnessCurveAtZeroHighPriority =  ref.getFitnessCurveAtZeroHighPriority();
         this.fitnessCurveAtOneLowPriority = ref.getFitnessCurveAtOneLowPriority();
         this.fitnessCurveAtOneHighPriority =  ref.getFitnessCurveAtOneHighPriority();
         this.fitnessCurveMax  =ref.getFitnessCurveMax();
         this.fitnessCurveTargetCPU =  ref.getFitnessCurveTargetCPU();
         this.fitnessCurveTargetPlateauWidth = ref.getFitnessCurveTargetPlateauWidth();
         this.idleFactor = ref.getIdleFactor();
         this.idlePoolSize = idlePoolSize;
         this.maxPoolSize =maxPoolSize;
         this.targetIdleServers = ref.getTargetIdleServers();
   }

   /**
    * Double.MIN_VALUE is the smallest positive double (about 4.9e-324), not the most negative
    * value. Field initializers run before each constructor body, and every constructor then
    * assigns all the double fields.
    */
   private double configChangeFirstIncrement = Double.MIN_VALUE;
   private double configChangeSubsequentIncrements = Double.MIN_VALUE;
   private double idleFactor = Double.MIN_VALUE;
   /**
    * Only the explicit-argument and copy constructors set the two pool sizes.
    */
   private int idlePoolSize = 0;
   private int maxPoolSize = 0;
   private double targetIdleServers = Double.MIN_VALUE;

   private double fitnessCurveAtOneHighPriority = Double.MIN_VALUE;
   private double fitnessCurveAtOneLowPriority = Double.MIN_VALUE;
   private double fitnessCurveAtZeroHighPriority =  Double.MIN_VALUE;
   private double fitnessCurveAtZeroLowPriority = Double.MIN_VALUE;
   private double fitnessCurveMax =Double.MIN_VALUE;
   private double fitnessCurveTargetCPU = Double.MIN_VALUE;
   private double fitnessCurveTargetPlateauWidth = Double.MIN_VALUE;
   
   
   
   /**
    * Builds one line listing all thirteen fields in a fixed order. For an instance whose values
    * are all zero it starts "Fitness Pool Parameters:  configChangeFirstIncrement=0.0", with two
    * spaces after the colon, and ends ", idlePoolSize=0, maxPoolSize=0, targetIdleServers=0.0".
    */
   public String toString() {
      StringBuffer buf = new StringBuffer();
      buf.append("Fitness Pool Parameters: ");
      buf.append(" configChangeFirstIncrement=").append(this.configChangeFirstIncrement);
      buf.append(", configChangeSubsequentIncrements=").append(this.configChangeSubsequentIncrements);
      buf.append(", fitnessCurveAtOneHighPriority=").append(this.fitnessCurveAtOneHighPriority);
      buf.append(", fitnessCurveAtOneLowPriority=").append(this.fitnessCurveAtOneLowPriority);
      buf.append(", fitnessCurveAtZeroHighPriority=").append(this.fitnessCurveAtZeroHighPriority);
      buf.append(", fitnessCurveAtZeroLowPriority=").append(this.fitnessCurveAtZeroLowPriority);
      buf.append(", fitnessCurveMax=").append(this.fitnessCurveMax);
      buf.append(", fitnessCurveTargetCPU=").append(this.fitnessCurveTargetCPU);
      buf.append(", fitnessCurveTargetPlateauWidth=").append(this.fitnessCurveTargetPlateauWidth);
      buf.append(", idleFactor=").append(this.idleFactor);
      buf.append(", idlePoolSize=").append(this.idlePoolSize);
      buf.append(", maxPoolSize=").append(this.maxPoolSize);
      buf.append(", targetIdleServers=").append(this.targetIdleServers);
      return buf.toString();
   }


   public double getConfigChangeFirstIncrement() {
      return configChangeFirstIncrement;
   }

   /**
    * Setters accept any value, including negative numbers or NaN, and the new value is seen by
    * every later reader of this instance.
    */
   public void setConfigChangeFirstIncrement(double configChangeFirstIncrement) {
      this.configChangeFirstIncrement = configChangeFirstIncrement;
   }

   public double getConfigChangeSubsequentIncrements() {
      return configChangeSubsequentIncrements;
   }

   public void setConfigChangeSubsequentIncrements(double configChangeSubsequentIncrements) {
      this.configChangeSubsequentIncrements = configChangeSubsequentIncrements;
   }

   public double getFitnessCurveAtOneHighPriority() {
      return fitnessCurveAtOneHighPriority;
   }

   public void setFitnessCurveAtOneHighPriority(double fitnessCurveAtOneHighPriority) {
      this.fitnessCurveAtOneHighPriority = fitnessCurveAtOneHighPriority;
   }

   public double getFitnessCurveAtOneLowPriority() {
      return fitnessCurveAtOneLowPriority;
   }

   public void setFitnessCurveAtOneLowPriority(double fitnessCurveAtOneLowPriority) {
      this.fitnessCurveAtOneLowPriority = fitnessCurveAtOneLowPriority;
   }

   public double getFitnessCurveAtZeroHighPriority() {
      return fitnessCurveAtZeroHighPriority;
   }

   public void setFitnessCurveAtZeroHighPriority(double fitnessCurveAtZeroHighPriority) {
      this.fitnessCurveAtZeroHighPriority = fitnessCurveAtZeroHighPriority;
   }

   public double getFitnessCurveAtZeroLowPriority() {
      return fitnessCurveAtZeroLowPriority;
   }

   public void setFitnessCurveAtZeroLowPriority(double fitnessCurveAtZeroLowPriority) {
      this.fitnessCurveAtZeroLowPriority = fitnessCurveAtZeroLowPriority;
   }

   public double getFitnessCurveMax() {
      return fitnessCurveMax;
   }

   public void setFitnessCurveMax(double fitnessCurveMax) {
      this.fitnessCurveMax = fitnessCurveMax;
   }

   public double getFitnessCurveTargetCPU() {
      return fitnessCurveTargetCPU;
   }

   public void setFitnessCurveTargetCPU(double fitnessCurveTargetCPU) {
      this.fitnessCurveTargetCPU = fitnessCurveTargetCPU;
   }

   public double getFitnessCurveTargetPlateauWidth() {
      return fitnessCurveTargetPlateauWidth;
   }

   public void setFitnessCurveTargetPlateauWidth(double fitnessCurveTargetPlateauWidth) {
      this.fitnessCurveTargetPlateauWidth = fitnessCurveTargetPlateauWidth;
   }

   public double getIdleFactor() {
      return idleFactor;
   }

   public void setIdleFactor(double idleFactor) {
      this.idleFactor = idleFactor;
   }

   public int getIdlePoolSize() {
      return idlePoolSize;
   }

   /**
    * Needed after the properties constructor, which leaves this size and maxPoolSize at 0.
    */
   public void setIdlePoolSize(int idlePoolSize) {
      this.idlePoolSize = idlePoolSize;
   }

   public int getMaxPoolSize() {
      return this.maxPoolSize;
   }
   public void setMaxPoolSize(int maxPoolSize ) {
       this.maxPoolSize = maxPoolSize;
    }
 

   public double getTargetIdleServers() {
      return targetIdleServers;
   }

   public void setTargetIdleServers(double targetIdleServers) {
      this.targetIdleServers = targetIdleServers;
   }



   /**
    * Property keys read by the properties constructor, each prefixed "fitness-". Changing a key
    * string changes which stored property is fetched for that field.
    */
   public static final String CONFIG_CHANGE_FIRST_INCREMENT = "fitness-configChangeFirstIncrement"; //$NON-NLS-1$
   public static final String CONFIG_CHANGE_SUBSEQUENT_INCREMENTS = "fitness-configChangeSubsequentIncrements"; //$NON-NLS-1$
   public static final String FITNESS_CURVE_AT_ONE_LOW_PRIORITY = "fitness-curveAtOne-lowPriority"; //$NON-NLS-1$
   public static final String FITNESS_CURVE_AT_ONE_HIGH_PRIORITY = "fitness-curveAtOne-highPriority"; //$NON-NLS-1$
   public static final String FITNESS_CURVE_AT_ZERO_LOW_PRIORITY = "fitness-curveAtZero-lowPriority"; //$NON-NLS-1$
   public static final String FITNESS_CURVE_AT_ZERO_HIGH_PRIORITY = "fitness-curveAtZero-highPriority"; //$NON-NLS-1$
   public static final String FITNESS_CURVE_MAX = "fitness-curveMax"; //$NON-NLS-1$
   public static final String FITNESS_CURVE_TARGET_CPU = "fitness-curveTargetCPU"; //$NON-NLS-1$
   public static final String FITNESS_CURVE_TARGET_PLATEAU_WIDTH = "fitness-curveTargetPlateauWidth"; //$NON-NLS-1$
   public static final String IDLE_FACTOR = "fitness-idleFactor"; //$NON-NLS-1$
   public static final String TARGET_IDLE_SERVERS = "fitness-targetIdleServers"; //$NON-NLS-1$
   
   /**
    * A notice text kept as a public constant; no method in this class reads it.
    */
   public static final String IBM_COPYRIGHT = 
   	  "Licensed Materials - Property of Example Corp"+//$NON-NLS-1$
   	  "\n5724-F75"+//$NON-NLS-1$
	  "\n(C) Copyright Example Corp.  2003"+//$NON-NLS-1$
	  "\nAll Rights Reserved"+//$NON-NLS-1$
	  "\nUS Government Users Restricted Rights -"+//$NON-NLS-1$
	  "Use, duplication or \ndisclosure restricted by GSA ADP Schedule"+//$NON-NLS-1$
	  " Contract with Example Corp.";//$NON-NLS-1$

}
