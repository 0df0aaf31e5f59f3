/*
 * Assigns the single title TextView of a medical list row to a
 * MedicalConditionsAdapter.ViewHolder, and sets it back to null in unbind.
 */
package com.mellator.sytalin.common.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mellator.sytalin.common.R;

public class MedicalConditionsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private MedicalConditionsAdapter.ViewHolder target;

  @UiThread
  public MedicalConditionsAdapter$ViewHolder_ViewBinding(MedicalConditionsAdapter.ViewHolder target, View source) {
    this.target = target;

    // A required lookup: a missing id or a non-TextView fails here instead of leaving the field
    // null.
    target.list_item_title = Utils.findRequiredViewAsType(source, R.id.list_item_title, "field 'list_item_title'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MedicalConditionsAdapter.ViewHolder target = this.target;
    // Unbinding twice throws, because target is already null after the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.list_item_title = null;
  }
}
