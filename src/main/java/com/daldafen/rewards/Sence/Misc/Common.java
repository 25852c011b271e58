package com.daldafen.rewards.Sence.Misc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DecimalFormat;

public class Common {
	
	// ********************************************
	// **** Some Common Resources for the App ****
	// ********************************************
	public static Typeface fntBebasNeue = null;
	public static String GCM_REGISTRATION_ID = null;
	public static boolean bSupportBLE = false;
	
	public static void LoadFonts(Context ctx) {
		fntBebasNeue = Typeface.createFromAsset(ctx.getAssets(), "fonts/BebasNeue.ttf");
	}
	
	// ***********************************************************
	// **** some common functions for measuring text/graphics ****
	// ***********************************************************
	public static int getTextWidth(TextView txtView, String sText)
	{
		if (txtView == null || sText == null)
			return 0;
				
		Rect bounds = new Rect();
		Paint textPaint = txtView.getPaint();		
		textPaint.getTextBounds(sText, 0, sText.length(), bounds);
		return bounds.width();
	}
	
	
	// ***********************************************************
	// **** Some Common Functions for visual controls ****
	// ***********************************************************
	
	public static void showAlert(Context ctx, String title, String message) {
		if (ctx == null)
			return;
		if (title == null)
			title = "";
		if (message == null)
			message = "";
		
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null);
        AlertDialog alert = builder.create();
        alert.show();		        
	}
	
	public static void showAlert(Context ctx, String title, String message, String btnTxt) {
		if (ctx == null)
			return;
		if (title == null)
			title = "";
		if (message == null)
			message = "";
		
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(btnTxt, null);
        AlertDialog alert = builder.create();
        alert.show();		        
	}
	
	
	// ********************************************
	// ******** Some network related code *********
	// ********************************************
	
	public static void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
	    //Find the currently focused view, so we can grab the correct window token from it.
	    if(imm.isAcceptingText() && activity.getCurrentFocus() != null)
	    	imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * Check whether network is available or not
	 * @param ctx Application context
	 * @return true if there is Wifi or Cellular connection available
	 */
	public static boolean haveNetworkConnection(Context ctx) {
	    boolean haveConnectedWifi = false;
	    boolean haveConnectedMobile = false;

	    ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
	    for (NetworkInfo ni : netInfo) {
	        if (ni.getTypeName().equalsIgnoreCase("WIFI"))
	            if (ni.isConnected())
	                haveConnectedWifi = true;
	        if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
	            if (ni.isConnected())
	                haveConnectedMobile = true;
	    }
	    return haveConnectedWifi || haveConnectedMobile;
	}

	// Save the network status, so that we don't need to query it again & again
	// We have to call this method on application level OR before starting a Activity
	private static boolean bIsOnline = false;
	public static boolean saveOnlineStatus(Context ctx) {
		bIsOnline = haveNetworkConnection(ctx);
		return bIsOnline;		
	}
	
	public static boolean isOnline() {
		return bIsOnline;
	}
	
	
	// ***********************************************
	// ************ Some Maths Functions *************
	// ***********************************************
	
	/**
	 * Calculate the distance in KM between 2 points
	 * @return distance in KM
	 */
	public static double distanceLatLong(double lat1, double lng1, double lat2, double lng2) {	
		Location l1=new Location("");		
		l1.setLatitude(lat1);
		l1.setLongitude(lng1);
		Location l2=new Location("");
		l2.setLatitude(lat2);
		l2.setLongitude(lng2);
	
	    return l1.distanceTo(l2) / 1000f;
	}	
	
	/**
	 * convert the degree to radians
	 */
	public static double toRadian(double degree) {
		return degree * Math.PI / 180;
	}

	public static String getHumanReadableDistance(double distance) {
		String rtVal;
		DecimalFormat df1 = new DecimalFormat("###,###.#");
		DecimalFormat df2 = new DecimalFormat("###,###");
		
		if (distance < 1)
		{
			distance *= 1000;
			rtVal = df2.format(distance) + " m";
		}
		else
		{
			rtVal = df1.format(distance) + " km";
		}
		return rtVal;			
	}
	
	// *****************************************************
	// ************ Manage the Current location ************
	// *****************************************************
	// Save current position after every location request
	private static double latitude = 0; 
	private static double longitude = 0;
	public static void saveCurrentPosition(double lat, double lon)
	{
		latitude = lat;
		longitude = lon;
	}
	
	public static double getLatitude()
	{
		return latitude;
	}
	
	public static double getLongitude()
	{
		return longitude;
	}
	
	// *******************************************************
	// ************** Utilities Functions ******************
	// *******************************************************
	
	/**
	 * Convert Dp to Pixel
	 */
	public static int dpToPx(int dp) {
		float density = Resources.getSystem().getDisplayMetrics().density;
		return (int) (dp * density);
	}
	
	public static int pxToDp(int px) {
		float density = Resources.getSystem().getDisplayMetrics().density;
		return (int) (px / density);
	}
	
	// Simulate a tap on the field so that the soft keyboard is shown
	public static void showKeyboardForEditText(EditText txtField)
	{
	   long t = 300L;
	   MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0);
	   MotionEvent up = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1f, 1f, 0);
	   txtField.dispatchTouchEvent(down);
	   txtField.dispatchTouchEvent(up);
	}
	
	// *********************   For Beacon   *******************************
	// ********* : transform "32" to the full minor "00032" ****************
	public static String getFullMinorString(String sMinor)
	{
		int nMinor;
		if (sMinor == null)
		{
			sMinor = "";
		}
		else if (sMinor.length() != Constants.BEACON_MINOR_LENGTH)
		{
			if (sMinor.length() < Constants.BEACON_MINOR_LENGTH)
			{
				nMinor = Integer.parseInt(sMinor);
				sMinor = String.format("%05d", nMinor);
			}
			else
			{
				sMinor = "";
			}
		}
		return sMinor;
	}
}
