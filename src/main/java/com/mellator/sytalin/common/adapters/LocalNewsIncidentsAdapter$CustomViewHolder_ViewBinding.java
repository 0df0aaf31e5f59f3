/*
 * Looks up the four TextViews of a local news row and assigns them to a
 * LocalNewsIncidentsAdapter.CustomViewHolder. unbind sets them back to null so the holder drops
 * its view references.
 */
package com.mellator.sytalin.common.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mellator.sytalin.common.R;

public class LocalNewsIncidentsAdapter$CustomViewHolder_ViewBinding implements Unbinder {
  private LocalNewsIncidentsAdapter.CustomViewHolder target;

  @UiThread
  public LocalNewsIncidentsAdapter$CustomViewHolder_ViewBinding(LocalNewsIncidentsAdapter.CustomViewHolder target,
      View source) {
    this.target = target;

    // Each lookup is required: a missing id, or a view that is not a TextView, fails here rather
    // than leaving the field null. The quoted string names the field in that error.
    target.news_title = Utils.findRequiredViewAsType(source, R.id.news_title, "field 'news_title'", TextView.class);
    target.date = Utils.findRequiredViewAsType(source, R.id.date, "field 'date'", TextView.class);
    target.source = Utils.findRequiredViewAsType(source, R.id.source, "field 'source'", TextView.class);
    target.leading_paragraph = Utils.findRequiredViewAsType(source, R.id.leading_paragraph, "field 'leading_paragraph'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LocalNewsIncidentsAdapter.CustomViewHolder target = this.target;
    // Only the first unbind succeeds, because target is set to null right after this check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.news_title = null;
    target.date = null;
    target.source = null;
    target.leading_paragraph = null;
  }
}
