/*
 * Checks connectivity off the main thread and tells the user when there is no connection.
 * doInBackground calls checkOnline, which asks Utils.isOnline about the held activity.
 * onPostExecute runs on the UI thread and passes the result to showOfflineDialog, which shows a
 * non-cancelable alert when the device is offline. The string parameters are not used.
 */
package com.mellator.sytalin.common.helpers;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.utils.Utils;

public class ConnectionHandler extends AsyncTask<String, Void, Boolean> {
    private Activity activity;
    public ConnectionHandler(Activity activity) {
        this.activity=activity;
    }

    protected Boolean checkOnline(String... params) {
        return Utils.isOnline(activity);
    }

    protected void showOfflineDialog(Boolean result) {
        // A finishing activity is skipped so that no dialog is attached to a window that is going
        // away.
        if(!result && !activity.isFinishing()){
            AlertDialog.Builder builder = new AlertDialog.Builder(activity,R.style.AppCompatAlertDialogStyle);
            builder.setTitle(activity.getString(R.string.errordialog_title));builder.setMessage(activity.getString(R.string.no_internet_connection))
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        // This button is the only way to close the dialog, because
                        // setCancelable(false) blocks back-press and outside-touch dismissal.
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                            return;
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return checkOnline(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        showOfflineDialog(result);

    }
}
