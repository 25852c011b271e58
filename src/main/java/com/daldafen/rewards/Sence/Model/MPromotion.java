package com.daldafen.rewards.Sence.Model;

import java.io.Serializable;

public class MPromotion implements Serializable {
	
	/**
	 * Either argument may be null, and the matching field then stays null.
	 */
	public MPromotion(MMerchant businessObject, MCampaignNotif campaignObject){
		if ( null != businessObject ){
			this.businessInfo = businessObject;
		}
		if ( null != campaignObject ){
			this.campaignInfo = campaignObject;
		}
	}
	/*
	 * Currently promotion info will consist of 2 parts of data:
	 * 		the business information: 		merchant object will be used.
	 * 		the campaign information(promotion): 	MCampaignNotif will be used
	 */
	
	public MMerchant      businessInfo = null;
	public MCampaignNotif campaignInfo = null;
}
