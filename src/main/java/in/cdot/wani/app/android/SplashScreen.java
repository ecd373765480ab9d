/*
 * Splash activity that hides the action bar, starts a DeviceAnalyticsTask, plays the slide-up
 * animation on the logo, and after 3000 ms opens TermsAndCondition.
 */
package in.cdot.wani.app.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import in.cdot.wani.app.android.sangatech.R;

public class SplashScreen extends AppCompatActivity {
    ImageView logoView;
    Animation slideAnimation;

    @Override
    public void onBackPressed() {
        // Back moves the whole task to the background instead of finishing, so the posted 3000 ms
        // jump stays pending and still fires.
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        getSupportActionBar().hide();
        DeviceAnalyticsTask analyticsTask = new DeviceAnalyticsTask(getApplicationContext());
        analyticsTask.execute();

        logoView = findViewById(R.id.pmwanilogo);
        ImageView wani1View = findViewById(R.id.wani1);
        Animation topToMiddleAnimation = AnimationUtils.loadAnimation(this,R.anim.top_to_middle);
        slideAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        Animation fadeInAnimation = AnimationUtils.loadAnimation(this,R.anim.fade_in);
        logoView.startAnimation(slideAnimation);
        // The handler is tied to the main thread's looper, so the runnable runs on the UI thread
        // where starting an activity is allowed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashScreen.this,TermsAndCondition.class);
                startActivity(intent);
                // Finishing takes the splash off the back stack, so Back from the next screen does
                // not return here.
                finish();
            }
        }, 3000);

    }
}
