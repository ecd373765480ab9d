package in.cdot.wani.app.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * BroadcastReceiver to wait for SMS messages. Should filter Intents on
 * SmsRetriever.SMS_RETRIEVED_ACTION.
 */
public class SmsBroadcastReceiver extends BroadcastReceiver {



    /**
     * Interface to notify client of broadcasts from the SmsRetriever API
     */

    public interface SmsConsentListener{
        /**
         * Receives the consent intent from the api; launching it lets the
         * user allow the SMS message to be read.
         */
        void onConsentIntent(Intent consentIntent);
        /**
         * Called when waiting for the SMS has timed out.
         */
        void onTimeout();
    }

    /**
     * Must be set before any broadcast arrives, because onReceive calls it without a null check.
     */
    SmsConsentListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if(SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            // Expects the intent to carry extras with a Status under EXTRA_STATUS.
            Status smsRetrieverStatus = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

            // A status other than SUCCESS or TIMEOUT is ignored, and the listener is not called.
            switch (smsRetrieverStatus.getStatusCode()) {
                case CommonStatusCodes.SUCCESS:
                    // Get consent intent
                    Intent consentIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);

                    listener.onConsentIntent(consentIntent);

                    break;
                case CommonStatusCodes.TIMEOUT:
                    // Waiting for SMS timed out

                    listener.onTimeout();
                    break;
            }
        }
    }

}
