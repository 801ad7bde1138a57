/*
 * Holds the data center model in memory: it is built once from the datacenter element of a JDOM
 * tree, then read and changed through synchronized finders and stores. The constructor calls load,
 * which reads properties, SLO types, processor templates, spare pools and then applications with
 * their clusters, so each cluster's pool reference can be checked against pools already added.
 * Spare pools, applications, clusters, servers and load balancers share one id space in objects
 * and objectsById. SLO types, SLOs, processor infos and signal descriptors take ids from the
 * shared counter lastId. Properties, signal samples and metric snapshots sit in side maps keyed by
 * owner, descriptor id or object id.
 */
package com.quasavio.kanaha.datacentermodel;

import com.quasavio.kanaha.util.Period;
import com.quasavio.kanaha.util.TimeStampedValue;
import com.quasavio.kanaha.util.exception.ErrorCode;
import com.quasavio.kanaha.util.exception.KanahaSystemException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * The data center model, held in memory: loaded from the datacenter section of tdnetwork.xml
 * (the shipped file describes its elements) and changed by the stores and creates. One instance
 * serves all three use-case interfaces. Its methods are synchronized, since the blocks call them
 * from several threads.
 */
public class DataCenterModel implements ApplicationUC, DataAcquisitionEngineUC {

  /**
   * Used only by the constructor, to report how many objects were loaded.
   */
  private static final Logger log = Logger.getLogger(DataCenterModel.class);

  /** Spare pools, applications, clusters, servers and load balancers, in file order. */
  private final List objects = new ArrayList();

  /** The same objects by Integer id. */
  private final Map objectsById = new HashMap();

  /**
   * Recommendations read from cluster elements, in document order; the finders scan this list
   * linearly.
   */
  private final List recommendations = new ArrayList();

  /** A List (DcmObjectId, Integer component id) to a Map of key to value. */
  private final Map properties = new HashMap();

  /**
   * ServiceLevelObjectiveType entries, unique by name because findServiceLevelObjectiveType
   * returns an existing type before creating one.
   */
  private final List sloTypes = new ArrayList();

  /**
   * SLOs of both kinds: application SLOs have a null clusterId, and cluster SLOs have
   * applicationId -1.
   */
  private final List slos = new ArrayList();

  /**
   * ProcessorTemplate entries from tdnetwork.xml; nothing in this class adds to the list after
   * loading.
   */
  private final List processorTemplates = new ArrayList();

  /**
   * ProcessorInfo entries, each tied to a cluster id; createProcessorInfo appends to this list.
   */
  private final List processorInfos = new ArrayList();

  /**
   * SignalDescriptor entries; their ids key the samples map.
   */
  private final List signalDescriptors = new ArrayList();

  /** Signal descriptor id (Integer) to a SortedMap of time (Long) to TimeStampedValue. */
  private final Map samples = new HashMap();

  /** Server or cluster id (Integer) to its latest MetricSnapshot. */
  private final Map snapshots = new HashMap();

  /** The last id given to an SLO type, SLO, processor info or signal descriptor. */
  private int lastId = 0;

  /**
   * Loads the datacenter section of tdnetwork.xml.
   * @param root the root element of tdnetwork.xml
   * @throws KanahaSystemException (utilCheckDBInconsistent) if the section is missing or wrong
   */
  public DataCenterModel(Element root) {
    // A null root is treated like a missing section, so both cases end in the same inconsistency
    // error.
    Element datacenter = (root == null) ? null : root.getChild("datacenter");
    if (datacenter == null) {
      throw inconsistent("no datacenter section");
    }
    // Integer.parseInt, Long.parseLong and Double.parseDouble all throw NumberFormatException, so
    // any malformed number anywhere in the section becomes one KanahaSystemException with the same
    // error code as the other load errors.
    try {
      load(datacenter);
    } catch (NumberFormatException e) {
      throw new KanahaSystemException(ErrorCode.utilCheckDBInconsistent,
          "tdnetwork.xml: " + e.getMessage(), e);
    }
    log.info("Loaded the data center model: " + objects.size() + " objects.");
  }

  // Loader

