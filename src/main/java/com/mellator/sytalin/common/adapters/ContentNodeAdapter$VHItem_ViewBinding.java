/*
 * Fills the three views of ContentNodeAdapter.VHItem (title container, title text, content text)
 * from a root view and clears them again in unbind. A binding clears only once: a second unbind
 * throws.
 */
package com.mellator.sytalin.common.adapters;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mellator.sytalin.common.R;

public class ContentNodeAdapter$VHItem_ViewBinding implements Unbinder {
  private ContentNodeAdapter.VHItem target;

  @UiThread
  public ContentNodeAdapter$VHItem_ViewBinding(ContentNodeAdapter.VHItem target, View source) {
    this.target = target;

    // The ids tw_title_cn and tw_content_cn are bound to fields whose names differ from the ids.
    // Any rename must keep the id, field name and type in step, or the lookup throws.
    target.title_container = Utils.findRequiredViewAsType(source, R.id.title_container, "field 'title_container'", LinearLayout.class);
    target.tw_title = Utils.findRequiredViewAsType(source, R.id.tw_title_cn, "field 'tw_title'", TextView.class);
    target.tw_content = Utils.findRequiredViewAsType(source, R.id.tw_content_cn, "field 'tw_content'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ContentNodeAdapter.VHItem target = this.target;
    // A null target means unbind already ran, so the repeat call is rejected.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title_container = null;
    target.tw_title = null;
    target.tw_content = null;
  }
}
