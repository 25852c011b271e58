/*
 * Describes one loyalty card as the server sends it: the business it belongs to, sales-to-points
 * settings, terms, perk validity, total points and display strings. It also holds nested beacon
 * and perk lists built by ModelHelper. The no-argument constructor leaves every field at its
 * default; the JSON constructor fills each field only when its upper-case key is present.
 */
package com.daldafen.rewards.Sence.Model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MCard implements Serializable {
	
	public MCard() {}
	
	public MCard( JSONObject jsonObject ){
		
		try{
			
			// business_id is the value AppCacheManager.getCard compares against when it scans the
			// cached card list.
			if ( jsonObject.has( "BUSINESS_ID") ){
				business_id = jsonObject.getLong( "BUSINESS_ID" );
			}
			
			if ( jsonObject.has( "SALES_VALUE") ){
				sales_value = jsonObject.getInt( "SALES_VALUE" );
			}
			
			if ( jsonObject.has( "BEACONS" ) ){
				// The nested arrays are converted by ModelHelper; if BEACONS or PERKS is absent,
				// the list stays null rather than empty.
				beacons = ModelHelper.getBeaconList( jsonObject.getJSONArray( "BEACONS") );
			}
				
			if ( jsonObject.has( "MAX_STAMPS_PER_SHARE") ){
				max_stamps_per_share = jsonObject.getInt( "MAX_STAMPS_PER_SHARE" );
			}
			
			if ( jsonObject.has( "POINTS_FOR_SALES") ){
				points_for_sales = jsonObject.getInt( "POINTS_FOR_SALES" );
			}

			if ( jsonObject.has( "TNC" ) ){
				// Terms arrive as an object and only its value string is kept; a TNC object
				// without a value leaves tnc_value null.
				JSONObject aTnc = jsonObject.getJSONObject( "TNC" );
				if ( aTnc.has( "value" ) ){
					tnc_value = aTnc.getString( "value" );
				}
			}
			
			if ( jsonObject.has( "PERK_VALID_DAYS" ) ){
				perk_valid_days = jsonObject.getInt( "PERK_VALID_DAYS" );
			}
			
			if ( jsonObject.has( "TOTAL_POINTS" ) ){
				total_points = jsonObject.getInt( "TOTAL_POINTS" );
			}
			
			if ( jsonObject.has( "BUSINESS_BANNER" ) ){
				business_banner = jsonObject.getString( "BUSINESS_BANNER" );
			}
			
			if ( jsonObject.has( "BUSINESS_NAME" ) ){
				business_name = jsonObject.getString( "BUSINESS_NAME" );
			}
			
			if ( jsonObject.has( "CARD_ID" ) ){
				// CARD_ID fills id, which is separate from business_id.
				id = jsonObject.getLong( "CARD_ID" );
			}
			
			if ( jsonObject.has( "BUSINESS_DESC" ) ){
				business_desc = jsonObject.getString( "BUSINESS_DESC" );
			}
			
			if ( jsonObject.has( "CURRENCY" ) ){
				currency = jsonObject.getString( "CURRENCY" );
			}
			
			if ( jsonObject.has( "PERKS" ) ){
				perks = ModelHelper.getPerksList( jsonObject.getJSONArray( "PERKS" ) );
			}
			
			if ( jsonObject.has( "BUSINESS_THUMB" ) ){
				business_thumb = jsonObject.getString( "BUSINESS_THUMB" );
			}
			
		}catch( JSONException e ){
			// A JSONException from any read stops parsing here, so the fields after it keep their
			// defaults.
			e.printStackTrace();
		}
	}
	
	public long business_id = 0;
	public int sales_value = 0;
	public ArrayList<MBeacon> beacons = null;
	public int max_stamps_per_share = 0;
	public int points_for_sales = 0;
	public String tnc_value = null;  //terms and conditions as a plain string
	public int perk_valid_days = 0;
	public int total_points = 0;
	public String business_banner = null;
	public String business_name = null;
	public long id = 0;
	public String business_desc = null;
	public String currency = null;
	public ArrayList<MPerk> perks = null;
	public String business_thumb = null;
	/**
	 * No JSON key sets type, so it stays 0 unless it is assigned elsewhere.
	 */
	public int type = 0;
}
