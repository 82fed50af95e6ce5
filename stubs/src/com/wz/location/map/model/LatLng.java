// Stand-in for the Wayz map SDK's coordinate.
package com.wz.location.map.model;

public class LatLng {
    public final double lat;
    public final double lon;

    public LatLng(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }
}
