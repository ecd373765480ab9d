/*
 * Reacts to SSID reports after the manual-connect dialog was shown because no saved networks were
 * listed. It acts only while a tap is pending and the active network lacks validated internet. On
 * a matching SSID it starts WaniTokenTask unless Util.checkPrivateDns returns on. A mismatch
 * dismisses the progress dialog but leaves clicked set, so a later matching report can still start
 * the task.
 */
package in.cdot.wani.app.android;

import android.util.Log;

class TokenFlowCallback implements SsidListener {
    final ApClickListener listener;

    TokenFlowCallback(ApClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSsidReceived(String ssidReceived) {
        Log.e(listener.adapter.logTag, "SSID-Received: " + ssidReceived + " and Tapped-SSID: " + listener.ssid);
        Log.d(listener.adapter.logTag, "Clicked: " + listener.adapter.clicked[0]);
        Log.d(listener.adapter.logTag, "Internet status?" + ApListAdapter.hasInternet(listener.adapter.context));
        // hasInternet is evaluated again here after the log call, so the log and the decision may
        // see different network states.
        if (listener.adapter.clicked[0] && !ApListAdapter.hasInternet(listener.adapter.context)) {
            if (ssidReceived.trim().equals(listener.ssid.trim())) {
                Log.d(listener.adapter.logTag, "Token flow 4");
                if (Util.checkPrivateDns(listener.adapter.context).equals("on")) {
                    Log.d(listener.adapter.logTag, "Private DNS detected during token flow");
                } else {
                    Log.d(listener.adapter.logTag, "Private DNS not detected...Safe to auto-trigger token flow");
                    new WaniTokenTask(listener.adapter.context, listener.adapter.progressDialog, listener.adapter.rootLayout, listener.ssid, listener.adapter.wifiManager).execute(listener.cpUrl, listener.macId);
                }
                // Cleared even when Private DNS blocked the automatic start, so later reports for
                // this tap only dismiss the progress dialog.
                listener.adapter.clicked[0] = false;
            } else {
                listener.adapter.progressDialog.dismiss();
                Log.e(listener.adapter.logTag, "Unable to connect automatically, Try with intent?");
            }
        } else {
            listener.adapter.progressDialog.dismiss();
        }
    }
}
