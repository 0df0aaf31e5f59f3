/*
 * Waits for the user to confirm their email address before registration moves on. Tapping submit
 * resends the validation email and, if that succeeds, starts polling; onResume also starts
 * polling. A Timer calls checkEmailValidated every five seconds until attemptCount reaches
 * maxAttempts. At that point it posts enableSubmitRunnable through handler to bring the button
 * back. A successful check cancels the timer, saves a flag to skip email validation and pushes
 * RegisterPhoneFragment. onPause and onDetach cancel both the timer and any pending runnable.
 */
package com.mellator.sytalin.common.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.activities.RootActivity;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.Sytalin;
import com.sytalin.sdk.pro.SytalinPro;

import java.util.Timer;
import java.util.TimerTask;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class VerifyEmailFragment extends RootFragment {

    @BindView(R.id.hero_text)
    TextView hero_text;

    @BindView(R.id.submit_btn)
    Button submit_btn;

    @BindView(R.id.progressBar_submit)
    ProgressBar progressBar_submit;

    @BindView(R.id.hero_text_option)
    TextView hero_text_option;

    /**
     * Created in onCreateView on the main thread; the timer thread posts through it so that UI
     * changes run on that thread.
     */
    private Handler handler = null;
    private Runnable enableSubmitRunnable = new Runnable() {
        @Override
        public void run() {
            setSubmitState(true, R.id.submit_btn);
        }
    };

    private Timer pollTimer = null;
    /**
     * Counts failed check responses, not timer ticks; it is reset by startPolling and again when
     * the limit is hit.
     */
    private int attemptCount = 0;
    // Number of checks, one every 5 seconds
    private int maxAttempts = 20;

    private void resendValidationEmail() {
        Context context = getActivity().getApplicationContext();
        String userid = Utils.getStringFromPref(context, getString(R.string.useremail_key));

        // The true flag requests a resend; checkEmailValidated passes false to only check the
        // status.
        SytalinPro.resendOrCheckValidatedEmail(context, userid, true)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void result) {
                        // The response can arrive after the fragment is detached, and startPolling
                        // needs the activity.
                        if (getActivity() == null) return;
                        startPolling();
                    }
                })
                .fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(Sytalin.Error result) {
                        ((RootActivity) getActivity()).setSdkErrorDialog(result);
                    }
                });
    }

    /**
     * Swaps the submit button with its progress bar: enable shows the button and hides the bar,
     * disable does the reverse. Only R.id.submit_btn matches a case.
     */
    private void setSubmitState(Boolean enable, int ref) {

        if(enable) {
            switch (ref) {
                case R.id.submit_btn:
                    progressBar_submit.setEnabled(false);
                    progressBar_submit.setVisibility(View.INVISIBLE);
                    submit_btn.setEnabled(true);
                    submit_btn.setVisibility(View.VISIBLE);
                    break;
            }

        }else {
            switch (ref) {
                case R.id.submit_btn:
                    progressBar_submit.setEnabled(true);
                    progressBar_submit.setVisibility(View.VISIBLE);
                    submit_btn.setEnabled(false);
                    submit_btn.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }


    /**
     * The old timer is cancelled first so that two timers never poll at once; a fresh Timer is
     * created because a cancelled one cannot be scheduled again.
     */
    private void startPolling() {
        setSubmitState(false, R.id.submit_btn);
        // Cancel existing timer
        if (pollTimer != null) { pollTimer.cancel(); }
        pollTimer = new Timer();

        attemptCount = 0;
        // The first tick runs at once, then every 5000 ms. If every check fails before the next
        // tick, checks run at 0 through 95 seconds, and the tick at 100 seconds finds 20 failures
        // and stops.
        pollTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (attemptCount >= maxAttempts) {
                    pollTimer.cancel();
                    attemptCount = 0;
                    handler.post(enableSubmitRunnable);
                } else {
                    checkEmailValidated();
                }
            }
        }, 0, 5000);
    }

    private void checkEmailValidated() {
        Context context = getActivity().getApplicationContext();
        String userid = Utils.getStringFromPref(context, getString(R.string.useremail_key));

        SytalinPro.resendOrCheckValidatedEmail(context, userid, false)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void result) {
                        // Stops further checks once validation is confirmed.
                        if (pollTimer != null) {
                            pollTimer.cancel();
                        }
                        Utils.saveBooleanToPref(getActivity(), getString(R.string.skip_email_validation_key), true);
                        // RegisterPhoneFragment is handed over through the no-back-stack call, so
                        // going back does not return to this screen.
                        pushFragmentListener.onPushNoBackStack(new RegisterPhoneFragment());
                        setSubmitState(true, R.id.submit_btn);
                    }
                })
                .fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(Sytalin.Error result) {
                        // Update attempts, if we have not reached the max attempts, try again
                        attemptCount++;
                    }
                });

    }

    public VerifyEmailFragment() {
        // Required empty public constructor
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The option text under the title acts as a back button.
            if(v.getId() == R.id.hero_text_option) {
                getActivity().onBackPressed();

            }else if(v.getId() == R.id.submit_btn) {
                setSubmitState(false, R.id.submit_btn);
                resendValidationEmail();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_verify_email, container, false);
        ButterKnife.bind(this, v);

        hero_text.setText(R.string.title_account_verify);

        hero_text_option.setText(R.string.title_back);
        hero_text_option.setOnClickListener(clickListener);

        submit_btn.setOnClickListener(clickListener);

        // Handler() binds to the looper of the thread running onCreateView, which is the main
        // thread.
        handler = new Handler();

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        if (handler != null) {
            handler.removeCallbacks(enableSubmitRunnable);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling stops while paused; onResume starts it again with a fresh attempt count.
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        if (handler != null) {
            handler.removeCallbacks(enableSubmitRunnable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startPolling();
    }
}
