/*
 * Hands beacon ranging between a screen and BeaconDetectorService. onStart cancels the repeating
 * alarm, stops the service and binds the consumer. onStop unbinds it and sets an alarm that starts
 * the service now and then every BEACON_SERVICE_INTERVAL ms. Both methods build the same
 * PendingIntent, so the cancel matches the alarm set before.
 */
package com.daldafen.rewards.Helpers.BeaconHelper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.radiusnetworks.ibeacon.IBeaconConsumer;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.daldafen.rewards.Sence.Misc.Constants;

/**
 * While a screen is in front it ranges beacons itself; once it stops, BeaconDetectorService takes
 * over, started every BEACON_SERVICE_INTERVAL ms, and stops itself after BEACON_SERVICE_LIFE ms.
 */
public class BeaconServiceUtility {
	private final Context context;

	public BeaconServiceUtility(Context context) {
		this.context = context;
	}

	public void onStart(IBeaconManager iBeaconManager, IBeaconConsumer consumer) {
		alarmManager().cancel(detectorServiceIntent());
		context.stopService(new Intent(context, BeaconDetectorService.class));
		iBeaconManager.bind(consumer);
	}

	public void onStop(IBeaconManager iBeaconManager, IBeaconConsumer consumer) {
		iBeaconManager.unBind(consumer);
		alarmManager().setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
				Constants.BEACON_SERVICE_INTERVAL, detectorServiceIntent());
	}

	private AlarmManager alarmManager() {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * Request code 0 and the same service Intent give an equal PendingIntent on each call, which
	 * is what lets cancel find the alarm that onStop set.
	 */
	private PendingIntent detectorServiceIntent() {
		Intent intent = new Intent(context, BeaconDetectorService.class);
		return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
