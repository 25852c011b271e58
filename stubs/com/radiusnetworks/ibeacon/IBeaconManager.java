// Stand-in for the iBeacon library (not served; the radio is the host's). Ranging scans with
// Android's BluetoothLeScanner, decodes iBeacon frames, and once per scan cycle tells the
// RangeNotifier which beacons of each ranged region were seen in that cycle (none: empty).
package com.radiusnetworks.ibeacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IBeaconManager {
    public static final int APPLE_MANUFACTURER_ID = 0x004C;
    public static final long SCAN_CYCLE_MILLIS = 1100;

    private static IBeaconManager instance;

    private Context context;
    private final List<IBeaconConsumer> consumers = new ArrayList<IBeaconConsumer>();
    private final List<Region> rangedRegions = new ArrayList<Region>();
    private final Map<String, IBeacon> seenInCycle = new LinkedHashMap<String, IBeacon>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RangeNotifier rangeNotifier;
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            IBeacon beacon = record == null ? null
                    : IBeacon.fromManufacturerData(record.getManufacturerSpecificData(APPLE_MANUFACTURER_ID));
            if (beacon != null) {
                seenInCycle.put(beacon.getProximityUuid() + ":" + beacon.getMajor() + ":" + beacon.getMinor(), beacon);
            }
        }
    };

    private final Runnable scanCycle = new Runnable() {
        @Override
        public void run() {
            List<IBeacon> seen = new ArrayList<IBeacon>(seenInCycle.values());
            seenInCycle.clear();
            for (Region region : new ArrayList<Region>(rangedRegions)) {
                List<IBeacon> inRegion = new ArrayList<IBeacon>();
                for (IBeacon beacon : seen) {
                    if (region.matches(beacon)) {
                        inRegion.add(beacon);
                    }
                }
                if (rangeNotifier != null) {
                    rangeNotifier.didRangeBeaconsInRegion(inRegion, region);
                }
            }
            handler.postDelayed(this, SCAN_CYCLE_MILLIS);
        }
    };

    /** Keeps the context without using it: callers run this from field initialisers. */
    public static IBeaconManager getInstanceForApplication(Context context) {
        if (instance == null) {
            instance = new IBeaconManager();
        }
        instance.context = context;
        return instance;
    }

    public boolean checkAvailability() {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // The library throws its own BleNotAvailableException here, while this throws a plain
            // RuntimeException.
            throw new RuntimeException("Bluetooth LE not supported by this device");
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void bind(IBeaconConsumer consumer) {
        if (!consumers.contains(consumer)) {
            consumers.add(consumer);
        }
        // Calls back at once on the caller's thread, whereas the library first connects to its
        // ranging service and calls back when that succeeds.
        consumer.onIBeaconServiceConnect();
    }

    public void unBind(IBeaconConsumer consumer) {
        consumers.remove(consumer);
        if (consumers.isEmpty()) {
            stopRanging();
        }
    }

    public void setRangeNotifier(RangeNotifier notifier) {
        rangeNotifier = notifier;
    }

    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        for (Region ranged : rangedRegions) {
            if (ranged.getUniqueId().equals(region.getUniqueId())) {
                rangedRegions.remove(ranged);
                break;
            }
        }
        rangedRegions.add(region);
        if (scanner == null) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
            if (scanner == null) {
                // Thrown here when the adapter or its scanner is missing, whereas the library
                // throws RemoteException when its service is not bound.
                throw new RemoteException("Bluetooth is off");
            }
            scanner.startScan(scanCallback);
            handler.postDelayed(scanCycle, SCAN_CYCLE_MILLIS);
        }
    }

    private void stopRanging() {
        rangedRegions.clear();
        seenInCycle.clear();
        handler.removeCallbacks(scanCycle);
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
    }
}
