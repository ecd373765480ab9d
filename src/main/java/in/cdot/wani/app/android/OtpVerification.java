/*
 * Verifies a phone number with a one-time code, filling the code in from an SMS when the user
 * consents. onCreate reads the number and user from the intent extras, then starts the SMS consent
 * request and a 30-second countdown that reveals the resend and change-number links. The receiver
 * registered in onStart hands the system consent intent to startActivityForResult, and
 * onActivityResult pulls the code out of the returned message into otpView. skipAnyway sends the
 * number, the current code and the user to VerifyOtpTask, together with the shared progressDialog.
 */
package in.cdot.wani.app.android;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import in.aabhasjindal.otptextview.OtpTextView;
import in.cdot.wani.app.android.sangatech.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OtpVerification extends AppCompatActivity {

    OtpTextView otpView;
    String otp;
    String phoneNumber, registeredUser;
    ProgressDialog progressDialog;
    TextView headerText, changeNumberText, resendText, timerText;
    Context context = this;
    /**
     * Public and static, so this countdown can be reached from outside the activity; each onCreate
     * replaces it with a new timer.
     */
    public static CountDownTimer otpTimer;

    SmsBroadcastReceiver smsReceiver;

    /**
     * Takes the first run of six digits in the message and puts it into the code view. For "Your
     * code is 482913." it sets 482913, and from a run of seven digits it takes the first six. With
     * no match, the view is left as it was.
     */
    private void extractOtp(String message) {
        // The pattern for a 6 digit OTP.
        Pattern p = Pattern.compile("(|^)\\d{6}");
        Matcher m = p.matcher(message);
        if (m.find()) {
            otpView.setOTP(m.group(0));
        }
    }

    /**
     * A new receiver is created each time onStart runs and is unregistered in onStop, so register
     * and unregister calls stay paired.
     */
    private void registerSmsReceiver() {
        smsReceiver = new SmsBroadcastReceiver();
        smsReceiver.listener = new SmsBroadcastReceiver.SmsConsentListener() {
            @Override
            public void onConsentIntent(Intent intent) {
                if (intent == null) {
                    return;
                }
                try {
                    ComponentName componentName  = intent.resolveActivity(getPackageManager());
                    // The intent is launched only when it resolves to the Play services consent
                    // prompt activity; any other target is ignored.
                    if(componentName != null && componentName.getPackageName().equals("com.google.android.gms") &&
                            componentName.getClassName().equals("com.google.android.gms.auth.api.phone.ui.UserConsentPromptActivity")) {
                        // On API 26 and above, the URI permission grant flags are removed before
                        // launching, so the launched activity gets no URI access through these
                        // flags.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            intent.removeFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                            intent.removeFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                        }
                        // Request code 200 is the value onActivityResult checks for.
                        startActivityForResult(intent, 200);
                    }
                } catch (ActivityNotFoundException ignored) {
                }
            }

            @Override
            public void onTimeout() {
            }
        };
        IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        registerReceiver(smsReceiver, intentFilter);
    }

    private void startSmsRetriever() {
        // A null sender lets the consent request accept a message from any number.
        Task<Void> task = SmsRetriever.getClient(this).startSmsUserConsent(null);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {

            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs only for the consent request with an accepted result. The full message is shown as
        // a toast before the code is extracted.
        if (requestCode == 200 && resultCode == RESULT_OK && data != null) {
            String message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
            Toast.makeText(getApplicationContext(), message , Toast.LENGTH_LONG).show();
            extractOtp(message);
        }
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so the back key never
        // returns to an earlier screen.
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp_verification);
        progressDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Verifying Otp ....");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            phoneNumber = (String) bundle.get("PHNNUMBER");
            registeredUser = (String) bundle.get("REGISTEREDUSER");
        }

        otpView = findViewById(R.id.sixdigitotp);
        headerText = findViewById(R.id.header);
        changeNumberText = findViewById(R.id.change_num);
        resendText = findViewById(R.id.resend_sms);
        timerText = findViewById(R.id.timer);
        resendText.setVisibility(View.INVISIBLE);
        changeNumberText.setVisibility(View.INVISIBLE);

        // With no extras, phoneNumber stays null and the header reads "Verify +91 null".
        headerText.setText("Verify +91 "+phoneNumber);
        startSmsRetriever();
        otpTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Shows the whole seconds left using integer division; for example, 29500 ms shows
                // 29.
                timerText.setText("" + millisUntilFinished / 1000);
            }
            @Override
            public void onFinish() {
                timerText.setText("");
                resendText.setVisibility(View.VISIBLE);
                changeNumberText.setVisibility(View.VISIBLE);
            }
        };
        otpTimer.start();
        resendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProgressDialog progressDialog = new ProgressDialog( context, R.style.MyAlertDialogStyle);
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Resending Otp ....");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setProgress(0);
                progressDialog.setMax(100);
                // Asks GetOtpTask for a new code for the same number and user read in onCreate.
                GetOtpTask task = new GetOtpTask(context);
                task.execute(phoneNumber, registeredUser);
            }
        });
        changeNumberText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the phone number screen on top of this one; this activity is not finished.
                Intent verifyPhoneNumber = new Intent(context, VerifyPhoneNumber.class);
                context.startActivity(verifyPhoneNumber);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerSmsReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregisters the receiver that onStart registered.
        unregisterReceiver(smsReceiver);
    }

    /**
     * Sends the code currently in the view, complete or not, together with the number and user, to
     * VerifyOtpTask, which receives the progress dialog built in onCreate.
     */
    public void skipAnyway(View view) {
        otp = otpView.getOTP();
        new VerifyOtpTask(OtpVerification.this, progressDialog).execute(phoneNumber, otp, registeredUser);
    }
}
