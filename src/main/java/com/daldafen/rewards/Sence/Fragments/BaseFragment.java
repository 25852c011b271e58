package com.daldafen.rewards.Sence.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the pages MainActivity shows. Subclasses inflate their view, then call
 * super.onCreateView, which looks up the controls and then loads the page.
 */
public class BaseFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		onSetupControls();
		onInitFragment(savedInstanceState);
		return null;
	}

	public void onSetupControls() {
	}

	/**
	 * Loads the page's data; MainActivity also calls it with null to refresh a page it shows again.
	 */
	public void onInitFragment(Bundle savedInstanceState) {
	}
}
