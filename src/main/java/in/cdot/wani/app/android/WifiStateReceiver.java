/*
 * Reports the SSID of a newly connected Wi-Fi network to the SsidListener set through
 * setWifiListener. A static connectionState shared by all instances is 0 while waiting and 1 after
 * a report, so each connection is reported once. Any broadcast other than a network-state change
 * made while waiting resets it to 0.
 */
package in.cdot.wani.app.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**Broadcast receiver for listening changes in WiFi states */

public class WifiStateReceiver extends BroadcastReceiver {
    String logTag = "WifiReceiver";
    private static int connectionState = 0;
    private static SsidListener wifiListener;

    public static void setWifiListener( SsidListener listener)   {
        wifiListener = listener;
    }

    /**
     * Gets the SSID of the connected network
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String ssid;
        NetworkInfo networkInfo = intent.getParcelableExtra( WifiManager.EXTRA_NETWORK_INFO);
        AppLog.logDebug(logTag, "NetworkInfo: " + networkInfo);
        if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) && connectionState == 0) {
            if (networkInfo.isConnected()) {
                // Surrounding quotes are replaced by spaces and trimmed away, so a quoted "Home"
                // becomes Home.
                ssid = ((WifiManager) context.getApplicationContext().getSystemService( Context.WIFI_SERVICE)).getConnectionInfo().getSSID().replace('"', ' ').trim();
                AppLog.logInfo(logTag, "ssid - " + ssid);
                // The placeholder is not reported and connectionState stays 0, so a later
                // broadcast can retry.
                if (ssid.equals("<unknown ssid>")) {
                    AppLog.logError(logTag, "Oreo 8.1+ devices require the coarse location runtime permission");
                    AppLog.logError(logTag, "prompt for location access");
                } else {
                    AppLog.logDebug(logTag, "wifiListener: " + wifiListener);
                    if (null != wifiListener)
                        wifiListener.onSsidReceived( ssid);
                    connectionState = 1;
                }
            }
        } else {
            // Even a network-state broadcast lands here while the state is 1, so the next
            // connected broadcast after it reports the SSID again.
            if (connectionState == 1) {
                AppLog.logError(logTag, "onReceive: i =  " + connectionState);
                connectionState = 0;
            }
        }
    }
}
