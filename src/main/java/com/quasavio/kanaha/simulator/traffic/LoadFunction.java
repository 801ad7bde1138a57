/*
 * The contract for one piece of a load pattern: a rate at a time measured from the piece's own
 * start, plus the start and duration that place the piece in a sequence.
 */
package com.quasavio.kanaha.simulator.traffic;

public interface LoadFunction {
	
	public  static final String IBM_COPYRIGHT = "Licensed Materials - Property of Example Vendor\n5724-F75\n(C) Copyright Example Vendor  2003\nAll Rights Reserved\nUS Government Users Restricted Rights -"
		+ "Use, duplication or \ndisclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

	/**
	 * LoadObject and RampFunction treat desiredTime as milliseconds.
	 */
	public double getArrivalRate(double desiredTime);
	
	public void setStartTime(double newStartTime);
	public double getStartTime();
	
	public void setDuration(double newDuration);
	public double getDuration();
}