  private void load(Element datacenter) {
    // Properties directly under datacenter belong to DcmObjectId.KANAHA, the owner that
    // setProperty accepts without a matching object.
    loadProperties(datacenter, DcmObjectId.KANAHA);
    // SLO types load first and are created on demand, so loadObjectives can later reject SLOs
    // whose type was never declared.
    for (Iterator i = datacenter.getChildren("slo-type").iterator(); i.hasNext();) {
      findServiceLevelObjectiveType(attr((Element) i.next(), "name"), true);
    }
    for (Iterator i = datacenter.getChildren("processor-template").iterator(); i.hasNext();) {
      Element e = (Element) i.next();
      ProcessorTemplate template = new ProcessorTemplate(intAttr(e, "id"), attr(e, "class"));
      for (Iterator j = e.getChildren("signal-template").iterator(); j.hasNext();) {
        Element s = (Element) j.next();
        // A signal name that SignalType does not recognise stops loading instead of adding a
        // template with a null type.
        SignalType type = SignalType.getSignalType(attr(s, "signal"));
        if (type == null) {
          throw inconsistent("unknown signal " + attr(s, "signal"));
        }
        template.addSignal(new SignalTemplate(type, intAttr(s, "output-index"),
            attr(s, "cluster-aggregation"), attr(s, "server-aggregation")));
      }
      processorTemplates.add(template);
    }
    // Pools load before applications because the cluster loop checks that a cluster's pool
    // attribute names a SparePool already in objectsById.
    for (Iterator i = datacenter.getChildren("spare-pool").iterator(); i.hasNext();) {
      Element e = (Element) i.next();
      int poolId = intAttr(e, "id");
      add(new SparePool(poolId, attr(e, "name"), flag(e, "maintenance")), e);
      for (Iterator j = e.getChildren("server").iterator(); j.hasNext();) {
        // Pool servers get a pool id and no cluster id, which is how
        // findNumberOfIdleServersBySparePoolId tells them apart from cluster servers.
        addServer((Element) j.next(), null, new Integer(poolId));
      }
    }
    for (Iterator i = datacenter.getChildren("application").iterator(); i.hasNext();) {
      loadApplication((Element) i.next());
    }
  }

  private void loadApplication(Element e) {
    int appId = intAttr(e, "id");
    add(new Application(appId, attr(e, "name"), flag(e, "maintenance"),
        Double.parseDouble(attr(e, "priority"))), e);
    // Application-level SLOs get the application id and a null cluster id.
    loadObjectives(e, appId, null);
    for (Iterator i = e.getChildren("signal-descriptor").iterator(); i.hasNext();) {
      Element d = (Element) i.next();
      // Each descriptor takes the next lastId value; for example, with two SLO types and one
      // application SLO already loaded, the first descriptor gets id 4.
      SignalDescriptor descriptor = new SignalDescriptor(++lastId, appId, attr(d, "signal"));
      signalDescriptors.add(descriptor);
      for (Iterator j = d.getChildren("sample").iterator(); j.hasNext();) {
        Element s = (Element) j.next();
        long time = Long.parseLong(attr(s, "time-msec"));
        // Samples are keyed by their millisecond time, so two samples with the same time-msec keep
        // only the later one.
        sampleMap(descriptor.getId()).put(new Long(time),
            new TimeStampedValue(time, Double.parseDouble(attr(s, "value"))));
      }
    }
    // Document order is tier order.
    for (Iterator i = e.getChildren("cluster").iterator(); i.hasNext();) {
      Element c = (Element) i.next();
      int clusterId = intAttr(c, "id");
      Integer poolId = null;
      // The pool attribute is optional; without it the cluster's poolId stays null.
      if (c.getAttributeValue("pool") != null) {
        poolId = new Integer(intAttr(c, "pool"));
        // The instanceof test fails both for an unknown id and for an id that belongs to another
        // object type, such as a server.
        if (!(objectsById.get(poolId) instanceof SparePool)) {
          throw inconsistent("cluster " + clusterId + " names no spare pool: " + poolId);
        }
      }
      add(new Cluster(clusterId, attr(c, "name"), flag(c, "maintenance"), appId, poolId,
          intAttr(c, "min-servers"), intAttr(c, "max-servers"), flag(c, "managed")), c);
      // Cluster SLOs get application id -1, so findServiceLevelObjectiveForApplication does not
      // return them for a real application id.
      loadObjectives(c, -1, new Integer(clusterId));
      for (Iterator j = c.getChildren("load-balancer").iterator(); j.hasNext();) {
        Element l = (Element) j.next();
        add(new LoadBalancer(intAttr(l, "id"), attr(l, "name"), flag(l, "maintenance"), clusterId,
            flag(l, "failed")), l);
      }
      for (Iterator j = c.getChildren("server").iterator(); j.hasNext();) {
        // Cluster servers get a cluster id and a null pool id.
        addServer((Element) j.next(), new Integer(clusterId), null);
      }
      for (Iterator j = c.getChildren("processor-info").iterator(); j.hasNext();) {
        Element p = (Element) j.next();
        // A processor-info element gets the next lastId value; its processor attribute is kept as
        // the processor id, not as its own id.
        ProcessorInfo info = new ProcessorInfo(++lastId, intAttr(p, "processor"), clusterId);
        for (Iterator k = p.getChildren("parameter").iterator(); k.hasNext();) {
          Element q = (Element) k.next();
          info.getProperties().put(attr(q, "key"), attr(q, "value"));
        }
        processorInfos.add(info);
      }
      for (Iterator j = c.getChildren("recommendation").iterator(); j.hasNext();) {
        Element r = (Element) j.next();
        // The status attribute is stored as a plain int; findInProgressRecommendations later
        // compares it with Recommendation.IN_PROGRESS.
        recommendations.add(new Recommendation(intAttr(r, "id"), clusterId, intAttr(r, "status"),
            intAttr(r, "servers")));
      }
    }
  }

