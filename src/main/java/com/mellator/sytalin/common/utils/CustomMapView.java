package com.mellator.sytalin.common.utils;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.gms.maps.MapView;

/** The app's map view, declared in its layouts. */
public class CustomMapView extends MapView {

    public CustomMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
