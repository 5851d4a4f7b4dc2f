/*
 * Binds a list of string maps, one per job, to rows of the external_job_list_item layout inside a
 * RecyclerView. The caller hands the list in through the constructor or updateData.
 * onBindViewHolder reads fixed keys from the map at each position and fills six text fields, using
 * "N/A" for missing or empty values. It also toggles an upload mark and picks the row colour from
 * flag keys, and passes row taps to the one registered OnItemClickListener as the row's current
 * adapter position.
 */
package com.rennebex.v_connect.AdvancedMode;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rennebex.v_connect.App;
import com.rennebex.v_connect.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ExternalJobListAdapter extends RecyclerView.Adapter {

    /**
     * Callback for row taps; the position is the adapter position at tap time, which RecyclerView
     * reports as NO_POSITION (-1) while a layout is pending.
     */
    public interface OnItemClickListener {
        public void onClick(int position);
    }

    ///////////////////////////////////////////////////////////////
    //Properities
    private ArrayList<HashMap<String, String>> list;
    /**
     * Null until setOnItemClickListener is called; taps before then are ignored.
     */
    private OnItemClickListener listener;

    ///////////////////////////////////////////////////////////////
    //Set Function
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    ///////////////////////////////////////////////////////////////
    //Life-cycle Functionality
    public ExternalJobListAdapter(ArrayList<HashMap<String, String>> data) {
        this.list = data;
    }

    /**
     * Swaps in a new list reference and redraws every row; the adapter keeps the caller's list
     * object itself, so in-place edits to it also need a notify call to appear.
     */
    public void updateData(ArrayList<HashMap<String, String>> data) {
        this.list = data;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing the parent still
        // lets the layout root's parameters apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.external_job_list_item, parent, false);
        return new JobListItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        HashMap<String, String> jobData = list.get(position);

        // Each text field follows the same rule: a missing key or an empty value shows "N/A", so
        // "id" = "" prints N/A while "id" = "42" prints 42.
        if (jobData.get("id") != null && jobData.get("id").length() > 0) {
            ((JobListItemViewHolder) holder).idTextView.setText(jobData.get("id"));
        } else {
            ((JobListItemViewHolder) holder).idTextView.setText("N/A");
        }

        if (jobData.get("job_ref") != null && jobData.get("job_ref").length() > 0) {
            ((JobListItemViewHolder) holder).referenceTextView.setText(jobData.get("job_ref"));
        } else {
            ((JobListItemViewHolder) holder).referenceTextView.setText("N/A");
        }

        if (jobData.get("service_description") != null && jobData.get("service_description").length() > 0) {
            ((JobListItemViewHolder) holder).serviceTypeTextView.setText(jobData.get("service_description"));
        } else {
            ((JobListItemViewHolder) holder).serviceTypeTextView.setText("N/A");
        }


        // The "comments" value goes into the view held as siteTypeTextView and "address" into
        // endTextView; the holder field names do not match the keys they show.
        if (jobData.get("comments") != null && jobData.get("comments").length() > 0) {
            ((JobListItemViewHolder) holder).siteTypeTextView.setText(jobData.get("comments"));
        } else {
            ((JobListItemViewHolder) holder).siteTypeTextView.setText("N/A");
        }


        if (jobData.get("address") != null && jobData.get("address").length() > 0) {
            ((JobListItemViewHolder) holder).endTextView.setText(jobData.get("address"));
        } else {
            ((JobListItemViewHolder) holder).endTextView.setText("N/A");
        }

        if (jobData.get("jobOwner") != null && jobData.get("jobOwner").length() > 0) {
            ((JobListItemViewHolder) holder).jobOwnerTextView.setText(jobData.get("jobOwner"));
        } else {
            ((JobListItemViewHolder) holder).jobOwnerTextView.setText("N/A");
        }


        // parseBoolean is true only for the text "true" in any letter case, so a missing key, "1"
        // or "yes" all hide the mark; INVISIBLE keeps the mark's space so the row layout does not
        // shift.
        if (Boolean.parseBoolean(jobData.get("rServerUploaded"))) {
            ((JobListItemViewHolder) holder).rServerMark.setVisibility(View.VISIBLE);
        } else {
            ((JobListItemViewHolder) holder).rServerMark.setVisibility(View.INVISIBLE);
        }

        // Colour priority: "checked" gives blue, otherwise "done" gives light green, otherwise
        // white; a row with both flags "true" shows blue.
        if (Boolean.parseBoolean(jobData.get("checked"))) {
            holder.itemView.setBackgroundColor(Color.parseColor("#00b4ff"));
        } else {
            holder.itemView.setBackgroundColor(Color.WHITE);
            if (Boolean.parseBoolean(jobData.get("done"))) {
                holder.itemView.setBackgroundColor(App.sharedInstance.getResources().getColor(R.color.lightgreen, null));
            }else{
                holder.itemView.setBackgroundColor(Color.WHITE);
            }
        }

        // The listener is set again on every bind and reads the position when tapped rather than
        // using the bind argument, so a row that moved after binding still reports where it now
        // sits.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Caches the seven child views, looked up once per inflated row, so binding does not search
     * the view tree again.
     */
    class JobListItemViewHolder extends RecyclerView.ViewHolder {

        public TextView idTextView;
        public TextView referenceTextView;
        public TextView serviceTypeTextView;
        public TextView siteTypeTextView;
        public TextView endTextView;
        public TextView jobOwnerTextView;
        public ImageView rServerMark;

        JobListItemViewHolder(@NonNull View itemView) {
            super(itemView);

            idTextView = itemView.findViewById(R.id.external_table_item_id);
            referenceTextView = itemView.findViewById(R.id.external_table_item_reference);
            serviceTypeTextView = itemView.findViewById(R.id.serviceTypeTextView);
            siteTypeTextView = itemView.findViewById(R.id.external_table_item_site_type);
            endTextView = itemView.findViewById(R.id.external_table_item_end);
            jobOwnerTextView = itemView.findViewById(R.id.external_table_item_job_owner);
            rServerMark = itemView.findViewById(R.id.rServerMark);
        }
    }
}
