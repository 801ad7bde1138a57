/*
 * Holds one application id with the OutputDescriptor objects added to it, kept in the order of
 * addOutputDescriptor calls; nothing here checks for null or duplicate descriptors.
 */
package com.quasavio.kanaha.controller.appcontroller.workloadmodel.processor;

import java.util.ArrayList;

/**
 *  Class: ApplicationOutputDescriptor
 *
 *  This class stores the output descriptors of an application together with
 *  the application id.
 *  
 */

public class ApplicationOutputDescriptor
{
    public static final String IBM_COPYRIGHT = 
    "Licensed Materials - Property of IBM\n"+
    "5724-F75\n"+
    "(C) Copyright IBM Corp.  2003\n"+
    "All Rights Reserved\n"+
    "US Government Users Restricted Rights -Use, duplication or \n"+
    "disclosure restricted by GSA ADP Schedule Contract with IBM Corp."+
    "";
         
    /**
     * The list is public and getOutputDescriptors returns this same instance rather than a copy,
     * so changes made by any caller show up in every later read.
     */
    public ArrayList outputDescriptors = new ArrayList();
    private int applicationId;

    public ApplicationOutputDescriptor (int newApplicationId)
    {
        applicationId = newApplicationId;
    }

    public void addOutputDescriptor (OutputDescriptor newOutputDescriptor)
    {
        outputDescriptors.add (newOutputDescriptor);

        return;
    }

    public ArrayList getOutputDescriptors ()
    {
        return outputDescriptors;
    }

    public void setApplicationId (int applicationId)
    {
        this.applicationId = applicationId;

        return;
    }

    public int getApplicationId ()
    {
        return applicationId;
    }
}
