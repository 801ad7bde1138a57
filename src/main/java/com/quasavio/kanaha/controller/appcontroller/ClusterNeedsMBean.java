/*
 * Declares the standard MBean management interface that ClusterNeeds implements, so a JMX server
 * exposes a cluster's server count.
 */
package com.quasavio.kanaha.controller.appcontroller;

/**
 * MBean interface for ClusterNeeds for an application for an AppController.
 */
public interface ClusterNeedsMBean{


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
     * With nothing before the colon, this name falls in the MBean server's default domain.
     */
    public static final String OBJECT_NAME = ":type=ClusterNeeds";
        
    /**
     * This getter and setter pair makes NumberOfServers a read-write JMX attribute.
     */
    public double getNumberOfServers();
    public void   setNumberOfServers(double newNumberOfServers);
	
}
