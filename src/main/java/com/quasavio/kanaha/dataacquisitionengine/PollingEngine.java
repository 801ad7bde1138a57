package com.quasavio.kanaha.dataacquisitionengine;

import com.quasavio.kanaha.datacentermodel.Cluster;
import com.quasavio.kanaha.datacentermodel.DataAcquisitionEngineUC;
import com.quasavio.kanaha.datacentermodel.DcmObject;
import com.quasavio.kanaha.datacentermodel.Server;
import com.quasavio.kanaha.datacentermodel.SignalType;
import com.quasavio.kanaha.datacentermodel.UCFactory;
import com.quasavio.kanaha.util.exception.ErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The engine of {@link DataAcquisitionEngineFactory}. Each polling round takes the drivers and
 * the period from the factory's current default config handler, polls every driver the
 * subscribed signals need, and publishes one sample.
 */
class PollingEngine implements DataAcquisitionEngine {

  private static final Logger log = Logger.getLogger(PollingEngine.class);

  /**
   * The subscribed signals; guarded by this.
   */
  private final List signals = new ArrayList();

  /**
   * The sample listeners; guarded by this.
   */
  private final List listeners = new ArrayList();

  /**
   * The polling thread, null when not polling; guarded by this.
   */
  private Thread poller = null;

  /**
   * Serializes the rounds of an old and a new polling thread; guards the fields below.
   */
  private final Object roundLock = new Object();

  /**
   * The handler the drivers below came from.
   */
  private DefaultConfigHandler driverHandler = null;

  /**
   * Cluster id (Integer) to Driver[]: one driver per load balancer, or one for the cluster when
   * it has none.
   */
  private Map clusterDrivers = new HashMap();

  /**
   * Server id (Integer) to Driver.
   */
  private Map serverDrivers = new HashMap();

  public Signal subscribe(int clusterId, SignalType signalType) throws SubscriptionException {
    Signal signal = new Signal(clusterId, -1, signalType);
    if (signalType != SignalType.ARRIVAL_RATE && signalType != SignalType.RAW_ARRIVAL_RATE
        && signalType != SignalType.RESPONSE_TIME && signalType != SignalType.CPU_UTILIZATION
        && signalType != SignalType.NUMBER_OF_SERVERS) {
      throw new SubscriptionException(ErrorCode.cannotSubscribeSignal, signal.toString());
    }
    if (findCluster(UCFactory.newDataAcquisitionEngineUC(), clusterId) == null) {
      throw new SubscriptionException(ErrorCode.objectNotFound, "cluster " + clusterId);
    }
    return add(signal);
  }

  public Signal subscribe(int clusterId, int serverId, SignalType signalType)
      throws SubscriptionException {
    Signal signal = new Signal(clusterId, serverId, signalType);
    if (signalType != SignalType.CPU_UTILIZATION) {
      throw new SubscriptionException(ErrorCode.cannotSubscribeSignal, signal.toString());
    }
    Server server = UCFactory.newDataAcquisitionEngineUC().findServer(serverId);
    if (server == null || server.getClusterId() == null
        || server.getClusterId().intValue() != clusterId) {
      throw new SubscriptionException(ErrorCode.objectNotFound, "server " + serverId
          + " in cluster " + clusterId);
    }
    return add(signal);
  }

  private synchronized Signal add(Signal signal) {
    signals.add(signal);
    return signal;
  }

  public synchronized void unsubscribe(Signal signal) {
    signals.remove(signal);
  }

