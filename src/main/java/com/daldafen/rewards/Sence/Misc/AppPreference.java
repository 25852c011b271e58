/*
 * Persists login state, per-provider credentials, session profile fields, the marketing settings
 * and per-beacon prompt times in one private SharedPreferences file named by PrefKey. Some of
 * these values are mirrored in static fields. readPreference loads those fields at startup, and
 * the matching store methods update the field and the file together, so the static getters answer
 * without touching storage. Until readPreference has run, those getters return the field defaults
 * (false, 0 or null). Session email, thumbnail, name, opt-out flag and prompt times have no static
 * mirror and are read from the file on every call.
 */
package com.daldafen.rewards.Sence.Misc;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreference {
	
	// Shared preference name
	public static String PrefKey = "Sence-Preference";

	// Keys of the per-session user information
	private static final String Key_UserUID = "LogInUserId";
	/**
	 * Like Key_UserUID, the keys in this group have no static field; their values live only in the
	 * preference file.
	 */
	private static final String Key_UserEmail = "LogInUserEmail";
	private static final String Key_UserThumb = "LogInUserThumb";
	private static final String Key_UserName = "LogInUserName";
	private static final String Key_OptOutMarketing = "OptOutMarketing";
	/**
	 * This is a prefix, not a full key: the beacon minor is appended, so minor "00032" gives
	 * "PromptMessageTime_00032", one entry per minor.
	 */
	private static final String Key_LastPromptMessageTime = "PromptMessageTime_";

	// ******************** a static set of getters ***************************************
	private static final String Key_EnablePromotionMsg = "EnablePromotionMsg";
	/**
	 * The field starts as false, but readPreference uses true as its default. Before
	 * readPreference runs the getter reports disabled; afterwards an unset value reports enabled.
	 */
	private static boolean _bPromotionMsgEnabled = false;
	public static boolean isEnabledPromotionMsg() {
		return _bPromotionMsgEnabled;
	}
	
	private static final String Key_Logged = "Logged";
	private static boolean _bLogged = false;
	public static boolean isLogged() {
		return _bLogged;
	}
	
	private static final String Key_LogInType = "LogInType";
	/**
	 * Holds one of the Constants.LOGIN_TYPE_* codes; the initial 0 equals LOGIN_TYPE_NONE.
	 */
	private static int _loginType = 0;
	public static int loginType() {
		return _loginType;
	}
	
	private static final String Key_YTUserID = "DaldafenUserID";
	/**
	 * This field and the credential fields below stay null until readPreference or the matching
	 * store method sets them.
	 */
	private static String _sYTUserID = null;
	public static String ytUserID() {
		return _sYTUserID;
	}

	private static final String Key_YTPassword = "DaldafenPassword";
	private static String _sYTPassword = null;
	public static String ytPassword() {
		return _sYTPassword;
	}

	private static final String Key_FacebookToken = "FacebookToken";
	private static String _sFBToken = null;
	public static String fbToken() {
		return _sFBToken;
	}
	
	private static final String Key_GoogleAccountName = "GoogleAccountName";
	private static String _sGoogleAccountName = null;
	public static String googleAccountName() {
		return _sGoogleAccountName;
	}

	private static final String Key_GoogleAccessToken = "GoogleAccessToken";
	private static String _sGoogleAccessToken = null;
	public static String googleAccessToken() {
		return _sGoogleAccessToken;
	}
	
	
	// **************************************************************
	// ****** Functions of storing/reading various information ******
	// **************************************************************
	/*
	 * read preference value into some static variables when app is starting
	 */
	public static void readPreference(Context ctx) {
		// Mode 0 is Context.MODE_PRIVATE. Every method opens the same file through PrefKey, so a
		// value written by any store method is what is read back here.
		SharedPreferences pref = ctx.getSharedPreferences(PrefKey, 0);
		
		
		_bPromotionMsgEnabled = pref.getBoolean(Key_EnablePromotionMsg, true);
		
		_bLogged = pref.getBoolean(Key_Logged, false);
		
		// When nothing is stored, the login type falls back to LOGIN_TYPE_NONE and each credential
		// string falls back to null.
		_loginType = pref.getInt(Key_LogInType, Constants.LOGIN_TYPE_NONE);
		_sYTUserID = pref.getString(Key_YTUserID, null);
		_sYTPassword = pref.getString(Key_YTPassword, null);
		
		_sFBToken = pref.getString(Key_FacebookToken, null);
		_sGoogleAccountName = pref.getString(Key_GoogleAccountName, null);
		_sGoogleAccessToken = pref.getString(Key_GoogleAccessToken, null);
	}
	
	/*
	 * call this function when user logging in or off
	 */
	public static void storeLoginState(Context ctx, boolean bLogIn, int loginType) {
		// The static fields change before the file is written, so the getters report the new state
		// as soon as this method is entered.
		_bLogged = bLogIn;
		_loginType = loginType;
		
		SharedPreferences pref = ctx.getSharedPreferences(PrefKey, 0);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putBoolean(Key_Logged, bLogIn);
		editor.putInt(Key_LogInType, loginType);
		// On logout the credential keys are overwritten with empty strings rather than removed.
		// The static credential fields keep their old values until readPreference runs again, and
		// it then reads back empty strings, not null.
		if (bLogIn == false) {
			editor.putString(Key_YTUserID, "");
			editor.putString(Key_YTPassword, "");
			editor.putString(Key_GoogleAccountName, "");
			editor.putString(Key_GoogleAccessToken, "");
			editor.putString(Key_FacebookToken, "");
		}
		// commit writes synchronously on the calling thread, so the change is on disk when this
		// method returns.
		editor.commit();
	}
	
	/*
	 * Save user settting (e.g. enable promotional marketing message)
	 */
	public static void storeSettingsValue(Context ctx, boolean bPromotionMsgEnabled) {
		_bPromotionMsgEnabled = bPromotionMsgEnabled;

		SharedPreferences pref = ctx.getSharedPreferences(PrefKey, 0);
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean(Key_EnablePromotionMsg, bPromotionMsgEnabled);
        editor.commit();
	}
	
	
	/**
	 * Session values are written and read straight from the file without a static copy, so they
	 * need no readPreference call first.
	 */
	public static void storeSessionUID(Context context,String uid){
    	SharedPreferences pref = context.getSharedPreferences(PrefKey, 0); 
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(Key_UserUID, uid);
     
        // commit changes
        editor.commit();
    }
	
	
	public static void storeSessionEmail(Context context,String email){
    	SharedPreferences pref = context.getSharedPreferences(PrefKey, 0); 
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(Key_UserEmail, email);
     
        // commit changes
        editor.commit();
    }
	
	public static String getSessionEmail(Context context){        
        SharedPreferences pref = context.getSharedPreferences(PrefKey, 0);
        return pref.getString(Key_UserEmail, null);
    }
	
	public static void storeSessionThumb(Context context,String thumb){
    	SharedPreferences pref = context.getSharedPreferences(PrefKey, 0); 
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(Key_UserThumb, thumb);
     
        // commit changes
        editor.commit();
    }
	
	public static String getSessionThumb(Context context){        
        SharedPreferences pref = context.getSharedPreferences(PrefKey, 0);
        return pref.getString(Key_UserThumb, null);
    }
	
	/**
	 * The opt-out flag is stored as a String, not a boolean; getOptOutMarketing returns null if it
	 * was never stored.
	 */
	public static void storeOptOutMarketing(Context context,String isOptOut){
    	SharedPreferences pref = context.getSharedPreferences(PrefKey, 0); 
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(Key_OptOutMarketing, isOptOut);
     
        // commit changes
        editor.commit();
    }
	
	public static String getOptOutMarketing(Context context){        
        SharedPreferences pref = context.getSharedPreferences(PrefKey, 0);
        return pref.getString(Key_OptOutMarketing, null);
    }
	
	public static void storeSessionUsername(Context context,String username){
    	SharedPreferences pref = context.getSharedPreferences(PrefKey, 0); 
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(Key_UserName, username);
     
        // commit changes
        editor.commit();
    }

	
	/**
	 * Reads the value that storeSessionUsername writes under Key_UserName.
	 */
	public static String getSessionName(Context context){        
        SharedPreferences pref = context.getSharedPreferences(PrefKey, 0);
        return pref.getString(Key_UserName, null);
    }
	
	/*
	 * save Daldafen ID / Password to shared preference
	 */
	public static void storeYTCredential(Context ctx, String userid, String password) {
		// Updating the static fields here keeps ytUserID and ytPassword in step with the file
		// without another readPreference.
		_sYTUserID = userid;
		_sYTPassword = password;
		
		SharedPreferences pref = ctx.getSharedPreferences(PrefKey, 0);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putString(Key_YTUserID, userid);
		editor.putString(Key_YTPassword, password);
		editor.commit();
	}
	
	/*
	 * save Facebook token to shared preference
	 */
	public static void storeFacebookToken(Context ctx, String fbToken) {
		_sFBToken = fbToken;
		
		SharedPreferences pref = ctx.getSharedPreferences(PrefKey, 0);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putString(Key_FacebookToken, fbToken);
		editor.commit();
	}
	
	/*
	 * save Google account name and access token to shared preference
	 */
	public static void storeGoogleAccountNameAndToken(Context ctx, String sGoogleAccountName,
			String sGoogleAccessToken) {
		// Name and token go through one editor and one commit, so both are written together.
		_sGoogleAccountName = sGoogleAccountName;
		_sGoogleAccessToken = sGoogleAccessToken;
		
		SharedPreferences pref = ctx.getSharedPreferences(PrefKey, 0);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putString(Key_GoogleAccountName, sGoogleAccountName);
		editor.putString(Key_GoogleAccessToken, sGoogleAccessToken);
		editor.commit();
	}
	
	
	/*
	 * Save the time when the Promotional Message is prompted for a beacon
	 */
	public static void savePromptMessageDisplayTime(Context ctx, String minor, String time) {
		// Only the given time string is stored, with no format check; a later call for the same
		// minor replaces the earlier time.
		SharedPreferences pref = ctx.getSharedPreferences(PrefKey, 0);
		SharedPreferences.Editor editor = pref.edit();

		String sKey = Key_LastPromptMessageTime + minor;
		editor.putString(sKey, time);
		editor.commit();
	}
	
	/*
	 * Get the last time when Promotional Message is promted for a beacon
	 */
	public static String getLastPromptMessageTime(Context ctx, String minor) {
		// Returns null when no time was saved for this minor. "32" and "00032" build different
		// keys, so the minor must be passed in the same form used when saving, such as the 5-digit
		// form from Common.getFullMinorString.
		SharedPreferences pref = ctx.getSharedPreferences(PrefKey, 0);

		String sKey = Key_LastPromptMessageTime + minor;
		return pref.getString(sKey, null);		
	}
}
