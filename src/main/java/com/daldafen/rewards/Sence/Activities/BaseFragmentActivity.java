package com.daldafen.rewards.Sence.Activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the activities that host fragments. Subclasses set their layout before calling
 * super.onCreate, which then prepares their data and their views, in that order.
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onInitVariables();
		onSetupControls();
	}

	/** Reads what the screen needs before its views are set up; most screens override it. */
	protected void onInitVariables() {
	}

	protected abstract void onSetupControls();
}