  public synchronized void addSampleListener(SampleListener listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public synchronized void removeSampleListener(SampleListener listener) {
    listeners.remove(listener);
  }

  public synchronized void startPolling() {
    if (poller != null) {
      return;
    }
    poller = new Thread("DataAcquisitionEngine poller") {
      public void run() {
        pollUntilStopped(this);
      }
    };
    poller.setDaemon(true);
    poller.start();
  }

  public synchronized void stopPolling() {
    poller = null;
    notifyAll();
  }

  private synchronized boolean isPolling(Thread thread) {
    return poller == thread;
  }

  /**
   * Runs a round at once and then one every polling period, until stopPolling or a new
   * startPolling replaces this thread.
   */
  private void pollUntilStopped(Thread thread) {
    while (isPolling(thread)) {
      try {
        pollRound(thread);
      } catch (RuntimeException e) {
        log.error("Polling round failed.", e);
      }
      long period = Math.max(1, DataAcquisitionEngineFactory.getDefaultConfig().getPollingPeriod());
      long end = System.currentTimeMillis() + period;
      synchronized (this) {
        for (long left = period; poller == thread && left > 0; left = end
            - System.currentTimeMillis()) {
          try {
            wait(left);
          } catch (InterruptedException e) {
            return;
          }
        }
      }
    }
  }

  private void pollRound(Thread thread) {
    DefaultConfigHandler handler = DataAcquisitionEngineFactory.getDefaultConfig();
    DataAcquisitionEngineUC dcm = UCFactory.newDataAcquisitionEngineUC();
    Signal[] subscribed;
    synchronized (this) {
      subscribed = (Signal[]) signals.toArray(new Signal[signals.size()]);
    }
    synchronized (roundLock) {
      if (handler != driverHandler) {
        // A new handler, such as the one of a restarted simulator, replaces every driver.
        clusterDrivers.clear();
        serverDrivers.clear();
        driverHandler = handler;
      }
      // The drivers this round needs; those of ended signals are dropped.
      Map clusters = new HashMap();
      Map servers = new HashMap();
      Map workingServers = new HashMap(); // cluster id to the ids of its non-failed servers
      for (int i = 0; i < subscribed.length; i++) {
        Signal signal = subscribed[i];
        if (signal.isServerSignal()) {
          useServerDriver(handler, dcm, new Integer(signal.getServerId()), servers);
          continue;
        }
        Integer clusterId = new Integer(signal.getClusterId());
        useClusterDrivers(handler, dcm, clusterId, clusters);
        if (!workingServers.containsKey(clusterId)) {
          workingServers.put(clusterId, findWorkingServers(dcm, clusterId.intValue()));
        }
        if (signal.getSignalType() == SignalType.CPU_UTILIZATION) {
          for (Iterator ids = ((List) workingServers.get(clusterId)).iterator(); ids.hasNext();) {
            useServerDriver(handler, dcm, (Integer) ids.next(), servers);
          }
        }
      }
      clusterDrivers = clusters;
      serverDrivers = servers;
      Set failed = poll(clusters, servers);

      Sample sample = new Sample(new Date());
      for (int i = 0; i < subscribed.length; i++) {
        try {
          Double value = read(subscribed[i], clusters, servers, failed, workingServers);
          if (value != null) {
            sample.setValue(subscribed[i], value.doubleValue());
          }
        } catch (RuntimeException e) {
          log.warn("Cannot read " + subscribed[i] + ": " + e);
        }
      }
      publish(sample, thread);
    }
  }

  private void useClusterDrivers(DefaultConfigHandler handler, DataAcquisitionEngineUC dcm,
      Integer clusterId, Map used) {
    if (used.containsKey(clusterId)) {
      return;
    }
    Driver[] drivers = (Driver[]) clusterDrivers.get(clusterId);
    if (drivers == null) {
      List objects = new ArrayList(dcm.findLoadBalancersByClusterId(clusterId.intValue()));
      if (objects.isEmpty()) {
        objects.add(findCluster(dcm, clusterId.intValue()));
      }
      drivers = new Driver[objects.size()];
      for (int i = 0; i < drivers.length; i++) {
        drivers[i] = newDriver(handler, dcm, new MetricContext(true, clusterId.intValue(),
            (DcmObject) objects.get(i)));
        if (drivers[i] == null) {
          return;
        }
      }
    }
    used.put(clusterId, drivers);
  }

  private void useServerDriver(DefaultConfigHandler handler, DataAcquisitionEngineUC dcm,
      Integer serverId, Map used) {
    if (used.containsKey(serverId)) {
      return;
    }
    Driver driver = (Driver) serverDrivers.get(serverId);
    if (driver == null) {
      driver = newDriver(handler, dcm, new MetricContext(false, serverId.intValue(),
          dcm.findServer(serverId.intValue())));
    }
    if (driver != null) {
      used.put(serverId, driver);
    }
  }

  /**
   * Returns the handler's driver for the context with the context set, or null if there is none
   * or it cannot take the context.
   */
  private Driver newDriver(DefaultConfigHandler handler, DataAcquisitionEngineUC dcm,
      MetricContext ctx) {
    try {
      Driver driver = handler.getDriver(ctx.getDcmObject().getId(), ctx);
      if (driver != null) {
        driver.setContext(ctx, dcm);
      }
      return driver;
    } catch (DriverException e) {
      log.warn("No driver for " + ctx + ": " + e.getLogString());
    } catch (RuntimeException e) {
      log.warn("No driver for " + ctx + ": " + e);
    }
    return null;
  }

  /**
   * Calls preparePoll on every driver, then doPoll, and returns the drivers that failed.
   */
  private Set poll(Map clusters, Map servers) {
    List drivers = new ArrayList(servers.values());
    for (Iterator i = clusters.values().iterator(); i.hasNext();) {
      drivers.addAll(Arrays.asList((Driver[]) i.next()));
    }
    Set failed = new HashSet();
    for (Iterator i = drivers.iterator(); i.hasNext();) {
      Driver driver = (Driver) i.next();
      try {
        driver.preparePoll();
      } catch (RuntimeException e) {
        log.warn("preparePoll failed for " + driver.context + ": " + e);
        failed.add(driver);
      }
    }
    for (Iterator i = drivers.iterator(); i.hasNext();) {
      Driver driver = (Driver) i.next();
      try {
        if (!failed.contains(driver)) {
          driver.doPoll();
        }
      } catch (DriverException e) {
        log.warn("doPoll failed for " + driver.context + ": " + e.getLogString());
        failed.add(driver);
      } catch (RuntimeException e) {
        log.warn("doPoll failed for " + driver.context + ": " + e);
        failed.add(driver);
      }
    }
    return failed;
  }

  /**
   * Returns the value of a signal in this round, or null when it is unavailable. A cluster
   * signal needs all of the cluster's drivers; its CPU utilization, the mean over the working
   * servers, needs theirs too.
   */
  private Double read(Signal signal, Map clusters, Map servers, Set failed, Map workingServers) {
    if (signal.isServerSignal()) {
      Driver driver = (Driver) servers.get(new Integer(signal.getServerId()));
      if (driver == null || failed.contains(driver)) {
        return null;
      }
      return new Double(((ServerDriver) driver).getCpuUtilization());
    }
    Integer clusterId = new Integer(signal.getClusterId());
    Driver[] drivers = (Driver[]) clusters.get(clusterId);
    if (drivers == null || !Collections.disjoint(failed, Arrays.asList(drivers))) {
      return null;
    }
    SignalType type = signal.getSignalType();
    List working = (List) workingServers.get(clusterId);
    if (type == SignalType.NUMBER_OF_SERVERS) {
      return new Double(working.size());
    }
    double sum = 0;
    if (type == SignalType.CPU_UTILIZATION) {
      for (Iterator ids = working.iterator(); ids.hasNext();) {
        Driver driver = (Driver) servers.get(ids.next());
        if (driver == null || failed.contains(driver)) {
          return null;
        }
        sum += ((ServerDriver) driver).getCpuUtilization();
      }
      return working.isEmpty() ? null : new Double(sum / working.size());
    }
    for (int i = 0; i < drivers.length; i++) {
      ClusterDriver driver = (ClusterDriver) drivers[i];
      sum += type == SignalType.RESPONSE_TIME ? driver.getResponseTime() : driver.getArrivalRate();
    }
    // The load balancers split the cluster's requests: their rates add up, their response
    // times are averaged.
    return new Double(type == SignalType.RESPONSE_TIME ? sum / drivers.length : sum);
  }

  private void publish(Sample sample, Thread thread) {
    SampleListener[] targets;
    synchronized (this) {
      targets = (SampleListener[]) listeners.toArray(new SampleListener[listeners.size()]);
    }
    for (int i = 0; i < targets.length && isPolling(thread); i++) {
      try {
        targets[i].onSample(sample);
      } catch (RuntimeException e) {
        log.error("Sample listener failed.", e);
      }
    }
  }

  /**
   * Returns the cluster with that id, or null.
   */
  private static Cluster findCluster(DataAcquisitionEngineUC dcm, int clusterId) {
    for (Iterator i = dcm.findAllClusters().iterator(); i.hasNext();) {
      Cluster cluster = (Cluster) i.next();
      if (cluster.getId() == clusterId) {
        return cluster;
      }
    }
    return null;
  }

  /**
   * Returns the ids (Integer) of the cluster's servers that have not failed.
   */
  private static List findWorkingServers(DataAcquisitionEngineUC dcm, int clusterId) {
    List ids = new ArrayList();
    for (Iterator i = dcm.findServersByClusterId(clusterId).iterator(); i.hasNext();) {
      Server server = (Server) i.next();
      if (!server.isFailed()) {
        ids.add(new Integer(server.getId()));
      }
    }
    return ids;
  }
}