  private void addServer(Element e, Integer clusterId, Integer poolId) {
    add(new Server(intAttr(e, "id"), attr(e, "name"), flag(e, "maintenance"), clusterId, poolId,
        flag(e, "failed")), e);
  }

  /** Adds an object and its properties; ids are unique among all objects. */
  private void add(DcmObject object, Element e) {
    // One id space covers every type, so a server with id 7 and a cluster with id 7 are rejected
    // as a duplicate.
    if (objectsById.containsKey(object.getIntegerId())) {
      throw inconsistent("id " + object.getId() + " is used twice");
    }
    objects.add(object);
    objectsById.put(object.getIntegerId(), object);
    // Properties are read after the object is registered, keyed by its DcmObjectId.
    loadProperties(e, object.getObjectId());
  }

  private void loadProperties(Element e, DcmObjectId owner) {
    for (Iterator i = e.getChildren("property").iterator(); i.hasNext();) {
      Element p = (Element) i.next();
      String component = attr(p, "component");
      int componentId;
      // Only these two component names are accepted; any other value stops loading.
      if (component.equals("RESOURCE_BROKER")) {
        componentId = KanahaComponent.RESOURCE_BROKER.getId();
      } else if (component.equals("APPLICATION_CONTROLLER")) {
        componentId = KanahaComponent.APPLICATION_CONTROLLER.getId();
      } else {
        throw inconsistent("unknown component " + component);
      }
      propertyMap(owner, componentId).put(attr(p, "key"), attr(p, "value"));
    }
  }

  private void loadObjectives(Element e, int appId, Integer clusterId) {
    for (Iterator i = e.getChildren("slo").iterator(); i.hasNext();) {
      Element s = (Element) i.next();
      // Passing false means an SLO never creates a type; its type must come from an earlier
      // slo-type element.
      ServiceLevelObjectiveType type = findServiceLevelObjectiveType(attr(s, "type"), false);
      if (type == null) {
        throw inconsistent("undeclared slo-type " + attr(s, "type"));
      }
      slos.add(new ServiceLevelObjective(++lastId, type.getId(), true, type.name,
          Double.parseDouble(attr(s, "value")), appId, clusterId));
    }
  }

  /**
   * Returns the attribute or throws, so a missing required attribute fails the load with the
   * element name in the message.
   */
  private static String attr(Element e, String name) {
    String value = e.getAttributeValue(name);
    if (value == null) {
      throw inconsistent("<" + e.getName() + "> lacks attribute " + name);
    }
    return value;
  }

  private static int intAttr(Element e, String name) {
    return Integer.parseInt(attr(e, name));
  }

  private static boolean flag(Element e, String name) {
    // Only the exact text "true" gives true; a missing attribute, "TRUE" or "yes" all give false.
    return "true".equals(e.getAttributeValue(name));
  }

  /**
   * Returns rather than throws the exception, so callers write "throw inconsistent(...)".
   */
  private static KanahaSystemException inconsistent(String message) {
    return new KanahaSystemException(ErrorCode.utilCheckDBInconsistent, "tdnetwork.xml: " + message);
  }

