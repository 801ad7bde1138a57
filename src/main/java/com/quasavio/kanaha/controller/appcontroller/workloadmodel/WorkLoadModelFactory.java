/*
 * Assembles an AppWorkLoadModel for an application. Processor templates, each carrying its signal
 * templates, are read from the data center model once and cached in a static table. Every call
 * then builds a WorkLoadCluster for each application cluster and lets an OutputGenerator create
 * processors from the cached templates and those clusters. The generator is wrapped with the same
 * clusters collection, whose order fixes the tier indices.
 */
package com.quasavio.kanaha.controller.appcontroller.workloadmodel;

import com.quasavio.kanaha.controller.appcontroller.workloadmodel.processor.OutputGenerator;
import com.quasavio.kanaha.datacentermodel.Application;
import com.quasavio.kanaha.datacentermodel.ApplicationUC;
import com.quasavio.kanaha.datacentermodel.Cluster;
import com.quasavio.kanaha.datacentermodel.ProcessorTemplate;
import com.quasavio.kanaha.datacentermodel.SignalTemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

public class WorkLoadModelFactory {
    public static final String IBM_COPYRIGHT = "Licensed Materials - Property of "
            + "Acme\n" + "5724-F75\n" + "(C) Copyright Acme Corp.  2003\n"
            + "All Rights Reserved\n"
            + "US Government Users Restricted Rights -"
            + "Use, duplication or \n"
            + "disclosure restricted by GSA ADP Schedule Contract with Acme Corp.";

    /**
     * Shared by all callers and filled on the first createNewAppWLM call; later calls reuse it,
     * even with a different dcm, unless it is set back to null.
     */
    public static Hashtable processorsTemplate = null;

    /**
     * Retrieve the application/processor/signal definitions, for use in
     * clustering/partitioning.
     */
    public static Hashtable buildTemplate(ApplicationUC dcm) {
        Hashtable genericTemplate = new Hashtable();

        Collection procList = dcm.findAllProcessorTemplates();
        ProcessorTemplate pt;
        Iterator pIter = procList.iterator();
        while (pIter.hasNext()) {
            pt = (ProcessorTemplate) pIter.next();
            // Keyed by Integer processor id; a duplicate id replaces the earlier template in the
            // table.
            genericTemplate.put(new Integer(pt.getProcessorId()), pt);

            //
            // Pull the signal templates and insert into the processors.
            Collection signalList = dcm.findSignalTemplatesByProcessorId(pt
                    .getProcessorId());
            Iterator sIter = signalList.iterator();
            while (sIter.hasNext()) {
                SignalTemplate st = (SignalTemplate) sIter.next();
                // Signals are attached to the template object itself, so the cached table carries
                // them.
                pt.addSignal(st);
            }
        }
        return genericTemplate;
    }

    public static WorkLoadModel createNewAppWLM(
            ApplicationUC dcm,
            Application application,
            Collection clusters) throws WorkloadModelException {
        // Build the processor templates once
        if (processorsTemplate == null) {
            processorsTemplate = buildTemplate(dcm);
        }

        Iterator clusterIter = clusters.iterator();
        Cluster appCluster;
        WorkLoadCluster workCluster;
        ArrayList wlmClusters = new ArrayList();
        // wlmClusters keeps the iteration order of clusters, which AppWorkLoadModel later uses as
        // the tier index.
        while (clusterIter.hasNext()) {
            appCluster = (Cluster) clusterIter.next();
            workCluster = new WorkLoadCluster(appCluster);
            // Every template's processor id is passed, though the ids are used only for clusters
            // without processor infos.
            workCluster.storeInputParameter(dcm, getProcessorIds());
            wlmClusters.add(workCluster);
        }

        // Create new output generator
        OutputGenerator appOutputGenerator = new OutputGenerator(dcm);

        appOutputGenerator.createProcessors(processorsTemplate, application
                .getId(), wlmClusters);

        return new AppWorkLoadModel(application, clusters, appOutputGenerator);
    }

    /**
     * returns array of processor ids for all processor templates in the factory
     * 
     * @return int[] array of processor ids
     */
    private static int[] getProcessorIds() {
        // Hashtable key order is unspecified, so the ids come in no fixed order, each exactly
        // once.
        int[] processorIds = new int[processorsTemplate.keySet().size()];

        Iterator iter = processorsTemplate.keySet().iterator();
        int i = 0;
        while (iter.hasNext()) {
            Integer processorIdInt = (Integer) iter.next();
            processorIds[i] = processorIdInt.intValue();
            i++;
        }

        return processorIds;
    }

    /**
     * Returns cross cluster aggregate: 1 for average, 2 otherwise.
     */
    public static int getAggregateType(String strAggregate) {
        int iAggregate;

        // Case-insensitive: "Average" gives 1, while "sum" or an empty string gives 2; a null
        // argument throws NullPointerException.
        if (strAggregate.equalsIgnoreCase("average")) {
            iAggregate = 1;
        } else {
            iAggregate = 2;
        }
        return iAggregate;
    }
}
