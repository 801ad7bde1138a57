/*
 * Picks one application's arrival rate from a sequence of LoadFunction pieces. Each piece covers
 * the window from its start time up to start plus duration. The first piece whose window holds the
 * requested time answers, using the time measured from its own start. A time outside every window
 * gives 0.
 */
package com.quasavio.kanaha.simulator.traffic;

import java.util.ArrayList;

public class AppLoadFunction {

	public  static final String IBM_COPYRIGHT = "Licensed Materials - Property of Example Vendor\n5724-F75\n(C) Copyright Example Vendor  2003\nAll Rights Reserved\nUS Government Users Restricted Rights -"
				+ "Use, duplication or \ndisclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

	/**
	 * Entries are cast to LoadFunction on each lookup. List order decides which piece answers
	 * where windows overlap.
	 */
	private ArrayList functionList = null;
	private double maxAmplitude   = 0;
	private long id               = 0;          
	private int appid        = 0;
	
    public AppLoadFunction(ArrayList fncs, double amp, int newAppId) {
    	functionList = fncs;
    	maxAmplitude = amp;
    	appid = newAppId;
	}

	/**
	 * Example: pieces start at 0 lasting 5000 and at 5000 lasting 3000. For time 6200 the first
	 * test fails, since 6200 is not below 5000, and the second piece is asked for offset 1200.
	 */
	public double getArrivalRate(double desiredTime){
		for (int i = 0; i < functionList.size(); i++) {
			
			double fncStartTime = ((LoadFunction)functionList.get(i)).getStartTime();
			double fncDurationTime = ((LoadFunction)functionList.get(i)).getDuration();
			
			// the function covering desiredTime gets a time relative to its own start
			if (desiredTime >= fncStartTime && desiredTime-fncStartTime < fncDurationTime){
				return ((LoadFunction)functionList.get(i)).getArrivalRate(desiredTime-fncStartTime);
			}
			
		}
		
		return 0;
	}

	public void setId(long newId) { id = newId; }
	public long getId() { return id; }

	/**
	 * Returns the list held by this object, so changes made through it change later lookups.
	 */
	public ArrayList getFunctionList() { return functionList; }

}
