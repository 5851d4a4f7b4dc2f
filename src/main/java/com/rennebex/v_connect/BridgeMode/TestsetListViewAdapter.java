/*
 * Backs a RecyclerView of pair records. setData stores the caller's list object itself rather than
 * a copy, so later edits to that list reach the rows only when the adapter is notified.
 * onBindViewHolder fills a row from the record at its position and attaches a click handler that
 * forwards that record to the listener set through setOnItemClickListener.
 */
package com.rennebex.v_connect.BridgeMode;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rennebex.v_connect.PairRecords;
import com.rennebex.v_connect.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per pair record with type name and serial number; a tap hands the record to the
 * listener.
 */
public class TestsetListViewAdapter extends RecyclerView.Adapter {

    public interface OnItemClickListener {
        public void onClick(PairRecords.PairRecord record);
    }

    ///////////////////////////////////////////////////////////////
    //Properities
    private List<PairRecords.PairRecord> list = new ArrayList<PairRecords.PairRecord>();
    /**
     * Read when a row is tapped, not when it is bound, so setting or replacing it later also
     * affects rows already shown; while it is null, taps do nothing.
     */
    private OnItemClickListener listener;

    ///////////////////////////////////////////////////////////////
    //Set Function
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    // The caller notifies after setting, so it can say which row changed.
    public void setData(List<PairRecords.PairRecord> data) {
        this.list = data;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.testset_list_item, parent, false);
        return new TestsetItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The click handler captures this record, and every rebind installs a new handler, so a
        // recycled row reports the record it currently shows.
        PairRecords.PairRecord record = list.get(position);
        ((TestsetItemViewHolder) holder).typeNameTextView.setText(record.tesetTypeName);
        ((TestsetItemViewHolder) holder).snTextView.setText(record.sn);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(record);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Inner class, so each holder keeps a reference to its adapter; it looks up the two text views
     * once per inflated row.
     */
    class TestsetItemViewHolder extends RecyclerView.ViewHolder {

        public TextView typeNameTextView;
        public TextView snTextView;

        TestsetItemViewHolder(@NonNull View itemView) {
            super(itemView);

            typeNameTextView = itemView.findViewById(R.id.typeNameTextView);
            snTextView = itemView.findViewById(R.id.snTextView);
        }
    }
}
