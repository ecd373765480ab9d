/*
 * Runs the profile screen where a user enters an email and password, checks both on every
 * keystroke, and sends them with the other stored profile values through SendUserProfileTask. Both
 * text watchers call validateEmail and validatePassword, which set the boolean flags and recolour
 * the four password-rule cards. apDiscovery only reads those flags and does not validate again, so
 * the watchers must already have run. profileFlag, read from the "MyPrefs" preferences, decides
 * whether the saved values are filled in and what the back key does. focusRequested is shared by
 * both validators, so whichever field fails first takes focus.
 */
package in.cdot.wani.app.android;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import java.util.regex.Pattern;

import in.cdot.wani.app.android.sangatech.R;

public class UpdateUserProfile extends AppCompatActivity {

    EditText emailField;
    EditText passwordField;

    String username;
    String password;
    String email;
    String phoneNumber;
    String macId = "";
    String macId1 = "";
    String macId2 = "";
    String paymentInfo;

    /**
     * Starts true because an empty email is accepted, so a user who never touches the email field
     * can still submit.
     */
    private boolean emailValid = true;
    /**
     * The five flags below are written by validatePassword and read together in apDiscovery; all
     * must be true to submit.
     */
    private boolean passwordValid = false;
    private boolean lengthValid = false;
    private boolean lowerCaseValid = false;
    private boolean upperCaseValid = false;
    private boolean digitValid = false;

    int profileFlag = 0;
    boolean passwordVisible;
    TextView header;
    CardView lengthCard;
    CardView digitCard;
    CardView lowerCaseCard;
    CardView upperCaseCard;
    ImageView lengthIcon;
    ImageView digitIcon;
    ImageView lowerCaseIcon;
    ImageView upperCaseIcon;
    
    /**
     * Set the first time either validator moves focus and not cleared in this class, so focus is
     * moved at most once per activity instance.
     */
    boolean focusRequested = false;
    ProgressDialog progressDialog;
    

    /**
     * Trims the field text into the email field, then clears any old error so only the current
     * text's result is shown. Non-empty text must match the platform email pattern; empty text
     * counts as valid.
     */
    private boolean validateEmail() {
        email = emailField.getText().toString().trim();
        emailField.setError(null);

        if (!email.isEmpty()) {
            emailValid = Patterns.EMAIL_ADDRESS.matcher(email).matches();
            if (!emailValid) {
                emailField.setError("Invalid Email Address");
                if(!focusRequested) {
                	emailField.requestFocus();
                	focusRequested = true;
                }
            }
            return emailValid;
        } else {
            emailValid = true;
            return true;
        }
    }

    /**
     * Recomputes the four rule flags and the overall passwordValid from the trimmed text, and
     * paints each rule card with a colour and a tick or cross icon. When the text is empty, the
     * cards are reset to a neutral colour, and the four rule flags keep their earlier values, but
     * passwordValid stays false, and that alone blocks submission.
     */
    @SuppressLint("ResourceType")
	private boolean validatePassword() {
        passwordField.setError(null);
        String password = passwordField.getText().toString().trim();
        passwordValid = false;
        if (password.isEmpty()) {
            passwordField.setError("Please enter Password");
            lengthCard.setCardBackgroundColor(Color.parseColor("#dcdcdc"));
            digitCard.setCardBackgroundColor(Color.parseColor("#dcdcdc"));
            lowerCaseCard.setCardBackgroundColor(Color.parseColor("#dcdcdc"));
            upperCaseCard.setCardBackgroundColor(Color.parseColor("#dcdcdc"));
            lengthIcon.setBackground(getDrawable(R.drawable.ic_baseline_done_24));
            digitIcon.setBackground(getDrawable(R.drawable.ic_baseline_done_24));
            lowerCaseIcon.setBackground(getDrawable(R.drawable.ic_baseline_done_24));
            upperCaseIcon.setBackground(getDrawable(R.drawable.ic_baseline_done_24));
        } else {
            // Inclusive length range 5 to 10 on the trimmed text; for example "Abc1" has length 4,
            // so this card shows the cross.
            if (password.length() >= 5 && password.length() <= 10) {
                lengthValid = true;
                lengthCard.setCardBackgroundColor(Color.parseColor("#63E13D"));
                lengthIcon.setBackground(getDrawable(R.drawable.ic_baseline_done_24));
            } else {
                lengthValid = false;
                lengthCard.setCardBackgroundColor(Color.parseColor("#cc0000"));
                lengthIcon.setBackground(getDrawable(R.drawable.ic_close_black_24dp));
            }
            if (password.matches("(.*[0-9].*)")) {
                digitValid = true;
                digitCard.setCardBackgroundColor(Color.parseColor("#63E13D"));
                digitIcon.setBackground(getDrawable(R.drawable.ic_baseline_done_24));
            } else {
                digitValid = false;
                digitCard.setCardBackgroundColor(Color.parseColor("#cc0000"));
                digitIcon.setBackground(getDrawable(R.drawable.ic_close_black_24dp));
            }
            if (password.matches("(.*[a-z].*)")) {
                lowerCaseValid = true;
                lowerCaseCard.setCardBackgroundColor(Color.parseColor("#63E13D"));
                lowerCaseIcon.setBackground(getDrawable(R.drawable.ic_baseline_done_24));
            } else {
                lowerCaseValid = false;
                lowerCaseCard.setCardBackgroundColor(Color.parseColor("#cc0000"));
                lowerCaseIcon.setBackground(getDrawable(R.drawable.ic_close_black_24dp));
            }
            if (password.matches("(.*[A-Z].*)")) {
                upperCaseValid = true;
                upperCaseCard.setCardBackgroundColor(Color.parseColor("#63E13D"));
                upperCaseIcon.setBackground(getDrawable(R.drawable.ic_baseline_done_24));
            } else {
                upperCaseValid = false;
                upperCaseCard.setCardBackgroundColor(Color.parseColor("#cc0000"));
                upperCaseIcon.setBackground(getDrawable(R.drawable.ic_close_black_24dp));
            }

            // Stricter than the four checks together, because (?=\S+$) also rejects inner
            // whitespace: "Ab1 cd" passes length, digit, lower and upper, but fails here.
            passwordValid = Pattern.matches("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{5,10}$", password);
            if (!passwordValid)
                passwordField.setError("Password format incorrect");
        }

        // Runs after both branches, so an empty or badly formed password takes focus unless the
        // email check already took it.
        if(!passwordValid && !focusRequested) {
        	passwordField.requestFocus();
        	focusRequested = true;
        }
        return passwordValid;
    }

