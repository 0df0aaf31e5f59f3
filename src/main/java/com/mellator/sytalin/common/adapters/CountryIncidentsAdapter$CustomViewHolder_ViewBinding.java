/*
 * Fills the eight views of an incident row in CountryIncidentsAdapter.CustomViewHolder (title,
 * date, source, icon, regions, location icon, distance, threat type) from a root view, and clears
 * them in unbind. Each id must exist in the row layout with the stated type, or construction
 * throws. A second unbind throws because the target is already gone.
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

public class CountryIncidentsAdapter$CustomViewHolder_ViewBinding implements Unbinder {
  private CountryIncidentsAdapter.CustomViewHolder target;

  @UiThread
  public CountryIncidentsAdapter$CustomViewHolder_ViewBinding(CountryIncidentsAdapter.CustomViewHolder target,
      View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.date = Utils.findRequiredViewAsType(source, R.id.date, "field 'date'", TextView.class);
    // Here source on the right is the constructor's root View, while target.source is the holder's
    // TextView for the alert source. They are different objects that share a name.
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
    CountryIncidentsAdapter.CustomViewHolder target = this.target;
    // This throws if bindings were already cleared, so unbind runs at most once per binding.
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
