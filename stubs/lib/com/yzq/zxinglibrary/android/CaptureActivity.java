/*
 * Stands in for the zxinglibrary QR scanner's CaptureActivity (com.github.yuzhiqiang1993:zxing),
 * which no registry serves. The camera is a device, so the code is typed in instead of scanned:
 * OK returns it as Constant.CODED_CONTENT with RESULT_OK.
 */
package com.yzq.zxinglibrary.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.yzq.zxinglibrary.common.Constant;

public class CaptureActivity extends Activity {

    private EditText codeEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        codeEdit = new EditText(this);
        codeEdit.setHint("Type the code");
        codeEdit.setSingleLine(true);
        layout.addView(codeEdit);

        Button okButton = new Button(this);
        okButton.setText("OK");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra(Constant.CODED_CONTENT, codeEdit.getText().toString());
                setResult(RESULT_OK, data);
                finish();
            }
        });
        layout.addView(okButton);

        setContentView(layout);
    }
}
