/*
 * Shows merchants that have perks as pins on a Google Map, or sends the user to the merchants
 * screen when the map object is unavailable. onSetupControls finds the map and onInitFragment
 * reads the GPS position. When online, it first centers on a "My Location" marker and then sends a
 * "hasPerk:Y" search around that point. searchHandler caches the returned merchants and draws
 * them; a failed request or offline start draws the cached list with a warning label instead.
 * showMapViewWithShops keeps aMarkers parallel to aMerchants, shifted by one when a "My Location"
 * marker leads it, and both the info window adapter and the click handler depend on that
 * alignment.
 */
package com.daldafen.rewards.Sence.Fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.daldafen.rewards.Helpers.ResolutionSet.ResolutionSet;
import com.daldafen.rewards.Library.GeoLocation.GPSTracker;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.webimageloader.ImageLoader;
import com.webimageloader.Request;
import com.webimageloader.ext.ImageLoaderApplication;
import com.daldafen.rewards.R;
import com.daldafen.rewards.Sence.Activities.MainActivity;
import com.daldafen.rewards.Sence.Misc.Common;
import com.daldafen.rewards.Sence.Model.AppCacheManager;
import com.daldafen.rewards.Sence.Model.MMerchant;
import com.daldafen.rewards.Sence.Model.ModelHelper;
import com.daldafen.rewards.Sence.ServerAPI.CommManager;
import com.daldafen.rewards.Sence.ServerAPI.ComServiceParam;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/*
 =============================================================
 *
 *	Shows nearby merchants with perks on a Google Map
 *
 =============================================================
 */
