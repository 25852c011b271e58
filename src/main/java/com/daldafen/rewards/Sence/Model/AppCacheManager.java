/*
 * Keeps the app's cached merchant, promotion and card lists, per-business card entries, bitmaps
 * and campaign read flags in one ACache instance, reached through a lazily built shared instance.
 * setContext must run before the first sharedInstance call, which builds the ACache and the
 * ImageLoader from that context. Every accessor then reads or writes the cache under a fixed key,
 * or under a prefix joined to a numeric id. getCard falls back from its per-business entry to a
 * scan of the cached card list, and readCampaignNotification keeps all read flags inside one
 * JSONObject stored under a single key.
 */
package com.daldafen.rewards.Sence.Model;

import android.content.Context;
import android.graphics.Bitmap;

import com.daldafen.rewards.Library.simplecache.ACache;
import com.webimageloader.ImageLoader;
import com.webimageloader.ext.ImageLoaderApplication;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The application level cache manager for cache-able data
 */
public class AppCacheManager {
	
	/**
	 * Built once by sharedInstance and then reused; it keeps the cache and loader made from
	 * whatever context was set at that moment, so a later setContext call does not change them.
	 */
	private static AppCacheManager _sharedInstance = null;
	private static Context _context = null;
	
	private ACache       cache = null;
	private ImageLoader  imageLoader = null;

	public AppCacheManager() {
	}
	
	/**
	 * The keys without a trailing underscore name whole lists; the keys ending in an underscore
	 * are prefixes joined to a numeric id, so business 42 has its card at "CardByBID_42" and its
	 * banner at "BusinessBanner_42".
	 */
	private final String CACHE_KEY_MERCHANTS_LIST = "MerchantsList";
	private final String CACHE_KEY_PROMOTION_LIST  = "PromotionList";
	private final String CACHE_KEY_CARDS_LIST = "CardsList";
	private final String CACHE_KEY_CARD = "CardByBID_";
	private final String CACHE_KEY_BUSINESS_BANNER = "BusinessBanner_";
	private final String CACHE_KEY_BUSINESS_THUMB = "BusinessThumb_";
	private final String CACHE_KEY_PLACE_BANNER = "PlaceBanner_";
	private final String CACHE_KEY_CAMPAIGN_BANNER = "CampaignBanner_";
	
	//for read promotion status
	private final String CACHE_CAMPAIGN_READ_LIST = "CampaignReadList";
	/**
	 * Prefix for each flag key inside the read-list JSON object, so campaign 7 is stored under
	 * "Campaign_#7".
	 */
	private final String CACHE_CAMPAIGN_READ_ID = "Campaign_#";
    
    /********************************************************************
     * static context setter
     */
    public static void setContext( Context ctx ){
        _context = ctx;
    }

	
	/********************************************************************
     * singleton initializator   
     */
	public static AppCacheManager sharedInstance(){
		// The context check happens only on the first call; once the instance exists, it is
		// returned without looking at _context again.
		if ( null == _sharedInstance ){
			if ( null == _context ){
				// A missing setContext call is reported as a ClassCastException, so callers that
				// catch only other exception types will not intercept it.
				throw new ClassCastException( "AppCacheManager.setContext() should be called in advance." );				
			}
			 _sharedInstance = new AppCacheManager();
			_sharedInstance.cache = ACache.get( _context );
			_sharedInstance.imageLoader = ImageLoaderApplication.getLoader( _context );
		}
		return _sharedInstance;
	}	

	
	/********************************************************************
     * merchant's list accessors
     */
	public ArrayList<MMerchant> getMerchantsList(){
		// Whatever ACache yields for this key is cast to the list type without a check, so the
		// stored value must have been written by putMerchantsList.
		return (ArrayList<MMerchant>) cache.getAsObject( CACHE_KEY_MERCHANTS_LIST );
	};
	public void  putMerchantsList( ArrayList<MMerchant> aMerchants ){
		cache.put( CACHE_KEY_MERCHANTS_LIST, aMerchants );
	};
	
	/********************************************************************
     * promotion list accessors
     */
	public ArrayList<MCampaignNotif> getPromotionList(){
		return (ArrayList<MCampaignNotif>) cache.getAsObject( CACHE_KEY_PROMOTION_LIST );
	};
	public void  putPromotionList( ArrayList<MCampaignNotif> aPromotion ){
		cache.put( CACHE_KEY_PROMOTION_LIST, aPromotion );
	};
	
