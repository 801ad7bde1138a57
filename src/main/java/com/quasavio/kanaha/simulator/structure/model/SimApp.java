package com.quasavio.kanaha.simulator.structure.model;

import com.quasavio.kanaha.datacentermodel.Application;
import com.quasavio.kanaha.datacentermodel.ApplicationUC;
import com.quasavio.kanaha.simulator.traffic.LoadObject;

/**
 * Application Peer abstraction
 */
public class SimApp extends SimPeer {

  public static final String IBM_COPYRIGHT = 
			"Licensed Materials - Property of Example Vendor\n"+
       "5724-F75\n"+
       "(C) Copyright Example Vendor  2003\n"+
       "All Rights Reserved\n"+
       "US Government Users Restricted Rights -"+
       "Use, duplication or \n"+
       "disclosure restricted by GSA ADP "+
       "Schedule Contract with Example Vendor.";
    
	private LoadObject loadObj = null;
	
	/**
	 * SimApp Constructor
	 * 
	 * @param isuc, ISU Controller
	 * @param id, long Id
	 */
	public SimApp(ApplicationUC isuc, long id) {
		// Only the id is kept. The controller argument is not stored anywhere in this class.
		super(id);
	}

    /**
     * SimApp Constructor
     * 
     * @param isuc, ISU Controller
     * @param app, Application
     */
    public SimApp(ApplicationUC isuc, Application app) {
        // The peer takes the DCM id of the application, so its id matches the association id used
        // in SimulatorModel.
        super(app.getId());
    }

    /**
     * Set Load Object
     * 
     * @param newLoadObject, LoadObject
     */
    public void setLoadObject(LoadObject newLoadObject) {
        // This value can be null. getLoadObject returns null until this has been called.
        loadObj = newLoadObject;
    }

    /**
     * Get Load Object
     * 
     * @return Load object
     */
    public LoadObject getLoadObject() {
        return loadObj;
    }

}
