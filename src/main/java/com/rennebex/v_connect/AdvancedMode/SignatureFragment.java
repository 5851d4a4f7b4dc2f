/*
 * Shows the job's signature beside the current date and time, and lets the user replace it by
 * drawing one in SignaturePadActivity. The chosen bitmap is kept in signatureImage and is written
 * to JobCreator's signatureBitmap only when Next is pressed; Close leaves JobCreator unchanged.
 * The keep-screen-on flag is added to the activity window, and an email screen can be pushed on
 * top from here.
 */
package com.rennebex.v_connect.AdvancedMode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennebex.v_connect.BaseFragment;
import com.rennebex.v_connect.JobCreator;
import com.rennebex.v_connect.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SignatureFragment extends BaseFragment {

    /**
     * Sent with the pad request; onActivityResult checks only the result code, not this value.
     */
    private static final int request_signature_image_code = 1;
    private ImageView closeBtn;
    private TextView nextBtn;
    private ImageView emailBtn;
    private ImageView signatureView;
    private TextView dateLabel;
    private TextView timeLabel;

    /**
     * Pending signature: null until one comes from JobCreator or the pad.
     */
    private Bitmap signatureImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_signature, container,false);
        // Keeps the display awake while this screen is open.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // initViews runs first because both calls after it use the view fields.
        initViews(view);

        initListener();

        initDatas();

        return view;
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initDatas() {

        // Shows a signature stored earlier and keeps it, so pressing Next without re-signing
        // stores it again.
        signatureImage = JobCreator.getInstance().signatureBitmap;
        if (JobCreator.getInstance().signatureBitmap != null)
            signatureView.setImageBitmap(JobCreator.getInstance().signatureBitmap);

        //show date & time

        Date date = new Date();
        // Both labels format the same Date, so they show one moment; HH:mm is 24-hour, e.g. 14:05
        // for five past two in the afternoon.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = dateFormat.format(date);

        dateFormat = new SimpleDateFormat("HH:mm");
        String formattedTime = dateFormat.format(date);

        dateLabel.setText(formattedDate);
        timeLabel.setText(formattedTime);

    }

    private void initListener() {

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });

        signatureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //open signature capture activity

                Intent intent = new Intent();
                intent.setClass(getActivity(), SignaturePadActivity.class);
                // The drawn signature comes back through onActivityResult.
                startActivityForResult(intent, request_signature_image_code);
            }
        });

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //go next
                JobCreator.getInstance().signatureBitmap = signatureImage;
                // Next is the only path that stores signatureImage, unchanged or newly drawn, into
                // JobCreator.
                pop();

            }
        });

        emailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //send email

                EmailFragment emailFragment = new EmailFragment();
                // Pushed on top, so this fragment and its pending signature stay underneath.
                add(emailFragment);
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only result code 1 is taken as a signature; any other code leaves the current image in
        // place.
        if (resultCode == 1)
        {
            byte[] signatureImageBytes = data.getByteArrayExtra("signatureImageBytes");
            // Decodes the whole byte array sent under "signatureImageBytes" into the bitmap that
            // Next will store.
            signatureImage = BitmapFactory.decodeByteArray(signatureImageBytes, 0, signatureImageBytes.length);

            signatureView.setImageBitmap(signatureImage);
        }

    }

    private void initViews(View view) {

        closeBtn = view.findViewById(R.id.closeBtn);
        nextBtn = view.findViewById(R.id.nextBtn);
        emailBtn = view.findViewById(R.id.emailBtn);
        signatureView = view.findViewById(R.id.signatureView);
        dateLabel = view.findViewById(R.id.dateLabel);
        timeLabel = view.findViewById(R.id.timeLabel);
    }
}
