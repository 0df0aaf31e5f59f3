/*
 * Binds the single title TextView of DistanceUnitAdapter.ViewHolder from a row view and releases
 * it on unbind. The lookup throws, naming the field, when the id is absent or the view is not a
 * TextView. A second unbind throws because target is already null.
 */
package com.mellator.sytalin.common.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mellator.sytalin.common.R;

public class DistanceUnitAdapter$ViewHolder_ViewBinding implements Unbinder {
  private DistanceUnitAdapter.ViewHolder target;

  @UiThread
  public DistanceUnitAdapter$ViewHolder_ViewBinding(DistanceUnitAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.UnitName = Utils.findRequiredViewAsType(source, R.id.list_item_title, "field 'UnitName'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DistanceUnitAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.UnitName = null;
  }
}
