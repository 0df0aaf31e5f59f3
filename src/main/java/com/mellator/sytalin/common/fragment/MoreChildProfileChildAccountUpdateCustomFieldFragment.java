/*
 * Shows one custom user field in an editable dialog and saves the new value back into the user's
 * details. A caller builds it with newInstance, which stores the user details and a JSON object
 * whose first key is the field name and whose value holds "value" and "type". onCreateView reads
 * these to fill the screen, and only the "text" type gets a visible submit button. Submit swaps
 * the button for a progress bar and calls saveCustomField, which writes the value into the
 * matching custom field entry and sends the details through SytalinPro.setUserDetails. Success
 * records an analytics event, closes the dialog and shows a fresh profile screen; failure shows
 * the error and restores the button.
 */
package com.mellator.sytalin.common.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.google.android.material.textfield.TextInputLayout;
import com.sytalin.sdk.Sytalin;
import com.sytalin.sdk.pro.SytalinPro;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreChildProfileChildAccountUpdateCustomFieldFragment extends RootFragment {
    /**
     * Set only through setParams and read without a null check, so setParams (via newInstance)
     * must run before the view is created.
     */
    private SytalinPro.UserDetails userDetails = null;
    /**
     * One field keyed by its name, e.g. {"Team": {"value": "Blue", "type": "text"}}; only the
     * first key returned by keys() is used.
     */
    private JSONObject customFieldJson = null;

    @BindView(R.id.customfield) EditText customfield;
    @BindView(R.id.ti_customfield) TextInputLayout ti_customfield;
    @BindView(R.id.toolbar_overlay_title) TextView toolbar_overlay_title;
    @BindView(R.id.close_section) RelativeLayout close_section;
    @BindView(R.id.submit_btn) Button submit_btn;
    @BindView(R.id.progressBar_submit) ProgressBar progressBar_submit;

    private View.OnClickListener submitClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.submit_btn) {
                // Passing false marks a submit in progress: the button is hidden and disabled and
                // the progress bar shown until a fail callback passes true.
                setSubmitting(false, R.id.submit_btn);
                saveCustomField(customfield.getText().toString());
            }
        }
    };

    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
            // Clears any error on the field whenever it gains or loses focus.
            ti_customfield.setErrorEnabled(false);
        }
    };

    /**
     * Only acts when mID is the submit button; any other id changes nothing.
     */
    private void setSubmitting(Boolean mIsSubmitting, int mID) {
        if(mIsSubmitting) {
            if(mID == R.id.submit_btn) {
                progressBar_submit.setEnabled(false);
                progressBar_submit.setVisibility(View.INVISIBLE);
                submit_btn.setEnabled(true);
                submit_btn.setVisibility(View.VISIBLE);
            }
        } else {
            if(mID == R.id.submit_btn) {
                progressBar_submit.setEnabled(true);
                progressBar_submit.setVisibility(View.VISIBLE);
                submit_btn.setEnabled(false);
                submit_btn.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void saveCustomField(String value){
        ti_customfield.setErrorEnabled(false);
        // Name of the edited field, used to find its entry in the user's custom field array.
        String jsonKeyName = customFieldJson.keys().next();

        // With no custom field array nothing changes locally, but the details are still sent
        // below.
        if(userDetails.mCustomUserFields != null){
            try {
                for(int i = 0; i < userDetails.mCustomUserFields.length(); i++){
                    // Each array entry is matched by its first key only, and every entry with that
                    // key is replaced.
                    String keyString = userDetails.mCustomUserFields.getJSONObject(i).keys().next();
                    if(keyString.equals(jsonKeyName)){
                        JSONObject jsonCustomField = customFieldJson.getJSONObject(keyString);
                        // Changes the inner object in place, so customFieldJson itself now carries
                        // the new value.
                        jsonCustomField.put("value", value);
                        customFieldJson.put(keyString, jsonCustomField);
                        // The whole customFieldJson, e.g. {"Team": {"value": "Red", "type":
                        // "text"}}, replaces entry i of the array.
                        userDetails.mCustomUserFields.put(i, customFieldJson);
                    }
                }
            } catch (JSONException e) {
                // A JSON error while matching is only logged; the save below still runs with
                // whatever was updated before it.
                Log.e("UpdateCustomFieldFrag", e.getMessage() + "\n" + Log.getStackTraceString(e));
            }
        }

        // Sends the full user details, not just this field; the promise settles through done or
        // fail.
        SytalinPro.setUserDetails(getActivity(), userDetails)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void val) {
                        Sytalin.addAnalytics(getActivity().getApplicationContext(), "profile.info.changed", new JSONObject());

                        dismiss();

                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        // Swaps the main content area for a new profile screen so it shows the
                        // saved data.
                        transaction.replace(R.id.content_mainactivty, new MoreChildProfileFragment().newInstance(false, null));
                        transaction.commit();
                    }
                }).fail(new FailCallback<Sytalin.Error>() {
            @Override
            public void onFail(Sytalin.Error result) {
                setErrorDialog(result.getMessage(getActivity()));
                // Brings the submit button back so the user can try again.
                setSubmitting(true, R.id.submit_btn);
            }
        });
    }

    /**
     * Called on an existing instance but returns a new one; the receiver is left unchanged.
     */
    public MoreChildProfileChildAccountUpdateCustomFieldFragment newInstance(SytalinPro.UserDetails details, JSONObject mCustomFieldJson) {
        MoreChildProfileChildAccountUpdateCustomFieldFragment myFragment = new MoreChildProfileChildAccountUpdateCustomFieldFragment();
        myFragment.setParams(details, mCustomFieldJson);
        myFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_CustomTheme);
        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance has no user details or field, since only setParams sets them, so it
        // closes itself.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more_child_profile_child_account_update_customfield, container, false);
        ButterKnife.bind(this, view);

        // Requires customFieldJson to have at least one key, since keys().next() throws on an
        // empty object.
        String customFieldTitle = customFieldJson.keys().next();
        String customFieldValue = "";
        String customFieldType = "";

        // A missing "value" or "type" is only logged; an empty type then falls to the default case
        // below.
        try {
            JSONObject jsonCustomField = customFieldJson.getJSONObject(customFieldTitle);
            customFieldValue = jsonCustomField.getString("value");
            customFieldType = jsonCustomField.getString("type");
        } catch (JSONException e) {
            Log.e("UpdateCustomFieldFrag", e.getMessage() + "\n" + Log.getStackTraceString(e));
        }

        close_section.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        // Only "text" fields get their value and title filled and can be submitted; any other type
        // shows the dialog with the button gone.
        switch (customFieldType) {
            case "text":
                // Trimmed for display, so submitting unchanged text stores the trimmed form, e.g.
                // " Blue " is saved as "Blue".
                customfield.setText(customFieldValue.trim());
                toolbar_overlay_title.setText(customFieldTitle);
                submit_btn.setVisibility(View.VISIBLE);
                break;
            default:
                submit_btn.setVisibility(View.GONE);
                break;
        }

        submit_btn.setOnClickListener(submitClickListener);
        customfield.setOnFocusChangeListener(focusChangeListener);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Must run before the view is created; newInstance calls it on the new instance.
     */
    public void setParams(SytalinPro.UserDetails details, JSONObject mCustomFieldJson) {
        userDetails = details;
        customFieldJson = mCustomFieldJson;
    }

}
