/*
 * Runs SMS-based phone verification as soon as the view is created and, on success, leaves for
 * SignedInActivity. requestSmsVerification asks the SDK to set the number by SMS, then
 * fetchValidatedPhone reads the validated number. Unless updateDeviceOnly is set, that number is
 * written into the user details through saveUserDetails before navigateToSignedIn runs. Failures
 * show the SDK error dialog through the hosting RootActivity, and a failed SMS request also pops
 * the screen.
 */
package com.mellator.sytalin.common.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.activities.RootActivity;
import com.mellator.sytalin.common.activities.SignedInActivity;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.Sytalin;
import com.sytalin.sdk.pro.SytalinPro;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONObject;

public class RegisterPhoneSMSFragment extends RootFragment {

    @BindView(R.id.progressBar_submit)
    ProgressBar progressBar_submit;
    @BindView(R.id.hero_text)
    TextView hero_text;
    @BindView(R.id.hero_text_option)
    TextView hero_text_option;

    @BindView(R.id.action_close_section)
    RelativeLayout close_section;
    @BindView(R.id.toolbar_overlay_title)
    TextView toolbar_overlay_title;

    /**
     * Without arguments both fields keep these defaults, so fetchValidatedPhone skips the user
     * details and navigates directly.
     */
    private boolean updateMode = false;
    private boolean updateDeviceOnly = true;

    /**
     * Clears the saved user email and records the "profile.phonenumber.updated" analytics event,
     * but only in update mode. It then starts SignedInActivity with signedin_action 1 in update
     * mode or 2 otherwise, and finishes the hosting activity.
     */
    private void navigateToSignedIn() {
        Utils.saveStringToPref(getActivity().getApplicationContext(), getString(R.string.useremail_key), "");
        Intent intent = null;
        if (updateMode) {
            Sytalin.addAnalytics(getActivity().getApplicationContext(), "profile.phonenumber.updated", new JSONObject());
            intent = new Intent(getActivity().getApplicationContext(), SignedInActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(getString(R.string.signedin_action), 1);
        } else {
            intent = new Intent(getActivity().getApplicationContext(), SignedInActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(getString(R.string.signedin_action), 2);
        }
        startActivity(intent);
        getActivity().finish();
        setLoading(true, R.id.submit_btn);
    }

    /**
     * Writes the details back through the SDK. Only success continues to navigateToSignedIn; a
     * failure shows the error and stays on this screen.
     */
    private void saveUserDetails(SytalinPro.UserDetails details) {
        SytalinPro.setUserDetails(getActivity().getApplicationContext(), details).done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void aVoid) {
                navigateToSignedIn();
            }
        }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error error) {
                setLoading(true, R.id.submit_btn);
                ((RootActivity) getActivity()).setSdkErrorDialog(error);
            }
        });
    }

    /**
     * Only the progress bar id is matched, and any other id returns without change. true hides and
     * disables the bar; false shows and enables it.
     */
    private void setLoading(Boolean state, int resourceID) {
        ProgressBar progressBar;
        if (state) {
            if (resourceID == R.id.progressBar_submit) {
                progressBar = progressBar_submit;
            } else return;
            progressBar.setEnabled(false);
            progressBar.setVisibility(View.INVISIBLE);
        } else {
            if (resourceID == R.id.progressBar_submit) {
                progressBar = progressBar_submit;
            } else return;
            progressBar.setEnabled(true);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void requestSmsVerification() {
        // The progress bar is shown before the SDK call and is hidden again only on failure, since
        // success ends by leaving the activity.
        setLoading(false, R.id.progressBar_submit);
        Sytalin.setPhoneNumberBySMS(getActivity().getApplicationContext(), getActivity(), 100).done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void aVoid) {
                Log.d("RegisterPhoneSMSFrag", "successful setPhoneNumberBySMS");
                fetchValidatedPhone();
            }

        }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error error) {
                ((RootActivity) getActivity()).setSdkErrorDialog(error);
                setLoading(true, R.id.progressBar_submit);
                // After a failure the screen is popped, so it does not stay open with nothing
                // pending.
                getActivity().onBackPressed();
            }
        });
    }

    private void fetchValidatedPhone() {
        // getActivity() returns null once the fragment is detached. Each nested callback repeats
        // the check because it may run after the user has left.
        if (getActivity() == null) return;
        Sytalin.getValidatedPhoneNumber(getActivity().getApplicationContext()).done(new DoneCallback<String>() {
            @Override
            public void onDone(final String validatedNumber) {
                if (getActivity() == null) return;
                // With updateDeviceOnly false, the validated number is also copied into the user
                // details before navigation; with true, the details are not touched and navigation
                // follows at once.
                if (!updateDeviceOnly) {
                    SytalinPro.getUserDetails(getActivity().getApplicationContext()).done(new DoneCallback<SytalinPro.UserDetails>() {
                        @Override
                        public void onDone(SytalinPro.UserDetails details) {
                            if (getActivity() == null) return;
                            // A null or empty validated number leaves mPhoneNumberMobile
                            // unchanged, but the details are still saved.
                            if (validatedNumber != null && validatedNumber.length() > 0 && !updateDeviceOnly) {
                                details.mPhoneNumberMobile = validatedNumber;
                            }
                            saveUserDetails(details);
                        }
                    }).fail(new FailCallback<Sytalin.Error>() {
                        @Override
                        public void onFail(Sytalin.Error error) {
                            if (getActivity() == null) return;
                            setLoading(true, R.id.submit_btn);
                            ((RootActivity) getActivity()).setSdkErrorDialog(error);
                        }
                    });
                } else {
                    navigateToSignedIn();
                }
            }

        }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error error) {
                if (getActivity() == null) return;
                setLoading(true, R.id.submit_btn);
                ((RootActivity) getActivity()).setSdkErrorDialog(error);
            }
        });
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.hero_text_option || id == R.id.action_close_section) {
                // Back and close both hide the progress bar before popping the screen.
                setLoading(true, R.id.progressBar_submit);
                getActivity().onBackPressed();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // A missing Bundle throws here and is ignored; a Bundle without the key yields false
            // from getBoolean.
            updateMode = getArguments().getBoolean(getString(R.string.phonenbr_update_key));
        } catch (Exception e) {
        }
        try {
            updateDeviceOnly = getArguments().getBoolean(getString(R.string.phonenbr_update_device_only_key));
        } catch (Exception e) {
        }

        View view;
        if (!updateMode) {
            view = inflater.inflate(R.layout.fragment_register_phone_sms, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_more_child_profile_child_account_update_phone_sms, container, false);
        }

        ButterKnife.bind(this, view);

        if (!updateMode) {
            hero_text.setText(R.string.title_account_verify);
            hero_text_option.setText(R.string.title_back);
            hero_text_option.setOnClickListener(clickListener);
        } else {
            toolbar_overlay_title.setText(getString(R.string.title_update_phone_number));
            close_section.setOnClickListener(clickListener);
        }
        // Verification starts with no user action. The views are already bound, so the progress
        // bar can be shown right away.
        requestSmsVerification();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
