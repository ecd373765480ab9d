/*
 * Scans a QR code whose JSON gives laptopMac, laptopIp and apMac, then offers to send a token
 * through that access point. onCreate requests camera permission, onResume clears the previous
 * result and restarts the camera with this activity as the result handler, and onPause stops the
 * camera. handleResult parses the code and opens a confirmation dialog; accepting runs
 * connectToAccessPoint. That method finds the SSID and channel in the Wi-Fi scan results, looks up
 * cpUrl for the BSSID and starts WaniTokenTask. Declining, or dismissing an error with Ok, calls
 * onResume directly to scan again.
 */
package in.cdot.wani.app.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.Result;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import in.cdot.wani.app.android.sangatech.R;

import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONException;
import org.json.JSONObject;

public class ScannerView extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    ProgressDialog progressDialog;

    private ZXingScannerView scannerView;

    /**
     * handleResult fills these fields from one scan, and connectToAccessPoint reads them later.
     * ssid starts as null for each scan and is set from the scan results when a match is found.
     */
    String rawResult, laptopMac, laptopIp, ssid, apMac;
    JSONObject qrJson;

    //initiates in starting(when camera is opened)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);
        // Dexter checks the camera permission. Only when it is granted is the camera started here;
        // a rationale request simply continues the permission prompt.
        Dexter.withContext(getApplicationContext()).withPermission(android.Manifest.permission.CAMERA)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse) {
                        scannerView.startCamera();
                    }
                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {
                    }
                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest, PermissionToken permissionToken) {
                        permissionToken.continuePermissionRequest();
                    }
                }).check();
    }
    //called when user exits using back button(after camera is opened)
    @Override
    public void onBackPressed() {
        finish();
    }

    //called when camera is closed using back button(exits the camera screen)
    @Override
    protected void onPause() {
        super.onPause();
        // Stops the camera whenever the activity leaves the foreground; onResume starts it again.
        scannerView.stopCamera();
    }

    //called when camera is opened from background
    @Override
    protected void onResume() {
        super.onResume();
        //Reset the previous scan result
        rawResult = null;
        qrJson = null;
        // Registering the handler and starting the camera again is what resumes scanning, which is
        // why the dialogs call onResume directly.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    private void showConnectDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("QR code detected. Proceed to connect to PMWANI hotspot?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        // The dialog is closed before the lookup and the token task start.
                        connectToAccessPoint();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        onResume();
                    }
                });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void showUpdateDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog is cancelable, so dismissing it with back neither opens the update screen nor
        // calls onResume.
        builder.setMessage("Access Point does not exist in app. Do you want to update the app?")
                .setCancelable(true)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        // Opens the update screen; scanning resumes through onResume when the user
                        // returns here.
                        Intent updateApList = new Intent(getApplicationContext(), UpdateWaniApList.class);
                        startActivity(updateApList);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        onResume();
                    }
                });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void connectToAccessPoint() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int channel=-1;
        int j=0;
        // Uses the last available scan results. The BSSID match is exact and case-sensitive; with
        // no match channel stays -1.
        List<ScanResult> results = wifiManager.getScanResults();
        // Stops at the first match. ssid is taken from that result only when it is still empty,
        // and the result's frequency becomes the channel through Util.toChannel.
        for (j=0; j < results.size(); j++) {
            if (apMac.equals(results.get(j).BSSID)) {
                AppLog.logDebug("ScannerView", "Found details of AP laptop is connected to : " + results.get(j).SSID + " " + results.get(j).BSSID);
                if (ssid == null || ssid.isEmpty()) ssid = results.get(j).SSID;
                channel = Util.toChannel(results.get(j).frequency);
                break;
            }
        }

        // Get cpUrl corresponding to BSSID
        int cpUrlId=0;
        String cpUrl=null;
        WaniDatabaseQueries queries = new WaniDatabaseQueries(getApplicationContext());
        // A null cpUrl means the BSSID is unknown locally, which leads to the update offer.
        cpUrlId=queries.getCpUrlIdByBssid(apMac);
        AppLog.logDebug("ScannerView", "cpUrl ID obtained=" + cpUrlId);
        cpUrl=queries.getCpUrl(cpUrlId);
        AppLog.logDebug("ScannerView", "DJ cpurl =" + cpUrl);
        // queries is closed right after the two lookups.
        queries.close();

        if (cpUrl == null) {
            Toast.makeText(this, "Access Point not found.", Toast.LENGTH_SHORT).show();
            showUpdateDialog();
        }
        else {
            AppLog.logDebug("ScannerView", "Sending Wani token with details: SSID= " + ssid
                                                + ", cpUrl= " + cpUrl
                                                + ", Laptop MAC ID= " + laptopMac
                                                + ", Laptop IP address= " + laptopIp
                                                + ", channel= " + String.valueOf(channel));
            // A non-cancelable progress dialog is shown and handed to WaniTokenTask.
            progressDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Sending Wani Token...");
            progressDialog.show();
            // Arguments go to WaniTokenTask as strings in this order: cpUrl, apMac, the literal
            // "true", laptopMac, laptopIp and the channel. A channel that was not found is sent as
            // "-1", and an unmatched SSID is passed as null.
            new WaniTokenTask(ScannerView.this, progressDialog, null, ssid, null).execute(cpUrl,
                                                                                    apMac,
                                                                                    "true",
                                                                                    laptopMac,
                                                                                    laptopIp,
                                                                                    String.valueOf(channel));
        }
    }

    @Override
    public void handleResult(Result result) {
        // String.valueOf on the Result gives the decoded text. Any text that is not a JSON object,
        // or that lacks one of the keys dmc, dip or amc, throws JSONException and leads to the
        // error dialog.
        rawResult = String.valueOf(result);
        try {
            qrJson = new JSONObject(rawResult);
            AppLog.logDebug("ScannerView", "JSONObject :" + qrJson);
            laptopMac = qrJson.getString("dmc");
            laptopIp = qrJson.getString("dip");
            apMac = qrJson.getString("amc");
            ssid = null;    //to get SSID from API results
            AppLog.logDebug("ScannerView", "Values obtained from QR code= " + laptopMac + ", " + laptopIp + ", " + apMac);

            showConnectDialog();

        } catch (JSONException e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("QR Code Error");
            builder.setMessage("This QR Code is not of PMWANI Hotspot. Please check again");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Ok restarts scanning through onResume. The dialog keeps the default
                    // cancelable setting, so back only closes it without resuming the scan.
                    onResume();
                }
            });
            builder.create().show();
            e.printStackTrace();
        }
    }

}
