package com.quasavio.kanaha.controller.appcontroller;

import com.quasavio.kanaha.datacentermodel.Application;
import com.quasavio.kanaha.util.TimeStampedValueSet;

import java.util.Collection;

/**
 * Factory for creating instances of InfrastructureNeeds
 */
public class InfrastructureNeedsFactory {
  public static final String IBM_COPYRIGHT =
      "Licensed Materials - Property of IBM\n5724-F75\n(C) Copyright IBM Corp.  2003\nAll Rights Reserved\n"
          + "US Government Users Restricted Rights -Use, duplication or \n"
          + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

  /**
   * Disable constructor.
   */
  private InfrastructureNeedsFactory() {
  }

  /**
   * Return an instance of an object implementing the InfrastructureNeeds interface.
   * 
   * @return Instance of a class implementing InfrastructureNeeds
   */
  public static InfrastructureNeeds getInstance(
      Application application,
      Collection clusters,
      TimeStampedValueSet currentSignalValues,
      TimeStampedValueSet predictedSignalValues) {
    // InfrastructureNeedsImpl is package-private. Classes in other packages, such as the
    // classifier, can only create one through this factory.
    return new InfrastructureNeedsImpl(application, clusters, currentSignalValues, predictedSignalValues);
  }
}
