package com.quasavio.kanaha.controller.appcontroller;

/**
 * MBean interface for InfrastructureNeeds object.
 */
public interface InfrastructureNeedsImplMBean {
  /**
   * Only getClusterNeeds is exposed through this management interface. The signal sets and breach
   * functions are not.
   */
  public static final String IBM_COPYRIGHT =
      "Licensed Materials - Property of IBM\n5724-F75\n(C) Copyright IBM Corp.  2003\nAll Rights Reserved\n"
          + "US Government Users Restricted Rights -Use, duplication or \n"
          + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

  /** Format of the object name */
  public static final String OBJECT_NAME = ":type=InfrastructureNeeds";

  /**
   * Get the collection of cluster needs.
   * 
   * @return The collection of cluster needs
   */
  public ClusterNeeds[] getClusterNeeds();
}