  // Objects

  /**
   * Finds any object by id; EffectiveModeProxy reads the maintenance flag from it.
   * @param id object id
   * @return the application, cluster, server, load balancer or spare pool, or null
   */
  public synchronized DcmObject findObject(int id) {
    // Any object type may come back; the typed finders use find, which returns null on a type
    // mismatch.
    return (DcmObject) objectsById.get(new Integer(id));
  }

  private DcmObject find(int id, Class type) {
    Object object = objectsById.get(new Integer(id));
    // isInstance is false for null, so an unknown id and an id of another type both give null.
    return type.isInstance(object) ? (DcmObject) object : null;
  }

  private List select(Class type) {
    // Builds a new list on each call, in load order, so callers may change the result without
    // touching the model.
    List result = new ArrayList();
    for (Iterator i = objects.iterator(); i.hasNext();) {
      Object object = i.next();
      if (type.isInstance(object)) {
        result.add(object);
      }
    }
    return result;
  }

  /** @see CommonUC#findAllApplications() */
  public synchronized Collection findAllApplications() {
    return select(Application.class);
  }

  /** @see CommonUC#findApplication(int) */
  public synchronized Application findApplication(int appId) {
    return (Application) find(appId, Application.class);
  }

  /** @see CommonUC#findApplication(String) */
  public synchronized Application findApplication(String name) {
    // Returns the first application in load order whose name equals the argument; a null argument
    // matches nothing.
    for (Iterator i = select(Application.class).iterator(); i.hasNext();) {
      Application app = (Application) i.next();
      if (app.getName().equals(name)) {
        return app;
      }
    }
    return null;
  }

  /** @see CommonUC#findAllClusters() */
  public synchronized Collection findAllClusters() {
    return select(Cluster.class);
  }

  /** @see ApplicationUC#findClustersByApplicationId(int) */
  public synchronized Collection findClustersByApplicationId(int appId) {
    List result = new ArrayList();
    for (Iterator i = select(Cluster.class).iterator(); i.hasNext();) {
      Cluster cluster = (Cluster) i.next();
      if (cluster.getApplicationId() == appId) {
        result.add(cluster);
      }
    }
    return result;
  }

  /** @see CommonUC#findServersByClusterId(int) */
  public synchronized Collection findServersByClusterId(int clusterId) {
    List result = new ArrayList();
    for (Iterator i = select(Server.class).iterator(); i.hasNext();) {
      Server server = (Server) i.next();
      // Pool servers have a null cluster id, so the null check keeps them out before unboxing.
      if (server.getClusterId() != null && server.getClusterId().intValue() == clusterId) {
        result.add(server);
      }
    }
    return result;
  }

  /** @see CommonUC#findNumberOfServersByClusterId(int) */
  public synchronized int findNumberOfServersByClusterId(int clusterId) {
    // Counts failed and maintenance servers as well, since findServersByClusterId does not filter.
    return findServersByClusterId(clusterId).size();
  }

  /** @see CommonUC#findNumberOfIdleServersBySparePoolId(int) */
  public synchronized int findNumberOfIdleServersBySparePoolId(int poolId) {
    int count = 0;
    for (Iterator i = select(Server.class).iterator(); i.hasNext();) {
      Server server = (Server) i.next();
      // Servers in a cluster have a null poolId, so only servers loaded under a spare pool are
      // counted, less failed ones and those in maintenance.
      if (server.poolId != null && server.poolId.intValue() == poolId && !server.isFailed()
          && !server.isInMaintenance()) {
        count++;
      }
    }
    return count;
  }

  /** @see CommonUC#findLoadBalancersByClusterId(int) */
  public synchronized Collection findLoadBalancersByClusterId(int clusterId) {
    List result = new ArrayList();
    for (Iterator i = select(LoadBalancer.class).iterator(); i.hasNext();) {
      LoadBalancer balancer = (LoadBalancer) i.next();
      if (balancer.clusterId == clusterId) {
        result.add(balancer);
      }
    }
    return result;
  }

  /** @see CommonUC#findServer(int) */
  public synchronized Server findServer(int serverId) {
    return (Server) find(serverId, Server.class);
  }

  /** @see CommonUC#findSparePool(int) */
  public synchronized SparePool findSparePool(int poolId) {
    return (SparePool) find(poolId, SparePool.class);
  }

  // Recommendations

