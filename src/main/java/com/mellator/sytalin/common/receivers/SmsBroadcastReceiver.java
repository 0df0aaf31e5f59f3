/*
 * Turns an SMS User Consent broadcast into a callback on the listener in the public field:
 * onSuccess with the consent intent when the status code is SUCCESS, onFailure otherwise.
 * Broadcasts with another action are ignored, and so is every broadcast that arrives while no
 * listener is set.
 */
package com.mellator.sytalin.common.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Receives the SMS User Consent broadcast and hands the consent intent, which shows the SMS to
 * the user, to its listener.
 */
public class SmsBroadcastReceiver extends BroadcastReceiver {

    public SmsBroadcastReceiverListener smsBroadcastReceiverListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()) && smsBroadcastReceiverListener != null) {
            Bundle extras = intent.getExtras();
            // A missing status and any code other than SUCCESS, a timeout for one, both go to
            // onFailure.
            Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
            if (status != null && status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                smsBroadcastReceiverListener.onSuccess((Intent) extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT));
            } else {
                smsBroadcastReceiverListener.onFailure();
            }
        }
    }

    public interface SmsBroadcastReceiverListener {
        void onSuccess(Intent intent);

        void onFailure();
    }
}
