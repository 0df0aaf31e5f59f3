/*
 * Connects the date and name text views of a chat-session row to
 * ChatSessionsAdapter.CustomViewHolder and clears them on unbind.
 */
package com.mellator.sytalin.common.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mellator.sytalin.common.R;

public class ChatSessionsAdapter$CustomViewHolder_ViewBinding implements Unbinder {
  private ChatSessionsAdapter.CustomViewHolder target;

  @UiThread
  public ChatSessionsAdapter$CustomViewHolder_ViewBinding(ChatSessionsAdapter.CustomViewHolder target,
      View source) {
    this.target = target;

    // Either lookup throws, naming the quoted field, if the row lacks that id or the view is not a
    // TextView.
    target.date = Utils.findRequiredViewAsType(source, R.id.date, "field 'date'", TextView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ChatSessionsAdapter.CustomViewHolder target = this.target;
    // Only the first unbind succeeds; later calls throw because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.date = null;
    target.name = null;
  }
}
