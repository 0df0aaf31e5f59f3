/*
 * Fills the title and description views of CustomerGroupAdapter.ViewHolder from a row view and
 * nulls them on unbind. Each lookup must find a TextView under its id, or the constructor throws
 * with a message naming the field. unbind may run once; a second call sees a null target and
 * throws.
 */
package com.mellator.sytalin.common.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mellator.sytalin.common.R;

public class CustomerGroupAdapter$ViewHolder_ViewBinding implements Unbinder {
  private CustomerGroupAdapter.ViewHolder target;

  @UiThread
  public CustomerGroupAdapter$ViewHolder_ViewBinding(CustomerGroupAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.customerGroup = Utils.findRequiredViewAsType(source, R.id.list_item_title, "field 'customerGroup'", TextView.class);
    target.customerGroupDesc = Utils.findRequiredViewAsType(source, R.id.list_item_desc, "field 'customerGroupDesc'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CustomerGroupAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields means any later unbind call hits the already-cleared
    // check.
    this.target = null;

    target.customerGroup = null;
    target.customerGroupDesc = null;
  }
}
