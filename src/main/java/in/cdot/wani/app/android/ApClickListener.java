/*
 * Handles a tap on one access-point row and tries to get the device onto that access point before
 * starting a WaniTokenTask. onClick copies the row's ssid, macId and cpUrl into the adapter's
 * shared fields and waits while Wi-Fi is still enabling. If the current connection already matches
 * both SSID and BSSID, it starts the token task at once. Otherwise it adds an open network
 * configuration and reconnects through a saved entry with the same SSID. Results that arrive later
 * go through WifiStateReceiver to a ReconnectCallback or TokenFlowCallback, which read this
 * listener's fields and the adapter's clicked flag.
 */
package in.cdot.wani.app.android;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * Holds the values of one row, captured when the adapter bound it, so a tap acts on that row even
 * after the shared adapter fields have changed.
 */
class ApClickListener implements View.OnClickListener {
    final ApListAdapter adapter;
    final String ssid;
    final String macId;
    final String cpUrl;
    /**
     * Used at tap time to read the signal level from adapter.apList, so it must still index the
     * same entry that was bound.
     */
    final int position;

    ApClickListener(ApListAdapter adapter,
                    String ssid,
                    String macId,
                    String cpUrl,
                    int position) {
        this.adapter = adapter;
        this.ssid = ssid;
        this.macId = macId;
        this.cpUrl = cpUrl;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        Log.d(adapter.logTag, "Clicked on " + ssid + "(" + macId + ")");
        // Writing the shared fields makes handleActivityResult, which runs after the system Wi-Fi
        // picker returns, act on the row tapped last.
        adapter.ssid = ssid;
        adapter.macId = macId;
        adapter.cpUrl = cpUrl;
        // Marks a tap as pending; the SSID callbacks act only while it is true and clear it once
        // they start the token task.
        adapter.clicked[0] = true;
        // A one-element array so the ReconnectCallback can update it across repeated SSID reports;
        // a fresh array per tap limits that callback to one manual-connect offer per tap.
        final boolean[] intentTried = new boolean[]{false};
        // The dialog is set up here but shown only on the paths that actually start connecting.
        adapter.progressDialog.setCancelable(true);
        adapter.progressDialog.setMessage("Connecting " + ssid);
        adapter.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        adapter.progressDialog.setProgress(0);
        adapter.progressDialog.setMax(100);

        Log.d(adapter.logTag, "SDK Version:" + Build.VERSION.SDK_INT);
        ConnectivityManager connManager = (ConnectivityManager) adapter.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        adapter.wifiManager = (WifiManager) adapter.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        Log.d(adapter.logTag, "Is Wi-Fi enabled");
        // Polls every 100 ms on the calling thread until the state leaves ENABLING, because
        // isWifiEnabled reports true only in the ENABLED state and would send a half-enabled radio
        // to the disabled dialog.
        if (adapter.wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
            while (adapter.wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING)
                SystemClock.sleep(100);
        }
        if (!adapter.wifiManager.isWifiEnabled()) {
            Log.d(adapter.logTag, "Wi-Fi is disabled");
            adapter.showWifiDisabledDialog();
        } else {
            boolean isConnected = false;
            WifiInfo wifiInfo = adapter.wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                Log.i(adapter.logTag, "Connected WiFi: " + wifiInfo.getSSID() + "(" + wifiInfo.getBSSID() + ")");
                // getSSID reports a readable SSID wrapped in quotes, so the tapped name is trimmed
                // and wrapped to compare, for example CDOT-1 against "CDOT-1". BSSID must match
                // too, so the same SSID on another access point takes the connect path.
                if ((wifiInfo.getSSID().equals("\"" + ssid.trim() + "\"")) && (wifiInfo.getBSSID().equals(macId.trim()))) {
                    adapter.progressDialog.show();
                    int frequency = wifiInfo.getFrequency();
                    Log.d(adapter.logTag, "Frequency of Connection is=" + frequency);
                    // Already on the target access point: no reconnect is needed, so the token
                    // task starts with cpUrl and macId straight away.
                    new WaniTokenTask(adapter.context, adapter.progressDialog, adapter.rootLayout, ssid, adapter.wifiManager).execute(cpUrl, macId);
                    isConnected = true;
                }
            }
            if (!isConnected) {
                int networkId;
                // An open configuration with no key management, pinned to the tapped BSSID.
                WifiConfiguration wifiConfiguration = new WifiConfiguration();
                wifiConfiguration.SSID = "\"" + ssid + "\"";
                wifiConfiguration.BSSID = macId;
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfiguration.status = WifiConfiguration.Status.ENABLED;
                wifiConfiguration.priority = 40;
                adapter.wifiManager = (WifiManager) adapter.context.getSystemService(Context.WIFI_SERVICE);
                Log.i(adapter.logTag, "Adding Network: " + wifiConfiguration);
                // addNetwork returns -1 on failure. The id is only logged, and the loop below
                // overwrites networkId with the saved entry's id.
                networkId = adapter.wifiManager.addNetwork(wifiConfiguration);
                if (networkId > 0) {
                    Log.d(adapter.logTag, "Added Wifi Network id: " + networkId);
                }
                // Without fine location permission nothing happens after addNetwork: no dialog, no
                // connect attempt, no callback.
                if (ContextCompat.checkSelfPermission(adapter.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    List<WifiConfiguration> configuredList = adapter.wifiManager.getConfiguredNetworks();
                    Log.d(adapter.logTag, "Configured networks: ");
                    for (WifiConfiguration configuration : configuredList) {
                        Log.d(adapter.logTag, " " + configuration.networkId + ": " + configuration.BSSID);
                    }
                    // With no saved networks, the user is sent to the manual dialog, and
                    // TokenFlowCallback waits for the chosen SSID. The loop below then has nothing
                    // to visit.
                    if (configuredList.size() == 0) {
                        adapter.showManualConnectDialog();
                        WifiStateReceiver.setWifiListener(new TokenFlowCallback(this));
                    }
                    for (WifiConfiguration configured : configuredList) {
                        networkId = configured.networkId;
                        String configuredSsid = configured.SSID;
                        // Entries are matched by quoted SSID only. Signal level 0 or 1 counts as
                        // low signal; that shows a dialog without connecting and the loop moves on
                        // to later entries.
                        if ((configuredSsid != null) && configuredSsid.equals("\"" + ssid + "\"")) {
                            if (adapter.apList.get(position).getSignalLevel() <= 1) {
                                adapter.showLowSignalDialog();
                            } else {
                                // enableNetwork with attemptConnect set to true also disables the
                                // other saved networks. reconnect's result is kept in
                                // adapter.connected.
                                adapter.wifiManager.disconnect();
                                adapter.wifiManager.enableNetwork(networkId, true);
                                adapter.connected = adapter.wifiManager.reconnect();
                                Log.d(adapter.logTag, "isConnected: " + adapter.connected);
                                if (adapter.connected) {
                                    adapter.progressDialog.show();
                                    // The reconnect was accepted, so ReconnectCallback starts the
                                    // token task once WifiStateReceiver reports the tapped SSID.
                                    WifiStateReceiver.setWifiListener(new ReconnectCallback(this, intentTried));
                                } else {
                                    Log.e(adapter.logTag, "Unable to connect automatically, Trying with intent?");
                                    adapter.showManualConnectDialog();
                                }
                                // Stops at the first matching entry that had enough signal.
                                // Low-signal entries fall through without breaking.
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
}
