/*
 * Wires the seven header-row views of ContentNodeAdapter.VHHeader to views found inside a given
 * root view, and later clears those fields. The constructor fills every field at once, and unbind
 * empties them all and drops the target, so the two calls must come in that order, once each.
 */
package com.mellator.sytalin.common.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mellator.sytalin.common.R;

public class ContentNodeAdapter$VHHeader_ViewBinding implements Unbinder {
  private ContentNodeAdapter.VHHeader target;

  @UiThread
  public ContentNodeAdapter$VHHeader_ViewBinding(ContentNodeAdapter.VHHeader target, View source) {
    this.target = target;

    // Each lookup throws, with a message naming the field, if source lacks the id or the view is
    // not of the given class. The header layout must therefore contain all seven ids.
    target.header = Utils.findRequiredViewAsType(source, R.id.listitem_header, "field 'header'", ImageView.class);
    target.region_flag = Utils.findRequiredViewAsType(source, R.id.iw_region_flag, "field 'region_flag'", ImageView.class);
    target.iw_region_flag_background = Utils.findRequiredViewAsType(source, R.id.iw_region_flag_background, "field 'iw_region_flag_background'", ImageView.class);
    target.favorite_icon = Utils.findRequiredViewAsType(source, R.id.iw_favorite_icon, "field 'favorite_icon'", ImageView.class);
    target.progressBar_favorite = Utils.findRequiredViewAsType(source, R.id.progressBar_favorite, "field 'progressBar_favorite'", ProgressBar.class);
    target.iw_threatlevel_icon = Utils.findRequiredViewAsType(source, R.id.iw_threatlevel_icon, "field 'iw_threatlevel_icon'", ImageView.class);
    target.region_threatlevel = Utils.findRequiredViewAsType(source, R.id.region_threatlevel, "field 'region_threatlevel'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ContentNodeAdapter.VHHeader target = this.target;
    // Clearing this.target before nulling the fields means a second unbind finds null and throws
    // instead of silently running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.header = null;
    target.region_flag = null;
    target.iw_region_flag_background = null;
    target.favorite_icon = null;
    target.progressBar_favorite = null;
    target.iw_threatlevel_icon = null;
    target.region_threatlevel = null;
  }
}
