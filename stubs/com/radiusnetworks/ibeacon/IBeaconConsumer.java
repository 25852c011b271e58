// Stand-in for the iBeacon library (not served; the radio is the host's): a ranging client.
package com.radiusnetworks.ibeacon;

public interface IBeaconConsumer {
    void onIBeaconServiceConnect();
}
