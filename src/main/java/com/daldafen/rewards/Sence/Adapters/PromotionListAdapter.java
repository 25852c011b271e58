/*
 * Binds a list of campaign promotions to recycled rows, each with a banner image, place name,
 * campaign title and a description whose wording depends on the campaign type. getView fills a
 * cached ViewHolder and stamps each of the four views with an integer tag that encodes the row, so
 * one shared onClick can find the clicked campaign again. Banners come from the campaign photo
 * cache or the web image loader when online, or from the business banner cache when offline, and a
 * photo loaded from the web is stored back in the campaign cache. A click, only when the device
 * reports online, opens either a browser page or CampaignActivity.
 */
package com.daldafen.rewards.Sence.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldafen.rewards.Helpers.ResolutionSet.ResolutionSet;
import com.webimageloader.ImageLoader;
import com.webimageloader.Request;
import com.webimageloader.ext.ImageLoaderApplication;
import com.daldafen.rewards.R;
import com.daldafen.rewards.Sence.Activities.CampaignActivity;
import com.daldafen.rewards.Sence.Activities.MainActivity;
import com.daldafen.rewards.Sence.Misc.AppPreference;
import com.daldafen.rewards.Sence.Misc.Common;
import com.daldafen.rewards.Sence.Model.AppCacheManager;
import com.daldafen.rewards.Sence.Model.MCampaignNotif;
import com.daldafen.rewards.Sence.Misc.Constants;

import java.util.ArrayList;

/**
 * The same instance serves as the click listener for every view in every row, so the tag set in
 * getView is the only link from a click back to its campaign.
 */
public class PromotionListAdapter extends BaseAdapter implements View.OnClickListener {

    Context context;
    /**
     * The adapter reads this list without copying it, so getCount, getItem and onClick all see
     * changes made to it by the caller.
     */
    ArrayList<MCampaignNotif> aPromotions = null;

    private LayoutInflater inflater = null;
    private ImageLoader imageLoader = null;

    /**
     * Slot offsets for the four clickable views of a row; CONTROLS_NUM must equal the number of
     * slots, or tags from neighbouring rows would overlap.
     */
    private final int TAG_BANNER_IMAGEVIEW = 0;
    private final int TAG_PLACENAME_LABEL = 1;
    private final int TAG_CAMTITLE_LABEL = 2;
    private final int TAG_CAMDESC_LABEL = 3;
    private final int CONTROLS_NUM = 4;

    /**
     * The context is later cast to Activity in getView and to MainActivity in onClick, so it must
     * be a MainActivity for rows to render and clicks to work.
     */
    public PromotionListAdapter(Context context, ArrayList<MCampaignNotif> aPromotions) {
        this.context = context;
        this.aPromotions = aPromotions;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = ImageLoaderApplication.getLoader(context);
    }

    @Override
    public int getCount() {
        return aPromotions.size();
    }

    @Override
    public Object getItem(int position) {
        // A position at or past the end yields null instead of throwing, and getView then shows a
        // blank row.
        return position < aPromotions.size() ? aPromotions.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;
        // Only newly inflated rows look up their views and run the resolution adjustment; a
        // recycled row reuses the holder stored in its tag.
        if(convertView==null) {
            vi = inflater.inflate(R.layout.cell_promotionlist_item, null);
            ResolutionSet._instance.iterateChild(vi.findViewById(R.id.rlParent));
            holder = new ViewHolder();
            holder.banner = (ImageView)vi.findViewById(R.id.ivBanner);
            holder.placeName = (TextView)vi.findViewById(R.id.lblPlaceName);
            holder.campaignTitle = (TextView)vi.findViewById(R.id.lblCampaignTitle);
            holder.campaignDesc = (TextView)vi.findViewById(R.id.lblCampaignDesc);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder)vi.getTag();
        }

        // Code for adjust the view
        Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
        // The display size is read on each bind, so the banner height follows the current screen
        // width.
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        // For example, a width of 1080 pixels gives (1080 - 20) * 0.53 = 561.8, truncated to 561.
        holder.banner.getLayoutParams().height = (int)((width - 20) * 0.53);

