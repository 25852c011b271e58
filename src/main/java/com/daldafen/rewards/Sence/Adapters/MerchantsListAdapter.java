/*
 * Shows merchants as list rows with a logo, a banner, place name, interest tags, an earn slogan,
 * address and phone; tapping any of these opens the merchant detail fragment. getView keeps a
 * ViewHolder in each cell's tag, sizes the logo and banner from the screen width, and stamps each
 * clickable control with position * CONTROLS_NUM + index. It then fills the text and the images.
 * Logos are cached by merchant id and banners by place id in AppCacheManager; when online, missing
 * ones are downloaded through the ImageLoader and cached. onClick recovers the row from the tag
 * and, when offline, opens the detail only if a card for that merchant is cached.
 */
package com.daldafen.rewards.Sence.Adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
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
import com.daldafen.rewards.Sence.Activities.MainActivity;
import com.daldafen.rewards.Sence.Misc.Common;
import com.daldafen.rewards.Sence.Model.AppCacheManager;
import com.daldafen.rewards.Sence.Model.MCard;
import com.daldafen.rewards.Sence.Model.MMerchant;

import java.util.ArrayList;

public class MerchantsListAdapter extends BaseAdapter implements View.OnClickListener {

    ArrayList<MMerchant> aMerchants = null;
    private LayoutInflater inflater = null;
    private ImageLoader imageLoader = null;
    // Reference to context
    Context context;
    /**
     * Seven controls use indices 0 to 6; CONTROLS_NUM must stay larger than the highest index, or
     * tag / CONTROLS_NUM would return the wrong row.
     */
    private final int TAG_UI0 = 0;
    private final int TAG_UI1 = 1;
    private final int TAG_UI2 = 2;
    private final int TAG_UI3 = 3;
    private final int TAG_UI4 = 4;
    private final int TAG_UI5 = 5;
    private final int TAG_UI6 = 6;
    private final int CONTROLS_NUM = 7;

    /**
     * One holder per inflated cell, so the findViewById lookups run once, not on every bind.
     */
    private static class ViewHolder {
        public ImageView logo;
        public ImageView banner;
        public TextView placeName;
        public TextView interestTags;
        public TextView slogan;
        public TextView address;
        public ImageView telIcon;
        public TextView tel;

        /**
         * Last row bound to this cell; download callbacks compare it with their captured row to
         * tell whether the cell has been recycled.
         */
        public int position;
    }

    /**
     * Constructor
     *
     * @param context - reference to the context
     */
    public MerchantsListAdapter(Context context, ArrayList<MMerchant> aMerchants) {
        this.context = context;
        this.aMerchants = aMerchants;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = ImageLoaderApplication.getLoader(context);
    }

    @Override
    public int getCount() {
        // No null check, so the list passed to the constructor must not be null.
        return aMerchants.size();
    }

    @Override
    public Object getItem(int position) {
        return (position < aMerchants.size()) ? aMerchants.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cell_merchantlist_item, null);
            ResolutionSet._instance.iterateChild(convertView.findViewById(R.id.rlParent));
            holder = new ViewHolder();
            holder.logo = (ImageView) convertView.findViewById(R.id.ivThumb);
            holder.banner = (ImageView) convertView.findViewById(R.id.ivBanner);
            holder.placeName = (TextView) convertView.findViewById(R.id.lblPlaceName);
            holder.interestTags = (TextView) convertView.findViewById(R.id.lblInterestTag);
            holder.slogan = (TextView) convertView.findViewById(R.id.lblSlogan);
            holder.address = (TextView) convertView.findViewById(R.id.lblAddress);
            holder.telIcon = (ImageView) convertView.findViewById(R.id.lblTelIcon);
            holder.tel = (TextView) convertView.findViewById(R.id.lblTel);

