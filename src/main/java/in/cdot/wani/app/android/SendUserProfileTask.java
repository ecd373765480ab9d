/*
 * Submits a user profile off the UI thread. onPreExecute shows the supplied progress dialog.
 * doInBackground copies nine string params into fields, builds a JSON body, picks the submit or
 * update URL from "MyPrefs" and POSTs it over HTTPS. Every outcome, local failures included, comes
 * back as JSON text with a "stat" key, so onPostExecute parses server replies and errors the same
 * way. On a "userprofile saved into database" status the fields kept from doInBackground are
 * written to "MyPrefs" and AccessPointDiscovery is started; any other status is shown as a toast.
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

/**
 * POSTs the user profile as JSON to the submit or update URL and stores it locally on success.
 */

public class SendUserProfileTask extends AsyncTask<String, Void, String> {

    Context context;
    URL url = null;
    /**
     * Filled from params in doInBackground and read again in onPostExecute, which stores the
     * values that were sent rather than anything the server returns.
     */
    String username,email,macId,macId1,macId2,paymentMode,password,phoneNumber , updateMode;
    String resultStatus = " ";
    HttpsURLConnection connection = null;
    ProgressDialog progressDialog;
    /**
     * Kept so the error branch can put the numeric code into the returned "stat" text.
     */
    int responseCode;
    /**
     * These three device values are read from "MyPrefs" and only added to the body in submit mode.
     */
    String androidVersion;
    String deviceName;
    boolean fiveGhzSupported;
    SharedPreferences prefs;

    public SendUserProfileTask(Context context, ProgressDialog progressDialog) {
        this.context = context;
        this.progressDialog = progressDialog;
    }