  /** @see CommonUC#findInProgressRecommendations() */
  public synchronized Collection findInProgressRecommendations() {
    List result = new ArrayList();
    for (Iterator i = recommendations.iterator(); i.hasNext();) {
      Recommendation recommendation = (Recommendation) i.next();
      // Status is compared with the IN_PROGRESS constant; other statuses are skipped.
      if (recommendation.getStatus() == Recommendation.IN_PROGRESS) {
        result.add(recommendation);
      }
    }
    return result;
  }

  /** @see CommonUC#findRecommendation(int) */
  public synchronized Recommendation findRecommendation(int recommendationId) {
    for (Iterator i = recommendations.iterator(); i.hasNext();) {
      Recommendation recommendation = (Recommendation) i.next();
      if (recommendation.getId() == recommendationId) {
        return recommendation;
      }
    }
    return null;
  }

  // Properties

  private Map propertyMap(DcmObjectId owner, int componentId) {
    // List equality compares elements, so a new list built from an equal owner and the same
    // component id finds the map stored earlier.
    List key = Arrays.asList(new Object[] {owner, new Integer(componentId)});
    Map map = (Map) properties.get(key);
    // A missing map is created and kept, so even lookups add an empty entry to properties.
    if (map == null) {
      map = new HashMap();
      properties.put(key, map);
    }
    return map;
  }

  /** @see CommonUC#getProperty(DcmObjectId, int, String, String) */
  public synchronized String getProperty(DcmObjectId obj, int componentId, String key,
      String dflt) {
    String value = (String) propertyMap(obj, componentId).get(key);
    // An absent key and an explicitly stored null both give dflt.
    return (value == null) ? dflt : value;
  }

  /** @see CommonUC#setProperty(DcmObjectId, int, String, String) */
  public synchronized void setProperty(DcmObjectId obj, int componentId, String key, String value)
      throws DataCenterException {
    DcmObject object = findObject(obj.getId());
    // KANAHA needs no backing object; any other id must name an object whose own DcmObjectId
    // equals obj, so an id of the wrong type is rejected too.
    if (!obj.equals(DcmObjectId.KANAHA)
        && (object == null || !object.getObjectId().equals(obj))) {
      throw new DataCenterException(ErrorCode.objectNotFound, String.valueOf(obj.getId()));
    }
    propertyMap(obj, componentId).put(key, value);
  }

  /** @see CommonUC#getProperties(DcmObjectId, int, String) */
  public synchronized Map getProperties(DcmObjectId obj, int componentId, String prefix) {
    Map result = new HashMap();
    // Returns a new map, so callers may change it; an empty prefix matches every key.
    for (Iterator i = propertyMap(obj, componentId).entrySet().iterator(); i.hasNext();) {
      Map.Entry entry = (Map.Entry) i.next();
      if (((String) entry.getKey()).startsWith(prefix)) {
        result.put(entry.getKey(), entry.getValue());
      }
    }
    return result;
  }

  // Service level objectives

  /** @see ApplicationUC#findServiceLevelObjective(int, String) */
  public synchronized ServiceLevelObjective findServiceLevelObjective(int clusterId,
      String typeName) {
    for (Iterator i = slos.iterator(); i.hasNext();) {
      ServiceLevelObjective slo = (ServiceLevelObjective) i.next();
      // Application SLOs have a null clusterId and are skipped here; the first matching cluster
      // SLO in list order wins.
      if (slo.clusterId != null && slo.clusterId.intValue() == clusterId
          && slo.typeName.equals(typeName)) {
        return slo;
      }
    }
    return null;
  }

  /** @see ApplicationUC#findServiceLevelObjectiveType(String, boolean) */
  public synchronized ServiceLevelObjectiveType findServiceLevelObjectiveType(String name,
      boolean create) {
    for (Iterator i = sloTypes.iterator(); i.hasNext();) {
      ServiceLevelObjectiveType type = (ServiceLevelObjectiveType) i.next();
      if (type.name.equals(name)) {
        return type;
      }
    }
    if (!create) {
      return null;
    }
    // A new type takes the next value of lastId, which it shares with SLOs, processor infos and
    // descriptors.
    ServiceLevelObjectiveType type = new ServiceLevelObjectiveType(++lastId, name);
    sloTypes.add(type);
    return type;
  }

