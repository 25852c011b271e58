// Stand-in for the maps renderer's marker.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    /**
     * The SDK's Marker has no such method; 0 means no icon.
     */
    public int getIconResourceId() {
        return options.icon == null ? 0 : options.icon.resourceId;
    }
}
