/*
 * Immutable pairing of a server with an int mode, where mode 0 means nothing is selected.
 */
package com.dranenor.speedtestengine;

public class ServerSelection {
  private final ServerInfo server;
  // 0 means unselected
  private final int mode;

  public static ServerSelection unselected() {
    return new ServerSelection(null, 0);
  }

  /**
   * Mode 0 is valid only when server is null: (null, 0) and (s, 2) are accepted, while (null, 1)
   * and (s, 0) throw IllegalArgumentException.
   */
  public ServerSelection(ServerInfo server, int mode) {
    if (server == null) {
      if (mode != 0) {
        throw new IllegalArgumentException(
            "Mode must be unselected if server is null");
      }
    } else {
      if (mode == 0) {
        throw new IllegalArgumentException(
            "Unselected mode invalid when server provided");
      }
    }
    this.server = server;
    this.mode = mode;
  }

  public boolean hasServer() {
    return server != null;
  }

  public ServerInfo getServer() {
    return server;
  }

  public int getMode() {
    return mode;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    ServerSelection that = (ServerSelection) o;

    if (mode != that.mode)
      return false;
    // ServerInfo keeps Object equality, so two selections are equal only when they hold the same
    // ServerInfo instance and the same mode.
    return server != null ? server.equals(that.server) : that.server == null;

  }

  @Override
  public int hashCode() {
    // Consistent with equals: a null server hashes as 0, then the mode is mixed in with factor 31.
    int result = server != null ? server.hashCode() : 0;
    result = 31 * result + mode;
    return result;
  }
}