	/********************************************************************
     * Card list accessors
     */
	public ArrayList<MCard> getCardsList(){
		return (ArrayList<MCard>) cache.getAsObject( CACHE_KEY_CARDS_LIST );
	}
	
	public void putCardsList( ArrayList<MCard> aCards ){
		cache.put( CACHE_KEY_CARDS_LIST, aCards );
	}
	
	public MCard getCard( long bid ){
		String sKey = CACHE_KEY_CARD + bid;
		// The entry written by putCard for this business takes precedence over the cached card
		// list.
		MCard mCard = (MCard) cache.getAsObject( sKey );
		if ( null == mCard ){
			//try to find in CardsList
			ArrayList<MCard> aCards = getCardsList();
			if ( null != aCards && !aCards.isEmpty() ){
				// The first card whose business_id equals bid wins. A card found this way is
				// returned but not written back under its own key, so later calls scan the list
				// again.
				for ( MCard mTryCard : aCards ){
					if ( mTryCard.business_id == bid ){
						mCard = mTryCard;
						break;
					}
				}
			}
		}
		return mCard;
	}
	
	public void putCard( long bid, MCard mCard ){
		String sKey = CACHE_KEY_CARD + bid;
		cache.put( sKey, mCard );
	}
	
	public Bitmap getBusinessBannerImage( long lBusinessID ){
		String key = CACHE_KEY_BUSINESS_BANNER + String.valueOf( lBusinessID );
		return cache.getAsBitmap( key );
	}
	public void putBusinessBannerImage( long lBusinessID, Bitmap bitmap ){
		String key = CACHE_KEY_BUSINESS_BANNER + String.valueOf( lBusinessID );
		cache.put( key, bitmap );
	}
	
	public Bitmap getBusinessThumbImage( long lBusinessID ){
		String key = CACHE_KEY_BUSINESS_THUMB + String.valueOf( lBusinessID );
		return cache.getAsBitmap( key );
	}
	public void putBusinessThumbImage( long lBusinessID, Bitmap bitmap ){
		String key = CACHE_KEY_BUSINESS_THUMB + String.valueOf( lBusinessID );
		cache.put( key, bitmap );
	}
	
	public Bitmap getPlaceBannerImage( long lPlaceID ){
		String key = CACHE_KEY_PLACE_BANNER + String.valueOf( lPlaceID );
		return cache.getAsBitmap( key );
	}
	public void putPlaceBannerImage( long lPlaceID, Bitmap bitmap ){
		String key = CACHE_KEY_PLACE_BANNER + String.valueOf( lPlaceID );
		cache.put( key, bitmap );
	}

	public Bitmap getCampaignPhotoImage( long campaignId ){
		String key = CACHE_KEY_CAMPAIGN_BANNER + String.valueOf( campaignId );
		return cache.getAsBitmap( key );
	}
	public void putCampaignPhotoImage( long campaignId, Bitmap bitmap ){
		String key = CACHE_KEY_CAMPAIGN_BANNER + String.valueOf( campaignId );
		cache.put( key, bitmap );
	}
	
	/********************************************************************
     * Campaign Notification read status
     */
	public boolean readCampaignNotification( long campaignId ){
		// Returns true only when this call newly marks the campaign as read. An already-read
		// campaign, or any exception from the JSON or cache calls, reaches the final return false.
		boolean done = true;
		JSONObject existingBundle = cache.getAsJSONObject( CACHE_CAMPAIGN_READ_LIST );
		
		try{
			// When no read-list object is stored yet, a new one holding only this campaign's flag
			// is written in its place.
			if ( existingBundle == null ){
				//create this Bundle
				JSONObject newBundle = new JSONObject();
				newBundle.put( CACHE_CAMPAIGN_READ_ID + campaignId , "Y" );
				cache.put( CACHE_CAMPAIGN_READ_LIST, newBundle );
				return done;					
			}else{
				//check whether this is read or not
				String isRead = existingBundle.optString( CACHE_CAMPAIGN_READ_ID + campaignId, null );
				// Any stored value other than "Y", including none at all, counts as unread; the
				// whole object is written back so that the new flag persists.
				if ( null == isRead || isRead.equals( "Y" ) == false ){
					existingBundle.put( CACHE_CAMPAIGN_READ_ID + campaignId , "Y" );
					cache.put( CACHE_CAMPAIGN_READ_LIST, existingBundle );
					return done;
				}
			}
		}catch( Exception e ){
			
		}
		
		return false;
	}
}
