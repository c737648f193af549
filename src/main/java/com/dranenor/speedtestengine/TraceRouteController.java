package com.dranenor.speedtestengine;

/**
 * Interface for invoking TraceRoute operations.
 */
public interface TraceRouteController {

  void stop();

  void start(TraceRouteOptions options, ServerInfo target);
}
