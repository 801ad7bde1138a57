package com.quasavio.kanaha.datacentermodel;

import com.quasavio.kanaha.util.Period;
import com.quasavio.kanaha.util.TimeStampedValue;

import java.util.Collection;
import java.util.Date;

/**
 * The use cases of the data center model for the application controller, the resource broker
 * and the simulator.
 */
public interface ApplicationUC extends CommonUC {

  /**
   * @param appId application id
   * @return the clusters of the application in tier order, the web tier first (Cluster)
   */
  Collection findClustersByApplicationId(int appId);

  /**
   * @param clusterId cluster id
   * @param typeName name of the objective type
   * @return the cluster's objective of that type, or null
   */
  ServiceLevelObjective findServiceLevelObjective(int clusterId, String typeName);

  /**
   * @param name type name
   * @param create whether to create the type when it does not exist
   * @return the type, or null if it does not exist and create is false
   */
  ServiceLevelObjectiveType findServiceLevelObjectiveType(String name, boolean create);

  /**
   * @param appId application id
   * @param typeId objective type id
   * @return the application's objective of that type, or null
   */
  ServiceLevelObjective findServiceLevelObjectiveForApplication(int appId, int typeId);

  /**
   * Stores a new objective (id -1; it gets an id) or the value of a stored one.
   * @param slo the objective
   * @throws DataCenterException if the id is neither -1 nor of a stored objective
   */
  void storeServiceLevelObjective(ServiceLevelObjective slo) throws DataCenterException;

  /**
   * @param clusterId cluster id
   * @return the processor infos of the cluster (ProcessorInfo)
   */
  Collection findProcessorInfosByClusterId(int clusterId);

  /**
   * @param info processor id, cluster id and properties of the new info
   * @return the id of the new info
   */
  int createProcessorInfo(ProcessorInfo info);

  /**
   * Adds the info's properties to the stored info with the same id, replacing equal keys.
   * @param info the info
   * @throws DataCenterException if no info has that id
   */
  void storeProcessorInfoProperties(ProcessorInfo info) throws DataCenterException;

  /**
   * @return all processor templates (ProcessorTemplate)
   */
  Collection findAllProcessorTemplates();

  /**
   * @param processorId processor template id
   * @return the signal templates of the processor (SignalTemplate)
   */
  Collection findSignalTemplatesByProcessorId(int processorId);

  /**
   * @param appId application id
   * @param signalName signal name
   * @return the descriptor of the application's signal history, or null
   */
  SignalDescriptor findSignalDescriptor(int appId, String signalName);

  /**
   * @param appId application id
   * @param signalName signal name
   * @throws DataCenterException if the application is unknown
   */
  void createSignalDescriptor(int appId, String signalName) throws DataCenterException;

  /**
   * @param descriptorId signal descriptor id
   * @return first and last sample time of the history, or null if it has no samples
   */
  Period findHistoryPeriod(int descriptorId);

  /**
   * Stores samples; a sample replaces one with the same time.
   * @param descriptorId signal descriptor id
   * @param values the samples
   * @throws DataCenterException if the descriptor is unknown
   */
  void storeSignalSamples(int descriptorId, TimeStampedValue[] values) throws DataCenterException;

  /**
   * @param descriptorId signal descriptor id
   * @param start first time, inclusive
   * @param end last time, inclusive
   * @return the samples between start and end in time order
   */
  TimeStampedValue[] findSignalSamples(int descriptorId, Date start, Date end);

  /**
   * @param descriptorId signal descriptor id
   * @param when when the history was last used for training, or null
   * @throws DataCenterException if the descriptor is unknown
   */
  void storeHistoryLastTrained(int descriptorId, Date when) throws DataCenterException;

  /**
   * @param descriptorId signal descriptor id
   * @param period the best training period; its ends may be null
   * @throws DataCenterException if the descriptor is unknown
   */
  void storeHistoryBestPeriod(int descriptorId, Period period) throws DataCenterException;
}
