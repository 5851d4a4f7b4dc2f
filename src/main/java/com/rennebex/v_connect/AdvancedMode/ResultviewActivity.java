/*
 * Shows a downloaded result file in a WebView. It takes the file path from the "url" intent extra
 * set by ResultListFragment and finishes when the close button is tapped.
 */
package com.rennebex.v_connect.AdvancedMode;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.rennebex.v_connect.R;

public class ResultviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_result);

        initView();
    }

    private void initView() {

        WebView webView = findViewById(R.id.resultWebView);
        TextView closeBtn = findViewById(R.id.closeBtn);

        Intent intent = this.getIntent();
        String url = intent.getStringExtra("url");

        // Configure zoom, layout and local file access
        webView.getSettings().setSupportZoom(true);
        // Single-column layout fits the page to the screen width; overview mode starts zoomed out.
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setAllowFileAccess(true);

        webView.loadUrl("file://" + url);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResultviewActivity.this.finish();
            }
        });
    }
}
