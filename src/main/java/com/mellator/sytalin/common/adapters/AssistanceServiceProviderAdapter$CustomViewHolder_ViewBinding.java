/*
 * Connects the five views of a service-provider row to the fields of
 * AssistanceServiceProviderAdapter.CustomViewHolder and releases them again. The constructor fills
 * each field from the row view by id. unbind nulls the fields and can run only once per binding.
 */
package com.mellator.sytalin.common.adapters;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mellator.sytalin.common.R;

public class AssistanceServiceProviderAdapter$CustomViewHolder_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; its null value marks the binding as released.
   */
  private AssistanceServiceProviderAdapter.CustomViewHolder target;

  @UiThread
  public AssistanceServiceProviderAdapter$CustomViewHolder_ViewBinding(
      AssistanceServiceProviderAdapter.CustomViewHolder target, View source) {
    this.target = target;

    // A missing id, or a view of another type, makes the lookup throw with the quoted field name
    // in the message.
    target.button = Utils.findRequiredViewAsType(source, R.id.button, "field 'button'", Button.class);
    target.progressbar_service_provider = Utils.findRequiredViewAsType(source, R.id.progressbar_service_provider, "field 'progressbar_service_provider'", ProgressBar.class);
    target.service_provider_text = Utils.findRequiredViewAsType(source, R.id.service_provider_text, "field 'service_provider_text'", TextView.class);
    target.call_only_button_layout = Utils.findRequiredViewAsType(source, R.id.call_only_button_layout, "field 'call_only_button_layout'", RelativeLayout.class);
    target.call_only_button = Utils.findRequiredViewAsType(source, R.id.call_only_button, "field 'call_only_button'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AssistanceServiceProviderAdapter.CustomViewHolder target = this.target;
    // A second unbind finds this already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the holder's references to the row's views.
    target.button = null;
    target.progressbar_service_provider = null;
    target.service_provider_text = null;
    target.call_only_button_layout = null;
    target.call_only_button = null;
  }
}
