/*
 * Shows bitmaps from a caller-owned list in picture_list_item cells, each with a delete button.
 * The adapter keeps the list passed to the constructor and reads it on every bind, so the owner
 * changes that list and calls a notify method to refresh. Delete taps report the cell's current
 * adapter position to the one registered listener and remove nothing themselves.
 */
package com.rennebex.v_connect.AdvancedMode;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rennebex.v_connect.R;

import java.util.ArrayList;

public class PictureListViewAdapter extends RecyclerView.Adapter {

    public interface OnItemClickListener {
        public void onClick(int position);
    }

    ///////////////////////////////////////////////////////////////
    //Properities
    private ArrayList<Bitmap> list;
    /**
     * Null until setOnItemClickListener runs; delete taps before then do nothing.
     */
    private PictureListViewAdapter.OnItemClickListener listener;

    ///////////////////////////////////////////////////////////////
    //Set Function
    public void setOnItemClickListener(PictureListViewAdapter.OnItemClickListener listener) {
        this.listener = listener;
    }

    ///////////////////////////////////////////////////////////////
    //Life-cycle Functionality
    public PictureListViewAdapter(ArrayList<Bitmap> data) {
        this.list = data;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.picture_list_item, parent, false);
        return new PictureListViewAdapter.PictureItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        Bitmap bitmap = list.get(position);
        ((PictureItemViewHolder) holder).picView.setImageBitmap(bitmap);

        ((PictureItemViewHolder) holder).deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the delete button reacts, not the whole cell; its listener is replaced on
                // each bind and reads the position at tap time, so it stays correct after earlier
                // cells are removed, though it may be RecyclerView.NO_POSITION (-1).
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
     * Holds the image and delete views, found once per inflated cell.
     */
    class PictureItemViewHolder extends RecyclerView.ViewHolder {

        public ImageView picView;
        public ImageView deleteBtn;

        PictureItemViewHolder(@NonNull View itemView) {
            super(itemView);

            picView = itemView.findViewById(R.id.picImageView);
            deleteBtn = itemView.findViewById(R.id.deleteBtn);
        }
    }
}
