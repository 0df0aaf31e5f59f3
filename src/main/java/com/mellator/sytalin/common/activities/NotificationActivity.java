package com.mellator.sytalin.common.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.mellator.sytalin.common.R;

/**
 * Shows a push message as soon as it arrives. Open starts the same launch intent as the
 * notification; either button closes the message.
 */
public class NotificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent launchIntent = getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.app_name)
                .setMessage(getIntent().getStringExtra(getString(R.string.message_key)))
                .setPositiveButton(R.string.notification_open, (dialog, which) -> {
                    if (launchIntent != null) {
                        startActivity(launchIntent);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener(dialog -> finish())
                .show();
    }
}
