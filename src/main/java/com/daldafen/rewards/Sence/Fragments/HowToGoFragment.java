/*
 * Shows one map marker for the user and one for the merchant, and moves the camera so that both
 * fit. The caller sets both points with setPointsInfo before the view is created; until then both
 * sit at 0,0. The map comes from a MapFragment found by id in the activity's framework fragment
 * manager, not in this fragment's child manager.
 */
package com.daldafen.rewards.Sence.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.daldafen.rewards.R;

/**
 * Shows the user's position and the merchant's on a map, with the camera fitting both.
 */
public class HowToGoFragment extends Fragment {
	/**
	 * Padding in pixels kept between the bounds of the two markers and the edges of the map.
	 */
	private static final int MAP_CAMERA_PADDING = 150;

	private LatLng source = new LatLng(0, 0);
	private LatLng destination = new LatLng(0, 0);

	public void setPointsInfo(double srcLatitude, double srcLongitude, double dstLatitude, double dstLongitude) {
		source = new LatLng(srcLatitude, srcLongitude);
		destination = new LatLng(dstLatitude, dstLongitude);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parentView = inflater.inflate(R.layout.fragment_map, container, false);

		MapFragment mapFragment = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.map);
		GoogleMap map = mapFragment.getMap();
		// getMap returns null while the map is not available; in that case the markers and the
		// camera move are skipped.
		if (map != null) {
			map.clear();
			map.addMarker(new MarkerOptions().position(source).title("My Location"));
			map.addMarker(new MarkerOptions().position(destination).title("Merchant")
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin)));
			LatLngBounds bounds = new LatLngBounds.Builder().include(source).include(destination).build();
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, MAP_CAMERA_PADDING));
		}
		return parentView;
	}
}