            // The cell's own tag holds the holder, while its child controls hold the Integer row
            // tags read by onClick.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Sizes are recomputed on every bind and need an Activity context. For example, a width of
        // 1080 gives iconWidth (int)(1080 * 0.23) = 248, a 248 x 248 logo, and a banner of 1080 -
        // 60 - 248 = 772 by 248.
        Activity act = (Activity)context;
        Display display = act.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int iconWidth = (int)(width * 0.23);
        holder.logo.getLayoutParams().width = iconWidth;
        holder.logo.getLayoutParams().height = iconWidth;
        holder.banner.getLayoutParams().height = iconWidth;
        holder.banner.getLayoutParams().width = width - 60 - iconWidth;


        // Each tag is position * CONTROLS_NUM + control index, and onClick divides by CONTROLS_NUM
        // to get the row. For example, 2 * 7 + 6 = 20, and 20 / 7 = 2.
        holder.logo.setTag(new Integer(position * CONTROLS_NUM + TAG_UI0));
        holder.banner.setTag(new Integer(position * CONTROLS_NUM + TAG_UI1));
        holder.placeName.setTag(new Integer(position * CONTROLS_NUM + TAG_UI2));
        holder.interestTags.setTag(new Integer(position * CONTROLS_NUM + TAG_UI3));
        holder.slogan.setTag(new Integer(position * CONTROLS_NUM + TAG_UI4));
        holder.address.setTag(new Integer(position * CONTROLS_NUM + TAG_UI5));
        holder.tel.setTag(new Integer(position * CONTROLS_NUM + TAG_UI6));

        // Set before loading so the callbacks started below see the new row, and earlier callbacks
        // for another row stop touching the images.
        holder.position = position;

