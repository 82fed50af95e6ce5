// Stand-in for the Wayz map view: a plain view that keeps the markers, polylines and listeners it
// is given and calls its ready listener once created. It has no renderer, so getMapboxMap() is
// null and camera moves are skipped.
package com.wz.location.map.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.wz.location.map.model.Marker;
import com.wz.location.map.model.MarkerOptions;
import com.wz.location.map.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;

public class WZMap extends FrameLayout {
    public interface MapReadyListener {
        void onMapReady();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private OnMarkerClickListener markerClickListener;

    public WZMap(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapboxMap getMapboxMap() {
        return null;
    }

    public void setMapReadyListener(MapReadyListener listener) {
        post(listener::onMapReady);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** 点击一个标记，交给点击监听 */
    public boolean clickMarker(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }

    public List<Marker> getMarkers() { return markers; }
    public List<PolylineOptions> getPolylines() { return polylines; }

    public void onCreate(Bundle savedInstanceState) {}
    public void onStart() {}
    public void onResume() {}
    public void onPause() {}
    public void onStop() {}
    public void onLowMemory() {}
    public void onSaveInstanceState(Bundle outState) {}
    public void onDestroy() {}
}
