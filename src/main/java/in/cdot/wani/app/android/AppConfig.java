/*
 * Lets the user edit the Central Registry URL, the App Provider host and ID, and the portal
 * display mode, and optionally pick an App Provider certificate, then stores them. onCreate fills
 * the form from the "MyPrefs" preferences, falling back to AppConfig2's static values. Picking a
 * certificate takes two chained results: saveAppCert opens the system file picker,
 * onActivityResult parses the X.509 file and sends its details to CertificateViewer, and the
 * viewer's answer sets certSelected and keeps certUri. writeAppConfig validates the form, derives
 * the provider endpoints, writes them to preferences and AppConfig2, copies the accepted
 * certificate into app storage, and closes the screen.
 */
package in.cdot.wani.app.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import in.cdot.wani.app.android.sangatech.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class AppConfig extends AppCompatActivity {
    /**
     * Assigned only in writeAppConfig; onCreate reads through its own local preferences handle
     * instead.
     */
    SharedPreferences prefs;
    RadioGroup cpRadioGroup;
    EditText crUrlField;
    EditText providerUrlField;
    EditText providerIdField;

    /**
     * Form values, loaded from preferences in onCreate and then overwritten with the trimmed field
     * text in writeAppConfig before the validators read them.
     */
    String crUrl;
    String providerUrl;
    String appProviderId;

    /**
     * Wraps the Central Registry field; errors for that field are shown on this layout, while the
     * other two fields show errors on the EditText itself.
     */
    TextInputLayout crUrlLayout;

    /**
     * Content URI of the certificate last sent to CertificateViewer; writeAppConfig opens it again
     * when copying, so it must still be readable at save time.
     */
    Uri certUri;

    /**
     * True only after CertificateViewer returned RESULT_OK for the certificate at certUri; a
     * cancel clears it, so writeAppConfig copies only a file the user accepted.
     */
    boolean certSelected;
    boolean useCustomTabs;

    /**
     * Lets only the first failing validator in a pass take focus; validateForm resets it at the
     * start of each pass.
     */
    boolean focusRequested = false;

    /**
     * Returns true when the ID is a UUID written as 8-4-4-4-12 hex digits, i.e. 36 characters with
     * four hyphens. Any earlier error is cleared first so a corrected field shows none.
     */
    private boolean validateProviderId() {

        boolean isOK = false;

        providerIdField.setError(null);

        if (appProviderId.isEmpty()) {
            providerIdField.setError("Plz enter App Provider ID");
        } else {
            // Pattern.matches needs the whole string to match, so braces or extra text around the
            // UUID fail; hex digits of either case are accepted.
            String reg = "(\\p{XDigit}){8}-(\\p{XDigit}){4}-(\\p{XDigit}){4}-(\\p{XDigit}){4}-(\\p{XDigit}){12}";

            if (Pattern.matches(reg, appProviderId)) {
                isOK = true;
            } else {
                providerIdField.setError("Plz enter valid App Provider ID(UUID)");
            }
        }

        if (isOK == false && focusRequested == false) {
            providerIdField.requestFocus();
            focusRequested = true;
        }
        return isOK;
    }

    private boolean validateProviderUrl() {

        boolean isOK = false;

        providerUrlField.setError(null);

        if (providerUrl.isEmpty()) {
            providerUrlField.setError("Plz enter App Provider xml url");
        } else {
            if (Patterns.WEB_URL.matcher(providerUrl).matches()) {
                isOK = true;
            } else {
                providerUrlField.setError("Plz enter valid Central Registry xml url");
            }
        }

        if (isOK == false && focusRequested == false) {
            providerUrlField.requestFocus();
            focusRequested = true;
        }
        return isOK;
    }

    /**
     * Runs all three validators using bitwise AND on 0/1 values, so each one runs and sets or
     * clears its own error even after an earlier one failed; && would stop at the first false.
     * Focus lands on the first invalid field in the order CR URL, provider URL, provider ID.
     * Example: 1 & 0 & 1 gives 0, so the form is rejected.
     */
    private boolean validateForm() {

        int isOK = 1;

        focusRequested = false;

        isOK = isOK & (validateCrUrl() ? 1 : 0);

        isOK = isOK & (validateProviderUrl() ? 1 : 0);

        isOK = isOK & (validateProviderId() ? 1 : 0);

        return isOK != 0;
    }

    private boolean validateCrUrl() {

        boolean isOK = false;

        // setErrorEnabled(false) removes the previous error from the layout before this pass;
        // setError below turns it back on when needed.
        crUrlLayout.setErrorEnabled(false);

        if (crUrl.isEmpty()) {
            crUrlLayout.setError("Plz enter Central Registry xml url");
        } else {
            if (Patterns.WEB_URL.matcher(crUrl).matches()) {
                isOK = true;
            } else {
                crUrlLayout.setError("Plz enter valid Central Registry xml url");
            }
        }

        if (isOK == false && focusRequested == false) {
            crUrlLayout.requestFocus();
            focusRequested = true;
        }
        return isOK;
    }

    /**
     * Request codes tell the two onActivityResult replies apart: 6 for the file picker, 7 for
     * CertificateViewer.
     */
    static final int CERTIFICATE_FILE_REQUEST_CODE = 6;
    static final int CERTIFICATE_VIEWER_REQUEST_CODE = 7;
    /** A comma between the parts of a name, not one that is escaped or quoted inside a value. */
    static final String DN_SEPARATOR = "(?<!\\\\),(?=([^\"]*\"[^\"]*\")*[^\"]*$)";

    /**
     * Handles both steps of certificate selection. For a picked file it parses the X.509
     * certificate, logs its fields and fingerprint, and opens CertificateViewer with a
     * CertificateInfo. For the viewer's reply it records whether the user accepted. A file that
     * does not parse only shows a toast and leaves certSelected as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Check which request we're responding to
        if (requestCode == CERTIFICATE_FILE_REQUEST_CODE) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                // The user selected the certificate.
                Uri uri = data.getData();
                AppLog.logDebug("AppConfig", "File Uri: " + uri.toString());

                try {
                    AppLog.logError("AppConfig", "FileName:" + uri.getPath());
                    AppLog.logError("AppConfig", "FileName:" + uri.getEncodedPath());
                    // The stream is closed in the finally below whether or not parsing throws.
                    InputStream fis = getContentResolver().openInputStream(uri);
                    CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

                    X509Certificate cert;
                    try {
                        cert = (X509Certificate) certFactory.generateCertificate(fis);
                    } finally {
                        fis.close();
                    }

                    if (cert != null) {

                        String pattern = "yyyy-MM-dd HH:mm:ss";
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);

                        AppLog.logDebug("AppConfig", "Certificate Type: " + cert.getType());
                        AppLog.logDebug("AppConfig", "Certificate Owner: " + cert.getSubjectDN().toString());
                        AppLog.logDebug("AppConfig", "Certificate Issuer: " + cert.getIssuerDN().toString());
                        AppLog.logDebug("AppConfig", "Certificate Serial Number: " + cert.getSerialNumber().toString());
                        AppLog.logDebug("AppConfig", "Certificate Algorithm: " + cert.getSigAlgName());
                        AppLog.logDebug("AppConfig", "Certificate Version: " + cert.getVersion());
                        AppLog.logDebug("AppConfig", "Certificate OID: " + cert.getSigAlgOID());
                        AppLog.logDebug("AppConfig", "Certificate Valid From: " + simpleDateFormat.format(cert.getNotBefore()));
                        AppLog.logDebug("AppConfig", "Certificate Valid To: " + simpleDateFormat.format(cert.getNotAfter()));

                        // Turns the subject name string into a map from attribute to value: split
                        // on commas that are neither escaped nor inside quotes, split each part at
                        // its first '=' only so values may contain '=', and trim both sides.
                        // Repeated attributes are joined, e.g. "OU=A, OU=B" gives OU -> "A, B".
                        Map<String, String> subjectDN =
                                Arrays.stream(cert.getSubjectDN().toString().split(DN_SEPARATOR))
                                        .map(s -> s.split("=", 2))
                                        .collect(Collectors.toMap(s -> s[0].trim(), s -> s[1].trim(), (first, next) -> first + ", " + next)
                                        );

                        Map<String, String> issuerDN =
                                Arrays.stream(cert.getIssuerDN().toString().split(DN_SEPARATOR))
                                        .map(s -> s.split("=", 2))
                                        .collect(Collectors.toMap(s -> s[0].trim(), s -> s[1].trim(), (first, next) -> first + ", " + next)
                                        );


                        // Attributes missing from a name become empty strings, so CertificateInfo
                        // never receives null for them.
                        String ownerEmail = subjectDN.getOrDefault("EMAILADDRESS", "");
                        String ownerCn = subjectDN.getOrDefault("CN", "");
                        String ownerOu = subjectDN.getOrDefault("OU", "");
                        String ownerOrg = subjectDN.getOrDefault("O", "");
                        String ownerLocation = subjectDN.getOrDefault("L", "");
                        String ownerState = subjectDN.getOrDefault("ST", "");
                        String ownerCountry = subjectDN.getOrDefault("C", "");

                        String issuerEmail = issuerDN.getOrDefault("EMAILADDRESS", "");
                        String issuerCn = issuerDN.getOrDefault("CN", "");
                        String issuerOu = issuerDN.getOrDefault("OU", "");
                        String issuerOrg = issuerDN.getOrDefault("O", "");
                        String issuerLocation = issuerDN.getOrDefault("L", "");
                        String issuerState = issuerDN.getOrDefault("ST", "");
                        String issuerCountry = issuerDN.getOrDefault("C", "");

                        CertificateInfo certData = new CertificateInfo(cert.getType(),
                                "" + cert.getVersion(),
                                ownerEmail, ownerCn, ownerOu, ownerOrg, ownerLocation, ownerState, ownerCountry,
                                issuerEmail, issuerCn, issuerOu, issuerOrg, issuerLocation, issuerState, issuerCountry,
                                simpleDateFormat.format(cert.getNotBefore()),
                                simpleDateFormat.format(cert.getNotAfter()),
                                cert.getSerialNumber().toString(),
                                cert.getSigAlgName());

                        // CertificateViewer reads the extra "Certificate" with
                        // getSerializableExtra, so the key and type must match there.
                        Intent intent = new Intent(getApplicationContext(), CertificateViewer.class);
                        intent.putExtra("Certificate", certData);
                        // Kept now because the viewer's reply arrives in a later onActivityResult
                        // call whose Intent carries no file URI.
                        certUri = uri;

                        // Launching does not wait for the user: the fingerprint below is logged
                        // right away, before the viewer answers.
                        startActivityForResult(intent, CERTIFICATE_VIEWER_REQUEST_CODE);

                        try {
                            MessageDigest md = MessageDigest.getInstance("SHA-256");
                            md.update(cert.getEncoded());
                            // Hex form of the digest
                            StringBuilder hex = new StringBuilder();
                            // Each byte becomes two lowercase hex digits; a byte of -1 formats as
                            // "ff", so the 32-byte SHA-256 digest gives 64 characters.
                            for (byte value : md.digest()) {
                                hex.append(String.format("%02x", value));
                            }
                            AppLog.logDebug("AppConfig", "Certificate SHA-256: " + hex.toString());
                        } catch (NoSuchAlgorithmException e) {
                            AppLog.logError("AppConfig", "MessageDigest ERROR: " + e.getMessage() + "\n");
                        }
                    }
                } catch (IOException f) {
                    AppLog.logError("AppConfig", f.getMessage());
                } catch (CertificateException c) {
                    // A file that is not a certificate lands here: the viewer is not opened and
                    // certUri keeps its earlier value.
                    AppLog.logError("AppConfig", c.getMessage());
                    Toast.makeText(this, "Please choose a valid App Provider certificate.", Toast.LENGTH_SHORT).show();
                }

            }
        }
        // RESULT_OK comes from the viewer's accept button; decline and back both send
        // RESULT_CANCELED, which clears an earlier selection.
        if (requestCode == CERTIFICATE_VIEWER_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                certSelected = true;
                AppLog.logDebug("AppConfig", "Certificate URI:" + certUri.toString());
            } else if (resultCode == RESULT_CANCELED) {
                certSelected = false;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Closes without saving, so unsaved edits in the form are dropped.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Saved values are read with AppConfig2's static fields as defaults, so a first run shows
     * those. The radio group shows Custom Tabs or WebView from the "UseCustomTabs" flag, which
     * defaults to WebView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_config);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AppLog.logDebug("AppConfig", "Inside OnCreate()");

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPrefs", MODE_PRIVATE);

        crUrl = prefs.getString("crUrl", AppConfig2.providersUrl);
        AppLog.logDebug("AppConfig", "CR Url: " + crUrl);

        providerUrl = prefs.getString("appProviderUrl", AppConfig2.serverPath);
        AppLog.logDebug("AppConfig", "APP Provider Url: " + providerUrl);

        appProviderId = prefs.getString("appProviderId", AppConfig2.appProviderId);
        AppLog.logDebug("AppConfig", "APP Provider Id: " + appProviderId);

        useCustomTabs = prefs.getBoolean("UseCustomTabs", false);
        AppLog.logDebug("AppConfig", "useCustomTabs: " + useCustomTabs);

        crUrlField = findViewById(R.id.crurl);
        providerUrlField = findViewById(R.id.app_provider_url);
        providerIdField = findViewById(R.id.app_provider_id);
        cpRadioGroup = findViewById(R.id.select_cp);

        AppLog.logDebug("AppConfig", "Setting CR URL");
        crUrlField.setText(crUrl);
        AppLog.logDebug("AppConfig", "Setting APP Provider URL");
        providerUrlField.setText(providerUrl);
        AppLog.logDebug("AppConfig", "Setting APP Provider Id");
        providerIdField.setText(appProviderId);

        crUrlLayout = findViewById(R.id.input_layout_crurl);

        if (useCustomTabs) {
            cpRadioGroup.check(R.id.radio_CT);
        } else {
            cpRadioGroup.check(R.id.radio_WV);
        }
    }

    /**
     * The action bar's up arrow, enabled in onCreate, closes the screen like back, without saving.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Button handler for the first step of certificate selection; the reply arrives in
     * onActivityResult under CERTIFICATE_FILE_REQUEST_CODE.
     */
    public void saveAppCert(View view) {
        // ACTION_OPEN_DOCUMENT is the intent to choose a file via the system's file
        // browser.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Filter to show only X.509 certificate files.
        intent.setType("application/x-x509-ca-cert");

        try {
            startActivityForResult(
                    Intent.createChooser(intent, "Select App Provider Certificate"),
                    CERTIFICATE_FILE_REQUEST_CODE);
        } catch (ActivityNotFoundException ex) {
            // No app could take the chooser, so nothing is picked and certSelected stays
            // unchanged.
            Toast.makeText(this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Save handler. Field text is trimmed before validation, so a field of only spaces counts as
     * empty. Nothing is written if validation fails; otherwise preferences and AppConfig2 are
     * updated before the certificate copy, so a failed copy leaves the new settings saved but
     * keeps the screen open.
     */
    public void writeAppConfig(View view) {
        crUrl = crUrlField.getText().toString().trim();
        providerUrl = providerUrlField.getText().toString().trim();
        appProviderId = providerIdField.getText().toString().trim();
        useCustomTabs = cpRadioGroup.getCheckedRadioButtonId() == R.id.radio_CT;

        if (validateForm() == false)
            return;

        String logoutUrl = "https://" + providerUrl + "/deregisteraccount";
        String getOtpUrl = "https://" + providerUrl + "/requestOtp";
        String verifyOtpUrl = "https://" + providerUrl + "/verifyOtp";
        String submitUserProfileUrl = "https://" + providerUrl + "/userProfile";
        String updateUserProfileUrl = "https://" + providerUrl + "/updateuserProfile";
        String getRegisteredProfileUrl = "https://" + providerUrl + "/getregisteredProfile";
        String deltaUrl = "https://" + providerUrl + "/ap/delta";
        String getAPListUrl = "https://" + providerUrl + "/ap";

        prefs = getApplicationContext().getSharedPreferences("MyPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Each key is removed here and written again below; the key "logutUrl" has this spelling
        // in both the remove and the put.
        editor.remove("logutUrl").apply();
        editor.commit();

        editor.remove("getOtpUrl").apply();
        editor.commit();

        editor.remove("verifyOtpUrl").apply();
        editor.commit();

        editor.remove("submitUserProfileUrl").apply();
        editor.commit();

        editor.remove("updateUserProfileUrl").apply();
        editor.commit();

        editor.remove("getRegisteredProfileUrl").apply();
        editor.commit();

        editor.remove("deltaUrl").apply();
        editor.commit();

        editor.remove("getAPListUrl").apply();
        editor.commit();

        editor.remove("crUrl").apply();
        editor.commit();

        editor.remove("appProviderId").apply();
        editor.commit();

        editor.remove("appProviderUrl").apply();
        editor.commit();

        editor.remove("UseCustomTabs").apply();
        editor.commit();

        editor.putString("appProviderUrl", providerUrl).apply();
        editor.commit();

        AppLog.logDebug("AppConfig", "Adding logutUrl: " + logoutUrl);
        editor.putString("logutUrl", logoutUrl).apply();
        editor.commit();

        editor.putString("getOtpUrl", getOtpUrl).apply();
        editor.commit();

        editor.putString("verifyOtpUrl", verifyOtpUrl).apply();
        editor.commit();

        editor.putString("submitUserProfileUrl", submitUserProfileUrl).apply();
        editor.commit();

        editor.putString("updateUserProfileUrl", updateUserProfileUrl).apply();
        editor.commit();

        editor.putString("getRegisteredProfileUrl", getRegisteredProfileUrl).apply();
        editor.commit();

        editor.putString("deltaUrl", deltaUrl).apply();
        editor.commit();

        editor.putString("getAPListUrl", getAPListUrl).apply();
        editor.commit();

        editor.putString("crUrl", crUrl).apply();
        editor.commit();

        editor.putString("appProviderId", appProviderId).apply();
        editor.commit();

        editor.putBoolean("UseCustomTabs", useCustomTabs).apply();
        editor.commit();

        // The values are also copied into AppConfig2's static fields, so code in this process that
        // reads them there sees the new values at once. helpUrl is set only here and is not stored
        // in preferences.
        AppConfig2.providersUrl = crUrl;
        AppConfig2.serverPath = providerUrl;
        AppConfig2.appProviderId = appProviderId;

        AppConfig2.deregisterUrl = logoutUrl;
        AppConfig2.requestOtpUrl = getOtpUrl;
        AppConfig2.verifyOtpUrl = verifyOtpUrl;
        AppConfig2.userProfileUrl = submitUserProfileUrl;
        AppConfig2.updateProfileUrl = updateUserProfileUrl;
        AppConfig2.registeredProfileUrl = getRegisteredProfileUrl;
        AppConfig2.deltaUrl = deltaUrl;
        AppConfig2.apUrl = getAPListUrl;
        AppConfig2.helpUrl = "https://" + providerUrl + "/help.html";

        AppLog.logDebug("AppConfig", "logutUrl URL: " + prefs.getString("logutUrl", "None"));
        AppLog.logDebug("AppConfig", "updateUserProfileUrl URL: " + prefs.getString("updateUserProfileUrl", "None"));

        // Only an accepted certificate is copied. It is written to a "_new" file first, so a
        // failed copy leaves the stored file in place.
        if (certSelected) {
            //Save certificate
            AppLog.logDebug("AppConfig", "Save certificate");

            try {
                String oFileName = AppConfig2.certFileName;
                InputStream in = null;

                AppLog.logDebug("AppConfig", "o/p file:" + getApplicationContext().getFilesDir().getPath() + "/" + oFileName);
                in = getContentResolver().openInputStream(certUri);
                // MODE_PRIVATE overwrites any "_new" file left by an earlier attempt.
                OutputStream out = getApplicationContext().openFileOutput(oFileName + "_new", MODE_PRIVATE);

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop; each pass writes only the
                // len bytes actually read into the 1024-byte buffer.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.flush();
                out.close();
                in.close();

                AppLog.logDebug("AppConfig", "Renaming to " + getApplicationContext().getFileStreamPath(oFileName).getAbsolutePath() + "_old");

                // The order matters: the current file is first moved to "<name>_old", then
                // "<name>_new" takes the plain name, so the previous certificate is kept beside
                // the new one.
                getApplicationContext().getFileStreamPath(oFileName).renameTo(new File(getApplicationContext().getFileStreamPath(oFileName).getAbsolutePath() + "_old"));
                getApplicationContext().getFileStreamPath(oFileName + "_new").renameTo(new File(getApplicationContext().getFileStreamPath(oFileName).getAbsolutePath()));

            } catch (FileNotFoundException e) {
                // Returning skips finish, so the user stays on this screen and can pick or save
                // again.
                AppLog.logError("AppConfig", e.getMessage());
                Toast.makeText(this, "App Provider certificate could not be saved.", Toast.LENGTH_SHORT).show();
                return;
            } catch (IOException e) {
                AppLog.logError("AppConfig", e.getMessage());
                Toast.makeText(this, "App Provider certificate could not be saved.", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Reached only when validation passed and, if a certificate was accepted, its copy
        // succeeded.
        finish();
    }
}
