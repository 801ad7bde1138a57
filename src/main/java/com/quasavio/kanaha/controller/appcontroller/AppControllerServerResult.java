package com.quasavio.kanaha.controller.appcontroller;

import java.util.ArrayList;

/**
 * The AppControllerServerResult contains the results from each application 
 * supported (perhaps indirectly) by this AppControllerServer.
 */
public class AppControllerServerResult {


    public static final String IBM_COPYRIGHT = 
        "Licensed Materials - Property of Example\n" +
        "5724-F75\n" +
        "(C) Copyright Example Corp.  2003\n" +
        "All Rights Reserved\n" +
        "US Government Users Restricted Rights -" +
        "Use, duplication or \n" +
        "disclosure restricted by GSA ADP Schedule " +
        "Contract with Example Corp.";
    

    /** Time stamp of this result. */
    private long timeStamp = -1;

     
    /** Number of the AppController that produced this result. */
    private long appControllerSystemID = -1;

 	   
    /**
     * Never null after the constructor, unless setAppControllerOutputList is later given null.
     */
    private ArrayList appControllerOutputList = null;
    
    /**
     * Constructor for a specified time stamp, system ID and output list;
     * a null output list is replaced by an empty one.
     */
    public AppControllerServerResult(long newTimeStamp, long newAppControllerSystemID,
                                     ArrayList newAppControllerOutputList){                
        
        // A null list is replaced by an empty one, so addNewOutput and size() need no null check.
        if (newAppControllerOutputList != null)
            setAppControllerOutputList(newAppControllerOutputList);
        else
            setAppControllerOutputList(new ArrayList());
            
        setAppControllerSystemID(newAppControllerSystemID);
        setTimeStamp(newTimeStamp);
    }

    /**
     * Add new AppControllerResult to this set of results. 
     * 
     * @param newAppContRes
     */
    public void addNewOutput(AppControllerResult newAppContRes){
        // Duplicates are not rejected; getAppResult returns the first match.
        appControllerOutputList.add(newAppContRes);
     }


    /**
     * Find the application results for this AppControllerServer.
     * @param appId ID of the application
     * @return AppControllerResult for the specified application, null if not found
     */ 
    public AppControllerResult getAppResult(long appId) {
        // Linear scan in insertion order; null entries are skipped.
        for (int iIdx = 0; iIdx < appControllerOutputList.size(); iIdx++){
        	AppControllerResult acr = (AppControllerResult) appControllerOutputList.get(iIdx);
            if ((acr != null) && (acr.getAppId() == appId))
            		return acr;
        }
        return null;
    }

    public long getTimeStamp(){
        return timeStamp;
    }


    public void setTimeStamp(long newTimeStamp){
        this.timeStamp = newTimeStamp;
    }


     public void setAppControllerSystemID(long newAppControllerSystemID){
        this.appControllerSystemID = newAppControllerSystemID;
    }


    public long getAppControllerSystemID(){
        return appControllerSystemID;
    }

     /**
      * Stores the given list itself, not a copy, so the caller and this result share it.
      */
     public void setAppControllerOutputList(ArrayList newAppControllerOutputList){
        this.appControllerOutputList = newAppControllerOutputList;
    }


    /**
     * Returns the internal list; changes made through it affect size() and getAppResult.
     */
    public ArrayList getAppControllerOutputList(){
        return appControllerOutputList;
    }

    /**
     * Return the number of application results this singular AppControllerServiceResult contains.
     * @return int
     */
    public int size(){
		return appControllerOutputList.size();
    }

}
