package com.quasavio.kanaha.controller.appcontroller.appclassifier;

/**
 * MBean interface for AppClassifier bean.
 */
public interface AppClassifierBeanMBean {
  /**
   * Exposes only the learning flag. In AppClassifierBean, that flag is always true.
   */
  public static final String IBM_COPYRIGHT =
      "Licensed Materials - Property of IBM\n5724-F75\n(C) Copyright IBM Corp.  2003\nAll Rights Reserved\n"
          + "US Government Users Restricted Rights -Use, duplication or \n"
          + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

  /**
   * @return true if the learning is enabled on the classifier
   */
  public boolean isLearningEnabled();
}
