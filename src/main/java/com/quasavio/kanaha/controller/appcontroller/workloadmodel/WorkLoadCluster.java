/*
 * Prepares one cluster's workload input for the output generator as a map from workload class id
 * to a Properties set. storeInputParameter reads the application's max-response-time and
 * min-availability objectives through ApplicationUC, substituting defaults and clamping bad
 * values, and turns availability into a CPU utilization limit. It then merges each processor
 * info's ids and properties, plus both SLA values, into that class's Properties. When the cluster
 * has no processor infos, one is created in the data center model for each given processor id.
 * getWorkLoadProperties returns null until storeInputParameter has run.
 */
package com.quasavio.kanaha.controller.appcontroller.workloadmodel;

import com.quasavio.kanaha.datacentermodel.ApplicationUC;
import com.quasavio.kanaha.datacentermodel.Cluster;
import com.quasavio.kanaha.datacentermodel.ProcessorInfo;
import com.quasavio.kanaha.datacentermodel.ServiceLevelObjective;
import com.quasavio.kanaha.datacentermodel.ServiceLevelObjectiveType;
import com.quasavio.kanaha.util.exception.ErrorCode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Work Load Cluster
 */
public class WorkLoadCluster {

    public static final String IBM_COPYRIGHT = "Licensed Materials - Property of "
            + "Acme\n" + "5724-F75\n" + "(C) Copyright Acme Corp.  2003\n"
            + "All Rights Reserved\n"
            + "US Government Users Restricted Rights -"
            + "Use, duplication or \n"
            + "disclosure restricted by GSA ADP Schedule Contract with Acme Corp.";

    private static Logger log = Logger.getLogger(WorkLoadCluster.class
            .getName());

    private int clusterId = 0;

    private int applicationId = 0;

    /**
     * Keyed by Integer workload class id; each storeInputParameter call creates it anew and
     * discards earlier classes.
     */
    private HashMap workLoadProperties = null;

    /**
     * Set to 1 by storeInputParameter whatever the number of classes found; 0 before that.
     */
    private int totalServiceClass = 0;

    private static final double DEFAULT_MAX_RESPONSE_TIME = 0.167;

    private static final double DEFAULT_MIN_AVAILABILITY = 0.95;

    private static final double MAX_CPU_UTILIZATION = 0.99;

    /**
     * Scales availability into a CPU limit: the default availability 0.95 gives 1 - 0.95 * 0.2,
     * about 0.81.
     */
    private static final double AVAILABILITY_CONVERSION_FACTOR = 0.2;

    public WorkLoadCluster(Cluster newAggregateCluster) {
        clusterId = newAggregateCluster.getId();
        applicationId = newAggregateCluster.getApplicationId();
    }

    /**
     * Creates a class's Properties on first use; a later value under the same name overwrites an
     * earlier one. It needs workLoadProperties to be non-null, so it is only called after
     * storeInputParameter builds the map.
     */
    private void storeHashProperties(
            int iClassId,
            String propName,
            String propValue)
    {
        //only created if needed
        Properties propset =
                (Properties) workLoadProperties.get(new Integer(iClassId));
        if (propset == null) {
            propset = new Properties();
            workLoadProperties.put(new Integer(iClassId),
                    propset);
        }
        propset.put(propName, propValue);
    }

    private double fetchResponseTime(
            ApplicationUC dcm,
            double defaultValue) {

        double dblMaxResponseTime;

        // Looks up the objective type by name, then this application's objective of that type; a
        // missing objective falls back to defaultValue.
        ServiceLevelObjectiveType sloResponseTime = dcm
                .findServiceLevelObjectiveType("max-response-time", false);

        ServiceLevelObjective slo = dcm
                .findServiceLevelObjectiveForApplication(applicationId,
                        sloResponseTime.getId());

        if (slo == null) {
            log.error("max-response-time for application " + applicationId
                    + " does not exist. Using default value of "
                    + defaultValue);

            dblMaxResponseTime = defaultValue;

        } else {

            dblMaxResponseTime = slo.getValue();

            // Negative values are logged and clamped to 0; there is no upper bound.
            if (dblMaxResponseTime < 0.0) {
                log.error("max-response-time for application " + applicationId
                        + "=" + dblMaxResponseTime + " is not valid.");
                dblMaxResponseTime = 0.0;
            }

        }
        return dblMaxResponseTime;
    }

