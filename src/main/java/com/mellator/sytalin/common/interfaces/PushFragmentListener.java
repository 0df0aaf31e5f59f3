package com.mellator.sytalin.common.interfaces;

import androidx.fragment.app.Fragment;

/** Lets a fragment show the next step of its activity's flow. */
public interface PushFragmentListener {
    /** Shows the fragment and keeps the current one on the back stack under the tag. */
    void onPush(String tag, Fragment fragment);

    /** Shows the fragment in place of the current one, with no way back. */
    void onPushNoBackStack(Fragment fragment);
}
