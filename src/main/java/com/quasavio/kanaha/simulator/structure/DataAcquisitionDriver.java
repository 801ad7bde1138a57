/*
 * Answers metric requests from the simulator model rather than from real hardware. The engine must
 * supply a context through setContext, and setSimulator must be called, before doPoll, because
 * both are used without null checks. doPoll locks the shared simulator and copies arrival rate and
 * response time from the cluster peer, CPU utilization from the server peer, or both, into fields.
 * The getters then return those cached values, but only for the context kind that fills them.
 * cloneInstance copies the last polled values together with the simulator reference.
 */
package com.quasavio.kanaha.simulator.structure;

import com.quasavio.kanaha.dataacquisitionengine.DriverException;
import com.quasavio.kanaha.dataacquisitionengine.MetricContext;
import com.quasavio.kanaha.datacentermodel.DataAcquisitionEngineUC;
import com.quasavio.kanaha.datacentermodel.SignalType;
import com.quasavio.kanaha.simulator.Simulator;
import com.quasavio.kanaha.simulator.structure.model.SimPeer;
import com.quasavio.kanaha.simulator.structure.model.SimulatorModel;

import org.apache.log4j.Logger;

/**
 * This is the simulator implementation of data collector driver.
 * 
 *  
 */
public class DataAcquisitionDriver
        extends
            com.quasavio.kanaha.dataacquisitionengine.Driver
        implements
            com.quasavio.kanaha.dataacquisitionengine.ServerDriver,
            com.quasavio.kanaha.dataacquisitionengine.ClusterDriver {
    public static final String IBM_COPYRIGHT = "Licensed Materials - Property of IBM\n5724-F75\n"
            + "(C) Copyright IBM Corp.  2003\n"
            + "All Rights Reserved\n"
            + "US Government Users Restricted Rights -Use, duplication or \n"
            + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    private static Logger log = Logger.getLogger(DataAcquisitionDriver.class);

    /**
     * Cached results of the last doPoll. They stay 0 until the first poll, and are reset to 0 when
     * the peer cannot be found.
     */
    private double arrivalRate = 0.;

    private double cpuUtilization = 0.;

    private double responseTime = 0.;

	/**
	 * Used both as the data source and as the lock in doPoll, so it must be non-null before
	 * polling.
	 */
	Simulator simulator = null;

    
    public DataAcquisitionDriver() {
    }

    /**
     * @param simulator The simulator to set.
     */
    public void setSimulator(Simulator simulator) {
        this.simulator = simulator;
    }

    /**
     * Copies the cached values and shares the same simulator reference, so the clone polls the
     * same model.
     */
    public DataAcquisitionDriver(DataAcquisitionDriver original) {
        super(original);
        arrivalRate = original.arrivalRate;
        cpuUtilization = original.cpuUtilization;
        responseTime = original.responseTime;
        this.simulator = original.simulator;
    }

    /**
     * Returns a copy of this driver with the same polled values and simulator.
     */
    public com.quasavio.kanaha.dataacquisitionengine.Driver cloneInstance() {
        return new DataAcquisitionDriver(this);
    }

    /**
     * Only logs the cancel request.
     */
    public void cancel() {
        log.warn("cancel()");
    }

    /**
     * Nothing is prepared ahead of time; all reading happens inside doPoll.
     */
    public void preparePoll() {
    }

    public void setContext(MetricContext ctx, DataAcquisitionEngineUC uc)
            throws DriverException {
        super.setContext(ctx, uc);
    }

    public void doPoll() throws com.quasavio.kanaha.dataacquisitionengine.DriverException {

        // Every driver built by the config handler locks this same instance, so their polls run
        // one at a time against the model.
        synchronized (simulator) {

            SimulatorModel simulatorModel = simulator.getSimModel();
            // The cluster and server checks are independent. A context that is both refreshes all
            // three values in a single poll.
            if (super.context.isCluster()) {
                // Cluster peers are found by the context id together with the DCM object id.
                SimPeer simPeer = simulatorModel.getClusterPeer(
                        super.context.getId(),
                        super.context.getDcmObject().getId());
                if (simPeer == null) {
                    log.warn("doPoll(): Null simCluster for Cluster id="
                            + super.context.getId());
                    // Resetting to 0 stops a value from an earlier poll being reported when the
                    // peer no longer exists.
                    arrivalRate = 0;
                    responseTime= 0;
                } else {
                    arrivalRate = simPeer.getPerformanceData(SignalType.ARRIVAL_RATE);
                    responseTime = simPeer.getPerformanceData(SignalType.RESPONSE_TIME);
                }
            }
            if (super.context.isServer()) {
                // Server peers are found by the context id alone.
                SimPeer simServer = simulatorModel.getServerPeer(super.context.getId());
                if (simServer == null) {
                    log.warn("doPoll(): Null SimPeer for Server id="
                            + super.context.getId());
                    cpuUtilization = 0;
                } else {
                    cpuUtilization = simServer.getPerformanceData(SignalType.CPU_UTILIZATION);
                    log.debug("doPoll(): Server id="
                            + super.context.getId()+", simPeer id="+simServer.getId()+", signal="
                            + SignalType.CPU_UTILIZATION.getName()
                            + ", value=" + cpuUtilization);
                }
            }
        }

    }

    public String getXmlString() {
        // Produces a single empty element, for example simulator-driver with a context attribute
        // holding context.toString().
        return "<simulator-driver " + "context='" + context.toString()
                + "'" + "/>";
    }

    public double getArrivalRate() {
        // Arrival rate is only filled for cluster contexts, so any other context gets
        // NoSuchElementException rather than a meaningless 0.
        if (!super.context.isCluster())
            throw new java.util.NoSuchElementException();
        return arrivalRate;
    }

    public double getResponseTime() {
        if (!super.context.isCluster())
            throw new java.util.NoSuchElementException();
        return responseTime;
    }

    public double getCpuUtilization() throws java.util.NoSuchElementException {
        // Only server contexts poll CPU utilization. Non-server contexts are rejected in the same
        // way as the cluster getters.
        if (!super.context.isServer())
            throw new java.util.NoSuchElementException();
        return cpuUtilization;
    }

}
