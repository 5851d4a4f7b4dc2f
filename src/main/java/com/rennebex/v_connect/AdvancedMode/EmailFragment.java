/*
 * Edits the email stored on the shared JobCreator job. The input is filled from it when the view
 * is created. Save writes the input back and pops, Close pops without writing, and Clear only
 * empties the input.
 */
package com.rennebex.v_connect.AdvancedMode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.rennebex.v_connect.BaseFragment;
import com.rennebex.v_connect.JobCreator;
import com.rennebex.v_connect.R;

public class EmailFragment extends BaseFragment {
    private TextView closeBtn, saveBtn, clearBtn;
    private EditText emailFiled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_email, container, false);

        initViews(rootView);

        initListener();

        // This must run after initViews, since it reads emailFiled.
        initDatas();

        return  rootView;
    }

    private void initListener() {
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JobCreator.getInstance().email = emailFiled.getText().toString();
                pop();
            }
        });

        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the input is emptied; JobCreator.email keeps its value unless Save is
                // pressed afterwards.
                emailFiled.setText("");
            }
        });
    }

    private void initViews(View rootView) {
        closeBtn = rootView.findViewById(R.id.closeBtn);
        saveBtn = rootView.findViewById(R.id.saveBtn);
        clearBtn = rootView.findViewById(R.id.clearBtn);
        emailFiled = rootView.findViewById(R.id.EMAIL_FILED);
    }

    private void initDatas() {
        emailFiled.setText(JobCreator.getInstance().email);
    }
}
