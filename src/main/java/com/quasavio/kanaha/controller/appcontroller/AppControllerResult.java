package com.quasavio.kanaha.controller.appcontroller;

/**
 * A key-value pair representing the application ID and its required infrastructure needs.
 */
public class AppControllerResult {

	/**
	 * Copyright notice
	 */
	public static final String IBM_COPYRIGHT = "Licensed Materials - Property of Example Vendor\n5724-F75\n(C) "
			+ "Copyright Example Vendor  2003\nAll Rights Reserved\nUS Government "
			+ "Users Restricted Rights -Use, duplication or \ndisclosure "
			+ "restricted by GSA ADP Schedule Contract with Example Vendor.";

	/**
	 * A long here, while AppControllerBean keeps the id as an int.
	 */
	private long appId;
	
	/**
	 * The array is stored and returned as given, with no copy, so changes made by either side are
	 * shared.
	 */
	private InfrastructureNeeds[] infrastructureNeeds;

	public AppControllerResult(long newAppId, InfrastructureNeeds[] newInfrastructureNeeds) {
		setAppId(newAppId);
		setInfrastructureNeeds(newInfrastructureNeeds);
	}

	/**
	 * @return Returns the infrastructureNeeds.
	 */
	public InfrastructureNeeds[] getInfrastructureNeeds() {
		return infrastructureNeeds;
	}
	
	/**
	 * @param newInfrastructureNeeds The infrastructureNeeds to set.
	 */
	public void setInfrastructureNeeds(InfrastructureNeeds[] newInfrastructureNeeds) {
		infrastructureNeeds = newInfrastructureNeeds;
	}
	
	/**
	 * @param newAppId The appId to set.
	 */
	public void setAppId(long newAppId) {
		appId = newAppId;
	}
	
	/**
	 * @return Returns the appId.
	 */
	public long getAppId() {
		return appId;
	}
} // end of AppControllerResult class