  /** @see ApplicationUC#findServiceLevelObjectiveForApplication(int, int) */
  public synchronized ServiceLevelObjective findServiceLevelObjectiveForApplication(int appId,
      int typeId) {
    for (Iterator i = slos.iterator(); i.hasNext();) {
      ServiceLevelObjective slo = (ServiceLevelObjective) i.next();
      // Matches on the type id rather than the name; cluster SLOs carry application id -1, so they
      // match only when -1 is passed.
      if (slo.applicationId == appId && slo.typeId == typeId) {
        return slo;
      }
    }
    return null;
  }

  /** @see ApplicationUC#storeServiceLevelObjective(ServiceLevelObjective) */
  public synchronized void storeServiceLevelObjective(ServiceLevelObjective slo)
      throws DataCenterException {
    // An id of -1 marks a new SLO: it receives the next lastId value, written into the passed
    // object, and is appended.
    if (slo.id == -1) {
      slo.id = ++lastId;
      slos.add(slo);
      return;
    }
    // An existing SLO is replaced in place by the passed object, keeping its position in the list.
    for (int i = 0; i < slos.size(); i++) {
      if (((ServiceLevelObjective) slos.get(i)).id == slo.id) {
        slos.set(i, slo);
        return;
      }
    }
    throw new DataCenterException(ErrorCode.objectNotFound, "service level objective " + slo.id);
  }

  // Workload model processors

  /** @see ApplicationUC#findProcessorInfosByClusterId(int) */
  public synchronized Collection findProcessorInfosByClusterId(int clusterId) {
    List result = new ArrayList();
    for (Iterator i = processorInfos.iterator(); i.hasNext();) {
      ProcessorInfo info = (ProcessorInfo) i.next();
      if (info.clusterId == clusterId) {
        result.add(info);
      }
    }
    return result;
  }

  /** @see ApplicationUC#createProcessorInfo(ProcessorInfo) */
  public synchronized int createProcessorInfo(ProcessorInfo info) {
    // The stored info is a new object with a fresh id; the caller's object keeps its old id, so
    // callers must use the returned id.
    ProcessorInfo created = new ProcessorInfo(++lastId, info.getProcessorId(), info.clusterId);
    if (info.getProperties() != null) {
      created.getProperties().putAll(info.getProperties());
    }
    processorInfos.add(created);
    return created.getId();
  }

  /** @see ApplicationUC#storeProcessorInfoProperties(ProcessorInfo) */
  public synchronized void storeProcessorInfoProperties(ProcessorInfo info)
      throws DataCenterException {
    for (Iterator i = processorInfos.iterator(); i.hasNext();) {
      ProcessorInfo stored = (ProcessorInfo) i.next();
      if (stored.getId() == info.getId()) {
        // Merges keys: keys in the given info overwrite, keys it lacks keep their stored values.
        stored.getProperties().putAll(info.getProperties());
        return;
      }
    }
    throw new DataCenterException(ErrorCode.objectNotFound, "processor info " + info.getId());
  }

  /** @see ApplicationUC#findAllProcessorTemplates() */
  public synchronized Collection findAllProcessorTemplates() {
    // Copies the list so callers cannot add or remove templates.
    return new ArrayList(processorTemplates);
  }

  /** @see ApplicationUC#findSignalTemplatesByProcessorId(int) */
  public synchronized Collection findSignalTemplatesByProcessorId(int processorId) {
    for (Iterator i = processorTemplates.iterator(); i.hasNext();) {
      ProcessorTemplate template = (ProcessorTemplate) i.next();
      if (template.getProcessorId() == processorId) {
        // The first template with the processor id wins; an unknown processor gives an empty list,
        // not null.
        return new ArrayList(template.getSignalTable().values());
      }
    }
    return new ArrayList();
  }

  // Signal histories

  /** @see ApplicationUC#findSignalDescriptor(int, String) */
  public synchronized SignalDescriptor findSignalDescriptor(int appId, String signalName) {
    for (Iterator i = signalDescriptors.iterator(); i.hasNext();) {
      SignalDescriptor descriptor = (SignalDescriptor) i.next();
      if (descriptor.applicationId == appId && descriptor.signalName.equals(signalName)) {
        return descriptor;
      }
    }
    return null;
  }

  /** @see ApplicationUC#createSignalDescriptor(int, String) */
  public synchronized void createSignalDescriptor(int appId, String signalName)
      throws DataCenterException {
    // Fails unless the id names an Application, so a cluster id is rejected too.
    if (findApplication(appId) == null) {
      throw new DataCenterException(ErrorCode.objectNotFound, "application " + appId);
    }
    signalDescriptors.add(new SignalDescriptor(++lastId, appId, signalName));
  }

