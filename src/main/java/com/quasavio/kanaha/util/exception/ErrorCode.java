package com.quasavio.kanaha.util.exception;

/**
 * Typed error codes. There is one instance per code, so codes may be compared with ==. Each
 * code has a text whose placeholders {0}, {1}, ... are filled with the message parameters of an
 * exception; a placeholder without a parameter is left out.
 */
public final class ErrorCode implements java.io.Serializable {

  /** The prediction time lies beyond the prediction horizon. */
  public static final ErrorCode beyondPredictionHorizon = new ErrorCode("beyondPredictionHorizon",
      "The prediction time is beyond the prediction horizon.");
  /** {0}: application name. */
  public static final ErrorCode cannotCalculateBreachProbability = new ErrorCode(
      "cannotCalculateBreachProbability", "Cannot calculate the breach probability of application {0}.");
  /** The prediction error variance cannot be calculated. */
  public static final ErrorCode cannotCalculateErrorVariance = new ErrorCode(
      "cannotCalculateErrorVariance", "Cannot calculate the prediction error variance.");
  /** {0}: application name. */
  public static final ErrorCode cannotCreateSignalDescriptor = new ErrorCode(
      "cannotCreateSignalDescriptor", "Cannot create the signal descriptor of application {0}.");
  /** {0}: application name. */
  public static final ErrorCode cannotEstimateInfrastructureNeeds = new ErrorCode(
      "cannotEstimateInfrastructureNeeds", "Cannot estimate the infrastructure needs of application {0}.");
  /** {0}: detail. */
  public static final ErrorCode cannotEstimateNumberOfServers = new ErrorCode(
      "cannotEstimateNumberOfServers", "Cannot estimate the number of servers. {0}");
  /** {0}: detail. */
  public static final ErrorCode cannotInitializePredictor = new ErrorCode(
      "cannotInitializePredictor", "Cannot initialize the predictor. {0}");
  /** {0}: file name. */
  public static final ErrorCode cannotOpenFile = new ErrorCode("cannotOpenFile",
      "Cannot open file {0}.");
  /** {0}: application name. */
  public static final ErrorCode cannotStoreSignalValues = new ErrorCode(
      "cannotStoreSignalValues", "Cannot store the signal values of application {0}.");
  /** {0}: application name, {1}: cause message. */
  public static final ErrorCode cannotTrainPrediction = new ErrorCode("cannotTrainPrediction",
      "Cannot train the prediction of application {0}: {1}");
  /** {0}: detail. */
  public static final ErrorCode cannotUpdatePredictorModel = new ErrorCode(
      "cannotUpdatePredictorModel", "Cannot update the predictor model. {0}");
  /** {0}: detail. */
  public static final ErrorCode invalidWorkloadClassId = new ErrorCode("invalidWorkloadClassId",
      "Invalid workload class id. {0}");
  /** {0}: detail. */
  public static final ErrorCode missingFitnessPoolParameter = new ErrorCode(
      "missingFitnessPoolParameter", "A fitness pool parameter is missing. {0}");
  /** {0}: detail. */
  public static final ErrorCode notEnoughData = new ErrorCode("notEnoughData",
      "Not enough data. {0}");
  /** The data center model is null. */
  public static final ErrorCode nullDataCenterModel = new ErrorCode("nullDataCenterModel",
      "The data center model is null.");
  /** A gap in the sample history is too large to fill. */
  public static final ErrorCode sampleHistoryGapTooLarge = new ErrorCode(
      "sampleHistoryGapTooLarge", "The gap in the sample history is too large to fill.");
  /** The system of linear equations is singular. */
  public static final ErrorCode singularSystemOfLinearEquations = new ErrorCode(
      "singularSystemOfLinearEquations", "The system of linear equations is singular.");
  /** {0}: detail. */
  public static final ErrorCode unexpectedControllerException = new ErrorCode(
      "unexpectedControllerException", "Unexpected application controller error. {0}");
  /** {0}: detail. */
  public static final ErrorCode unexpectedKanahaException = new ErrorCode(
      "unexpectedKanahaException", "Unexpected Kanaha error. {0}");
  /** {0}: detail. */
  public static final ErrorCode unexpectedPredictorError = new ErrorCode(
      "unexpectedPredictorError", "Unexpected predictor error. {0}");
  /** {0}: detail. */
  public static final ErrorCode unexpectedResourceBrokerError = new ErrorCode(
      "unexpectedResourceBrokerError", "Unexpected resource broker error. {0}");
  /** {0}: detail. */
  public static final ErrorCode unexpectedWorkLoadModelException = new ErrorCode(
      "unexpectedWorkLoadModelException", "Unexpected workload model error. {0}");
  /** {0}: detail. */
  public static final ErrorCode unknownOptimizer = new ErrorCode("unknownOptimizer",
      "Unknown optimizer or invalid optimizer setting. {0}");
  /** {0}: the optimizer setting. */
  public static final ErrorCode unknownPoolOptimizer = new ErrorCode("unknownPoolOptimizer",
      "Unknown pool optimizer {0}.");
  /** {0}: detail. */
  public static final ErrorCode utilCheckDBInconsistent = new ErrorCode(
      "utilCheckDBInconsistent", "The data center model is inconsistent. {0}");
  /** {0}: detail. */
  public static final ErrorCode utilCheckModuleNotReady = new ErrorCode(
      "utilCheckModuleNotReady", "The module is not ready. {0}");
  /** {0}: the check or property that is not supported. */
  public static final ErrorCode utilCheckNotSupported = new ErrorCode("utilCheckNotSupported",
      "Not supported: {0}");
  /** {0}: detail. */
  public static final ErrorCode wlmInsufficientHistory = new ErrorCode("wlmInsufficientHistory",
      "Insufficient history for the workload model. {0}");
  /** {0}: detail. */
  public static final ErrorCode wlmInvalidConfiguration = new ErrorCode(
      "wlmInvalidConfiguration", "Invalid workload model configuration. {0}");
  /** {0}: detail. */
  public static final ErrorCode wlmInvalidInputValues = new ErrorCode("wlmInvalidInputValues",
      "Invalid workload model input values. {0}");
  /** {0}: object. */
  public static final ErrorCode objectNotFound = new ErrorCode("objectNotFound",
      "Object {0} not found in the data center model.");
  /** {0}: signal. */
  public static final ErrorCode cannotSubscribeSignal = new ErrorCode("cannotSubscribeSignal",
      "Cannot subscribe signal {0}.");

  private final String name;

  private final String text;

  private ErrorCode(String name, String text) {
    this.name = name;
    this.text = text;
  }

  /**
   * The text with placeholder {i} replaced by parameter i; placeholders without a parameter are
   * left out.
   * @param params message parameters, may be null
   * @return the filled-in text
   */
  String format(String[] params) {
    String result = text;
    for (int i = 0; result.indexOf('{' + String.valueOf(i) + '}') >= 0; i++) {
      String param = (params != null && i < params.length && params[i] != null) ? params[i] : "";
      result = result.replace("{" + i + "}", param);
    }
    return result.trim();
  }

  /**
   * The log text of an exception with this code: code name, message and the nested exception.
   * @param params message parameters, may be null
   * @param nested nested exception, may be null
   * @return the log text
   */
  String logString(String[] params, Throwable nested) {
    String result = name + ": " + format(params);
    if (nested != null) {
      result += " Nested exception: " + nested;
    }
    return result;
  }

  /**
   * @return the code name and its text
   */
  public String toString() {
    return name + ": " + format(null);
  }
}
