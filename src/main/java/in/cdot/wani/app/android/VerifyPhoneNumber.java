/*
 * Collects a ten-digit mobile number. Once the number passes validatePhoneNumber and the
 * connection check, it starts GetOtpTask and hides the keyboard. A NetworkConnectionReceiver, kept
 * in a static field and recreated in onCreate, is registered in onResume and unregistered in
 * onPause, onStop and onDestroy. unregisterConnectionReceiver therefore has to tolerate a receiver
 * that is no longer registered.
 */
package in.cdot.wani.app.android;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import in.cdot.wani.app.android.sangatech.R;

import java.util.regex.Pattern;

/**Activity for entering the phone number to which an OTP is sent */

public class VerifyPhoneNumber extends AppCompatActivity {
    /**
     * Static, so the instance created by the latest onCreate is the one registered and
     * unregistered.
     */
    public static NetworkConnectionReceiver connectionReceiver;
    EditText phoneField, phoneInput;
    String phoneNumber;
    InputMethodManager inputMethodManager;

    /* Registers Receiver that checks for changing network connectivity status as per the Android version */

    private void registerConnectionReceiver()   {
        // Registration happens only on API level M and above. Below that nothing is registered,
        // and each later unregister call ends in the caught exception.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    }

    private boolean checkPhoneNumber() {
        return validatePhoneNumber();
    }

    /** Validates the phone number entered*/

    private boolean validatePhoneNumber() {
        // Checks run in the order empty, length, pattern, and the first failure sets the error and
        // clears phoneNumber. For example, "9876543210" passes; "5123456789" has ten digits but
        // fails the pattern, whose first digit must be 6 to 9; and "98765 43210" is 11 characters
        // after trimming, so it fails the length check.
        String number = phoneField.getText().toString().trim();
        if (number.isEmpty()) {
            // phoneInput and phoneField are both looked up by R.id.phn_number, so the error
            // appears on the field the user types in.
            phoneInput.setError("Mobile number is required");
            phoneNumber = "";
            return false;
        }

        if (number.length() != 10) {
            phoneInput.setError("Mobile number must be of 10 digits");
            phoneNumber = "";
            return false;
        }

        boolean checkValidPhoneFormat = Pattern.matches("[6-9][0-9]{9}", number);
        if (!checkValidPhoneFormat) {
            phoneInput.setError("Enter a valid mobile number");
            phoneNumber = "";
            return false;
        }

        return true;
    }

    /** Unregisters the Receiver that keeps track of Network Connectivity status*/

    protected void unregisterConnectionReceiver() {
        try {
            // Called from three lifecycle methods, so after a pause the second and third calls
            // find the receiver already removed, and the IllegalArgumentException is swallowed.
            unregisterReceiver(connectionReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
/* Creates activity layout, creates the connectivity receiver (registered in onResume) and attaches a watcher to the phone number field.*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_sign_up);
        connectionReceiver = new NetworkConnectionReceiver();
        inputMethodManager = (InputMethodManager)getSystemService( INPUT_METHOD_SERVICE);
        phoneField = findViewById(R.id.phn_number);
        phoneInput = findViewById(R.id.phn_number);
        phoneField.addTextChangedListener(new MobileNumberWatcher(phoneField));

    }

    /** Unregisters the connectivity receiver when activity is destroyed*/

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterConnectionReceiver();
    }

    /** Unregisters the connectivity receiver when activity is paused*/

    @Override
    protected void onPause() {
        super.onPause();
        unregisterConnectionReceiver();
   }  /** Registers the connectivity receiver when activity is resumed*/

    @Override
    protected void onResume() {
        super.onResume();
        registerConnectionReceiver();
    }/*Unregisters the connectivity receiver when activity is stopped*/

    @Override
    protected void onStop() {
        super.onStop();
        unregisterConnectionReceiver();
    }

    /*
     *  Method called when user submits phone number for OTP.
     *  Checks whether phone number is valid and internet connection is present or not.
     *  Calls the AsyncTask for generating OTP so that it can be received by user and hides the on-screen keyboard.
     *  If internet is not available, it shows the corresponding dialog box.
     */
    public void otpVerification(View view) {
        // phoneNumber is set before validation, so a passing number is kept for GetOtpTask while
        // validatePhoneNumber clears a failing one.
        phoneNumber = phoneField.getText().toString().trim();
        System.out.println("*** phnNumber = " + phoneNumber);
        boolean phoneNumberResult = checkPhoneNumber();
        System.out.println("*** submitPhnnumber result = " + phoneNumberResult);
        if (phoneNumberResult) {
            if (Util.isInternetValidated(this)) {
                // The task receives the number and the literal "0" as positional arguments. The
                // keyboard is hidden only once the task has been started.
                new GetOtpTask(this).execute(phoneNumber, "0");
                inputMethodManager.hideSoftInputFromWindow(phoneField.getWindowToken(), 0);
            } else {
                Util.showNoInternetDialog( this);
            }
        }
    }

    private class MobileNumberWatcher implements TextWatcher {

        private View view;

        private MobileNumberWatcher(View view) {
            this.view = view;
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {

                case R.id.phn_number:
                    break;
            }
        }
    }


}
