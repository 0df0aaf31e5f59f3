/*
 * Drives phone-number verification: the user types or receives an SMS code, the Sytalin SDK
 * validates it, and the app then moves to SignedInActivity. Arguments read in onCreateView choose
 * the layout, whether this is a phone update (updatingPhone), and whether only the device is
 * verified (deviceOnly). onStart registers a shared SMS receiver whose consent intent is launched
 * for result, and onActivityResult copies the code into the field. A submit press runs submitCode,
 * then validateCode, then either openSignedInActivity directly or loadUserDetails and
 * saveUserDetails first; each SDK failure restores the submit button and shows the host activity's
 * error dialog.
 */
package com.mellator.sytalin.common.fragment;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.activities.RootActivity;
import com.mellator.sytalin.common.activities.SignedInActivity;
import com.mellator.sytalin.common.receivers.SmsBroadcastReceiver;
import com.mellator.sytalin.common.utils.Utils;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.sytalin.sdk.Sytalin;
import com.sytalin.sdk.pro.SytalinPro;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONObject;

public class VerifyNumberFragment extends RootFragment {
    /**
     * Static, so every instance of this fragment shares one receiver; registerSmsReceiver replaces
     * its listener each time a fragment starts, so callbacks reach the most recently started
     * fragment.
     */
    private static SmsBroadcastReceiver smsReceiver=new SmsBroadcastReceiver();

    @BindView(R.id.submit_btn)                  Button submit_btn;
    @BindView(R.id.ti_verificationcode)         TextInputLayout ti_verificationcode;
    @BindView(R.id.et_verificationcode)         EditText et_verificationcode;
    @BindView(R.id.progressBar_submit)          ProgressBar progressBar_submit;

    @BindView(R.id.hero_text_option)
    TextView hero_text_option;
    @BindView(R.id.hero_text)
    TextView hero_text;

    @BindView(R.id.toolbar_overlay_title)
    TextView toolbar_overlay_title;

    @BindView(R.id.action_close_section) RelativeLayout close_section;

    /**
     * These defaults hold when the fragment has no arguments: a plain verification, not a phone
     * update, that verifies only the device and skips the user-details update.
     */
    private boolean updatingPhone=false,deviceOnly=true;
    /**
     * Set from outside through setPendingPhoneNbr and written into the user's mobile number only
     * when it is non-empty and deviceOnly is false.
     */
    private String pendingPhoneNbr=null;