        // Set tags
        holder.banner.setTag(new Integer(position*CONTROLS_NUM+TAG_BANNER_IMAGEVIEW));
        // Each tag is row * 4 + slot; for row 5 the banner gets 20 and the description 23, and
        // onClick divides by 4 to get 5 back.
        holder.placeName.setTag(new Integer(position*CONTROLS_NUM+TAG_PLACENAME_LABEL));
        holder.campaignTitle.setTag(new Integer(position*CONTROLS_NUM+TAG_CAMTITLE_LABEL));
        holder.campaignDesc.setTag(new Integer(position*CONTROLS_NUM+TAG_CAMDESC_LABEL));
        // Rewritten on every bind, so a recycled holder carries the row it currently shows, which
        // loadOnlineImageData captures for its callback.
        holder.position = position;

        // Fill the cell from the campaign data
        MCampaignNotif mMerchant = (MCampaignNotif) getItem(position);
        // Clears every field, since a recycled row could otherwise keep the previous campaign's
        // image and text.
        if( null == mMerchant ){
            holder.banner.setImageBitmap(null);
            holder.banner.setOnClickListener(null);
            holder.placeName.setText("");
            holder.placeName.setOnClickListener(null);
            holder.campaignTitle.setText("");
            holder.campaignTitle.setOnClickListener(this);
            holder.campaignDesc.setText("");
            holder.campaignDesc.setOnClickListener(this);

        } else {
            // Banner image
            holder.banner.setImageResource(R.drawable.default_business_banner);
            holder.banner.setOnClickListener(this);

            // The default banner set just above stays whenever neither loader finds a bitmap.
            if (Common.isOnline()) {
                loadOnlineImageData(holder, mMerchant);
            } else {
                loadOfflineImageData(holder, mMerchant);
            }

            // Placename and campaigntitle
            holder.placeName.setText(mMerchant.business_NAME);
            holder.placeName.setOnClickListener(this);
            holder.campaignTitle.setText(mMerchant.campaignTitle);
            holder.campaignTitle.setOnClickListener(this);

            // Description
            int campaignType = mMerchant.campaignType;
            // Types map as follows: 1 shows point, 2 shows referralPoints, 3 shows the session
            // email and point only when point > 0, and 4 shows business_MESSAGE as is. Any other
            // value clears the description text.
            if (campaignType == 1) {
                holder.campaignDesc.setText(String.format(this.context.getString(R.string.PROMOTION_DESC_TYPE1), mMerchant.point));
            } else if (campaignType == 2) {
                holder.campaignDesc.setText(String.format(this.context.getString(R.string.PROMOTION_DESC_TYPE2), mMerchant.referralPoints));
            } else if (campaignType == 3) {
                // With point 0 or less, the type 3 text would carry no points, so the description
                // is left empty instead.
                if (mMerchant.point > 0) {
                    String uname = AppPreference.getSessionEmail(context);
                    holder.campaignDesc.setText(String.format(this.context.getString(R.string.PROMOTION_DESC_TYPE3), uname, mMerchant.point));
                } else {
                    holder.campaignDesc.setText("");
                }
            } else if (campaignType == 4) {
                holder.campaignDesc.setText(mMerchant.business_MESSAGE);
            } else {
                holder.campaignDesc.setText("");
            }
            holder.campaignDesc.setOnClickListener(this);
        }
        return vi;
    }

    /**
     * Tries the in-memory campaign photo first and only goes to the network on a miss; with a null
     * or empty photo URL nothing is loaded and the default banner stays.
     */
    private void loadOnlineImageData(ViewHolder holder, MCampaignNotif mPromotion){

        final int row = holder.position;
        final long business_ID = mPromotion.business_ID;
        final String banner = mPromotion.photoUrl;
        final long campaignId = mPromotion.id;
        if( null != banner && !banner.isEmpty() ) {

            // Keyed by campaign id, not business id, so two campaigns of one business can show
            // different photos.
            Bitmap bmp = AppCacheManager.sharedInstance().getCampaignPhotoImage(campaignId);
            if (bmp != null) {
                holder.banner.setImageBitmap(bmp);
                return;
            }

            // The loader calls onSuccess with the bitmap, which is both shown and cached; onError
            // does nothing, so a failed load leaves the default banner.
            imageLoader.load(holder.banner, new Request(banner),
                    new ImageLoader.Listener<ImageView>() {
                        @Override
                        public void onSuccess(ImageView v, Bitmap b) {
                            v.setImageBitmap(b);
                            // The callback can run after the list has shrunk; the bitmap is cached
                            // only while the captured row still lies inside the list.
                            if (aPromotions.size() > row) {
                                AppCacheManager.sharedInstance().putCampaignPhotoImage(campaignId, b);
                            }
                        }

                        @Override
                        public void onError(ImageView v, Throwable t) {
                        }
                    },
                    null);
        }
    }

    /**
     * Offline rows fall back to the banner cached for the business, since no network request can
     * be made.
     */
    private void loadOfflineImageData(ViewHolder holder, MCampaignNotif mPromotion) {

        final long business_ID = mPromotion.business_ID;

        Bitmap bmp = AppCacheManager.sharedInstance().getBusinessBannerImage(business_ID);
        if (bmp != null) {
            holder.banner.setImageBitmap(bmp);
        }
    }

    @Override
    public void onClick(View view) {

        // The online check runs before the tag is read, so nothing happens while offline.
        boolean bIsOnline = Common.saveOnlineStatus(context);
        if( !bIsOnline )
            return;

        // Integer division recovers the row from any of the four tags: tags 20 to 23 all give row
        // 5.
        int tag = (Integer)view.getTag();
        int row = tag / CONTROLS_NUM;
        final MCampaignNotif promotion = aPromotions.get(row);

        // For type 4, open the campaign page in the browser
        if (promotion.campaignType == 4) {
            // The context must be a MainActivity; the campaign result is routed back through it.
            MainActivity mainActivity = (MainActivity)context;
            Uri uriUrl = Uri.parse("http://www.campaigns.example/campaign/#/" + promotion.id);
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
            mainActivity.startActivity(launchBrowser);
        } else {
            MainActivity mainActivity = (MainActivity)context;
            Intent intent = new Intent(mainActivity, CampaignActivity.class);
            // Numeric ids, points and type are put in as strings through concatenation, so the
            // receiving side reads them back as strings.
            intent.putExtra(Constants.IP_CAMPAIGN_BID, "" + promotion.business_ID);
            intent.putExtra(Constants.IP_CAMPAIGN_ID, "" + promotion.id);
            intent.putExtra(Constants.IP_CAMPAIGN_TPL, promotion.templateUrl);
            intent.putExtra(Constants.IP_CAMPAIGN_MSG, promotion.message);
            intent.putExtra(Constants.IP_CAMPAIGN_LOGO, promotion.business_THUMB);
            intent.putExtra(Constants.IP_CAMPAIGN_PHOTO, promotion.photoUrl);
            intent.putExtra(Constants.IP_CAMPAIGN_BNAME, promotion.business_NAME);
            intent.putExtra(Constants.IP_CAMPAIGN_POINT, "" + promotion.point);
            intent.putExtra(Constants.IP_CAMPAIGN_TYPE, "" + promotion.campaignType);
            // The result for request code REQUESTCODE_OPEN_CAMPAIGN is delivered to MainActivity.onActivityResult.
            mainActivity.startActivityForResult(intent, Constants.REQUESTCODE_OPEN_CAMPAIGN);
        }
    }

    // inner class
    private static class ViewHolder {
        /**
         * Looked up once per inflated row and kept in the row's tag, which saves findViewById on
         * each bind.
         */
        public ImageView banner;
        public TextView placeName;
        public TextView campaignTitle;
        public TextView campaignDesc;
        /**
         * Position this holder was last bound to.
         */
        public int      position;
    }
}
