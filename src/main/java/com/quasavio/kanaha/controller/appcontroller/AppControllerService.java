package com.quasavio.kanaha.controller.appcontroller;

/**
 * The application controller estimates the quantity and type of infrastructure 
 * resources needed to serve an application.
 */
public interface AppControllerService{
	

    /**
     * A class implementing this interface and another one with the same constant name must qualify
     * it, or declare its own field to hide both.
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
	 * Public constant naming this service; anything that refers to it by this name depends on the
	 * exact string.
	 */
	public static final String SOAP_SERVICE =
		"app-controller";
    
    /**
     * getBreachProbabilityForCluster is a public method that provides access to 
     * the AppControllerBeanMBean method of the same name.
     * 
     * It is used by the ResourceBalancer to determine what the breach probability 
     * of the next n servers will be (n = delta servers).  
     * 
     * It is not clear if this is indeed the right method since the number of clusters
     * is not taken into account ... if just one new server is added, the breach probability
     * should be re-evaluated right away (second call should show no change...).
     */
    public double getBreachProbabilityForCluster(int applicationId, int clusterId);

        
    

}
