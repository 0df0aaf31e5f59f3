package com.mellator.sytalin.common.modules;

/** An error that RootActivity.setErrorDialog can show. */
public interface ErrorCode {
    CharSequence getDescription();
}
