// Stand-in for Google Play services (maps): GoogleMap. It keeps the markers, polylines, map type,
// camera, UI settings and listeners, and shows info windows as live views in the map view.
// Written for this project because these machines lack Google Play services.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final PlainMapView view;
    final List<Marker> markers = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private int mapType = MAP_TYPE_NORMAL;
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private boolean myLocationEnabled;
    private OnMarkerClickListener markerClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private InfoWindowAdapter infoWindowAdapter;
    Marker shownMarker;   // the marker whose info window is shown, or null
    View shownWindow;     // that window, a child of the map view

    private final Marker.Owner owner = new Marker.Owner() {
        @Override
        public void showInfoWindow(Marker marker) {
            show(marker);
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return marker == shownMarker;
        }

        @Override
        public void remove(Marker marker) {
            if (marker == shownMarker) hideInfoWindow();
            markers.remove(marker);
            changed();
        }
    };

    GoogleMap(PlainMapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** As in Google's library, turning it on needs a location permission. */
    public void setMyLocationEnabled(boolean enabled) {
        Context context = view.getContext();
        if (enabled && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        changed();
    }

    public CameraPosition getCameraPosition() {
        return CameraPosition.fromLatLngZoom(target, zoom);
    }

    /**
     * This stub always returns 21. Google's map returns a maximum that depends on the map type and
     * the camera's position.
     */
    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public Projection getProjection() {
        return new Projection(target, zoom, view.getWidth(), view.getHeight());
    }

    /** Applies the update at once, then calls the camera-idle listener. */
    public void moveCamera(CameraUpdate update) {
        if (update.target != null) target = update.target;
        if (!Float.isNaN(update.zoom)) zoom = update.zoom;
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom + update.zoomBy));
        changed();
        if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
    }

    /** There is no animation here: the same as moveCamera. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, owner);
        markers.add(marker);
        changed();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        changed();
        return polyline;
    }

    /** Drops all markers and polylines and hides the info window. */
    public void clear() {
        hideInfoWindow();
        markers.clear();
        polylines.clear();
        changed();
    }

    /**
     * A tap on the map view: the top-most marker whose icon holds the point (edges included, so
     * also the marker's own point) is clicked.
     */
    void tap(float x, float y) {
        Projection projection = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            Rect icon = view.iconBounds(marker, projection);
            if (x >= icon.left && x <= icon.right && y >= icon.top && y <= icon.bottom) {
                // When the listener is missing or returns false, this stub only shows the info
                // window. Google's map also moves the camera to the marker by default.
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                }
                return;
            }
        }
    }

    private void show(Marker marker) {
        if (!markers.contains(marker)) return;
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            // The view from getInfoContents is shown bare, without the default window frame that
            // Google's map draws around it.
            if (window == null) window = infoWindowAdapter.getInfoContents(marker);
        }
        if (window == null && (marker.getTitle() != null || marker.getSnippet() != null)) {
            window = plainWindow(marker);
        }
        hideInfoWindow();
        if (window == null) return;
        if (window.getParent() instanceof ViewGroup) {
            ((ViewGroup) window.getParent()).removeView(window);
        }
        shownMarker = marker;
        shownWindow = window;
        // Here the window stays a live child view, so it can redraw and take touches. Google's map
        // draws an info window as a still image of the view.
        view.addView(window, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    private View plainWindow(Marker marker) {
        TextView text = new TextView(view.getContext());
        String title = marker.getTitle();
        String snippet = marker.getSnippet();
        text.setText(title == null ? snippet : snippet == null ? title : title + "\n" + snippet);
        text.setTextColor(Color.BLACK);
        text.setBackgroundColor(Color.WHITE);
        int padding = view.dp(8);
        text.setPadding(padding, padding, padding, padding);
        return text;
    }

    private void hideInfoWindow() {
        if (shownWindow != null) view.removeView(shownWindow);
        shownWindow = null;
        shownMarker = null;
    }

    private void changed() {
        view.requestLayout();
        view.invalidate();
    }
}
