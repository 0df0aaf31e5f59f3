/*
 * Clears a TextInputLayout's error as soon as its text is about to change, so a validation message
 * disappears once the user edits the field; the other two callbacks do nothing.
 */
package com.mellator.sytalin.common.helpers;

import android.text.Editable;
import android.text.TextWatcher;

import com.google.android.material.textfield.TextInputLayout;

public class CustomTextWatcher implements TextWatcher{

    private TextInputLayout inputLayout;
    private int maxLength;

    public CustomTextWatcher(TextInputLayout inputLayout, int maxLength) {
        this.inputLayout=inputLayout;
        this.maxLength=maxLength;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Runs before every edit, including programmatic setText calls on the watched field.
        inputLayout.setErrorEnabled(false);
        inputLayout.setError("");
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
}
