/*
 * Reacts to connectivity broadcasts by reporting to UpdateWaniApList.updateConnectivityStatus,
 * where true is passed with each offline toast and false when everything is up. When there is no
 * available, connected network it reports offline at once. Otherwise it waits 3 s and then
 * requires the active network to carry both the internet and validated capabilities before
 * reporting online.
 */
package in.cdot.wani.app.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class SyncAPInternetReceiver extends BroadcastReceiver {

    /**
     * On API 23+ null capabilities, as when there is no active network, count as not capable.
     */
    private static boolean isInternetCapable(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6.0+, use the new API below
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
            return (capabilities != null) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        // Older versions are assumed to be capable

        return true;

    }

    /**
     * Uses the older NetworkInfo API. A network that is still connecting passes here, and
     * isInternetCapable later decides whether it really works.
     */
    private boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        boolean hasInternet = (networkInfo != null) && networkInfo.isAvailable();

        hasInternet = hasInternet && networkInfo.isConnectedOrConnecting();

        return hasInternet;
    }


    @Override
    public void onReceive(final Context context, Intent intent) {

        String toastMsg;
        if (isNetworkConnected(context)) {
            // The capability check runs 3 s later from the main looper, giving a new connection
            // time to be validated without blocking the receiving thread.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isInternetCapable(context)) {
                        AppLog.logDebug("SyncAPInternetReceiver", "### all up");
                        // false reports the device as online, the opposite of the two offline
                        // paths.
                        UpdateWaniApList.updateConnectivityStatus(false);
                        return;
                    }
                    Toast.makeText(context, "You are offline", Toast.LENGTH_SHORT).show();
                    UpdateWaniApList.updateConnectivityStatus(true);
                }
            }, 3000);
            // Returning here skips the immediate offline report below, so only the delayed check
            // sets the status on this path.
            return;
        } else {
            AppLog.logDebug("SyncAPInternetReceiver", "### Not up");
            toastMsg = "You are offline!";
        }
        Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show();
        // The toast comes first, then the offline status is reported.
        UpdateWaniApList.updateConnectivityStatus(true);
    }
}
