/*
 * Reacts to SSID reports from WifiStateReceiver after ApClickListener asked WifiManager to
 * reconnect to a saved network. While a tap is pending, a report matching the tapped SSID after
 * trimming starts WaniTokenTask and clears clicked, so later reports only dismiss the progress
 * dialog. A mismatch dismisses the dialog and offers manual connection once per tap, tracked in
 * the intentTried array shared with the listener.
 */
package in.cdot.wani.app.android;

import android.util.Log;

class ReconnectCallback implements SsidListener {
    final ApClickListener listener;
    final boolean[] intentTried;

    ReconnectCallback(ApClickListener listener,
                      boolean[] intentTried) {
        this.listener = listener;
        this.intentTried = intentTried;
    }

    @Override
    public void onSsidReceived(String ssidReceived) {
        Log.e(listener.adapter.logTag, "SSID-Received: " + ssidReceived + " and Tapped-SSID: " + listener.ssid);
        Log.d(listener.adapter.logTag, "Clicked: " + listener.adapter.clicked[0]);
        if (listener.adapter.clicked[0]) {
            if (ssidReceived.trim().equals(listener.ssid.trim())) {
                new WaniTokenTask(listener.adapter.context, listener.adapter.progressDialog, listener.adapter.rootLayout, listener.ssid, listener.adapter.wifiManager).execute(listener.cpUrl, listener.macId);
                listener.adapter.clicked[0] = false;
            } else {
                listener.adapter.progressDialog.dismiss();
                Log.e(listener.adapter.logTag, "Unable to connect automatically");
                // The array belongs to the tap that created this callback, so repeated mismatching
                // reports show the manual dialog only once.
                if (!intentTried[0]) {
                    Log.e(listener.adapter.logTag, "Try with intent?");
                    listener.adapter.showManualConnectDialog();
                    intentTried[0] = true;
                }
            }
        } else {
            listener.adapter.progressDialog.dismiss();
        }
    }
}
