/*
 * Supplies nationality rows to an ArrayAdapter-backed selector, with separate layouts for the
 * closed view and the drop-down list. getView and getDropDownView both route through bindView.
 * bindView inflates a row only when no recycled view is given and caches its two child views in an
 * ItemHolder stored as the view's tag.
 */
package com.mellator.sytalin.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellator.sytalin.common.R;
import com.sytalin.sdk.Nationality;

import java.util.List;

public class NationalityRegistrationAdapter extends ArrayAdapter<Nationality> {
    LayoutInflater inflater;

    public NationalityRegistrationAdapter(Context context, int resource, int textViewResourceId, List<Nationality> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    private View bindView(View v, int position, boolean dropDown) {
        Nationality nationality = getItem(position);
        ItemHolder ih = null;

        // A recycled view already carries its ItemHolder, so the view lookups happen only on first
        // inflation.
        if (v == null) {
            ih = new ItemHolder();
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (dropDown)
                v = inflater.inflate(R.layout.list_item_nationalities_dropdown, null, false);
            else
                v = inflater.inflate(R.layout.list_item_nationalities, null, false);

            ih.flag = (ImageView) v.findViewById(R.id.nationality_item_image);
            ih.description = (TextView) v.findViewById(R.id.nationality_item1);

            v.setTag(ih);
        }
        else {
            ih = (ItemHolder) v.getTag();
        }

        // A missing flag or an empty region description hides that view. Setting VISIBLE otherwise
        // undoes a hide left over on a recycled row.
        if (nationality.getFlag()==null)
            ih.flag.setVisibility(View.GONE);
        else {
            ih.flag.setImageBitmap(nationality.getFlag());
            ih.flag.setVisibility(View.VISIBLE);
        }

        String regionDescription = nationality.getRegionDescription();
        if (regionDescription.length()==0)
            ih.description.setVisibility(View.GONE);
        else {
            ih.description.setText(regionDescription);
            ih.description.setVisibility(View.VISIBLE);
        }

        return(v);
    }

    @Override
    public View getDropDownView(int position, View v, ViewGroup parent) { return(bindView(v, position, true)); }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        return(bindView(v, position, false));
    }

    /**
     * Cache of one row's child views, kept in the row's tag.
     */
    private class ItemHolder {
        TextView description;
        ImageView flag;
    }
}
