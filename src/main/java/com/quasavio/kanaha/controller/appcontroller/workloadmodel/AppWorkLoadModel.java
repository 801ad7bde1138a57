/*
 * Estimates an application's signal values per cluster, per server and for the whole application
 * from arrival rates, and limits how often online training runs. The estimating is delegated to an
 * OutputGenerator. estimateResponse first gives the generator the server count of each cluster,
 * then the plain arrival rates, then reads each output descriptor and writes its results into the
 * caller's SignalValueSet. A cluster's position in the clusters collection is its tier index, both
 * in the server-count array and in the descriptor results, so the collection must iterate in the
 * same order on every pass. trainOnline uses the count and updateCount fields to skip samples
 * between training passes.
 */
package com.quasavio.kanaha.controller.appcontroller.workloadmodel;

import com.quasavio.kanaha.controller.appcontroller.workloadmodel.processor.ApplicationOutputDescriptor;
import com.quasavio.kanaha.controller.appcontroller.workloadmodel.processor.OutputDescriptor;
import com.quasavio.kanaha.controller.appcontroller.workloadmodel.processor.OutputGenerator;
import com.quasavio.kanaha.datacentermodel.Application;
import com.quasavio.kanaha.datacentermodel.ApplicationUC;
import com.quasavio.kanaha.datacentermodel.Cluster;
import com.quasavio.kanaha.datacentermodel.Server;
import com.quasavio.kanaha.datacentermodel.UCFactory;
import com.quasavio.kanaha.util.SignalValueSet;
import com.quasavio.kanaha.util.TimeStampedValue;
import com.quasavio.kanaha.util.TimeStampedValueSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

class AppWorkLoadModel implements WorkLoadModel {

    public static final String IBM_COPYRIGHT = "Licensed Materials - Property of "
            + "Acme\n" + "5724-F75\n" + "(C) Copyright Acme Corp.  2003\n"
            + "All Rights Reserved\n"
            + "US Government Users Restricted Rights -"
            + "Use, duplication or \n"
            + "disclosure restricted by GSA ADP Schedule Contract with Acme Corp.";

    private static Logger log = Logger.getLogger(AppWorkLoadModel.class
            .getName());

    /**
     * Created in the constructor and used only to look up servers by cluster id.
     */
    private ApplicationUC dcm;

    /**
     * Samples still to skip before the next training pass; it starts at 0, so the first sample
     * trains.
     */
    private int count = 0;

    /**
     * Number of samples skipped after each successful training pass; 0 trains on every sample.
     */
    private int updateCount = 0;

    private ArrayList datalist = new ArrayList();

    private Application application;

    private java.util.Collection clusters;

    private OutputGenerator appOutputGenerator;

    private ArrayList outdesclist = new ArrayList();

    boolean learningEnabled = true;

    public AppWorkLoadModel(Application application,
            java.util.Collection clusters, OutputGenerator outgen) {
        this.application = application;
        this.clusters = clusters;
        dcm = UCFactory.newApplicationUC();
        appOutputGenerator = outgen;
    }

    public void estimateResponse(TimeStampedValue[] arrivalRates,
            SignalValueSet estimatedValues) throws WorkloadModelException {
        int svrnum[] = new int[clusters.size()];
        int iClass, iTier;
        double clusterResult;
        double[] pureArrivalRates;
        OutputDescriptor outDesc;
        Iterator cIter = clusters.iterator();
        ApplicationOutputDescriptor appOutDesc;
        // See if clusters have servers
        for (iTier = 0; cIter.hasNext(); iTier++) {
            Cluster cluster = (Cluster) cIter.next();
            svrnum[iTier] = dcm
                    .findNumberOfServersByClusterId(cluster.getId());
            // The generator always receives at least one server per tier, yet the per-server
            // values below are written only for servers actually found.
            if (svrnum[iTier] == 0) {
                svrnum[iTier] = 1; // treat an empty cluster as one server
            }
        }
        // The catch rethrows the same exception unchanged, so generator failures reach the caller.
        try {
            // Update the number of servers in the output generator
            appOutputGenerator.updateModelServers(svrnum);
            // Convert arrival rates to pure rates
            pureArrivalRates = new double[arrivalRates.length];
            // Timestamps are dropped and only position matters, so entry i keeps class index i.
            for (iClass = 0; iClass < arrivalRates.length; iClass++) {
                pureArrivalRates[iClass] = arrivalRates[iClass].getValue();
            }
            // Generate results
            appOutputGenerator.generateResults(pureArrivalRates);
            // Get application output descriptor
            appOutDesc = appOutputGenerator.getApplicationOutputDescriptor();

            Iterator signalIter = appOutDesc.getOutputDescriptors().iterator();
            while (signalIter.hasNext()) {
                outDesc = (OutputDescriptor) signalIter.next();
                String signalType = outDesc.getSignalType();
                double clusterTotal = 0.0;
                // Logic for storing the results
                // 1.store results for each cluster and also server
                // 2.Store aggregate results for application
                cIter = clusters.iterator();
                for (iTier = 0; cIter.hasNext(); iTier++) {
                    Cluster cluster = (Cluster) cIter.next();
                    // Only column 0 of each tier's results is read.
                    clusterResult = outDesc.getResult(iTier, 0);
                    clusterTotal += clusterResult;
                    // Set cluster value
                    estimatedValues.setClusterValue(cluster.getId(),
                            signalType, clusterResult);

                    // Determine average server load for a tier
                    Collection servers = dcm.findServersByClusterId(cluster
                            .getId());
                    Iterator serverIter = servers.iterator();
                    while (serverIter.hasNext()) {
                        Server currentServer = (Server) serverIter.next();
                        double serverResult;
                        // Server aggregate 1 copies the tier value to every server; otherwise the
                        // tier value is split evenly, so 12.0 over 3 servers gives 4.0 each. An
                        // empty cluster has no servers, so this division never runs with size 0.
                        if (outDesc.getServerAggregate() == 1) {
                            serverResult = outDesc.getResult(iTier, 0);
                        } else {
                            serverResult = outDesc.getResult(iTier, 0)
                                    / servers.size();
                        }
                        estimatedValues.setServerValue(currentServer.getId(),
                                signalType, serverResult);
                    }
                }// Done with clusters
                double appResult;
                // Cluster aggregate 1 averages over all clusters and any other value sums them:
                // tier results 0.2 and 0.4 give 0.3 or 0.6.
                if (outDesc.getClusterAggregate() == 1) {
                    appResult = clusterTotal / clusters.size();
                } else {
                    appResult = clusterTotal;
                }
                estimatedValues.setApplicationValue(appOutDesc
                        .getApplicationId(), signalType, appResult);
            }// Done with signals
        } catch (WorkloadModelException wlmex) {
            throw wlmex;
        }
    }

    public int getUpdateCount() {
        return updateCount;
    }

    /**
     * Does not reset count, so a new interval applies only after the current countdown finishes.
     */
    public void setUpdateCount(int newUpdateCount) {
        updateCount = newUpdateCount;
    }

    public void regenerateBestFitData() {
    }

    public boolean isLearningEnabled() {
        return learningEnabled;
    }

    /**
     * With updateCount 2, samples 1 and 4 train while samples 2 and 3 only count down, so one
     * sample in three trains. On failure the exception is logged at info level and count stays 0,
     * so the next sample tries training again.
     */
    public void trainOnline(TimeStampedValueSet sample) {
        if (count <= 0) {
            try {
                appOutputGenerator.trainOnline(sample);
                count = updateCount;
            } catch (WorkloadModelException wlme) {
                log.info(wlme.getLogString());
            }
        } else {
            count--;
        }
    }
}
