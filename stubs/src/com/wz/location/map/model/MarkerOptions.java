// Stand-in for the Wayz map SDK's marker options.
package com.wz.location.map.model;

import android.graphics.Bitmap;

public class MarkerOptions {
    private LatLng position;
    private Bitmap icon;
    private String title;

    public MarkerOptions position(LatLng position) { this.position = position; return this; }
    public MarkerOptions icon(Bitmap icon) { this.icon = icon; return this; }
    public MarkerOptions title(String title) { this.title = title; return this; }

    public String getTitle() { return title; }
}
