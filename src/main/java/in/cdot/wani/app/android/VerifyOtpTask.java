/*
 * Checks a one-time password against the server in the background. The caller runs execute(phone,
 * otp, nextStep). onPreExecute shows the supplied progress dialog, doInBackground posts the phone
 * number, the OTP and device details from MyPrefs as JSON over HTTPS and returns the reply body,
 * and onPostExecute reads its "stat" field on the main thread. Handled failures in doInBackground
 * are also returned as a small JSON string with a stat message, so onPostExecute uses one path for
 * replies and errors. On success it saves the verified phone and OTP and then either opens the
 * user detail form or starts a profile fetch.
 */
package in.cdot.wani.app.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyOtpTask extends AsyncTask<String, Void, String> {

    /**
     * Stays null until the URL parses, and getErrorMessage relies on that to pick its
     * captive-portal message.
     */
    URL verifyUrl;
    int responseCode;
    ProgressDialog progressDialog;
    Context context;
    String phoneNumber, otp, nextStep, androidVersion, deviceName;
    boolean fiveGhzSupported;
    SharedPreferences prefs;
    /**
     * Holds the last parsed stat value. The single space is only its value before onPostExecute
     * runs.
     */
    String status = " ";
    HttpsURLConnection connection = null ;

    public VerifyOtpTask(Context context, ProgressDialog dialog) {
        this.verifyUrl = null;
        this.context = context;
        this.progressDialog = dialog;
    }

    @Override
    protected String doInBackground(String... args) {

        // Expects at least three arguments in this order. A nextStep of "0" opens UserDetailForm
        // and "1" starts GetProfileTask; any other value does neither.
        phoneNumber = args[0];
        otp = args[1];
        nextStep = args[2];
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        androidVersion = sharedPreferences.getString("androidVersion", "");
        deviceName = sharedPreferences.getString("devName", "");
        fiveGhzSupported = sharedPreferences.getBoolean("fiveGHZ", false);

        JSONObject postJsonObj = new JSONObject();
        try {
            postJsonObj.put("phnnumber", phoneNumber);
            postJsonObj.put("otp", otp);
            // Empty device fields are left out of the body rather than sent as empty strings. The
            // 5 GHz flag is always sent and is false when it was never stored.
            if (!androidVersion.isEmpty())
                postJsonObj.put("androidVersion", androidVersion);
            if (!deviceName.isEmpty())
                postJsonObj.put("deviceName", deviceName);
            postJsonObj.put("is5GHzBandSupported", fiveGhzSupported);
        } catch (JSONException e) {
            AppLog.logError("VerifyOtp", e.getMessage());
            // Error replies use single-quoted JSON, which the org.json parser accepts, so
            // onPostExecute reads them the same way as a server reply.
            return "{'stat':'App Internal Error-1'}";
        }
        try {
            // A verifyOtpUrl stored in MyPrefs takes the place of the built-in default.
            verifyUrl = new URL(sharedPreferences.getString("verifyOtpUrl", AppConfig2.verifyOtpUrl));
            AppLog.logDebug("VerifyOtp", "Url:" + verifyUrl);
        } catch (MalformedURLException e) {
            // verifyUrl is still null here, so the message is the captive-portal one.
            return "{'stat':'" + Util.getErrorMessage(e, verifyUrl) + "'}";
        }

        try {
            // Configure and connect to server
            connection = (HttpsURLConnection) verifyUrl.openConnection();
            // Connecting gives up after 15 s and each read after 10 s. A timeout surfaces as
            // SocketTimeoutException, which getErrorMessage turns into its try-again message.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // Getting the output stream already opens the connection, so the connect() call below
            // does nothing more.
            OutputStream os = connection.getOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
            osw.write(postJsonObj.toString());
            osw.flush();
            osw.close();

            connection.connect();
        } catch (IOException e) {
            if (connection != null) connection.disconnect();
            return "{'stat':'" + Util.getErrorMessage(e, verifyUrl) + "'}";
        }
        try {
            // getResponseCode waits for the server's reply to the posted body.
            responseCode = connection.getResponseCode();

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder result = new StringBuilder();
                String line;
                // readLine drops line breaks, so a multi-line JSON body is joined onto one line,
                // which the JSON parser still accepts.
                while ((line = br.readLine()) != null) {
                    result.append(line);
                }
                return result.toString();

            } else {
                // Any code other than 200, for example 500, becomes {'stat':'500(HTTP_NOTOK)'} and
                // is shown as a toast.
                return "{'stat':'" + responseCode + "(HTTP_NOTOK)'}";
            }
        } catch (IOException e) {
            return "{'stat':'" + Util.getErrorMessage(e, verifyUrl) + "'}";
        } finally {
            // Runs after the return value has been computed, on success and on error alike.
            connection.disconnect();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        progressDialog.dismiss();
        try {
            JSONObject jsonObject = new JSONObject(result);
            status = jsonObject.getString("stat");
            // Only the exact strings "otp verified" and "otp incorrect" are recognised; any other
            // stat, including error text, is shown as it stands.
            if (status.equals("otp verified")) {
                // Stops the shared countdown held by OtpVerification now that the OTP is accepted.
                OtpVerification.otpTimer.cancel();
                Toast.makeText(context, "OTP Verified", Toast.LENGTH_LONG).show();
                prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Stores the phone number, otpverified = 1 and the OTP under totp. Each key is
                // removed and then rewritten, so it ends with the new value.
                editor.remove("phonenumber");
                editor.apply();
                editor.commit();
                editor.putString("phonenumber", phoneNumber);
                editor.apply();
                editor.commit();
                editor.remove("otpverified");
                editor.apply();
                editor.commit();
                editor.putInt("otpverified", 1);
                editor.apply();
                editor.commit();
                editor.remove("totp");
                editor.apply();
                editor.commit();
                editor.putString("totp", otp);
                editor.apply();
                editor.commit();
                if (nextStep.equals("0")) {
                    Intent intent = new Intent(context, UserDetailForm.class);
                    intent.putExtra("PHNNUMBER", phoneNumber);
                    context.startActivity(intent);
                } else if (nextStep.equals("1")) {

                    // The dialog dismissed above is handed to GetProfileTask with a new message.
                    progressDialog.setMessage("Fetching your profile ....");
                    GetProfileTask getProfile = new GetProfileTask(context, progressDialog);
                    getProfile.execute(phoneNumber);

                }
            } else if (status.equals("otp incorrect")) {
                Toast.makeText(context, "OTP Incorrect! Try again", Toast.LENGTH_LONG).show();
            } else {
                // An HTTP or network error, e.g. {'stat':'500(HTTP_NOTOK)'}.
                Toast.makeText(context, status, Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            // Reached when the result is not valid JSON or has no stat field.
            AppLog.logError("VerifyOtp", e.getMessage());
            Toast.makeText(context, "App Internal Error-2", Toast.LENGTH_LONG).show();
        }
    }
}
