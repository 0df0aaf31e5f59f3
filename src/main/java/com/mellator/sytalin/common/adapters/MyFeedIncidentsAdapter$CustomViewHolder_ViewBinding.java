/*
 * Wires the eight views of one feed-incident row into the holder's fields, then clears them on
 * unbind. The constructor looks up each view once by id under the given root and casts it. Unbind
 * may run at most once, because it drops its reference to the holder and any later call throws.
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

public class MyFeedIncidentsAdapter$CustomViewHolder_ViewBinding implements Unbinder {
  /**
   * Kept only so unbind can reach the holder; it is null after unbind.
   */
  private MyFeedIncidentsAdapter.CustomViewHolder target;

  @UiThread
  public MyFeedIncidentsAdapter$CustomViewHolder_ViewBinding(MyFeedIncidentsAdapter.CustomViewHolder target,
      View source) {
    this.target = target;

    // Each lookup fails with an exception naming the quoted field if the id is absent or the view
    // has another type.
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
    MyFeedIncidentsAdapter.CustomViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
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
