/*
 * Runs a background Android service that ranges for beacons with the merchant prompt UUID and
 * reports when each one comes into range and when it drops out. onCreate binds the beacon manager
 * and registers the service's context with BeaconRecorder. Once the manager connects,
 * onIBeaconServiceConnect installs a range callback and starts ranging. The callback keeps three
 * maps keyed by "major:minor", holding the beacon, its entry time and an exit counter. It reports
 * entries to BeaconRecorder on first sighting, and reports exits once the counter reaches the
 * limit.
 */
package com.daldafen.rewards.Helpers.BeaconHelper;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconConsumer;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.radiusnetworks.ibeacon.RangeNotifier;
import com.radiusnetworks.ibeacon.Region;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import com.daldafen.rewards.Sence.Misc.Constants;

public class BeaconDetectorService extends Service implements IBeaconConsumer{
    /**
     * Obtained at field initialization with this service as the context; it is bound in onCreate
     * and unbound in onDestroy.
     */
    private IBeaconManager iBeaconManager = IBeaconManager.getInstanceForApplication(this);
    private HashMap<String, IBeacon> storedBeacon = new HashMap<String, IBeacon>();
    private HashMap<String, Date> storedBeaconTimeIn = new HashMap<String, Date>();
    /**
     * All three maps share the same keys: a key is added to each when a beacon is first stored and
     * removed from each when it exits.
     */
    private HashMap<String, Integer> storedBeaconExitTime = new HashMap<String, Integer>();

    /**
     * Exit threshold: a stored beacon is dropped in the first batch in which its counter is
     * already at this value.
     */
    private final int beaconExitTryTime = 10;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed after starting.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Binding leads to onIBeaconServiceConnect once the manager's service is connected, and
        // ranging is set up there rather than here.
        iBeaconManager.bind(this);

        BeaconRecorder.saveContext(this);

        // The Handler is created on onCreate's thread, so the stop runnable runs on that thread's
        // looper after BEACON_SERVICE_LIFE milliseconds.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            public void run() {
                BeaconRecorder.invalidateContext(BeaconDetectorService.this);
                stopSelf();
            }
        };
        // The service context is cleared before stopSelf so the recorder never
        // holds a stopped service.
        handler.postDelayed(runnable, Constants.BEACON_SERVICE_LIFE);
    }

    @Override
    public void onDestroy() {
        // Unbinding ends range callbacks into this service, and clearing the recorder's context
        // keeps the recorder from using a destroyed service.
        iBeaconManager.unBind(this);

        BeaconRecorder.invalidateContext(this);

        super.onDestroy();
    }

    @Override
    public void onIBeaconServiceConnect() {
        iBeaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region) {
                // First-time beacons are gathered here and copied into the stored maps only after
                // the exit pass, since storedBeacon cannot be changed while it is being iterated.
                HashMap<String, IBeacon> newBeacons = new HashMap<String, IBeacon>();

                for (IBeacon beacon : iBeacons) {
                    // The case-insensitive UUID check drops anything reported outside the merchant
                    // UUID.
                    if (beacon.getProximityUuid().equalsIgnoreCase(Constants.MERCHANT_PROMPT_BEACON_UUID)) {
                        // Beacons are told apart only by major and minor; for example, major 5 and
                        // minor 12 give the key "5:12".
                        String beaconKey = beacon.getMajor() + ":" + beacon.getMinor();
                        if (storedBeacon.get(beaconKey) == null) {
                            newBeacons.put(beaconKey, beacon);
                            BeaconRecorder.getSharedInstance().logBeaconEnterRange(BeaconDetectorService.this, beacon);
                        } else {
                            // A beacon that is already stored and is seen again has its exit
                            // counter reset to 1.
                            storedBeaconExitTime.put(beaconKey, 1);
                        }
                    }
                }

                HashMap<String, IBeacon> delBeacons = new HashMap<String, IBeacon>();
                for (Map.Entry<String, IBeacon> entry : storedBeacon.entrySet()) {
                    String key = entry.getKey();
                    IBeacon beacon = entry.getValue();
                    // newBeacons holds only keys that are not yet stored, so every stored beacon
                    // passes this check; one seen in this batch was just reset to 1 and now rises
                    // to 2.
                    if (newBeacons.get(key) == null) {
                        Integer times = storedBeaconExitTime.get(key);
                        if (times == null) {
                            Log.i("TAG", "Exit Attempt #1");
                            storedBeaconExitTime.put(key, 1);
                        } else if (times.intValue() < beaconExitTryTime) {
                            Log.i("TAG", "Exit Attempt #" + (times.intValue() + 1));
                            storedBeaconExitTime.put(key, times.intValue()+1);
                        } else {
                            storedBeaconExitTime.put(key, times.intValue()+1);

                            // timeIn is present here because storedBeaconTimeIn is filled together
                            // with storedBeacon; both times use the same pattern as
                            // BeaconRecorder's formatter.
                            Date timeIn = storedBeaconTimeIn.get(key);
                            Date timeOut = Calendar.getInstance().getTime();
                            delBeacons.put(key, beacon);

                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                            BeaconRecorder.getSharedInstance().logBeaconExitRange(BeaconDetectorService.this, beacon, dateFormat.format(timeIn), dateFormat.format(timeOut));
                        }
                    }
                }

                for (Map.Entry<String, IBeacon> entry : newBeacons.entrySet()) {
                    String key = entry.getKey();
                    IBeacon beacon = entry.getValue();

                    // The entry time is taken when the beacon is stored, after its entry has
                    // already been reported.
                    Date timeIn = Calendar.getInstance().getTime();

                    storedBeaconTimeIn.put(key, timeIn);
                    storedBeacon.put(key, beacon);
                    storedBeaconExitTime.put(key, 1);
                }

                // Removal comes last, so an exiting beacon is cleared from all three maps at once.
                for (Map.Entry<String, IBeacon> entry : delBeacons.entrySet()) {
                    String key = entry.getKey();

                    storedBeaconTimeIn.remove(key);
                    storedBeacon.remove(key);
                    storedBeaconExitTime.remove(key);
                }

                Log.i("TAG", "RANGE BEACON COUNT: " + storedBeacon.size());
            }
        });

        try {
            // Null major and minor make the region match any major and minor under the merchant
            // UUID; if starting fails, the exception is only printed and ranging is not retried.
            iBeaconManager.startRangingBeaconsInRegion(new Region("SENCE_RANGE_BEACONS", Constants.MERCHANT_PROMPT_BEACON_UUID, null, null));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

}
