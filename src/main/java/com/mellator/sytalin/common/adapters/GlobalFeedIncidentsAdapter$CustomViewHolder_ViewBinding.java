/*
 * Resolves the eight views of GlobalFeedIncidentsAdapter.CustomViewHolder from an inflated alert
 * row and nulls them on unbind. Six are TextViews (title, date, source, regions, distance and
 * threat type) and two are the alert and location icons. Every lookup is required, so a row layout
 * missing any of these ids, or holding a different view type under one, fails in the constructor
 * with a message naming the field. unbind is single use: it clears target first and throws if
 * called again.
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

public class GlobalFeedIncidentsAdapter$CustomViewHolder_ViewBinding implements Unbinder {
  private GlobalFeedIncidentsAdapter.CustomViewHolder target;

  @UiThread
  public GlobalFeedIncidentsAdapter$CustomViewHolder_ViewBinding(
      GlobalFeedIncidentsAdapter.CustomViewHolder target, View source) {
    this.target = target;

    // Lookups run in order, so the first failing id stops the constructor and the later fields
    // stay unset.
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.date = Utils.findRequiredViewAsType(source, R.id.date, "field 'date'", TextView.class);
    target.source = Utils.findRequiredViewAsType(source, R.id.source, "field 'source'", TextView.class);
    target.icon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'icon'", ImageView.class);
    target.regions = Utils.findRequiredViewAsType(source, R.id.regions, "field 'regions'", TextView.class);
    target.location_icon = Utils.findRequiredViewAsType(source, R.id.location_icon, "field 'location_icon'", ImageView.class);
    target.distance = Utils.findRequiredViewAsType(source, R.id.distance, "field 'distance'", TextView.class);
    target.threattype = Utils.findRequiredViewAsType(source, R.id.threattype, "field 'threattype'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GlobalFeedIncidentsAdapter.CustomViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target before the fields is what makes a repeated unbind throw instead of clearing
    // again.
    this.target = null;

    target.title = null;
    target.date = null;
    target.source = null;
    target.icon = null;
    target.regions = null;
    target.location_icon = null;
    target.distance = null;
    target.threattype = null;
  }
}
