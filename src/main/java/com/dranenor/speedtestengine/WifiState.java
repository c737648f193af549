/*
 * Takes a one-time snapshot of the current Wi-Fi connection from WifiManager in the constructor.
 * When connection info exists, it also looks up the saved configuration for that network. The
 * getters return this snapshot. getSecurityStatus classifies the matched configuration as secured
 * or open, and fails when no configuration matched.
 */
package com.dranenor.speedtestengine;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.dranenor.framework.ThrowableResult;
import com.dranenor.utils.ObjectUtils;

import java.util.List;

public class WifiState {
  private boolean connected = false;
  private int rssi = 0;
  private String ssid = null;
  private String bssid = null;
  private WifiConfiguration currentConfig;

  private WifiManager wifiManager;

  public WifiState(Context context) {
    WifiManager wm = getWifiManager(context);
    if (wm == null) {
      Log.d("WifiConfig", "WifiManager Service is null");
    } else {
      WifiInfo wifiInfo = wm.getConnectionInfo();

      if (wifiInfo == null) {
        connected = false;
        Log.d("WifiConfig", "Current Wifi information is null");
      } else {
        // Any non-null WifiInfo counts as connected here; no further connection state is checked.
        connected = true;
        ssid = wifiInfo.getSSID();
        this.bssid = wifiInfo.getBSSID();
        rssi = wifiInfo.getRssi();

        // Must come after the ssid assignment, because the lookup matches saved configurations
        // against it.
        currentConfig = findCurrentConfig(context);
      }
    }
  }

  public boolean isConnected() {
    return connected;
  }

  public String getSsid() {
    return ssid;
  }

  public String getBssid() {
    return bssid;
  }

  public int getRssi() {
    return rssi;
  }

  public ThrowableResult<Boolean> getSecurityStatus() {
    return checkSecurity(currentConfig);
  }

  /**
   * WPA-PSK, WPA-EAP or 802.1X key management counts as secured. Otherwise, a first WEP key counts
   * as secured, and having neither is reported as false. A missing configuration gives a failure,
   * not false.
   */
  private ThrowableResult<Boolean> checkSecurity(WifiConfiguration config) {
    if (config == null) {
      return ThrowableResult.failureWith(new Exception("No configuration for current network"));
    }

    if (!config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK) &&
            !config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) &&
            !config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {

      if (config.wepKeys[0] != null) {
        return ThrowableResult.successWith(true);
      }
      return ThrowableResult.successWith(false);
    }
    return ThrowableResult.successWith(true);
  }

  private WifiConfiguration findCurrentConfig(Context context) {
    WifiConfiguration currentConfig;
    final List<WifiConfiguration> list = getWifiManager(context).getConfiguredNetworks();
    if (list != null) {
      for (WifiConfiguration config : list) {
        // The saved SSID and the connection's SSID are compared null-safely, exactly as the
        // platform reports each of them.
        if ((config.status == WifiConfiguration.Status.CURRENT) && ObjectUtils.safeEquals(config.SSID, ssid)) {
          currentConfig = config;
          return currentConfig;
        }
      }
    } else {
      Log.d("WifiConfig", "The list of configured networks is null");
    }
    return null;
  }

  /**
   * Caches the service, so findCurrentConfig reuses the instance that the constructor already
   * checked for null.
   */
  private WifiManager getWifiManager(Context context) {
    if (wifiManager == null) {
      wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }
    return wifiManager;
  }

}
