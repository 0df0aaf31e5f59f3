/*
 * Wires the five views of one profile custom-field row into the holder's fields, then clears them
 * on unbind. Unbind may run once: it nulls its stored holder before the fields, and any later call
 * throws IllegalStateException.
 */
package com.mellator.sytalin.common.adapters;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mellator.sytalin.common.R;

public class ProfileCustomFieldsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ProfileCustomFieldsAdapter.ViewHolder target;

  @UiThread
  public ProfileCustomFieldsAdapter$ViewHolder_ViewBinding(ProfileCustomFieldsAdapter.ViewHolder target, View source) {
    this.target = target;

    // Each view is found by id under the row root and cast. A missing id or wrong type fails with
    // a message naming the quoted field. The two RelativeLayouts are the value block and the whole
    // clickable section.
    target.my_customfield_top = Utils.findRequiredViewAsType(source, R.id.my_customfield_top, "field 'my_customfield_top'", TextView.class);
    target.my_customfield_top_add = Utils.findRequiredViewAsType(source, R.id.my_customfield_top_add, "field 'my_customfield_top_add'", TextView.class);
    target.my_customfield = Utils.findRequiredViewAsType(source, R.id.my_customfield, "field 'my_customfield'", RelativeLayout.class);
    target.my_customfield_text = Utils.findRequiredViewAsType(source, R.id.my_customfield_text, "field 'my_customfield_text'", TextView.class);
    target.customfield_section = Utils.findRequiredViewAsType(source, R.id.customfield_section, "field 'customfield_section'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ProfileCustomFieldsAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.my_customfield_top = null;
    target.my_customfield_top_add = null;
    target.my_customfield = null;
    target.my_customfield_text = null;
    target.customfield_section = null;
  }
}
