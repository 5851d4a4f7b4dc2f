/*
 * Lets the user take pictures with the system camera and review them in a three-column grid before
 * leaving the screen. Captured bitmaps go into the picsArray list held by the JobCreator
 * singleton, and the grid adapter displays from that same list object, so each add or remove is
 * followed by notifyDataSetChanged. The camera button asks for runtime permissions first, and a
 * delete tap removes one picture. The close button discards every picture, while the next button
 * leaves them in place; both then call pop.
 */
package com.rennebex.v_connect.AdvancedMode;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennebex.v_connect.BaseFragment;
import com.rennebex.v_connect.JobCreator;
import com.rennebex.v_connect.R;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.util.ArrayList;

public class PictureListFragment extends BaseFragment {
    /**
     * Request code that ties onActivityResult to the capture started from the camera button.
     */
    private static final int SYSTEM_CAMERA_REQUESTCODE = 0x1024;

    private RecyclerView recyclerView;
    private ImageView closeBtn;
    private TextView nextBtn;
    private ImageView cameraBtn;

    /**
     * Read once when the fragment is constructed; from then on the fragment and JobCreator share
     * one list object.
     */
    private ArrayList<Bitmap> picsArray = JobCreator.getInstance().picsArray;
    private PictureListViewAdapter recyclerViewAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_picture_list, container, false);

        // Adds the keep-screen-on flag to the host activity's window, not to this fragment's view.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // initDatas must run first: it finds the buttons and creates the adapter that initListener
        // attaches listeners to, which would otherwise still be null.
        initDatas(view);
        initListener();

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful capture of the camera request adds its "data" extra, which is the small
        // thumbnail the camera returns. A missing extra adds null.
        if (requestCode == SYSTEM_CAMERA_REQUESTCODE && resultCode == Activity.RESULT_OK && data != null) {
            Bitmap bitm = data.getParcelableExtra("data");
            picsArray.add(bitm);
            // A capture makes the list non-empty, so the next button is shown again after the
            // delete handler may have hidden it.
            nextBtn.setVisibility(View.VISIBLE);
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    private void initListener() {
        cameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both camera and storage-read permissions must be granted before the capture
                // intent starts; if either is refused, the app's system settings page opens so the
                // user can grant it, and a toast is shown.
                AndPermission.with(getActivity())
                        .runtime()
                        .permission(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
                        .onGranted(new Action() {
                            @Override
                            public void onAction(Object data) {
                                Intent intent = new Intent();
                                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                                // No EXTRA_OUTPUT is set on the intent, which is why the result
                                // carries the image in its extras.
                                startActivityForResult(intent, SYSTEM_CAMERA_REQUESTCODE);
                            }
                        })
                        .onDenied(new Action() {
                            @Override
                            public void onAction(Object data) {
                                Uri packageURI = Uri.parse("package:" + getActivity().getPackageName());
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);

                                Toast.makeText(getActivity(), "permission denied.", Toast.LENGTH_LONG).show();
                            }
                        })
                        .start();
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close empties the shared list before pop, so no picture taken here stays in
                // JobCreator; next pops with the list untouched.
                PictureListFragment.this.picsArray.clear();
                pop();

            }
        });

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });

        recyclerViewAdapter.setOnItemClickListener(new PictureListViewAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                // The position comes from getAdapterPosition and is -1 while the list waits to be
                // laid out again; such a tap removes nothing.
                if (position == RecyclerView.NO_POSITION)
                    return;
                // position is an int, so ArrayList.remove(int) drops the entry at that index
                // rather than searching for an equal object.
                PictureListFragment.this.picsArray.remove(position);
                PictureListFragment.this.recyclerViewAdapter.notifyDataSetChanged();

                if (picsArray.size() == 0) {
                    nextBtn.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    private void initDatas(View view) {
        recyclerView = view.findViewById(R.id.pictureListView);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        // The adapter gets the same list object, not a copy, which is why the fragment only needs
        // notifyDataSetChanged after changing picsArray.
        recyclerViewAdapter = new PictureListViewAdapter(picsArray);
        recyclerView.setAdapter(recyclerViewAdapter);

        closeBtn = view.findViewById(R.id.closeBtn);
        nextBtn = view.findViewById(R.id.nextBtn);
        cameraBtn = view.findViewById(R.id.cameraBtn);
    }
}
