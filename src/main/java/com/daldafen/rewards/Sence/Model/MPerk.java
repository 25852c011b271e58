/*
 * Builds one perk from JSON: its description, name, list of photo URLs and number of stamps
 * needed.
 */
package com.daldafen.rewards.Sence.Model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MPerk implements Serializable {
	
	public MPerk(JSONObject jsonObject){
		try{
			// All four keys are required; the first missing or mistyped one throws, leaving that
			// field and every field after it at its default.
			description = jsonObject.getString( "PERK_DESC" );
			name = jsonObject.getString( "PERK_NAME" );
			photo_list = ModelHelper.getStringArray( jsonObject.getJSONArray("PERK_PHOTOS") );
			stamps_needed = jsonObject.getInt( "STAMPS_NEEDED" );
		}catch( JSONException e ){
			e.printStackTrace();
		}
	}
	
	public String       description = null;
	public String       name = null;
	public ArrayList<String> photo_list = null;
	public int          stamps_needed = 0;
}
