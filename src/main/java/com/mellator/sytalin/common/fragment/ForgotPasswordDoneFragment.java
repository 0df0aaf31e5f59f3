/*
 * Shows the password-reset confirmation with a heading and a back option; both the back text and
 * the submit button return to the previous screen through the activity's back handling.
 */
package com.mellator.sytalin.common.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;

public class ForgotPasswordDoneFragment extends RootFragment {
    @BindView(R.id.hero_text)
    TextView hero_text;

    @BindView(R.id.hero_text_option)
    TextView hero_text_option;

    @BindView(R.id.submit_btn)
    Button submit_btn;

    @BindView(R.id.progressBar_submit)
    ProgressBar progressBar_submit;

    public ForgotPasswordDoneFragment() {
        // Required empty public constructor
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The back text and the submit button share this listener and act the same, told apart
            // only by view id.
            if (view.getId() == R.id.submit_btn || view.getId() == R.id.hero_text_option) {
                // Puts the submit button back into its visible, enabled state before leaving.
                setSubmitLoading(true, R.id.submit_btn);
                getActivity().onBackPressed();
            }
        }
    };

    /**
     * Passing true shows and enables the button and hides the progress bar; false does the
     * reverse. Any view id other than submit_btn changes nothing.
     */
    private void setSubmitLoading(Boolean loading, int view){
        if (loading) {
            if (view == R.id.submit_btn) {
                progressBar_submit.setEnabled(false);
                progressBar_submit.setVisibility(View.INVISIBLE);

                submit_btn.setEnabled(true);
                submit_btn.setVisibility(View.VISIBLE);
            }
        } else {
            if (view == R.id.submit_btn) {
                progressBar_submit.setEnabled(true);
                progressBar_submit.setVisibility(View.VISIBLE);

                submit_btn.setEnabled(false);
                submit_btn.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forgot_password_done, container, false);
        ButterKnife.bind(this, view);

        hero_text.setText(R.string.title_account_password_reset);

        hero_text_option.setText(R.string.title_back);

        hero_text_option.setOnClickListener(clickListener);
        submit_btn.setOnClickListener(clickListener);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
