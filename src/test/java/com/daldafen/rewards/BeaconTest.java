/*
 * Tests the app's beacon features under Robolectric by feeding made-up BLE scan results to every
 * scan callback registered on the default adapter's LE scanner. Between scans, the tests move the
 * main looper's clock forward in 1.1-second steps. Foreground tests read MainActivity's private
 * aBeaconMerchants map by reflection to see which merchants the heard beacons brought in. The
 * background test checks the alarm that Main's stop schedules for BeaconDetectorService, and the
 * entry and usage lines the test server logs. hear only reaches callbacks that are already
 * registered, so each test starts Main or creates the service before it hears anything.
 */
package com.daldafen.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.daldafen.rewards.Helpers.BeaconHelper.BeaconDetectorService;
import com.daldafen.rewards.Sence.Activities.GetPointActivity;
import com.daldafen.rewards.Sence.Activities.MainActivity;
import com.daldafen.rewards.Sence.Misc.Common;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.UUID;

/** Point beacons in front and range beacons in the background. */
public class BeaconTest extends RewardsTestBase {
    /**
     * The point UUID leads to merchants in Main. The range UUID is logged by the background
     * detector service, as the tests below expect.
     */
    private static final String POINT_UUID = "FF75E85B-6BDC-436F-8480-7ED6C2117136";
    private static final String RANGE_UUID = "B5009FFE-A6D3-4FA6-A783-8C127F325CD8";

    @Before
    public void bluetoothOn() {
        // BLE is turned on at three levels before each test: the system feature, the default
        // adapter's state, and the app's own Common.bSupportBLE flag.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Common.bSupportBLE = true;
    }

