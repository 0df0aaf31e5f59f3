/*
 * Offers the choice between registering a phone number by SMS or by typing it, and can let the
 * user skip the step. onCreateView reads the update flags from the arguments, inflates one of two
 * layouts, and wires every clickable view to the single optionClickListener, which branches on the
 * clicked view's id. Both registration branches pass the same two update flags on to the next
 * fragment, so the chosen screen runs in the same mode. The skip option is wired only after the
 * asynchronous registration criteria report phone info as optional.
 */
package com.mellator.sytalin.common.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.activities.SignedInActivity;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.Sytalin;
import com.sytalin.sdk.pro.SytalinPro;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class RegisterPhoneFragment extends RootFragment {
    @BindView(R.id.reg_phone_sms_btn)
    Button reg_phone_sms_btn;
    @BindView(R.id.progressBar_reg_phone_sms)
    ProgressBar progressBar_reg_phone_sms;
    @BindView(R.id.reg_phone_manual_btn)
    Button reg_phone_manual_btn;
    @BindView(R.id.progressBar_reg_phone_manual)
    ProgressBar progressBar_reg_phone_manual;
    @BindView(R.id.hero_text)
    TextView hero_text;
    @BindView(R.id.hero_text_option)
    TextView hero_text_option;

    @BindView(R.id.action_close_section)
    RelativeLayout close_section;
    @BindView(R.id.toolbar_overlay_title)
    TextView toolbar_overlay_title;

    /**
     * Without arguments these defaults stay in force; onCreateView overwrites them before any
     * listener is attached.
     */
    private boolean updateMode = false;
    private boolean updateDeviceOnly = true;

    /**
     * The boolean reads opposite to the name: true restores the idle state (progress bar hidden
     * and disabled, button visible and enabled), while false shows the progress bar in place of
     * the button. Only the two progress bar ids select a pair, and any other id returns without
     * touching a view.
     */
    private void setLoading(Boolean state, int resourceID) {
        Button btn;
        ProgressBar progressBar;
        if (state) {
            if (resourceID == R.id.progressBar_reg_phone_sms) {
                progressBar = progressBar_reg_phone_sms;
                btn = reg_phone_sms_btn;
            } else if (resourceID == R.id.progressBar_reg_phone_manual) {
                progressBar = progressBar_reg_phone_manual;
                btn = reg_phone_manual_btn;
            } else return;
            progressBar.setEnabled(false);
            progressBar.setVisibility(View.INVISIBLE);
            btn.setEnabled(true);
            btn.setVisibility(View.VISIBLE);
        } else {
            if (resourceID == R.id.progressBar_reg_phone_sms) {
                progressBar = progressBar_reg_phone_sms;
                btn = reg_phone_sms_btn;
            } else if (resourceID == R.id.progressBar_reg_phone_manual) {
                progressBar = progressBar_reg_phone_manual;
                btn = reg_phone_manual_btn;
            } else return;
            progressBar.setEnabled(true);
            progressBar.setVisibility(View.VISIBLE);
            btn.setEnabled(false);
            btn.setVisibility(View.INVISIBLE);
        }
    }

    private View.OnClickListener optionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every clickable view shares this listener, so the action is chosen by the clicked
            // view's id.
            int id = v.getId();
            if (id == R.id.reg_phone_manual_btn) {
                RegisterPhoneManualFragment frag = new RegisterPhoneManualFragment();
                // Arguments are attached only in update mode; otherwise the child gets none and
                // keeps its own defaults.
                if (updateMode) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean(getString(R.string.phonenbr_update_key), true);
                    bundle.putBoolean(getString(R.string.phonenbr_update_device_only_key), updateDeviceOnly);
                    frag.setArguments(bundle);
                }
                // end updateMode
                setLoading(false, R.id.reg_phone_manual_btn);
                // The manual screen is pushed directly, with its simple class name, through
                // pushFragmentListener.
                pushFragmentListener.onPush(RegisterPhoneManualFragment.class.getSimpleName(), frag);
                setLoading(true, R.id.reg_phone_manual_btn);
            } else if (id == R.id.reg_phone_sms_btn) {
                RegisterPhoneSMSFragment frag = new RegisterPhoneSMSFragment();
                if (updateMode) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean(getString(R.string.phonenbr_update_key), true);
                    bundle.putBoolean(getString(R.string.phonenbr_update_device_only_key), updateDeviceOnly);
                    frag.setArguments(bundle);
                }
                // end updateMode
                setLoading(false, R.id.reg_phone_sms_btn);
                // Unlike the manual branch, the SMS fragment is handed to
                // confirmRegisterPhoneSMSDialog instead of being pushed here.
                confirmRegisterPhoneSMSDialog(frag);
                setLoading(true, R.id.reg_phone_sms_btn);
            } else if (id == R.id.hero_text_option || id == R.id.action_close_section) {
                // skip
                Utils.saveBooleanToPref(getContext(), getString(R.string.skip_phone_number_key), true);
                // Next to the skip flag stored above, the saved user email is overwritten with an
                // empty string before leaving.
                Utils.saveStringToPref(getActivity().getApplicationContext(), getString(R.string.useremail_key), "");
                Intent intent = null;
                // Both branches build the same intent to SignedInActivity and differ only in the
                // signedin_action extra: 1 in update mode, 2 otherwise.
                if (updateMode) {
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
                // Finishing the hosting activity after starting SignedInActivity means Back does
                // not return to this screen.
                getActivity().finish();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no arguments, getArguments() is null and the exception is swallowed, so the
        // defaults remain. If a Bundle exists but lacks a key, getBoolean returns false, so
        // updateDeviceOnly then becomes false rather than keeping its default of true.
        try {
            updateMode = getArguments().getBoolean(getString(R.string.phonenbr_update_key));
        } catch (Exception e) {
        }
        try {
            updateDeviceOnly = getArguments().getBoolean(getString(R.string.phonenbr_update_device_only_key));
        } catch (Exception e) {
        }

        View view;
        // The update flow uses its own layout; both are expected to provide every view bound
        // below.
        if (!updateMode) {
            view = inflater.inflate(R.layout.fragment_register_phone, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_more_child_profile_child_account_update_phone, container, false);
        }

        // Binding must come after inflation and before any bound field is used, including
        // hero_text_option in the async callback below.
        ButterKnife.bind(this, view);

        // The result arrives asynchronously. hero_text_option is wired only when phone info is
        // OPTIONAL, and a failure leaves it without a listener.
        SytalinPro.getRegistrationCriteria(view.getContext())
                .done(new DoneCallback<SytalinPro.RegistrationCriteria>() {
                    @Override
                    public void onDone(SytalinPro.RegistrationCriteria criteria) {
                        if (criteria.mPhoneInfo == SytalinPro.RegistrationCriteriaValue.OPTIONAL) {
                            hero_text_option.setText(R.string.title_skip);
                            hero_text_option.setOnClickListener(optionClickListener);
                        }
                    }
                }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error error) {
                // do nothing
            }
        });

        // In update mode the close section acts as the skip action, because it shares
        // optionClickListener.
        if (!updateMode) {
            hero_text.setText(R.string.title_account_verify);
        } else {
            toolbar_overlay_title.setText(getString(R.string.title_update_phone_number));
            close_section.setOnClickListener(optionClickListener);
        }

        reg_phone_sms_btn.setOnClickListener(optionClickListener);
        reg_phone_manual_btn.setOnClickListener(optionClickListener);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
