/*
 * Keeps a username and password given at construction, together with a polling period. The period
 * starts at 4000 ms and is replaced by the iteration-period attribute of the schedule child of the
 * simulator XML element when that attribute parses as a long. If the simulator element is absent,
 * the default stays. If the attribute is missing or bad, the failure is logged and the default
 * still stands.
 */
package com.quasavio.kanaha.simulator.structure;

import com.quasavio.kanaha.dataacquisitionengine.DefaultConfigHandler;
import com.quasavio.kanaha.datacentermodel.CommonUC;
import com.quasavio.kanaha.util.XmlSetting;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Config handler that keeps the remote credentials and the polling period.
 * 
 */
public class RemoteDataAcquisitionConfigHandler
        extends
            DefaultConfigHandler {
    public static final String IBM_COPYRIGHT = "Licensed Materials - Property of IBM\n5724-F75\n"
            + "(C) Copyright IBM Corp.  2003\n"
            + "All Rights Reserved\n"
            + "US Government Users Restricted Rights -Use, duplication or \n"
            + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    protected static Logger log = Logger
            .getLogger(RemoteDataAcquisitionConfigHandler.class);

    private static final long DEFAULT_POLLING_PERIOD_MSEC = 4000; // 4 seconds

    // Polling interval parameters, may be overridden from xml
    private long pollingPeriod = DEFAULT_POLLING_PERIOD_MSEC;

    private String username=null;
    private String password=null;
    
    public RemoteDataAcquisitionConfigHandler(CommonUC dcm, String username, String password) {
        super(dcm);
        this.username = username;
        this.password = password;
        // A null element means no XML configuration is available, so loading is skipped.
        Element doc = XmlSetting.getSimulatorElement();
        if (doc == null) {
            return;
        }
        loadPollingConfig(doc);
    }

    private void loadPollingConfig(Element e) {
        Element se = e.getChild("schedule");
        if (se != null) {
            try {
                // A null or non-numeric attribute throws inside parseLong. The exception is caught
                // and logged, and pollingPeriod is left unchanged.
                pollingPeriod = Long.parseLong(se.getAttributeValue("iteration-period"));
            } catch (Exception x) {
                log.info(x.getMessage());
            }
        }
    }

    /**
     * Returns the number of milliseconds elapsed before the next polling round is
     * performed.
     */
    public long getPollingPeriod() {
        // Returns the value in milliseconds as loaded, with no range check.
        return pollingPeriod;
    }
}
