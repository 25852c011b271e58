/*
 * Runs the app's main screen: a top bar, a bottom tab bar, a frame that holds list and detail
 * fragments, and overlay panels for messages. goToFragment does all navigation. It highlights a
 * tab, sets the title, creates a page fragment or reuses it by hiding and showing, adjusts the
 * frame's layout rules, pushes the page id on pageStack and updates the top-bar buttons;
 * goToPrevFragment and the back key pop that stack. Push-notification intents, a broadcast
 * receiver and activity results all lead into goToFragment and the overlay panels. With beacon
 * support on, a ranging callback tracks nearby point beacons and resolves each one to a merchant,
 * and the rewards tab uses that list. onSetupControls depends on onInitVariables having built
 * pageStack or set bReturnToIntroActivity.
 */
package com.daldafen.rewards.Sence.Activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconConsumer;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.radiusnetworks.ibeacon.RangeNotifier;
import com.radiusnetworks.ibeacon.Region;
import com.daldafen.rewards.Helpers.BeaconHelper.BeaconRecorder;
import com.daldafen.rewards.Helpers.BeaconHelper.BeaconServiceUtility;
import com.daldafen.rewards.Helpers.ImageHelper.ImageHelper;
import com.daldafen.rewards.Helpers.ResolutionSet.ResolutionSet;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.webimageloader.ImageLoader;
import com.webimageloader.Request;
import com.webimageloader.ext.ImageLoaderApplication;
import com.daldafen.rewards.R;
import com.daldafen.rewards.Sence.Fragments.BaseFragment;
import com.daldafen.rewards.Sence.Fragments.CampaignFragment;
import com.daldafen.rewards.Sence.Fragments.CardsListFragment;
import com.daldafen.rewards.Sence.Fragments.MerchantFragment;
import com.daldafen.rewards.Sence.Fragments.MerchantsListFragment;
import com.daldafen.rewards.Sence.Fragments.PromotionListFragment;
import com.daldafen.rewards.Sence.Fragments.RewardsMapFragment;
import com.daldafen.rewards.Sence.Fragments.TransactionsFragment;
import com.daldafen.rewards.Sence.Misc.AppPreference;
import com.daldafen.rewards.Sence.Misc.Common;
import com.daldafen.rewards.Sence.Model.MCard;
import com.daldafen.rewards.Sence.Model.MMerchant;
import com.daldafen.rewards.Sence.Model.MPointPayload;
import com.daldafen.rewards.Sence.ServerAPI.CommManager;
import com.daldafen.rewards.Sence.Misc.Constants;
import com.daldafen.rewards.Sence.ServerAPI.ComServiceParam;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseFragmentActivity implements View.OnClickListener, IBeaconConsumer {
	/**
	 * Page ids used by goToFragment, pageStack and ChangeControlsVisibility. FRAGMENT_NONE is
	 * passed as iPageFrom when there is no source page. FRAGMENT_REWARDS is passed only as a
	 * source, from getBeaconDetails, and never as a target page.
	 */
	public static final int FRAGMENT_NONE 			= 0;
	public static final int FRAGMENT_CARDS 		= 1;
	public static final int FRAGMENT_MAP 			= 2;
	public static final int FRAGMENT_REWARDS 		= 3;
	public static final int FRAGMENT_MERCHANTS 	= 4;
	public static final int FRAGMENT_MERCHANT 		= 5;
	public static final int FRAGMENT_TRANSACTIONS 	= 6;    
	public static final int FRAGMENT_PROMOTION		= 7;

	/**
	 * pageCurrent is the page fragment now shown in frameMain. showFragment and addFragment copy
	 * it into pageOld just before replacing it. goToFragment returns without navigating for
	 * FRAGMENT_MERCHANT when pageCurrent is null, and for FRAGMENT_TRANSACTIONS when pageOld is
	 * null.
	 */
	private BaseFragment pageCurrent = null;
	private BaseFragment pageOld = null;
	
	/**
	 * One instance per page is created the first time that page is opened, and is then kept and
	 * hidden or shown instead of being recreated. showFragment hides every non-null one of these.
	 */
	private BaseFragment fragCards = null;
    private BaseFragment fragMap = null;
    private BaseFragment fragMerchants = null;
    private BaseFragment fragPromotion = null;
    private BaseFragment fragMerchant = null;
    private BaseFragment fragTransactions = null;
    /**
     * Lives in the rlNotificationPopup layout rather than frameMain, so showFragment and
     * addFragment never hide it; it is created on the first showCampaignMessage call.
     */
    private CampaignFragment fragCampaign = null;
    private TextView        lblTitle = null;
    
    private ImageButton ibLogo = null;
    private ImageButton ibBack = null;
    private ImageButton ibSettings = null;
    private Button ibRefresh = null;
    private ImageButton ibInfo = null;
    
    private FrameLayout frameMain = null;
    private RelativeLayout btnCards = null;
    private RelativeLayout btnRewards = null;
    private RelativeLayout btnMerchants = null;
    private RelativeLayout btnPromotion = null;
    private RelativeLayout    rlTopBar = null;
    private LinearLayout  llBottomBar = null;    
    private RelativeLayout    rlPromptMsg = null;
    private RelativeLayout    rlMerchantTextMsg = null;
	private RelativeLayout	  rlNotificationMsg = null;
    
    /**
     * Created only when Common.bSupportBLE is true. onStart and onStop skip the beacon service
     * when it is null.
     */
    private BeaconServiceUtility beaconUtility = null;
    private IBeaconManager    iBeaconManager = IBeaconManager.getInstanceForApplication(this);   
    /**
     * All three maps use the key "major:minor" of a point beacon. storedBeacon holds the beacons
     * currently treated as in range, storedBeaconExitTime holds each beacon's missed-ranging
     * counter, and aBeaconMerchants holds the merchant the server returned for a beacon.
     */
    private HashMap<String, IBeacon> storedBeacon = new HashMap<String, IBeacon>();
    private HashMap<String, Integer> storedBeaconExitTime = new HashMap<String, Integer>();
    private HashMap<String, MMerchant> aBeaconMerchants = new HashMap<String, MMerchant>();
    /**
     * A stored beacon is dropped once its counter has reached this value and it is missed again. A
     * newly added beacon starts at 1 and is removed on its tenth consecutive missed cycle.
     */
    private final int beaconExitTryTime = 10;    
    
    /**
     * Raw stack of Integer page ids, created only in the logged-in branch of onInitVariables.
     * Opening a tab page clears it, so each tab page is the bottom of its own history.
     */
    private Stack pageStack = null;
    /**
     * Set when the user is sent to IntroActivity, so onSetupControls skips wiring a screen that is
     * finishing.
     */
    private boolean bReturnToIntroActivity = false;
    
    private ImageLoader imageLoader = null;
    /**
     * Guards enterFullScreen and exitFullScreen so that each runs its animations only on a real
     * change of state.
     */
    private boolean bIsFullScreen = false;

    /**
     * Kept as fields because the runnable that enterFullScreen posts with a delay starts them
     * later. exitFullScreen builds its own local animations with the same names.
     */
    private TranslateAnimation topBarAnimation = null;
    private TranslateAnimation bottomBarAnimation = null;
    /**
     * Records whether the merchant page showed the info button when the transactions page opened.
     * Going back to the merchant page uses it to restore that button.
     */
    private boolean isWithInfoButtonForMerchant = false;
    
    /**
     * Set only when the merchant page is opened from the merchants list. It is passed to setWhere
     * whenever the info button ends up visible, including on the way back from transactions.
     */
    private double merchant_latitude = 0;
    private double merchant_longitude = 0;
    
    /**
     * Background task that registers the device ID with the server. onPostExecute clears it, and
     * onDestroy cancels it if it is still pending.
     */
    AsyncTask<Void, Void, Void> mRegisterTask;
     
    @Override
     public void onCreate(Bundle savedInstanceState) {
    	// findViewById in onSetupControls needs this layout in place. Beacon recording is given
    	// this context only when BLE is supported.
    	setContentView(R.layout.activity_main);
		if (Common.bSupportBLE==true)
	    	BeaconRecorder.saveContext(this);

        super.onCreate(savedInstanceState);   
    }
     
    @Override
    public void onNewIntent(Intent intent) {
    	// Only the first matching extra is handled, in this order. Every payload number is parsed
    	// from a string, so a non-numeric value makes Long.parseLong or Integer.parseInt throw.
    	if (intent.hasExtra(Constants.IP_MERCHANTCARD)) {
    		MCard  mCard = (MCard) intent.getSerializableExtra(Constants.IP_MERCHANTCARD);
    		showPromptMessage(mCard);    		
    	}
		else if (intent.hasExtra(Constants.IP_POINTPAYLOAD)) {
			MPointPayload mPointPayload = (MPointPayload) intent.getSerializableExtra(Constants.IP_POINTPAYLOAD);
			showPointPayloadMessage(mPointPayload);
    	}
		else if (intent.hasExtra(Constants.IP_CAMPAIGNPAYLOAD)) {
			MPointPayload mPointPayload = (MPointPayload) intent.getSerializableExtra(Constants.IP_CAMPAIGNPAYLOAD);
			showCampaignMessage(mPointPayload);
    	}
		else if (intent.hasExtra(Constants.IP_NEWCAMPAIGNFOUND)) {
			// showCampaignMessage does not read its payload argument, so null only triggers a
			// reload or first display of the campaign popup.
			showCampaignMessage(null);
		}
		else if (intent.hasExtra(Constants.IP_MERCHANTPOINTREMIND)) {
			MPointPayload mPointPayload = (MPointPayload) intent.getSerializableExtra(Constants.IP_MERCHANTPOINTREMIND);
			MCard  mCard = new MCard();
			
			// goToFragment reads business_id and business_name from the card when the source is
			// FRAGMENT_CARDS, and the overlay text uses total_points and business_name.
			mCard.business_id = Long.parseLong(mPointPayload.business_id);
			mCard.business_name = mPointPayload.business_name;
			mCard.total_points = Integer.parseInt(mPointPayload.business_point);
			
			// Navigates first and then shows the overlay, so the message panel sits on top of the
			// merchant page.
			goToFragment(FRAGMENT_MERCHANT, true, mCard, FRAGMENT_CARDS);
			showMessageTextMessage(mCard);   		
    	}
		else if (intent.hasExtra(Constants.IP_EARNFMFRIENDREMIND)) {
			MPointPayload mPointPayload = (MPointPayload) intent.getSerializableExtra(Constants.IP_EARNFMFRIENDREMIND);
			MCard  mCard = new MCard();
			
			mCard.business_id = Long.parseLong(mPointPayload.business_id);
			mCard.business_name = mPointPayload.business_name;
			mCard.total_points = Integer.parseInt(mPointPayload.new_point);
			// The friend's name travels in business_desc because showEarnFromFriendTextMessage
			// passes that field as the first format argument.
			mCard.business_desc = mPointPayload.friend;
			
			goToFragment(FRAGMENT_MERCHANT, true, mCard, FRAGMENT_CARDS);
			showEarnFromFriendTextMessage(mCard);
    	}
    	else if (intent.hasExtra(Constants.IP_GENERALMSG)) {
    		// The general message is shown as text as-is; unlike the broadcast path, "<br>" is not
    		// converted here.
    		String msg = (String) intent.getSerializableExtra(Constants.IP_GENERALMSG);
        	new AlertDialog.Builder(MainActivity.this)
    		.setMessage(msg)	
    		.setPositiveButton(getString(R.string.BACK_BUTTON), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton)
    			{ 
    			  dialog.dismiss(); 
    			}
    	    })
	        .show();
    	}
    }     
    
    @Override
    public void onDestroy() {
		// Releases the context that onCreate handed to BeaconRecorder, under the same BLE check.
		if (Common.bSupportBLE==true)
	    	BeaconRecorder.invalidateContext(this);

    	if (mRegisterTask != null) {
    		mRegisterTask.cancel(true);
		}
        // Exceptions from GCMRegistrar.onDestroy are printed and ignored so the rest of teardown
        // and super.onDestroy still run.
        try {
	        GCMRegistrar.onDestroy(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        super.onDestroy();
    }

    @Override
    protected void onStart() {
    	super.onStart();
    	// Binds the beacon service while the activity is visible; onStop unbinds it before
    	// super.onStop.
    	if (beaconUtility != null)
    		beaconUtility.onStart(iBeaconManager, this);
    }
    
    @Override
    protected void onStop() {
    	if (beaconUtility != null)
    		beaconUtility.onStop(iBeaconManager, this);
    	
    	super.onStop();
    }
     
    @Override
    protected void onSetupControls() {
        if (bReturnToIntroActivity == true) {
            return;
        }

        // The fragment fields are null in this new instance, so any fragments the manager restored
        // are unknown to it. Removing them keeps goToFragment from adding new copies on top of old
        // ones in frameMain. Null entries in the list are skipped.
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();

        if (fragments != null) {
           FragmentTransaction ft = fm.beginTransaction();

	           // The list keeps an empty slot for each fragment removed earlier.
	           for (Fragment fragment : fragments) {
	               if (fragment != null)
	                   ft.remove(fragment);
	           }
	
	           ft.commit();
        }
        
        lblTitle = (TextView)findViewById(R.id.lblTitle);

        ibLogo = (ImageButton)findViewById(R.id.ibLogo);
        ibBack = (ImageButton)findViewById(R.id.ibBack);
        ibSettings = (ImageButton)findViewById(R.id.ibSettings);
        ibRefresh = (Button)findViewById(R.id.ibRefresh);
        ibInfo = (ImageButton)findViewById(R.id.ibMerInfo);
        
        frameMain = (FrameLayout)findViewById(R.id.frameMain);
        btnCards = (RelativeLayout)findViewById(R.id.btnCards);
        btnRewards = (RelativeLayout)findViewById(R.id.btnRewards);
        btnMerchants = (RelativeLayout)findViewById(R.id.btnMerchants);
        btnPromotion = (RelativeLayout)findViewById(R.id.btnPromotion);
        rlTopBar = (RelativeLayout)findViewById(R.id.rlTopBar);
        llBottomBar = (LinearLayout)findViewById(R.id.llBottomBar);
        rlPromptMsg = (RelativeLayout)findViewById(R.id.rlPromptMsg);
        rlMerchantTextMsg = (RelativeLayout)findViewById(R.id.rlMessageTextMsg);
        rlNotificationMsg = (RelativeLayout)findViewById(R.id.rlNotificationPopup);
            
        // One listener, onClick, tells the top-bar buttons and the tab buttons apart by comparing
        // view references.
        ibLogo.setOnClickListener(this);
        ibBack.setOnClickListener(this);
        ibSettings.setOnClickListener(this);
        ibRefresh.setOnClickListener(this);
        ibInfo.setOnClickListener(this);
        btnCards.setOnClickListener(this);
        btnRewards.setOnClickListener(this);
        btnMerchants.setOnClickListener(this);
        btnPromotion.setOnClickListener(this);
        
        ResolutionSet._instance.iterateChild(rlTopBar);
        ResolutionSet._instance.iterateChild(llBottomBar);
        ResolutionSet._instance.iterateChild(rlPromptMsg);    
        ResolutionSet._instance.iterateChild(rlMerchantTextMsg);        
        ResolutionSet._instance.iterateChild(rlNotificationMsg);        
    
        // The screen starts on the merchants list with every bar button enabled.
        setEnableTopBottomBarButtons(true);        
        goToFragment(FRAGMENT_MERCHANTS, true, null, FRAGMENT_NONE);
    }
    
    @Override
    protected void onInitVariables() {
        // When not logged in, starts IntroActivity, finishes, and leaves pageStack, the image
        // loader and GCM setup uninitialised. The flag makes onSetupControls return before
        // anything touches them.
        if (!AppPreference.isLogged()) {
            Intent intent = new Intent(this, IntroActivity.class);
            startActivity(intent);
            finish();
            bReturnToIntroActivity = true;
        } else {
	        pageStack = new Stack();
			
	        if (Common.bSupportBLE==true)
	        	beaconUtility = new BeaconServiceUtility(this);
	        
            imageLoader = ImageLoaderApplication.getLoader(this);

            // GCM setup runs only for logged-in users, since the device ID is sent to the server
            // for the current session.
            initGCM();
    	}
    }
     
     // this is the broadcast receiver to handle notification message display
     private final BroadcastReceiver mHandleNotificationMessageReceiver = new BroadcastReceiver() {

         @Override
         public void onReceive(Context context, Intent intent) {
        	 // Builds the payload from the broadcast's extras and dispatches on its type, which
        	 // must be non-null because equals is called on it. Types that match no branch are
        	 // ignored.
        	 MPointPayload mPayload = new MPointPayload(intent);
        	 if (mPayload.type.equals(Constants.PNMSGTYPE_CAMPAIGN_NOTIF)) {
        		 showCampaignMessage(mPayload);
        	 }
        	 else if (mPayload.type.equals(Constants.PNMSGTYPE_PERSONAL_MSG)) {
        		MCard  mCard = new MCard();
        	
        	 	// Same mapping as the IP_MERCHANTPOINTREMIND intent: the strings are parsed into
        	 	// the card, then the merchant page and the points overlay are shown.
        	 	mCard.business_id = Long.parseLong(mPayload.business_id);
				mCard.business_name = mPayload.business_name;
				mCard.total_points = Integer.parseInt(mPayload.business_point);

				goToFragment(FRAGMENT_MERCHANT, true, mCard, FRAGMENT_CARDS);
				showMessageTextMessage(mCard);
        	 } else if (mPayload.type.equals(Constants.PNMSGTYPE_EARN_POINT_FM_FRIEND_MSG)) {
        		MCard  mCard = new MCard();
            	
        	 	mCard.business_id = Long.parseLong(mPayload.business_id);
				mCard.business_name = mPayload.business_name;
				mCard.total_points = Integer.parseInt(mPayload.new_point);
				mCard.business_desc = mPayload.friend;

				goToFragment(FRAGMENT_MERCHANT, true, mCard, FRAGMENT_CARDS);
				
				showEarnFromFriendTextMessage(mCard);
        	 }
        	 else if (mPayload.type.equals(Constants.PNMSGTYPE_GENERAL_MSG)) {
				String msg = mPayload.message;
				// AlertDialog shows plain text, so HTML line breaks in the server message become
				// real newlines.
				msg = msg.replace("<br>", "\n");
				
				new AlertDialog.Builder(MainActivity.this)
				.setMessage(msg)	
				.setPositiveButton(getString(R.string.BACK_BUTTON), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton)
					{ 
					  dialog.dismiss(); 
					}
		        })
		        .show();
        	 }
         }
     };
     
    @Override
    public void onResume() {
    	super.onResume();
    	
         // Registered here and unregistered in onPause, so these broadcasts are handled only while
         // the activity is in the foreground.
         registerReceiver(mHandleNotificationMessageReceiver, new IntentFilter(Constants.PN_DISPLAY_MSGACTION));

    	 // Settings are requested on every resume, with the last known location and the marketing
    	 // opt-out flag, but only when a network is connected.
    	 double latitude = Common.getLatitude();
         double longitude = Common.getLongitude();
         String isOptOut = AppPreference.getOptOutMarketing(this);
    	        
	     if (isNetworkAvailable() == true)
	     	CommManager.getSettings(this, latitude, longitude, isOptOut, updateSettingsHandler);    		             

	     // NO_BIRTHDAY is "Y" when a birthday is still needed. Back stores "*" so the prompt does
	     // not return, and a successful server update stores "N". Only "Y" opens the dialog.
	     final String NO_BIRTHDAY	= PreferenceManager.getDefaultSharedPreferences(this).getString("NO_BIRTHDAY", "N");
	     if (NO_BIRTHDAY.equalsIgnoreCase("Y") && !NO_BIRTHDAY.equalsIgnoreCase("*")) {
	    	String sMsg = getString(R.string.LOGON_TEXT_NOBIRTHDAY);
	    	 
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    // A bare DatePicker with its calendar view hidden serves as the dialog body, so only
		    // the spinners are shown.
		    final DatePicker picker = new DatePicker(this);
		     picker.setCalendarViewShown(false);
		     
		     builder.setView(picker);
		    builder.setTitle("")
		        .setMessage(sMsg)
		        .setNegativeButton(getString(R.string.BACK_BUTTON), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString("NO_BIRTHDAY", "*").commit();
		               dialog.dismiss();
		           }
		        })
		        .setPositiveButton(getString(R.string.OK_BUTTON),new DialogInterface.OnClickListener() {
		            public void onClick(final DialogInterface dialog, int i) {
		                int day = picker.getDayOfMonth();
		                int month = picker .getMonth();
		                int year = picker.getYear();
		                
		    			// cal carries the picked date for formatting; dob and today below are used
		    			// only to work out the age.
		    			Calendar cal = Calendar.getInstance();
		    			cal.setTimeInMillis(0);
		    			cal.set(year, month, day);
		    			
		    		    Date date = cal.getTime();
		    		    
		    		       Calendar today = Calendar.getInstance();
		    		       Calendar dob = Calendar.getInstance();

		    		       dob.set(year, month, day);

		    		       // The year difference is reduced by one when today's day of the year
		    		       // comes before the birthday's. For example, a user whose 16th birthday
		    		       // is later this year gets 16 - 1 = 15 and is rejected.
		    		       int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);

		    		       if (today.get(Calendar.DAY_OF_YEAR) < dob.get(Calendar.DAY_OF_YEAR)){
		    		         age--;
		    		       }
		    		       
		    		       // Under 16 shows a notice. Its button calls onResume directly, which
		    		       // repeats all of onResume's steps and reopens the picker, since
		    		       // NO_BIRTHDAY is still "Y".
		    		       if (age<16) {
		    		    	   new AlertDialog.Builder(MainActivity.this)
		    		    	    		.setMessage(getString(R.string.LOGON_TEXT_BDAY16))	
		    		    	    		.setPositiveButton(getString(R.string.BACK_BUTTON), new DialogInterface.OnClickListener() {
		    		    	    			public void onClick(DialogInterface dialog, int whichButton)
		    		    	    			{ 
		    		    	    			  dialog.dismiss();
		    		    	    			  onResume();
		    		    	    			}
		    		    	    	    })
		    		    		    .show();
		    		       } else {
		    		           // The server receives the birthday as month/day/year text.
		    		           SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
		                       String bday = sdf.format(date);
		                       AsyncHttpResponseHandler updateBirthdayHandler = new AsyncHttpResponseHandler() {
		                           @Override
		                           public void onSuccess(String content) {
			                       	super.onSuccess(content);
					                       try {
					                           JSONObject jsonObj = new JSONObject(content);
										       String result = jsonObj.getString(ComServiceParam.SVCP_RET_STATUS);
					                           // Only a success status stores "N". On any other
					                           // status, a JSON error or an HTTP failure the
					                           // preference stays "Y", so the next onResume asks
					                           // again.
					                           if (result.equals(ComServiceParam.SVC_RETSTATUS_SUCCESS) == true) {
					                        	   PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString("NO_BIRTHDAY", "N").commit();
					                        	   dialog.dismiss();
					                           }
											} catch (JSONException e) {
												e.printStackTrace();
											}
		                           }
		                           
		                           @Override
		                           public void onFailure(Throwable error, String content) {
		                               super.onFailure(error, content);
		                           }
		                       };
		                     
		                       CommManager.updateBirthday(MainActivity.this, bday, updateBirthdayHandler);
		                     
		    		       }
		            }
		        });

		        AlertDialog alert = builder.create();
		        alert.show();
	    }
    }
    
    public void onRestart() {
    	super.onRestart();
    	// Each return from the stopped state reloads or shows the campaign popup.
    	showCampaignMessage(null);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	try {
    		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
    		// registered; it is caught so onPause always completes.
    		unregisterReceiver(mHandleNotificationMessageReceiver);
    	}catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    // Returns false when there is no active network at all, as well as when the active one is
	    // unavailable or not connected.
	    return cm.getActiveNetworkInfo() != null 
	    		&& cm.getActiveNetworkInfo().isAvailable() 
	    		&& cm.getActiveNetworkInfo().isConnected();
	}
    
    /**
     * Turns input on and off for the whole chrome. The tab bar entries are layouts, so they are
     * switched with setClickable. enterFullScreen passes false, and exitFullScreen and
     * onSetupControls pass true.
     */
    public void setEnableTopBottomBarButtons(boolean flag) {
        ibLogo.setEnabled(flag);
        ibBack.setEnabled(flag);
        ibSettings.setEnabled(flag);
        ibRefresh.setEnabled(flag);
        ibInfo.setEnabled(flag);

        btnCards.setClickable(flag);
        btnPromotion.setClickable(flag);
        btnRewards.setClickable(flag);
        btnMerchants.setClickable(flag);
    }
 
    /**
     * With no registration ID yet, asks GCM to register, and the ID arrives outside this class.
     * With an ID the server has not yet recorded, a background task stores it in
     * Common.GCM_REGISTRATION_ID and sends it with updateDeviceId. With both present nothing
     * happens.
     */
    private void initGCM() {
		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(this);

		// Make sure the manifest was properly set.
		GCMRegistrar.checkManifest(this);

		// Get GCM registration id
		final String regId = GCMRegistrar.getRegistrationId(this);

		// Check if regid already presents
		if (regId.equals("")) {
			// Registration is not present, register now with GCM	
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		} else if (!GCMRegistrar.isRegisteredOnServer(this)) {
			// Try to register again, but not in the UI thread.
			mRegisterTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// Register on our server
					Common.GCM_REGISTRATION_ID = regId;
					// The handler is a field, so its callbacks do not depend on this task still
					// existing.
					CommManager.updateDeviceId(MainActivity.this, regId, updateDeviceIdHandler);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					mRegisterTask = null;
				}

			};
			mRegisterTask.execute(null, null, null);
		}
	}
    
	/**
	 * Parses the reply only to read the status, whose value is not acted on. A malformed reply is
	 * just printed.
	 */
	private AsyncHttpResponseHandler updateDeviceIdHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String content) {
			super.onSuccess(content);
			try {
				JSONObject jsonObj = new JSONObject(content);
				jsonObj.getString(ComServiceParam.SVCP_RET_STATUS);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
		}
	};

	/**
	 * On a success status, copies whichever of username, email and first thumbnail URL the reply
	 * has into AppPreference. Missing keys leave the stored values unchanged, and an empty
	 * thumbnail array stores nothing.
	 */
	private AsyncHttpResponseHandler updateSettingsHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String content) {
			super.onSuccess(content);

			try {
				JSONObject jsonObj = new JSONObject(content);
				String result = jsonObj.getString(ComServiceParam.SVCP_RET_STATUS);
				if (result.equals(ComServiceParam.SVC_RETSTATUS_SUCCESS) == true) {
                    if (jsonObj.has(ComServiceParam.SVCP_USER_NAME)) {
                        String username = jsonObj.getString(ComServiceParam.SVCP_USER_NAME);
                        AppPreference.storeSessionUsername(MainActivity.this, username);
                    }
                    if (jsonObj.has(ComServiceParam.SVCP_USER_EMAIL)) {
                        String email = jsonObj.getString(ComServiceParam.SVCP_USER_EMAIL);
                        AppPreference.storeSessionEmail(MainActivity.this, email);
                    }
                    if (jsonObj.has(ComServiceParam.SVCP_USER_THUMB)) {
                        // getJSONArray throws JSONException when the value is not an array, and
                        // the catch below handles it like a malformed reply.
                        JSONArray thumbs = jsonObj.getJSONArray(ComServiceParam.SVCP_USER_THUMB);
                        if (thumbs != null && thumbs.length() > 0) {
                            String thumb = thumbs.getString(0);
                            AppPreference.storeSessionThumb(MainActivity.this, thumb);
                        }
                    }
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
		}
	};
    
	@Override
	public void onClick(View v) {
		if (v == btnCards) {
			goToFragment(FRAGMENT_CARDS, true, null, FRAGMENT_NONE);
        } else if (v == btnRewards) {
			// The rewards tab goes through the beacon merchant list instead of opening a fixed
			// page, as getBeaconDetails decides.
			getBeaconDetails();
        } else if (v == btnMerchants) {
			goToFragment(FRAGMENT_MERCHANTS, true, null, FRAGMENT_NONE);
        } else if (v == btnPromotion) {
        	goToFragment(FRAGMENT_PROMOTION, true, null, FRAGMENT_NONE);
        	
        } else if (v == ibSettings) {
            hideCampaignMessage();
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if (v == ibLogo) {
        	// Go to merchants list
    		goToFragment(FRAGMENT_MERCHANTS, true, null, FRAGMENT_NONE);
        } else if (v == ibBack) {
        	hideCampaignMessage();
        	
			goToPrevFragment();
        } else if (v == ibRefresh) {
        	hideCampaignMessage();
            // ChangeControlsVisibility shows ibRefresh only on the transactions page, so
            // fragTransactions is expected to exist when it is tapped.
            TransactionsFragment tranFragment = (TransactionsFragment)fragTransactions;
            tranFragment.refresh();
        } else if (v == ibInfo) {
        	// ibInfo is visible only on the merchant page, so fragMerchant is expected to exist
        	// here.
        	hideCampaignMessage();
        	((MerchantFragment)fragMerchant).goToMerchantRoute();
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // After a points screen returns, the merchant page is reloaded in place, but only if it is
        // still current and the result extra is true.
        if (requestCode == Constants.REQUESTCODE_GET_POINT || requestCode == Constants.REQUESTCODE_USE_POINT) {
        	if (pageCurrent == fragMerchant && data != null && data.getBooleanExtra(Constants.IP_RESULT, false)) {
        		hideCampaignMessage();
        		
        		MerchantFragment merchantFragment = (MerchantFragment)fragMerchant;
        		merchantFragment.onInitFragment(null);
        	}

        } else if (requestCode == Constants.REQUESTCODE_OPEN_CAMPAIGN) {
        	if (data != null) {
        		MCard  mCard = new MCard();
	            			
        		mCard.business_id = Long.parseLong((String) data.getSerializableExtra(Constants.IP_CAMPAIGN_BID));
        		mCard.business_name = (String) data.getSerializableExtra(Constants.IP_CAMPAIGN_BNAME);
        		mCard.total_points = Integer.parseInt((String) data.getSerializableExtra(Constants.IP_CAMPAIGN_POINT));
        		mCard.type = 0;
        		if (data.getSerializableExtra(Constants.IP_CAMPAIGN_TYPE)!=null)
        			mCard.type = Integer.parseInt((String) data.getSerializableExtra(Constants.IP_CAMPAIGN_TYPE));
        			
        		// A type 3 result with 0 points shows a thanks message and the promotion tab. Any
        		// other result opens that business's merchant page with promotion as the source.
        		if (mCard.type==3 && mCard.total_points==0) {
        			showThanksConfirmMessage();
        			goToFragment(FRAGMENT_PROMOTION, true, null, FRAGMENT_NONE);
        		} else {
	        		goToFragment(FRAGMENT_MERCHANT, true, mCard, FRAGMENT_PROMOTION);
        		}
        	}
        }
      }
    
    @Override
    public void onBackPressed() {
    	// With fewer than two pages on the stack, back falls through to the default behaviour.
    	if (goToPrevFragment() == false)
    		super.onBackPressed();
    }
     
    /**
     * Shares the rlMerchantTextMsg panel with the two methods below. Each call rewrites the text
     * and the Back listener, so whichever ran last decides what the panel shows.
     */
    public void showThanksConfirmMessage() { 
    	TextView lblPromptMsgDesc = (TextView)rlMerchantTextMsg.findViewById(R.id.lblMessageTextMsgDesc);
    	Button btnPromptMsgBack = (Button)rlMerchantTextMsg.findViewById(R.id.btnMessageTextMsgBack);
   	
    	String sContents = getString(R.string.ALERT_THANKS_CONFIRMATION);
    	 
    	lblPromptMsgDesc.setText(sContents);

        btnPromptMsgBack.setOnClickListener(new View.OnClickListener() {
      	 	public void onClick(View v) {
      	 		rlMerchantTextMsg.setVisibility(View.GONE);
      	 	}
        });
    	
    	rlMerchantTextMsg.setVisibility(View.VISIBLE);
    }
    
    public void showMessageTextMessage(MCard mCard) { 
    	TextView lblPromptMsgDesc = (TextView)rlMerchantTextMsg.findViewById(R.id.lblMessageTextMsgDesc);
    	Button btnPromptMsgBack = (Button)rlMerchantTextMsg.findViewById(R.id.btnMessageTextMsgBack);
   	
    	String sContentsFormat = getString(R.string.ALERT_WELCOME_POINT_REMIND);
    	// The format string's arguments are the points first and then the business name.
    	String sContentsTxt = String.format(sContentsFormat, mCard.total_points, mCard.business_name);
    	 
    	lblPromptMsgDesc.setText(sContentsTxt);

        btnPromptMsgBack.setOnClickListener(new View.OnClickListener() {
      	 	public void onClick(View v) {
      	 		rlMerchantTextMsg.setVisibility(View.GONE);
      	 	}
        });
    	
    	rlMerchantTextMsg.setVisibility(View.VISIBLE);
    }
    
    public void showEarnFromFriendTextMessage(MCard mCard) { 
    	TextView lblPromptMsgDesc = (TextView)rlMerchantTextMsg.findViewById(R.id.lblMessageTextMsgDesc);
    	Button btnPromptMsgBack = (Button)rlMerchantTextMsg.findViewById(R.id.btnMessageTextMsgBack);
   	
    	String sContentsFormat = getString(R.string.NOTIF_EARN_FROM_FRIEND);
    	// Arguments in order are the friend's name, which is carried in business_desc, then the
    	// points, then the business name.
    	String sContentsTxt = String.format(sContentsFormat, mCard.business_desc, mCard.total_points, mCard.business_name);
    	 
    	lblPromptMsgDesc.setText(sContentsTxt);

        btnPromptMsgBack.setOnClickListener(new View.OnClickListener() {
      	 	public void onClick(View v) {
      	 		rlMerchantTextMsg.setVisibility(View.GONE);
      	 	}
        });
    	
    	rlMerchantTextMsg.setVisibility(View.VISIBLE);
    }
    
    public void showPromptMessage(MCard mCard) { 
    	ImageView ivBack = (ImageView)rlPromptMsg.findViewById(R.id.ivBack);
    	TextView lblPromptMsgDesc = (TextView)rlPromptMsg.findViewById(R.id.lblPromptMsgDesc);
    	ImageView ivPromptMsgBanner = (ImageView)rlPromptMsg.findViewById(R.id.ivPromptMsgBanner);
    	Button btnPromptMsgBack = (Button)rlPromptMsg.findViewById(R.id.btnPromptMsgBack);
   	
    	String sContentsFormat = getString(R.string.ALERT_WELCOME_POINT_REMIND);
    	String sContentsTxt = String.format(sContentsFormat, mCard.total_points, mCard.business_name);
    	 
    	lblPromptMsgDesc.setText(sContentsTxt);

    	// The default banner is set first so an image from an earlier prompt is not shown while
    	// the new one loads. With no banner URL the banner view is hidden.
    	ivPromptMsgBanner.setImageResource(R.drawable.default_business_banner);
    	if (mCard.business_banner == null || mCard.business_banner.isEmpty()) {
    		ivPromptMsgBanner.setVisibility(View.GONE);
    	} else {
        	ivPromptMsgBanner.setVisibility(View.VISIBLE);

        	if (mCard.business_banner != null && !mCard.business_banner.isEmpty()) {
    			imageLoader.load(ivPromptMsgBanner, new Request(mCard.business_banner), new ImageLoader.Listener<ImageView>() {
    				@Override
    				public void onSuccess(ImageView v, Bitmap b) {
    					v.setImageBitmap(b);
    				}

    				@Override
    				public void onError(ImageView v, Throwable t) { }
    			}, null);
    		}
    	}

        // The background is decoded on every call, centre-cropped to 410 base units scaled by the
        // ResolutionSet factors, and then given rounded corners of 20.
        Bitmap bmpBack = BitmapFactory.decodeResource(getResources(), R.drawable.bg_opaque);
        bmpBack = ImageHelper.getRoundedCornerBitmap(
        							ImageHelper.scaleCenterCrop(bmpBack, 
        							(int)(410*ResolutionSet.fYpro), (int)(410 *ResolutionSet.fXpro)), 
        							20);
        ivBack.setImageBitmap(bmpBack);
    	 
        btnPromptMsgBack.setOnClickListener(new View.OnClickListener() {
      	 	public void onClick(View v) {
      	 		rlPromptMsg.setVisibility(View.GONE);
      	 	}
        });
    	
    	rlPromptMsg.setVisibility(View.VISIBLE);
    }
    
    private void showCampaignMessage(MPointPayload payload) {
		Log.w("myApp", "*******************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************");
		Log.w("my_app", "campaign message shown!!!");
		// Does nothing when promotion messages are turned off. Otherwise it leaves full screen and
		// hides any open popup, then either adds the campaign fragment to the popup layout or asks
		// the existing one to fetch its notifications again.
		if (AppPreference.isEnabledPromotionMsg() == true) {
	    	exitFullScreen();    	
	        hideCampaignMessage();
	        
	        FragmentManager fm = getSupportFragmentManager();
	        FragmentTransaction ft = fm.beginTransaction();
	        if (fragCampaign == null) {
	        	fragCampaign = new CampaignFragment();

	        	// Add the fragment to the notification popup layout
	        	ft.add(R.id.rlNotificationPopup, fragCampaign);
	        } else {
	        	fragCampaign.getCampaignNotifications();
	        }
	        
	        // commitAllowingStateLoss avoids the IllegalStateException a plain commit throws after
	        // state has been saved, since this also runs from onRestart, new intents and
	        // broadcasts.
	        ft.commitAllowingStateLoss();
		}
    }
     
    public void showCampaignMessage() {
    	// The private overload leaves the popup layout hidden; this overload is what makes it
    	// visible.
    	rlNotificationMsg.setVisibility(View.VISIBLE);
    }
    
    public void hideCampaignMessage() {
		// Called before most navigation so the campaign popup never stays over a newly shown page.
		rlNotificationMsg.setVisibility(View.GONE);
		if (fragCampaign!=null)
			fragCampaign.hidePopup();
		
    }
    
    private void showPointPayloadMessage(MPointPayload mPointPayload) {
		// Point payloads are handled by GetPointActivity rather than by an overlay on this screen.
		Intent intent = new Intent(this, GetPointActivity.class);
		intent.putExtra(Constants.IP_POINTPAYLOAD, mPointPayload);
		startActivity(intent);
	}
     
    private void ChangeControlsVisibility(int iTab) {
    	// Cards Visible
		if (iTab==FRAGMENT_CARDS) {
			ibBack.setVisibility(View.INVISIBLE);
			ibLogo.setVisibility(View.VISIBLE);
			ibSettings.setVisibility(View.VISIBLE);
			ibRefresh.setVisibility(View.INVISIBLE);
			ibInfo.setVisibility(View.INVISIBLE);
			
		// Map Visible
		} else if (iTab==FRAGMENT_MAP) {
			ibBack.setVisibility(View.INVISIBLE);
			ibLogo.setVisibility(View.VISIBLE);
			ibSettings.setVisibility(View.INVISIBLE);
			ibRefresh.setVisibility(View.INVISIBLE);
			ibInfo.setVisibility(View.INVISIBLE);
		// Merchants Visible
		} else if (iTab==FRAGMENT_MERCHANTS) {
			ibBack.setVisibility(View.INVISIBLE);
			ibLogo.setVisibility(View.VISIBLE);
			ibSettings.setVisibility(View.VISIBLE);
			ibRefresh.setVisibility(View.INVISIBLE);
			ibInfo.setVisibility(View.INVISIBLE);

		// Merchant Visible
		} else if (iTab==FRAGMENT_MERCHANT) {
			ibBack.setVisibility(View.VISIBLE);
			ibLogo.setVisibility(View.INVISIBLE);
			ibSettings.setVisibility(View.INVISIBLE);
			ibRefresh.setVisibility(View.INVISIBLE);
			
		// Transactions History
		} else if (iTab==FRAGMENT_TRANSACTIONS) {
			ibBack.setVisibility(View.VISIBLE);
			ibLogo.setVisibility(View.INVISIBLE);
			ibSettings.setVisibility(View.INVISIBLE);
			ibRefresh.setVisibility(View.VISIBLE);
			ibInfo.setVisibility(View.INVISIBLE);

		} else if (iTab==FRAGMENT_PROMOTION) {
			ibBack.setVisibility(View.INVISIBLE);
			ibLogo.setVisibility(View.VISIBLE);
			ibSettings.setVisibility(View.VISIBLE);
			ibRefresh.setVisibility(View.INVISIBLE);
			ibInfo.setVisibility(View.INVISIBLE);
		}
	}
    
    public boolean goToPrevFragment() {
    	int curPageID;
    	int prevPageID;
    	boolean bRet = false;
    	
    	// Both the current and the previous ids are popped because goToFragment pushes its target
    	// again. For example, [4, 5, 6] (merchants, merchant, transactions) becomes [4], then
    	// goToFragment(5, false, null, 6) leaves [4, 5]. With one entry nothing happens and false
    	// is returned.
    	if (pageStack.size()>=2) {
    		curPageID = ((Integer)pageStack.get(pageStack.size()-1)).intValue();
    		prevPageID = ((Integer)pageStack.get(pageStack.size()-2)).intValue();

			pageStack.pop();
			pageStack.pop();
			// Passing the current page as the source makes a return to the merchant page take the
			// FRAGMENT_TRANSACTIONS branch. That branch needs no data and keeps the merchant's
			// existing business.
			goToFragment(prevPageID, false, null, curPageID);
			bRet = true;
    	}
    	
    	return bRet;
    }
   
	public void goToFragment(int iTab, boolean bRefresh, Object data, int iPageFrom) {
		// All four tab backgrounds are reset, and each branch then highlights the tab it belongs
		// to.
		hideCampaignMessage();
	
		btnCards.setBackgroundColor(getResources().getColor(R.color.tabbar_bkcolor));
        btnRewards.setBackgroundColor(getResources().getColor(R.color.tabbar_bkcolor));
        btnMerchants.setBackgroundColor(getResources().getColor(R.color.tabbar_bkcolor));
        btnPromotion.setBackgroundColor(getResources().getColor(R.color.tabbar_bkcolor));
        
        if (iTab==FRAGMENT_CARDS) {
        	// Tab pages clear the stack so they become its root. A first visit creates the
        	// fragment through addFragment; bRefresh applies only to an existing fragment shown
        	// again.
        	pageStack.clear();   	
        	
        	btnCards.setBackgroundColor(getResources().getColor(R.color.tabbar_pressed_bkcolor));
        	lblTitle.setText(R.string.cards);
            if (fragCards == null) {
            	fragCards = new CardsListFragment();
                
            	addFragment(fragCards);
            } else {
            	showFragment(fragCards, bRefresh);
            }
            
        } else if (iTab==FRAGMENT_MAP) {
        	pageStack.clear();    		
        	
        	btnRewards.setBackgroundColor(getResources().getColor(R.color.tabbar_pressed_bkcolor));
        	lblTitle.setText(R.string.nearby_merchants);
            if (fragMap == null) {
        		fragMap = new RewardsMapFragment();
             
            	addFragment(fragMap);
            } else {
				showFragment(fragMap, bRefresh);
            }
            
        } else if (iTab==FRAGMENT_MERCHANTS) {
        	pageStack.clear();  
        	
        	btnMerchants.setBackgroundColor(getResources().getColor(R.color.tabbar_pressed_bkcolor));
        	lblTitle.setText(R.string.NAV_TITLE_MERCHANTS);
            if (fragMerchants == null) {
            	fragMerchants = new MerchantsListFragment();
                
            	addFragment(fragMerchants);
            } else {
            	showFragment(fragMerchants, bRefresh);
            }

        } else if (iTab==FRAGMENT_PROMOTION) {
        	pageStack.clear();    		
        	
        	btnPromotion.setBackgroundColor(getResources().getColor(R.color.tabbar_pressed_bkcolor));
        	lblTitle.setText(R.string.NAV_TITLE_PROMOTION);
            if (fragPromotion == null) {
            	fragPromotion = new PromotionListFragment();
         
            	addFragment(fragPromotion);
            } else {
				showFragment(fragPromotion, bRefresh);
            }
            
        } else if (iTab==FRAGMENT_MERCHANT) {
        	// The merchant page can only be opened once some page is already shown.
        	if (pageCurrent == null)
        		return;
        	
        	// Reopening the merchant page while it is current drops its stack entry, because one
        	// is pushed again at the end. [4, 5] becomes [4] and then [4, 5] again.
        	if (pageCurrent == fragMerchant)
        		pageStack.pop();
        	
    		exitFullScreen();

        	long business_id = 0;
        	String business_name = null;
            	
        	boolean bIsBack = false;
        	
    		// data is an MCard when coming from cards or promotion, an MMerchant when coming from
    		// merchants, rewards or map, and unused when returning from transactions.
    		if (iPageFrom==FRAGMENT_CARDS) {    		
    			ibInfo.setVisibility(View.INVISIBLE);

    			MCard card = (MCard)data;
    			business_id = card.business_id;
    			business_name = card.business_name;
    			lblTitle.setText("Reward Card");
    		} else if (iPageFrom==FRAGMENT_MERCHANTS || iPageFrom==FRAGMENT_REWARDS || iPageFrom==FRAGMENT_MAP) {
    			MMerchant merchant = (MMerchant)data;
    			business_id = merchant.id;
    			business_name = merchant.name;
    			
    	        // Only the merchants list supplies coordinates and the info button. Other sources
    	        // hide the button but keep the last saved coordinates.
    	        if (iPageFrom==FRAGMENT_MERCHANTS) {
    	        	merchant_latitude = merchant.latitude;
    	        	merchant_longitude = merchant.longitude;
    	        	ibInfo.setVisibility(View.VISIBLE);
    	        } else {
    	        	ibInfo.setVisibility(View.INVISIBLE);
    	        }
    			lblTitle.setText(merchant.place_name);
    			
    		} else if (iPageFrom==FRAGMENT_PROMOTION) {
    			MCard card = (MCard)data;
    			business_id = card.business_id;
    			business_name = card.business_name;
    			ibInfo.setVisibility(View.INVISIBLE);
    			lblTitle.setText("Reward Card");
			} else if (iPageFrom==FRAGMENT_TRANSACTIONS) {
				if (isWithInfoButtonForMerchant)
					ibInfo.setVisibility(View.VISIBLE);
				else
					ibInfo.setVisibility(View.INVISIBLE);
				
				// Going back reuses the business already set on the merchant fragment, so
				// setBusinessNameAndId is skipped below.
				bIsBack = true;
    		}
    		
        	// The merchant page has no tab of its own and highlights the rewards tab.
        	btnRewards.setBackgroundColor(getResources().getColor(R.color.tabbar_pressed_bkcolor));
        	if (fragMerchant == null) {
        		fragMerchant = new MerchantFragment();
   				if (!bIsBack)
   					((MerchantFragment) fragMerchant).setBusinessNameAndId(business_name, business_id);

   				addFragment(fragMerchant);
            } else {
				if (!bIsBack)
					((MerchantFragment) fragMerchant).setBusinessNameAndId(business_name, business_id);
				
            	showFragment(fragMerchant, bRefresh);
            }
        	
        	// The fragment gets the stored coordinates whenever the info button is showing, which
        	// ibInfo's onClick depends on.
        	if (ibInfo.getVisibility() == View.VISIBLE) {
        		((MerchantFragment) fragMerchant).setWhere(merchant_latitude, merchant_longitude);
        	}
        	
		} else if (iTab==FRAGMENT_TRANSACTIONS) {
			// The transactions page opens only when an earlier page has been recorded in pageOld.
			if (pageOld == null)
				return;
			
			// data must be a String "name : id". For example, "Coffee Bar : 42" gives the name
			// "Coffee Bar" and the id 42. A value without the separator or with a non-numeric id
			// throws.
			String[] infos = ((String)data).split(" : ");
			// Read before ChangeControlsVisibility hides ibInfo on this page, so the merchant
			// page's button state can be restored on the way back.
			isWithInfoButtonForMerchant = (ibInfo.getVisibility() == View.VISIBLE);
			
       		if (fragTransactions == null) {
       			fragTransactions = new TransactionsFragment();
       			((TransactionsFragment) fragTransactions).setBusinessNameAndId(infos[0], Long.parseLong(infos[1]));

       			addFragment(fragTransactions);
            } else {
				((TransactionsFragment) fragTransactions).setBusinessNameAndId(infos[0], Long.parseLong(infos[1]));
				
            	showFragment(fragTransactions, bRefresh);
            }
			
		}
        
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) frameMain.getLayoutParams();
        // The merchants list and transactions pages let the frame run down past the bottom bar;
        // anchor 0 clears the ABOVE rule. Every other page sits between the two bars.
        if (iTab==FRAGMENT_MERCHANTS || iTab==FRAGMENT_TRANSACTIONS) {
            layoutParams.addRule(RelativeLayout.BELOW, rlTopBar.getId());
            layoutParams.addRule(RelativeLayout.ABOVE, 0);
        } else {
            layoutParams.addRule(RelativeLayout.BELOW, rlTopBar.getId());
            layoutParams.addRule(RelativeLayout.ABOVE, llBottomBar.getId());
        }
        frameMain.setLayoutParams(layoutParams);
        
        // The push happens last, after every branch that did not return early, so the top of the
        // stack is always the page just opened.
        pageStack.add(iTab);
        ChangeControlsVisibility(iTab);      
	}
	
	public void showFragment(BaseFragment newPage, boolean bRefresh)
	{
		// Hide every created fragment and show the requested one
		// Reuse fragments instead of destroy/create
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Every created page is hidden and only the requested one is shown, so exactly one page
		// fragment is visible in frameMain after the commit.
		pageOld = pageCurrent; 
		
		if (fragCards != null)
			ft.hide(fragCards);
 		if (fragMap != null)
 			ft.hide(fragMap);
 		if (fragMerchants != null)
 			ft.hide(fragMerchants);
 		if (fragPromotion != null)
 			ft.hide(fragPromotion);
 		if (fragMerchant != null)
 			ft.hide(fragMerchant);
 		if (fragTransactions != null)
 			ft.hide(fragTransactions);
 	
 		//Show selected page only
 		ft.show(newPage);
 		
 		ft.commitAllowingStateLoss();
 		
 		// pageCurrent is updated before onInitFragment, so anything the fragment calls back into
 		// already sees it as current.
 		pageCurrent = newPage; 		
  		if (bRefresh)
 			newPage.onInitFragment(null); 			
	}
	
	public void addFragment(BaseFragment newPage) {
   		// A null page is ignored. The new page is added to frameMain, and only pageCurrent is
   		// hidden because earlier calls have already hidden every other page.
   		if (newPage != null) {
   			pageOld = pageCurrent;
	   		FragmentManager fm = getSupportFragmentManager();
	   		FragmentTransaction ft = fm.beginTransaction();
	   		
	   		// Add the fragment to the main frame layout
	   		ft.add(R.id.frameMain, newPage);
	   		
	   		//Hide only current page
	   		if (pageCurrent != null)
	   			ft.hide(pageCurrent);
	   		ft.commitAllowingStateLoss();
	   		
	   		pageCurrent = newPage;
	   	}
	}
  
   	public void enterFullScreen() {
   		// Hides the popup, locks the bar buttons, and then slides the top bar up and the bottom
   		// bar down by their own heights over 250 ms. fillAfter keeps them off screen until
   		// onAnimationEnd sets them GONE.
   		if (bIsFullScreen == false) {  
   			hideCampaignMessage();   			
   			bIsFullScreen = true;   			
   	        setEnableTopBottomBarButtons(false);
   			
   			topBarAnimation = new TranslateAnimation(0, 0, 0, -rlTopBar.getHeight());
   			topBarAnimation.setDuration(250L);
   			topBarAnimation.setFillAfter(true);
   			topBarAnimation.setAnimationListener(new Animation.AnimationListener() {

   				@Override
   				public void onAnimationStart(Animation animation) {
   					
   				}
   				
   				@Override
   				public void onAnimationRepeat(Animation animation) {
   					
   				}
   				
   				@Override
   				public void onAnimationEnd(Animation animation) {
    				rlTopBar.setVisibility(View.GONE);
   				}
   			});
   			
   			bottomBarAnimation = new TranslateAnimation(0, 0, 0, llBottomBar.getHeight());
   			bottomBarAnimation.setDuration(250L);
   			bottomBarAnimation.setFillAfter(true);
   			bottomBarAnimation.setAnimationListener(new Animation.AnimationListener() {

   				@Override
   				public void onAnimationStart(Animation animation) {
   					
   				}
   				
   				@Override
   				public void onAnimationRepeat(Animation animation) {
   					
   				}
   				
   				@Override
   				public void onAnimationEnd(Animation animation) {
    				llBottomBar.setVisibility(View.GONE);
   				}
   			});
   			
            // Fresh layout params carry no BELOW or ABOVE rules, so the frame fills the whole
            // parent while the bars slide away.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            frameMain.setLayoutParams(layoutParams);
            
   	        Handler handler = new Handler();
   	        // The slide starts 75 ms later, after the frame's new layout has been applied.
   	        handler.postDelayed(new Runnable() {

   	            @Override
   	            public void run() {
   					rlTopBar.startAnimation(topBarAnimation);
   					llBottomBar.startAnimation(bottomBarAnimation);
   	            }
   	        }, 75L);
   		}
   	}

   	public void exitFullScreen() {
   		// Restores input and slides both bars back from off-screen to their places over 250 ms.
   		// The bars are made visible when the top bar's animation starts.
   		if (bIsFullScreen == true) {
   			bIsFullScreen = false;
   	        setEnableTopBottomBarButtons(true);
   			
	   		TranslateAnimation topBarAnimation = new TranslateAnimation(0, 0, -rlTopBar.getHeight(), 0);
	   		topBarAnimation.setDuration(250L);
   			topBarAnimation.setAnimationListener(new Animation.AnimationListener() {

   				@Override
   				public void onAnimationStart(Animation animation) {
   					rlTopBar.setVisibility(View.VISIBLE);
   					llBottomBar.setVisibility(View.VISIBLE);
   				}
   				
   				@Override
   				public void onAnimationRepeat(Animation animation) {
   					
   				}
   				
   				@Override
   				public void onAnimationEnd(Animation animation) {
   				}
   			});
   			
	   		TranslateAnimation bottomBarAnimation = new TranslateAnimation(0, 0, llBottomBar.getHeight(), 0);
   	        bottomBarAnimation.setDuration(250L);
   	        bottomBarAnimation.setFillAfter(true);

   	        rlTopBar.startAnimation(topBarAnimation);
   			llBottomBar.startAnimation(bottomBarAnimation);
   			   			
   	        Handler handler = new Handler();
   	        // After 350 ms, longer than the 250 ms slide, the frame is placed below the top bar
   	        // again. Only BELOW is restored here; the next goToFragment sets ABOVE again.
   	        handler.postDelayed(new Runnable() {

   	            @Override
   	            public void run() {
   	            	      
   	            	RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) frameMain.getLayoutParams();
   	                 
   	                layoutParams.addRule(RelativeLayout.BELOW, rlTopBar.getId());
   	            	       	                 
   	                frameMain.setLayoutParams(layoutParams);
   	            }
   	        }, 350L);
   		}
   	}
   	
	@Override
	public void onIBeaconServiceConnect() {
        // Runs on every ranging cycle. Beacons with the merchant point UUID are split into unknown
        // ones and known ones, whose miss counter goes back to 1.
        iBeaconManager.setRangeNotifier(new RangeNotifier() {
            @Override public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region) {
               final HashMap<String, IBeacon> newBeacons = new HashMap<String, IBeacon>();
               for (IBeacon iBeacon: iBeacons) {
                   if (iBeacon.getProximityUuid().equalsIgnoreCase(Constants.MERCHANT_USEPOINT_BEACON_UUID) == true) {
                	   // The major and minor pair identifies a beacon, because every beacon kept
                	   // here shares one UUID.
                	   final String key = iBeacon.getMajor() + ":" + iBeacon.getMinor();
                	   
                	   if (storedBeacon.get(key) == null) {
                		   newBeacons.put(key, iBeacon);
                	   } else {
                		   storedBeaconExitTime.put(key, 1);
                	   }
                   }
               }
               
               // Count missed rangings of stored beacons; drop them after too many
               HashMap<String, IBeacon> delBeacons = new HashMap<String, IBeacon>();
               Iterator<HashMap.Entry<String, IBeacon>> iteratorStored = storedBeacon.entrySet().iterator();
               while (iteratorStored.hasNext()) {
            	   HashMap.Entry<String, IBeacon> pairStored = iteratorStored.next();
            	   String key = pairStored.getKey();
                   IBeacon beacon = pairStored.getValue();            	   
            	   // newBeacons holds only unknown beacons, so known beacons seen this cycle are
            	   // also counted here and go from 1 to 2. An unseen beacon climbs one step per
            	   // cycle, and once its count is 10 the next miss marks it for removal.
            	   if (newBeacons.get(key) == null) {
            		   Integer times = storedBeaconExitTime.get(key);  
            		   if (times == null) {
            			   Log.i("TAG", "Exit Attempt #1");
            			   storedBeaconExitTime.put(key, 1);
            		   } else if (times.intValue() < beaconExitTryTime) {
            			   Log.i("TAG", "Exit Attempt #" + (times.intValue()+1));
            			   storedBeaconExitTime.put(key, times.intValue()+1);
            		   } else {
            			   storedBeaconExitTime.put(key, times.intValue()+1);
            			   
            			   delBeacons.put(key, beacon);
            		   }
            	   }
               }
               
               // Add new beacons
               Iterator<HashMap.Entry<String, IBeacon>> iteratorNew = newBeacons.entrySet().iterator();
               while (iteratorNew.hasNext()) {
            	   HashMap.Entry<String, IBeacon> pair = iteratorNew.next();
            	   final String key = pair.getKey();
            	   final IBeacon beacon = pair.getValue();            	   

            	   // A new beacon starts with counter 1 and triggers one server lookup for its
            	   // merchant.
            	   storedBeacon.put(key, beacon);
            	   storedBeaconExitTime.put(key, 1);
            	   
                   Log.i("TAG", "BEACON::"+key);
                   
                   try {
	                   String uuid = beacon.getProximityUuid();
	                   int major = beacon.getMajor();
	                   int minor = beacon.getMinor();
	                   CommManager.getBeaconDetails(MainActivity.this, uuid, major, minor,
	                  	 new AsyncHttpResponseHandler() {
	             			@Override 
	             			public void onSuccess(String content) {
	             				super.onSuccess(content);
	             				try {
	             					JSONObject jsonObj = new JSONObject(content);
	             					String result = jsonObj.getString(ComServiceParam.SVCP_RET_STATUS);
	             					if (result.equals(ComServiceParam.SVC_RETSTATUS_SUCCESS) == true) {
	             						MMerchant  merchant = new MMerchant(jsonObj);
	 	             					// Any other beacon key already mapped to the same merchant
	 	             					// id is removed, so each merchant appears once. The loop
	 	             					// breaks right after the map removal, because continuing a
	 	             					// HashMap iterator after a direct remove throws
	 	             					// ConcurrentModificationException.
	 	             					Iterator<HashMap.Entry<String, MMerchant>> iterator = aBeaconMerchants.entrySet().iterator();
	 	             					while (iterator.hasNext()) {
	 	             						HashMap.Entry<String, MMerchant> pair = iterator.next();
	 	             						String oldKey = pair.getKey();
	 	             						MMerchant theMerchant = pair.getValue();

	 	             						if (theMerchant.id == merchant.id) {
	 	             							aBeaconMerchants.remove(oldKey);
 	             								break;
 	             							}
	 	             					}
	             						// The lookup is asynchronous and key is captured, so a
	             						// merchant can arrive after its beacon has left; the
	             						// cleanup loop below drops such entries on a later cycle.
	             						aBeaconMerchants.put(key, merchant);
	             					}
								} catch (JSONException e) {
									e.printStackTrace();
								}
	             		 	 }
	             						 
	             		 	@Override 
	             			public void onFailure(Throwable error, String content) {
	             				super.onFailure(error, content);
								// A failed lookup switches the screen to the map page.
								goToFragment(FRAGMENT_MAP, true, null, FRAGMENT_NONE);
	             		 	 }
	             		});
                   } catch(Exception e) {
                	   e.printStackTrace();
                   }
               }
                              
               // Remove exited beacons
               iteratorNew = delBeacons.entrySet().iterator();
               while (iteratorNew.hasNext()) {
            	   HashMap.Entry<String, IBeacon> pair = iteratorNew.next();
            	   String key = pair.getKey();
            	   storedBeacon.remove(key);
            	   storedBeaconExitTime.remove(key);
            	   
            	   // A beacon that has left takes its merchant out of the rewards choice as well.
            	   aBeaconMerchants.remove(key);
               }
               
               // Removes any merchant whose beacon is no longer stored, for example one whose
               // lookup finished after the beacon was dropped.
               Iterator<HashMap.Entry<String, MMerchant>> iterator = aBeaconMerchants.entrySet().iterator();
               while (iterator.hasNext()) {
               	   HashMap.Entry<String, MMerchant> pair = iterator.next();
	           	   String key = pair.getKey();
	           	   if (key != null && storedBeacon.get(key)==null) {
	           		   iterator.remove();
	           	   }
               }               
               
               Log.i("TAG", "POINT BEACON COUNT: " + storedBeacon.size() + " " + aBeaconMerchants.size());
             }
           });
       
           try {
               // Ranges only the merchant point UUID with any major and minor. RemoteException is
               // printed when the beacon service call fails.
               iBeaconManager.startRangingBeaconsInRegion(new Region("SENCE_POINT_BEACONS", Constants.MERCHANT_USEPOINT_BEACON_UUID, null, null));
           } catch (RemoteException e) {
               e.printStackTrace();
           }
     }
	
	private void getBeaconDetails() {
		// With no merchant resolved from beacons the rewards tab shows the map. With exactly one
		// it opens that merchant directly. With more it lets the user pick from a list.
		if (aBeaconMerchants.size()==0) {
			goToFragment(FRAGMENT_MAP, true, null, FRAGMENT_NONE);
		} else if (aBeaconMerchants.size() == 1) {
         	Iterator<HashMap.Entry<String, MMerchant>> iterator = aBeaconMerchants.entrySet().iterator();
         	while (iterator.hasNext()) {
         		HashMap.Entry<String, MMerchant> pair = iterator.next();
	           	String key = pair.getKey();
	           	goToFragment(FRAGMENT_MERCHANT, true, aBeaconMerchants.get(key), FRAGMENT_REWARDS);
	           	break;
         	}
		} else {
			// Names and merchants are filled in the same iteration, so the index the dialog
			// returns picks the matching merchant in merchantList.
			String[] aShopnames = new String[aBeaconMerchants.size()];
         	int i = 0;
         	final ArrayList<MMerchant> merchantList = new ArrayList<MMerchant>();
         	
         	Iterator<HashMap.Entry<String, MMerchant>> iterator = aBeaconMerchants.entrySet().iterator();
         	while (iterator.hasNext()) {
         		HashMap.Entry<String, MMerchant> pair = iterator.next();
	           	MMerchant mMerchant = pair.getValue();
	           	merchantList.add(mMerchant);
	           	aShopnames[i] = mMerchant.place_name;
	           	i++;
         	}
			
         	new AlertDialog.Builder(this).setItems(aShopnames, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
					dialog.dismiss();
						
					goToFragment(FRAGMENT_MERCHANT, true, merchantList.get(i), FRAGMENT_REWARDS);
				}
		    })
			.setPositiveButton(getString(R.string.CANCEL_BUTTON), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton)
				{ 
					dialog.dismiss(); 
				} 
			}).show();
		}
	}
	
	/**
	 * Returns a new list of the beacons currently held as in range, in the HashMap's iteration
	 * order. Changing the list does not change storedBeacon.
	 */
	public ArrayList<IBeacon> getBeacons() {
		ArrayList<IBeacon> aBeacons = new ArrayList<IBeacon>();
		
    	Iterator<HashMap.Entry<String, IBeacon>> iterator = storedBeacon.entrySet().iterator();
    	while (iterator.hasNext()) {
    		HashMap.Entry<String, IBeacon> pair = iterator.next();
           	IBeacon beacon = pair.getValue();
           	aBeacons.add(beacon);
    	}

		return aBeacons;
	}
}
