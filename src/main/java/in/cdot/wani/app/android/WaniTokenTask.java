/*
 * Builds a WANI app token for the hotspot that is being joined and sends it to the captive portal.
 * It then turns the reply into a payment page, an alert or an error message. A caller starts
 * WaniTokenTask with the portal URL and AP MAC, plus optional QR-scan data. doInBackground
 * collects device and AP details, puts them with the stored credentials into JSON, encrypts that
 * with the provider public key and URL-encodes it into a GET query. It then binds the process to a
 * network and calls sendRequest. The returned string is a response body, a {paymentUrl} JSON or a
 * text starting "Error:", and onPostExecute matches it by exact text or prefix on the UI thread. A
 * static counter makes overlapping runs return "" so that they do nothing.
 */
package in.cdot.wani.app.android;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.android.material.snackbar.Snackbar;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;

import in.cdot.wani.app.android.sangatech.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes string parameters and produces a single result string that onPostExecute dispatches on; no
 * progress values are published.
 */
public class WaniTokenTask extends AsyncTask<String, Void, String> {
    /**
     * Holds the text "true" or "false" from params[2] and is compared case-insensitively; "true"
     * selects the QR-scan path for binding, timeouts and UI.
     */
    String qrScanInitiated = "false";
    ProgressDialog progressDialog;
    WifiManager wifiManager;
    String macAddress = null;
    String deviceIp = null;
    URL requestUrl = null;
    Context context;
    /**
     * Stays 255 until a response code is read; onPostExecute reads it to word the "Error in
     * response" toast.
     */
    int responseCode = 255;
    HttpURLConnection httpConnection = null;
    HttpsURLConnection httpsConnection = null;
    static String logTag = "SendWaniAppToken";
    RelativeLayout snackbarParent;
    String cpUrl;
    String ssid;
    String geoLocation = null;
    /**
     * Shared by every instance; it goes up on the UI thread in onPreExecute and down in
     * onPostExecute or onCancelled, so each started task must reach one of those.
     */
    static int runningInstances = 0;
    boolean alreadyRunning;
    /**
     * Set before sendRequest on both binding paths; on the non-QR path sendRequest opens the
     * connection through it.
     */
    Network network;

    /**
     * wifiManager may be null, as on the QR-scan path, and then the AP channel has to come from
     * params[5].
     */
    public WaniTokenTask(Context context, ProgressDialog progressDialog, RelativeLayout snackbarParent, String ssid, WifiManager wifiManager) {
        this.context = context;
        this.progressDialog = progressDialog;
        this.snackbarParent = snackbarParent;
        this.ssid = ssid;
        this.wifiManager = wifiManager;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Counting happens before the background work starts, so a second task started while one
        // is active sees a count above 1 and marks itself.
        runningInstances++;
        alreadyRunning = runningInstances > 1;
    }

