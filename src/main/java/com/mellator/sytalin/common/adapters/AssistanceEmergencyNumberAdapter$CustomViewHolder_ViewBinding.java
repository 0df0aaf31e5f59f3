/*
 * Connects the five views of an emergency-number row to the fields of
 * AssistanceEmergencyNumberAdapter.CustomViewHolder and releases them again. The constructor fills
 * each field by looking up its id inside the row view. unbind nulls the same fields and can be
 * called only once per binding.
 */
package com.mellator.sytalin.common.adapters;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mellator.sytalin.common.R;

public class AssistanceEmergencyNumberAdapter$CustomViewHolder_ViewBinding implements Unbinder {
  /**
   * Holds the bound holder from construction until unbind, then null; the null value is how a
   * repeated unbind is detected.
   */
  private AssistanceEmergencyNumberAdapter.CustomViewHolder target;

  @UiThread
  public AssistanceEmergencyNumberAdapter$CustomViewHolder_ViewBinding(
      AssistanceEmergencyNumberAdapter.CustomViewHolder target, View source) {
    this.target = target;

    // Each lookup throws, with the quoted field name in the message, if the inflated row lacks the
    // id or the view has another type. Every id used here must therefore exist in the row layout.
    target.country_card_assistance_section = Utils.findRequiredViewAsType(source, R.id.country_card_assistance_section, "field 'country_card_assistance_section'", RelativeLayout.class);
    target.country_card_assistance_type_icon = Utils.findRequiredViewAsType(source, R.id.country_card_assistance_type_icon, "field 'country_card_assistance_type_icon'", ImageView.class);
    target.country_card_assistance_type_text = Utils.findRequiredViewAsType(source, R.id.country_card_assistance_type_text, "field 'country_card_assistance_type_text'", TextView.class);
    target.country_card_assistance_nbr_text = Utils.findRequiredViewAsType(source, R.id.country_card_assistance_nbr_text, "field 'country_card_assistance_nbr_text'", TextView.class);
    target.assistance_button = Utils.findRequiredViewAsType(source, R.id.assistance_button, "field 'assistance_button'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AssistanceEmergencyNumberAdapter.CustomViewHolder target = this.target;
    // The holder reference is cleared before the views, so a second call throws instead of
    // silently nulling the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the holder's references to the row's views.
    target.country_card_assistance_section = null;
    target.country_card_assistance_type_icon = null;
    target.country_card_assistance_type_text = null;
    target.country_card_assistance_nbr_text = null;
    target.assistance_button = null;
  }
}
