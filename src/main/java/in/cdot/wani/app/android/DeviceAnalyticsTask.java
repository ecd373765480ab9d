package in.cdot.wani.app.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;

/**
 * Stores the device facts sent with OTP verification and profile creation: Android release,
 * manufacturer and model, and 5 GHz support.
 */
public class DeviceAnalyticsTask extends AsyncTask<Void, Void, Void> {

    Context context;

    public DeviceAnalyticsTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean fiveGhzSupported = wifiManager != null && wifiManager.is5GHzBandSupported();
        String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
        AppLog.logDebug("DeviceAnalytics", "Android " + Build.VERSION.RELEASE + ", " + deviceName + ", 5GHz: " + fiveGhzSupported);
        SharedPreferences.Editor editor = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit();
        editor.putString("androidVersion", Build.VERSION.RELEASE);
        editor.putString("devName", deviceName);
        editor.putBoolean("fiveGHZ", fiveGhzSupported);
        editor.apply();
        return null;
    }
}