    /**
     * Submit action: it re-reads both fields but relies on the flags left by the last watcher
     * calls. It sends nine strings in a fixed order, with profileFlag last as text; the three
     * macId values stay empty here. Without validated internet, it shows the no-internet dialog
     * instead.
     */
    public void apDiscovery(View view) {
        password = passwordField.getText().toString().trim();
        email = emailField.getText().toString().trim();
        if (upperCaseValid && digitValid && lowerCaseValid && lengthValid && emailValid && passwordValid) {
        	if(Util.isInternetValidated(this)) {
        		SendUserProfileTask sendUserProfileTask = new SendUserProfileTask(this,progressDialog);
        		AppLog.logDebug("UpdateProfile", "Calling SendUserProfile");
        		sendUserProfileTask.execute(username, password, email, macId, macId1, macId2,paymentInfo,phoneNumber,Integer.toString(profileFlag));
        	}
        	else
        	{
        		Util.showNoInternetDialog(this);
        	}
        }
    }

    /**
     * With profileFlag 0 the activity is not finished but its task is sent to the background, so
     * this screen stays on the task; with any other flag it closes.
     */
    @Override
    public void onBackPressed() {
        if (profileFlag == 0)
            moveTaskToBack(true);
        else
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.logDebug("UpdateProfile", "Setting LayoutParams.FLAG_SECURE");
        // FLAG_SECURE keeps the window, which can show the password in plain text, out of
        // screenshots and non-secure displays.
        getWindow().setFlags(LayoutParams.FLAG_SECURE,
                LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_update_user_profile);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            phoneNumber = (String) bundle.get("PHNNUMBER");
        }
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPrefs", MODE_PRIVATE);


        // The keys "flag", "username", "passwd" and "emailid" are read before the views are bound,
        // but they are only put on screen when flag is 1.
        profileFlag = prefs.getInt("flag", 0);
        username = prefs.getString("username", "");
        password = prefs.getString("passwd", "");
        email = prefs.getString("emailid", "");

        passwordField = findViewById(R.id.passwd);
        emailField = findViewById(R.id.emailid);
        header = findViewById(R.id.header);

        //Password Complexity Flags
        lengthCard = findViewById(R.id.card1);
        digitCard = findViewById(R.id.card2);
        lowerCaseCard = findViewById(R.id.card3);
        upperCaseCard = findViewById(R.id.card4);

        lengthIcon = findViewById(R.id.lengthIcon);
        digitIcon = findViewById(R.id.digitIcon);
        lowerCaseIcon = findViewById(R.id.lowerIcon);
        upperCaseIcon = findViewById(R.id.upperIcon);

        // A tap released within the width of the right-hand drawable from the field's right edge
        // switches between masked and plain text. The left drawable is kept, the right icon is
        // swapped, and the cursor is put back where it was before the switch. Returning true uses
        // up that touch; other touches go on to normal editing.
        passwordField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                final int DRAWABLE_LEFT = 0;
                final int DRAWABLE_RIGHT = 2;

                final Drawable leftDrawable = passwordField.getCompoundDrawables()[DRAWABLE_LEFT];
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Get end bounds of right compound drawable
                    if (event.getRawX() >= (passwordField.getRight() - passwordField.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        int selection = passwordField.getSelectionEnd();
                        if (passwordVisible) {
                            //set drawable image here
                            Drawable visibleDrawable = getResources().getDrawable(R.drawable.ic_visibility_off_black_24dp);
                            passwordField.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, visibleDrawable, null);
                            //for hide password
                            passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                            passwordVisible = false;
                        } else {
                            //set drawable image here
                            Drawable hiddenDrawable = getResources().getDrawable(R.drawable.ic_visibility_black_24dp);
                            passwordField.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, hiddenDrawable, null);
                            //for show password
                            passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                            passwordVisible = true;
                        }
                        passwordField.setSelection(selection);
                        return true;
                    }
                }

                return false;
            }

        });

        // Validation runs on every text change, including text set by code, so the rule cards
        // always match the field.
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @SuppressLint("ResourceType")
			@Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                UpdateUserProfile.this.validatePassword();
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
                AppLog.logDebug("UpdateProfile", "Checking validity of email");
                UpdateUserProfile.this.validateEmail();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        progressDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        // The watchers are attached above, so setting the saved password and email here runs both
        // validators at once, and a stored valid profile can be submitted without edits.
        if(profileFlag == 1) {
            progressDialog.setMessage("Updating Userprofile Data ...");
            passwordField.setText(password);
            emailField.setText(email);
            phoneNumber = prefs.getString("phonenumber", "");
            header.setText("Hello " + username + " !");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
