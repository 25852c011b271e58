/*
 * Collects beacon events in a process-wide singleton and forwards them to the server through
 * CommManager. BeaconDetectorService calls logBeaconEnterRange and logBeaconExitRange directly,
 * and each call sends one request with its own response handler. addPointBeacons keeps a separate
 * list of MBeacon records and diffs each batch of beacons against it. It queues records built from
 * the beacons that left onto a lock-guarded stack. saveContext and invalidateContext track the
 * live MainActivity and BeaconDetectorService contexts by exact class.
 */
package com.daldafen.rewards.Helpers.BeaconHelper;

import android.content.Context;
import android.util.Log;

import com.radiusnetworks.ibeacon.IBeacon;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.daldafen.rewards.Sence.Activities.MainActivity;
import com.daldafen.rewards.Sence.Model.MBeacon;
import com.daldafen.rewards.Sence.ServerAPI.CommManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Stack;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class BeaconRecorder {
	/**
	 * Created lazily by getSharedInstance on first use; saveContext and invalidateContext also go
	 * through it.
	 */
	private static BeaconRecorder _sharedInstance = null;

	/**
	 * Beacons from the latest addPointBeacons batch, each with a status that is set during that
	 * call.
	 */
	private ArrayList<MBeacon> aUsePointBeacons = null;
	/**
	 * Holds beacons that left range, with both times filled in; pushes onto it are made under
	 * _mutex.
	 */
	private Stack<MBeacon> aBeaconsToDel = null;

	private DateFormat dateFormat = null;
	/**
	 * True while an upload is marked in progress; addPointBeacons starts no new send while it is
	 * set.
	 */
	private boolean bSendingLogInfo = false;
	/**
	 * A fair lock, so waiting threads acquire it in arrival order.
	 */
	private final Lock _mutex = new ReentrantLock(true);

	private Context ctxCurrent = null;
	private Context ctxMainActivity = null;
	private Context ctxBeaconService = null;

	public BeaconRecorder() {
		aUsePointBeacons = new ArrayList<MBeacon>();
		aBeaconsToDel = new Stack<MBeacon>();
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	}

	public static BeaconRecorder getSharedInstance() {
		if (_sharedInstance == null)
			_sharedInstance = new BeaconRecorder();
		return _sharedInstance;
	}

	public static void saveContext(Context ctx) {
		// Called for its side effect of creating _sharedInstance, which the lines below use
		// directly.
		BeaconRecorder.getSharedInstance();
		// Matching is on the exact class, so a subclass of either type is ignored.
		if (ctx.getClass() == MainActivity.class)
			_sharedInstance.ctxMainActivity = ctx;
		else if (ctx.getClass() == BeaconDetectorService.class)
			_sharedInstance.ctxBeaconService = ctx;
	}

	public static void invalidateContext(Context ctx) {
		BeaconRecorder.getSharedInstance();
		if (ctx.getClass() == MainActivity.class)
			_sharedInstance.ctxMainActivity = null;
		else if (ctx.getClass() == BeaconDetectorService.class)
			_sharedInstance.ctxBeaconService = null;
	}

	/**
	 * Matches on UUID ignoring case, and on major and minor compared as decimal strings, so major
	 * 5 matches "5" but not "05"; returns null when nothing matches.
	 */
	private MBeacon findUsepointBeacon(IBeacon bcn) {
		for (MBeacon tempBcn : aUsePointBeacons) {
			if (tempBcn.udid.equalsIgnoreCase(bcn.getProximityUuid()) && tempBcn.major.equals(String.valueOf(bcn.getMajor())) && tempBcn.minor.equals(String.valueOf(bcn.getMinor())))
				return tempBcn;
		}
		return null;
	}

	private void resetBeaconsStatus() {
		for (MBeacon bcn : aUsePointBeacons) {
			bcn.status = MBeacon.IBEACON_STATUS_UNDEFINED;
		}
	}

	private void savePromptMessageDisplayTime(String beaconMinor) {

	}

	private String getLastPromptMessageTime(String beaconMinor) {
		return null;
	}

	private AsyncHttpResponseHandler setBeaconUsageHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(String response) {
			super.onSuccess(response);
			// The flag is cleared before parsing, so a malformed response cannot leave it set.
			bSendingLogInfo = false;
			try {
				JSONObject resJson = new JSONObject(response);
				Log.i("TAG", resJson.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable e, String response) {
			super.onFailure(e, response);
			// The flag is cleared when the upload ends, either way, so the next addPointBeacons call
			// can send again.
			bSendingLogInfo = false;
		}
	};

	public void logBeaconEnterRange(Context context, IBeacon bcn) {
		Log.i("TAG", "ENTER:::ENTER:::ENTER:::ENTER:::ENTER:::ENTER:::ENTER:::ENTER:::" + bcn);
		// Major and minor are sent as decimal strings; the reply goes to beaconEnterNotifHandler,
		// which does not touch bSendingLogInfo.
		CommManager.logBeaconRangeEnter(context, bcn.getProximityUuid(), "" + bcn.getMajor(), "" + bcn.getMinor(), beaconEnterNotifHandler);
	}

	public void logBeaconExitRange(Context context, IBeacon bcn, String timeIn, String timeOut) {
		Log.i("TAG", "EXIT:::EXIT:::EXIT:::EXIT:::EXIT:::EXIT:::EXIT:::EXIT:::" + bcn);
		// timeIn and timeOut arrive already formatted by the caller; the reply clears
		// bSendingLogInfo through setBeaconUsageHandler.
		CommManager.setBeaconUsage(context, bcn.getProximityUuid(), "" + bcn.getMajor(), "" + bcn.getMinor(), timeIn, timeOut, setBeaconUsageHandler);
	}

	public void addPointBeacons(Context context, Collection<IBeacon> beacons) {
		ctxCurrent = context;

		// Every tracked beacon starts UNDEFINED, so any beacon missing from this batch stays so and
		// exits after a single missed batch.
		resetBeaconsStatus();

		for (IBeacon bcn : beacons) {
			// A match is marked EXISTING; an unknown beacon gets a new record stamped with its
			// entry time and marked NEWLY_ADDED, so the removal pass below keeps it.
			MBeacon usepointBcn = findUsepointBeacon(bcn);
			if (usepointBcn != null) {
				usepointBcn.status = MBeacon.IBEACON_STATUS_EXISTING;
			} else {
				MBeacon mbcn2Add = new MBeacon();
				mbcn2Add.udid = bcn.getProximityUuid();
				mbcn2Add.major = String.valueOf(bcn.getMajor());
				mbcn2Add.minor = String.valueOf(bcn.getMinor());

				mbcn2Add.status = MBeacon.IBEACON_STATUS_NEWLY_ADDED;
				mbcn2Add.timeIn = dateFormat.format(Calendar.getInstance().getTime());
				aUsePointBeacons.add(mbcn2Add);
			}
		}

        ArrayList<MBeacon> aTempBeacons = new ArrayList<MBeacon>();
		for (MBeacon mbcn : aUsePointBeacons) {
			// Only records still UNDEFINED, meaning absent from this batch, are timed out.
			if (mbcn.status == MBeacon.IBEACON_STATUS_UNDEFINED) {
				mbcn.status = MBeacon.IBEACON_STATUS_REMOVED;
				mbcn.timeOut = dateFormat.format(Calendar.getInstance().getTime());
				aTempBeacons.add(mbcn);

				_mutex.lock();
				// A new MBeacon built from the record is queued, and the record itself is dropped
				// from aUsePointBeacons below.
				aBeaconsToDel.push(new MBeacon(mbcn));
				_mutex.unlock();
			}
		}
        // Removal waits until after the loop because removing from aUsePointBeacons while
        // iterating it would throw ConcurrentModificationException.
        for (MBeacon mbcn : aTempBeacons)
            aUsePointBeacons.remove(mbcn);


		// Example: with no send in progress and one beacon just removed, the stack is non-empty
		// and sendBeaconTimestampInfo runs.
		if (!bSendingLogInfo && !aBeaconsToDel.isEmpty())
			sendBeaconTimestampInfo();
	}

	/**
	 * Sets bSendingLogInfo from whether the removal stack has entries; it reads the stack without
	 * taking _mutex.
	 */
	private void sendBeaconTimestampInfo() {
		if (aBeaconsToDel.isEmpty())
			bSendingLogInfo = false;
		else
			bSendingLogInfo = true;
	}

	/**
	 * Logs the server's reply to an entry report; a reply that is not JSON is only printed as a
	 * stack trace.
	 */
	private AsyncHttpResponseHandler beaconEnterNotifHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(String response) {
			super.onSuccess(response);
			try {
				JSONObject resJson = new JSONObject(response);
				Log.i("TAG", resJson.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable e, String response) {
			super.onFailure(e, response);
		}
	};
}