        MMerchant mMerchant = (MMerchant) getItem(position);
        // A missing item blanks every control and drops its listener, so a recycled cell shows
        // nothing from the row it had before.
        if (mMerchant == null) {
            holder.placeName.setText("");
            holder.placeName.setOnClickListener(null);

            holder.logo.setImageBitmap(null);
            holder.logo.setOnClickListener(null);

            holder.banner.setImageBitmap(null);
            holder.banner.setOnClickListener(null);

            holder.interestTags.setText("");
            holder.interestTags.setOnClickListener(null);

            holder.slogan.setText("");
            holder.slogan.setOnClickListener(null);

            holder.address.setText("");
            holder.address.setOnClickListener(null);

            holder.tel.setText("");
            holder.tel.setOnClickListener(null);
        } else {

            // Defaults are set first: offline cache misses, empty URLs and failed downloads all
            // leave them in place.
            holder.logo.setImageResource(R.drawable.default_business_thumb);
            holder.logo.setOnClickListener(this);

            holder.banner.setImageResource(R.drawable.default_business_banner);
            holder.banner.setOnClickListener(this);

            boolean isOnline = Common.isOnline();
            if (isOnline) {
                loadOnlineImageData(holder, mMerchant);
            } else {
                loadOfflineImageData(holder, mMerchant);
            }


            holder.placeName.setText(mMerchant.place_name);
            holder.placeName.setOnClickListener(this);

            holder.interestTags.setText(mMerchant.interest_tags);
            holder.interestTags.setOnClickListener(this);

            String slogan = "";
            // The slogan appears only when both values are non-zero, formatted with sales first
            // and then points.
            if (mMerchant.cam_points != 0 && mMerchant.cam_sales != 0) {
                slogan = String.format(context.getString(R.string.MERCHANT_LIST_EARN_SLOGAN), mMerchant.cam_sales, mMerchant.cam_points);
            }
            holder.slogan.setText(slogan);
            holder.slogan.setOnClickListener(this);

            if (mMerchant.address != null && (! mMerchant.address.equals(""))) {
                holder.address.setText(mMerchant.address);
            } else {
                holder.address.setText("<NO ADDRESS>");
            }
            holder.address.setOnClickListener(this);

            // The literal text "null" counts as no phone, like null or empty; the number and its
            // icon are then hidden.
            if (mMerchant.tel == null || mMerchant.tel.equals("null") || mMerchant.tel.equals("")) {
                holder.tel.setText("<NO TEL>");
                holder.tel.setVisibility(View.GONE);
                holder.telIcon.setVisibility(View.GONE);
            } else {
                holder.tel.setText(mMerchant.tel);
                holder.tel.setVisibility(View.VISIBLE);
                holder.telIcon.setVisibility(View.VISIBLE);
                holder.tel.setOnClickListener(this);
            }

        }
        return convertView;
    }

    private void loadOnlineImageData(final ViewHolder vi, MMerchant mMerchant) {
        // Captured once so the callbacks compare against the row from bind time rather than
        // whatever vi.position holds later.
        final int row = vi.position;
        final long merchantId = mMerchant.id;
        final long placeId = mMerchant.place_id;
        if (mMerchant.thumb_url != null && (! mMerchant.thumb_url.isEmpty())) {
            // The logo is looked up in the business thumb cache under the merchant id.
            Bitmap bmp = AppCacheManager.sharedInstance().getBusinessThumbImage(merchantId);
            if (bmp != null) {
                vi.logo.setImageBitmap(bmp);
            } else {
                imageLoader.load(vi.logo, new Request(mMerchant.thumb_url), new ImageLoader.Listener<ImageView>() {
                    @Override
                    public void onSuccess(ImageView v, Bitmap b) {
                        // This uses the row captured at bind time. The bitmap is cached only while
                        // that row index still exists in the list, and shown only while the cell
                        // still shows that row.
                        if (row < aMerchants.size()) {
                            if (vi.position == row)
                                v.setImageBitmap(b);
                            AppCacheManager.sharedInstance().putBusinessThumbImage(merchantId, b);
                        }
                    }

                    @Override
                    public void onError(ImageView v, Throwable t) {
                    }
                }, null);
            }
        }
        if (mMerchant.banner_url != null && (! mMerchant.banner_url.isEmpty())) {
            // Banners are keyed by place id, so merchants sharing a place share one cached banner.
            Bitmap bmp = AppCacheManager.sharedInstance().getPlaceBannerImage(placeId);
            if (bmp != null) {
                vi.banner.setImageBitmap(bmp);
            } else {
                imageLoader.load(vi.banner, new Request(mMerchant.banner_url), new ImageLoader.Listener<ImageView>() {
                    @Override
                    public void onSuccess(ImageView v, Bitmap b) {
                        // Same checks as for the logo: the row must still exist in the list to be
                        // cached, and the cell must still show it to be displayed.
                        if (aMerchants.size() > row) {
                            if (vi.position == row)
                                v.setImageBitmap(b);
                            AppCacheManager.sharedInstance().putPlaceBannerImage(placeId, b);
                        }
                    }

                    @Override
                    public void onError(ImageView v, Throwable t) {
                    }
                }, null);
            }
        }
    }

    /**
     * Only cache hits replace the defaults already set in getView; misses leave them.
     */
    private void loadOfflineImageData(ViewHolder vi, MMerchant mMerchant) {
        Bitmap bmp = AppCacheManager.sharedInstance().getBusinessThumbImage(mMerchant.id);
        if (bmp != null) {
            vi.logo.setImageBitmap(bmp);
        }
        bmp = AppCacheManager.sharedInstance().getPlaceBannerImage(mMerchant.place_id);
        if (bmp != null) {
            vi.banner.setImageBitmap(bmp);
        }
    }

    @Override
    public void onClick(View view) {
        int tag = (Integer) view.getTag();
        int row = tag / CONTROLS_NUM;

        // Read after the row is known, but it only gates the offline check below.
        boolean bIsOnline = Common.saveOnlineStatus(context);

        MMerchant merchant = (MMerchant)aMerchants.get(row);
        boolean bCanJumpToDetailPage = true;
        // Offline, the detail page opens only when a card for this merchant is cached; otherwise
        // the tap is ignored.
        if (! bIsOnline) {
            MCard card = AppCacheManager.sharedInstance().getCard(merchant.id);
            if (card == null) {
                bCanJumpToDetailPage = false;
            }
        }
        // Requires the context to be a MainActivity, which handles the fragment switch with this
        // merchant.
        if (bCanJumpToDetailPage) {
            ((MainActivity)context).goToFragment(MainActivity.FRAGMENT_MERCHANT, true, merchant, MainActivity.FRAGMENT_MERCHANTS);
        }
    }
}
