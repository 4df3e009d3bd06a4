/*
 * Callback for a boolean status report, with a setter that forces a route.
 */
package com.zaltero.libvoip.protocol;

public interface StatusListener {
  public void onStatus(boolean status);

  public void setForceRoute(boolean force);
}
