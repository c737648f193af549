/*
 * Immutable holder for a test server's id, name, host and path; of these, only the host and path
 * can be read back.
 */
package com.dranenor.speedtestengine;

public class ServerEndpoint {

  private final String serverName;
  private final String host;
  private final String path;
  private final String serverId;

  public ServerEndpoint(String id, String name, String host, String path) {
    this.serverId = id;
    this.serverName = name;
    this.host = host;
    this.path = path;
  }

  public String getHost() {
    return host;
  }

  public String getPath() {
    return path;
  }
}