    @Override
    protected String doInBackground(String... params) {

        // params must hold at least nine entries in this fixed order, with index 8 as the update
        // mode.
        this.username=params[0];
        this.password= params[1];
        this.email= params[2];
        this.macId=params[3];
        this.macId1=params[4] ;
        this.macId2=params[5] ;
        this.paymentMode=params[6];
        this.phoneNumber=params[7];
        this.updateMode=params[8];

        // Missing keys give "" and false, so the isEmpty checks below leave absent values out of
        // the body.
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        this.androidVersion = sharedPreferences.getString("androidVersion", "");
        this.deviceName = sharedPreferences.getString("devName", "");
        this.fiveGhzSupported = sharedPreferences.getBoolean("fiveGHZ", false);

        // Build the request JSON
        JSONObject data = new JSONObject();
        try {
            data.put( "username", username);
            data.put( "passwd", password);
            data.put( "emailid", email);
            data.put( "macid", macId);
            data.put( "macid1", macId1);
            data.put( "macid2", macId2);
            data.put( "paymentmode", paymentMode);
            data.put( "phnnumber", phoneNumber);
        }
        catch (JSONException e) {
            AppLog.logError( "SendUserProfile", e.getMessage());
            // The single-quoted form is still read by org.json's lenient parser, so onPostExecute
            // gets stat "App Internal Error-1".
            return "{'stat':'App Internal Error-1'}";
        }

        try {
            /**
             * default is url to submit userprofile
             * update mode "1" uses the url for changing an existing profile
             */
            prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            // Only the exact string "1" selects the update URL. Any other value, such as "0" or
            // "", submits a new profile and also sends the device fields. A stored URL in prefs
            // overrides the AppConfig2 default.
            if (updateMode.equals("1")){
                url = new URL(prefs.getString("updateUserProfileUrl", AppConfig2.updateProfileUrl));
            } else {
                url = new URL(prefs.getString("submitUserProfileUrl", AppConfig2.userProfileUrl));
                try {
                    if(!androidVersion.isEmpty())
                        data.put( "androidVersion", androidVersion);
                    if(!deviceName.isEmpty())
                        data.put( "deviceName", deviceName);
                    // Always sent in submit mode, as false when the key was never stored.
                    data.put( "is5GHzBandSupported", fiveGhzSupported);
                }
                catch (JSONException e) {
                    AppLog.logError( "SendUserProfile", e.getMessage());
                    return "{'stat':'App Internal Error-1'}";
                }
            }
        }
        catch (MalformedURLException e) {
            // Util.getErrorMessage builds the status text from the exception and url, and
            // onPostExecute shows it as a toast.
            return "{'stat':'" + Util.getErrorMessage( e, url ) + "'}";
        }




        try {
            AppLog.logDebug( "SendUserProfile", "POST: (Content-Type:application/json) Url: " + url.toString() );
            connection = (HttpsURLConnection) url.openConnection();
            // Both limits are 10000 ms, so a stalled connect or read surfaces as an IOException in
            // one of the catch blocks.
            connection.setConnectTimeout( 10000 );
            connection.setReadTimeout( 10000 );
            connection.setRequestProperty( "Content-Type", "application/json" );
            connection.setRequestProperty( "Accept", "application/json" );
            connection.setRequestMethod( "POST" );
            connection.setDoInput( true );
            connection.setDoOutput( true );

            // Opening the output stream sends the request, so the later connect call finds the
            // connection already open.
            OutputStream os = connection.getOutputStream();
            OutputStreamWriter osr = new OutputStreamWriter( os, "UTF-8" );
            // The body is written as UTF-8, which matches the JSON Content-Type header.
            osr.write( data.toString() );
            osr.flush();
            osr.close();
            connection.connect();
        }
        catch(IOException e){
            AppLog.logError( "SendUserProfile", "Request Write Error: "+e.getMessage() );
            if (connection != null) connection.disconnect();
                return "{'stat':'" + Util.getErrorMessage( e, url ) +"'}";
        }
        AppLog.logDebug( "SendUserProfile", "After Connect" );
        try {
            // Waits for the server's reply. Only 200 counts as success, so a 201 also takes the
            // error branch.
            responseCode = connection.getResponseCode();
            AppLog.logDebug( "SendUserProfile", "HTTP Response Code:" + responseCode );
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader( new InputStreamReader( connection.getInputStream() ) );
                StringBuilder output = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    output.append( line );
                }
                // Lines are joined without separators, which keeps a JSON body parseable.
                return output.toString();
            } else {
                StringBuilder output = new StringBuilder();
                // A reply without a body has no error stream.
                if (connection.getErrorStream() != null) {
                    BufferedReader in = new BufferedReader( new InputStreamReader( connection.getErrorStream() ) );
                    String line;
                    while ((line = in.readLine()) != null) {
                        output.append( line );
                    }
                }
                AppLog.logError( "SendUserProfile", "Error Message:"  + output.toString() );
                AppLog.logError( "SendUserProfile",  "Return HTTP_NOTOK" );
                // For example, a 500 reply yields {'stat':'500(HTTP_NOTOK)'}, shown to the user as
                // "500(HTTP_NOTOK)". The error body is only logged.
                return "{'stat':'" + responseCode + "(HTTP_NOTOK)'}";
            }
        }
        catch(IOException e){
            AppLog.logError( "SendUserProfile",  "Response Read Error: "+e.getMessage() );
            return "{'stat':'" + Util.getErrorMessage( e, url ) +"'}";
        }
        finally {
            // Runs after either return and after read errors, so the connection is released on
            // every path that reached the response stage.
            AppLog.logDebug( "SendUserProfile",  "Finally" );
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String output) {
        super.onPostExecute( output );
        AppLog.logDebug( "SendUserProfile", "PostExecute:" + output );
        // Dismissed before parsing, so the dialog closes even when the reply is not valid JSON.
        progressDialog.dismiss();
        try{
            JSONObject reply = new JSONObject( output );
            // Throws JSONException when the text is not JSON or has no "stat" key; the catch below
            // handles both.
            resultStatus = reply.getString( "stat" );
            AppLog.logDebug( "SendUserProfile", "Result:" + resultStatus );
            // Only this exact status is treated as success. Any other server message is shown
            // unchanged in a toast.
            if(resultStatus.equals( "userprofile saved into database" )) {

                //Put preferences
                SharedPreferences.Editor editor;

                prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                editor = prefs.edit();

                // Each key is removed and then rewritten with the value sent. phoneNumber is sent
                // but not stored here.
                editor.remove("username");
                editor.apply();
                editor.commit();

                editor.putString("username", username);
                editor.apply();
                editor.commit();

                editor.remove("passwd");
                editor.apply();
                editor.commit();

                editor.putString("passwd", password);
                editor.apply();
                editor.commit();

                editor.remove("emailid");
                editor.apply();
                editor.commit();

                editor.putString("emailid", email);
                editor.apply();
                editor.commit();

                editor.remove("macid");
                editor.apply();
                editor.commit();

                editor.putString("macid", macId);
                editor.apply();
                editor.commit();

                editor.remove("macid1");
                editor.apply();
                editor.commit();

                editor.putString("macid1", macId1);
                editor.apply();
                editor.commit();

                editor.remove("macid2");
                editor.apply();
                editor.commit();

                editor.putString("macid2", macId2);
                editor.apply();
                editor.commit();

                editor.remove("paymentinfo");
                editor.apply();
                editor.commit();

                // The payment mode is sent as "paymentmode" but stored locally under
                // "paymentinfo".
                editor.putString("paymentinfo", paymentMode);
                editor.apply();
                editor.commit();

                //flag 1 marks that a profile is present
                editor.remove("flag");
                editor.apply();
                editor.commit();

                editor.putInt("flag", 1);
                editor.apply();
                editor.commit();

                // The wording follows the update mode. For example, "1" gives "Profile Updated"
                // and anything else gives "Profile Created".
                Toast.makeText(context, "Profile "+((updateMode.equals("1"))? "Updated" : "Created"), Toast.LENGTH_LONG).show();
                Intent intent = new Intent( context, AccessPointDiscovery.class );
                context.startActivity( intent );
            }
            else {
                Toast.makeText( context, resultStatus, Toast.LENGTH_LONG ).show();
            }
        }
        catch (JSONException e) {
            AppLog.logError( "SendUserProfile", e.getMessage());
            // Reached when the reply is not valid JSON or has no "stat" key, for example when a
            // 200 reply carries some other body.
            Toast.makeText( context, "App Internal Error-2", Toast.LENGTH_LONG ).show();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground starts, and onPostExecute dismisses the
        // dialog, so each run pairs one show with one dismiss.
        progressDialog.show();
    }
}
