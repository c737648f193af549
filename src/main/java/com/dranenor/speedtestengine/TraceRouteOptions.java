/*
 * Settings for a traceroute run: extra hosts, a timeout, a ping count and an enabled switch. The
 * defaults are no hosts, a one-minute timeout, one ping and disabled.
 */
package com.dranenor.speedtestengine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Options driving TraceRouteManager behavior.
 */
public class TraceRouteOptions {

  /**
   * The default is an immutable empty list, so hosts have to be supplied through setHosts, not
   * added to this list.
   */
  private List<String> hosts = Collections.emptyList();

  private long timeoutMillis = TimeUnit.MINUTES.toMillis(1);
  private int pingCount = 1;
  private boolean enabled;

  public TraceRouteOptions() {
  }

  /**
   * The host list is copied into a new ArrayList, so later changes to the source's list do not
   * affect this copy.
   */
  public TraceRouteOptions(TraceRouteOptions source) {
    hosts = new ArrayList<>(source.hosts);
    enabled = source.enabled;
    timeoutMillis = source.timeoutMillis;
    pingCount = source.pingCount;
    hosts = new ArrayList<>(source.hosts);
  }

  public List<String> getHosts() {
    return hosts;
  }

  /**
   * Stores the given list itself, not a copy, and rejects null immediately.
   */
  public void setHosts(List<String> hosts) {
    if (hosts == null) {
      throw new NullPointerException("List cannot be null");
    }
    this.hosts = hosts;
  }

  public boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public long getTimeoutMillis() {
    return timeoutMillis;
  }

  public void setTimeoutMillis(long timeoutMillis) {
    this.timeoutMillis = timeoutMillis;
  }

  public int getPingCount() {
    return pingCount;
  }

  public void setPingCount(int pingCount) {
    this.pingCount = pingCount;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null || getClass() != other.getClass()) return false;

    TraceRouteOptions that = (TraceRouteOptions) other;

    if (enabled != that.enabled) return false;
    if (timeoutMillis != that.timeoutMillis) return false;
    if (pingCount != that.pingCount) return false;
    return hosts.equals(that.hosts);
  }

  @Override
  public int hashCode() {
    int result = hosts.hashCode();
    result = 31 * result + (enabled ? 1 : 0);
    // Folds the long into an int by XOR-ing its two halves. For example, 60000 fits in the low
    // half, so it contributes 60000.
    result = 31 * result + (int) (timeoutMillis ^ (timeoutMillis >>> 32));
    result = 31 * result + pingCount;
    return result;
  }

}
