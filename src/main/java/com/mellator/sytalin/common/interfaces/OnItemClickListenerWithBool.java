package com.mellator.sytalin.common.interfaces;

import android.view.View;

/** A tap on one row of a list, with a flag the row passes along. */
public interface OnItemClickListenerWithBool {
    void setOnItemClickWithBool(View view, int position, Boolean value);
}
