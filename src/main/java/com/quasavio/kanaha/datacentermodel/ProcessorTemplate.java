package com.quasavio.kanaha.datacentermodel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A workload model processor class and the signals it gives.
 */
public class ProcessorTemplate {

  private final int processorId;

  private final String processorClass;

  /** Signal name to SignalTemplate, in the order added. */
  private final Map signalTable = new LinkedHashMap();

  ProcessorTemplate(int processorId, String processorClass) {
    this.processorId = processorId;
    this.processorClass = processorClass;
  }

  /**
   * @return the id
   */
  public int getProcessorId() {
    return processorId;
  }

  /**
   * @return the name of the WorkLoadModelProcessor class
   */
  public String getProcessorClass() {
    return processorClass;
  }

  /**
   * Adds a signal; it replaces a signal of the same name.
   * @param signal the signal template
   */
  public void addSignal(SignalTemplate signal) {
    signalTable.put(signal.getName(), signal);
  }

  /**
   * @return signal name to SignalTemplate
   */
  public Map getSignalTable() {
    return signalTable;
  }
}
