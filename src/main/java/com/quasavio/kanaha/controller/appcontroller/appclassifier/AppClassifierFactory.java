package com.quasavio.kanaha.controller.appcontroller.appclassifier;

/**
 * Factory of specific application classifier.
 * 
 * This factory's method returns a concrete classifier implementation.
 */
public class AppClassifierFactory {

  public static final String IBM_COPYRIGHT =
      "Licensed Materials - Property of IBM\n5724-F75\n(C) Copyright IBM Corp.  2003\nAll Rights Reserved\n"
          + "US Government Users Restricted Rights -Use, duplication or \n"
          + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

  /**
   * Disable constructor.
   */
  private AppClassifierFactory() {
  }
  
  /**
   * Return an instance of a class implementing the AppClassifier interface.
   * 
   * @return An object implementing the AppClassifier interface
   */
  public static AppClassifier getInstance() {
    // Each call returns a new, uninitialised classifier. init must run before
    // classifyInfrastructureNeeds.
    return new AppClassifierBean();
  }
}