    private double fetchAvailability(
            ApplicationUC dcm,
            double defaultValue) {

        double dblAvailability = 0.0;

        ServiceLevelObjectiveType sloAvailability = dcm
                .findServiceLevelObjectiveType("min-availability", false);

        ServiceLevelObjective slo = dcm
                .findServiceLevelObjectiveForApplication(applicationId,
                        sloAvailability.getId());

        if (slo == null) {
            log.error("min-availability for application " + applicationId
                    + " does not exist. Using default value of "
                    + defaultValue);

            dblAvailability = defaultValue;

        } else {
            dblAvailability = slo.getValue();

            // Values outside [0, 1] are logged and clamped to the nearer bound, so 1.2 becomes
            // 1.0.
            if (dblAvailability < 0.0) {
                log.error("min-availability for application " + applicationId
                        + "=" + dblAvailability + " is not valid.");
                dblAvailability = 0.0;
            } else if (dblAvailability > 1.0) {
                log.error("min-availability for application " + applicationId
                        + "=" + dblAvailability + " is not valid.");
                dblAvailability = 1.0;
            }

        }
        return dblAvailability;
    }

    public void storeInputParameter(
            ApplicationUC dcm,
            int[] processorIds) throws WorkloadModelException {

        // get the service levels of the application
        double slaMaxResponse;
        double slaMaxCPU;
        {
            double dblMaxResponseTime;
            double dblAvailability;

            // Fetch the SLA objectives, falling back to defaults.

            dblMaxResponseTime = fetchResponseTime(dcm,
                    DEFAULT_MAX_RESPONSE_TIME);

            dblAvailability = fetchAvailability(dcm,
                    DEFAULT_MIN_AVAILABILITY);

            // Translate availability to a CPU utilization constraint
            slaMaxResponse = dblMaxResponseTime;
            // Since availability lies in [0, 1], the limit lies in [0.8, 1.0]. The cap takes
            // effect only for availability below 0.05: 0.0 gives 1.0, which is capped to 0.99.
            slaMaxCPU = 1 - dblAvailability * AVAILABILITY_CONVERSION_FACTOR;

            if (slaMaxCPU > MAX_CPU_UTILIZATION) {
                slaMaxCPU = MAX_CPU_UTILIZATION;
            }
        }

        ProcessorInfo info;

        //
        // create all the property sets
        totalServiceClass = 1;
        workLoadProperties = new HashMap();
        java.util.Collection processorInfos =
                dcm.findProcessorInfosByClusterId(clusterId);

        // processorIds are used only on this path and are ignored otherwise.
        if (processorInfos.size() == 0) {
            // there are no processorInfos assigned to this cluster, so
            // create some
            processorInfos = createDefaultProcessorInfos(dcm, processorIds);
        }
        Iterator pIter = processorInfos.iterator();
        while (pIter.hasNext()) {
            info = (ProcessorInfo) pIter.next();
            // Infos that share a workload class id merge into one Properties, so later infos
            // overwrite keys such as processor_id.
            int iClassId = info.getWorkloadClassId();
            storeHashProperties(iClassId,
                    "processor_info_id", String.valueOf(info.getId()));
            storeHashProperties(iClassId,
                    "processor_id", String.valueOf(info.getProcessorId()));

            Iterator mIter = info.getProperties().keySet().iterator();
            while (mIter.hasNext()) {
                String propName = (String) mIter.next();
                // Keys and values are cast to String, so a non-String entry throws
                // ClassCastException.
                String propValue = (String) info.getProperties().get(propName);

                storeHashProperties(iClassId, propName, propValue);
            }

            // add slo information to each cluster workload properties
            storeHashProperties(iClassId,
                    "slaMaxResponseTime", String.valueOf(slaMaxResponse));

            storeHashProperties(iClassId,
                    "slaMaxCPU", String.valueOf(slaMaxCPU));

        }
    }

    /**
     * creates an empty processor info for the given cluster for all the given
     * processor ids (this should be all the processors in the application
     * template)
     * 
     * @param dcm reference to the dcm
     * @param processorIds array of processor ids that are required for the
     *            application
     * @return Collection of ProcessorInfos that are empty
     */
    private Collection createDefaultProcessorInfos(
            ApplicationUC dcm,
            int[] processorIds) throws WorkloadModelException {
        // Each processor id is first persisted with a placeholder id of -1, then rebuilt with the
        // id the model returns and an empty property map, so the caller stores only ids and SLA
        // values for it.
        ArrayList processorInfoList = new ArrayList();
        try {
            for (int i = 0; i < processorIds.length; i++) {
                // we need to create a ProcessorInfo entry in the DCM if none
                // exist
                ProcessorInfo tempInfo =
                        new ProcessorInfo(-1, processorIds[i], clusterId);

                int newId = dcm.createProcessorInfo(tempInfo);
                ProcessorInfo info =
                        new ProcessorInfo(newId, processorIds[i], clusterId);
                info.setProperties(new HashMap());

                processorInfoList.add(info);

            }
            return processorInfoList;
        } catch (Exception e) {
            throw new WorkloadModelException(ErrorCode.wlmInvalidConfiguration,
                    e);
        }

    }

    /**
     * Returns the internal map itself, so changes by callers affect this cluster's state.
     */
    public HashMap getWorkLoadProperties() {
        return workLoadProperties;
    }

    public int getTotalServiceClass() {
        return totalServiceClass;
    }

    public int getId() {
        return clusterId;
    }
}
