// Stand-in for the iBeacon library: one beacon read from an iBeacon advertisement (Apple
// manufacturer data 0x004C: 0x02, 0x15, 16-byte UUID, 2-byte major, 2-byte minor, tx power).
package com.radiusnetworks.ibeacon;

import java.util.Locale;

public class IBeacon {
    private final String proximityUuid;
    private final int major;
    private final int minor;
    private final int txPower;

    public IBeacon(String proximityUuid, int major, int minor, int txPower) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
    }

    /** Decodes Apple's manufacturer data, or returns null when it is no iBeacon frame. */
    static IBeacon fromManufacturerData(byte[] data) {
        if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {
            return null;
        }
        StringBuilder uuid = new StringBuilder();
        for (int i = 2; i < 18; i++) {
            if (i == 6 || i == 8 || i == 10 || i == 12) {
                uuid.append('-');
            }
            uuid.append(String.format(Locale.US, "%02X", data[i] & 0xFF));
        }
        int major = ((data[18] & 0xFF) << 8) | (data[19] & 0xFF);
        int minor = ((data[20] & 0xFF) << 8) | (data[21] & 0xFF);
        return new IBeacon(uuid.toString(), major, minor, data[22]);
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    @Override
    public String toString() {
        return proximityUuid + " " + major + ":" + minor + " tx " + txPower;
    }
}
