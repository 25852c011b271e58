/*
 * Receives push-messaging callbacks. On registration it saves the registration ID in Common and
 * sends it to the server through CommManager. On each incoming message it rebroadcasts the extras
 * inside the app and may post a status-bar notification. sendMessage turns the extras into an
 * MPointPayload, then picks the text, target intent and flags by the payload type. A notification
 * is posted only when the top activity of a running task is one of four app screens, and
 * WakeLocker is held while the payload is handled.
 */
package com.daldafen.rewards;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.daldafen.rewards.Sence.Activities.GetPointActivity;
import com.daldafen.rewards.Sence.Activities.MainActivity;
import com.daldafen.rewards.Sence.Activities.SettingsActivity;
import com.daldafen.rewards.Sence.Activities.UsePointActivity;
import com.daldafen.rewards.Sence.Misc.AppPreference;
import com.daldafen.rewards.Sence.Misc.Common;
import com.daldafen.rewards.Sence.Model.MPointPayload;
import com.daldafen.rewards.Sence.ServerAPI.CommManager;
import com.daldafen.rewards.Sence.Misc.Constants;
import com.daldafen.rewards.Sence.ServerAPI.ComServiceParam;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = "GCMIntentService";
	/**
	 * Receives the server reply to the device-ID update sent from onRegistered; the body is parsed
	 * as JSON, but neither outcome changes any state.
	 */
	private AsyncHttpResponseHandler updateDeviceIdHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(String response) {
			
			super.onSuccess(response);
			
			try {
				JSONObject jo = new JSONObject(response);
				// The result is not acted upon; a missing STATUS only gets logged.
				jo.getString(ComServiceParam.SVCP_RET_STATUS).equals(ComServiceParam.SVC_RETSTATUS_SUCCESS);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
		// Failures are only passed to the base handler; no retry is made here.
		@Override
		public void onFailure(Throwable error, String content) {

			super.onFailure(error, content);
			
		}
	};

    /**
     * Hands the sender ID to the base class, which uses it when registering with the messaging
     * service.
     */
    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "Device registered: regId = " + registrationId);
        
        // Common.GCM_REGISTRATION_ID is a static shared with the rest of the app, so it is set
        // before the server update reads it back as the argument.
        Common.GCM_REGISTRATION_ID = registrationId;
        
        CommManager.updateDeviceId(context, Common.GCM_REGISTRATION_ID, updateDeviceIdHandler);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "Device unregistered");
    }

    /**
     * Delegates all handling to sendMessage; nothing here inspects the extras beyond logging them.
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i(TAG, "Received message. Extras: " + intent.getExtras());
        
		sendMessage(context, intent);
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(TAG, "Received deleted messages notification");
        String message = getString(R.string.gcm_deleted, total);
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.i(TAG, "Received recoverable error: " + errorId);
        // Returning the base result leaves the decision on whether to retry to
        // GCMBaseIntentService.
        return super.onRecoverableError(context, errorId);
    }
    
    /**
     * The broadcast goes out every time, even when no notification follows; the notification part
     * then depends on the running tasks and the payload type.
     */
    void sendMessage(Context context, Intent intent) {
    	// Broadcast to the application.
    	Intent broadcast = new Intent(Constants.PN_DISPLAY_MSGACTION);
        broadcast.putExtras(intent);
        // Limiting the broadcast to this package means only this app's receivers get the payload
        // extras.
        broadcast.setPackage(context.getPackageName());
        context.sendBroadcast(broadcast);
        
        // notify only while one of the app's screens is on top of a running task
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks at up to ten running tasks, and the loop handles each one, so two matching tasks
        // post the notification twice, the second replacing the first under the same ID.
        final List<ActivityManager.RunningTaskInfo> recentTasks = activityManager.getRunningTasks(10);

        for (int i = 0; i < recentTasks.size(); i++) {
            final String sTopActivityClassName = recentTasks.get(i).topActivity.getClassName();
            // Only these four activity classes count; when any other activity is on top, that task
            // is skipped without a notification.
            if (sTopActivityClassName.equals(GetPointActivity.class.getName())
            		|| sTopActivityClassName.equals(UsePointActivity.class.getName())
            		|| sTopActivityClassName.equals(MainActivity.class.getName())
            		|| sTopActivityClassName.equals(SettingsActivity.class.getName())) {
            	// Create a notification
            	final CharSequence tickerText;
            	final Bitmap bigIcon;
            	final int pIntentFlags;
            	final Intent pIntentActivity;
            	final boolean ongoing;
            	final int pendingIntentFlags;

            	// Load from PointPayload
            	MPointPayload mPointPayload = new MPointPayload(broadcast);
            	
            	// Held across the payload handling; each branch below releases it before it
            	// returns, continues or reaches the end of the iteration.
            	WakeLocker.acquire(getApplicationContext());
            	// The payload type decides the target extras, ticker text, whether the
            	// notification is ongoing and the PendingIntent flags; every branch opens
            	// MainActivity with CLEAR_TOP and SINGLE_TOP, so an existing instance is brought
            	// forward instead of a new one being stacked.
            	if (mPointPayload.type.equals(Constants.PNMSGTYPE_REQUEST_ACCEPTED)) {
            		// Request Accepted
            		pIntentFlags = Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP;
            		pIntentActivity = new Intent(context, MainActivity.class).setFlags(pIntentFlags);
            		pIntentActivity.putExtra(Constants.IP_RUN_FROM_NOTIFICATION, true);
					pIntentActivity.putExtra(Constants.IP_POINTPAYLOAD, mPointPayload);
            		
            		// RA,used,earned,obj_id
            		StringBuilder sb = new StringBuilder();
            		// Shortens obj_id to its first three and last three characters, e.g.
            		// ABC12345XYZ gives ABCXYZ; obj_id needs at least three characters for both
            		// substrings.
            		sb.append(mPointPayload.obj_id.substring(0, 3))
            			.append(mPointPayload.obj_id.substring(mPointPayload.obj_id.length()-3, mPointPayload.obj_id.length()));
            		// The string resource's format slots are filled in the order used, earned,
            		// then the shortened id.
            		tickerText = String.format(getString(R.string.REQUEST_ACCEPTED), mPointPayload.used, mPointPayload.earned, sb.toString());
                	bigIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                	ongoing = false;
                	pendingIntentFlags = 0;
                	
            	} else if (mPointPayload.type.equals(Constants.PNMSGTYPE_REQUEST_CANCELLED)) {
            		// Request Cancel
            		pIntentFlags = Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP;
            		pIntentActivity = new Intent(context, MainActivity.class).setFlags(pIntentFlags);
            		pIntentActivity.putExtra(Constants.IP_RUN_FROM_NOTIFICATION, true);
					pIntentActivity.putExtra(Constants.IP_POINTPAYLOAD, mPointPayload);
					
            		// RC,obj_id
            		StringBuilder sb = new StringBuilder();
            		sb.append(mPointPayload.obj_id.substring(0, 3))
            			.append(mPointPayload.obj_id.substring(mPointPayload.obj_id.length()-3, mPointPayload.obj_id.length()));
            		tickerText = String.format(getString(R.string.REQUEST_CANCEL), sb.toString());
                	bigIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                	ongoing = false;
                	pendingIntentFlags = 0;
                	
            	} else if (mPointPayload.type.equals(Constants.PNMSGTYPE_CAMPAIGN_NOTIF)) {
            		// Campaigns Message
            		if (!AppPreference.isEnabledPromotionMsg()) {
            			// Promotion messages are turned off in the preferences, so the method ends
            			// here and the remaining running tasks are not examined.
            			WakeLocker.release();
            			return; // PROMOTION MESSAGE DISABLED!!!
            		}
            		pIntentActivity = new Intent(context, MainActivity.class);
            		pIntentActivity.setAction(Intent.ACTION_VIEW);
            		pIntentActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            		pIntentActivity.putExtra(Constants.IP_RUN_FROM_NOTIFICATION, true);
					// Passes only the total count rather than the whole payload, unlike the
					// accepted, cancelled, welcome and friend branches.
					pIntentActivity.putExtra(Constants.IP_NEWCAMPAIGNFOUND, mPointPayload.total);
					
            		// CM,total
            		tickerText = String.format(getString(R.string.NOTIF_NEW_CAMPAIGN), mPointPayload.total);
                	bigIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                	ongoing = true;
                	// FLAG_UPDATE_CURRENT lets a matching existing PendingIntent take the new
                	// extras; this is the only type that sets it and the only ongoing one.
                	pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
					
            	} else if (mPointPayload.type.equals(Constants.PNMSGTYPE_PERSONAL_MSG)) {
					// Welcome Message
            		if (!AppPreference.isEnabledPromotionMsg()) {
            			WakeLocker.release();
            			return; // PROMOTION MESSAGE DISABLED!!!
            		}
            		pIntentActivity = new Intent(context, MainActivity.class);
            		pIntentActivity.setAction(Intent.ACTION_VIEW);
            		pIntentActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            		pIntentActivity.putExtra(Constants.IP_RUN_FROM_NOTIFICATION, true);
					pIntentActivity.putExtra(Constants.IP_MERCHANTPOINTREMIND, mPointPayload);
					
					// WM,business_name,business_point
					tickerText = String.format(getString(R.string.NOTIF_MERCHANT_WELCOME), mPointPayload.business_name, mPointPayload.business_point);
                	bigIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
                	ongoing = false;
                	pendingIntentFlags = 0;
                	
            	} else if (mPointPayload.type.equals(Constants.PNMSGTYPE_EARN_POINT_FM_FRIEND_MSG)) {
            		// Earn Points From Friend
            		if (!AppPreference.isEnabledPromotionMsg()) {
            			WakeLocker.release();
            			return; // PROMOTION MESSAGE DISABLED!!!
            		}
            		pIntentActivity = new Intent(context, MainActivity.class);
            		pIntentActivity.setAction(Intent.ACTION_VIEW);
            		pIntentActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            		pIntentActivity.putExtra(Constants.IP_RUN_FROM_NOTIFICATION, true);
					pIntentActivity.putExtra(Constants.IP_EARNFMFRIENDREMIND, mPointPayload);

					// EPF, friend,new_point,business_name
					tickerText = String.format(getString(R.string.NOTIF_EARN_FROM_FRIEND), mPointPayload.friend, mPointPayload.new_point, mPointPayload.business_name);
                	bigIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
                	ongoing = false;
                	pendingIntentFlags = 0;
					
            	} else if (mPointPayload.type.equals(Constants.PNMSGTYPE_GENERAL_MSG)) {
            		// General Message
            		final String message = mPointPayload.message.replace("<br>", "\n");
            		pIntentActivity = new Intent(context, MainActivity.class);
            		pIntentActivity.setAction(Intent.ACTION_VIEW);
            		pIntentActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            		pIntentActivity.putExtra(Constants.IP_RUN_FROM_NOTIFICATION, true);	// RUN from notification
					// message has every <br> replaced by a newline and is used both as this extra
					// and as the ticker and content text.
					pIntentActivity.putExtra(Constants.IP_GENERALMSG, message);
					
            		// GM,message
					tickerText = message;
                	bigIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
                	ongoing = false;
                	pendingIntentFlags = 0;
				
            	} else {
            		// unknown payload type: no notification
            		WakeLocker.release();
            		// An unrecognised type skips this task and moves on to the next one instead of
            		// ending the method.
            		continue;
            	}
            	
            	final NotificationManager mManager;
            	
            	// Masking keeps the low 28 bits of the time, so the request code is never
            	// negative; for example 0x123456789 becomes 0x3456789.
            	final int uniqueId = (int) (System.currentTimeMillis() & 0xfffffff);
            	// A request code that changes with the time keeps this PendingIntent from usually
            	// matching one made earlier, so each notification carries its own extras.
            	final PendingIntent pIntent = PendingIntent.getActivity(context, uniqueId, pIntentActivity, pendingIntentFlags);
				
            	final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_notification)
                .setTicker(tickerText)
                .setLargeIcon(bigIcon)
                .setOngoing(ongoing)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(tickerText)
                .setContentIntent(pIntent)
                .setAutoCancel(true);
            	
            	Notification notification = mBuilder.build();
            	mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            	// The fixed ID 0 means each new notification replaces the previous one from this
            	// service.
            	mManager.notify(0, notification);
            	
            	// Released after posting, closing the acquire made before the type check.
            	WakeLocker.release();
            }
        }
    }

}
