// Stand-in for the iBeacon library: told once per scan cycle which beacons of a region were seen.
package com.radiusnetworks.ibeacon;

import java.util.Collection;

public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region);
}
