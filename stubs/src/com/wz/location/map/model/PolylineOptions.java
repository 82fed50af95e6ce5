// Stand-in for the Wayz map SDK's polyline options. Nothing is drawn, so only the points are kept.
package com.wz.location.map.model;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();

    public PolylineOptions addAll(List<LatLng> latLngs) { points.addAll(latLngs); return this; }
    public PolylineOptions color(int color) { return this; }
    public PolylineOptions width(float width) { return this; }

    public List<LatLng> getPoints() { return points; }
}