public class RewardsMapFragment extends BaseFragment implements
		GoogleMap.OnInfoWindowClickListener
 {
    private View parentView = null;

    private RelativeLayout rlParent = null;
    private MapFragment mapFragment = null;
    private View mapFragmentView = null;

    private TextView lblWarning = null;

    private GoogleMap map = null;
    /**
     * Stays 0.0 until getCurrentLocation gets a fix, so with no GPS fix the search and the "My
     * Location" pin both use (0, 0).
     */
    private double longitude = 0.0f;
    private double latitude = 0.0f;

    /**
     * The list last drawn by showMapViewWithShops; merchant i belongs to marker i, or to marker i
     * + 1 when bHasMyLocMarker is set.
     */
    ArrayList<MMerchant> aMerchants = null;
    /**
     * Created only when the map exists, and filled in the order markers are added to the map.
     */
    ArrayList<Marker> aMarkers = null;

    private ImageLoader imageLoader = null;
    /**
     * Set by showOfflineData just before drawing so that showMapViewWithShops reveals lblWarning;
     * cleared once an online search is sent.
     */
    private boolean bShowingCachedData = false;
    private boolean bSupportGoogleMap = true;

    // true when the first entry of aMarkers is the "My Location" marker
    private boolean bHasMyLocMarker = false;

    private final int MAP_CAMERA_PADDING = 150;
    private final int MARKERWND_MAX_WIDTH = 400;
    private final int MARKERWND_HEIGHT = 72;
    private final int MARKERWND_TEXT_MARGIN = 15;
    private final int MARKERWND_RIGHT_MARGIN = 1;
    private final int MARKERWND_THUMB_DIMENSION = 60;
    private final int MARKERWND_SHOPNAME_HEIGHT = 35;
    private final int MARKERWND_ADDRESS_HEIGHT = 25;
    private final int MARKERWND_CENTER_SHOPNAME_HEIGHT = 60;

    //==== map info Window Adapter ================================

    private GoogleMap.InfoWindowAdapter mapInfoWndAdapter = new GoogleMap.InfoWindowAdapter() {
        // Returning null keeps the default info window frame and makes the map call
        // getInfoContents for the inner view.
        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // A null return for the "My Location" marker at index 0 lets the map fall back to its
            // default content, which shows that marker's title.
            int index = aMarkers.indexOf(marker);

            if (bHasMyLocMarker) {
                if (index == 0)
                    return null;
                else
                    index--;
            }

            // Relies on aMarkers and aMerchants having been rebuilt together by
            // showMapViewWithShops; otherwise the index can point at the wrong merchant or run
            // past the end.
            MMerchant merchant = aMerchants.get(index);

            View markerInfoWndView = getActivity().getLayoutInflater().inflate(R.layout.cell_map_markerinfo, null);

            RelativeLayout rlParent = (RelativeLayout) markerInfoWndView.findViewById(R.id.rlParent);
            ImageView ivThumb = (ImageView) markerInfoWndView.findViewById(R.id.ivThumb);
            TextView lblShopName = (TextView) markerInfoWndView.findViewById(R.id.lblShopName);
            TextView lblAddress = (TextView) markerInfoWndView.findViewById(R.id.lblAddress);
            TextView lblCenterShopName = (TextView) markerInfoWndView.findViewById(R.id.lblCenterShopName);

            // The merchant id rides on the view's tag so the async load callback can cache the
            // bitmap under the right id without capturing the merchant.
            ivThumb.setTag(merchant.id);

            // Room left for text: 400 - 2*15 - 1 - 60 = 309. The starting width of 91 plus that
            // room equals the 400 cap.
            int nAvailMaxWidth = MARKERWND_MAX_WIDTH - MARKERWND_TEXT_MARGIN * 2
                    - MARKERWND_RIGHT_MARGIN - MARKERWND_THUMB_DIMENSION;

            int nWidth = MARKERWND_TEXT_MARGIN * 2 + MARKERWND_RIGHT_MARGIN + MARKERWND_THUMB_DIMENSION;

            // With an address, the window shows two lines and is sized by the longer of them.
            // Example: name 180, address 240 gives 91 + 240 = 331; a 320-wide text exceeds 309 and
            // is capped at 400. Without an address, only the centered name label is shown and
            // sized the same way.
            if (!(merchant.address == null || merchant.address.isEmpty())) {
                int shopLen = Common.getTextWidth(lblShopName, merchant.place_name);
                int addrLen = Common.getTextWidth(lblAddress, merchant.address);
                int longerLen;

                if (shopLen < addrLen)
                    longerLen = addrLen;
                else
                    longerLen = shopLen;

                if (longerLen > nAvailMaxWidth)
                    nWidth = MARKERWND_MAX_WIDTH;
                else
                    nWidth += longerLen;

                lblShopName.setText(merchant.place_name);
                lblAddress.setText(merchant.address);
            }
            else {
                lblShopName.setVisibility(View.INVISIBLE);
                lblAddress.setVisibility(View.INVISIBLE);
                lblCenterShopName.setVisibility(View.VISIBLE);

                int shopLen = Common.getTextWidth(lblCenterShopName, merchant.place_name);

                if (shopLen > nAvailMaxWidth)
                    nWidth = MARKERWND_MAX_WIDTH;
                else
                    nWidth += shopLen;

                lblCenterShopName.setText(merchant.place_name);
            }

            // A cached bitmap is used when present; otherwise the image is loaded asynchronously
            // and cached on success, so the next time this window opens it takes the cached path.
            if (!(merchant.thumb_url == null || merchant.thumb_url.isEmpty())) {
                Bitmap bmp = AppCacheManager.sharedInstance().getBusinessThumbImage(merchant.id);

                if (bmp != null) {
                    ivThumb.setImageBitmap(bmp);
                }
                else {
                    imageLoader.load(ivThumb, new Request(merchant.thumb_url),
                        new ImageLoader.Listener<ImageView>() {

                            @Override
                            public void onSuccess(ImageView view, Bitmap result) {
                                view.setImageBitmap(result);

                                long bid = (long)view.getTag();
                                AppCacheManager.sharedInstance().putBusinessThumbImage(bid, result);
                            }

                            // A failed load leaves the thumbnail empty and caches nothing, so the
                            // next opening tries the download again.
                            @Override
                            public void onError(ImageView view, Throwable error) {

                            }
                        }, null);
                }
            }
            else
                ivThumb.setImageResource(R.drawable.default_business_thumb);

            // Applies the computed width and the fixed 72 height to the window's root layout.
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(nWidth, MARKERWND_HEIGHT);
            rlParent.setLayoutParams(param);

            ResolutionSet._instance.iterateChild(markerInfoWndView);

            return markerInfoWndView;
        }
    };

    //==== API handler ==========================================

    private AsyncHttpResponseHandler searchHandler = new AsyncHttpResponseHandler () {
        @Override
        public void onSuccess(String content) {
            // Ignores a response that arrives after the fragment has left its activity.
            super.onSuccess(content);
            // A fragment already detached from its activity has no map to show.
            if (getActivity() == null) return;

            try {
                JSONObject jsonObj = new JSONObject(content);

                // Any status other than success shows the server's own title and message in an
                // alert instead of drawing.
                if (jsonObj.getString(ComServiceParam.SVCP_RET_STATUS).equals(ComServiceParam.SVC_RETSTATUS_SUCCESS))
                {
                    ArrayList<MMerchant> arrayMerchants = ModelHelper.getMerchantsList(jsonObj.getJSONArray(ComServiceParam.SVCP_RET_PLACES));

                    // Caching the fresh list is what lets showOfflineData draw these merchants
                    // later when offline or after a failed request.
                    AppCacheManager.sharedInstance().putMerchantsList(arrayMerchants);
                    showMapViewWithShops(arrayMerchants);
                }
                else
                {
                    jsonObj.getString(ComServiceParam.SVCP_RET_CODE);
                    String sTitle = jsonObj.getString(ComServiceParam.SVCP_RET_TITLE);
                    String sMsg = jsonObj.getString(ComServiceParam.SVCP_RET_MESSAGE);

                    Common.showAlert(getActivity(), sTitle, sMsg);
                }
            } catch (JSONException e) {
                // Malformed JSON or a missing key ends here: nothing is drawn or alerted, and in
                // the online path the map keeps only the "My Location" view.
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            if (getActivity() == null) return;

            // A network failure falls back to the cached list with the warning label shown.
            showOfflineData();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.fragment_map, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        return parentView;
    }

    @Override
    public void onSetupControls() {
        rlParent = (RelativeLayout) parentView.findViewById(R.id.rlParent);

        mapFragmentView = parentView.findViewById(R.id.map);
        lblWarning = (TextView) parentView.findViewById(R.id.lblWarning);

        mapFragment = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.map);
        // getMap yields null when the map cannot be provided, and that null decides the whole
        // fallback path in onInitFragment.
        map = mapFragment.getMap();
        if (map == null)
            bSupportGoogleMap = false;

        // The markers list and image loader exist only in this case; every path that uses them is
        // reached only when the map is supported.
        if (bSupportGoogleMap) {
            aMarkers = new ArrayList<Marker>();
            imageLoader = ImageLoaderApplication.getLoader( getActivity() );
        }
    }

    @Override
    public void onInitFragment(Bundle savedInstanceState) {
        // Runs only on a fresh start; a restored fragment sends no new search.
        if (savedInstanceState == null) {
            if (!bSupportGoogleMap) {
                // Without a map the user is told so and sent to the merchants fragment, with
                // FRAGMENT_NONE as the last argument.
                Toast.makeText(getActivity(), "This phone does not support Google Map.", Toast.LENGTH_LONG).show();
                ((MainActivity)getActivity()).goToFragment(MainActivity.FRAGMENT_MERCHANTS, true, null, MainActivity.FRAGMENT_NONE);
            }
            else {
                // The map stays hidden until either the interim location view or the merchant pins
                // are drawn.
                hideWidgets();
                getCurrentLocation();

                if (Common.saveOnlineStatus(getActivity())) {
                    showMapByCurrentPos();
                    // Searches around whatever position getCurrentLocation left, which is (0, 0)
                    // when there was no fix.
                    CommManager.search(getActivity(), latitude, longitude, "hasPerk:Y", searchHandler);
                    bShowingCachedData = false;
                }
                else
                    showOfflineData();
            }
        }
    }

    //=========================================================

    private void showOfflineData() {
        // Draws the list saved by the last successful search, with the flag set first so the
        // warning appears.
        ArrayList<MMerchant> merchants = AppCacheManager.sharedInstance().getMerchantsList();
        bShowingCachedData = true;
        showMapViewWithShops(merchants);
    }

    private void hideWidgets() {
        mapFragmentView.setVisibility(View.INVISIBLE);
        lblWarning.setVisibility(View.GONE);
    }

    /**
     * With no fix, the previous latitude and longitude are kept and no position is saved.
     */
    private void getCurrentLocation() {
        GPSTracker gpsTracker = new GPSTracker(getActivity());

        if (gpsTracker.canGetLocation()) {
            latitude = gpsTracker.getLatitude();
            longitude = gpsTracker.getLongitude();

            Common.saveCurrentPosition(latitude, longitude);
        }
    }

    /**
     * Interim view while the search runs: it clears the map and shows only the user's position.
     * bHasMyLocMarker and the info window adapter are left untouched here.
     */
    private void showMapByCurrentPos()
    {
        mapFragmentView.setVisibility(View.VISIBLE);

        aMarkers.clear();
        map.clear();

        LatLng curPos = new LatLng(latitude, longitude);
        map.moveCamera(CameraUpdateFactory.newLatLng(curPos));

        Marker myLocMarker = map.addMarker(new MarkerOptions()
                .position(curPos)
                .title("My Location")
        );
        aMarkers.add(myLocMarker);
    }

    /**
     * Rebuilds every pin from scratch: the "My Location" marker first when a fix is available,
     * then one pin per merchant in list order, and finally fits the camera around all of them.
     */
    private void showMapViewWithShops(ArrayList<MMerchant> arrayMerchant) {
        mapFragmentView.setVisibility(View.VISIBLE);

        if (bShowingCachedData)
            lblWarning.setVisibility(View.VISIBLE);

        aMerchants = arrayMerchant;

        // Both the list and the map are cleared together so that marker indexes stay aligned with
        // merchant indexes.
        aMarkers.clear();
        map.clear();

        Marker pin = null;
        Marker myLocMarker = null;

        // A new tracker only decides whether to add the "My Location" marker; its position comes
        // from the latitude and longitude stored earlier, not from this tracker.
        GPSTracker gpsTracker = new GPSTracker(getActivity());

        bHasMyLocMarker = false;
        if (gpsTracker.canGetLocation()) {
            myLocMarker = map.addMarker(new MarkerOptions()
                            .position(new LatLng(latitude, longitude))
                            .title("My Location")
            );
            aMarkers.add(myLocMarker);
            bHasMyLocMarker = true;
        }

        for (MMerchant merchant : aMerchants) {
            pin = map.addMarker(new MarkerOptions()
                            .position(new LatLng(merchant.latitude, merchant.longitude))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin))
            );

            aMarkers.add(pin);
        }

        // With a single marker the bounds have zero size and the camera centers on that point; the
        // 150 padding keeps pins away from the edges.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Marker marker : aMarkers) {
            builder.include(marker.getPosition());
        }
        // build throws when there is no point at all, and moveCamera with bounds throws if the map
        // has not been laid out yet; the camera then stays where it was.
        try {
            LatLngBounds bounds = builder.build();
            int padding = MAP_CAMERA_PADDING;
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            map.moveCamera(cu);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The adapter and click listener are attached only after markers and merchants are
        // aligned, so their index lookups are valid.
        map.setInfoWindowAdapter(mapInfoWndAdapter);
        map.setOnInfoWindowClickListener(this);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Uses the same index shift as getInfoContents; a tap on the "My Location" window does
        // nothing, and any other tap opens that merchant with FRAGMENT_MAP as the last argument.
        int index = aMarkers.indexOf(marker);

        if (bHasMyLocMarker) {
            if (index == 0)
                return;
            else
                index--;
        }

        MMerchant merchant = aMerchants.get(index);
        ((MainActivity)getActivity()).goToFragment(MainActivity.FRAGMENT_MERCHANT, true, merchant, MainActivity.FRAGMENT_MAP);
    }
}
