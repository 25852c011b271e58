/*
 * Shows the policy page in a WebView with one back button that closes the screen.
 */
package com.daldafen.rewards.Sence.Activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.daldafen.rewards.R;

public class PolicyActivity extends BaseActivity {
    private RelativeLayout rlParent = null;
    private ImageButton ibBack = null;
    private WebView webView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so it exists when the superclass's onCreate
        // runs.
        setContentView(R.layout.activity_policy);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSetupControls() {
        rlParent = (RelativeLayout)findViewById(R.id.rlParent);
        ibBack = (ImageButton)findViewById(R.id.ibBack);
        webView = (WebView) findViewById(R.id.webView);

        ibBack.setOnClickListener(ibBackOnClickListener);

        // The page is loaded from a fixed remote address each time the screen is set up.
        webView.loadUrl("http://rewards-app.example/policy.html");
    }

    @Override
    protected void onInitVariables() {

    }

    private View.OnClickListener ibBackOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Finishing returns to whichever screen opened this one.
            finish();
        }
    };
}
