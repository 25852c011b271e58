/*
 * Shows campaign notifications as list rows, each with a thumbnail and a banner image that open
 * the campaign screen when tapped. getView inflates a cell or reuses one, tags both images with
 * their row, and fills them from the AppCacheManager bitmap cache. When online and the cache has
 * no copy, it shows a default drawable and downloads the image through the ImageLoader, caching
 * the result. onClick turns the tag back into a row and starts CampaignActivity from the context,
 * which must be a MainActivity, passing the campaign's fields as string extras.
 */
package com.daldafen.rewards.Sence.Adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.daldafen.rewards.Helpers.ResolutionSet.ResolutionSet;
import com.webimageloader.ImageLoader;
import com.webimageloader.Request;
import com.webimageloader.ext.ImageLoaderApplication;
import com.daldafen.rewards.R;
import com.daldafen.rewards.Sence.Activities.CampaignActivity;
import com.daldafen.rewards.Sence.Activities.MainActivity;
import com.daldafen.rewards.Sence.Misc.Common;
import com.daldafen.rewards.Sence.Model.AppCacheManager;
import com.daldafen.rewards.Sence.Model.MCampaignNotif;
import com.daldafen.rewards.Sence.Misc.Constants;

import java.util.ArrayList;

public class CampaignNotifListAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Backing list, held by reference; every row position indexes into it, and getItem returns
     * null at or past its end.
     */
    ArrayList<MCampaignNotif> aPromotions = null;
    private LayoutInflater inflater = null;
    private ImageLoader imageLoader = null;
    // Reference to context
    Context context;
    /**
     * Tag encoding is position * CONTROLS_NUM + index, with indices 0 and 1 here. For example, the
     * banner on row 3 gets 3 * 5 + 1 = 16, and 16 / 5 = 3 gives the row back.
     */
    private final int TAG_THUMB_IMAGEVIEW = 0;
    private final int TAG_BANNER_IMAGEVIEW = 1;
    private final int CONTROLS_NUM = 5;

    /**
     * Constructor
     *
     * @param context - reference to the context
     */
    public CampaignNotifListAdapter(Context context, ArrayList<MCampaignNotif> aPromotions) {
        this.context = context;
        this.aPromotions = aPromotions;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = ImageLoaderApplication.getLoader(context);
    }

    @Override
    public int getCount() {
        // Both branches give the list size, so an empty list yields 0 rows.
        return (aPromotions.size() == 0) ? 0 : aPromotions.size();
    }

    @Override
    public Object getItem(int position) {
        return (position < aPromotions.size()) ? aPromotions.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they are not stable if the list changes.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // iterateChild runs only on freshly inflated cells; recycled cells keep what it did on
        // their first use.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.cell_campaign_item, null);
            ResolutionSet._instance.iterateChild(vi.findViewById(R.id.rlParent));
        }
        ImageView ivThumb = (ImageView)vi.findViewById(R.id.ivCampaignThumb);
        ImageView ivBanner = (ImageView)vi.findViewById(R.id.ivCampaignBanner);

        MCampaignNotif mPromotion = (MCampaignNotif) getItem(position);
        // A missing item clears the images and listeners, so a recycled cell neither shows nor
        // opens its previous row.
        if (mPromotion == null) {
            ivThumb.setImageBitmap(null);
            ivBanner.setImageBitmap(null);

            ivThumb.setOnClickListener(null);
            ivBanner.setOnClickListener(null);

        } else {
            // Tags are set before any load starts, so download callbacks can compare the view's
            // current tag with the row they were started for.
            ivThumb.setTag(new Integer(position * CONTROLS_NUM + TAG_THUMB_IMAGEVIEW));
            ivBanner.setTag(new Integer(position * CONTROLS_NUM + TAG_BANNER_IMAGEVIEW));

            // Offline, only cached bitmaps are used and no download starts.
            boolean isOnline = Common.isOnline();
            if (isOnline) {
                loadOnlineImageData(vi, position, mPromotion);
            } else {
                loadOfflineImageData(vi, position, mPromotion);
            }
            ivThumb.setOnClickListener(CampaignNotifListAdapter.this);
            ivBanner.setOnClickListener(CampaignNotifListAdapter.this);
        }
        return vi;
    }

    private void loadOnlineImageData(View vi, final int position, MCampaignNotif mPromotion) {
        final ImageView ivThumb = (ImageView)vi.findViewById(R.id.ivCampaignThumb);
        final ImageView ivBanner = (ImageView)vi.findViewById(R.id.ivCampaignBanner);
        // Captured as final so the download callbacks cache the bitmap under this business even if
        // the view is rebound meanwhile.
        final long businessId = mPromotion.business_ID;
        String businessBanner = mPromotion.business_BANNER;
        String businessThumb = mPromotion.business_THUMB;
        // A null or empty URL skips the cache lookup and shows the default thumb.
        if (businessThumb != null && (! businessThumb.isEmpty())) {
            Bitmap bmp = AppCacheManager.sharedInstance().getBusinessThumbImage(businessId);
            if (bmp != null) {
                ivThumb.setImageBitmap(bmp);
            } else {
                // The default thumb stays visible until a download succeeds for this same row.
                ivThumb.setImageResource(R.drawable.default_business_thumb);
                imageLoader.load(ivThumb, new Request(businessThumb), new ImageLoader.Listener<ImageView>() {
                    @Override
                    public void onSuccess(ImageView v, Bitmap b) {
                        // The bitmap is cached under the business it was loaded for, and shown only
                        // while the view, by its current tag, still shows the captured position.
                        int iRow = (Integer) v.getTag() / CONTROLS_NUM;
                        if (iRow == position)
                            v.setImageBitmap(b);
                        AppCacheManager.sharedInstance().putBusinessThumbImage(businessId, b);
                    }

                    // onError does nothing, so a failed download leaves the default thumb.
                    @Override
                    public void onError(ImageView v, Throwable t) {
                    }
                }, null);
            }
        } else {
            ivThumb.setImageResource(R.drawable.default_business_thumb);
        }
        // Banner follows the same cache, default and download steps as the thumb, using the banner
        // cache and drawable.
        if (businessBanner != null && (! businessBanner.isEmpty())) {
            Bitmap bmp = AppCacheManager.sharedInstance().getBusinessBannerImage(businessId);
            if (bmp != null) {
                ivBanner.setImageBitmap(bmp);
            } else {
                ivBanner.setImageResource(R.drawable.default_business_banner);
                imageLoader.load(ivBanner, new Request(businessBanner), new ImageLoader.Listener<ImageView>() {
                    @Override
                    public void onSuccess(ImageView v, Bitmap b) {
                        int iRow = (Integer) v.getTag() / CONTROLS_NUM;
                        if (iRow == position)
                            v.setImageBitmap(b);
                        AppCacheManager.sharedInstance().putBusinessBannerImage(businessId, b);
                    }

                    @Override
                    public void onError(ImageView v, Throwable t) {
                    }
                }, null);
            }
        } else {
            ivBanner.setImageResource(R.drawable.default_business_banner);
        }
    }

    /**
     * URLs are not checked here: any cache miss shows the default drawable.
     */
    private void loadOfflineImageData(View vi, final int position, MCampaignNotif mPromotion) {
        final ImageView ivThumb = (ImageView)vi.findViewById(R.id.ivCampaignThumb);
        final ImageView ivBanner = (ImageView)vi.findViewById(R.id.ivCampaignBanner);
        long businessId = mPromotion.business_ID;
        Bitmap bmp = AppCacheManager.sharedInstance().getBusinessThumbImage(businessId);
        if (bmp == null) {
            ivThumb.setImageResource(R.drawable.default_business_thumb);
        } else {
            ivThumb.setImageBitmap(bmp);
        }
        bmp = AppCacheManager.sharedInstance().getBusinessBannerImage(businessId);
        if (bmp == null) {
            ivBanner.setImageResource(R.drawable.default_business_banner);
        } else {
            ivBanner.setImageBitmap(bmp);
        }
    }

    @Override
    public void onClick(View view) {
        // Uses saveOnlineStatus rather than isOnline; when it returns false the tap does nothing.
        boolean bIsOnline = Common.saveOnlineStatus(context);
        if (bIsOnline) {
            // Integer division strips the control index, e.g. tag 15 or 16 gives row 3.
            int tag = (Integer) view.getTag();
            int row = tag / CONTROLS_NUM;
            MCampaignNotif promotion = aPromotions.get(row);
            // The cast requires the adapter to be built with a MainActivity context, which also
            // receives the result under REQUESTCODE_OPEN_CAMPAIGN.
            MainActivity mainActivity = (MainActivity)context;
            Intent intent = new Intent(mainActivity, CampaignActivity.class);
            // Numeric fields are turned into strings by concatenating with "", so the receiver
            // reads every extra as a string.
            intent.putExtra(Constants.IP_CAMPAIGN_BID, "" + promotion.business_ID);
            intent.putExtra(Constants.IP_CAMPAIGN_ID, "" + promotion.id);
            intent.putExtra(Constants.IP_CAMPAIGN_TPL, promotion.templateUrl);
            intent.putExtra(Constants.IP_CAMPAIGN_MSG, promotion.message);
            intent.putExtra(Constants.IP_CAMPAIGN_LOGO, promotion.business_THUMB);
            intent.putExtra(Constants.IP_CAMPAIGN_PHOTO, promotion.photoUrl);
            intent.putExtra(Constants.IP_CAMPAIGN_BNAME, promotion.business_NAME);
            intent.putExtra(Constants.IP_CAMPAIGN_POINT, "" + promotion.point);
            intent.putExtra(Constants.IP_CAMPAIGN_TYPE, "" + promotion.campaignType);

            mainActivity.startActivityForResult(intent, Constants.REQUESTCODE_OPEN_CAMPAIGN);
        }
    }
}
