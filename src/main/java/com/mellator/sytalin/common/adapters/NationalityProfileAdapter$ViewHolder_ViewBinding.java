/*
 * Wires the name text and flag image of one nationality row into the holder's fields, then clears
 * them on unbind. Unbind works once: it nulls its stored holder first, and a second call throws
 * IllegalStateException.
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

public class NationalityProfileAdapter$ViewHolder_ViewBinding implements Unbinder {
  private NationalityProfileAdapter.ViewHolder target;

  @UiThread
  public NationalityProfileAdapter$ViewHolder_ViewBinding(NationalityProfileAdapter.ViewHolder target, View source) {
    this.target = target;

    // Each view is looked up by its list_item id, and the lookup fails with a message naming the
    // field if the view is absent.
    target.countryName = Utils.findRequiredViewAsType(source, R.id.list_item_title, "field 'countryName'", TextView.class);
    target.countryImage = Utils.findRequiredViewAsType(source, R.id.list_item_image, "field 'countryImage'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NationalityProfileAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.countryName = null;
    target.countryImage = null;
  }
}
