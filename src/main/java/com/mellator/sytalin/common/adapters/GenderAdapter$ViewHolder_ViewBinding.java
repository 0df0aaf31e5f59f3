/*
 * Binds the single title TextView of GenderAdapter.ViewHolder from a row view and clears it on
 * unbind. The lookup throws, naming the field, if the id is missing or not a TextView. unbind
 * works once; after that target is null and it throws.
 */
package com.mellator.sytalin.common.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mellator.sytalin.common.R;

public class GenderAdapter$ViewHolder_ViewBinding implements Unbinder {
  private GenderAdapter.ViewHolder target;

  @UiThread
  public GenderAdapter$ViewHolder_ViewBinding(GenderAdapter.ViewHolder target, View source) {
    this.target = target;

    target.Gender = Utils.findRequiredViewAsType(source, R.id.list_item_title, "field 'Gender'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GenderAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.Gender = null;
  }
}
