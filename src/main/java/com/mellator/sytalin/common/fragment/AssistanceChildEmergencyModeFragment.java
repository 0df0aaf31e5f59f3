/*
 * Shows a five-second countdown with a ripple animation and then raises an emergency, either when
 * the timer runs out or when the activate button is pressed; cancel and close dismiss it instead.
 * Activating switches the layout to the activated view, hands the assistance information to the
 * host SignedInActivity and asks it to set the emergency. Whether that request succeeds or fails,
 * it then offers a call to the assistance phone number. The static sharedAssistanceInformation is
 * set in onCreateView and read later for the description and phone number, so onCreateView must
 * run before activation. Pausing or saving state dismisses the dialog.
 */
package com.mellator.sytalin.common.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.R2;
import com.mellator.sytalin.common.activities.SignedInActivity;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.AssistanceInformation;
import com.sytalin.sdk.Sytalin;
import com.skyfishjy.library.RippleBackground;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONObject;

public class AssistanceChildEmergencyModeFragment extends RootFragment {

    private AssistanceInformation assistanceInformation;
    @BindView(R2.id.ripple)
    RippleBackground ripple;
    @BindView(R2.id.activate_button)
    Button activate_button;
    @BindView(R2.id.countdown_view)
    LinearLayout countdown_view;
    @BindView(R2.id.activated_view)
    LinearLayout activated_view;
    @BindView(R2.id.counter_image)
    ImageView counter_image;
    @BindView(R2.id.cancel_button)
    Button cancel_button;
    @BindView(R2.id.nested_scroll_view)
    NestedScrollView nested_scroll_view;
    @BindView(R2.id.counter_text)
    TextView counter_text;
    @BindView(R2.id.close_section)
    RelativeLayout close_section;
    @BindView(R2.id.service_provider_activated_service_provider)
    TextView service_provider_activated_service_provider;
    @BindView(R2.id.empty_response)
    TextView empty_response;
    @BindView(R2.id.top_view)
    LinearLayout top_view;

    /**
     * Static, so every instance shares it and the most recently created view's information wins;
     * it is null until some instance reaches onCreateView.
     */
    static private AssistanceInformation sharedAssistanceInformation;
    /**
     * Shared by the cancel and activate buttons, so a tap on one within a second of a tap on the
     * other is also ignored.
     */
    private long lastClickTime = 0;
    private boolean smsEnabled = false;
    /**
     * Host window captured in onAttach so that onResume can recolor the status bar.
     */
    private Window statusBarWindow = null;

