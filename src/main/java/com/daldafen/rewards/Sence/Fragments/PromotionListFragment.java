/*
 * Shows promotion campaigns from the server in a pull-to-refresh list. On first creation it
 * empties the list and, when Common reports online, requests the campaigns. The reply fills the
 * shared list in place and toggles the no-promotion label. There is no cache fallback: offline,
 * nothing is requested and the label stays hidden, while a failed request only shows the label.
 * Vertical swipes on the list toggle full screen through the host activity.
 */
package com.daldafen.rewards.Sence.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.daldafen.rewards.Helpers.ResolutionSet.ResolutionSet;
import com.daldafen.rewards.Library.Android_PullToRefresh.PullToRefreshBase;
import com.daldafen.rewards.Library.Android_PullToRefresh.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.daldafen.rewards.R;
import com.daldafen.rewards.Sence.Activities.MainActivity;
import com.daldafen.rewards.Sence.Adapters.PromotionListAdapter;
import com.daldafen.rewards.Sence.Misc.Common;
import com.daldafen.rewards.Sence.Model.MCampaignNotif;
import com.daldafen.rewards.Sence.Model.ModelHelper;
import com.daldafen.rewards.Sence.ServerAPI.CommManager;
import com.daldafen.rewards.Sence.ServerAPI.ComServiceParam;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionListFragment extends BaseFragment {

    public PromotionListFragment() {}

    private TextView lblNoPromotion=null;
    private PullToRefreshListView lvPromotion=null;
    private View parentView = null;

    ArrayList<MCampaignNotif> aPromotion = null;
    PromotionListAdapter adapter = null;
    /**
     * True when every row fits on screen; it keeps an upward swipe from entering full screen.
     */
    boolean isLessPromotion = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.fragment_promotionlist, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        return parentView;
    }

    @Override
    public void onSetupControls() {
        lblNoPromotion = (TextView) parentView.findViewById(R.id.lblNoPromotion);
        lvPromotion = (PullToRefreshListView) parentView.findViewById(R.id.lvPromotion);

        lvPromotion.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Installed only after the first scroll-state change and replaced on each later
                // one, so each new listener starts with no recorded start point.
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
                                // 0 marks a missing start, for example when ACTION_DOWN came
                                // before this listener existed.
                                if(mInitialY == 0)
                                    mInitialY = event.getY();
                                break;
                            case MotionEvent.ACTION_UP:
                                mLastY = event.getY();
                                // For example, down at 300 and up at 500 exits full screen; down
                                // at 500 and up at 300 enters it only when the list overflows.
                                if(mLastY > mInitialY) {
                                    mainActivity.exitFullScreen();
                                }
                                else if(mLastY < mInitialY && !isLessPromotion) {
                                    mainActivity.enterFullScreen();
                                }
                                mInitialY = 0;
                                break;
                        }

                        // Returning false lets the list go on scrolling and pulling.
                        return false;
                    }
                });
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                isLessPromotion = (visibleItemCount == totalItemCount);
            }
        });

        // The adapter shares this list object, so the handler changes it in place before
        // notifying.
        aPromotion = new ArrayList<>();
        adapter = new PromotionListAdapter(getActivity(), aPromotion);
        lvPromotion.setAdapter(adapter);

        ResolutionSet._instance.iterateChild(lblNoPromotion);

    }

    @Override
    public void onInitFragment(Bundle savedInstanceState) {
        // Saved state skips the request, and the list keeps its empty setup.
        if (savedInstanceState == null) {
            hideWidgets();
            // When offline, no request is made and the list stays empty with the label hidden.
            if (Common.saveOnlineStatus(getActivity())) {
                CommManager.getCampaign(getActivity(), campaignHandler);
            }
        }
    }

    private void hideWidgets() {
        aPromotion.clear();
        adapter.notifyDataSetChanged();
        lvPromotion.setMode(PullToRefreshBase.Mode.DISABLED);
        lblNoPromotion.setVisibility(View.GONE);
    }

    /**
     * Handles the campaign reply; rows are replaced only on a success status.
     */
    private AsyncHttpResponseHandler campaignHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(String content) {
            super.onSuccess(content);

            try {
                JSONObject jsonObj = new JSONObject(content);
                if(jsonObj.getString(ComServiceParam.SVCP_RET_STATUS).equals(ComServiceParam.SVC_RETSTATUS_SUCCESS)) {
                    // Cleared before copying, so a refresh replaces the rows rather than adding to
                    // them.
                    aPromotion.clear();

                    ArrayList<MCampaignNotif> list = ModelHelper.getPromotionList(jsonObj.getJSONArray(ComServiceParam.SVCP_RET_CAMPAIGNS));
                    for (int i=0; i<list.size(); i++) {
                        aPromotion.add(list.get(i));
                    }

                    // An empty campaign array shows the no-promotion label.
                    if (aPromotion.size() > 0)
                        lblNoPromotion.setVisibility(View.GONE);
                    else
                        lblNoPromotion.setVisibility(View.VISIBLE);
                    // Pull-to-refresh is enabled only after a successful load, since hideWidgets
                    // disabled it.
                    lvPromotion.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    adapter.notifyDataSetChanged();
                }
                else{
                    // Any non-success status shows the server's title and message, and the rows
                    // stay as they were.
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
            // On failure the existing rows stay and the label is shown over them.
            lblNoPromotion.setVisibility(View.VISIBLE);

        }
    };
}
