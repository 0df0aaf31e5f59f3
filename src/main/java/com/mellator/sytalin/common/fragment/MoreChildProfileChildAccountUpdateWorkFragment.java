/*
 * Edits the work fields of a user profile, namely job title, group name, department and line
 * manager, starting from a details object supplied through setParams. The view shows only the
 * fields the details mark as visible and fills them with the stored values. Submit writes all four
 * input values back into that same details object and sends it through the SDK, with no local
 * validation. On success it records an analytics event, closes itself and swaps the main content
 * area back to the profile screen; on failure it shows the SDK's error and restores the submit
 * button.
 */
package com.mellator.sytalin.common.fragment;

import android.content.Context;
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
import com.google.android.material.textfield.TextInputLayout;
import com.sytalin.sdk.Sytalin;
import com.sytalin.sdk.pro.SytalinPro;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONObject;

public class MoreChildProfileChildAccountUpdateWorkFragment extends RootFragment {
	@BindView(R2.id.close_section)
	RelativeLayout close_section;
	@BindView(R2.id.ti_jobtitle)
	TextInputLayout ti_jobtitle;
	@BindView(R2.id.ti_groupname)
	TextInputLayout ti_groupname;
	@BindView(R2.id.ti_department)
	TextInputLayout ti_department;
	@BindView(R2.id.ti_linemanager)
	TextInputLayout ti_linemanager;
	@BindView(R2.id.submit_btn)
	Button			   submit_btn;
	@BindView(R2.id.progressBar_submit)
	ProgressBar progressBar_submit;
	@BindView(R2.id.toolbar_overlay_title)
	TextView toolbar_overlay_title;
	@BindView(R2.id.jobtitle)
	EditText   jobtitle;
	@BindView(R2.id.groupname)
	EditText   groupname;
	@BindView(R2.id.department)
	EditText   department;
	@BindView(R2.id.linemanager)
	EditText   linemanager;

	/**
	 * Must be set through setParams before the view is created, since onCreateView and the submit
	 * path read it without a null check.
	 */
	private SytalinPro.UserDetails userDetails;

	/**
	 * Shows the progress state first; only the fail callback or a dismissal ends it, as no
	 * validation can return early.
	 */
	private View.OnClickListener submitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.submit_btn) {
				showSubmitProgress(false, R.id.submit_btn);
				updateWorkDetails(jobtitle.getText().toString(), groupname.getText().toString(), department.getText().toString(), linemanager.getText().toString());
			}
		}
	};

	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			ti_jobtitle.setErrorEnabled(false);
			ti_groupname.setErrorEnabled(false);
			ti_department.setErrorEnabled(false);
			ti_linemanager.setErrorEnabled(false);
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
	 * Writes straight into the stored details object, so the new values remain there even when the
	 * SDK call fails, and a retry sends them again.
	 */
	private void updateWorkDetails(String mJobTitle, String mGroupName, String mDepartment, String mLineManager) {
		// clear errors
		ti_jobtitle.setErrorEnabled(false);
		ti_groupname.setErrorEnabled(false);
		ti_department.setErrorEnabled(false);
		ti_linemanager.setErrorEnabled(false);
		// update details
		userDetails.mJobTitle = mJobTitle;
		userDetails.mGroupName = mGroupName;
		userDetails.mDepartment = mDepartment;
		userDetails.mLineManager = mLineManager;
		// Captured before the request so the analytics call can still reach a context if the
		// fragment has been detached by the time it completes.
		final Context appContext = getActivity().getApplicationContext();
		SytalinPro.setUserDetails(getActivity(), userDetails)
				   .done(new DoneCallback<Void>() {
					   @Override
					   public void onDone(Void result) {
						   // Logged before the activity check, so a successful change is recorded
						   // even when no screen change can follow.
						   Sytalin.addAnalytics(appContext, "profile.info.changed", new JSONObject());
						   if (getActivity() == null) {
							   return;
						   }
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
					   @Override
					   public void onFail(Sytalin.Error result) {
						   // The error dialog is shown and the button comes back, so the user can
						   // edit and resubmit.
						   setErrorDialog(result.getMessage(getActivity()));
						   showSubmitProgress(true, R.id.submit_btn);
					   }
				   });
	}

	/**
	 * The returned instance holds the given details by reference, so the edits made later land in
	 * the caller's object.
	 */
	public MoreChildProfileChildAccountUpdateWorkFragment newInstance(SytalinPro.UserDetails userDetails) {
		MoreChildProfileChildAccountUpdateWorkFragment instance = new MoreChildProfileChildAccountUpdateWorkFragment();

		instance.setParams(userDetails);

		// styling
		instance.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_CustomTheme);
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// create view from layout
		View view = inflater.inflate(R.layout.fragment_more_child_profile_child_account_update_work, container, false);
		// Binding must come before any use of the annotated view fields, which are unset until
		// this call.
		ButterKnife.bind(this, view);
		// populate details
		if (userDetails.mJobTitleVisible == false) {
			// A hidden field keeps its filled-in text, and submit still sends that text back.
			ti_jobtitle.setVisibility(View.GONE);
		}
		if (userDetails.mGroupNameVisible == false) {
			ti_groupname.setVisibility(View.GONE);
		}
		if (userDetails.mDepartmentVisible == false) {
			ti_department.setVisibility(View.GONE);
		}
		if (userDetails.mLineManagerVisible == false) {
			ti_linemanager.setVisibility(View.GONE);
		}
		// Filling every input, hidden ones included, means unchanged fields go back to the SDK
		// with their stored values.
		jobtitle.setText(userDetails.mJobTitle);
		groupname.setText(userDetails.mGroupName);
		department.setText(userDetails.mDepartment);
		linemanager.setText(userDetails.mLineManager);
		toolbar_overlay_title.setText(getString(R.string.profile_work));
		// listeners
		close_section.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// listeners
		submit_btn.setOnClickListener(submitClickListener);
		jobtitle.setOnFocusChangeListener(focusListener);
		groupname.setOnFocusChangeListener(focusListener);
		department.setOnFocusChangeListener(focusListener);
		linemanager.setOnFocusChangeListener(focusListener);

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Stores the reference as is, without a copy; it must run before onCreateView, and newInstance
	 * calls it for that.
	 */
	public void setParams(SytalinPro.UserDetails userDetails) {
		this.userDetails = userDetails;
	}
}
