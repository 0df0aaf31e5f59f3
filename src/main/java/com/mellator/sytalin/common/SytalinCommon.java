/*
 * Application subclass that registers itself as a process-wide lifecycle observer. ON_START and
 * ON_STOP then fire when the whole app enters or leaves the foreground, not once per activity, and
 * each sends an "app_open" or "app_paused" analytics event with an empty JSON payload.
 */
package com.mellator.sytalin.common;

import android.app.Application;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.sytalin.sdk.Sytalin;

import org.json.JSONObject;

public class SytalinCommon extends Application implements LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        Log.d("SytalinCommon", "onAppBackgrounded");
        Sytalin.addAnalytics(getApplicationContext(), "app_paused", new JSONObject());
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        Log.d("SytalinCommon", "onAppForegrounded");
        Sytalin.addAnalytics(getApplicationContext(), "app_open", new JSONObject());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This registration is what makes the annotated methods fire; without it no foreground or
        // background events are sent.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }
}
