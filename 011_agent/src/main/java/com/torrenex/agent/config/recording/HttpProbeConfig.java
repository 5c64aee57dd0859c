package com.torrenex.agent.config.recording;

/**
 * The settings of the HTTP client probe: which requests are tracked and recorded, how many path
 * segments and which query parameters (comma-separated names, "*" for all, empty for none) a
 * normalised URL keeps, and when a request's time ends.
 */
public class HttpProbeConfig {

  public static final HttpTiming DEFAULT_TIMING = HttpTiming.INITIAL_RESPONSE;

  private HttpTrackingType trackingType = HttpTrackingType.ALL;
  private String trackingExpression = "";
  private HttpPayloadType payloadType = HttpPayloadType.ALL;
  private String payloadExpression = "";
  private int pathSegments = 3;
  private String parameters = "";
  private HttpTiming httpTiming = DEFAULT_TIMING;

  public HttpTrackingType getTrackingType() {
    return trackingType;
  }

  public void setTrackingType(HttpTrackingType trackingType) {
    this.trackingType = trackingType;
  }

  public String getTrackingExpression() {
    return trackingExpression;
  }

  public void setTrackingExpression(String trackingExpression) {
    this.trackingExpression = trackingExpression;
  }

  public HttpPayloadType getPayloadType() {
    return payloadType;
  }

  public void setPayloadType(HttpPayloadType payloadType) {
    this.payloadType = payloadType;
  }

  public String getPayloadExpression() {
    return payloadExpression;
  }

  public void setPayloadExpression(String payloadExpression) {
    this.payloadExpression = payloadExpression;
  }

  public int getPathSegments() {
    return pathSegments;
  }

  public void setPathSegments(int pathSegments) {
    this.pathSegments = pathSegments;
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

  public void setHttpTiming(HttpTiming httpTiming) {
    this.httpTiming = httpTiming;
  }
}
