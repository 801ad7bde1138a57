package com.quasavio.kanaha.controller.appcontroller.workloadmodel.processor;

/**
 *Holds information about an output.
 */
public class OutputDescriptor{
    /**
     * Holds information about an output.
     * It uses the OutputGenerator for actual calculation, so it is
     * more a pointer to the real output.
     *
     */
    public static final String IBM_COPYRIGHT = "Licensed Materials - Property of IBM\n" +
    "5724-F75\n" +
    "(C) Copyright IBM Corp.  2003\n" +
    "All Rights Reserved\n" +
    "US Government Users Restricted Rights -Use, duplication or \n" +
    "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    /**
     * Holds no value itself. getResult reads the generator's table, which exists only after
     * createProcessors has allocated it.
     */
    private OutputGenerator outGenerator;

    private String signalType;
    private int resultIndex;
    /**
     * Aggregation codes come from WorkLoadModelFactory.getAggregateType and are only stored here.
     */
    private int clusterAggregate;
    private int serverAggregate;

    /**
     * Creates an OutputDescriptor running on a processor.
     * @param newOutGenerator Pointer to the Output generator
     * @param newSignalType Type of the signal that is generated
     * @param clusterAggregationType Cluster aggregation type
     * @param serverAggregationType Server aggregation type
     * @param newResultIdx Index to the location where output is stored in Output Generator
     */
    public OutputDescriptor(OutputGenerator newOutGenerator, String newSignalType,
                            int clusterAggregationType, int serverAggregationType,
                            int newResultIdx) {
        outGenerator = newOutGenerator;
        setResultIndex(newResultIdx);
        setSignalType(newSignalType);
        setClusterAggregate(clusterAggregationType);
        setServerAggregate(serverAggregationType);
    }

    /**
     * Returns the signal type if this output.
     * @return the type of the signal
     */
    public String getSignalType() {
        return signalType;
    }

    /**
     * Logical type for signal.
     * @param signalType
     */
    public void setSignalType(String signalType) {
        this.signalType = signalType;
    }

    /**
     * Index to the location where output is in the result table.
     */
    public void setResultIndex(int resultIndex) {
        this.resultIndex = resultIndex;
    }

    /**
     * Index to the location where output is in the result table.
     */
    public int getResultIndex() {
        return resultIndex;
    }

    /**
     *
     * When the result is available the work load model asks for the value.
     *
     * @param iTier
     * @param iServiceClass
     *
     * @return double
     */
    public double getResult(int iTier, int iServiceClass) {
        // The first index is the cluster position in the generator's table. resultIndex is unique
        // across all processors of one application.
        return outGenerator.getStoredResult(iTier, iServiceClass, resultIndex);
    }

    /**
     * @param clusterAggregate the clusterAggregate to set
     */
    public void setClusterAggregate(int clusterAggregate) {
        this.clusterAggregate = clusterAggregate;
    }

    /**
     * @return the clusterAggregate
     */
    public int getClusterAggregate() {
        return clusterAggregate;
    }

    /**
     * @param serverAggregate the serverAggregate to set
     */
    public void setServerAggregate(int serverAggregate) {
        this.serverAggregate = serverAggregate;
    }

    /**
     * @return the serverAggregate
     */
    public int getServerAggregate() {
        return serverAggregate;
    }

}