    /** What the radio hears from an iBeacon: Apple's manufacturer data with UUID, major, minor, tx power. */
    private static void hear(String uuid, int major, int minor) {
        UUID id = UUID.fromString(uuid);
        byte[] record = new byte[27];
        record[0] = 26;
        record[1] = (byte) 0xFF;
        record[2] = 0x4C;
        record[3] = 0x00;
        record[4] = 0x02;
        record[5] = 0x15;
        // Bytes 6 to 21 hold the UUID in big-endian order. For i = 0 the most significant half is
        // shifted right by 56 to give its top byte, and for i = 7 by 0 to give its lowest byte.
        // The least significant half fills bytes 14 to 21 the same way.
        for (int i = 0; i < 8; i++) {
            record[6 + i] = (byte) (id.getMostSignificantBits() >>> (56 - 8 * i));
            record[14 + i] = (byte) (id.getLeastSignificantBits() >>> (56 - 8 * i));
        }
        // Major and minor are written high byte first. For minor 10101, 10101 >> 8 is 39 and the
        // byte cast keeps the low byte 117, since 39 * 256 + 117 = 10101. Values above 65535 would
        // lose their upper bits.
        record[22] = (byte) (major >> 8);
        record[23] = (byte) major;
        record[24] = (byte) (minor >> 8);
        record[25] = (byte) minor;
        record[26] = (byte) -59;
        // parseFromBytes is called by reflection to turn the raw bytes into the ScanRecord that
        // the app's callbacks read.
        ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, record));
        // Every beacon comes from the same device address with RSSI -60 and a timestamp of now.
        // Beacons differ only by UUID, major and minor.
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
                scanRecord, -60, System.nanoTime());
        // The result goes straight into each registered callback. If no scan has started, the list
        // is empty and the beacon goes unheard.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * Runs every delayed main-looper task due within 1.1 s per cycle. For example, 9 cycles
     * advance the clock by 9900 ms.
     */
    private static void scanCycles(int cycles) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100L * cycles));
    }

    /** A point beacon in range makes Rewards open its merchant, whose Get points skips the code. */
    @Test
    public void pointBeaconOpensMerchantAndSkipsCode() throws Exception {
        MainActivity main = startMain().get();
        hear(POINT_UUID, 1, 10101);
        scanCycles(1);
        // One entry in the private aBeaconMerchants map means the heard beacon's merchant was
        // resolved.
        waitFor("beacon's merchant", () -> ReflectionHelpers.<java.util.Map<?, ?>>getField(main, "aBeaconMerchants").size() == 1);
        main.findViewById(R.id.btnRewards).performClick();
        waitFor("merchant page", () -> shownText(main, "please contact Harbour Coffee"));
        assertEquals("Harbour Coffee Quay", ((TextView) main.findViewById(R.id.lblTitle)).getText().toString());

        // The beacon is heard again right before Get points. The started request is then expected
        // to carry BeaconExists true, and the points screen goes to its pending page with exactly
        // one ticket on the server.
        hear(POINT_UUID, 1, 10101);
        main.findViewById(R.id.rlGetPoints).performClick();
        waitFor("points screen", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertTrue(request.getBooleanExtra("BeaconExists", false));
        // Robolectric only records the started intent, so the points screen is built from it by
        // hand.
        GetPointActivity screen = Robolectric.buildActivity(GetPointActivity.class, request).setup().get();
        waitFor("pending", () -> screen.findViewById(R.id.rlPendingPage).isShown());
        assertEquals(1, server.tickets.size());
    }

    /** When Main stops, the detector service is scheduled; it logs a beacon's entry and, after missed scans, its stay. */
    @Test
    public void backgroundBeaconEntryAndExit() throws Exception {
        ActivityController<MainActivity> main = startMain();
        // Once Main is stopped, the next alarm must repeat every 60000 ms and its pending intent
        // must target BeaconDetectorService.
        main.pause().stop();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(android.app.AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(60000, alarm.getIntervalMs());
        assertEquals(BeaconDetectorService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // The service is created directly instead of by the alarm firing, so its scanning starts
        // at once.
        ServiceController<BeaconDetectorService> service = Robolectric.buildService(BeaconDetectorService.class).create();
        hear(RANGE_UUID, 1, 20101);
        scanCycles(1);
        waitFor("entry", () -> server.beaconLog.contains("enter " + RANGE_UUID + " 1 20101"));
        // One cycle after hearing, the entry is logged. After nine cycles in total without the
        // beacon the log still has one line; the tenth cycle adds the usage line. Only the usage
        // line's prefix up to the minor is checked.
        scanCycles(8);
        assertEquals(1, server.beaconLog.size());
        scanCycles(1);
        waitFor("stay", () -> server.beaconLog.size() == 2);
        assertTrue(server.beaconLog.get(1).startsWith("usage " + RANGE_UUID + " 1 20101 "));

        // After 55 more seconds the service must have stopped itself. Restarting Main then leaves
        // no alarm pending, so returning to the front cancels the schedule.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        main.restart().start();
        assertEquals(null, alarms.peekNextScheduledAlarm());
    }

    /** Two point beacons bring a chooser; a beacon unheard for ten scans is dropped again. */
    @Test
    public void severalPointBeaconsAndTheirExit() throws Exception {
        MainActivity main = startMain().get();
        // Two minors of the point UUID resolve to two merchants, so the Rewards button brings a
        // chooser instead of opening one merchant.
        hear(POINT_UUID, 1, 10101);
        hear(POINT_UUID, 1, 10102);
        scanCycles(1);
        waitFor("both merchants", () -> ReflectionHelpers.<java.util.Map<?, ?>>getField(main, "aBeaconMerchants").size() == 2);
        main.findViewById(R.id.btnRewards).performClick();
        android.app.AlertDialog chooser = latestDialog();
        assertEquals(2, chooser.getListView().getCount());
        // The text of the chooser's second item is kept; after the tap it must become the page
        // title.
        String second = String.valueOf(chooser.getListView().getAdapter().getItem(1));
        shadowOf(chooser).clickOnItem(1);
        waitFor("chosen merchant", () -> second.equals(((TextView) main.findViewById(R.id.lblTitle)).getText().toString()));

        // Nine cycles (9900 ms) after the last hear both merchants remain; one more cycle (11000
        // ms) and both are dropped together.
        scanCycles(9);
        assertEquals(2, ReflectionHelpers.<java.util.Map<?, ?>>getField(main, "aBeaconMerchants").size());
        scanCycles(1);
        assertEquals(0, ReflectionHelpers.<java.util.Map<?, ?>>getField(main, "aBeaconMerchants").size());
    }
}
