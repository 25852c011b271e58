/*
 * Builds a merchant record from one JSON object with upper-case keys: business identity and image
 * URLs, location, interest tags, campaign sales and points values, place, rating, score and
 * contact details. Every key is optional and is read only when present. A value of the wrong type
 * throws JSONException, which ends parsing and keeps the remaining fields at their defaults. The
 * class is Serializable, so a list of merchants can be stored whole in AppCacheManager's cache.
 */
package com.daldafen.rewards.Sence.Model;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MMerchant implements Serializable {
	
	public String address = null;
	public String banner_url = null;
	/**
	 * Filled from BUSINESS_ID; user_id comes from BUSINESS_USER_ID.
	 */
	public long   id = 0;
	public String name = null;
	public String thumb_url = null;
	public long   user_id  = 0;
	
	public String city  = null;
	public String country = null;
	
	public double latitude = 0.0;
	public double longitude = 0.0;
	
	public long   place_id = 0;
	public String place_name = null;
	
	/**
	 * Stored as one comma-separated string rather than as a list.
	 */
	public String interest_tags = null;
	
	public int rating = 0;
	public int score = 0;
	public String tel = null;
	public String twitter = null;
	public String url = null;
	
	/**
	 * These take SALES_VALUE and POINTS_FOR_SALES; the constructor sets both to 0 before the
	 * optional reads.
	 */
	public int   cam_sales;
	public int   cam_points;
	
	public MMerchant( JSONObject jsonObject ){
		
		//parse the object and initialize
		try{
			if ( jsonObject.has( "ADDRESS" ) ){
				address = jsonObject.getString( "ADDRESS" );
			}
			if ( jsonObject.has( "BUSINESS_BANNER" ) ){
				banner_url = jsonObject.getString( "BUSINESS_BANNER" );
			}
			if ( jsonObject.has( "BUSINESS_ID" ) ){
				id = jsonObject.getLong( "BUSINESS_ID" );
			}
			if ( jsonObject.has( "BUSINESS_NAME" ) ){
				name = jsonObject.getString( "BUSINESS_NAME" );
			}
			if ( jsonObject.has( "BUSINESS_THUMB" ) ){
				thumb_url = jsonObject.getString( "BUSINESS_THUMB" );
			}
			if ( jsonObject.has( "BUSINESS_USER_ID" ) ){
				user_id = jsonObject.getLong( "BUSINESS_USER_ID" );
			}
			
			if ( jsonObject.has( "CITY" ) ){
				city = jsonObject.getString( "CITY" );
			}
			if ( jsonObject.has( "COUNTRY" ) ){
				country = jsonObject.getString( "COUNTRY" );
			}
			if ( jsonObject.has( "LATITUDE" ) ){
				latitude = jsonObject.getDouble( "LATITUDE" );
			}
			if ( jsonObject.has( "LONGITUDE" ) ){
				longitude = jsonObject.getDouble( "LONGITUDE" );
			}
			
			if ( jsonObject.has( "INTEREST_TAG" ) ){
				String sInterests = "";
				JSONArray aInterests = jsonObject.getJSONArray( "INTEREST_TAG" );
				for ( int i = 0; i < aInterests.length(); i++ ){
					
					// ["coffee","wifi"] becomes "coffee, wifi". A non-string element throws
					// ClassCastException, which the JSONException handler does not catch.
					String sInterest = (String) aInterests.get( i );
					if ( i > 0 ){
						sInterests = sInterests + ", ";
					}
					sInterests = sInterests + sInterest;
				}
				
				interest_tags = sInterests;
			}
			
			// The reset makes a missing key give 0 explicitly. If a failure earlier in the block
			// skips this line, the field keeps Java's default, which is also 0.
			cam_sales = 0;			
			if ( jsonObject.has( "SALES_VALUE" ) ){
				cam_sales = jsonObject.getInt( "SALES_VALUE" );
			}
			
			cam_points = 0;
			if ( jsonObject.has( "POINTS_FOR_SALES" ) ){
				cam_points = jsonObject.getInt( "POINTS_FOR_SALES" );
			}
			
			if ( jsonObject.has( "PLACE_ID") ){
				place_id = jsonObject.getLong( "PLACE_ID" );
			}
			
			if ( jsonObject.has( "PLACE_NAME" ) ){
				place_name = jsonObject.getString( "PLACE_NAME" );
			}
			
			if ( jsonObject.has( "RATING" ) ){
				rating = jsonObject.getInt( "RATING" );
			}
			if ( jsonObject.has( "SCORE" ) ) {
				score = jsonObject.getInt( "SCORE" );
			}
			if ( jsonObject.has( "TEL") ){
				tel = jsonObject.getString( "TEL" );
			}
			if ( jsonObject.has( "TWITTER" ) ){
				twitter = jsonObject.getString( "TWITTER" );
			}
			if ( jsonObject.has( "URL" ) ){
				url = jsonObject.getString( "URL" );
			}
			
		}catch( JSONException e ){
			e.printStackTrace();
		}
	}
}
