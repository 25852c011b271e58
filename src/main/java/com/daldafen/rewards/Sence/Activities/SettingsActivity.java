/*
 * Shows the user's settings screen: a circular profile picture fetched over the network with a
 * bundled fallback, the session name, switches for Bluetooth LE, GPS location and promotional
 * messages, and a hint line saying which of them are off. onResume samples the device's Bluetooth
 * state into bleState and calls updateState. updateState redraws the switches and the hint from
 * current device and preference values. The Bluetooth and notification listeners call updateState
 * again after acting, while the location switch waits for the next onResume. Logout stores the
 * logged-out state, restarts at IntroActivity, then asks the server to log out, and the response
 * handler signs out of Facebook and Google.
 */
package com.daldafen.rewards.Sence.Activities;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.daldafen.rewards.Helpers.GoogleLogin.GoogleLoginHelper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.daldafen.rewards.R;
import com.daldafen.rewards.Sence.Misc.AppPreference;
import com.daldafen.rewards.Sence.ServerAPI.CommManager;
import com.daldafen.rewards.Widgets.SwitchButton;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class SettingsActivity extends BaseActivity {

    private ImageButton ibBack = null;


	private SwitchButton sbEnableBLE = null;
	private SwitchButton sbEnablePromoMsg = null;
	private SwitchButton sbEnableLocSvr = null;

    private TextView textHints = null;
	private TextView btnLogout=null;
	private ImageView imgProfileThumb = null;
	private TextView txtUserName = null;

	//0 - Not support BLE
	//1 - Comon off
	//2 - Common On
	int bleState = 0;

    /////////////////////////////////////////////////////////////////////
    /**
     *      SYSTEM CALL BACKS
     */
    /////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is inflated before super.onCreate runs, so its views already exist when
        // BaseActivity.onCreate continues.
        setContentView(R.layout.activity_settings);
        super.onCreate(savedInstanceState);
    }

    /**
     * Binds views, starts the profile-picture download and fills in the session name; the
     * switches' state is left to onResume.
     */
    @Override
    protected void onSetupControls() {
        /**
         *      MAPS THE VIEWS TO THEIR OBJECTS
         */
        ibBack = (ImageButton) findViewById(R.id.ibBack);

        sbEnablePromoMsg = (SwitchButton) findViewById(R.id.switchEnableNotification);
        sbEnableLocSvr = (SwitchButton) findViewById(R.id.switchEnableLocationSvr);

        textHints = (TextView) findViewById(R.id.textHints);
		btnLogout = (TextView)findViewById(R.id.btnLogout);
        sbEnableBLE = (SwitchButton) findViewById(R.id.switchEnableBLE);
        imgProfileThumb = (ImageView)findViewById(R.id.ivProfileThumb);
        txtUserName = (TextView)findViewById(R.id.textProfileName);

		//Render the profile bitmap from network, falling back to the default thumb
		AsyncTask<URL, Void, Boolean> asyncTask = new AsyncTask<URL, Void, Boolean>()
		{
			// Written in doInBackground and read in onPostExecute; AsyncTask makes the background
			// result visible on the UI thread. A stream that does not decode still returns true
			// with a null bitmap, which gets the default thumb.
			public Bitmap mIcon_val;
			public IOException error;
			@Override
			protected Boolean doInBackground(URL... imageURL)
			{
				try
				{
					// try-with-resources closes the connection's stream whether decoding finishes
					// normally or throws.
					try (InputStream in = imageURL[0].openConnection().getInputStream())
					{
						mIcon_val = BitmapFactory.decodeStream(in);
					}
				}
				catch (IOException e)
				{
					// A failed connection or read keeps the exception and reports false, which
					// onPostExecute turns into the default thumb.
					this.error=e;
					return false;
				}
				return true;
			}
			@Override
			protected void onPostExecute(Boolean poolResult)
			{
				super.onPostExecute(poolResult);
				if(poolResult && mIcon_val != null)
				{
					// Border width and colour 0 give no visible ring (colour 0 is fully
					// transparent), so only the circular crop shows.
					imgProfileThumb.setImageBitmap(getCircularBitmapWithBorder(mIcon_val, 0, 0));
				}
				else
				{
					Bitmap mIcon11 = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.profile_default_thumb);
					imgProfileThumb.setImageBitmap(getCircularBitmapWithBorder(mIcon11, 0, 0));
				}
			}
		};

		try
		{
			// The session's thumbnail path is appended to the service base URL. If that does not
			// form a valid URL, the exception is only logged, no task runs, and the image view
			// keeps whatever the layout gives it.
			URL profileThumbURL = new URL(CommManager.getServiceBaseUrl() + AppPreference.getSessionThumb(getApplicationContext()));
			// The download runs off the UI thread; onPostExecute then sets the bitmap on the UI
			// thread.
			asyncTask.execute(profileThumbURL);
		}
		catch(Exception err)
		{
			Log.i("TAG",err.toString());
		}
		txtUserName.setText(AppPreference.getSessionName(getApplicationContext()));
        /**
         *   INSTALL LISETNERS HERE
         */
        ibBack.setOnClickListener(ibBackOnClickListener);
		btnLogout.setOnClickListener(btnLogoutOnClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Devices without the Bluetooth LE feature get state 0, which disables the BLE switch in
        // updateState; otherwise the adapter's on/off state picks 2 or 1. This runs on every
        // resume, so a change made in system settings while the screen was away shows on return.
        boolean isBLEAvailable = getApplicationContext().getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE);

        if (isBLEAvailable) {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            boolean isEnable = mBluetoothAdapter.isEnabled();
            if (isEnable)
                bleState = 2;
            else
                bleState = 1;
        } else
            bleState = 0;

        /**
         *      UPDATE THE STATE
         */
        updateState();
    }

    /////////////////////////////////////////////////////////////////////
    /**
     *      PRIVATE HELPER ROUTINE
     */
    /////////////////////////////////////////////////////////////////////
    private void updateState() {
        // Clears listeners from switches
        sbEnableBLE.setOnCheckedChangeListener(null);

        // The listener was detached just above so these setChecked calls don't fire
        // bleOnClickListener, which would toggle the adapter and call updateState again.
        if (bleState == 0) {
            sbEnableBLE.setEnabled(false);
            sbEnableBLE.setChecked(false);
        } else if (bleState == 1) {
            sbEnableBLE.setEnabled(true);
            sbEnableBLE.setChecked(false); //reset the switch button
        } else {
            sbEnableBLE.setEnabled(true);
            sbEnableBLE.setChecked(true);
        }

        // Install listeners back for BLE switch
        sbEnableBLE.setOnCheckedChangeListener(bleOnClickListener);


        // Clears listeners from switches
        sbEnableLocSvr.setOnCheckedChangeListener(null);
        // Mirrors only the GPS provider; with its listener detached, setting the switch here does
        // not open the system location settings.
        sbEnableLocSvr.setChecked(isGPSEnabled(getApplicationContext()));

        // Install listeners back for location switch
        sbEnableLocSvr.setOnCheckedChangeListener(locSvrOnClickListener);

        // Clears listeners from switches
        sbEnablePromoMsg.setOnCheckedChangeListener(null);
        // The detached listener keeps this redraw from storing the value back through
        // notificationOnClickListener.
        sbEnablePromoMsg.setChecked(AppPreference.isEnabledPromotionMsg());

        // Install listeners back for notification switch
        sbEnablePromoMsg.setOnCheckedChangeListener(notificationOnClickListener);

        // The hint is grey only when GPS is on, Bluetooth is on (state 2) and promotions are
        // enabled. Otherwise red text joins one message per missing part, notification first. For
        // example, promotions off with GPS on and BLE state 1 gives the notification-off text
        // followed by the partial-off text; promotions on with only GPS off gives just the
        // partial-off text.
        if (isGPSEnabled(getApplicationContext()) && bleState == 2 && AppPreference.isEnabledPromotionMsg()) {
            textHints.setTextColor( getResources().getColor(R.color.darkGray));
            textHints.setText(getString(R.string.SETTING_MSG_SETTING_ALL_OPEN));
        } else {
            String settingTip = "";

            if (!AppPreference.isEnabledPromotionMsg())
            {
                settingTip += getString(R.string.SETTING_MSG_SETTING_NOTIFICATION_OFF);
            }

            if (!isGPSEnabled(getApplicationContext()) || bleState != 2) {
                settingTip += getString(R.string.SETTING_MSG_SETTING_PARTIAL_OFF);
            }

            textHints.setTextColor(Color.RED);
            textHints.setText(settingTip);
        }
    }

    /**
     * Checks only GPS_PROVIDER, so network-based location being on still counts as off here.
     */
    private boolean isGPSEnabled(Context mContext) {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        return gps_enabled;
    }

    final private void turnGPSOn() {
        String provider = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if (!provider.contains("gps")) { //if gps is disabled
            final Intent poke = new Intent();
            poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
            poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
            poke.setData(Uri.parse("3"));
            sendBroadcast(poke);
        }
    }

    final private void turnGPSOff() {
        String provider = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if (provider.contains("gps")) { //if gps is enabled
            final Intent poke = new Intent();
            poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
            poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
            poke.setData(Uri.parse("3"));
            sendBroadcast(poke);
        }
    }

    /////////////////////////////////////////////////////////////////////
    /**
     *      ON CLICK LISTENERS
     */
    /////////////////////////////////////////////////////////////////////
	private View.OnClickListener btnLogoutOnClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick( View view )
		{
			// The logged-out state is stored first. IntroActivity then starts in a fresh task with
			// the old task cleared, so Back cannot return here. This activity finishes before the
			// server logout request is sent, and that request's handler does the third-party
			// sign-outs.
			AppPreference.storeLoginState(SettingsActivity.this,false,0);
			Intent intent = new Intent(SettingsActivity.this, IntroActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();

			CommManager.ytlogout(SettingsActivity.this,ytlogoutHandler);


		}
	};
	private View.OnClickListener ibBackOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };



    private CompoundButton.OnCheckedChangeListener bleOnClickListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // isChecked is ignored: the adapter's real state decides the direction. bleState is
            // set to the expected outcome at once and updateState redraws. enable and disable
            // return before the radio actually changes, and the next onResume re-reads the real
            // state.
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            boolean enabled = mBluetoothAdapter.isEnabled();

            if (enabled) {
                mBluetoothAdapter.disable();
                bleState = 1;
            } else {
                mBluetoothAdapter.enable();
                bleState = 2;
            }

            /**
             *   UPDATE STATE
             */
            updateState();
        }
    };


    private CompoundButton.OnCheckedChangeListener notificationOnClickListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // Stores the new choice, then updateState redraws the switch and recomputes the hint
            // from AppPreference.isEnabledPromotionMsg().
            AppPreference.storeSettingsValue(SettingsActivity.this.getApplicationContext(), isChecked);


            /**
             *   UPDATE STATE
             */
            updateState();
        }
    };



    private CompoundButton.OnCheckedChangeListener locSvrOnClickListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            /**
             *      IMMEDIATELY CALL SETTINGS-> SETTINGS-ACTIVITY TO LET USER TURN ON GPS
             */
            Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(gpsOptionsIntent);
        }
    };



	///////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 *  ACTIONLISTENER CALL BACKS
	 */
	/////////////////////////////////////////////////////////////////////
	/**
	 * 		CALL BACK FOR LOGOUT
	 */
	private AsyncHttpResponseHandler ytlogoutHandler = new AsyncHttpResponseHandler()
	{
		// Runs when the request ends, answered or not: the sign-outs below are local.
		@Override
		public void onFinish()
		{
			super.onFinish();

			try {
			// Each sign-out has its own try, so a failure in the Facebook SDK still lets the
			// Google sign-out and the preference write run. The SDK is initialised before
			// LoginManager is used.
			FacebookSdk.sdkInitialize(SettingsActivity.this.getApplicationContext());
			LoginManager.getInstance().logOut();
		} catch (Exception e) {
			e.printStackTrace();
		}


			// sign out to allow the user to pick another account
			try {
			GoogleLoginHelper.getSharedInstance(SettingsActivity.this).signOut();
		} catch (Exception e) {
			e.printStackTrace();
		}
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
			// Overwrites the NO_BIRTHDAY entry in the default preferences with an empty string;
			// commit writes synchronously on this thread.
			sharedPreferences.edit().putString("NO_BIRTHDAY","").commit();
		}

		@Override
		public void onFailure( Throwable arg0, String s )
		{
			super.onFailure(arg0, s);

			// Only a toast; the local logout has already taken effect, and onFinish signs out.
			Toast toast = Toast.makeText(SettingsActivity.this, getString(R.string.RADAR_ERR_CONNECT_ABORT_TITLE), Toast.LENGTH_LONG);
			toast.show();
		}
	};

	/**
	 * Returns null for a null or recycled source. The canvas is the bitmap size plus borderWidth,
	 * added once rather than per side. The shader draws the source from the canvas's top-left
	 * corner and clamps edge pixels beyond it.
	 */
	public static Bitmap getCircularBitmapWithBorder(Bitmap bitmap, int borderWidth, int bordercolor) {
		if (bitmap == null || bitmap.isRecycled()) {
			return null;
		}

		int width = bitmap.getWidth() + borderWidth;
		int height = bitmap.getHeight() + borderWidth;

		Bitmap canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		BitmapShader shader = new BitmapShader(bitmap,  Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(shader);

		Canvas canvas = new Canvas(canvasBitmap);
		// The radius is half the smaller side, so the circle fits the canvas: a 120x90 source with
		// border 0 gives radius 45 centred at (60, 45), leaving 15-pixel transparent strips left
		// and right.
		float radius = width > height ? height / 2f : width / 2f;
		canvas.drawCircle(width / 2, height / 2, radius, paint);
		paint.setShader(null);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(bordercolor);
		paint.setStrokeWidth(borderWidth);
		// The stroke is centred on its path, so drawing at radius minus half the border keeps the
		// ring inside the circle: border 4 on radius 42 puts the path at 40, and the ring spans 38
		// to 42. borderWidth / 2 is integer division, so an odd width of 3 offsets by 1.
		canvas.drawCircle(width / 2, height / 2, radius - borderWidth / 2, paint);

		return canvasBitmap;
	}
}
