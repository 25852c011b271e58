/*
 * Shows one merchant's loyalty card (banner, name, sales-to-points rule and the user's point
 * total), fetched from the server when online and read from AppCacheManager otherwise.
 * setBusinessNameAndId must run before onInitFragment, since business_id is sent with every card
 * request. One response handler, getCardHandler, serves three kinds of request, told apart by
 * getcardcall_mode, which is set just before each request: plain display, or opening the
 * get-points or use-points screen with the fresh card and any matching beacon in range. The
 * buttons and the host's bar buttons are disabled while a request is out and re-enabled when it
 * ends.
 */
package com.daldafen.rewards.Sence.Fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.radiusnetworks.ibeacon.IBeacon;
import com.daldafen.rewards.Helpers.ResolutionSet.ResolutionSet;
import com.daldafen.rewards.Library.GeoLocation.GPSTracker;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.webimageloader.ImageLoader;
import com.webimageloader.Request;
import com.webimageloader.ext.ImageLoaderApplication;
import com.daldafen.rewards.R;
import com.daldafen.rewards.Sence.Activities.GetPointActivity;
import com.daldafen.rewards.Sence.Activities.HowToGoActivity;
import com.daldafen.rewards.Sence.Activities.MainActivity;
import com.daldafen.rewards.Sence.Activities.UsePointActivity;
import com.daldafen.rewards.Sence.Misc.Common;
import com.daldafen.rewards.Sence.Model.AppCacheManager;
import com.daldafen.rewards.Sence.Model.MBeacon;
import com.daldafen.rewards.Sence.Model.MCard;
import com.daldafen.rewards.Sence.ServerAPI.CommManager;
import com.daldafen.rewards.Sence.Misc.Constants;
import com.daldafen.rewards.Sence.ServerAPI.ComServiceParam;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MerchantFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Values for getcardcall_mode, each naming what getCardHandler does with the card once it
	 * arrives.
	 */
	private static final int MODE_SHOWUI = 256;
	private static final int MODE_GETPOINT = 257;
	private static final int MODE_USEPOINT = 258;
	/**
	 * Values for the alignmode argument of arrangeHorizontalTextfields; only the BOTTOM mode moves
	 * the right label.
	 */
	private static final int MODE_ALIGNLABEL_NONE = 512;
	private static final int MODE_ALIGNLABEL_BOTTOM = 513;
	
	private View parentView = null;
	private TextView lblWarning = null;
	private RelativeLayout rlParent = null;
	private ImageView ivBanner = null;
	private TextView lblBusinessName = null;
	private TextView lblSalesValue = null;
	private TextView lblPointsForSales = null;
	private TextView lblPointsForSalesLabel = null;
	private TextView lblPointsFrame = null;
	private TextView lblPoints = null;
	private TextView lblPointsLabel = null;
	private TextView lblDispute = null;
	private RelativeLayout rlTopGetPoints = null;
	private RelativeLayout rlGetPoints = null;
	private RelativeLayout rlUsePoints = null;
	private RelativeLayout rlTransactions = null;
	
	private ImageLoader imageLoader = null;
	/**
	 * True when the displayed card came from the cache, which makes updateView reveal lblWarning.
	 */
	private boolean bShowingCachedData = false;
	private String business_name = null;
	private long business_id = 0;
	private MCard mCard = null;
	/**
	 * Read by getCardHandler when the response arrives, so it must be set before each
	 * getCardByBusinessID call.
	 */
	private int getcardcall_mode = 0;
	/**
	 * The global layout listener stays registered and fires on every layout pass; this flag limits
	 * it to showing offline data once.
	 */
	private boolean bGlobalLayoutLoaded = false;
	/**
	 * Device position from GPS; stays 0 when no location could be read.
	 */
	private double latitude, longitude;
	/**
	 * Route destination, set only through setWhere.
	 */
	private double merchant_latitude, merchant_longitude;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		parentView = inflater.inflate(R.layout.fragment_merchant, container, false);
		
		super.onCreateView(inflater, container, savedInstanceState);
		return parentView;
	}
	
	@Override
	public void onSetupControls() {
		lblWarning = (TextView)parentView.findViewById(R.id.lblWarning);
		rlParent = (RelativeLayout)parentView.findViewById(R.id.rlParent);
		ivBanner = (ImageView)parentView.findViewById(R.id.ivBanner);
		lblBusinessName = (TextView)parentView.findViewById(R.id.lblBusinessName);
		lblSalesValue = (TextView)parentView.findViewById(R.id.lblSalesValue);
		lblPointsForSales = (TextView)parentView.findViewById(R.id.lblPointsForSales);
		lblPointsForSalesLabel = (TextView)parentView.findViewById(R.id.lblPointsForSalesLabel);
		lblPointsFrame = (TextView)parentView.findViewById(R.id.framePoints);
		lblPoints = (TextView)parentView.findViewById(R.id.lblPoints);
		lblPointsLabel = (TextView)parentView.findViewById(R.id.lblPointsLabel);
		lblDispute = (TextView)parentView.findViewById(R.id.lblDispute);
		rlTopGetPoints = (RelativeLayout)parentView.findViewById(R.id.rlTopGetPoints);
		rlGetPoints = (RelativeLayout)parentView.findViewById(R.id.rlGetPoints);
		rlUsePoints = (RelativeLayout)parentView.findViewById(R.id.rlUsePoints);
		rlTransactions = (RelativeLayout)parentView.findViewById(R.id.rlTransactions);
		
		rlGetPoints.setOnClickListener(this);
		rlUsePoints.setOnClickListener(this);
		rlTransactions.setOnClickListener(this);
		
		lblDispute.setTypeface(Common.fntBebasNeue);
		
		ResolutionSet._instance.iterateChild(rlParent);
		initVariables();
		// The position is read once here; goToMerchantRoute uses whatever was stored then.
		getCurrentLocation();
	}
	
	@Override
	public void onInitFragment(Bundle savedInstanceState) {
		// Only a fresh creation fetches or loads data; a restored fragment skips all of this.
		if (savedInstanceState == null)
		{
			// Everything stays hidden and unclickable until updateView makes rlParent visible.
			hideWidgets();
			mCard = null;
			if (Common.saveOnlineStatus(getActivity())) {
				getcardcall_mode = MODE_SHOWUI;
				CommManager.getCardByBusinessID(getActivity(), business_id, getCardHandler);
				bShowingCachedData = false;
			}
			else {
				// Offline display waits for layout because arrangeHorizontalTextfields reads view
				// widths and heights, which are 0 before the first layout pass.
				bGlobalLayoutLoaded = false;
				// Show cached data once the layout has been measured
				rlParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (bGlobalLayoutLoaded == false)
						{
							showOfflineData();
							bGlobalLayoutLoaded = true;
						}
					}
				});
			}
		}
	}
	
	/**
	 * If the cache returns null for business_id, updateView shows only a NO DATA toast.
	 */
	private void showOfflineData() {
		mCard = AppCacheManager.sharedInstance().getCard(business_id);
		bShowingCachedData = true;
		updateView();
	}
	
	private void hideWidgets() {
		rlParent.setVisibility(View.INVISIBLE);
		lblWarning.setVisibility(View.GONE);
		setEnableAllUI(false);
	}
	
	private void initVariables() {
		imageLoader = ImageLoaderApplication.getLoader(getActivity());
	}
	
	public void setBusinessNameAndId(String name, long businessID) {
		business_name = name;
		business_id = businessID;
	}
	
	public void setWhere(double lat, double lon) {
		merchant_latitude = lat;
		merchant_longitude = lon;
	}
	
	
	@Override
	public void onClick(View view) {
		// Get and use points always refetch the card first, so the next screen receives the
		// current total; the handler opens that screen when the response arrives.
		if (view == rlGetPoints) {
			if (Common.saveOnlineStatus(getActivity())) {
				// Blocks further clicks while the request is pending, so getcardcall_mode cannot
				// be overwritten before the response is handled.
				setEnableAllUI(false);
				getcardcall_mode = MODE_GETPOINT;
				CommManager.getCardByBusinessID(getActivity(), business_id, getCardHandler);
			} else {
				Toast.makeText(getActivity(), getActivity().getString(R.string.RADAR_ERR_ADVERTISE_ABORT_TITLE), Toast.LENGTH_LONG).show();
			}
		} else if (view == rlUsePoints) {
			if (Common.saveOnlineStatus(getActivity())) {
				setEnableAllUI(false);
				getcardcall_mode = MODE_USEPOINT;
				CommManager.getCardByBusinessID(getActivity(), business_id, getCardHandler);
			} else {
				Toast.makeText(getActivity(), getActivity().getString(R.string.RADAR_ERR_ADVERTISE_ABORT_TITLE), Toast.LENGTH_LONG).show();
			}
		} else if (view == rlTransactions) {
			if (Common.saveOnlineStatus(getActivity()))
			{
				// Name and id joined by " : ", e.g. "Cafe" and 42 give "Cafe : 42".
				String sBusInfo = business_name + " : " + business_id;
				((MainActivity)getActivity()).goToFragment(MainActivity.FRAGMENT_TRANSACTIONS, true, sBusInfo, MainActivity.FRAGMENT_MERCHANT);	
			}
			else {
				Toast.makeText(getActivity(), getActivity().getString(R.string.RADAR_ERR_ADVERTISE_ABORT_TITLE), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Needs mCard to be non-null; both calls in getCardHandler guarantee it. IP_SCODE, the matched
	 * beacon's minor, is added only when a beacon of this merchant is in range.
	 */
	private void goToGetPointPage() {
		MBeacon foundBeacon = findIBeacon();
		Intent intent = new Intent(getActivity(), GetPointActivity.class);
		intent.putExtra(Constants.IP_BID, mCard.business_id);
		intent.putExtra(Constants.IP_POINTS, mCard.total_points);
		if (foundBeacon != null) {
			intent.putExtra(Constants.IP_BEACON_EXIST, true);
			intent.putExtra(Constants.IP_SCODE, foundBeacon.minor);
		}
		else {
			intent.putExtra(Constants.IP_BEACON_EXIST, false);
		}
		// The result goes to the activity, not this fragment.
		getActivity().startActivityForResult(intent, Constants.REQUESTCODE_GET_POINT);
	}
	
	/**
	 * Same extras as goToGetPointPage, but starts UsePointActivity under its own request code.
	 */
	private void goToUsePointPage() {
		MBeacon foundBeacon = findIBeacon();
		Intent intent = new Intent(getActivity(), UsePointActivity.class);
		intent.putExtra(Constants.IP_BID, mCard.business_id);
		intent.putExtra(Constants.IP_POINTS, mCard.total_points);
		if (foundBeacon != null) {
			intent.putExtra(Constants.IP_BEACON_EXIST, true);
			intent.putExtra(Constants.IP_SCODE, foundBeacon.minor);
		}
		else {
			intent.putExtra(Constants.IP_BEACON_EXIST, false);
		}
		getActivity().startActivityForResult(intent, Constants.REQUESTCODE_USE_POINT);
	}
	
	/**
	 * Routes from the position read in getCurrentLocation to the point given by setWhere; either
	 * pair is 0,0 if it was never set.
	 */
	public void goToMerchantRoute() {
		Intent intent = new Intent(getActivity(), HowToGoActivity.class);
		intent.putExtra(Constants.IP_SRC_LATITUDE, latitude);
		intent.putExtra(Constants.IP_SRC_LONGITUDE, longitude);
		intent.putExtra(Constants.IP_DST_LATITUDE, merchant_latitude);
		intent.putExtra(Constants.IP_DST_LONGITUDE, merchant_longitude);
		getActivity().startActivity(intent);		
	}
	
	/**
	 * Shared by all card requests; what follows a successful fetch depends on getcardcall_mode at
	 * the time the response arrives.
	 */
	private AsyncHttpResponseHandler getCardHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String content) {
			super.onSuccess(content);
			// A fragment already detached from its activity has nothing to show.
			if (getActivity() == null) return;
			try {
				JSONObject jsonObj = new JSONObject(content);
				// Only a success status replaces mCard and the cache; any other status shows the
				// server's message and keeps the previous mCard.
				if (jsonObj.getString(ComServiceParam.SVCP_RET_STATUS).equals(ComServiceParam.SVC_RETSTATUS_SUCCESS)) {
					mCard = new MCard(jsonObj);
					// Stored so that a later offline opening of this merchant can show this card.
					AppCacheManager.sharedInstance().putCard(business_id, mCard);
					
					if (getcardcall_mode == MODE_SHOWUI) 
						updateView();
					else if (getcardcall_mode == MODE_GETPOINT)
						goToGetPointPage();
					else if (getcardcall_mode == MODE_USEPOINT)
						goToUsePointPage();
				} else {
					// getString throws JSONException when a key is absent, so a reply missing any
					// of these keys goes to the catch instead of the alert.
					jsonObj.getString(ComServiceParam.SVCP_RET_CODE);
					jsonObj.getString(ComServiceParam.SVCP_RET_TITLE);
					String sMsg = jsonObj.getString(ComServiceParam.SVCP_RET_MESSAGE);
					Common.showAlert(getActivity(), getActivity().getString(R.string.ERROR_ALERT_TITLE), sMsg);
				}
			} catch (JSONException e) {
				// A malformed reply falls back to cached data only for the initial display; for
				// point actions nothing opens.
				e.printStackTrace();
				if (getcardcall_mode == MODE_SHOWUI)
					showOfflineData();
			}
			// Runs after every outcome, including the error alert and the catch.
			setEnableAllUI(true);
		}
		
		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			if (getActivity() == null) return;
			// For a point action, the previously held mCard is used when there is one. For the
			// initial load, this falls back to the cached card.
			if (getcardcall_mode == MODE_SHOWUI) 
				showOfflineData();
			else if (mCard == null)
				Toast.makeText(getActivity(), getActivity().getString(R.string.RADAR_ERR_CONNECT_ABORT_TITLE), Toast.LENGTH_LONG).show();
			else if (getcardcall_mode == MODE_GETPOINT)
				goToGetPointPage();
			else if (getcardcall_mode == MODE_USEPOINT)
				goToUsePointPage();
			setEnableAllUI(true);
		}
	};
	
	/**
	 * Coordinates are stored only if GPSTracker reports it can get a location; otherwise latitude
	 * and longitude keep their earlier values.
	 */
	private void getCurrentLocation() {
		GPSTracker gpsTracker = new GPSTracker(getActivity());
		if (gpsTracker.canGetLocation())
		{
			latitude = gpsTracker.getLatitude();
			longitude = gpsTracker.getLongitude();
			
			Common.saveCurrentPosition(latitude, longitude);
		}
	}
	
	/**
	 * Fills every view from mCard; with no card only a toast appears, yet the buttons are still
	 * re-enabled.
	 */
	private void updateView() {
		if (mCard != null)
		{
			// Clears the previous bitmap so an old banner is not shown while the new one loads.
			ivBanner.setImageBitmap(null);
			if (mCard.business_banner != null && !mCard.business_banner.isEmpty())
			{
				Bitmap loaded = imageLoader.load(ivBanner, new Request(mCard.business_banner), new ImageLoader.Listener<ImageView>() {

					@Override
					public void onSuccess(ImageView v, Bitmap b) {
						v.setImageBitmap(b);
					}
	
					@Override
					public void onError(ImageView v, Throwable t) {
						// On a load error the default banner is shown, the same as when the card
						// has no banner URL.
						ivBanner.setImageResource(R.drawable.default_business_banner);
					}					
				}, null);
				// A bitmap the loader already holds comes back at once, without the listener.
				if (loaded != null)
					ivBanner.setImageBitmap(loaded);
			}
			else {
				ivBanner.setImageResource(R.drawable.default_business_banner);
			}

			lblBusinessName.setText(mCard.business_name);
			
			// The value is appended as it stands after a dollar sign, with no number formatting.
			lblSalesValue.setText("$" + mCard.sales_value);
			lblPointsForSales.setText(String.valueOf(mCard.points_for_sales));
			// 5 scaled pixels between number and label; MODE_ALIGNLABEL_NONE only sets the
			// number's left margin.
			arrangeHorizontalTextfields(lblPointsForSales, lblPointsForSalesLabel, rlTopGetPoints, (int)(5.f * ResolutionSet.fXpro), MODE_ALIGNLABEL_NONE);

			// Groups thousands with commas and drops decimals, e.g. 1234567 becomes "1,234,567".
			DecimalFormat dfWithNoPoint = new DecimalFormat("#,###,###");
			lblPoints.setText(dfWithNoPoint.format(mCard.total_points));
			// Must run before arranging, because the text bounds are measured with the paint's
			// current size.
			adjustPointLabelFontSize();
			arrangeHorizontalTextfields(lblPoints, lblPointsLabel, lblPointsFrame, (int)(15.f * ResolutionSet.fXpro), MODE_ALIGNLABEL_BOTTOM);
			
			// The business name fills both placeholders of the disclaimer.
			lblDispute.setText(String.format(getString(R.string.RADAR_TEXT_DISPUTE_DISCLAIMER), mCard.business_name, mCard.business_name));
			rlParent.setVisibility(View.VISIBLE);
		}
		else
		{
			Toast.makeText(getActivity(), "NO DATA", Toast.LENGTH_LONG).show();	
		}
		setEnableAllUI(true);
		
		// The warning is only ever shown here; hideWidgets is the only place that hides it again.
		if (bShowingCachedData) {
			lblWarning.setVisibility(View.VISIBLE);
		}
	}
	
	// Shrinks the points text as the number of characters grows
	private void adjustPointLabelFontSize() {
		// The length counts the grouping commas, e.g. "1,234" is 5 characters and gets sizes 80
		// and 30, and "1,234,567" is 9 and gets 60 and 20.
		int len = lblPoints.length();
		if (len < 5) {
			lblPoints.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResolutionSet.fPro * 90);
			lblPointsLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResolutionSet.fPro * 40);
		}
		else if (len == 5) {
			lblPoints.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResolutionSet.fPro * 80);
			lblPointsLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResolutionSet.fPro * 30);			
		}
		else if (len == 6) {
			lblPoints.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResolutionSet.fPro * 75);
			lblPointsLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResolutionSet.fPro * 25);			
		}
		else if (len == 7) {
			lblPoints.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResolutionSet.fPro * 70);
			lblPointsLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResolutionSet.fPro * 25);			
		}
		else {
			lblPoints.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResolutionSet.fPro * 60);
			lblPointsLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResolutionSet.fPro * 20);				
		}
	}

	// Centers the left/right text pair horizontally in the parent; optionally aligns the right label to the left text's baseline area
	private void arrangeHorizontalTextfields(TextView leftv, TextView rightv, View parentv, int inter, int alignmode) {
		// Widths come from glyph bounds of the current text, not from the views' own widths.
		Rect lBounds = new Rect();
		Paint lTextPaint = leftv.getPaint();
		lTextPaint.getTextBounds(leftv.getText().toString(),0,leftv.getText().length(),lBounds);
		Rect rBounds = new Rect();
		Paint rTextPaint = rightv.getPaint();
		rTextPaint.getTextBounds(rightv.getText().toString(),0,rightv.getText().length(),rBounds);
		
		final int leftv_width = lBounds.width();
		// View height and parent width are 0 until layout has run, which would break both
		// formulas.
		final int leftv_height = leftv.getHeight();
		final int leftv_boundsheight = lBounds.height();
		final int rightv_width = rBounds.width();
		final int rightv_boundsheight = rBounds.height();
		final int parentv_width = parentv.getWidth();
		
		// Example: parent 720, left text 200, right 100 and gap 20 give (720-200-100-20)/2 = 200;
		// texts wider than the parent give a negative margin.
		int leftv_x = (parentv_width - leftv_width - rightv_width - inter) / 2;
		
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)leftv.getLayoutParams();
		mlp.setMargins(leftv_x, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
		
		if (alignmode == MODE_ALIGNLABEL_BOTTOM) {
			android.widget.RelativeLayout.LayoutParams lpRightLbl = (android.widget.RelativeLayout.LayoutParams)rightv.getLayoutParams();
			// Assuming the left text is centred vertically, this puts the right label's bottom a
			// seventh-and-a-bit of the left glyph height above the left text's bottom, e.g. height
			// 120, bounds 80 and 30 give 20+80-30-10 = 60.
			lpRightLbl.topMargin = (leftv_height - leftv_boundsheight) / 2 + leftv_boundsheight - rightv_boundsheight - (int)(leftv_boundsheight / 7.5f);
			rightv.setLayoutParams(lpRightLbl);
		}
	}
	
	// Returns the merchant's beacon that is currently in range, or null
	private MBeacon findIBeacon() {
		// A match needs an equal proximity UUID (ignoring case) and equal major and minor; the
		// first scanned beacon that matches any merchant beacon wins.
		MBeacon merchantBeacon = null;
		MainActivity mainActivity = (MainActivity)getActivity();
		ArrayList<IBeacon> aBeacons = mainActivity.getBeacons();
		if (mCard == null)
			merchantBeacon = null;
		else if (mCard.beacons == null || aBeacons == null)
			merchantBeacon = null;
		else {			
			for (int i = 0; i < aBeacons.size(); i++) {
				IBeacon foundBeacon = aBeacons.get(i);		
				for (int j = 0; j < mCard.beacons.size(); j++) {
					merchantBeacon = mCard.beacons.get(j);	
					if (foundBeacon.getProximityUuid().equalsIgnoreCase(merchantBeacon.udid)) {
						// Major and minor are stored as strings and parsed on each comparison; a
						// non-numeric value throws NumberFormatException.
						if (foundBeacon.getMajor() == Integer.valueOf(merchantBeacon.major)) {
							if (foundBeacon.getMinor() == Integer.valueOf(merchantBeacon.minor)) {
								return merchantBeacon;
							}
						}
					}
				}
			}
			// The loop variable still holds the last beacon compared, so it is cleared when
			// nothing matched.
			merchantBeacon = null;
			
		}
		return merchantBeacon;
	}
	
	/**
	 * Casts the host to MainActivity; the handlers return early while detached, since getActivity
	 * would then be null here.
	 */
	private void setEnableAllUI(boolean state) {
		MainActivity mainActivity = (MainActivity)getActivity();
		mainActivity.setEnableTopBottomBarButtons(state);
		rlGetPoints.setClickable(state);
		rlUsePoints.setClickable(state);
		rlTransactions.setClickable(state);
	}
}
