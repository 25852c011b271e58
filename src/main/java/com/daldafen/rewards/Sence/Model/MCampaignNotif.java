/*
 * Turns one campaign JSON object into flat public fields: campaign id, title, type, texts, first
 * photo, points, interest tags and expiry date. It also copies the owning business's id, name,
 * description and image URLs from a nested BUSINESS object. Each top-level key is optional, but a
 * single JSONException ends parsing at that point and leaves the later fields at their defaults.
 */
package com.daldafen.rewards.Sence.Model;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MCampaignNotif implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public MCampaignNotif( JSONObject jsonObject ){
		
		// The field initializers declared below still run before this constructor body, so they do
		// not reset the parsed values.
		try{
			
			if ( jsonObject.has( "id" ) ){
				id = jsonObject.getLong( "id" );
			}
			
			//merchant info
			if ( jsonObject.has( "BUSINESS" ) ){
			
				// Once BUSINESS exists, all five of its keys are required; a missing one throws
				// and skips every field after it.
				JSONObject jBusiness = jsonObject.getJSONObject( "BUSINESS" );
				
				business_ID = jBusiness.getLong( "BUSINESS_ID" );
				business_NAME = jBusiness.getString( "BUSINESS_NAME" );
				business_DESC = jBusiness.getString( "BUSINESS_DESC" );
				business_THUMB = jBusiness.getString( "BUSINESS_THUMB" );
				business_BANNER = jBusiness.getString( "BUSINESS_BANNER" );
				
			}
		
			if ( jsonObject.has( "description" ) ){
				JSONObject jDesc = jsonObject.getJSONObject("description");
				if ( jDesc != null ){
					// Both message and campaignDesc take description.value. This read has no has()
					// guard, so a description without a value aborts the rest of parsing.
					message = jDesc.getString( "value" );
				}
			}
			
			if ( jsonObject.has( "photos" ) ){
				JSONArray aPhotos = jsonObject.getJSONArray( "photos");
				if ( null != aPhotos ){
					if ( aPhotos.length() > 0 ){
						// Only the first photo URL is kept.
						photoUrl = aPhotos.getString( 0 );
					}
				}
			}
			
			if ( jsonObject.has( "points" ) ){
				point = jsonObject.getInt( "points" );
			}
			
			if ( jsonObject.has( "referralPoints" ) ){
				referralPoints = jsonObject.getInt( "referralPoints" );
			}
			
			if ( jsonObject.has( "campaignTemplate" ) ){
				templateUrl = jsonObject.getString( "campaignTemplate" );
			}
			
			if ( jsonObject.has( "interest_tag" ) ){
				String sInterests = "";
				JSONArray aInterests = jsonObject.getJSONArray( "interest_tag" );
				for ( int i = 0; i < aInterests.length(); i++ ){
					
					// Tags are joined with a comma and a space, so ["food","cafe"] becomes "food,
					// cafe" and an empty array gives "". A non-string element throws
					// ClassCastException, which the JSONException handler below does not catch.
					String sInterest = (String) aInterests.get( i );
					if ( i > 0 ){
						sInterests = sInterests + ", ";
					}
					sInterests = sInterests + sInterest;
				}
				
				interest_tags = sInterests;
			}
			
			if ( jsonObject.has( "type" ) ){
				campaignType = jsonObject.getInt( "type" );
			}
			
			if ( jsonObject.has( "name" ) ){
				campaignTitle = jsonObject.getString( "name" );
			}
			
			if ( jsonObject.has( "description" ) ){
				JSONObject jCampaignDesc = jsonObject.getJSONObject( "description" );
				if ( jCampaignDesc.has( "value" ) ){
					campaignDesc = jCampaignDesc.getString( "value" );
				}
			}
			
			if ( jsonObject.has( "message" ) ){
				// The top-level "message" key fills business_MESSAGE, not the message field.
				business_MESSAGE = jsonObject.getString( "message" );
			}
			
			if ( jsonObject.has( "expireDate" ) ){
				
				String sDate = jsonObject.getString( "expireDate" );
				// The pattern accepts a one- or two-digit month and reads the time as UTC. A
				// ParseException is caught here, so expireDate simply stays null.
				SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-M-dd HH:mm:ss");
				dateFormatter.setTimeZone( TimeZone.getTimeZone( "UTC" )  );
				//try parse from the sDate
				try {
					Date expDate = (Date) dateFormatter.parse( sDate );
					expireDate = expDate;
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			
		}catch( JSONException e ){
			e.printStackTrace();
		}
	}
	
	public long id = 0;
	public Date expireDate = null;
	public String message = null;
	public String photoUrl = null;
	public int point = 0;
	public int referralPoints = 0;
	public String templateUrl = null;
	public String interest_tags = null;
	
	public int    campaignType = 0;
	public String campaignTitle = null;
	public String campaignDesc = null;
	
	public long business_ID = 0;
	public String business_NAME = null;
	public String business_DESC = null;
	public String business_THUMB = null;
	public String business_BANNER = null;
	
	public String business_MESSAGE = null;
	
}
