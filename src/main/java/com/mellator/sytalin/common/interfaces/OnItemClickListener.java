package com.mellator.sytalin.common.interfaces;

import android.view.View;

/** A tap on one row of a list. */
public interface OnItemClickListener {
    void setOnItemClick(View view, int position);
}