    /**
     * Asks Play services to watch for one incoming SMS and offer the user a consent prompt; a null
     * sender accepts a message from any number. Both listeners are empty, so the user is not told
     * when the request fails to start.
     */
    private void requestSmsConsent () {
        Task<Void> t=SmsRetriever.getClient(getActivity()).startSmsUserConsent(null);
        t.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
            }
        });
        t.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
            }
        });
    }

    private void registerSmsReceiver() {
        // The receiver passes back a consent intent; launching it with request code 2222 shows the
        // system prompt, and onActivityResult checks for that same code.
        smsReceiver.smsBroadcastReceiverListener=new SmsBroadcastReceiver.SmsBroadcastReceiverListener() {
            @Override
            public void onSuccess(Intent intent) {
                startActivityForResult(intent, 2222);
            }

            @Override
            public void onFailure() {
            }
        };
        IntentFilter smsIntentFilter=new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // Passing the SmsRetriever send permission means the receiver only accepts broadcasts from
        // senders that hold it. The unregister call in onStop balances this registration.
        getActivity().registerReceiver(smsReceiver,smsIntentFilter,SmsRetriever.SEND_PERMISSION,null);
    }

    /**
     * Last step of a flow that is not device-only: it saves the fetched, possibly patched details
     * and leaves for SignedInActivity only after the save succeeds.
     */
    private void saveUserDetails(SytalinPro.UserDetails userDetails) {
        SytalinPro.setUserDetails(getActivity().getApplicationContext(),userDetails).done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                openSignedInActivity();
            }
        }).fail(new FailCallback<Sytalin.Error>(){
            @Override
            public void onFail(Sytalin.Error error){
                setSubmitting(true,R.id.submit_btn);
                ((RootActivity)getActivity()).setSdkErrorDialog(error);
            }
        });
    }

    /**
     * true restores the idle state, with the submit button visible and enabled and the spinner
     * hidden; false puts the spinner in the button's place so the code cannot be sent twice. Only
     * R.id.submit_btn is handled, and any other id does nothing.
     */
    private void setSubmitting(Boolean action, int id) {
        if(action){
            if(id==R.id.submit_btn){
                progressBar_submit.setEnabled(false);
                progressBar_submit.setVisibility(View.INVISIBLE);
                submit_btn.setEnabled(true);
                submit_btn.setVisibility(View.VISIBLE);
            }
        }else {
            if(id==R.id.submit_btn){
                progressBar_submit.setEnabled(true);
                progressBar_submit.setVisibility(View.VISIBLE);
                submit_btn.setEnabled(false);
                submit_btn.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void validateCode(String code) {
        if(code!=null){
            Sytalin.validatePhoneNumberWithCode(getActivity().getApplicationContext(),code).done(new DoneCallback<Void>() {
                @Override
                public void onDone(Void result) {
                    // When the account itself is updated, the stored user details must get the new
                    // number before leaving; a device-only verification can leave at once.
                    if(!deviceOnly){
                        loadUserDetails();
                    }else{
                        openSignedInActivity();
                    }
                }
            }).fail(new FailCallback<Sytalin.Error>(){
                @Override
                public void onFail(Sytalin.Error error){
                    ((RootActivity)getActivity()).setSdkErrorDialog(error);
                    setSubmitting(true,R.id.submit_btn);
                }
            });
        }
    }

    /**
     * onClick has already swapped in the spinner when this runs, so the empty-input branch must
     * restore the button itself before returning.
     */
    private void submitCode(String code) {
        ti_verificationcode.setErrorEnabled(false);
        if(code.isEmpty() || code.length() == 0)         {
            ti_verificationcode.setErrorEnabled(true);
            ti_verificationcode.requestFocus();
            ti_verificationcode.setError(getResources().getString(R.string.invalid_verificationcode_entry));
            setSubmitting(true,R.id.submit_btn);
            return ;
        }
        validateCode(code);
    }

    /**
     * Takes the first run of digits in the message; for example, "Your code is 4821, valid 10 min"
     * gives "4821". The field is only filled, and the user still has to press submit. A message
     * with no digits leaves the field as it was.
     */
    private void extractCodeFromSms(String sms) {
        Pattern pattern=Pattern.compile("[0-9]+");
        Matcher m=pattern.matcher(sms);
        if(m.find()){
            et_verificationcode.setText(m.group(0));
        }
    }

    /**
     * Fetches the current details so that saving them back changes only the mobile number.
     */
    private void loadUserDetails() {
        SytalinPro.getUserDetails(getActivity().getApplicationContext()).done(new DoneCallback<SytalinPro.UserDetails>() {
            @Override
            public void onDone(SytalinPro.UserDetails userDetails) {
                // An empty or unset pending number saves the details with the stored number
                // unchanged.
                if(pendingPhoneNbr!=null && pendingPhoneNbr.length()>0 && !deviceOnly){
                    userDetails.mPhoneNumberMobile=pendingPhoneNbr;
                }
                saveUserDetails(userDetails);
            }
        }).fail(new FailCallback<Sytalin.Error>(){
            @Override
            public void onFail(Sytalin.Error error){
                setSubmitting(true,R.id.submit_btn);
                ((RootActivity)getActivity()).setSdkErrorDialog(error);
            }
        });

    }

    private void openSignedInActivity(){
        // Clears the saved email preference to an empty string before the user leaves the
        // verification flow.
        Utils.saveStringToPref(getActivity().getApplicationContext(),getString(R.string.useremail_key),"");
        Intent intent;
        // The signedin_action extra tells SignedInActivity which flow finished: 1 after a phone
        // update, which is also logged as an analytics event, and 2 after a plain verification.
        if(updatingPhone){
            Sytalin.addAnalytics(getActivity().getApplicationContext(),"profile.phonenumber.updated",new JSONObject());
            intent=new Intent(getActivity().getApplicationContext(), SignedInActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(getString(R.string.signedin_action),1);
        }else{
            intent=new Intent(getActivity().getApplicationContext(), SignedInActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(getString(R.string.signedin_action),2);
        }
        startActivity(intent);
        // Finishing the host activity keeps the user from navigating back into the verification
        // screens.
        getActivity().finish();
        setSubmitting(true,R.id.submit_btn);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the consent result started by the receiver is handled; a declined prompt returns a
        // different result code and leaves the field unchanged.
        if(requestCode==2222 && resultCode== getActivity().RESULT_OK && data!= null){
            String sms=data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
            extractCodeFromSms(sms);
        }
    }

    public VerifyNumberFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If getArguments() returns null, the exception is swallowed and the field keeps its
        // default. Bundle.getBoolean returns false when the key is absent.
        try{
            updatingPhone=getArguments().getBoolean(getString(R.string.phonenbr_update_key));

        }catch (Exception e){
        }
        // A bundle that lacks the device-only key therefore sets deviceOnly to false, while having
        // no bundle at all keeps it true.
        try{
            deviceOnly=getArguments().getBoolean(getString(R.string.phonenbr_update_device_only_key));
        }catch (Exception e){
        }
        // The arguments must be read before inflating because updatingPhone picks the layout, and
        // the branch below uses only the header views that belong to the chosen layout.
        View rootView=inflater.inflate((updatingPhone ? R.layout.fragment_more_child_profile_child_account_update_phone_verify_number : R.layout.fragment_verify_number), container, false);
        ButterKnife.bind(this,rootView);

        if(!updatingPhone){
            hero_text.setText(R.string.title_account_verify);
            hero_text_option.setText(R.string.title_back);

            hero_text_option.setOnClickListener(clickListener);
        }else{
            toolbar_overlay_title.setText(getString(R.string.title_update_phone_number));

            close_section.setOnClickListener(clickListener);
        }

        submit_btn.setOnClickListener(clickListener);
        et_verificationcode.setOnFocusChangeListener(focusListener);

        // Consent is requested once each time the view is created, while the receiver is
        // registered in onStart, which follows view creation.
        requestSmsConsent();
        return rootView;
    }

    private View.OnClickListener clickListener =new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if(v.getId()==R.id.submit_btn){
                setSubmitting(false,R.id.submit_btn);
                submitCode(et_verificationcode.getText().toString());
            }else if(v.getId()==R.id.action_close_section || v.getId()==R.id.hero_text_option){
                // Back or close puts the button back in its idle state before leaving.
                setSubmitting(true,R.id.submit_btn);
                getActivity().onBackPressed();
            }
        }
    };

    private View.OnFocusChangeListener focusListener =new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Any focus change, gained or lost, hides the empty-code error that submitCode sets.
            ti_verificationcode.setErrorEnabled(false);
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        registerSmsReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart; because the receiver is static, each stop must
        // unregister it from the activity it was registered with.
        getActivity().unregisterReceiver(smsReceiver);
    }

    /**
     * The value is read only in loadUserDetails, so it must be set before a submit reaches that
     * step.
     */
    public void setPendingPhoneNbr(String text) {
        pendingPhoneNbr=text;
    }
}
