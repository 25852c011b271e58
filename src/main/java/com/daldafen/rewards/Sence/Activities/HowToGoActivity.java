/*
 * Shows directions between two points. onSetupControls reads source and destination coordinates
 * from the launching intent, passes them to a new HowToGoFragment, and adds that fragment to the
 * frame layout; the back button closes the screen.
 */
package com.daldafen.rewards.Sence.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;

import com.daldafen.rewards.R;
import com.daldafen.rewards.Sence.Fragments.HowToGoFragment;
import com.daldafen.rewards.Sence.Misc.Constants;

public class HowToGoActivity extends BaseFragmentActivity implements View.OnClickListener {
	
	// Control views
	private ImageButton ibBack = null;
	
	// Local data
	private double srcLatitude = 0, srcLongitude = 0;
	private double dstLatitude = 0, dstLongitude = 0;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate; onSetupControls looks up R.id.ibBack and adds
		// the fragment into R.id.framelayout, both of which require the layout to be set.
		setContentView(R.layout.activity_howtogo);
		super.onCreate(savedInstanceState);
	}
	
	

	@Override
	protected void onSetupControls() {
		ibBack = (ImageButton) findViewById(R.id.ibBack);
		ibBack.setOnClickListener(this);
		
		// Get source and destination coordinates
		Intent intent = getIntent();
		// A missing extra defaults to 0, which the fragment receives as an ordinary coordinate.
		double srcLatitude = intent.getDoubleExtra(Constants.IP_SRC_LATITUDE, 0);
		double srcLongitude = intent.getDoubleExtra(Constants.IP_SRC_LONGITUDE, 0);
		double dstLatitude = intent.getDoubleExtra(Constants.IP_DST_LATITUDE, 0);
		double dstLongitude = intent.getDoubleExtra(Constants.IP_DST_LONGITUDE, 0);
		
		
		// Initialize How-To-Go Fragment
		HowToGoFragment fragHowToGo = new HowToGoFragment();
		// The coordinates are passed to the fragment before the transaction that adds it is
		// committed.
		fragHowToGo.setPointsInfo(srcLatitude, srcLongitude, dstLatitude, dstLongitude);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.framelayout, fragHowToGo);
		ft.commit();
	}
	
	@Override
	protected void onInitVariables() {
		
	}

	/**
	 * Only ibBack registers this listener, so any click here closes the activity.
	 */
	@Override
	public void onClick(View view) {
		// Return to previous page
		finish();
	}

}
