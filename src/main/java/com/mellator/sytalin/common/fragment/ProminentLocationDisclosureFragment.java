/*
 * Shows a dialog with a three-part location disclosure, each part joined with the app name from
 * string resources. Accept asks the SDK which permissions are still missing and requests them with
 * request code 5. Cancel closes the dialog at once. A permission result carrying code 5 also
 * closes it, whether or not the user granted anything.
 */
package com.mellator.sytalin.common.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.sytalin.sdk.Sytalin;

public class ProminentLocationDisclosureFragment extends RootFragment implements ActivityCompat.OnRequestPermissionsResultCallback {


    /**
     * These three views get the composed disclosure sentences; ButterKnife binds them in
     * onCreateView, so they are null before that.
     */
    @BindView(R.id.disclosure_part1)
    TextView disclosure_part1;
    @BindView(R.id.disclosure_part2)
    TextView disclosure_part2;
    @BindView(R.id.disclosure_part3)
    TextView disclosure_part3;

    @BindView(R.id.accept_button)
    Button accept_button;
    @BindView(R.id.cancel_button)
    Button cancel_button;

    /**
     * Requests the permissions the SDK is still missing, or closes the dialog
     * when none are missing.
     *
     * @param _context The context used to check the permissions
     */
    private void requestMissingPermissions(final Context _context) {
        String[] missingPermissions = Sytalin.getMissingPermissions(_context);
        // An empty array means there is nothing to ask for, so the dialog closes without showing a
        // system prompt.
        if (missingPermissions.length > 0) {

            // Request code 5 must match the case in onRequestPermissionsResult; if only one
            // changes, the dialog stays open after the user answers.
            requestPermissions(missingPermissions, 5);

        } else {
            dismiss();
        }

    }

    /**
     * The system re-creates fragments through this no-argument constructor.
     */
    public ProminentLocationDisclosureFragment() {
        // Required empty public constructor
    }

    /**
     * Builds a separate fragment with the registration theme, applied through setStyle before it
     * is shown; the receiver itself is left unchanged.
     */
    public ProminentLocationDisclosureFragment newInstance() {

        ProminentLocationDisclosureFragment myFragment = new ProminentLocationDisclosureFragment();

        myFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_CustomThemeRegistration);

        return myFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Strips the title bar; this has to happen before the dialog's content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_prominent_location_disclosure, container, false);

        // Binding must come before any bound view is used below.
        ButterKnife.bind(this, view);

        // Joins part1a, the app name and part1b with single spaces: parts "A" and "B" with name
        // "N" give "A N B".
        String prominent_diclosure_location_part1 = view.getContext().getString(R.string.prominent_diclosure_location_part1a) + " "
                + view.getContext().getString(R.string.app_name) + " "
                + view.getContext().getString(R.string.prominent_diclosure_location_part1b);

        disclosure_part1.setText(prominent_diclosure_location_part1);
        // The second sentence starts with the app name and then part2a.
        String prominent_diclosure_location_part2 = view.getContext().getString(R.string.app_name) + " "
                + view.getContext().getString(R.string.prominent_diclosure_location_part2a);
        disclosure_part2.setText(prominent_diclosure_location_part2);
        String prominent_diclosure_location_part3 = view.getContext().getString(R.string.prominent_diclosure_location_part3a) + " "
                + view.getContext().getString(R.string.app_name) + " "
                + view.getContext().getString(R.string.prominent_diclosure_location_part3b);

        disclosure_part3.setText(prominent_diclosure_location_part3);

        accept_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uses the clicked view's context for the SDK permission check.
                requestMissingPermissions(v.getContext());

            }
        });
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Dismisses for any grant result, so a denial also closes the dialog.
            case 5:
                dismiss();

                break;
            default:
                break;
        }

    }


}
