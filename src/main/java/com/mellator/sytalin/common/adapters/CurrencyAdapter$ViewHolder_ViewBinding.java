/*
 * Fills the two view fields of CurrencyAdapter.ViewHolder from an inflated row and clears them
 * again on unbind. The constructor looks up each id in the row and casts the view it finds. unbind
 * gives the holder back once; a second call finds target null and throws.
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

public class CurrencyAdapter$ViewHolder_ViewBinding implements Unbinder {
  private CurrencyAdapter.ViewHolder target;

  @UiThread
  public CurrencyAdapter$ViewHolder_ViewBinding(CurrencyAdapter.ViewHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType throws with a message naming the field when the row has no such id or
    // the view there is not a TextView.
    target.countryName = Utils.findRequiredViewAsType(source, R.id.list_item_title, "field 'countryName'", TextView.class);
    target.countryImage = Utils.findRequiredViewAsType(source, R.id.list_item_image, "field 'countryImage'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CurrencyAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.countryName = null;
    target.countryImage = null;
  }
}
