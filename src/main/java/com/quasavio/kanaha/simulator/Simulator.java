package com.quasavio.kanaha.simulator;

import com.quasavio.kanaha.dataacquisitionengine.DataAcquisitionEngineFactory;
import com.quasavio.kanaha.datacentermodel.ApplicationUC;
import com.quasavio.kanaha.datacentermodel.DcmObjectType;
import com.quasavio.kanaha.datacentermodel.SignalType;
import com.quasavio.kanaha.simulator.structure.DataAcquisitionConfigHandler;
import com.quasavio.kanaha.simulator.structure.SimulatorLogic;
import com.quasavio.kanaha.simulator.structure.TestLogic;
import com.quasavio.kanaha.simulator.structure.model.SimApp;
import com.quasavio.kanaha.simulator.structure.model.SimPeer;
import com.quasavio.kanaha.simulator.structure.model.SimPeerAssociation;
import com.quasavio.kanaha.simulator.structure.model.SimulatorModel;
import com.quasavio.kanaha.simulator.traffic.LoadObject;
import com.quasavio.kanaha.simulator.traffic.TrafficGenerator;
import com.quasavio.kanaha.util.XmlSetting;
import com.quasavio.kanaha.util.exception.ErrorCode;

import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Simulator main class.
 */
public class Simulator implements SimulatorMBean, Startable, Serviceable {

  /**
   * The instance that logs the exceptions occurred in this class.
   */
  private static Logger log = Logger.getLogger(Simulator.class.getName());

  /**
   * Application model.
   */
  private ApplicationUC dcm = null;

  /**
   * Indicates whether the simulator is enabled for use.
   */
  private boolean configSimulatorEnabled = false;

  /**
   * Default time interval in milliseconds between successive runs of the
   * simulator to update the resource utilizations.
   */
  private static final long DEFAULT_ITERATION_PERIOD_MSEC = 2000;

  /**
   * Default startup delay for the simulator.
   */
  private static final long DEFAULT_STARTUP_DELAY = 5000;

  /**
   * Interval in milliseconds between successive runs of the simulator.
   */
  private long iterationPeriod = DEFAULT_ITERATION_PERIOD_MSEC;

  /**
   * Startup delay for the simulator.
   */
  private long startupDelay = DEFAULT_STARTUP_DELAY;

  /**
   * Simulator model.
   */
  private SimulatorModel simmodel = null;

  /**
   * Simulator processor object.
   */
  private SimulatorLogic simlogic = null;

  /**
   * Indicates whether the simulator is enabled at the moment.
   */
  private boolean enabled = false;

  /**
   * Singleton object for generating application activity.
   */
  private TrafficGenerator tgen = null;

  /**
   * Timer used for repeatedly invoking the simulator.
   */
  private Timer repeatedTimer = null;

  /**
   * TimerTask used for repeatedly invoking the simulator.
   */
  private TimerTask repeatedTimerTask = null;


  /*
   * (non-Javadoc)
   * 
   * @see org.apache.avalon.framework.service.Serviceable#service(org.apache.avalon.framework.service.ServiceManager)
   */
  public void service(ServiceManager serviceManager) throws ServiceException {
    // The model is resolved by its class name; setDcm can replace it later.
    dcm = (ApplicationUC) serviceManager.lookup(ApplicationUC.class.getName());
  }

