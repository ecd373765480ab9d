/*
 * Callback that receives the connected Wi-Fi SSID from WifiStateReceiver.
 */
package in.cdot.wani.app.android;

public interface SsidListener {
    void onSsidReceived( String ssid);
}
