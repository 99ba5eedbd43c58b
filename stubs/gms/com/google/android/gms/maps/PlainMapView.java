// Stand-in for Google Play services (maps): the view of MapFragment. It draws a plain background
// per map type, the polylines and the marker icons, holds the shown info window as a child above
// its marker, and turns a tap on a marker's icon into a marker click. Written for this project
// because these machines lack Google Play services.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PlainMapView extends FrameLayout {

    final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Map<Integer, Drawable> icons = new HashMap<>();

    PlainMapView(Context context) {
        super(context);
        setWillNotDraw(false);
        map = new GoogleMap(this);
    }

    int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(backgroundColor(map.getMapType()));
        Projection projection = map.getProjection();

        List<Polyline> lines = new ArrayList<>(map.polylines);
        lines.sort((a, b) -> Float.compare(a.getZIndex(), b.getZIndex()));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (Polyline line : lines) {
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            Point from = null;
            for (LatLng point : line.getPoints()) {
                Point to = projection.toScreenLocation(point);
                if (from != null) canvas.drawLine(from.x, from.y, to.x, to.y, paint);
                from = to;
            }
        }

        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : map.markers) {
            Rect bounds = iconBounds(marker, projection);
            Drawable icon = icon(marker.getIconResourceId());
            if (icon != null) {
                icon.setBounds(bounds);
                icon.draw(canvas);
            } else {
                paint.setColor(Color.RED);
                canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), bounds.width() / 2f, paint);
            }
        }
    }

    private static int backgroundColor(int mapType) {
        switch (mapType) {
            case GoogleMap.MAP_TYPE_NORMAL: return Color.rgb(242, 239, 233);    // light beige
            case GoogleMap.MAP_TYPE_SATELLITE: return Color.rgb(30, 60, 35);    // dark green
            case GoogleMap.MAP_TYPE_TERRAIN: return Color.rgb(205, 228, 190);   // light green
            case GoogleMap.MAP_TYPE_HYBRID: return Color.rgb(85, 90, 45);       // dark olive
            default: return Color.rgb(225, 225, 225);                           // none: grey
        }
    }

    /** Where the marker's icon is drawn: centred on its position, bottom at its position. */
    Rect iconBounds(Marker marker, Projection projection) {
        Point p = projection.toScreenLocation(marker.getPosition());
        Drawable icon = icon(marker.getIconResourceId());
        int width = dp(20);
        int height = dp(20);
        if (icon != null) {
            width = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : dp(32);
            height = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : dp(32);
        }
        return new Rect(p.x - width / 2, p.y - height, p.x - width / 2 + width, p.y);
    }

    /** The drawable of a resource id, or null for 0 or one that cannot be loaded. */
    private Drawable icon(int resourceId) {
        if (resourceId == 0) return null;
        if (!icons.containsKey(resourceId)) {
            Drawable drawable = null;
            try {
                drawable = getContext().getDrawable(resourceId);
            } catch (RuntimeException e) {
                // not a drawable: the plain circle is drawn instead
            }
            icons.put(resourceId, drawable);
        }
        return icons.get(resourceId);
    }

    /** Places the shown info window centred above its marker's icon. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View window = map.shownWindow;
        if (window != null && map.shownMarker != null) {
            Rect icon = iconBounds(map.shownMarker, map.getProjection());
            int width = window.getMeasuredWidth();
            int height = window.getMeasuredHeight();
            int x = icon.centerX() - width / 2;
            int y = icon.top - height;
            window.layout(x, y, x + width, y + height);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            map.tap(event.getX(), event.getY());
        }
        return true;
    }
}
