package com.quasavio.kanaha.controller.appcontroller.workloadmodel;

import com.quasavio.kanaha.util.SignalValueSet;
import com.quasavio.kanaha.util.TimeStampedValue;
import com.quasavio.kanaha.util.TimeStampedValueSet;

/**
 * WorkLoadModel provides for [model] update and response time estimation --
 * given an array of arrival rates.
 */
public interface WorkLoadModel {
    //
    // ADMINISTRATIVE MACHINERY

    static final String IBM_COPYRIGHT = "Licensed Materials - Property of "
            + "Acme\n" + "5724-F75\n" + "(C) Copyright Acme Corp.  2003\n"
            + "All Rights Reserved\n"
            + "US Government Users Restricted Rights -"
            + "Use, duplication or \n"
            + "disclosure restricted by GSA ADP Schedule Contract with Acme Corp.";

    //
    // UPDATE FLAVOR
    void trainOnline(TimeStampedValueSet observedValues);

    // 
    // ESTIMATION FLAVOR
    void estimateResponse(TimeStampedValue[] arrivalRates,
            SignalValueSet estimatedValues) throws WorkloadModelException;
}
