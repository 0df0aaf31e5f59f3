package com.sytalin.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the emergency ping alarms set by AssistanceInformation and BackgroundIntent, and runs
 * one more BackgroundIntent for each.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Preferences.setWakeupReason(context, "EMERGENCY");
        BackgroundIntent.enqueueWork(context, new Intent(context, BackgroundIntent.class));
    }
}
