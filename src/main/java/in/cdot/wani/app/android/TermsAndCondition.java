/*
 * Gatekeeper activity shown after the splash. It asks Play for an immediate in-app update, copies
 * the database when the stored version differs, and copies a certificate asset on first run. It
 * then routes users who are already past earlier steps onward, based on MyPrefs flags. Otherwise
 * it shows the terms URL as a clickable link. Opening the page, either from the link or from the
 * dialog in goForMobileNumberVerification, stores tncAgreed and enables the agree button. Only
 * with tncAgreed set does the agree action open VerifyPhoneNumber.
 */
package in.cdot.wani.app.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import in.cdot.wani.app.android.sangatech.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TermsAndCondition extends AppCompatActivity {

    /**
     * Loaded from the "flag" pref; 1 sends the user straight to AccessPointDiscovery in onCreate.
     */
    int flag = 0;

    /**
     * Loaded from "otpverified"; it is checked only when flag is not 1, to resume at
     * UserDetailForm with the stored phone number.
     */
    int otpVerified = 0;
    SharedPreferences prefs;
    TextView tncLink;
    Button agreeButton;
    String phoneNumber = "";
    boolean tncAgreed = false;
    String tncUrl = "https://portal.example/wani_termsncondition.html";

    private AppUpdateManager updateManager;

    /**
     * The lookup is asynchronous, and only a successful lookup reaches handleUpdateState.
     */
    private void checkForUpdate() {
        updateManager.getAppUpdateInfo().addOnSuccessListener(state -> {
            handleUpdateState(state);
        });
    }

    private void handleUpdateState(AppUpdateInfo state) {
        // && binds tighter than ||, so this reads: an update is available and the immediate type
        // is allowed, or a developer-triggered update is already in progress, in which case the
        // immediate flow is started again.
        if(state.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && state.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                || state.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            startImmediateUpdate(state);
        }
    }

    private void startImmediateUpdate(AppUpdateInfo state) {
        try {
            // Request code 124 links this flow's result to the branch in onActivityResult.
            updateManager.startUpdateFlowForResult(state, AppUpdateType.IMMEDIATE, this, 124);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK toasts the installed version name. Any other code besides a cancel toasts that
        // code and runs a fresh check, which reopens the flow if an update is still offered.
        if(requestCode == 124) {
            if(resultCode == RESULT_CANCELED) {
                Toast.makeText(getApplicationContext(), "Update cancelled by user!", Toast.LENGTH_LONG).show();
            } else if(resultCode == RESULT_OK) {
                PackageManager manager = getApplicationContext().getPackageManager();
                PackageInfo info;
                String currentVersion = "";
                try {

                    String packageName = getApplicationContext().getPackageName();
                    info = manager.getPackageInfo(packageName, 0);
                    currentVersion = info.versionName;
                    Toast.makeText(getApplicationContext(), "Successfully updated to App Version " + currentVersion, Toast.LENGTH_LONG).show();

                } catch (PackageManager.NameNotFoundException er) {
                    er.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Update Failed!" + resultCode, Toast.LENGTH_LONG).show();
                checkForUpdate();
            }
        } else {
            AppLog.logDebug("TermsAndCondition", "onActivityResult: Not update activity");
        }

    }


    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        System.setProperty("jsse.enableSNIExtension", "false");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_condition);

        updateManager = AppUpdateManagerFactory.create(getApplicationContext());

        checkForUpdate();

        prefs = getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // Missing keys default to 0 for flag and otpverified and to true for firstRun, so a fresh
        // install copies the certificate and stays on the terms screen.
        flag = prefs.getInt("flag", 0);
        otpVerified = prefs.getInt("otpverified", 0);
        boolean firstRun = prefs.getBoolean("firstRun", true);


        AppLog.logError("TermsAndCondition", "onCreate: Flag = " + flag);
        AppLog.logError("TermsAndCondition", "onCreate: OTPVERIFIED = " + otpVerified);
        AppLog.logDebug("TermsAndCondition", "onCreate: FirstRun = " + firstRun);



        // Copy the database again when the stored version differs
            int installedDbVersion = prefs.getInt("dbVersion", 1);
            int userVersion = AppConfig2.dbVersion;
            // A missing dbVersion key counts as 1, so on a fresh install the copy runs only when
            // AppConfig2.dbVersion is not 1.
            if (installedDbVersion != userVersion)
            {
                Util.copyDatabase("TermsAndCondition", this, userVersion);
            }

        // Copies the certificate asset into private app storage in 1024-byte chunks, and read
        // returns -1 at end of stream to end the loop. firstRun is cleared only after the copy
        // completes, so an exception leaves it true and the copy is tried again on the next
        // launch.
        if (firstRun) {
            AppLog.logDebug("TermsAndCondition", "Copy certificate");
            InputStream inputStream;
            try {
                inputStream = getApplicationContext().getAssets().open(AppConfig2.certFileName);
                AppLog.logDebug("TermsAndCondition", "o/p file:"+getApplicationContext().getFilesDir().getPath()+"/" + AppConfig2.certFileName);
                OutputStream outputStream = getApplicationContext().openFileOutput(AppConfig2.certFileName, Context.MODE_PRIVATE);
                int nRead = 0;
                byte[] data = new byte[1024];
                while ((nRead = inputStream.read(data)) > 0) {
                    outputStream.write(data, 0, nRead);
                }
                outputStream.flush();
                outputStream.close();
                inputStream.close();
                Util.setBooleanPref(getApplicationContext(), "firstRun", false);
            } catch (FileNotFoundException e) {
                AppLog.logError("TermsAndCondition", e.getMessage());
            } catch (IOException e) {
                AppLog.logError("TermsAndCondition", e.getMessage());
            }
        }

        // flag takes precedence over otpVerified. The next activity opens on top while this one
        // keeps running the setup below and stays in the back stack, because finish is not called.
        if (flag == 1) {
            Intent intent = new Intent(TermsAndCondition.this, AccessPointDiscovery.class);
            startActivity(intent);
        } else if (otpVerified == 1) {
            phoneNumber = prefs.getString("phonenumber","");
            // An empty stored number keeps the user on this screen even though the OTP was
            // verified.
            if(!phoneNumber.isEmpty()) {
                Intent intent = new Intent(this, UserDetailForm.class);
                intent.putExtra("PHNNUMBER", phoneNumber);
                startActivity(intent);
            }
        }

        tncLink = findViewById(R.id.tnclink);
        agreeButton = findViewById(R.id.agree_continue);

        tncLink.setText("Please read the Terms and Conditions at \n" + tncUrl);

        // This must come after setText, because linkifyTermsUrls scans the view's current text.
        // Clicking the link counts as agreement: the pref is saved and the button enabled before
        // the page opens.
        linkifyTermsUrls(tncLink, new LinkClickListener() {
            @Override
            public void onLinkClicked(String url) {
                AppLog.logDebug("TermsAndCondition","TnC Clicked");
                Util.setBooleanPref(TermsAndCondition.this,"tncAgreed",true);
                agreeButton.setEnabled(true);
                openTermsPage(TermsAndCondition.this,Uri.parse(tncUrl));
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_terms, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            // The release-info string gets the Wani standard version with ".0" appended, e.g. a
            // version of 2 shows "Wani Standard 2.0".
            case R.id.release: AlertDialog.Builder builder = new AlertDialog.Builder(TermsAndCondition.this, R.style.MyDialogTheme);
                builder.setTitle("Release Information");
                String message = getResources().getString(R.string.release_info);
                message = message + "\nWani Standard " + AppConfig2.waniStandardVersion + ".0";
                builder.setMessage(message);
                builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                builder.create().show();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    public interface LinkClickListener {
        public void onLinkClicked(String url);
    }
    /**
     * Span that passes its stored URL to a LinkClickListener. Both the URL and the listener must
     * be set before a click, because onClick calls the listener directly.
     */
    public static class TermsLinkSpan extends ClickableSpan {
        private String url;
        private LinkClickListener listener;

        public LinkClickListener getListener() {
            return listener;
        }

        public String getUrl() {
            return url;
        }

        public void setListener(LinkClickListener listener) {
            this.listener = listener;
        }

        public void setUrl(String url) {
            this.url = url;
        }


        @Override
        public void onClick(View view) {
            getListener().onLinkClicked(getUrl());
        }
    }

    public static void linkifyTermsUrls(TextView textView, LinkClickListener listener) {
        String text = textView.getText().toString();
        String regExp = "([Hh][tT][tT][pP][sS]?:\\/\\/[^ ,'\">\\]\\)]*[^\\. ,'\">\\]\\)])";
        Pattern p = Pattern.compile(regExp);
        Matcher m = p.matcher(textView.getText());

        while (m.find()) {
            int start = m.start();
            int end = m.end();

            // The loop never changes the characters, so start and end from the matcher stay valid
            // against each rebuilt SpannableString.
            SpannableString spStr = new SpannableString(textView.getText());
            TermsLinkSpan link = new TermsLinkSpan();

            link.setUrl(text.substring(start, end));
            link.setListener(listener);
            spStr.setSpan(link, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spStr);
        }

        textView.setLinksClickable(true);
        // LinkMovementMethod is what delivers taps to the ClickableSpan; without it onClick would
        // not fire.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setFocusable(false);
        textView.setLinkTextColor(Color.BLUE);

    }


    public void goForMobileNumberVerification(View view) {
        // tncAgreed is read from prefs on every call instead of from the field, so agreement saved
        // by the link counts here.
        tncAgreed = prefs.getBoolean("tncAgreed",false);
        if (tncAgreed) {
            AppLog.logDebug("TermsAndCondition", "Terms and Condition clicked");
            Intent intent = new Intent(getApplicationContext(), VerifyPhoneNumber.class);
            startActivity(intent);
        }
        else {
            AppLog.logDebug("TermsAndCondition","Terms and Condition not clicked");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Please read the Terms and Conditions to proceed further");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Ok counts as agreement and opens the page. Later only dismisses the dialog
                    // and leaves tncAgreed unchanged.
                    Util.setBooleanPref(TermsAndCondition.this,"tncAgreed",true);
                    agreeButton.setEnabled(true);
                    openTermsPage(TermsAndCondition.this,Uri.parse(tncUrl));
                }
            });
            builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            AlertDialog termsDialog = builder.create();
            termsDialog.show();
        }
    }


    public static void openTermsPage(Context context, Uri url) {
        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
        intentBuilder.setShowTitle(true);
        CustomTabsIntent customTabsIntent = intentBuilder.build();
        // This probe intent is used only to find an activity that handles browsable https VIEW
        // intents. Its package is then pinned on the custom tab.
        Intent activityIntent = new Intent().setAction(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setType("text/plain")
                .setData(Uri.fromParts("https", "", null));

        List<ResolveInfo> list = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            list = context.getPackageManager().queryIntentActivities(activityIntent, PackageManager.MATCH_DEFAULT_ONLY);
            // On API 23+ an empty default-only result is retried with MATCH_ALL, which also counts
            // handlers that are not defaults.
            if(list.size() == 0) {
                list = context.getPackageManager().queryIntentActivities(activityIntent, PackageManager.MATCH_ALL);
            }
        } else {
            list = context.getPackageManager().queryIntentActivities(activityIntent, PackageManager.MATCH_DEFAULT_ONLY);
        }

        if(list.size() > 0) {
            String packageName = list.get(0).activityInfo.packageName; //open in the first matching package
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(context, url);
            AppLog.logDebug("TermsAndCondition", "Launched TermsnConditions page in custom tabs");
        } else {
            // If no handler was found, a plain VIEW intent is started, and startActivity throws
            // ActivityNotFoundException if nothing can handle the URL.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, url);
            context.startActivity(browserIntent); //open external browser
            AppLog.logDebug("TermsAndCondition", "Launched TermsnConditions page in browser");
        }

    }

}