  /**
   * Shared by the stores that take a descriptor id, so each fails with objectNotFound before
   * changing anything.
   */
  private SignalDescriptor descriptor(int descriptorId) throws DataCenterException {
    for (Iterator i = signalDescriptors.iterator(); i.hasNext();) {
      SignalDescriptor descriptor = (SignalDescriptor) i.next();
      if (descriptor.getId() == descriptorId) {
        return descriptor;
      }
    }
    throw new DataCenterException(ErrorCode.objectNotFound, "signal descriptor " + descriptorId);
  }

  /**
   * Creates and keeps an empty TreeMap for an id seen for the first time; TreeMap keeps times in
   * ascending order for firstKey, lastKey and subMap.
   */
  private SortedMap sampleMap(int descriptorId) {
    SortedMap map = (SortedMap) samples.get(new Integer(descriptorId));
    if (map == null) {
      map = new TreeMap();
      samples.put(new Integer(descriptorId), map);
    }
    return map;
  }

  /** @see ApplicationUC#findHistoryPeriod(int) */
  public synchronized Period findHistoryPeriod(int descriptorId) {
    SortedMap map = sampleMap(descriptorId);
    if (map.isEmpty()) {
      // No samples gives null rather than an empty period.
      return null;
    }
    return new Period(new Date(((Long) map.firstKey()).longValue()),
        new Date(((Long) map.lastKey()).longValue()));
  }

  /** @see ApplicationUC#storeSignalSamples(int, TimeStampedValue[]) */
  public synchronized void storeSignalSamples(int descriptorId, TimeStampedValue[] values)
      throws DataCenterException {
    // Called only for its check, so samples are never stored under an unknown descriptor id.
    descriptor(descriptorId);
    SortedMap map = sampleMap(descriptorId);
    for (int i = 0; i < values.length; i++) {
      // A value whose timestamp is already present replaces the old one.
      map.put(new Long(values[i].getTimeStamp().getTime()), values[i]);
    }
  }

  /** @see ApplicationUC#findSignalSamples(int, Date, Date) */
  public synchronized TimeStampedValue[] findSignalSamples(int descriptorId, Date start, Date end) {
    // subMap throws IllegalArgumentException when its lower key is greater than its upper key, so
    // a reversed range returns an empty array first.
    if (end.before(start)) {
      return new TimeStampedValue[0];
    }
    // subMap excludes its upper key, so end plus one millisecond makes end inclusive: with start
    // 1000 and end 2000, samples at 1000 and 2000 are returned, and one at 2001 is not.
    Collection values = sampleMap(descriptorId)
        .subMap(new Long(start.getTime()), new Long(end.getTime() + 1)).values();
    return (TimeStampedValue[]) values.toArray(new TimeStampedValue[values.size()]);
  }

  /** @see ApplicationUC#storeHistoryLastTrained(int, Date) */
  public synchronized void storeHistoryLastTrained(int descriptorId, Date when)
      throws DataCenterException {
    descriptor(descriptorId).setLastTrained(when);
  }

  /** @see ApplicationUC#storeHistoryBestPeriod(int, Period) */
  public synchronized void storeHistoryBestPeriod(int descriptorId, Period period)
      throws DataCenterException {
    SignalDescriptor descriptor = descriptor(descriptorId);
    // Start and end are copied from the given period into the descriptor.
    descriptor.setBestPeriodStart(period.getStart());
    descriptor.setBestPeriodEnd(period.getEnd());
  }

  // Metric snapshots

  /** @see DataAcquisitionEngineUC#updateMetricSnapshot(MetricSnapshot[]) */
  public synchronized void updateMetricSnapshot(MetricSnapshot[] newSnapshots)
      throws DataCenterException {
    for (int i = 0; i < newSnapshots.length; i++) {
      Integer id = new Integer(newSnapshots[i].id);
      // An unknown id stops the loop with an exception; snapshots before it in the array stay
      // stored.
      if (!objectsById.containsKey(id)) {
        throw new DataCenterException(ErrorCode.objectNotFound, String.valueOf(id));
      }
      // A new snapshot replaces the old one for the same id, so only the latest is kept.
      snapshots.put(id, newSnapshots[i]);
    }
  }
}
