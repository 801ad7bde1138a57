package com.quasavio.kanaha;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.avalon.framework.container.ContainerUtil;
import org.apache.avalon.framework.service.DefaultServiceManager;
import org.apache.log4j.Logger;

import com.quasavio.kanaha.controller.appcontroller.AppControllerServer;
import com.quasavio.kanaha.controller.appcontroller.AppControllerServiceForRB;
import com.quasavio.kanaha.daelistener.DAEListener;
import com.quasavio.kanaha.datacentermodel.ApplicationUC;
import com.quasavio.kanaha.datacentermodel.DataAcquisitionEngineUC;
import com.quasavio.kanaha.datacentermodel.DataCenterModel;
import com.quasavio.kanaha.datacentermodel.UCFactory;
import com.quasavio.kanaha.resourcebroker.ResourceBrokerBean;
import com.quasavio.kanaha.resourcebroker.optimizer.Optimizer;
import com.quasavio.kanaha.resourcebroker.optimizer.OptimizerServer;
import com.quasavio.kanaha.simulator.Simulator;
import com.quasavio.kanaha.stabilizer.Stabilizer;
import com.quasavio.kanaha.stabilizer.StabilizerBean;
import com.quasavio.kanaha.util.XmlSetting;

/**
 * Starts the program and hosts the blocks in place of a container. It loads the
 * data center model from tdnetwork.xml, registers the services by interface name, services and
 * starts the blocks in order, registers the MBeans and stops the blocks in reverse order.
 */
public class Launcher {

  private static final Logger log = Logger.getLogger(Launcher.class);

  /** The blocks, in start order. */
  private final Object[] blocks;

  /** The services the blocks look up. */
  private final DefaultServiceManager serviceManager = new DefaultServiceManager();

  /** How many blocks have started. */
  private int started = 0;

  /** The MBean names registered at start, in the order of the blocks they belong to. */
  private final ObjectName[] mbeanNames = new ObjectName[2];

  /**
   * Loads the data center model from tdnetwork.xml and creates the blocks and their services.
   */
  public Launcher() {
    DataCenterModel dcm = new DataCenterModel(XmlSetting.getRootElement());
    UCFactory.setInstance(dcm);
    AppControllerServer appControllerServer = new AppControllerServer();
    OptimizerServer optimizerServer = new OptimizerServer();
    StabilizerBean stabilizer = new StabilizerBean();
    serviceManager.put(ApplicationUC.class.getName(), dcm);
    serviceManager.put(DataAcquisitionEngineUC.class.getName(), dcm);
    serviceManager.put(AppControllerServiceForRB.class.getName(), appControllerServer);
    serviceManager.put(Optimizer.class.getName(), optimizerServer);
    serviceManager.put(Stabilizer.class.getName(), stabilizer);
    serviceManager.makeReadOnly();
    blocks = new Object[] {new Simulator(), new DAEListener(), appControllerServer,
        optimizerServer, stabilizer, new ResourceBrokerBean()};
  }

  /**
   * Services and starts the blocks in order, then registers the Simulator and the
   * ResourceBrokerBean with the platform MBean server.
   *
   * @throws Exception if a block cannot be serviced or started
   */
  public void start() throws Exception {
    for (int i = 0; i < blocks.length; i++) {
      log.info("Starting " + blocks[i].getClass().getName());
      ContainerUtil.service(blocks[i], serviceManager);
      ContainerUtil.start(blocks[i]);
      started++;
    }
    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    mbeanNames[0] = new ObjectName("com.quasavio.kanaha:type=Simulator");
    mbeanNames[1] = new ObjectName("com.quasavio.kanaha:type=ResourceBrokerBean");
    server.registerMBean(blocks[0], mbeanNames[0]);
    server.registerMBean(blocks[blocks.length - 1], mbeanNames[1]);
    log.info("Kanaha started");
  }

  /**
   * Unregisters the MBeans and stops the started blocks in reverse order. A block that fails to stop is
   * logged and the others are still stopped.
   */
  public void stop() {
    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    for (int i = 0; i < mbeanNames.length; i++) {
      try {
        if (mbeanNames[i] != null && server.isRegistered(mbeanNames[i])) {
          server.unregisterMBean(mbeanNames[i]);
        }
      } catch (Exception e) {
        log.error("Cannot unregister " + mbeanNames[i], e);
      }
    }
    for (int i = started - 1; i >= 0; i--) {
      try {
        ContainerUtil.stop(blocks[i]);
      } catch (Exception e) {
        log.error("Cannot stop " + blocks[i].getClass().getName(), e);
      }
    }
    log.info("Kanaha stopped");
  }

  /**
   * Starts the program and stops it on shutdown (Ctrl-C).
   *
   * @param args not used
   * @throws Exception if the program cannot start
   */
  public static void main(String[] args) throws Exception {
    final Launcher launcher = new Launcher();
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() {
        launcher.stop();
      }
    });
    try {
      launcher.start();
    } catch (Exception e) {
      // The shutdown hook stops the blocks that did start.
      log.fatal("Kanaha cannot start", e);
      System.exit(1);
    }
    Object forever = new Object();
    synchronized (forever) {
      forever.wait();
    }
  }
}
