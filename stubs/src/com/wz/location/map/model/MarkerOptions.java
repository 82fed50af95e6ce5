// Stand-in for the Wayz map SDK's marker options. Nothing is drawn, so only the title is kept.
package com.wz.location.map.model;

import android.graphics.Bitmap;

public class MarkerOptions {
    private String title;

    public MarkerOptions position(LatLng position) { return this; }
    public MarkerOptions icon(Bitmap icon) { return this; }
    public MarkerOptions title(String title) { this.title = title; return this; }

    public String getTitle() { return title; }
}
