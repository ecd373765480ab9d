package in.cdot.wani.app.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the profile registered for a phone number, stores it locally as SendUserProfileTask
 * does, and opens AccessPointDiscovery.
 */
public class GetProfileTask extends AsyncTask<String, Void, String> {

    Context context;
    ProgressDialog progressDialog;

    public GetProfileTask(Context context, ProgressDialog progressDialog) {
        this.context = context;
        this.progressDialog = progressDialog;
    }

    @Override
    protected String doInBackground(String... args) {
        return GetOtpTask.postPhoneNumber(context, "getRegisteredProfileUrl", AppConfig2.registeredProfileUrl, args[0]);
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
            JSONObject profile = new JSONObject(result);
            String status = profile.getString("stat");
            if (status.equals("userprofile found")) {
                SharedPreferences.Editor editor = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit();
                for (String key : new String[]{"username", "passwd", "emailid", "macid", "macid1", "macid2"}) {
                    editor.putString(key, profile.optString(key));
                }
                editor.putString("paymentinfo", profile.optString("paymentmode"));
                // flag 1 marks that a profile is present
                editor.putInt("flag", 1);
                editor.apply();
                context.startActivity(new Intent(context, AccessPointDiscovery.class));
            } else {
                Toast.makeText(context, status, Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            AppLog.logError("GetProfile", e.getMessage());
            Toast.makeText(context, "App Internal Error-2", Toast.LENGTH_LONG).show();
        }
    }
}
