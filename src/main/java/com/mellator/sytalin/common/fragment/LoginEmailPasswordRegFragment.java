package com.mellator.sytalin.common.fragment;

/** The e-mail and password sign-in that also offers to register a new account. */
public class LoginEmailPasswordRegFragment extends LoginEmailPasswordFragment {

    @Override
    boolean showsRegistration() {
        return true;
    }
}
