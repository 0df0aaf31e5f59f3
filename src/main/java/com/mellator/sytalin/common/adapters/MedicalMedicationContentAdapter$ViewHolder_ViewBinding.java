/*
 * Assigns the title and content TextViews of a content-node row to a
 * MedicalMedicationContentAdapter.ViewHolder, and sets both back to null in unbind.
 */
package com.mellator.sytalin.common.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mellator.sytalin.common.R;

public class MedicalMedicationContentAdapter$ViewHolder_ViewBinding implements Unbinder {
  private MedicalMedicationContentAdapter.ViewHolder target;

  @UiThread
  public MedicalMedicationContentAdapter$ViewHolder_ViewBinding(MedicalMedicationContentAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // tw_title and tw_content map to the tw_title_cn and tw_content_cn ids. A missing id or a
    // non-TextView fails here rather than leaving the field null.
    target.tw_title = Utils.findRequiredViewAsType(source, R.id.tw_title_cn, "field 'tw_title'", TextView.class);
    target.tw_content = Utils.findRequiredViewAsType(source, R.id.tw_content_cn, "field 'tw_content'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MedicalMedicationContentAdapter.ViewHolder target = this.target;
    // A repeated unbind throws, because target was set to null by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tw_title = null;
    target.tw_content = null;
  }
}
