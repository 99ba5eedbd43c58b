// Stand-in for Google Play services (maps): Projection, from LatLng to the map view's pixels.
// A plain Web-Mercator projection: the world is 256 * 2^zoom pixels wide and the centre of the
// view is the camera target. Written for this project because these machines lack Google Play
// services.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private final LatLng target;
    private final float zoom;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, int width, int height) {
        this.target = target;
        this.zoom = zoom;
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        double worldSize = 256.0 * Math.pow(2.0, zoom);
        double x = width / 2.0 + (worldX(location.longitude) - worldX(target.longitude)) * worldSize;
        double y = height / 2.0 + (worldY(location.latitude) - worldY(target.latitude)) * worldSize;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    /** 0..1 from west to east. */
    private static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** 0..1 from north to south; latitude is clamped to where the Mercator square ends. */
    private static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
