/*
 * Binds the rows of a JSONArray shared with ResultListFragment to result_table_item views, showing
 * displayName, dateTime, typeName and the stored "checked" flag. Taps are reported by position to
 * the single listener set through setOnItemClickListener; the adapter itself never changes the
 * flag. A row matching an entry in FileTransfer's attachedResultArray by both displayName and
 * dateTime is drawn light green.
 */
package com.rennebex.v_connect.AdvancedMode;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rennebex.v_connect.App;
import com.rennebex.v_connect.FileTransfer;
import com.rennebex.v_connect.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultTableViewAdapter extends RecyclerView.Adapter {

    /**
     * Held by reference; getItemCount reads its live length, so the owner must call a notify
     * method after changing it.
     */
    private JSONArray list;


    public interface OnItemClickListener {
        void onClick(int position);
    }

    /**
     * May be null, in which case taps do nothing.
     */
    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public ResultTableViewAdapter(JSONArray itemArray) {
        list = itemArray;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.result_table_item, parent, false);

        return  new ResultItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        try {
            JSONObject data = list.getJSONObject(position);

            ((ResultItemViewHolder)holder).nameTextView.setText(data.getString("displayName"));
            ((ResultItemViewHolder)holder).dateTextView.setText(data.getString("dateTime"));
            ((ResultItemViewHolder)holder).testTextView.setText(data.getString("typeName"));

            boolean checked = data.getBoolean("checked");
            ((ResultItemViewHolder)holder).checkBox.setChecked(checked);

            // The click reads getAdapterPosition when tapped, not the bound position, so it still
            // names the right row after items move.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onClick(holder.getAdapterPosition());
                }
            });

            //check attached or not

            for (JSONObject attachedObj : FileTransfer.getInstance().attachedResultArray)
            {
                // A match needs both displayName and dateTime equal; it paints the row light green
                // and ends binding.
                if (attachedObj.getString("displayName").equals(data.getString("displayName")) && attachedObj.getString("dateTime").equals(data.getString("dateTime")))
                {
                    holder.itemView.setBackgroundColor(App.sharedInstance.getResources().getColor(R.color.lightgreen, null));
                    return;
                }


                // Set for each entry that does not match; a later match in the loop still
                // overrides it.
                holder.itemView.setBackgroundColor(Color.WHITE);

            }

        } catch (JSONException e) {
            // A row missing any key stops binding at that point, leaving the remaining fields as
            // the recycled view had them.
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return list.length();
    }

    /**
     * Looks up the checkbox and three labels once per row view, so binding skips repeated
     * findViewById calls.
     */
    class ResultItemViewHolder extends RecyclerView.ViewHolder
    {
        public CheckBox checkBox;
        public TextView nameTextView;
        public TextView dateTextView;
        public TextView testTextView;

        ResultItemViewHolder(@NonNull View itemView) {
            super(itemView);

            checkBox = itemView.findViewById(R.id.checkBox);
            nameTextView = itemView.findViewById(R.id.result_table_item_name);
            dateTextView = itemView.findViewById(R.id.result_table_item_date);
            testTextView = itemView.findViewById(R.id.result_table_item_test);

        }

    }
}
