/*
 * Shows merchants with perks near the device's position in a pull-to-refresh list with a search
 * box above it. On first creation (no saved state) it clears the list and reads the GPS position.
 * It then either asks the server for all perk merchants or, when Common reports offline, loads the
 * cached list with a warning label. Every server reply goes to one shared handler, which caches
 * the merchants and refills the list; a failed request falls back to the cache. Clearing, closing
 * or submitting the search, or leaving the field with text in it, resends the query with the
 * stored latitude and longitude. Vertical swipes on the list toggle full screen through the host
 * activity.
 */
package com.daldafen.rewards.Sence.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.daldafen.rewards.Helpers.ResolutionSet.ResolutionSet;
import com.daldafen.rewards.Library.Android_PullToRefresh.PullToRefreshBase;
import com.daldafen.rewards.Library.Android_PullToRefresh.PullToRefreshListView;
import com.daldafen.rewards.Library.GeoLocation.GPSTracker;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.daldafen.rewards.R;
import com.daldafen.rewards.Sence.Activities.MainActivity;
import com.daldafen.rewards.Sence.Adapters.MerchantsListAdapter;
import com.daldafen.rewards.Sence.Misc.Common;
import com.daldafen.rewards.Sence.Model.AppCacheManager;
import com.daldafen.rewards.Sence.Model.MMerchant;
import com.daldafen.rewards.Sence.Model.ModelHelper;
import com.daldafen.rewards.Sence.ServerAPI.CommManager;
import com.daldafen.rewards.Sence.ServerAPI.ComServiceParam;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MerchantsListFragment extends BaseFragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    public MerchantsListFragment() {}
    Context thiscontext;
    /**
     * Both stay 0 until getCurrentLocation gets a fix, so a search made without a fix sends 0, 0
     * as the position.
     */
    private double longitude=0, latitude=0;

    private TextView lblWarning=null, lblNoShop=null;
    private PullToRefreshListView lvMerchants=null;
    private View parentView = null;
    private SearchView searchView = null;
    private EditText searchEditText = null;

    ArrayList<MMerchant> aMerchants = null;
    MerchantsListAdapter adapter = null;
    /**
     * Must be set before updateListView runs, which reads it to choose between showing the warning
     * and enabling pull-to-refresh.
     */
    boolean bShowingCachedData = false;
    /**
     * True when every row fits on screen; it stops an upward swipe from entering full screen when
     * there is nothing to scroll.
     */
    boolean isLessMerchant = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.fragment_merchantslist, container, false);
        thiscontext = container.getContext();
        super.onCreateView(inflater, container, savedInstanceState);

        return parentView;
    }

    @Override
    public void onSetupControls() {
        lblWarning = (TextView) parentView.findViewById(R.id.lblWarning);
        lblNoShop = (TextView) parentView.findViewById(R.id.lblNoShop);
        lvMerchants = (PullToRefreshListView) parentView.findViewById(R.id.lvMerchants);

        searchView = (SearchView) parentView.findViewById(R.id.search);
        // Together with onActionViewExpanded and clearFocus, these calls keep the field expanded
        // but without focus when the screen first appears.
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setFocusable(false);
        searchView.onActionViewExpanded();
        searchView.setSubmitButtonEnabled(false);
        searchView.setQueryHint("Search Merchants...");
        searchView.clearFocus();

        // The text field and the close button are internal views of the platform SearchView,
        // looked up at runtime by their framework id names.
        int searchSrcTextId = getResources().getIdentifier("android:id/search_src_text", null, null);
        searchEditText = (EditText) searchView.findViewById(searchSrcTextId);

        // Leaving the field with text in it runs the name search with that text, as well as
        // submitting does.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean queryTextFocused) {
                if (!queryTextFocused && searchEditText.getText().length() > 0) {
                    // The typed text goes into the filter as-is; for example, "cafe" sends
                    // "(hasPerk:Y) AND (name:cafe)".
                    CommManager.search(getActivity(), latitude, longitude, "(hasPerk:Y) AND (name:" + searchEditText.getText() + ")", searchHandler);
                }
            }
        });

        int closeButtonId = getResources().getIdentifier("android:id/search_close_btn", null, null);
        ImageView closeButtonImage = (ImageView) searchView.findViewById(closeButtonId);
        // Replaces the close button's own handling: it empties the query without submitting it,
        // drops focus and reloads the unfiltered list.
        closeButtonImage.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                searchView.setQuery("", false);
                searchView.clearFocus();
                CommManager.search(getActivity(), latitude, longitude, "hasPerk:Y", searchHandler);
            }

        });

        lvMerchants.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The touch listener is installed only after the first scroll-state change. Each
                // later change installs a fresh one, so swipes before any scrolling do nothing.
                view.setOnTouchListener(new View.OnTouchListener() {
                    private float mInitialY, mLastY;
                    MainActivity mainActivity = (MainActivity) getActivity();

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                mInitialY = event.getY();
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // A start of 0 means none was recorded, for example when the
                                // listener was installed after ACTION_DOWN; the first move then
                                // supplies the start.
                                if(mInitialY == 0)
                                    mInitialY = event.getY();
                                break;
                            case MotionEvent.ACTION_UP:
                                mLastY = event.getY();
                                // A larger Y means the finger moved down the screen. For example,
                                // down at 400 and up at 250 enters full screen and hides the
                                // search box, but only when the list overflows. Equal values
                                // change nothing.
                                if(mLastY > mInitialY) {
                                    mainActivity.exitFullScreen();
                                    searchView.setVisibility(View.VISIBLE);
                                }
                                else if(mLastY < mInitialY && !isLessMerchant) {
                                    mainActivity.enterFullScreen();
                                    searchView.setVisibility(View.GONE);
                                }
                                mInitialY = 0;
                                break;
                        }

                        // Returning false leaves the touch to the list, so scrolling and pulling
                        // still work.
                        return false;
                    }
                });
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                 // For example, 6 visible of 6 total gives true; 6 of 20 gives false.
                 isLessMerchant = (visibleItemCount == totalItemCount);
            }
        });

        // The adapter holds this same list object, so later updates change it in place and then
        // notify the adapter.
        aMerchants = new ArrayList<>();
        adapter = new MerchantsListAdapter(getActivity(), aMerchants);
        lvMerchants.setAdapter(adapter);

        ResolutionSet._instance.iterateChild(lblNoShop);
    }

    @Override
    public void onInitFragment(Bundle savedInstanceState) {
        // With saved state nothing is loaded, and the list keeps the empty state set up in
        // onSetupControls.
        if (savedInstanceState == null) {
            // Depends on onSetupControls having already created the list, adapter and labels.
            hideWidgets();

            getCurrentLocation();
            if (Common.saveOnlineStatus(getActivity())) {
                CommManager.search(getActivity(), latitude, longitude, "hasPerk:Y", searchHandler);
                bShowingCachedData = false;
            }
            else {
                showOfflineData();
            }
        }
    }

    private void showOfflineData() {
        // The cache may hold nothing; a null result makes updateListView show the no-shop label.
        ArrayList<MMerchant> merchants = AppCacheManager.sharedInstance().getMerchantsList();
        bShowingCachedData = true;
        updateListView(merchants);
    }

    private void hideWidgets() {
        aMerchants.clear();
        adapter.notifyDataSetChanged();
        lvMerchants.setMode(PullToRefreshBase.Mode.DISABLED);

        lblWarning.setVisibility(View.GONE);
        lblNoShop.setVisibility(View.GONE);
    }

    /**
     * A null list keeps the current rows and shows the no-shop label. Any other list replaces the
     * rows and hides the label.
     */
    private void updateListView(ArrayList<MMerchant> merchants)
    {
        if (merchants !=null) {
            aMerchants.clear();
            for (MMerchant merchant : merchants) {
                aMerchants.add(merchant);
            }
            adapter.notifyDataSetChanged();
            lblNoShop.setVisibility(View.GONE);
        }
        else {
            lblNoShop.setVisibility(View.VISIBLE);
        }

        // Cached data leaves the pull mode as hideWidgets set it (disabled). Only live data turns
        // on pull-from-start.
        if (bShowingCachedData) {
            lblWarning.setVisibility(View.VISIBLE);
        }
        else {
            lblWarning.setVisibility(View.GONE);
            lvMerchants.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    /**
     * When no fix is available, the previous coordinates (initially 0) remain in use.
     */
    private void getCurrentLocation() {
        GPSTracker gpsTracker = new GPSTracker(getActivity() );
        if(gpsTracker.canGetLocation()){
            latitude = gpsTracker.getLatitude();
            longitude = gpsTracker.getLongitude();
            Common.saveCurrentPosition(latitude, longitude);
        }
    }

    /**
     * Shared by every search path, so whichever reply arrives last decides the rows shown and the
     * cached list.
     */
    private AsyncHttpResponseHandler searchHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(String content) {
            super.onSuccess(content);

            try {
                JSONObject jsonObj = new JSONObject(content);
                // A success status parses the places, stores them in the cache and shows them. Any
                // other status shows the server's title and message in an alert and leaves the
                // rows unchanged. A missing key raises JSONException, which is only printed.
                if(jsonObj.getString(ComServiceParam.SVCP_RET_STATUS).equals(ComServiceParam.SVC_RETSTATUS_SUCCESS)) {
                    ArrayList<MMerchant> aPlaces = ModelHelper.getMerchantsList(jsonObj.getJSONArray(ComServiceParam.SVCP_RET_PLACES));
                    AppCacheManager.sharedInstance().putMerchantsList(aPlaces);
                    bShowingCachedData = false;
                    updateListView(aPlaces);
                }
                else{
                    jsonObj.getString(ComServiceParam.SVCP_RET_CODE);
                    String sTitle = jsonObj.getString(ComServiceParam.SVCP_RET_TITLE);
                    String sMsg = jsonObj.getString(ComServiceParam.SVCP_RET_MESSAGE);
                    Common.showAlert(getActivity(), sTitle, sMsg);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            super.onFailure(error, content);

            // A network failure shows the last cached list together with the warning.
            showOfflineData();
        }
    };

    @Override
    public boolean onClose() {
        searchView.clearFocus();
        CommManager.search(getActivity(), latitude, longitude, "hasPerk:Y", searchHandler);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        searchView.clearFocus();
        // An empty submit searches all perk merchants instead of filtering by name.
        if (TextUtils.isEmpty(query))
            CommManager.search(getActivity(), latitude, longitude, "hasPerk:Y", searchHandler);
        else
            CommManager.search(getActivity(), latitude, longitude, "(hasPerk:Y) AND (name:" + query + ")", searchHandler);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false sends no request per keystroke; searches run only on submit, close or
        // loss of focus.
        return false;
    }
}
