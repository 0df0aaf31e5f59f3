/*
 * Base dialog fragment whose subclasses share helpers that build confirmation, error, info and
 * progress dialogs, plus the account and settings actions behind some of them. Each alert helper
 * makes a fresh AlertDialog.Builder, stores the built dialog in the shared alertDialog field and
 * shows it at once, so that field holds the most recently created alert; progressDialog is handled
 * the same way. Lifecycle callbacks cancel what those two fields hold: onPause cancels the
 * progress dialog, onDetach cancels both. Logout and SMS sending go through Sytalin promises,
 * whose done and fail callbacks dismiss the confirming dialog, and fail also opens an error
 * dialog.
 */
package com.mellator.sytalin.common.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.interfaces.PushFragmentListener;
import com.mellator.sytalin.common.utils.Utils;
import com.sytalin.sdk.AssistanceInformation;
import com.sytalin.sdk.Language;
import com.sytalin.sdk.Sytalin;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONException;
import org.json.JSONObject;

public class RootFragment extends DialogFragment
{
	/**
	 * Set in onAttach from the host activity; stays null when the activity does not implement
	 * PushFragmentListener, since the failed cast is caught there.
	 */
	PushFragmentListener pushFragmentListener;
	/**
	 * Optional callback that onDismiss forwards to; set through setOnDismissListener.
	 */
	private DialogInterface.OnDismissListener dismissListener = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Holds only the latest alert built by any helper below; each helper overwrites it, so
	 * onDetach cancels only that one.
	 */
	private AlertDialog alertDialog = null;
	private AlertDialog.Builder alertDialogBuilder = null;
	
	/**
	 * Asks before dialing the assistance number, which is shown as the message; with cancelable
	 * off, back or an outside touch cannot close it, only its two buttons can.
	 */
	public void assistanceCallDialog(final AssistanceInformation assistance)
	{
		alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogAssistanceStyle);
		
		alertDialogBuilder.setTitle(getString(R.string.calldialog_title));
		alertDialogBuilder.setMessage(assistance.getPhoneNumber());

		alertDialogBuilder.setCancelable(false);

