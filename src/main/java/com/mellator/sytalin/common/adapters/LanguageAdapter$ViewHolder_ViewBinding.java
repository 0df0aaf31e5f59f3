/*
 * Connects a LanguageAdapter.ViewHolder to the two title TextViews of its row layout when
 * constructed. unbind later clears both references so the holder no longer points at those views.
 * Each instance can be unbound only once.
 */
package com.mellator.sytalin.common.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mellator.sytalin.common.R;

public class LanguageAdapter$ViewHolder_ViewBinding implements Unbinder {
  private LanguageAdapter.ViewHolder target;

  @UiThread
  public LanguageAdapter$ViewHolder_ViewBinding(LanguageAdapter.ViewHolder target, View source) {
    this.target = target;

    // The lookup is required: if the id is missing or the view is not a TextView, it fails here
    // rather than leaving the field null. The quoted field name is used in that error message.
    target.languageName = Utils.findRequiredViewAsType(source, R.id.list_item_title, "field 'languageName'", TextView.class);
    target.languageNameEnglsh = Utils.findRequiredViewAsType(source, R.id.list_item_title_english, "field 'languageNameEnglsh'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LanguageAdapter.ViewHolder target = this.target;
    // A second unbind throws here, because the first one set target to null just below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.languageName = null;
    target.languageNameEnglsh = null;
  }
}
