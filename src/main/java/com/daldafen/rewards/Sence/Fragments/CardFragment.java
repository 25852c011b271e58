/*
 * Shows one card as a page with a rounded banner, a thumbnail and a white bar whose bottom corners
 * are rounded, and reports taps on the card body to a listener. The card comes from the
 * two-argument constructor, or from the serialized "Card" argument when the framework rebuilds the
 * fragment in onCreate. onCreateView sizes the page from the screen width, builds the shared
 * default banner if it is not built yet, then picks the online or offline image path. The online
 * path tries AppCacheManager first, then the image loader, and stores what the loader returns in
 * that cache; the offline path reads only the cache and falls back to default images.
 */
package com.daldafen.rewards.Sence.Fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.daldafen.rewards.Helpers.ImageHelper.ImageHelper;
import com.daldafen.rewards.Helpers.ResolutionSet.ResolutionSet;
import com.webimageloader.ImageLoader;
import com.webimageloader.Request;
import com.webimageloader.ext.ImageLoaderApplication;
import com.daldafen.rewards.R;
import com.daldafen.rewards.Sence.Misc.Common;
import com.daldafen.rewards.Sence.Model.AppCacheManager;
import com.daldafen.rewards.Sence.Model.MCard;

public class CardFragment extends Fragment implements View.OnClickListener
{
	public interface CardFragmentListener
	{
		void onCardClick();
	}
	
	/**
	 * Stays null until setListener is called, and onClick does nothing while it is null.
	 */
	private CardFragmentListener cardListener = null;
	
	private MCard mCard;
	private Context ctx;
	private Point p;
	private Display display;
	
	private RelativeLayout rlMain = null;
	private ImageView ivBanner = null;
	private ImageView ivThumb = null;
	private LinearLayout llWhiteBar = null;
	/**
	 * Static, so every instance shares the one default banner; it is decoded, cropped and rounded
	 * only while it is still null, using the ResolutionSet factors in effect at that moment.
	 */
	private static Bitmap bmpRoundedCornerDefaultBanner = null;
	
	private ImageLoader imageLoader;

	/** For the framework, which rebuilds fragments with this constructor when it restores them. */
	public CardFragment()
	{
	}

	/**
	 * Takes the loader from the given context; a rebuilt instance gets it from the activity in
	 * onCreate instead.
	 */
	public CardFragment(Context context, MCard card)
	{
		mCard = card;
		ctx = context;

		imageLoader = ImageLoaderApplication.getLoader(ctx);
	}