    @Override
    protected String doInBackground(String... params) {
        // params[0] and params[1] are required; the QR fields at index 2 to 5 are read only when
        // at least six values are passed, and geoLocation only when exactly seven are passed.
        cpUrl = params[0];
        String apMac = params[1];

        String channel = null;
        int apChannel = -1;
        int sdkVersion = Build.VERSION.SDK_INT;

        if (params.length >= 6) {
            qrScanInitiated = params[2];
            macAddress = params[3];
            deviceIp = params[4];
            channel = params[5];
            if (params.length == 7)
                geoLocation = params[6];
        }

        Log.e(logTag, "running instances: " + runningInstances);
        // The duplicate run returns "", which onPostExecute ignores apart from dismissing the
        // dialog and lowering the counter.
        if (alreadyRunning) {
            Log.e(logTag, "Already running.");
            return "";
        }

        try {
            // Waits half a second before reading the connection info; an interrupt is only logged
            // and the work goes on.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Log.e(logTag, e.getMessage());
        }

        if (wifiManager != null) {
            Log.e(logTag, "Connected SSID: "+wifiManager.getConnectionInfo().getSSID());

            // Derives the channel from the connected frequency; in the other branch the channel
            // stays -1 unless params[5] is present, and that value must be a decimal integer
            // string.
            apChannel = Util.toChannel(wifiManager.getConnectionInfo().getFrequency());
        } else {
            if (channel != null)
                apChannel = Integer.parseInt(channel);
            Log.d(logTag, "QR code scanner page sent channel of connected AP as:" + apChannel);
        }

        // Local lookup happens only when the caller supplied neither value; if one of them was
        // given, the other stays null in the token.
        if (deviceIp == null && macAddress == null) {
            macAddress = getWifiMacAddress();
            deviceIp = getDeviceIpAddress();
        }

        Log.d(logTag, "ipAddress of phone=" + deviceIp);
        Log.d(logTag, "MACAddress of phone=" + macAddress);

        // Falls back to the location last stored in AccessPointDiscovery when the caller passed
        // none.
        if (geoLocation == null)
            geoLocation = AccessPointDiscovery.geoLocation;

        // Returning "" here skips encryption and the request, and onPostExecute then shows
        // nothing.
        if (!NetworkFlags.certWaniEnabled) {
            Log.d(logTag, "CertWani disabled. Forward to Hotspot landing page.");
            return "";
        }

        SharedPreferences prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

        // Missing preferences become empty strings, so the token is still built, with blank
        // credentials.
        String username = prefs.getString("username", "");
        String passwd = prefs.getString("passwd", "");
        String totp = prefs.getString("totp","");

        Log.i(logTag, "Wani Standard: "+AppConfig2.waniStandardVersion);

        JSONObject jsonObject = new JSONObject();
        try {

            // With version 2 this gives "2.0".
            jsonObject.put("ver", AppConfig2.waniStandardVersion+".0");

            Date currentDate = Calendar.getInstance().getTime();
            // Local time as 14 digits (year to seconds, with no separators), using the default
            // locale and time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            String strDate = formatter.format(currentDate);
            jsonObject.put("timestamp", strDate);
            jsonObject.put("username", username);
            jsonObject.put("appId", "YOUR_APP_ID");
            jsonObject.put("appVer", context.getResources().getString(R.string.release_info));
            jsonObject.put("totp", totp);

            Log.i(logTag, "WANI Standard Version "+AppConfig2.waniStandardVersion);
            // Any other version sends only the common fields. A JSONException is only logged, so
            // the token goes out with whatever fields were set before the failure.
            if (AppConfig2.waniStandardVersion == 2) {
                jsonObject.put("password", passwd);
                jsonObject.put("deviceMacId", macAddress);

                jsonObject.put("deviceIp", deviceIp);
                jsonObject.put("ssid", ssid);
                jsonObject.put("apMacId", apMac);
                jsonObject.put("apChannel", apChannel);
                jsonObject.put("geoLocation", geoLocation);
            }
        } catch (JSONException e) {
            Log.e(logTag, e.getMessage());
        }

        String waniToken = jsonObject.toString();
        // The token carries credentials, so only its size is logged
        Log.d(logTag, "WANI Token length: "+waniToken.length());

        String encryptedString = null;
        // Each crypto failure is logged and leaves encryptedString null, which produces the one
        // generic error below.
        try {
            encryptedString = encryptToken(waniToken);
        } catch (IllegalBlockSizeException e) {
            Log.e(logTag, e.getMessage());
        } catch (InvalidKeyException e) {
            Log.e(logTag, e.getMessage());
        } catch (BadPaddingException e) {
            Log.e(logTag, e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            Log.e(logTag, e.getMessage());
        } catch (NoSuchPaddingException e) {
            Log.e(logTag, e.getMessage());
        }
        if (encryptedString == null)
            return "Error:Wani Token could not be encrypted";

        String textToSend = null;
        try {
            // Cipher text may contain characters that are not allowed in a query, so it is
            // URL-encoded as UTF-8 before it is appended.
            textToSend = URLEncoder.encode(encryptedString,"utf-8");
            Log.e(logTag, "CP Url: "+cpUrl);
            // The override happens before the URL is built and before the scheme check below. With
            // serverHost "localhost" the result is exactly one of the exempt HTTP URLs, so the
            // request still goes out.
            if (NetworkFlags.localServerEnabled)
                cpUrl="http://" + AppConfig2.serverHost + ":8000/v1/authreqpost";
            String url = cpUrl+ "/?waniapptoken="+prefs.getString("appProviderId", AppConfig2.appProviderId)+"|" +textToSend;

            Log.e(logTag, "URL : "+url);
            requestUrl = new URL(url);
        } catch (MalformedURLException | UnsupportedEncodingException e) {
            return "Error:"+Util.getErrorMessage(e, requestUrl);
        }

        Log.e(logTag, "cpUrl: "+ cpUrl);

        Log.i(logTag, "MAC Adress: "+getWifiMacAddress());

        // Plain-HTTP portals other than the local ones get a fixed payment URL
        if (!cpUrl.startsWith("https://") && !cpUrl.equals("http://192.168.2.1:8000/authreqpost") && !cpUrl.equals("http://localhost:8000/v1/authreqpost")) {
            // No request is sent; onPostExecute opens this double-quoted JSON as a payment page,
            // with the username inserted as it is.
            String jsonString = "{\"paymentUrl\": \"https://wani.maker-portal.example/new_plan_test.php/?username="+username+"\"}";
            Log.e(logTag, "sending hardcoded data: "+ jsonString);
            return jsonString;
        }
        // Both branches below must set up routing before sendRequest runs, because its connections
        // depend on the process binding or on the stored network.
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network [] networks = cm.getAllNetworks();
        if (networks != null && networks.length > 0) {
            // Initiated from a QR code scan: use the active network
            if (qrScanInitiated.equalsIgnoreCase("true")) {
                // The QR path does not search for Wi-Fi; it binds the whole process to the active
                // network, and sendRequest later opens a plain connection that follows that
                // binding.
                if (sdkVersion >= Build.VERSION_CODES.M) {
                    network = cm.getActiveNetwork();
                    Log.i(logTag, ">=M bindProcessToNetwork: "+cm.bindProcessToNetwork(network));
                } else {
                    Log.i(logTag, "<M setProcessDefaultNetwork "+ ConnectivityManager.setProcessDefaultNetwork(network));
                }
                Log.d(logTag, "Network used for QR Code scan is"+ network);
                return (sendRequest());
            }
            // Picks the first network whose info reports Wi-Fi, binds the process to it and keeps
            // it for Network.openConnection; networks without info are skipped.
            for (int index = 0; index<networks.length; index++) {
                NetworkInfo ni = cm.getNetworkInfo(networks[index]);
                if (ni == null)
                    continue;
                int type = ni.getType();
                Log.d(logTag, "Network found= "+networks[index].toString()+" "+ni.toString());
                if ((type == ConnectivityManager.TYPE_WIFI)) {
                    Log.i(logTag, "WiFi Network: "+networks[index].toString()+" "+ni.toString());

                    if (sdkVersion >= Build.VERSION_CODES.M) {
                        Log.i(logTag, ">=M bindProcessToNetwork: " + cm.bindProcessToNetwork(networks[index]));
                    } else {
                        Log.i(logTag, "<M setProcessDefaultNetwork " + ConnectivityManager.setProcessDefaultNetwork(networks[index]));
                    }

                    network = networks[index];
                    return (sendRequest());
                }
            }
            // Reached when no Wi-Fi network was found; onPostExecute handles this exact text like
            // an error.
            return "Connection timeout, Try again !";
        } else {
            // onPostExecute matches this exact text and shows an alert only on the QR path.
            return ("No network detected!");
        }
    }

    /*
     * Sends the token request and returns the response body, a JSON redirect
     * with the payment URL, or an error text.
     */
    private String sendRequest() {
        // The scheme of cpUrl picks the HTTPS or HTTP connection field, and later steps test the
        // same prefix to read from the matching one.
        try {
            // Starts the query
            if (cpUrl.startsWith("https://")) {
                // QR runs connect through the process default with a 90 s connect timeout; other
                // runs use the stored Wi-Fi network with 60 s. Both read with a 30 s timeout.
                if (qrScanInitiated.equalsIgnoreCase("true")) {
                    httpsConnection = (HttpsURLConnection) requestUrl.openConnection();
                    httpsConnection.setConnectTimeout(90 * 1000);
                } else {
                    httpsConnection = (HttpsURLConnection) network.openConnection(requestUrl);
                    httpsConnection.setConnectTimeout(60 * 1000);
                }
                httpsConnection.setReadTimeout(30 * 1000);
                try {
                    Log.d(logTag, "Trying to send http get request now ");
                    httpsConnection.connect();
                } catch (IOException ioe) {
                    Log.e(logTag, "IO Exception "+ioe.getMessage());
                    String message = Util.getErrorMessage(ioe, requestUrl);
                    // An error text starting "Timed out" is replaced with a message about the
                    // PDOA; any other text is passed on after "Error:".
                    return "Error:"+ (message.startsWith("Timed out") ? "Not able to establish connection with PDOA" : message);
                }
                try {
                    responseCode = httpsConnection.getResponseCode();
                } catch (IOException ioe) {
                    String message = null;
                    Log.e(logTag, "IO Exception in getResponseCode "+ioe.getMessage());
                    message = Util.getErrorMessage(ioe, requestUrl);
                    return "Error:"+(message.startsWith("Timed out") ? "No response from PDOA" : message);
                }
            } else {
                if (qrScanInitiated.equalsIgnoreCase("true")) {
                    httpConnection = (HttpURLConnection) requestUrl.openConnection();
                    httpConnection.setConnectTimeout(90 * 1000);
                } else {
                    httpConnection = (HttpURLConnection) network.openConnection(requestUrl);
                    httpConnection.setConnectTimeout(60 * 1000);
                }
                httpConnection.setReadTimeout(30 * 1000);
                try {
                    httpConnection.connect();
                } catch (IOException ioe) {
                    String message = Util.getErrorMessage(ioe, requestUrl);
                    return "Error:"+(message.startsWith("Timed out") ? "Not able to establish connection with PDOA" : message);
                }
                try {
                    responseCode = httpConnection.getResponseCode();
                } catch (IOException ioe) {
                    String message = Util.getErrorMessage(ioe, requestUrl);
                    return "Error:"+(message.startsWith("Timed out") ? "No response from PDOA" : message);
                }
            }
            // 200 returns the raw body, 301 to 399 return the Location header as JSON, 409 returns
            // the server's "message" field, and any other code returns "Error in response".
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Connection is good. Continue
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(cpUrl.startsWith("https://")?httpsConnection.getInputStream():httpConnection.getInputStream()));
                // Lines are joined with no separator, so a multi-line body loses its newlines
                // before onPostExecute parses it as JSON.
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    result.append(line);
                }
                Log.e(logTag, "Is it HTTP OK? Printing here"+result.toString());
                return result.toString();
            } else if (responseCode > 300 && responseCode < 400) {
                String redirectUrl;
                if (cpUrl.startsWith("https://")) {
                    redirectUrl = httpsConnection.getHeaderField("Location");
                } else {
                    redirectUrl = httpConnection.getHeaderField("Location");
                }
                Log.i(logTag, "Redirect Code:" + responseCode+", RedirectUrl: " + redirectUrl);
                // Wrapped in single-quoted JSON so that onPostExecute can read the redirect target
                // through the same "paymentUrl" lookup.
                return("{'paymentUrl': '"+redirectUrl+"'}");
            } else {
                Log.e(logTag, "Response code error="+responseCode);
                if (responseCode == HttpURLConnection.HTTP_CONFLICT) {
                    Log.e(logTag, "409 error occured");
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(cpUrl.startsWith("https://")?httpsConnection.getErrorStream():httpConnection.getErrorStream()));
                    StringBuilder result = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        result.append(line);
                    }
                    Log.e(logTag, "409? Printing here" + result.toString());
                    // The 409 body must be JSON with a "message" key; otherwise the JSONException
                    // is caught below and turned into a generic "Error:" text.
                    return ("Error: " + new JSONObject(result.toString()).getString("message"));
                } else {
                    Log.e(logTag, "Error Response:"+responseCode+"\n" + (cpUrl.startsWith("https://") ? httpsConnection.getResponseMessage() : httpConnection.getResponseMessage()));
                    return("Error in response");
                }
            }
        } catch (IOException | JSONException e) {
            // Stream-reading and JSON failures from every branch end here as "Error:" plus Util's
            // message for the request URL.
            String message = Util.getErrorMessage(e, requestUrl);
            return "Error:"+message;
        } finally {
           // Runs after each return above, including the early error returns, so the connection is
           // released on every path.
           if (httpsConnection != null) httpsConnection.disconnect();
           if (httpConnection != null) httpConnection.disconnect();
        }
    }

    /**
     * Loads the public key from the asset named by certFileName on every call and lets the cipher
     * exceptions reach doInBackground, which turns them into null.
     */
    public String encryptToken(String inputString) throws IllegalBlockSizeException, InvalidKeyException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException {
        String encryptedString;
        PublicKey publicKey;
        RsaCipher rsaCipher = new RsaCipher();
        publicKey = RsaCipher.loadPublicKey(context, AppConfig2.certFileName);
        encryptedString = rsaCipher.encrypt(inputString, publicKey);
        Log.d(logTag, "encryptData: " + encryptedString);
        return (encryptedString);
    }

    /**
     * Static, so it can run without a task. It returns "" when no interface is named wlan0, when
     * that interface has no hardware address, or when enumeration throws.
     */
    public static String getWifiMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            Log.d("getWiFiAddress", "Interfaces count " + interfaces.size());
            for(NetworkInterface intf : interfaces) {
                // The name match ignores case; other interfaces are only logged.
                if (!intf.getName().equalsIgnoreCase("wlan0")){
                    Log.d("getWiFiAddress", "Name of interface=" + intf.getName());
                    continue;
                }
                Log.d("getWiFiAddress", "Interface-" + intf.getName());
                StringBuilder buf = new StringBuilder();
                String result = "";
                result.concat(intf.getName() + "-");
                Log.d("getWiFiAddress", "Found interface and filled value as " + result);
                byte[] mac = intf.getHardwareAddress();
                if (mac==null) {
                    Log.d("getWiFiAddress", "hardwareAddress=" + mac + " macList=" + result);
                    return "";
                }
                Log.d("getWiFiAddress", "hardwareAddress=" + mac);
                // Each byte becomes two uppercase hex digits and a colon; for example, bytes 0x0A
                // and 0x1B give "0A:1B:" before the trim below.
                for (byte aMac : mac) {
                    buf.append(String.format("%02X:", aMac));
                }
                // Removes the trailing colon and leaves the 17-character form for a 6-byte
                // address.
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                String macList = buf.toString();
                Log.d("getWiFiAddress", "MAC-" + macList);
                result.concat(macList + " ");

                Log.d("getWiFiAddress", result);
                return macList;
            }
        } catch (Exception ex) {
            Log.e("getWiFiAddress", ex.getMessage());
        }
        return "";
    }

    public String getDeviceIpAddress() {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // WifiManager reports the IPv4 address as an int with the first octet in the lowest byte.
        int ip = wm.getConnectionInfo().getIpAddress();

        return String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
    }

    @Override
    protected void onPostExecute(String result) {
        // Dispatch depends on exact strings produced by doInBackground and sendRequest, so
        // changing those texts there requires changing the matches here.
        super.onPostExecute(result);
        // The dialog is dismissed before any branch, including for an empty result.
        if (progressDialog != null) progressDialog.dismiss();
        Log.e(logTag, " Printing here onPostExecute: " +result);
        if (result.equals("No network detected!")) {
            // If connection called from QR Code Scan Page, show an alert
            if (qrScanInitiated.equalsIgnoreCase("true")) {
                showAlert("Failed", "No network detected! Please turn on mobile data or WiFi");
            }
        } else if (result.startsWith("Error:") || result.equals("Connection timeout, Try again !")) {
            if (!qrScanInitiated.equalsIgnoreCase("true")) {
                Snackbar snackbar = Snackbar.make(snackbarParent, result, Snackbar.LENGTH_LONG);
                // The empty action label and the no-op listener leave the Snackbar without a
                // working action.
                snackbar.setAction("", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
                snackbar.getView().setBackgroundColor(context.getResources().getColor(R.color.apcolor));
                snackbar.setActionTextColor(context.getResources().getColor(R.color.snackbartext));
                ((TextView) snackbar.getView().findViewById(R.id.snackbar_text))
                        .setTextColor(context.getResources().getColor(R.color.snackbartext));
                snackbar.show();
            } else {
                showAlert("Failed", "Wani Token could not be sent. Please check connectivity and try again");
            }
        } else if (result.equals("Error in response")) {
            // The code kept by sendRequest picks the text: 500 to 600 blame the PDOA link, and any
            // other code is shown with its number.
            if (responseCode >= 500 && responseCode <= 600)
                Toast.makeText(context, "Connection issue between PDOA and APP Provider", Toast.LENGTH_LONG).show();
            else
                Toast.makeText(context, result + ": "+responseCode, Toast.LENGTH_LONG).show();
            if (qrScanInitiated.equalsIgnoreCase("true")) {
                Intent intent = new Intent(context, AccessPointDiscovery.class);
                context.startActivity(intent);
            }
        } else if (!result.isEmpty()) {
            // Any other non-empty result, including a 200 body, is expected to be JSON with a
            // "paymentUrl" key; a missing key or text that is not JSON ends in the catch below.
            try {
                JSONObject jsonObject = new JSONObject(result);
                String paymentUrl = jsonObject.getString("paymentUrl");

                // Non-QR runs open the payment page on this device, while QR runs only confirm
                // with an alert.
                if (!qrScanInitiated.equalsIgnoreCase("true") || paymentUrl == null) {
                    Uri webpage = Uri.parse(paymentUrl);

                    if (!paymentUrl.startsWith("http://") && !paymentUrl.startsWith("https://")) {
                        webpage = Uri.parse("http://" + paymentUrl);
                    }

                    NotificationCompat.Builder notificationBuilder =
                            new NotificationCompat.Builder(context, "channel1")
                                    .setSmallIcon(R.drawable.cdotlogo)
                    .setContentTitle(context.getResources().getString(R.string.app_name))
                    .setContentText("You are connected to " + ssid);

                    NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // On API 26 and later a channel must exist before notify; creating the same id
                    // again is allowed, so repeated runs post without error.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        notificationManager.createNotificationChannel(new NotificationChannel("channel1", "Hotspot connection", NotificationManager.IMPORTANCE_DEFAULT));
                    // Id 0 is reused, so each success replaces the previous connection
                    // notification.
                    notificationManager.notify(0, notificationBuilder.build());

                    Log.d(logTag, "Load the Captive portal page");

                    SharedPreferences prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                    // Defaults to false, so known PDOA hosts open in the WebView unless the user
                    // opted into Custom Tabs.
                    boolean useCustomTabs = prefs.getBoolean("UseCustomTabs", false);
                    boolean cdotPdoa = false;
                    // A fixed list of host prefixes, plus one substring match, marks the PDOAs
                    // whose pages are shown in CaptivePortalActivity.
                    if (paymentUrl.contains("maker-portal.example") || paymentUrl.startsWith("https://pdoa.wi-dot.com") ||
                            paymentUrl.startsWith("https://partner-portal.example") || paymentUrl.startsWith("https://pmwanipdoa.com") ||
                            paymentUrl.startsWith("https://pay.soulunileaders.com") || paymentUrl.startsWith("https://pmwanipdoa.antrixnetworks.com") ||
                            paymentUrl.startsWith("https://oneindiawifi.com") || paymentUrl.startsWith("https://pdoa.jtechnoparks.in") ||
                            paymentUrl.startsWith("https://www.pmwanikerala.com") || paymentUrl.startsWith("https://pmwani.jtel.in") || paymentUrl.startsWith("https://pdoa.indigital.co.in"))
                        cdotPdoa = true;

                    Log.d(logTag, "CustomTabs: " + useCustomTabs + " CdotPdoa: " + cdotPdoa);

                    // Custom Tabs are used when the preference asks for them or when the host is
                    // not in the list above.
                    if (useCustomTabs || !cdotPdoa) {
                        Log.d(logTag, "Using CustomTabs");
                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                        int toolbarColor = Color.parseColor(context.getResources().getString(R.color.colorPrimary));
                        CustomTabColorSchemeParams.Builder colorSchemeBuilder = new CustomTabColorSchemeParams.Builder();
                        colorSchemeBuilder.setToolbarColor(toolbarColor);
                        builder.setDefaultColorSchemeParams(colorSchemeBuilder.build());
                        builder.setShareState(CustomTabsIntent.SHARE_STATE_OFF);
                        builder.addMenuItem("menuItemTitle", null);
                        builder.setShowTitle(false);
                        builder.setUrlBarHidingEnabled(true);
                        builder.build().launchUrl(context, webpage);
                    } else {
                        Log.d(logTag, "Using WebView");
                        // The payment URL travels as the intent data for CaptivePortalActivity to
                        // load.
                        Intent webviewIntent = new Intent(context, CaptivePortalActivity.class);
                        webviewIntent.setData(webpage);
                        context.startActivity(webviewIntent);
                    }
                } else {
                    Log.d(logTag, "Returning since its QR code initiated");
                    // The OK button leads back to AccessPointDiscovery.
                    showAlert("Success", "Check connected device for further action");
                }
            } catch (JSONException e) {
                // Covers both a body that is not JSON and JSON that has no "paymentUrl".
                Log.e(logTag, e.getMessage());
                Toast.makeText(context, "Invalid response from PDOA", Toast.LENGTH_LONG).show();
            }
        }

        // Every branch above falls through to this line, so each completed run releases its slot
        // in the static counter.
        runningInstances--;
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls onCancelled instead of onPostExecute after cancel, so this keeps the
        // counter balanced.
        runningInstances--;
    }

    private void showAlert(String title, String message) {
        // Shared by the QR-path outcomes; its single OK button always starts AccessPointDiscovery,
        // whatever the title says.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent discoveryIntent = new Intent(context, AccessPointDiscovery.class);
                context.startActivity(discoveryIntent);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
