/*
 * Reacts to connectivity broadcasts by classifying the active network and telling the user whether
 * the internet is reachable. onReceive gets a state code from getConnectionType and checks
 * hasValidatedInternet. When that check fails, it posts a delayed recheck that logs the result and
 * may show a toast.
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
import android.widget.Toast;

public class NetworkConnectionReceiver extends BroadcastReceiver{

    /**
     * On API 23 and above, returns true only when the active network reports both the internet and
     * the validated capabilities. With no active network the capabilities are null, so the result
     * is false.
     */
    private static boolean hasValidatedInternet(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // get network capabilities
            NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (networkCapabilities == null) return false;
            // if object is not null, check if the internet is validated or not
            if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                return true;
            }
            return false;
        }
        // below API 23 the connection is assumed to have internet
        return true;
    }

    /**
     * Returns 1 when the active network is available and connected, 2 when it is available and
     * only connecting, and 3 in every other case, including no active network.
     */
    private int getConnectionType(Context context) {
        int result = 0;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected()) {
            result = 1; //connected
        }else if (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnectedOrConnecting()){
            result = 2; //connecting
        }else{
            result = 3;
        }
        return result;
    }


    @Override
    public void onReceive(final Context context, Intent intent) {

        int connection = getConnectionType(context);
        if(connection ==  1){ //connected
            // When the network is already validated, only a log line is written; the back-online
            // toast appears only after a successful recheck.
            if(hasValidatedInternet(context)){
                AppLog.logDebug("NetConn", "### all up");
            }
            else{
                // The Handler is bound to the looper of the thread running onReceive. The recheck
                // runs 5 seconds later and tells the user the result either way.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(hasValidatedInternet(context)){
                            AppLog.logDebug("NetConn", "### all up");
                            Toast.makeText(context, "You are back online!", Toast.LENGTH_SHORT).show();
                        }
                        else {
                            AppLog.logDebug("NetConn", "### Connected but No Internet");
                            Toast.makeText(context, "There is no Internet in your network. Please try a different connection!", Toast.LENGTH_LONG).show();

                        }
                    }
                }, 5000);
            }
        }

        else if(connection == 2){ //connecting
            if(hasValidatedInternet(context)){
                AppLog.logDebug("NetConn", " ### Connecting but came up");
                Toast.makeText(context, "You are back online!", Toast.LENGTH_SHORT).show();
            }
            else{
                // A connecting network gets 8 seconds before its recheck, and a failure at that
                // point is only logged, with no toast.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(hasValidatedInternet(context)){
                            AppLog.logDebug("NetConn", "### all up");
                             Toast.makeText(context, "You are back online!", Toast.LENGTH_SHORT).show();
                        }
                        else {
                            AppLog.logDebug("NetConn", "### Connecting but No Internet");
                        }
                    }
                }, 8000);
            }
        }
        else{
                // In the offline state the toast is shown immediately, and no recheck of the
                // connection follows.
                AppLog.logDebug("NetConn", "### Not up");
                Toast.makeText(context, "You are offline! Please turn on mobile data", Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 3000);

        }
    }
}
