/*
 * Static helpers shared by the app's screens and tasks: two alert dialogs with a single Ok button,
 * a copy of the bundled hotspot database asset into the app's database folder, and typed reads and
 * writes on the private "MyPrefs" preferences file. Several MyPrefs keys, such as dbVersion,
 * privateDns and the account keys, are read and written here, and getStringPref, setStringPref and
 * setBooleanPref are the shared read and write path. It also turns Wi-Fi frequencies into channel
 * numbers, maps network exceptions to user-facing text, and asks ConnectivityManager whether the
 * connection is validated and whether Private DNS is active.
 */
package in.cdot.wani.app.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;
import android.os.Build;

import in.cdot.wani.app.android.sangatech.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

public class Util {
    public static void showDatabaseError(Context context) {
        AppLog.logError("Util", "Database Issue");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("PMWANI Hotspot Sync");
        builder.setMessage("There was some error in accessing the PMWANI Hotspots list in your phone!");
        // The listener is empty, so pressing Ok only closes the dialog.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    public static void showNoInternetDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("No Internet Connection");
        builder.setMessage(R.string.no_internet);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Replaces the app's copy of the hotspot database with the one packaged in the assets, then
     * stores latestVersion under dbVersion in MyPrefs. On an I/O failure the error is only logged
     * and dbVersion keeps its previous value, because the preference update comes after the copy
     * inside the same try.
     */
    public static void copyDatabase(String tag, Context context, int latestVersion) {
        AppLog.logDebug(tag, "Copy Database");
        try {
            // open the local database as InputStream
            InputStream input = context.getAssets().open(AppConfig2.apListDbName);
            // Open file from Asset Folder

            AppLog.logDebug(tag, "o/p file:" + context.getDatabasePath(AppConfig2.apListDbName).getPath());
            // FileOutputStream truncates any existing file at this path, so the old database is
            // overwritten rather than appended to.
            OutputStream output = new FileOutputStream(context.getDatabasePath(AppConfig2.apListDbName).getPath());
            // Transfer Data
            byte[] buffer = new byte[1024 * 1024];
            int length;
            // writing data to o/p stream from i/p stream
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
            // Closing the streams
            output.flush();
            output.close();
            input.close();
            AppLog.logDebug(tag, "DB file copied:");
            SharedPreferences prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // The old value is removed and then the new one is put; commit writes synchronously,
            // so dbVersion holds latestVersion by the time the method returns.
            editor.remove("dbVersion");
            editor.apply();
            editor.commit();
            editor.putInt("dbVersion", latestVersion);
            editor.apply();
            editor.commit();
        } catch (FileNotFoundException f) {
            AppLog.logError(tag, f.getMessage());
        } catch (IOException e) {
            AppLog.logError(tag, e.getMessage());
        }
    }

    /**
     * Removes ten account keys from MyPrefs, leaving others such as dbVersion and privateDns in
     * place, then opens the TermsAndCondition screen.
     */
    public static void clearPreferences(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("username");
        editor.apply();
        editor.commit();
        editor.remove("passwd");
        editor.apply();
        editor.commit();
        editor.remove("emailid");
        editor.apply();
        editor.commit();
        editor.remove("macid");
        editor.apply();
        editor.commit();
        editor.remove("macid1");
        editor.apply();
        editor.commit();
        editor.remove("macid2");
        editor.apply();
        editor.commit();
        editor.remove("paymentinfo");
        editor.apply();
        editor.commit();
        editor.remove("flag");
        editor.apply();
        editor.commit();
        editor.remove("phonenumber");
        editor.apply();
        editor.commit();
        editor.remove("otpverified");
        editor.apply();
        editor.commit();
        Intent intent = new Intent(context, TermsAndCondition.class);
        context.startActivity(intent);
    }

    /**
     * Wi-Fi channel of a frequency in MHz. Integer division truncates toward zero. For example,
     * 2437 gives (2437-2407)/5 = 6, and 5180 gives (5180-5000)/5 = 36. 5000 itself takes the lower
     * branch and gives 518, and a frequency below 2407 gives zero or a negative channel.
     */
    public static int toChannel(int frequency) {
        int channel;
        if (frequency > 5000)
            channel = (frequency - 5000) / 5;
        else
            channel = (frequency - 2407) / 5;
        return channel;
    }

    /**
     * Matches the exception by exact class, so subclasses of the listed types are not matched, and
     * any unmatched type yields an empty string. The stack trace is printed in every case.
     */
    public static String getErrorMessage(Exception e, URL url) {
        String eMsg = "";
        if (e.getClass() == SocketTimeoutException.class || e.getClass() == ConnectException.class) {
            eMsg = "Network Error! Please try again after some time";
        } else if (e.getClass() == SSLPeerUnverifiedException.class) {
            eMsg = "Security issue: Can not verify host " + url.getHost();
        } else if (e.getClass() == UnknownHostException.class) {
            eMsg = "Network Error! Please try again with a different network";
        } else if (e.getClass() == MalformedURLException.class) {
            // A null url means the URL could not be built at all, as when new URL() throws before
            // the caller's field is assigned; otherwise the rejected URL is echoed back.
            if (url == null)
                eMsg = "Captive Portal URL of Hotspot is not found!";
            else
                eMsg = "Not a valid URL:" + url.toString();
        } else if (e.getClass() == UnsupportedEncodingException.class) {
            eMsg = "Unsupported Encoding:" + url.toString();
        } else if (e.getClass() == SSLHandshakeException.class) {
            eMsg = "SSL " + e.getMessage() + " " + url.getHost();
        }
        e.printStackTrace();
        return eMsg;
    }

    /**
     * Returns defaultValue when tag has no stored value.
     */
    public static String getStringPref(Context context, String tag, String defaultValue) {
        String retVal;
        AppLog.logDebug("Util", "Getting value of PrefSting " + tag);
        SharedPreferences prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        retVal = prefs.getString(tag, defaultValue);
        return retVal;
    }

    /**
     * Returns true only when the active network has both the INTERNET and VALIDATED capabilities,
     * meaning Android has confirmed that it reaches the internet. A null capabilities result, such
     * as when there is no active network, counts as offline. Below API 23 no check is made and
     * true is returned.
     */
    public static boolean isInternetValidated(Context context) {
        boolean status = true;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (networkCapabilities == null || !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) || !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                status = false;
            }
        }
        return status;
    }

    /**
     * The key is removed and committed, then written and committed again, so the stored value ends
     * as val. setStringPref below follows the same pattern.
     */
    public static void setBooleanPref(Context context, String tag, Boolean val) {
        AppLog.logDebug("Util", "setBooleanPref invoked");
        SharedPreferences prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(tag);
        editor.apply();
        editor.commit();
        editor.putBoolean(tag, val);
        editor.apply();
        editor.commit();
    }

    public static void setStringPref(Context context, String tag, String val) {
        AppLog.logDebug("Util", "setStringPref invoked for " + tag);
        SharedPreferences prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(tag);
        editor.apply();
        editor.commit();
        editor.putString(tag, val);
        editor.apply();
        editor.commit();
    }

    /**
     * Reports whether Private DNS is active on the current network as "on" or "off", and keeps the
     * privateDns preference matched to that result.
     */
    public static String checkPrivateDns(Context context) {
        String retVal = "off";

        AppLog.logDebug("Util", "Private DNS checking started");
        try {
            // Waits one second before reading link properties. An interruption is only printed,
            // and the check goes on.
            Thread.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String dnsStatPrev = getStringPref(context, "privateDns", "not set");
        // Below API 28 there is no check, so "off" is returned and the stored privateDns value is
        // left unchanged.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            LinkProperties linkProperties = connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork());
            if (linkProperties != null && linkProperties.isPrivateDnsActive()) {
                // This conditional write and the unconditional one below store the same value, so
                // privateDns is "on" after this branch whatever it held before.
                if (dnsStatPrev.equals("off") || dnsStatPrev.equals("not set"))
                    setStringPref(context, "privateDns", "on");
                AppLog.logDebug("Util", "Private DNS Detected");
                setStringPref(context, "privateDns", "on");
                AppLog.logDebug("Util", "Private DNS Server=" + linkProperties.getPrivateDnsServerName());
                retVal = "on";
            } else {
                AppLog.logDebug("Util", "Private DNS not detected");
                // Writes "off" only when the stored value differs from it; a stored "off" is left
                // as it is.
                if (dnsStatPrev.equals("on") || dnsStatPrev.equals("not set"))
                    setStringPref(context, "privateDns", "off");
            }
        }
        return retVal;
    }
}
