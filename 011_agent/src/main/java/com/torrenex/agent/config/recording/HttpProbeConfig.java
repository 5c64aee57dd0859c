package com.torrenex.agent.config.recording;

/**
 * The settings of the HTTP client probe: which requests are tracked and recorded, how many path
 * segments and which query parameters (comma-separated names, "*" for all, empty for none) a
 * normalised URL keeps, and when a request's time ends.
 */
public class HttpProbeConfig {

  public static final HttpTiming DEFAULT_TIMING = HttpTiming.INITIAL_RESPONSE;

  private final HttpTrackingType trackingType = HttpTrackingType.ALL;
  private final String trackingExpression = "";
  private final HttpPayloadType payloadType = HttpPayloadType.ALL;
  private final String payloadExpression = "";
  private final int pathSegments = 3;
  private String parameters = "";
  private final HttpTiming httpTiming = DEFAULT_TIMING;

  public HttpTrackingType getTrackingType() {
    return trackingType;
  }

  public String getTrackingExpression() {
    return trackingExpression;
  }

  public HttpPayloadType getPayloadType() {
    return payloadType;
  }

  public String getPayloadExpression() {
    return payloadExpression;
  }

  public int getPathSegments() {
    return pathSegments;
  }

  public String getParameters() {
    return parameters;
  }

  public void setParameters(String parameters) {
    this.parameters = parameters;
  }

  public HttpTiming getHttpTiming() {
    return httpTiming;
  }
}
