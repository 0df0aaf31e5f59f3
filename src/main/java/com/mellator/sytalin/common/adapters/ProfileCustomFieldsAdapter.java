/*
 * Shows profile custom fields from a list of JSON objects in a RecyclerView. Each object's first
 * key is the field label, which maps to an object with "value" and "type". Only "text" fields are
 * shown, either with the entered value or, when it is blank, with an add prompt. Taps on a shown
 * field reach the listener at most once per second, with the position read when tapped.
 */
package com.mellator.sytalin.common.adapters;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.common.R;
import com.mellator.sytalin.common.interfaces.OnItemClickListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileCustomFieldsAdapter extends RecyclerView.Adapter<ProfileCustomFieldsAdapter.ViewHolder> {
    private OnItemClickListener itemClickListener;
    private final List<JSONObject> jsonItems;
    private Context context;
    private long lastClickTime = 0;

    public ProfileCustomFieldsAdapter(List<JSONObject> items, Context context) {
        jsonItems = items;
        this.context = context;
    }

    public JSONObject getItem(int position){
        return this.jsonItems.get(position);
    }

    @Override
    public int getItemCount() {
        return this.jsonItems.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.my_customfield_top) TextView my_customfield_top;
        @BindView(R.id.my_customfield_top_add) TextView my_customfield_top_add;
        @BindView(R.id.my_customfield) RelativeLayout my_customfield;
        @BindView(R.id.my_customfield_text) TextView my_customfield_text;
        @BindView(R.id.customfield_section) RelativeLayout customfield_section;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        JSONObject json = this.jsonItems.get(holder.getAdapterPosition());
        // Only the first key of each object is used; an empty object has no key, so next() throws.
        String key = json.keys().next();

        holder.my_customfield_top.setText(key);

        // These defaults apply if parsing fails: the error is logged, type stays empty, and the
        // row is hidden below.
        String text = "";
        String type = "";
        try {
            JSONObject jsonObject = json.getJSONObject(key);
            text = jsonObject.getString("value");
            type = jsonObject.getString("type");
        }catch (JSONException e){
            Log.e("PCustomFieldsAdapt", e.getMessage() + "\n" + Log.getStackTraceString(e));
        }

        // For example, {"Blood group": {"value": " A+ ", "type": "text"}} shows "A+" with the add
        // prompt gone. A value of "  " hides the value block and shows the prompt instead.
        if (type.equals("text")){
            holder.customfield_section.setVisibility(View.VISIBLE);
            if (text.trim().length()>0) {
                holder.my_customfield_text.setText(text.trim());
                holder.my_customfield.setVisibility(View.VISIBLE);
                holder.my_customfield_top_add.setVisibility(View.GONE);
            }else {
                holder.my_customfield.setVisibility(View.GONE);
                holder.my_customfield_top_add.setVisibility(View.VISIBLE);
            }
            holder.customfield_section.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long now = SystemClock.elapsedRealtime();
                    // Taps are passed on only after a 1000 ms gap and only if a listener is set;
                    // the timestamp updates either way.
                    if (now - lastClickTime > 1000 && itemClickListener != null) {
                        itemClickListener.setOnItemClick(v, holder.getAdapterPosition());
                    }
                    lastClickTime = now;
                }
            });
        }else
            holder.customfield_section.setVisibility(View.GONE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The row is inflated against the parent without attaching, so RecyclerView adds it
        // itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_profilecustomfields, viewGroup, false);

        return new ViewHolder(view);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {this.itemClickListener = listener; }
}
