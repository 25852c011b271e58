/*
 * Parses one transaction JSON object into point and sales counters, a user id and a creation time.
 * Each key is optional, but a JSONException ends parsing at that key and leaves the later fields
 * at their defaults.
 */
package com.daldafen.rewards.Sence.Model;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MTransaction implements Serializable {
	
	public MTransaction(JSONObject jsonObject){
		 
		try{
			
			if ( jsonObject.has( "total") ) {
				total = jsonObject.getInt( "total" );
			}
			
			if ( jsonObject.has( "uid" ) ){
				// Read with getInt but stored in the long uid field.
				uid = jsonObject.getInt( "uid");
			}

			if ( jsonObject.has( "sales" ) ){
				sales = jsonObject.getInt( "sales");
			}
			
			if ( jsonObject.has( "po" ) ) {
				po = jsonObject.getInt( "po" );
			}
			
			if ( jsonObject.has( "pi" ) ){
				pi = jsonObject.getInt( "pi");
			}
			
			if ( jsonObject.has( "prevTotal" ) ){
				prevTotal = jsonObject.getInt( "prevTotal" );
			}
			
			if ( jsonObject.has( "createDate" ) ){
				//parse the date string
				String dDate = jsonObject.getString( "createDate" );
				// Uses the same pattern and UTC zone as the campaign expiry date. A ParseException
				// is caught here and only leaves createDate null.
				SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-M-dd HH:mm:ss");
				dateFormatter.setTimeZone( TimeZone.getTimeZone( "UTC" )  );
				//try parse from the dDate
				try {
					createDate = (Date) dateFormatter.parse( dDate );
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			
		}catch( JSONException e ){
			e.printStackTrace();
		}
	}
	
	public Date  createDate = null;
	public int   pi = 0;
	public int   po = 0;
	public int   prevTotal = 0;
	public int   sales = 0;
	public int   total = 0;
	public long  uid       = 0;
}
