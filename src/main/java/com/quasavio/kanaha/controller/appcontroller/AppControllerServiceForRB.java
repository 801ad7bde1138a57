package com.quasavio.kanaha.controller.appcontroller;

/**
 * The portion of the External AppController SOAP interface that is reserved for 
 * use ONLY by the ResourceBalancer.
 * 
 */
public interface AppControllerServiceForRB {


    /**
     * Same constant name as in AppControllerService, so implementers of both interfaces cannot
     * refer to it unqualified.
     */
    public static final String IBM_COPYRIGHT = 
        "Licensed Materials - Property of Example\n" +
        "5724-F75\n" +
        "(C) Copyright Example Corp.  2003\n" +
        "All Rights Reserved\n" +
        "US Government Users Restricted Rights -" +
        "Use, duplication or \n" +
        "disclosure restricted by GSA ADP Schedule " +
        "Contract with Example Corp.";

    
    /**
     * Get next available result from AppControllers.
     * 
     * @return AppControllerServerResult
     */
    public AppControllerServerResult nextResult();
    

}