    /**
     * Runs for 5000 ms and ticks about once per second, then activates the emergency automatically
     * unless a button cancels it first.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(5000, 1000) {


        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the remainder, so the +1 shows the second currently under
            // way: 4998 ms gives 4+1 = 5, and 1200 ms gives 1+1 = 2.
            counter_text.setText(Long.toString((millisUntilFinished / 1000) + 1));
        }

        @Override
        public void onFinish() {
            ripple.stopRippleAnimation();
            Log.d("AssChildEModeFrag", "timout now Activate emergency!");
            activateEmergencyMode(getContext());
        }
    };

    /**
     * Shared end point for the timer and the activate button; both stop the countdown before
     * calling it.
     */
    public void activateEmergencyMode(final Context context){
        Log.d("AssChildEModeFrag", "activateEmergencyMode!");
        countdown_view.setVisibility(View.GONE);
        close_section.setVisibility(View.VISIBLE);
        activated_view.setVisibility(View.VISIBLE);
        top_view.setBackgroundColor(getResources().getColor(R.color.assistanceStatusBarColor));
        service_provider_activated_service_provider.setText(sharedAssistanceInformation.getDescription());

        // The cast fails unless the host activity is a SignedInActivity.
        final SignedInActivity signedInActivity = (SignedInActivity) getActivity();
        assistanceInformation.setAssistanceInformationInterface(signedInActivity);
        // Request code 101 matches the one onActivityResult checks for.
        assistanceInformation.setEmergency(context, smsEnabled, signedInActivity, 101, true )
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void aVoid) {
                        Log.d("AssChildEModeFrag", "setEmergency success");
                        // Both outcomes go on to callAssistanceNumber, so a failed request still
                        // offers the call.
                        signedInActivity.emergencyModeStart(60);
                        callAssistanceNumber();
                    }
                })
                .fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(Sytalin.Error error) {
                        Log.e("AssChildEModeFrag", "setEmergency failed with error: " + error.getMessage(getContext()));
                        callAssistanceNumber();
                    }
                });
        // The analytics event and the service configuration run right after the request is issued
        // and do not wait for its result.
        Sytalin.addAnalytics(getActivity().getApplicationContext(), "assistance.serviceprovider.pressed", new JSONObject());
        Utils.enableServiceConfiguration(context, true);
    }

    private void callAssistanceNumber(){
        // Runs from an asynchronous callback, so isAdded guards against the fragment having left
        // its activity; the dialog is only shown when a non-empty phone number exists.
        if(isAdded() && sharedAssistanceInformation != null && sharedAssistanceInformation.getPhoneNumber() != null && sharedAssistanceInformation.getPhoneNumber().length() > 0){
            assistanceCallDialog(sharedAssistanceInformation);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(requestCode == 101) {
            Log.d("AssChildEModeFrag", "Set Emergency finished with SMS now start calling if possible");

        }
    }

    /**
     * The style is only applied when full-screen mode is requested; the information and SMS flag
     * are stored in fields through the private setters.
     */
    public static AssistanceChildEmergencyModeFragment newInstance(boolean fullScreenThemMode, AssistanceInformation assistanceInformation, boolean smsEnabled) {
        AssistanceChildEmergencyModeFragment f = new AssistanceChildEmergencyModeFragment();
        if(fullScreenThemMode) {
            f.setStyle(STYLE_NORMAL, R.style.Theme_CustomThemeAssistance);
        }
        f.setAssistanceInformation(assistanceInformation);
        f.setSmsEnabled(smsEnabled);
        return f;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ripple.stopRippleAnimation();
        // Cancelling here stops onFinish from activating the emergency once the fragment is
        // detached.
        countDownTimer.cancel();
    }

    @Override
    public void onAttach(Activity context)
    {
        super.onAttach(context);
        statusBarWindow = context.getWindow();
    }

    private void setAssistanceInformation(AssistanceInformation assistanceInformation) {
        this.assistanceInformation = assistanceInformation;
    }

    private void setSmsEnabled(boolean smsEnabled) {
        this.smsEnabled = smsEnabled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_assistance_child_emergency_mode, container, false);
        ButterKnife.bind(this, v);
        activated_view.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the close area's space in the layout while the
        // countdown runs.
        close_section.setVisibility(View.INVISIBLE);
        activate_button.setText(activate_button.getText().toString().toUpperCase());
        cancel_button.setText(cancel_button.getText().toString().toUpperCase());
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long elapsedRealtime = SystemClock.elapsedRealtime();
                // Ignores a click less than 1000 ms after the previous one. For example, clicks at
                // 10,000 and 10,600 ms leave the second ignored, and because the time is still
                // updated, the next click must come after 11,600 ms.
                if (elapsedRealtime - lastClickTime > 1000) {
                    countDownTimer.cancel();
                    ripple.stopRippleAnimation();
                    Log.d("AssChildEModeFrag", "Cancel emergency! ");
                    dismiss();
                }
                lastClickTime = elapsedRealtime;
            }
        });
        activate_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long elapsedRealtime = SystemClock.elapsedRealtime();
                if (elapsedRealtime - lastClickTime > 1000) {
                    countDownTimer.cancel();
                    ripple.stopRippleAnimation();
                    Log.d("AssChildEModeFrag", "Activate emergency!");
                    activateEmergencyMode(v.getContext());
                }
                lastClickTime = elapsedRealtime;
            }
        });
        close_section.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countDownTimer.cancel();
                ripple.stopRippleAnimation();
                dismiss();
            }
        });
        // Must be set before the timer starts, because activation reads the description and phone
        // number from this static field.
        sharedAssistanceInformation = assistanceInformation;
        ripple.startRippleAnimation();
        countDownTimer.start();
        return v;
    }
    @Override
    public void onPause(){
        super.onPause();
        // Leaving the screen closes the dialog, so a countdown is never left waiting in the
        // background.
        dismiss();
    }
    @Override
    public void onResume() {
        super.onResume();
        // setStatusBarColor exists only from API 21, and the window is null until onAttach has
        // run.
        if(statusBarWindow != null && Build.VERSION.SDK_INT >= 21)
            statusBarWindow.setStatusBarColor(getResources().getColor(R.color.assistanceStatusBarColor));
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stops the ripple and timer through onDetach and then closes the dialog.
        onDetach();
        dismiss();
    }
}