		alertDialogBuilder.setPositiveButton(
			getString(R.string.prompt_call_yes),
			new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					// Dialing is left to AssistanceInformation, given the fragment's context.
					assistance.call(RootFragment.this.getContext());
				}
		});
		
		alertDialogBuilder.setNegativeButton(
			getString(R.string.prompt_call_cancel),
			new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();

					// Opens a new info dialog, which replaces alertDialog with itself.
					RootFragment.this.setInfoDialog(getString(R.string.calldialog_title), getString(R.string.calldialog_cancelled_call));
				}
		});
		
		alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}
	
	/**
	 * Confirms the SMS registration step; on OK the given fragment goes to the host activity,
	 * keyed by its class's simple name.
	 */
	public void confirmRegisterPhoneSMSDialog(final RegisterPhoneSMSFragment fragment)
	{
		alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
		
		alertDialogBuilder.setTitle(getString(R.string.action_reg_phone_number_via_sms));
		alertDialogBuilder.setMessage(R.string.action_reg_phone_number_via_sms_explained);

		alertDialogBuilder.setCancelable(false);

		alertDialogBuilder.setPositiveButton(
			getString(R.string.ok),
			new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					RootFragment.this.pushFragmentListener.onPush(RegisterPhoneSMSFragment.class.getSimpleName(), fragment);
				}
		});
		
		alertDialogBuilder.setNegativeButton(
			getString(R.string.cancel),
			new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
		});

		alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}
	
	/**
	 * Passing true creates and shows a new non-cancelable progress dialog each time and replaces
	 * the reference; false cancels only the last one created, and does nothing if none was ever
	 * shown.
	 */
	void showProgressDialog(boolean shown)
	{
		if (shown)
		{
			progressDialog = new ProgressDialog(getActivity(), R.style.AppCompatAlertDialogStyle);

			progressDialog.setMessage(getString(R.string.prompt_wait));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		else
		{
			if (progressDialog != null)
			{
				progressDialog.cancel();
			}
		}
	}

	/**
	 * Returns a one-element array holding the region saved in preferences; when no region is
	 * stored, the element stays null and the array still has length one.
	 */
	public String[] getSelectedRegion()
	{
		String regionCodes[] = new String[1];

		final String region = Utils.getStringFromPref(getActivity(), getString(R.string.selectedregion_key));

		if (region != null)
		{
			regionCodes[0] = region;
		}

		return (regionCodes);
	}
	
	/**
	 * Confirms a language change made in the given chooser fragment, which may be null; Yes logs
	 * an analytics event and swaps the main content for settings built with the new language,
	 * while No just closes both dialogs.
	 */
	public void languageDialog(final ChooseLanguageFragment fragment, final Language language)
	{
		alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
		
		alertDialogBuilder.setTitle(getString(R.string.languagedialog_title));
		alertDialogBuilder.setMessage(R.string.prompt_change_language);

		alertDialogBuilder.setCancelable(false);

		alertDialogBuilder.setPositiveButton(
			getString(R.string.prompt_language_confirm_yes),
			new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					// add analytics
					JSONObject jsonData = new JSONObject();

					try
					{
						jsonData.put("language", language.getCode());
					}
					catch (JSONException | IllegalArgumentException e)
					{
						Log.e("RootFragment", e.getMessage() + "\n" + Log.getStackTraceString(e));
					}

					Sytalin.addAnalytics(getActivity().getApplicationContext(), "settings.contenttranslation.changed", jsonData);

					if (fragment != null) {
						fragment.dismiss();
					}

					// The main content container is replaced, not added to, so the settings screen
					// takes the place of whatever fragment was there.
					FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
					FragmentTransaction transaction = fragmentManager.beginTransaction();

					transaction.replace(R.id.content_mainactivty, new MoreChildSettingsFragment().newInstance(true,null, language));

					transaction.commit();
				}
		});
		
		alertDialogBuilder.setNegativeButton(
			getString(R.string.prompt_language_confirm_no),
			new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();

					if (fragment != null)
					{
						fragment.dismiss();
					}
				}
		});
		
		alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}
	
	public void logoutDialog()
	{
		alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
		
		alertDialogBuilder.setTitle(getString(R.string.logoutdialog_title));
		alertDialogBuilder.setMessage(R.string.prompt_logout);

		alertDialogBuilder.setCancelable(false);

		alertDialogBuilder.setPositiveButton(
			getString(R.string.prompt_logout_confirm_yes),
			new DialogInterface.OnClickListener() {

				public void onClick(final DialogInterface dialog, int id) {
					// Unregistering is asynchronous; the confirming dialog stays open until done
					// or fail runs.
					Sytalin.unregister(getActivity())
						.done(new DoneCallback<Void>() {
						@Override
						public void onDone(Void result) {
							onUnregisterSuccess(result);
						}

						public void onUnregisterSuccess(Void value) {
							Log.d("RootFragment", "successful unregister");
							
							// On success, stored preferences are cleared and the app is started
							// again from its own launch intent.
							Utils.clearPrefs(getActivity());

							Context context =  getContext().getApplicationContext();
							PackageManager pm = context.getPackageManager();
							Intent mStartActivity = pm.getLaunchIntentForPackage(getContext().getApplicationInfo().packageName);
							// setFlags first replaces any flags the launch intent carried; the
							// added NEW_TASK and CLEAR_TASK start a fresh task with the old
							// activities removed.
							mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// The current activity is finished before the restart is requested
							// through this fragment.
							getActivity().finish();
							startActivity(mStartActivity);
							
							dialog.dismiss();
						}
					})
					.fail(new FailCallback<Sytalin.Error>() {
						@Override
						public void onFail(Sytalin.Error result) {
							onUnregisterFailure(result);
						}
						
						public void onUnregisterFailure(Sytalin.Error error) {
							Log.e("RootFragment", "unregister: " + error.getMessage(getActivity()));

							// The error text goes into a new error dialog before the confirming
							// one is dismissed.
							RootFragment.this.setErrorDialog(error.getMessage(getActivity()));
							
							dialog.dismiss();
						}
					});
				}
		});
		
		alertDialogBuilder.setNegativeButton(
			getString(R.string.prompt_logout_confirm_no),
			new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
		});
		
		alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	@Override
	public void onAttach(@NonNull Activity activity)
	{
		// A host that is not a PushFragmentListener makes the cast throw ClassCastException, which
		// is ignored below.
		super.onAttach(activity);

		try
		{
			pushFragmentListener = (PushFragmentListener) activity;
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		// Cancelling here keeps dialogs built with the activity as context from staying up once
		// the fragment has left it.
		if (progressDialog != null)
		{
			progressDialog.cancel();
		}

		if (alertDialog != null)
		{
			alertDialog.cancel();
		}
	}

	@Override
	public void onDismiss(@NonNull DialogInterface dialog)
	{
		super.onDismiss(dialog);

		// Reacts only to this fragment's own dialog closing, not to the alert dialogs built by the
		// helpers.
		if (dismissListener != null)
		{
			dismissListener.onDismiss(dialog);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The toolbar's home item is treated as a back press on the host activity.
		if (item.getItemId() == android.R.id.home)
		{
			getActivity().onBackPressed();
			return(true);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Only the progress dialog is cancelled on pause; alert dialogs stay open until onDetach.
		if (progressDialog != null)
		{
			progressDialog.cancel();
		}
	}
	
	/**
	 * Asks before sending the position by SMS; as with logout, the confirming dialog closes only
	 * when the Sytalin call settles.
	 */
	public void sendPositionBySMSDialog()
	{
		alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

		alertDialogBuilder.setTitle(getString(R.string.smsdialog_title));
		alertDialogBuilder.setMessage(R.string.prompt_sms);

		alertDialogBuilder.setCancelable(false);

		alertDialogBuilder.setPositiveButton(
			getString(R.string.prompt_sms_confirm_yes),
			new DialogInterface.OnClickListener() {

				public void onClick(final DialogInterface dialog, int id) {
					Sytalin.sendPositionBySMS(getActivity(), false, getActivity(), 99)
						.done(new DoneCallback<Void>() {
						@Override
						public void onDone(Void result) {
							onSmsSent(result);
						}
						public void onSmsSent(Void value) {
							Log.d("RootFragment", "successful sendPositionBySMS");

							dialog.dismiss();
						}
					})
					.fail(new FailCallback<Sytalin.Error>() {
						@Override
						public void onFail(Sytalin.Error result) {
							onSmsFailure(result);
						}
						public void onSmsFailure(Sytalin.Error error) {
							Log.e("RootFragment", "sendPositionBySMS: " + error.getMessage(getActivity()));

							RootFragment.this.setErrorDialog(error.getMessage(getActivity()));
							
							dialog.dismiss();
						}
					});
				}
		});

		alertDialogBuilder.setNegativeButton(
			getString(R.string.prompt_sms_confirm_no),
			new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
		});

		alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}
	
	/**
	 * Shows a message under the error title; with cancelable off, only its button closes it.
	 */
	public void setErrorDialog(String message)
	{
		alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
		
		alertDialogBuilder.setTitle(getString(R.string.errordialog_title));
		alertDialogBuilder.setMessage(message);

		alertDialogBuilder.setCancelable(false);

		alertDialogBuilder.setPositiveButton(
			getString(R.string.prompt_confirm),
			new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
		});

		alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}
	
	/**
	 * Unlike setErrorDialog, this keeps the builder's default cancelable setting, so back or an
	 * outside touch can close it.
	 */
	public void setInfoDialog(String title, String message)
	{
		alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
		
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(message);

		alertDialogBuilder.setPositiveButton(
			getString(R.string.prompt_confirm),
			new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
		});

		alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener listener)
	{
		this.dismissListener = listener;
	}

	@Override
	public void show(FragmentManager manager, String tag)
	{
		// Committing with state loss allowed lets the fragment be added even after the activity
		// has saved its state, where a plain commit would throw; any IllegalStateException still
		// raised is logged, and the dialog is then not shown.
		try
		{
			FragmentTransaction ft = manager.beginTransaction();
			ft.add(this, tag);
			ft.commitAllowingStateLoss();
		}
		catch (IllegalStateException e)
		{
			Log.e("IllegalStateException", "Exception", e);
		}
	}
}