  /**
   * Sets the application model.
   * 
   * @param dcm
   *          application model.
   */
  public void setDcm(ApplicationUC dcm) {
    this.dcm = dcm;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.quasavio.kanaha.simulator.SimulatorMBean#getEnable()
   */
  public boolean getEnable() {
    return enabled;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.apache.avalon.framework.activity.Startable#start()
   */
  public void start() throws SimulatorException {

    Element simulatorElement = loadSimulatorConfig();

    if (configSimulatorEnabled) {
      try {
        // Any Throwable from the traffic generator, the model or the logic becomes a
        // SimulatorException with the original as its cause.
        tgen = TrafficGenerator.getInstance();
        simmodel = loadAppFunctions(simulatorElement);
        simlogic = new TestLogic(simmodel);
      } catch (Throwable thr) {
        log.fatal("Cannot start Simulator." + thr.getMessage());
        throw new SimulatorException(
            ErrorCode.unexpectedKanahaException, thr);
      }
      if (simmodel == null || simlogic == null) {
        log.fatal("Cannot start Simulator.");
        throw new SimulatorException(
            ErrorCode.unexpectedKanahaException);
      }
      // Cancels a timer from an earlier start() so at most one SimulatorProcessor runs. start()
      // can be called directly, bypassing the enabled check in setEnable.
      if (repeatedTimer != null) {
        repeatedTimer.cancel();
        repeatedTimer = null;
      }
      repeatedTimer = new Timer();
      repeatedTimerTask = new SimulatorProcessor(this, simlogic);
      // Timer.schedule uses fixed delay. With the defaults, the first update runs 5000 ms after
      // start and each later one about 2000 ms after the previous run began. The delay must be at
      // least 0 and the period above 0, or Timer throws IllegalArgumentException.
      repeatedTimer.schedule(repeatedTimerTask, startupDelay,
          iterationPeriod);
      startOrStopLoadObjects(true);

      /*
       * Set the default configuration for the DAC engine.
       */
      DataAcquisitionEngineFactory
          .setDefaultConfig(new DataAcquisitionConfigHandler(dcm, this));

      // enabled becomes true only after every step above succeeded. Until then the per-application
      // calls are rejected.
      enabled = true;
    } else {
      enabled = false;
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.apache.avalon.framework.activity.Startable#stop()
   */
  public void stop() throws SimulatorException {
    // Stopping a disabled simulator does nothing, so setEnable(false) may be repeated.
    if (!enabled) {
      return;
    }

    // cancel repeating TimeTask
    if (repeatedTimer != null) {
      repeatedTimer.cancel();
      repeatedTimer = null;
    }

    startOrStopLoadObjects(false);

    // update model data one more time before disabling MBean access
    simlogic.updatePerformanceData(dcm, null);

    enabled = false;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.quasavio.kanaha.simulator.SimulatorMBean#setEnable(boolean)
   */
  synchronized public void setEnable(boolean enableSimulator)
      throws SimulatorException {
    // Enabling twice does nothing. Being synchronized, this is serialized with the per-application
    // load calls.
    if (enableSimulator) {
      if (enabled) {
        return;
      }
      start();
    } else {
      stop();
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.quasavio.kanaha.simulator.SimulatorMBean#isRunning(int)
   */
  synchronized public boolean isRunning(int appId)
      throws SimulatorException {
    LoadObject loadObject = getLoadObject(appId);
    return loadObject.isRunning();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.quasavio.kanaha.simulator.SimulatorMBean#getArrivalRate(int)
   */
  synchronized public double getArrivalRate(int appId)
      throws SimulatorException {
    LoadObject loadObject = getLoadObject(appId);
    return loadObject.getArrivalRate();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.quasavio.kanaha.simulator.SimulatorMBean#setArrivalRate(int,
   *      double)
   */
  synchronized public void setArrivalRate(int appId,
      double arrivalRate) throws SimulatorException {
    LoadObject loadObject = getLoadObject(appId);
    loadObject.setArrivalRate(arrivalRate);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.quasavio.kanaha.simulator.SimulatorMBean#start(int)
   */
  synchronized public void start(int appId) throws SimulatorException {
    LoadObject loadObject = getLoadObject(appId);
    loadObject.start();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.quasavio.kanaha.simulator.SimulatorMBean#stop(int)
   */
  synchronized public void stop(int appId) throws SimulatorException {
    LoadObject loadObject = getLoadObject(appId);
    loadObject.stop();
  }

  /**
   * Starts or stops application load.
   * 
   * @param start
   *          If <code>true</code>, then start load; otherwise stop it.
   * @throws SimulatorException
   *           if an error occurs.
   */
  private void startOrStopLoadObjects(boolean start)
      throws SimulatorException {
    // Every peer object in the associations must be a SimApp or the cast throws
    // ClassCastException. Applications without a load object are skipped.
    Iterator iter = simmodel.getApplicationPeerAssociations()
        .iterator();
    while (iter.hasNext()) {
      SimPeerAssociation mapobj = (SimPeerAssociation) iter.next();
      SimApp simApp = (SimApp) mapobj.getPeerObject();
      LoadObject loadObject = simApp.getLoadObject();
      if (loadObject != null) {
        if (start) {
          loadObject.start();
        } else {
          loadObject.stop();
        }
      }
    }
  }

  /**
   * Returns the load object with the specified application logical ID.
   * 
   * @param appId
   *          application logical ID.
   * @return the load object with the specified application logical ID.
   * @throws SimulatorException
   *           if an error occurs.
   */
  private LoadObject getLoadObject(int appId)
      throws SimulatorException {

    // All per-application MBean calls go through here. They fail when disabled, for an unknown
    // application ID, or for one with no load object.
    if (!enabled) {
      throw new SimulatorException(
          ErrorCode.unexpectedKanahaException,
          "Simulator is not enabled.");
    }

    SimApp simApp = simmodel.getApplicationPeer(appId);
    if (simApp == null) {
      log.warn("No SimApp for application ID=" + appId);
      throw new SimulatorException(
          ErrorCode.unexpectedKanahaException,
          "Simulator does not recognize application ID="
              + appId);
    }

    LoadObject loadObject = simApp.getLoadObject();
    if (loadObject == null) {
      SimulatorException se = new SimulatorException(
          ErrorCode.unexpectedKanahaException,
          "No LoadObject for application ID=" + appId);
      log.error(se.getLogString());
      throw se;
    }

    return loadObject;
  }

  /**
   * Loads the simulator configuration.
   * 
   * @return the simulator element.
   * @throws SimulatorException
   *           if an error occurs.
   */
  private Element loadSimulatorConfig() throws SimulatorException {

    Element simulatorElement = XmlSetting.getSimulatorElement();
    // The section is required even when the simulator is disabled; start() throws instead of
    // leaving enabled false.
    if (simulatorElement == null) {
      log.error("Missing simulator section in tdnetwork.xml.");
      throw new SimulatorException(
          ErrorCode.unexpectedKanahaException);
    }

    // Only a case-insensitive "true" sets the flag; any other value clears it again.
    configSimulatorEnabled = "true".equalsIgnoreCase(XmlSetting.getAttrStringValue(
        simulatorElement, "enable"));

    Element config = simulatorElement.getChild("schedule");
    if (config != null) {
      try {
        // Both attributes go through Integer.parseInt, so they are whole milliseconds no larger
        // than Integer.MAX_VALUE. A missing attribute means parseInt(null), which throws. With
        // only startup-delay="1000" present, iteration-period fails first and neither value
        // changes.
        iterationPeriod = Integer.parseInt(config
            .getAttributeValue("iteration-period"));
        startupDelay = Integer.parseInt(config
            .getAttributeValue("startup-delay"));
      } catch (Exception exc) {
        // parsing failed; values not yet parsed stay unchanged
        log.info(exc.getMessage());
      }
    }

    return simulatorElement;
  }

  /**
   * Loads the application functions.
   * 
   * @param simulatorElement
   *          simulator element.
   * @return the created simulator model object.
   * @throws SimulatorException
   *           if an error occurs.
   */
  private SimulatorModel loadAppFunctions(Element simulatorElement)
      throws SimulatorException {
    // One timestamp, in milliseconds since the epoch, shared by every load object created in this
    // pass.
    double initTime = System.currentTimeMillis();

    Element trafficFncs = simulatorElement
        .getChild("application_traffic_functions");
    if (trafficFncs == null) {
      log
          .error("Missing application_traffic_functions section in tdnetwork.xml.");
      throw new SimulatorException(
          ErrorCode.unexpectedKanahaException);
    }

    List fncList = trafficFncs.getChildren("app_function");
    // An empty list passes this check and yields a model with no load objects.
    if (fncList == null) {
      log
          .error("Need at least one app_function section in tdnetwork.xml.");
      throw new SimulatorException(
          ErrorCode.unexpectedKanahaException);
    }

    SimulatorModel myModel = new SimulatorModel(dcm,
        simulatorElement);

    Iterator iter = fncList.iterator();
    while (iter.hasNext()) {
      Element appFncElement = (Element) iter.next();
      LoadObject myLoadObj = tgen.createLoadObject(dcm,
          appFncElement, initTime);
      // An app_function naming an unknown application is logged and skipped rather than failing
      // start.
      if (myLoadObj == null) {
        log.warn("Unable to find Application '"
            + XmlSetting.getAttrStringValue(appFncElement,
                "app_name") + "'");
        continue;
      }
      int appId = myLoadObj.getAppId();
      SimApp mySimApp = myModel.getApplicationPeer(appId);
      // A load object whose application ID has no peer in the model is dropped without a log
      // entry.
      if (mySimApp != null) {
        mySimApp.setLoadObject(myLoadObj);
      }
    }

    return myModel;
  }

  /**
   * Returns the performance value for the given server and signal type.
   * 
   * @param svrname
   *          server name
   * @param signalType
   *          signal type
   * @return the performance value
   */
  public double getServerSignalValue(String svrname,
      SignalType signalType) {
    // An unknown server name gives 0.0, not an error. Unlike getPerformanceData, this does not
    // lock simmodel.
    SimPeer simsvr = simmodel.findServerByName(svrname);
    if (simsvr != null) {
      return simsvr.getPerformanceData(signalType);
    }
    return 0.0;
  }

  /**
   * Returns the current simulator model object.
   * 
   * @return the current simulator model object.
   */
  public SimulatorModel getSimModel() {
    return simmodel;
  }

  /**
   * Returns the performance data value at the specified location.
   * 
   * @param logicalTypeId
   *          logical node type.
   * @param logicalId
   *          logical node ID.
   * @param physicalId
   *          physical node ID.
   * @param signalId
   *          signal ID.
   * @return the performance data value at the specified location.
   */
  public double getPerformanceData(int logicalTypeId, int logicalId,
      int physicalId, int signalId) {

    // simmodel is null until an enabled start succeeds, and synchronizing on null throws
    // NullPointerException. Call this only after start.
    synchronized (simmodel) {

      double rv = 0.0;
      SimPeer peer = null;

      // Only CLUSTER and SERVER types are looked up. Any other type, unknown IDs or a missing peer
      // give 0.0. The server lookup ignores physicalId.
      if (logicalTypeId == DcmObjectType.CLUSTER.getId()) {
        peer = simmodel.getClusterPeer(logicalId, physicalId);
      } else if (logicalTypeId == DcmObjectType.SERVER.getId()) {
        peer = simmodel.getServerPeer(logicalId);
      }
      if (peer != null) {
        SignalType signalType = SignalType
            .getSignalType(signalId);
        rv = peer.getPerformanceData(signalType);
      }

      return rv;
    }
  }

  /**
   * A TimerTask subclass for repeatedly invoking the simulator.
   */
  private static class SimulatorProcessor extends TimerTask {

    /**
     * The simulator logic object.
     */
    private SimulatorLogic simulatorLogic;

    /**
     * The enclosing Simulator object.
     */
    private final Simulator outerSimulator;

    /**
     * Constructor.
     * 
     * @param outerSimulator
     *          the enclosing Simulator object.
     * @param simulatorLogic
     *          the simulator logic object.
     */
    public SimulatorProcessor(Simulator outerSimulator,
        SimulatorLogic simulatorLogic) {
      super();
      this.outerSimulator = outerSimulator;
      this.simulatorLogic = simulatorLogic;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.TimerTask#run()
     */
    synchronized public void run() {
      // Catches every Throwable because an exception escaping run() ends the java.util.Timer
      // thread and cancels all later runs. A failed iteration is only logged, and the next one
      // still happens.
      try {
        // dcm is read from the outer object on every run, so setDcm takes effect at the next
        // iteration.
        simulatorLogic.updatePerformanceData(
            outerSimulator.dcm, null);
      } catch (Throwable thr) {
        SimulatorException ex = new SimulatorException(
            ErrorCode.unexpectedKanahaException, thr);
        log
            .error("updatePerformanceData() failed in Simulator.");
        log.error(ex.getLogString());
      }
    }
  }

  public static final String IBM_COPYRIGHT =
      "Licensed Materials - Property of Examplesoft\n"
          + "5724-F75\n"
          + "(C) Copyright Examplesoft  2003\n"
          + "All Rights Reserved\n"
          + "US Government Users Restricted Rights -Use, duplication or \n"
          + "disclosure restricted by GSA ADP Schedule Contract with Examplesoft.";

}
