/*
 * Lets the user change their account password from a form of current, new and confirmation fields.
 * A tap on submit swaps the button for a progress bar and runs local validation, which stops at
 * the first failing field, marks it with an error and restores the button. Once all three fields
 * pass, it sends the old and new passwords through the SDK. On success it records an analytics
 * event, closes itself and swaps the main content area back to the profile screen; on failure it
 * shows the SDK's error message and restores the button.
 */
package com.mellator.sytalin.common.fragment;

import android.os.Bundle;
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
import com.mellator.sytalin.common.R2;
import com.mellator.sytalin.common.utils.Utils;
import com.google.android.material.textfield.TextInputLayout;
import com.sytalin.sdk.Sytalin;
import com.sytalin.sdk.pro.SytalinPro;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONObject;

public class MoreChildProfileChildAccountUpdatePasswordFragment extends RootFragment {
	@BindView(R2.id.close_section)
	RelativeLayout close_section;
	@BindView(R2.id.ti_oldpassword)
	TextInputLayout ti_oldpassword;
	@BindView(R2.id.ti_password)
	TextInputLayout ti_password;
	@BindView(R2.id.ti_password_confirm)
	TextInputLayout ti_password_confirm;
	@BindView(R2.id.submit_btn)
	Button			   submit_btn;
	@BindView(R2.id.progressBar_submit)
	ProgressBar progressBar_submit;
	@BindView(R2.id.toolbar_overlay_title)
	TextView toolbar_overlay_title;
	@BindView(R2.id.oldpassword)
	EditText   oldpassword;
	@BindView(R2.id.password)
	EditText   password;
	@BindView(R2.id.password_confirm)
	EditText   password_confirm;

	/**
	 * Switches to the progress state before validating, so updatePassword must undo that on every
	 * early return or the button stays hidden.
	 */
	private View.OnClickListener submitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.submit_btn) {
				showSubmitProgress(false, R.id.submit_btn);
				updatePassword(oldpassword.getText().toString(), password.getText().toString(), password_confirm.getText().toString());
			}
		}
	};

	/**
	 * Any focus change, gained or lost, on any of the three inputs hides all error messages, not
	 * only the one on the touched field.
	 */
	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			ti_oldpassword.setErrorEnabled(false);
			ti_password.setErrorEnabled(false);
			ti_password_confirm.setErrorEnabled(false);
		}
	};

	/**
	 * Passing false hides and disables the button and shows the spinner, and true does the
	 * reverse; any id other than the submit button leaves the views as they are.
	 */
	private void showSubmitProgress(Boolean isInverted, int id) {
		if (isInverted == false) {
			if (id == R.id.submit_btn) {
				submit_btn.setEnabled(false);
				submit_btn.setVisibility(View.INVISIBLE);
				progressBar_submit.setEnabled(true);
				progressBar_submit.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (id == R.id.submit_btn) {
				progressBar_submit.setEnabled(false);
				progressBar_submit.setVisibility(View.INVISIBLE);
				submit_btn.setEnabled(true);
				submit_btn.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Runs three checks in order: old password present, new password present and accepted by the
	 * shared password rule, then confirmation equal to the new password.
	 */
	private void updatePassword(String oPassword, String nPassword, String cPassword) {
		// validate password
		ti_oldpassword.setErrorEnabled(false);
		ti_password.setErrorEnabled(false);
		ti_password_confirm.setErrorEnabled(false);
		if (oPassword.isEmpty() == true) {
			ti_oldpassword.setErrorEnabled(true);
			ti_oldpassword.requestFocus();
			ti_oldpassword.setError(getResources().getString(R.string.invalid_old_password));
			showSubmitProgress(true, R.id.submit_btn);
			return;
		}
		// An empty new password fails here, so the emptiness test on the next check only catches
		// an empty confirmation.
		if (nPassword.isEmpty() == true || Utils.isValidPassword(getActivity().getApplicationContext(), nPassword) == false) {
			ti_password.setErrorEnabled(true);
			ti_password.requestFocus();
			ti_password.setError(getResources().getString(R.string.invalid_password));
			showSubmitProgress(true, R.id.submit_btn);
			return;
		}
		// validate password confirm
		if (nPassword.isEmpty() == true || cPassword.isEmpty() == true || nPassword.equals(cPassword) == false) {
			// For example, a new password of abc123 with confirmation abc124 passes the earlier
			// checks but lands here.
			ti_password_confirm.setErrorEnabled(true);
			ti_password_confirm.requestFocus();
			ti_password_confirm.setError(getResources().getString(R.string.invalid_password_mismatch));
			showSubmitProgress(true, R.id.submit_btn);
			return;
		}
		// update password
		SytalinPro.setUserPassword(getActivity(), oPassword, nPassword)
				   .done(new DoneCallback<Void>() {
					   @Override
					   public void onDone(Void result) {
						   // The request may finish after the fragment has left its activity, so
						   // it stops before any activity-dependent work.
						   if (getActivity() == null) {
							   return;
						   }
						   Sytalin.addAnalytics(getActivity().getApplicationContext(), "profile.password.changed", new JSONObject());
						   dismiss();

						   // return to profile
						   FragmentTransaction ft = getActivity().getSupportFragmentManager()
																 .beginTransaction();
						   // A fresh profile screen built with false and null replaces whatever
						   // sits in the main content container.
						   ft.replace(R.id.content_mainactivty, new MoreChildProfileFragment().newInstance(false, null));
						   ft.commit();
					   }
				   })
				   .fail(new FailCallback<Sytalin.Error>() {
					   // The error dialog is shown and the button comes back, so the user can
					   // retry without reopening the form.
					   @Override
					   public void onFail(Sytalin.Error result) {
						   setErrorDialog(result.getMessage(getActivity()));
						   showSubmitProgress(true, R.id.submit_btn);
					   }
				   });
	}

	/**
	 * Builds a new styled instance; it is called on an existing object and neither reads nor
	 * changes that object.
	 */
	public MoreChildProfileChildAccountUpdatePasswordFragment newInstance() {
		MoreChildProfileChildAccountUpdatePasswordFragment instance = new MoreChildProfileChildAccountUpdatePasswordFragment();

		// styling
		instance.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_CustomTheme);
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// create view from layout
		View view = inflater.inflate(R.layout.fragment_more_child_profile_child_account_update_password, container, false);
		// Binding must come before any use of the annotated view fields, which are unset until
		// this call.
		ButterKnife.bind(this, view);
		toolbar_overlay_title.setText(getString(R.string.title_password));
		// listeners
		close_section.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// listeners
		submit_btn.setOnClickListener(submitClickListener);
		// Only the three text inputs get the error-clearing listener; the submit button does not.
		oldpassword.setOnFocusChangeListener(focusListener);
		password.setOnFocusChangeListener(focusListener);
		password_confirm.setOnFocusChangeListener(focusListener);

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
}
