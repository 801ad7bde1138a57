package com.quasavio.kanaha.stabilizer;

import com.quasavio.kanaha.resourcebroker.ClusterRecommendation;

/**
 * This defines the interface for the stabilizer.
 */
public interface Stabilizer {

    /**
     * Interface fields are implicitly public, static and final, so callers and implementors can
     * read this as Stabilizer.SOAP_SERVICE.
     */
    static final String SOAP_SERVICE = "stabilizer";

    /**
     * StabilizerBean declares a field with this same name, which hides this one when it is
     * referenced through that class.
     */
    public static final String IBM_COPYRIGHT =
        "Licensed Materials - Property of Example Corp.\n5724-F75\n" + "(C) Copyright Example Corp.  2003\n" + "All Rights Reserved\n"
            + "US Government Users Restricted Rights -" + "Use, duplication or \n"
            + "disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

    /**
     * Determines how many servers that should be allocated to the specified
     * cluster, based on the number of spare servers in the spare pool and the
     * current level of demand.
     * 
     * @param optimizerRecommendations
     *                   The recommendations produced by the optimizer.
     * @return ClusterRecommendation[] The revised set of recommendations.
     */
    public ClusterRecommendation[] stabilizeResource(ClusterRecommendation[] optimizerRecommendations);

    /**
     * Tells the Stabilizer that an Application has been added to the managed
     * group.  This means that the Stabilizer must monitor pool sizes and
     * other attributes associated with this Application.
     */
    public void addApplication(int applicationId);

    /**
     * Tells the Stabilizer that an Application has been removed from the managed
     * group.
     */
    public void removeApplication(int applicationId);

}
