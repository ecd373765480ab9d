package in.cdot.wani.app.android;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the app provider to send an OTP to the phone number and opens OtpVerification once it is
 * sent. Like VerifyOtpTask, every error path returns a JSON string with a "stat" field.
 */
public class GetOtpTask extends AsyncTask<String, Void, String> {

    Context context;
    String phoneNumber, registeredUser;

    public GetOtpTask(Context context) {
        this.context = context;
    }

    /**
     * POSTs {"phnnumber": phoneNumber} to the URL stored under prefKey, or defaultUrl. Returns the
     * reply body on HTTP 200, else {'stat':'<code>(HTTP_NOTOK)'} or {'stat':'<error message>'}.
     * GetProfileTask makes its request through here too.
     */
    static String postPhoneNumber(Context context, String prefKey, String defaultUrl, String phoneNumber) {
        String tag = "GetOtp";
        JSONObject postJsonObj = new JSONObject();
        try {
            postJsonObj.put("phnnumber", phoneNumber);
        } catch (JSONException e) {
            AppLog.logError(tag, e.getMessage());
            return "{'stat':'App Internal Error-1'}";
        }
        URL url = null;
        try {
            url = new URL(context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString(prefKey, defaultUrl));
            AppLog.logDebug(tag, "Url:" + url);
        } catch (MalformedURLException e) {
            return "{'stat':'" + Util.getErrorMessage(e, url) + "'}";
        }
        HttpsURLConnection connection;
        try {
            connection = (HttpsURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
            osw.write(postJsonObj.toString());
            osw.flush();
            osw.close();
            connection.connect();
        } catch (IOException e) {
            return "{'stat':'" + Util.getErrorMessage(e, url) + "'}";
        }
        try {
            int responseCode = connection.getResponseCode();
            AppLog.logDebug(tag, "HTTP Response Code:" + responseCode);
            if (responseCode != HttpsURLConnection.HTTP_OK) {
                return "{'stat':'" + responseCode + "(HTTP_NOTOK)'}";
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder result = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                result.append(line);
            }
            return result.toString();
        } catch (IOException e) {
            return "{'stat':'" + Util.getErrorMessage(e, url) + "'}";
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Expects the phone number and the registered-user flag ("0" new, "1" has a profile).
     */
    @Override
    protected String doInBackground(String... args) {
        phoneNumber = args[0];
        registeredUser = args[1];
        return postPhoneNumber(context, "getOtpUrl", AppConfig2.requestOtpUrl, phoneNumber);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            JSONObject jsonObject = new JSONObject(result);
            String status = jsonObject.getString("stat");
            if (status.equals("otp sent")) {
                // The server's registereduser, when given, decides between sign-up and profile
                // fetch after verification.
                Intent intent = new Intent(context, OtpVerification.class);
                intent.putExtra("PHNNUMBER", phoneNumber);
                intent.putExtra("REGISTEREDUSER", jsonObject.isNull("registereduser") ? registeredUser : jsonObject.getString("registereduser"));
                context.startActivity(intent);
            } else {
                Toast.makeText(context, status, Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            AppLog.logError("GetOtp", e.getMessage());
            Toast.makeText(context, "App Internal Error-2", Toast.LENGTH_LONG).show();
        }
    }
}
