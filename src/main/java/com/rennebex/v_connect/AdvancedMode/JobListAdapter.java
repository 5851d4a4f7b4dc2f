/*
 * Shows a list of report maps as rows of job_list_item, one row per map, with the "reportName" and
 * "account" values as text. The caller supplies the list by reference through the constructor or
 * updateData. An "rServerUploaded" flag shows or hides an upload mark, a "checked" flag colours
 * the row blue, and row taps go to one registered listener as the current adapter position.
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

import com.rennebex.v_connect.R;

import java.util.ArrayList;
import java.util.HashMap;

public class JobListAdapter extends RecyclerView.Adapter {

    public interface OnItemClickListener {
        public void onClick(int position);
    }

    ///////////////////////////////////////////////////////////////
    //Properities
    private ArrayList<HashMap<String, String>> list;
    private OnItemClickListener listener;

    ///////////////////////////////////////////////////////////////
    //Set Function
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    ///////////////////////////////////////////////////////////////
    //Life-cycle Functionality
    public JobListAdapter(ArrayList<HashMap<String, String>> data) {
        this.list = data;
    }

    /**
     * Replaces the list reference and redraws all rows.
     */
    public void updateData(ArrayList<HashMap<String, String>> data) {
        this.list = data;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.job_list_item, parent, false);
        return new JobListItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Unlike ExternalJobListAdapter, text values are set as stored with no "N/A" fallback, so
        // a missing key leaves the field empty.
        HashMap<String, String> reportData = list.get(position);
        ((JobListItemViewHolder)holder).nameTextView.setText(reportData.get("reportName"));
        ((JobListItemViewHolder)holder).accountTextView.setText(reportData.get("account"));

        // "rServerUploaded" counts as set only when it is the text "true" in any letter case;
        // anything else, including absence, hides the mark while keeping its space.
        if (Boolean.parseBoolean(reportData.get("rServerUploaded"))) {
            ((JobListItemViewHolder)holder).rServerMark.setVisibility(View.VISIBLE);
        } else {
            ((JobListItemViewHolder)holder).rServerMark.setVisibility(View.INVISIBLE);
        }

        // Both branches set a colour, so a recycled row never keeps the blue of the row it showed
        // before.
        if(Boolean.parseBoolean(reportData.get("checked"))){
            holder.itemView.setBackgroundColor(Color.parseColor("#00b4ff"));
        }else{
            holder.itemView.setBackgroundColor(Color.WHITE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position is read at tap time and may be RecyclerView.NO_POSITION (-1) if
                    // the row is mid-change.
                    listener.onClick(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class JobListItemViewHolder extends RecyclerView.ViewHolder {

        public TextView nameTextView;
        public TextView accountTextView;
        public ImageView rServerMark;

        JobListItemViewHolder(@NonNull View itemView) {
            super(itemView);

            nameTextView = itemView.findViewById(R.id.result_table_item_name);
            accountTextView = itemView.findViewById(R.id.result_table_item_account);
            rServerMark = itemView.findViewById(R.id.rServerMark);
        }
    }
}
