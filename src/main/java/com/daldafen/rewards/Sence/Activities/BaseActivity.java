package com.daldafen.rewards.Sence.Activities;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the plain activities. Subclasses set their layout before calling super.onCreate, which
 * then prepares their data and their views, in that order.
 */
public abstract class BaseActivity extends Activity {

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
