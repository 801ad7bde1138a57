/*
 * Defines one operation that recomputes an application's performance data from the given
 * ApplicationUC and Application.
 */
package com.quasavio.kanaha.simulator.structure;

import com.quasavio.kanaha.datacentermodel.Application;
import com.quasavio.kanaha.datacentermodel.ApplicationUC;

/**
 * Simulator logic that updates the performance data of an application.
 */
public interface SimulatorLogic {
    public static final String IBM_COPYRIGHT = "Licensed Materials - Property of IBM\n5724-F75\n"
            + "(C) Copyright IBM Corp.  2003\n"
            + "All Rights Reserved\n"
            + "US Government Users Restricted Rights -Use, duplication or \n"
            + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    /**
     * Implementations receive both the ApplicationUC and the DCMapp application object and update
     * the performance data; nothing is returned.
     */
    public void updatePerformanceData(ApplicationUC uc, Application DCMapp);
}
