/*
 * Shows the terms of use as a web page. The layout is set before BaseActivity.onCreate runs;
 * onSetupControls then binds the back button and loads a fixed address into the WebView. The back
 * button just closes the screen.
 */
package com.daldafen.rewards.Sence.Activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.daldafen.rewards.R;

public class TermsOfUseActivity extends BaseActivity {

    /**
     *      UI CONTROLS
     */
    private RelativeLayout rlParent = null;


    private ImageButton ibBack = null;
    private WebView webView = null;
    /////////////////////////////////////////////////////////////////////
    /**
     *      SYSTEM CALL BACKS
     */
    /////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_termsofuse);
        super.onCreate(savedInstanceState);
    }

    /**
     * Nothing needs preparing before the controls are set up, so the override is empty.
     */
    @Override
    protected void onInitVariables() {

    }

    @Override
    protected void onSetupControls() {

        /**
         *      MAPS THE VIEWS TO THEIR OBJECTS
         */
        rlParent = (RelativeLayout) findViewById(R.id.rlParent);
        ibBack = (ImageButton) findViewById(R.id.ibBack);
        webView = (WebView) findViewById(R.id.webView);

        /**
         *      INSTALL LISTENERS
         */
        ibBack.setOnClickListener(ibBackOnClickListener);
        // The page is loaded by address from the network each time the controls are set up, so it
        // shows whatever the host currently serves.
        webView.loadUrl("http://app-host.example/terms.html");

    }

    ////////////////////////////////////////////////////////////////////////////////////
    /**
     *      ON CLICK LISTENERS
     */
    ////////////////////////////////////////////////////////////////////////////////////
    /**
     *      CLOSE ACTIVITY
     */
    private View.OnClickListener ibBackOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Finishing returns to whichever screen opened this one.
            finish();
        }
    };


}
