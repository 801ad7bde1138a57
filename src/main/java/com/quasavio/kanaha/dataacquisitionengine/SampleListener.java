package com.quasavio.kanaha.dataacquisitionengine;

/**
 * Receives the samples of a {@link DataAcquisitionEngine}.
 */
public interface SampleListener {

  /**
   * Called on the engine's polling thread once per polling round; it should return quickly.
   * 
   * @param sample the values of the round
   */
  void onSample(Sample sample);
}
