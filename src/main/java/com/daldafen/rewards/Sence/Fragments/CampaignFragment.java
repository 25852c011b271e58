/*
 * Shows a popup over MainActivity with up to three campaign notifications fetched from the server,
 * plus a button leading to the full promotion list when more exist. onCreateView binds the views,
 * then getCampaignNotifications hides the popup and, when online, requests campaigns; the response
 * handler parses them and keeps only those that AppCacheManager.readCampaignNotification accepts.
 * refreshList then shows one to three cells by count, slides the popup up and tells MainActivity
 * to show or hide its campaign message. Tapping a cell removes that campaign from the popup and
 * opens CampaignActivity with the same extras as PromotionListAdapter.
 */
package com.daldafen.rewards.Sence.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.webimageloader.ImageLoader;
import com.webimageloader.Request;
import com.webimageloader.ext.ImageLoaderApplication;
import com.daldafen.rewards.R;
import com.daldafen.rewards.Sence.Activities.CampaignActivity;
import com.daldafen.rewards.Sence.Activities.MainActivity;
import com.daldafen.rewards.Sence.Misc.Common;
import com.daldafen.rewards.Sence.Model.AppCacheManager;
import com.daldafen.rewards.Sence.Model.MCampaignNotif;
import com.daldafen.rewards.Sence.Model.ModelHelper;
import com.daldafen.rewards.Sence.ServerAPI.CommManager;
import com.daldafen.rewards.Sence.Misc.Constants;
import com.daldafen.rewards.Sence.ServerAPI.ComServiceParam;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignFragment extends BaseFragment implements View.OnClickListener {

    Activity activity;
    /**
     * The campaigns currently shown; index 0, 1 and 2 map to notif1, notif2 and notif3.
     */
    private ArrayList<MCampaignNotif> aNotifications = null;
    private View parentView = null;
    private ImageView closeButton = null;
    private RelativeLayout moreButton = null;
    RelativeLayout notif1 = null;
    RelativeLayout notif2 = null;
    RelativeLayout notif3 = null;
    private ImageLoader imageLoader = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        aNotifications = new ArrayList<MCampaignNotif>();
        activity = getActivity();
        imageLoader = ImageLoaderApplication.getLoader(activity);
        // Inflated with attachToRoot false, since the fragment returns the view for the framework
        // to attach.
        parentView = inflater.inflate(R.layout.fragment_campaignnotif, container, false);
        closeButton = (ImageView) parentView.findViewById(R.id.campaignCloseBtn);
        notif1 = (RelativeLayout) parentView.findViewById(R.id.campaignCell1);

        notif2 = (RelativeLayout) parentView.findViewById(R.id.campaignCell2);

        notif3 = (RelativeLayout) parentView.findViewById(R.id.campaignCell3);

        moreButton = (RelativeLayout) parentView.findViewById(R.id.campaignNotifMore);

        notif1.setClickable(true);
        notif2.setClickable(true);
        notif3.setClickable(true);
        moreButton.setClickable(true);

        closeButton.setOnClickListener(this);
        notif1.setOnClickListener(this);
        notif2.setOnClickListener(this);
        notif3.setOnClickListener(this);
        moreButton.setOnClickListener(this);

        // Must run after all views are bound, since it starts by calling hidePopup, which touches
        // each of them.
        getCampaignNotifications();

        return parentView;
    }

    //-------------------------------------------------------------------------------------------------
    //-- Load campaign notifications from server
    //-------------------------------------------------------------------------------------------------

    public  void getCampaignNotifications() {

        // hide the popup until the new list arrives
        hidePopup();

        // While offline no request is sent and the popup stays hidden.
        if (!Common.saveOnlineStatus(activity))
            return;

        CommManager.getCampaign(activity, campaignHandler);
    }

    /**
     * Created with the fragment instance, so the same handler serves every refresh request.
     */
    private AsyncHttpResponseHandler campaignHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String content) {
            super.onSuccess(content);
            // A fragment already detached from its activity shows and marks nothing.
            if (getActivity() == null) return;

            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject(content);
                // Any status other than success shows the server's title and message in an alert,
                // and the current list is left as it is.
                if (jsonObj.getString(ComServiceParam.SVCP_RET_STATUS).equals(ComServiceParam.SVC_RETSTATUS_SUCCESS)) {
                    ArrayList<MCampaignNotif> aCampaigns = ModelHelper.getPromotionList(jsonObj.getJSONArray(ComServiceParam.SVCP_RET_CAMPAIGNS));
                    updateListView(aCampaigns);
                } else {
                    String sTitle = jsonObj.getString(ComServiceParam.SVCP_RET_TITLE);
                    String sMsg = jsonObj.getString(ComServiceParam.SVCP_RET_MESSAGE);
                    Common.showAlert(activity, sTitle, sMsg);
                }
            } catch (JSONException e) {
                // A malformed body or a missing key ends here, and the popup stays as it was.
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            // Failures only reach the base handler; the popup stays hidden.
            super.onFailure(error, content);
        }
    };

    private void updateListView(ArrayList<MCampaignNotif> promotions) {

        // An empty or missing result returns before the list is cleared, so the previous campaigns
        // are kept, though the popup was hidden when the request started.
        if (null == promotions || promotions.size() <= 0) return;

        aNotifications.clear();

        for (MCampaignNotif campaignMeta : promotions) {
            // Only campaigns for which the cache returns true are kept, in server order.
            if (AppCacheManager.sharedInstance().readCampaignNotification(campaignMeta.id))
                aNotifications.add(campaignMeta);
        }

        refreshList();
    }

    //-------------------------------------------------------------------------------------------------
    //-- Animation routines
    //-------------------------------------------------------------------------------------------------

    public void hidePopup(){
        // Uses every bound view, so it must not run before onCreateView.
        parentView.setVisibility(View.GONE);
        notif1.setVisibility(View.GONE);
        notif2.setVisibility(View.GONE);
        notif3.setVisibility(View.GONE);
        moreButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
    }

    public void slideUpPopup(){
        parentView.setVisibility(View.VISIBLE);
        // Starts 2000 pixels below the final position and moves up over 250 ms; fillAfter false
        // leaves the view at its own layout spot once done.
        TranslateAnimation slideUpAnimation = new TranslateAnimation(0, 0, 2000, 0);
        slideUpAnimation.setDuration(250);
        slideUpAnimation.setFillAfter(false);
        parentView.startAnimation(slideUpAnimation);
    }

    private void refreshList() {

        // Resets every cell first, so a drop from three campaigns to one leaves no stale cell
        // visible.
        notif1.setVisibility(View.GONE);
        notif2.setVisibility(View.GONE);
        notif3.setVisibility(View.GONE);
        moreButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);

        int count = aNotifications.size();

        // With nothing to show, the popup is hidden and MainActivity hides its campaign message
        // too.
        if (count == 0) {
            hidePopup();
            ((MainActivity) getActivity()).hideCampaignMessage();

        } else if (count > 0 && count <=3) {
            // For count 2, cells 1 and 2 are filled and shown while cell 3 and the more button
            // stay hidden from the reset above.
            closeButton.setVisibility(View.VISIBLE);
            notif1.setVisibility(View.VISIBLE);
            this.setNotification(0);

            if (count > 1) {
                notif2.setVisibility(View.VISIBLE);
                this.setNotification(1);
            }
            if (count > 2) {
                notif3.setVisibility(View.VISIBLE);
                this.setNotification(2);
            }

            slideUpPopup();
            ((MainActivity) getActivity()).showCampaignMessage();

        } else {
            // With more than three, for example five, only the first three are shown and the more
            // button leads to the full list.
            parentView.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
            notif1.setVisibility(View.VISIBLE);
            notif2.setVisibility(View.VISIBLE);
            notif3.setVisibility(View.VISIBLE);
            moreButton.setVisibility(View.VISIBLE);

            this.setNotification(0);
            this.setNotification(1);
            this.setNotification(2);

            slideUpPopup();
            ((MainActivity) getActivity()).showCampaignMessage();
        }
    }

    //-------------------------------------------------------------------------------------------------
    //-- Load and update UI
    //-------------------------------------------------------------------------------------------------

    private void setNotification(int index) {

        // The index must be below the list size even though only 0 to 2 select a cell; any other
        // valid index fills nothing.
        MCampaignNotif promotion = aNotifications.get(index);

        // Each index has its own thumbnail and labels in the layout, found by id on every call.
        if (index == 0) {
            ImageView thumb = (ImageView) parentView.findViewById(R.id.ivCampaignThumb1);
            loadThumb(thumb, promotion.photoUrl);

            TextView merchantName = (TextView) parentView.findViewById(R.id.lblMerchant1);
            merchantName.setText(promotion.business_NAME);

            TextView description = (TextView) parentView.findViewById(R.id.lblDesc1);
            description.setText(promotion.business_DESC);

        } else if (index == 1) {
            ImageView thumb = (ImageView) parentView.findViewById(R.id.ivCampaignThumb2);
            loadThumb(thumb, promotion.photoUrl);

            TextView merchantName = (TextView) parentView.findViewById(R.id.lblMerchant2);
            merchantName.setText(promotion.business_NAME);

            TextView description = (TextView) parentView.findViewById(R.id.lblDesc2);
            description.setText(promotion.business_DESC);

        } else if (index == 2) {
            ImageView thumb = (ImageView) parentView.findViewById(R.id.ivCampaignThumb3);
            loadThumb(thumb, promotion.photoUrl);

            TextView merchantName = (TextView) parentView.findViewById(R.id.lblMerchant3);
            merchantName.setText(promotion.business_NAME);

            TextView description = (TextView) parentView.findViewById(R.id.lblDesc3);
            description.setText(promotion.business_DESC);

        }
    }

    private void loadThumb(ImageView ivThumb, String thumb_url){

        // A failed load is ignored, so the thumbnail keeps whatever image it had.
        Bitmap loaded = imageLoader.load(ivThumb, new Request(thumb_url),
                new ImageLoader.Listener<ImageView>() {
                    @Override
                    public void onSuccess(ImageView v, Bitmap b) {
                        v.setImageBitmap(b);
                    }

                    @Override
                    public void onError(ImageView v, Throwable t) {
                    }
                },
                null);
        // A bitmap the loader already holds comes back at once, without the listener.
        if (loaded != null)
            ivThumb.setImageBitmap(loaded);
    }

    @Override
    public void onClick(View v) {

        // Only asks MainActivity to hide its campaign message; this fragment's own views are left
        // as they are.
        if (v == closeButton)
            ((MainActivity) getActivity()).hideCampaignMessage();

        else if (v == moreButton)
            ((MainActivity) getActivity()).goToFragment(MainActivity.FRAGMENT_PROMOTION, true, null, MainActivity.FRAGMENT_NONE);

        else {

            MCampaignNotif promotion = null;

            // The size check skips taps on a cell whose slot has no campaign; the campaign is
            // removed and the popup redrawn before the activity opens, so with four campaigns,
            // tapping the second leaves three and hides the more button.
            if (v == notif1 && aNotifications.size() > 0) {
                promotion = aNotifications.get(0);
                aNotifications.remove(0);
                refreshList();

            } else if (v == notif2 && aNotifications.size() > 1) {
                promotion = aNotifications.get(1);
                aNotifications.remove(1);
                refreshList();

            } else if (v == notif3 && aNotifications.size() > 2) {
                promotion = aNotifications.get(2);
                aNotifications.remove(2);
                refreshList();
            }

            if (null != promotion) {
                // The view's context must be a MainActivity, which receives the campaign result.
                MainActivity mainActivity = (MainActivity) parentView.getContext();
                Intent intent = new Intent(mainActivity, CampaignActivity.class);
                intent.putExtra(Constants.IP_CAMPAIGN_BID, "" + promotion.business_ID);
                intent.putExtra(Constants.IP_CAMPAIGN_ID, "" + promotion.id);
                intent.putExtra(Constants.IP_CAMPAIGN_TPL, promotion.templateUrl);
                intent.putExtra(Constants.IP_CAMPAIGN_MSG, promotion.message);
                intent.putExtra(Constants.IP_CAMPAIGN_LOGO, promotion.business_THUMB);
                intent.putExtra(Constants.IP_CAMPAIGN_PHOTO, promotion.photoUrl);
                intent.putExtra(Constants.IP_CAMPAIGN_BNAME, promotion.business_NAME);
                intent.putExtra(Constants.IP_CAMPAIGN_POINT, "" + promotion.point);
                intent.putExtra(Constants.IP_CAMPAIGN_TYPE, "" + promotion.campaignType);
                // The extras and request code match those set in PromotionListAdapter, and the
                // keys must stay in line with what CampaignActivity reads.
                mainActivity.startActivityForResult(intent, Constants.REQUESTCODE_OPEN_CAMPAIGN);
            }
        }
    }
}
