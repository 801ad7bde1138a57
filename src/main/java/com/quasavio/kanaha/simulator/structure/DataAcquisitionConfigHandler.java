/*
 * Gives the data acquisition engine drivers that read their values from one shared Simulator, and
 * reports how often polling should run. The constructor stores the simulator, then looks for the
 * simulator XML element and, when it exists, reads the polling period from its schedule child.
 * Without that element or attribute, the 4000 ms default stays. Each getDriver call builds a new
 * driver that points at the same simulator instance.
 */
package com.quasavio.kanaha.simulator.structure;

import com.quasavio.kanaha.dataacquisitionengine.Driver;
import com.quasavio.kanaha.dataacquisitionengine.MetricContext;
import com.quasavio.kanaha.datacentermodel.CommonUC;
import com.quasavio.kanaha.simulator.Simulator;
import com.quasavio.kanaha.util.XmlSetting;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Config handler that hands out simulator-backed data acquisition drivers.
 */
public class DataAcquisitionConfigHandler
        extends
            com.quasavio.kanaha.dataacquisitionengine.DefaultConfigHandler {
    public static final String IBM_COPYRIGHT = "Licensed Materials - Property of IBM\n5724-F75\n"
            + "(C) Copyright IBM Corp.  2003\n"
            + "All Rights Reserved\n"
            + "US Government Users Restricted Rights -Use, duplication or \n"
            + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    protected static Logger log = Logger
            .getLogger(DataAcquisitionConfigHandler.class);

    /**
     * Handed to every driver built by getDriver, so all of them poll the same model and lock on
     * the same object.
     */
    private Simulator simulator = null;

    private static final long DEFAULT_POLLING_PERIOD_MSEC = 4000; // 4 seconds

    // Polling interval parameters, may be overridden from xml
    private long pollingPeriod = DEFAULT_POLLING_PERIOD_MSEC;

    
    public DataAcquisitionConfigHandler(CommonUC dcm,
            Simulator simulator) {
        super(dcm);
        this.simulator = simulator;
        Element doc = XmlSetting.getSimulatorElement();
        // No simulator element means there are no XML settings, so the default period is kept.
        if (doc == null) {
            return;
        }
        loadPollingConfig(doc);
    }

    private void loadPollingConfig(Element e) {
        Element se = e.getChild("schedule");
        if (se != null) {
            try {
                // A missing attribute makes parseLong receive null, and bad text fails to parse.
                // Both throw, the message is logged at info level, and the period keeps its
                // earlier value.
                pollingPeriod = Long.parseLong(se.getAttributeValue("iteration-period"));
            } catch (Exception x) {
                log.info(x.getMessage());
            }
        }
    }

    public Driver getDriver(int dcmObjectId, MetricContext context) {
        // The object id and context arguments are ignored here. Because each call gets its own
        // instance, cached poll values are never shared between drivers.
        DataAcquisitionDriver d = new DataAcquisitionDriver();
        d.setSimulator(simulator);
        return d;
    }

    /**
     * Returns the number of milliseconds elapsed before the next polling round is
     * performed.
     */
    public long getPollingPeriod() {
        // Holds either 4000 or the XML value. The value is not range-checked, so zero or negative
        // values are returned as given.
        return pollingPeriod;
    }
}