	public static CardFragment newInstance(Context context, MCard card)
	{
		CardFragment fragment = new CardFragment(context, card);
		// The arguments are what the framework keeps when it rebuilds the fragment.
		Bundle args = new Bundle();
		args.putSerializable("Card", card);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The instance is kept across configuration changes, so mCard and ctx stay set.
		setRetainInstance(true);
		// A fragment the framework rebuilt has only its arguments.
		if (mCard == null)
		{
			mCard = (MCard) getArguments().getSerializable("Card");
			imageLoader = ImageLoaderApplication.getLoader(getActivity());
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		ViewGroup Rootview = (ViewGroup) inflater.inflate(
				R.layout.fragment_card, container, false);
		
		ResolutionSet._instance.iterateChild(Rootview);
		
		RelativeLayout rlParent = (RelativeLayout) Rootview.findViewById(R.id.rlParent);
		display = getActivity().getWindowManager().getDefaultDisplay();
		p = new Point();
		display.getSize(p);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Each side margin is 20% of the screen width: on a 1080 px screen 1080 * 20 / 100 = 216
		// px, which leaves 648 px for the card; multiplying before dividing keeps integer
		// precision.
		lp.leftMargin = lp.rightMargin = p.x * 20 / 100; 
		rlParent.setLayoutParams(lp);
		
		if(bmpRoundedCornerDefaultBanner == null)
		{
			bmpRoundedCornerDefaultBanner = BitmapFactory.decodeResource(getResources(), R.drawable.default_business_banner);
			// Uses the same target size and corner radius as setBannerImage, so the default and
			// loaded banners line up.
			bmpRoundedCornerDefaultBanner = ImageHelper.scaleCenterCrop(bmpRoundedCornerDefaultBanner, (int)(195.f * ResolutionSet.fYpro), (int)(420.f * ResolutionSet.fXpro));
			bmpRoundedCornerDefaultBanner = ImageHelper.getRoundedCornerBitmap(bmpRoundedCornerDefaultBanner, 20);
		}
		
		rlMain = (RelativeLayout) Rootview.findViewById(R.id.rlMain);
		ivBanner = (ImageView) Rootview.findViewById(R.id.ivBanner);
		ivThumb = (ImageView) Rootview.findViewById(R.id.ivThumb);
		llWhiteBar = (LinearLayout) Rootview.findViewById(R.id.llWhiteBar);

		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		// GradientDrawable reads the radii as x/y pairs for top-left, top-right, bottom-right and
		// bottom-left, so only the bottom corners are rounded, by 20 px.
		drawable.setCornerRadii(new float[] { 0, 0, 0, 0, 20, 20, 20, 20 });
		drawable.setColor(Color.WHITE);

		llWhiteBar.setBackground(drawable);

		rlMain.setOnClickListener(this);

		if (Common.isOnline())
		{
			loadOnlineImageData();
		}
		else
		{
			loadOfflineImageData();
		}

		return Rootview;
	}

	public void setListener(CardFragmentListener listener)
	{
		cardListener = listener;
	}

	/**
	 * Every banner passes through here, whether it comes from the cache, the loader or its
	 * listener, so each one is cropped to the same size with 20 px corners before it is shown.
	 */
	private void setBannerImage(Bitmap bmp)
	{
		Bitmap rounded = ImageHelper.scaleCenterCrop(bmp, (int)(195.f * ResolutionSet.fYpro), (int)(420.f * ResolutionSet.fXpro));
		rounded = ImageHelper.getRoundedCornerBitmap(rounded, 20);
		ivBanner.setImageBitmap(rounded);

	}

	private void loadOnlineImageData()
	{
		// Load thumbnail image
		if (mCard.business_thumb != null && mCard.business_thumb.isEmpty() == false)
		{
			Bitmap bmp = AppCacheManager.sharedInstance().getBusinessThumbImage(
					mCard.business_id);

			if (bmp != null)
			{
				ivThumb.setImageBitmap(bmp);
			}
			else
			{
				bmp = imageLoader.load(
						ivThumb,
						new Request(mCard.business_thumb),
						new ImageLoader.Listener<ImageView>()
						{
							@Override
							public void onSuccess(ImageView view,
									Bitmap bitmap)
							{
								view.setImageBitmap(bitmap);
								// Caching under business_id lets later pages and the offline path
								// reuse the thumbnail without a request.
								AppCacheManager.sharedInstance()
										.putBusinessThumbImage(
												mCard.business_id, bitmap);
							}

							@Override
							public void onError(ImageView view,
									Throwable error)
							{
								view.setImageResource(R.drawable.default_business_thumb);
							}
						}, null);
				// A bitmap the loader already holds comes back at once, without the listener.
				if (bmp != null)
				{
					ivThumb.setImageBitmap(bmp);
					AppCacheManager.sharedInstance().putBusinessThumbImage(mCard.business_id, bmp);
				}
			}
		}
		else
		{
			ivThumb.setImageResource(R.drawable.default_business_thumb);
		}

		// Load banner image
		if (mCard.business_banner != null && mCard.business_banner.isEmpty() == false)
		{
			Bitmap bmp = AppCacheManager.sharedInstance()
					.getBusinessBannerImage(mCard.business_id);

			if (bmp != null)
			{
				setBannerImage(bmp);
			}
			else
			{
				bmp = imageLoader.load(
						ivBanner,
						new Request(mCard.business_banner),
						new ImageLoader.Listener<ImageView>()
						{
							@Override
							public void onSuccess(ImageView view,
									Bitmap bitmap)
							{
								setBannerImage(bitmap);

								// The cache keeps the bitmap before cropping and rounding, so
								// setBannerImage runs again on each cache hit.
								AppCacheManager.sharedInstance()
										.putBusinessBannerImage(
												mCard.business_id, bitmap);
							}

							@Override
							public void onError(ImageView view,
									Throwable error)
							{
								ivBanner.setImageBitmap(bmpRoundedCornerDefaultBanner);
							}
						}, null);
				if (bmp != null)
				{
					setBannerImage(bmp);
					AppCacheManager.sharedInstance().putBusinessBannerImage(mCard.business_id, bmp);
				}
			}

		}
		else
		{
			ivBanner.setImageBitmap(bmpRoundedCornerDefaultBanner);
		}
	}
	
	/**
	 * Looks only at the cache, whether or not the card has URLs, and uses a default for each image
	 * that is missing.
	 */
	private void loadOfflineImageData()
	{
		// Load thumnail image
		Bitmap bmp = AppCacheManager.sharedInstance().getBusinessThumbImage(
				mCard.business_id);
		if (bmp == null)
		{
			ivThumb.setImageResource(R.drawable.default_business_thumb);
		}
		else
		{
			ivThumb.setImageBitmap(bmp);
		}

		// Load banner image
		bmp = AppCacheManager.sharedInstance().getBusinessBannerImage(
				mCard.business_id);
		if (bmp == null)
		{
			ivBanner.setImageBitmap(bmpRoundedCornerDefaultBanner);
		}
		else
		{
			setBannerImage(bmp);
		}

	}

	@Override
	public void onClick(View view)
	{
		// Only the rlMain click registered in onCreateView is forwarded.
		if(view == rlMain)
		{
			if(cardListener != null)
			{
				cardListener.onCardClick();
			}
		}
	}
}
