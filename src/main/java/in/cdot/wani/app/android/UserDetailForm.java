/*
 * Collects an optional email and a required password for the phone number passed in by the
 * launching intent, then submits the profile. Two text watchers re-run validateEmail and
 * validatePassword on every keystroke; those methods write the shared validity flags and recolour
 * the four rule cards. apDiscovery reads the flags: if any is false it re-runs both validators to
 * show errors and move focus, and otherwise it starts SendUserProfileTask and restarts
 * TimerService. The focusRequested flag, reset only in apDiscovery, keeps focus from moving to
 * more than one field per submit.
 */
package in.cdot.wani.app.android;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import in.cdot.wani.app.android.sangatech.R;

import java.util.regex.Pattern;

/**
 *  Form for collecting user's details
 *
 */

public class UserDetailForm extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Values sent by apDiscovery. The mac and payment fields come from shared preferences in
     * onCreate and are passed on unchanged.
     */
    String phoneNumber, username, email, password, macId = "", macId1 = "", macId2 = "", paymentInfo;
    /**
     * Read from the "flag" preference. 0 sends the back key to VerifyPhoneNumber and any other
     * value sends it to AccessPointDiscovery; its string form is the last task argument.
     */
    int flag = 0;
    ProgressDialog progressDialog;
    /**
     * Set once a validator moves focus to a failing field, so later failures in the same pass or
     * while typing do not steal focus. apDiscovery clears it before revalidating.
     */
    boolean focusRequested = false;
    boolean passwordVisible;
    EditText emailField, passwordField;
    TextView mobileNumberView;
    CardView lengthCard, digitCard, lowerCard, upperCard;
    ImageView lengthIcon,digitIcon,lowerIcon,upperIcon;

    /**
     * emailValid starts true because email is optional, while the password flags start false. A
     * submit before any typing therefore goes through the revalidation branch of apDiscovery.
     */
    private boolean emailValid = true,passwordValid = false, lengthValid =false, lowerValid=false,upperValid=false, digitValid=false;

    /* Checks if email id entered is of valid format or not */

    private boolean validateEmail()    {
        email =  emailField.getText().toString().trim();
        // The old error is cleared first, so a now-valid or emptied entry shows no stale message.
        emailField.setError(null);
        // An empty entry counts as valid, so email can be left blank. Only non-empty text is
        // checked against the platform email pattern.
        if (!email.isEmpty() )  {
            emailValid = android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
            if (!emailValid)    {
                emailField.setError("Invalid Email Address");
                if (!focusRequested)    {
                    emailField.requestFocus();
                    focusRequested = true;
                }
            }
        }

        else    emailValid = true;
        return emailValid;
    }

    /* Checks if password is blank and if valid format or not
     Sets the error message if password is invalid.
     If validation fails, it requests focus on the password text box and returns false.
     */

    @SuppressLint("ResourceType")
    private boolean validatePassword()    {
        String s = this.passwordField.getText().toString().trim();
        passwordField.setError(null);
        // Forced false up front, so the empty branch and any failure below return false.
        passwordValid = false;
        // On empty input the cards and icons are reset, and the four rule flags keep their
        // previous values. passwordValid alone being false is enough to block submission in
        // apDiscovery.
        if (s.isEmpty()){
            passwordField.setError("Please enter Password");
            lengthCard.setCardBackgroundColor(Color.parseColor("#dcdcdc"));
            digitCard.setCardBackgroundColor(Color.parseColor("#dcdcdc"));
            lowerCard.setCardBackgroundColor(Color.parseColor("#dcdcdc"));
            upperCard.setCardBackgroundColor(Color.parseColor("#dcdcdc"));
            lengthIcon.setBackground(getDrawable(R.drawable.ic_baseline_done_24));
            digitIcon.setBackground(getDrawable(R.drawable.ic_baseline_done_24));
            lowerIcon.setBackground(getDrawable(R.drawable.ic_baseline_done_24));
            upperIcon.setBackground(getDrawable(R.drawable.ic_baseline_done_24));
        }
        else    {
            // Each rule card is judged on its own so the user sees which rules pass. Lengths of 5
            // to 10 count: "Ab1xy" (5) passes and "Abcdefgh123" (11) fails.
            if (s.length() >= 5 && s.length() <= 10)  {
                lengthValid = true;
                lengthCard.setCardBackgroundColor(Color.parseColor("#63E13D"));
                lengthIcon.setBackground(getDrawable(R.drawable.ic_baseline_done_24));
            }
            else {
                lengthValid = false;
                lengthCard.setCardBackgroundColor(Color.parseColor("#cc0000"));
                lengthIcon.setBackground(getDrawable(R.drawable.ic_close_black_24dp));



            }

            if (s.matches("(.*[0-9].*)")) {
                digitValid = true;
                digitCard.setCardBackgroundColor(Color.parseColor("#63E13D"));
                digitIcon.setBackground(getDrawable(R.drawable.ic_baseline_done_24));
            }
          else {
                digitValid = false;
                digitCard.setCardBackgroundColor(Color.parseColor("#cc0000"));
                digitIcon.setBackground(getDrawable(R.drawable.ic_close_black_24dp));
          }      if (s.matches("(.*[a-z].*)")) {
                lowerValid = true;
                lowerCard.setCardBackgroundColor(Color.parseColor("#63E13D"));
                lowerIcon.setBackground(getDrawable(R.drawable.ic_baseline_done_24));
            }
            else {
                lowerValid = false;
                lowerCard.setCardBackgroundColor(Color.parseColor("#cc0000"));
                lowerIcon.setBackground(getDrawable(R.drawable.ic_close_black_24dp));
            }  if (s.matches("(.*[A-Z].*)")) {
                upperValid = true;
                upperCard.setCardBackgroundColor(Color.parseColor("#63E13D"));
                upperIcon.setBackground(getDrawable(R.drawable.ic_baseline_done_24));
            }
            else {
                upperValid = false;
                upperCard.setCardBackgroundColor(Color.parseColor("#cc0000"));
                upperIcon.setBackground(getDrawable(R.drawable.ic_close_black_24dp));
            }


            // The verdict comes from one combined pattern rather than from the four flags, and
            // that pattern also forbids whitespace anywhere. So "Ab1 xy" lights all four cards
            // (length 6, digit, lower, upper) yet fails here with "Password format incorrect".
            passwordValid = Pattern.matches("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{5,10}$", s);
            if(!passwordValid)
           {
               passwordField.setError("Password format incorrect");
           }


        }

        // Focus moves only for the first failing validator of a pass. validateEmail runs first in
        // apDiscovery, so an invalid email takes focus ahead of the password.
        if (!passwordValid && !focusRequested)    {

            passwordField.requestFocus();
            focusRequested = true;
        }
        return passwordValid;
    }

    /**Checks whether all user details entered are valid and, if so, calls the AsyncTask
     for sending user profile information.
     If internet is not available, it shows the corresponding dialog box.*/

    public void apDiscovery(View v)  {
        // The account name sent is the phone number, replacing the username loaded from
        // preferences.
        username = phoneNumber;
        // Email and password are re-read from the fields here, replacing the values loaded from
        // preferences in onCreate.
        email =  emailField.getText().toString().trim();
        password =  passwordField.getText().toString().trim();
        // Any false flag blocks submission. For example, a valid password with an invalid email
        // still has emailValid false from the watcher, so the form only revalidates.
        if(!lowerValid || !digitValid || ! upperValid || !lengthValid || !emailValid || !passwordValid)
        {
            // Shows the error and moves the focus to the first field that is not valid.
            focusRequested = false;
            validateEmail();
            validatePassword();
        }

        else {
            if (Util.isInternetValidated( this )) {
                // AsyncTask arguments are positional, so this order has to stay in step with what
                // SendUserProfileTask reads. progressDialog is the one built in onCreate.
                new SendUserProfileTask( this, progressDialog).execute( username, password, email, macId, macId1, macId2, paymentInfo, phoneNumber, Integer.toString( flag ));
                try {
                    // Stopping before starting restarts TimerService rather than leaving a running
                    // instance. A refused stop or start is only logged and does not undo the task
                    // already launched.
                    stopService( new Intent( this, TimerService.class ) );
                    startService( new Intent( this, TimerService.class ) );
                } catch (SecurityException | IllegalStateException e) {
                    AppLog.logError( "UserDetailForm", "Unable to stop/start TimerService" );
                }
            }

            else {
                Util.showNoInternetDialog( this);
                Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_LONG).show();
            }
        }

    }

    /** Calls the VerifyPhoneNumber activity or AccessPointDiscovery activity when "BACK" key is pressed*/
    @Override
    public void onBackPressed() {
        // Which screen opens depends on flag from preferences, not on the screen that launched
        // this one.
        startActivity(flag == 0 ? new Intent(this, VerifyPhoneNumber.class) : new Intent(this, AccessPointDiscovery.class));
    }

    /** Renders the Layout of the UserDetails Webform setting toggleable password visibility for user-provided
     password and attaching listeners and validators for password and email fields.
     Receives current data from shared preferences for pre-filling the details if already present.
     Prepares the progress dialog shown while sending the data*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_detail_form);
        // Without extras, phoneNumber stays null, and that null then flows into the mobile number
        // view and the submitted username.
        Bundle intentExtras = getIntent().getExtras();
        //extract the phonenumber from intent
        if (null != intentExtras) {
            phoneNumber = (String) intentExtras.get("PHNNUMBER");
        }
        //get saved user details from sharedpreferences if exists
        SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("MyPrefs", MODE_PRIVATE);
        // Defaults apply when a key is absent, so a first run gets flag 0 and empty strings.
        flag = sharedPrefs.getInt("flag", 0);
        username = sharedPrefs.getString("username", "");
        email= sharedPrefs.getString("emailid", "");
        macId = sharedPrefs.getString("macid", "");
        macId1 = sharedPrefs.getString("macid1", "");
        macId2 = sharedPrefs.getString("macid2", "");
        paymentInfo= sharedPrefs.getString("paymentinfo", "");
        password=sharedPrefs.getString("passwd","");

        mobileNumberView = findViewById(R.id.mobilenum);
        emailField = findViewById(R.id.emailid);
        passwordField= findViewById( R.id.passwd);
        lengthCard=findViewById(R.id.card1);
        digitCard=findViewById(R.id.card2);
        lowerCard=findViewById(R.id.card3);
        upperCard=findViewById(R.id.card4);
        lengthIcon=findViewById(R.id.lengthIcon);
        digitIcon=findViewById(R.id.digitIcon);
        lowerIcon=findViewById(R.id.lowerIcon);
        upperIcon=findViewById(R.id.upperIcon);
        /*
         * Prefill Phone Number
         */
        mobileNumberView.setText(phoneNumber);
        // Toggles password visibility when a touch ends over the right compound drawable. The hit
        // test treats the last drawable-width pixels before the field's right edge as the icon.
        passwordField.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AppLog.logInfo("UserDetailForm","Touched password field");
                Drawable drawableLeft;
                drawableLeft = passwordField.getCompoundDrawables()[0];
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // getCompoundDrawables()[2] is dereferenced, so the field must carry a right
                    // drawable or this throws.
                    if (event.getRawX() >= (passwordField.getRight() - passwordField.getCompoundDrawables()[2].getBounds().width())) {
                        // Changing the transformation method can move the caret, so the selection
                        // end is saved here and restored below.
                        int selection = passwordField.getSelectionEnd();
                        if (passwordVisible) {
                            /* set drawable image here */
                            Drawable drawableRight = getResources().getDrawable(R.drawable.ic_visibility_off_black_24dp);
                            passwordField.setCompoundDrawablesWithIntrinsicBounds( drawableLeft, null, drawableRight, null);
                            passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                            passwordVisible = false;
                        } else {
                            /* set drawable image here */
                            Drawable drawableRight = getResources().getDrawable(R.drawable.ic_visibility_black_24dp);
                            passwordField.setCompoundDrawablesWithIntrinsicBounds( drawableLeft, null, drawableRight, null);
                            passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                            passwordVisible = true;
                        }
                        passwordField.setSelection(selection);
                        // Consuming the event stops the icon tap from also being handled as a
                        // normal tap on the text.
                        return true;
                    }
                }
                return false;
            }
        });
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @SuppressLint("ResourceType")
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every change so the rule cards update while typing. Because only
                // apDiscovery resets focusRequested, a failure here can move focus at most once
                // per submit.
                validatePassword();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @SuppressLint("ResourceType")
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                AppLog.logDebug("UserDetailForm", "Checking validity of email");
                // Shows or clears the invalid-address error as the user types, and an emptied
                // field becomes valid again.
                validateEmail();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Built once here and reused for every submission in apDiscovery. setCancelable(false)
        // stops back presses and outside touches from dismissing it.
        progressDialog = new ProgressDialog(UserDetailForm.this, R.style.MyAlertDialogStyle);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Sending Userprofile Data ...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
    }


}
