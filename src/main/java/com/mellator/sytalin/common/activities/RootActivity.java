package com.mellator.sytalin.common.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.modules.ErrorCode;
import com.mellator.sytalin.common.utils.Utils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sytalin.sdk.AssistanceInformation;
import com.sytalin.sdk.Sytalin;

import java.util.Locale;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

/**
 * Base activity with shared behaviour: the app language is applied at attach, the FCM token is
 * forwarded to the SDK on each resume, it provides the shared dialogs, and back asks for exit
 * confirmation.
 */
public class RootActivity extends AppCompatActivity implements AssistanceInformation.AssistanceInformationInterface{

    /**
     * Each field holds only the most recently created dialog. onPause and onDestroy cancel only
     * that one.
     */
    private ProgressDialog progressDialog = null;
    private AlertDialog alertDialog = null;
    private AlertDialog.Builder alertDialogBuilder = null;

    /**
     * The token fetch and SDK call are asynchronous and failures are only logged. Because this
     * runs on every resume, the next resume tries again.
     */
    private void registerMessagingToken() {
        // Get token
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.i("RootActivity", "Fetching FCM registration token failed", task.getException());
                    return;
                }
                String token = task.getResult();
                Sytalin.setMessagingToken(getApplicationContext(), token).done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void result) {
                        Log.d("RootActivity", "Sytalin messaging token set.");
                    }
                }).fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(Sytalin.Error error) {
                        Log.e("RootActivity", "Sytalin set messaging token failed: " + error.getMessage(getApplicationContext()));
                    }
                });
            }

        });
    }

    @Override
    public void FallbackToSMSDialogCallback() {
        Toast.makeText(
                this,
                getResources().getString(R.string.sms_emergency_dialog_title),
                Toast.LENGTH_LONG
        ).show();
    }

    @Override
    public void NetWorkFailedDialogCallback() {
        Toast.makeText(
                this,
                getResources().getString(R.string.no_internet_connection),
                Toast.LENGTH_LONG
        ).show();
    }

    @Override
    public void OfflineSMSDialogCallback() {
        Toast.makeText(
                this,
                getResources().getString(R.string.sms_emergency_dialog_title),
                Toast.LENGTH_LONG
        ).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The stored language code is used if non-empty. Otherwise the first system locale is used
     * (getLocales() from N, the locale field before). The fallback is not written back, so it is
     * resolved again on every attach.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        String defaultLanguageCode = Utils.getStringFromPref(newBase, newBase.getString(R.string.default_language_code_key));
        if(defaultLanguageCode == null || defaultLanguageCode.length() == 0) {
            // Default language is not set, get it from System resources and make it default
            Locale systemLocale;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                systemLocale = Resources.getSystem().getConfiguration().getLocales().get(0);
            } else {
                systemLocale = Resources.getSystem().getConfiguration().locale;
            }
            Log.d("Sytalin", "defaulting static content to resolved locale in System: " + systemLocale.getLanguage().toLowerCase());
            defaultLanguageCode = systemLocale.getLanguage();
        }
        // The code is lowercased before it is applied, e.g. a stored "EN" becomes "en".
        super.attachBaseContext(Utils.setLanguageForApp(newBase, defaultLanguageCode.toLowerCase()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("RootActivity", "onResume called");
        // Runs on every resume, not once, so the SDK gets the token each time.
        registerMessagingToken();
        Sytalin.onResume(getApplicationContext());
    }

    @Override
    public void onPause(){
        super.onPause();
        // The loading dialog does not survive leaving the screen. Callers must show it again after
        // resuming if work is still running.
        if(progressDialog != null) {
            progressDialog.cancel();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Both dialogs are cancelled so none stays attached to a destroyed activity's window.
        if(progressDialog != null) {
            progressDialog.cancel();
        }
        if(alertDialog != null) {
            alertDialog.cancel();
        }
    }

    /**
     * Default back behaviour: ask before finishing. Login and Register override it to navigate
     * their fragment stacks.
     */
    @Override
    public void onBackPressed() {

        alertDialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

        // set title
        alertDialogBuilder.setTitle(getString(R.string.exitdialog_title));

        // set dialog message
        alertDialogBuilder.setMessage(R.string.prompt_exit);

        alertDialogBuilder.setPositiveButton(getString(R.string.prompt_exit_confirm_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // if this button is clicked, close current activity

                dialog.dismiss();
                finish();
            }
        });
        alertDialogBuilder.setNegativeButton(getString(R.string.prompt_exit_confirm_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // if this button is clicked, just close
                // the dialog box and do nothing

                dialog.dismiss();
            }
        });

        // create alert dialog
        alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    public void setloadingDialog(boolean isVisible) {
        if(isVisible == true) {
            // The dialog cannot be cancelled, so only setloadingDialog(false), onPause or
            // onDestroy removes it.
            progressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
            progressDialog.setMessage(getString(R.string.prompt_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        } else {
            if (progressDialog != null) {
                progressDialog.cancel();
            }
        }
    }

    /**
     * Shows the ErrorCode's description. The overload below takes a ready message string.
     */
    public void setErrorDialog(ErrorCode errorCode){

        alertDialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

        // set title
        alertDialogBuilder.setTitle(getString(R.string.errordialog_title));

        // set dialog message
        alertDialogBuilder.setMessage(errorCode.getDescription());

        alertDialogBuilder.setPositiveButton(getString(R.string.prompt_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // if this button is clicked, just close
                // the dialog box and do nothing

                dialog.cancel();
            }
        });

        // create alert dialog
        alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    public void setErrorDialog(String errorMessage){

        alertDialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

        // set title
        alertDialogBuilder.setTitle(getString(R.string.errordialog_title));

        // set dialog message
        alertDialogBuilder.setMessage(errorMessage);

        alertDialogBuilder.setPositiveButton(getString(R.string.prompt_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // if this button is clicked, just close
                // the dialog box and do nothing

                dialog.cancel();
            }
        });

        // create alert dialog
        alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /***A dialog which is dismissed after pressing confirm
     * @param message the message for the dialog
     */
    public void setInfoDialog(String message){
        alertDialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

        // set title
        alertDialogBuilder.setTitle(getString(R.string.infodialog_title));

        // set dialog message
        alertDialogBuilder.setMessage(message);

        alertDialogBuilder.setPositiveButton(getString(R.string.prompt_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // if this button is clicked, just close
                // the dialog box and do nothing

                dialog.cancel();
            }
        });

        // create alert dialog
        alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /***A dialog which is dismissed after pressing confirm and goes to another intent on dismissal
     * @param message the message for the dialog
     * @param intentToStart the intent that needs to be started after the dialog has dismissed
     */
    public void setInfoDialogAndStartIntent(String message, Intent intentToStart){
        alertDialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

        // set title
        alertDialogBuilder.setTitle(getString(R.string.infodialog_title));

        // set dialog message
        alertDialogBuilder.setMessage(message);

        alertDialogBuilder.setPositiveButton(getString(R.string.prompt_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // if this button is clicked, just close

            dialog.cancel();
            // A null intent only skips the start. The activity still finishes. Dismissing with
            // back skips this handler, so neither happens then.
            if(intentToStart != null){
                startActivity(intentToStart);
            }
            finish();
            }
        });

        // create alert dialog
        alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * The SDK error is turned into display text by Utils.sdkErrorCodeToString. Callers such as the
     * subscription login leave their screen open so the user can retry.
     */
    public void setSdkErrorDialog(Sytalin.Error error){

        alertDialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

        // set title
        alertDialogBuilder.setTitle(getString(R.string.errordialog_title));

        // set dialog message
        alertDialogBuilder.setMessage(Utils.sdkErrorCodeToString(this, error));

        alertDialogBuilder.setPositiveButton(getString(R.string.prompt_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // if this button is clicked, just close
                // the dialog box and do nothing

                dialog.cancel();
            }
        });

        // create alert dialog
        alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }
}
