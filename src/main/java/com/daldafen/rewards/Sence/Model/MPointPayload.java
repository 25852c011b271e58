/*
 * Copies the string extras of a points-related Intent into public fields, one extra per field, so
 * the rest of the app can read a points update without touching the Intent. An absent extra, or a
 * null Intent, leaves the field null. The no-argument constructor gives an object with every field
 * null.
 */
package com.daldafen.rewards.Sence.Model;

import android.content.Intent;

import java.io.Serializable;

public class MPointPayload implements Serializable {
	
	public MPointPayload(){}
	
	public MPointPayload(Intent intent){
		// Each extra is copied only when present, so absent keys keep null instead of being read.
		if ( null != intent ){
			if ( intent.hasExtra("earned") ){
				earned = intent.getStringExtra("earned");
			}
			if ( intent.hasExtra("obj_id") ){
				obj_id = intent.getStringExtra("obj_id");
			}
			if ( intent.hasExtra("ticket_no") ){
				ticket_no = intent.getStringExtra("ticket_no");
			}
			if ( intent.hasExtra("ptotal") ){
				ptotal = intent.getStringExtra("ptotal");
			}
			if ( intent.hasExtra("from") ){
				from = intent.getStringExtra("from");
			}
			if ( intent.hasExtra("type") ){
				type = intent.getStringExtra("type");
			}
			if ( intent.hasExtra("used") ){
				used = intent.getStringExtra("used");
			}
			if ( intent.hasExtra("sales") ){
				sales = intent.getStringExtra("sales");
			}
			if ( intent.hasExtra("total") ){
				total = intent.getStringExtra("total");
			}
			if ( intent.hasExtra("message") ){
				message = intent.getStringExtra("message");
			}
			if ( intent.hasExtra("collapse_key") ){
				collapse_key = intent.getStringExtra("collapse_key");
			}
			
			if ( intent.hasExtra("business_name") ){
				business_name = intent.getStringExtra("business_name");
			}
			
			// Three extras are renamed on the way in: bid fills business_id, point fills
			// business_point and npoint fills new_point.
			if ( intent.hasExtra("bid") ){
				business_id = intent.getStringExtra("bid");
			}
			
			if ( intent.hasExtra("point") ){
				business_point = intent.getStringExtra("point");
			}
			
			if ( intent.hasExtra("friend") ){
				friend = intent.getStringExtra("friend");
			}
			
			if ( intent.hasExtra("npoint") ){
				new_point = intent.getStringExtra("npoint");
			}
			
		}
	}

	/**
	 * All values stay strings, so numeric ones such as earned or total must be parsed by whoever
	 * reads them.
	 */
	public String earned = null;
	public String obj_id = null;
	public String ticket_no = null;
	public String ptotal = null;
	public String from = null;
	public String type = null;
	public String used = null;
	public String sales = null;
	public String total = null;
	public String message = null;
	public String collapse_key = null;
	
	public String business_id = null;
	public String business_name = null;
	public String business_point = null;
	public String friend = null;
	public String new_point = null;
}
