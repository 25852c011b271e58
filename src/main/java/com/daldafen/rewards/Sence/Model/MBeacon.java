/*
 * Holds one beacon's identifiers (major, minor, udid), the place it belongs to with its
 * coordinates, and per-session status and timing strings. An instance is built empty, as a
 * field-by-field copy of another beacon, or from a JSON object whose upper-case keys fill only the
 * identifier and place fields.
 */
package com.daldafen.rewards.Sence.Model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MBeacon implements Serializable {
	
	/**
	 * Values for the status field; a new beacon's status of 0 equals IBEACON_STATUS_UNDEFINED.
	 */
	public static final int IBEACON_STATUS_UNDEFINED    = 0x0000;
	public static final int IBEACON_STATUS_NEWLY_ADDED  = 0x0100;
	public static final int IBEACON_STATUS_EXISTING     = 0x0101;
	public static final int IBEACON_STATUS_REMOVED      = 0x0102;
	
	public String minor   = null;
	public String major   = null;
	public String udid   = null;
	
	public String place_name = null;
	public long   place_id = 0;
	public String address = null;
	public double longitude = 0.0;
	public double latitude  = 0.0;
	
	public int status = 0;
	
	//transaction time and prompt time
	public String timeIn = null;
	public String timeOut = null;
	public String lastPromptTime = null;
	
	public MBeacon(){}
	
	/**
	 * The string fields are copied as references, so both beacons share the same immutable String
	 * objects.
	 */
	public MBeacon( MBeacon mBeacon ){
		this.minor = mBeacon.minor;
		this.major = mBeacon.major;
		this.udid = mBeacon.udid;
		this.place_name = mBeacon.place_name;
		this.place_id = mBeacon.place_id;
		this.address = mBeacon.address;
		this.longitude = mBeacon.longitude;
		this.latitude = mBeacon.latitude;
		this.status = mBeacon.status;
		this.timeIn = mBeacon.timeIn;
		this.timeOut = mBeacon.timeOut;
	}
	
	public MBeacon(JSONObject jsonObject){
		try{
			// Each key is read only when it is present, so absent keys keep their defaults. A
			// value of the wrong type throws JSONException, which stops parsing and leaves every
			// later field at its default.
			if ( jsonObject.has( "MINOR" ) ){
				this.minor = jsonObject.getString( "MINOR" );
			}
			if ( jsonObject.has( "MAJOR" ) ){
				this.major = jsonObject.getString( "MAJOR" );
			}
			if ( jsonObject.has( "UDID" ) ){
				this.udid = jsonObject.getString( "UDID" );
			}
			if (jsonObject.has( "PLACE_NAME" ) ){
				this.place_name = jsonObject.getString( "PLACE_NAME" );
			}
			if (jsonObject.has( "PLACE_ID" ) ){
				this.place_id = jsonObject.getLong( "PLACE_ID" );
			}
			if ( jsonObject.has( "ADDRESS" ) ){
				this.address = jsonObject.getString( "ADDRESS" );
			}
			if ( jsonObject.has("LONGITUDE") ) {
				this.longitude = jsonObject.getDouble( "LONGITUDE" );
			}
			if ( jsonObject.has("LATITUDE") ) {
				this.latitude = jsonObject.getDouble( "LATITUDE" );
			}

		}catch( JSONException e ){
			e.printStackTrace();
		}
	}
}
