/*
 * Shows the welcome screen with three sign-in choices. Register opens RegisterActivity in a new
 * task and finishes the current activity when a network is available; otherwise it shows a
 * no-connection dialog. The email/password and SSO buttons push their login fragments through
 * pushFragmentListener, each under its class's simple name.
 */
package com.mellator.sytalin.common.fragment;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import com.mellator.sytalin.common.activities.RegisterActivity;

public class LoginMultiOptionFragment extends RootFragment {

    @BindView(R.id.hero_text)
    TextView hero_text;

    @BindView(R.id.register_btn)
    Button register_btn;

    @BindView(R.id.progressBar_register)
    ProgressBar progressBar_register;

    @BindView(R.id.sso_btn)
    Button sso_btn;

    @BindView(R.id.email_pass_btn)
    Button email_pass_btn;

    public LoginMultiOptionFragment() {
        // Required empty public constructor
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.register_btn:
                    // The spinner shows while the network check and launch run, and it is restored
                    // at the end of this case whichever branch ran.
                    setRegisterLoading(false, R.id.register_btn);

                    if (isNetworkAvailable()) {
                        Intent intent = new Intent(getActivity().getApplicationContext(),
                                RegisterActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("RegistrationAction", 6);
                        startActivity(intent);

                        // The current activity is finished after RegisterActivity starts, so going
                        // back from registration does not return to this screen.
                        getActivity().finish();
                    } else {
                        setInfoDialog("", getString(R.string.no_internet_connection));
                    }

                    setRegisterLoading(true, R.id.register_btn);
                    break;

                case R.id.email_pass_btn:
                    pushFragmentListener
                            .onPush(LoginEmailPasswordFragment.class.getSimpleName(),
                                    LoginEmailPasswordFragment.newInstance());
                    break;

                case R.id.sso_btn:
                    pushFragmentListener
                            .onPush(LoginSSOFragment.class.getSimpleName(),
                                    LoginSSOFragment.newInstance());
                    break;
            }
        }
    };

    /**
     * true restores register_btn and hides the spinner; false shows the spinner and hides and
     * disables the button. Ids other than register_btn are ignored.
     */
    private void setRegisterLoading(Boolean loading, int view){
        if (loading) {
            if (view == R.id.register_btn) {
                progressBar_register.setEnabled(false);
                progressBar_register.setVisibility(View.INVISIBLE);

                register_btn.setEnabled(true);
                register_btn.setVisibility(View.VISIBLE);
            }
        } else {
            if (view == R.id.register_btn) {
                progressBar_register.setEnabled(true);
                progressBar_register.setVisibility(View.VISIBLE);

                register_btn.setEnabled(false);
                register_btn.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_login_multi_option, container, false);
        ButterKnife.bind(this, view);

        hero_text.setText(R.string.title_welcome);

        register_btn.setOnClickListener(clickListener);
        sso_btn.setOnClickListener(clickListener);
        email_pass_btn.setOnClickListener(clickListener);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * The register click uses this result to choose between launching registration and showing the
     * no-connection dialog. The result depends only on whether getActiveNetworkInfo returns an
     * object.
     */
    boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getApplicationContext().getSystemService(Application.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // if no network is available the active network info will be null
        if (activeNetwork != null) {
            return true;
        }
        return false;
    }
}
