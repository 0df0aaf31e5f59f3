/*
 * Connects a TravelSegmentsAdapter.CustomViewHolder to its row views. The constructor finds the
 * date text, the destination text and the booking icon in the given row by id and stores them in
 * the holder's fields. unbind() sets those fields back to null.
 */
package com.mellator.sytalin.common.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mellator.sytalin.common.R;

public class TravelSegmentsAdapter$CustomViewHolder_ViewBinding implements Unbinder {
    private TravelSegmentsAdapter.CustomViewHolder target;

    @UiThread
    public TravelSegmentsAdapter$CustomViewHolder_ViewBinding(TravelSegmentsAdapter.CustomViewHolder target, View source) {
        this.target = target;

        target.date = Utils.findRequiredViewAsType(source, R.id.date, "field 'date'", TextView.class);
        target.destination = Utils.findRequiredViewAsType(source, R.id.destination, "field 'destination'", TextView.class);
        target.travelbooking_icon = Utils.findRequiredViewAsType(source, R.id.travelbooking_icon, "field 'travelbooking_icon'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        TravelSegmentsAdapter.CustomViewHolder target = this.target;
        // A second unbind() finds target already null and throws, so a binding can be cleared only
        // once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.date = null;
        target.destination = null;
        target.travelbooking_icon = null;
    }
}
