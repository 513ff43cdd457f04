// Stand-in for Google Maps' MapView (the library is not served): a plain view with no tiles. It draws
// a plain background and the visible markers, and hands a tap on to the map's click listener as the
// point under it. The view is an equirectangular grid: 256 dp span 360 degrees at zoom 0, and each
// zoom level doubles the scale, centred on the camera target.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapView extends View {
    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xE4, 0xEC, 0xD8));
    }

    /** Nothing is loaded or saved by the stand-in, so the lifecycle calls have no work to do. */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    private float pixelsPerDegree() {
        return 256f * getResources().getDisplayMetrics().density * (float) Math.pow(2, map.zoom) / 360f;
    }

    LatLng pointAt(float x, float y) {
        // Latitude scales linearly here, so away from the equator a point differs from where the
        // real map's Mercator projection would place it.
        double latitude = map.target.latitude - (y - getHeight() / 2f) / pixelsPerDegree();
        double longitude = map.target.longitude + (x - getWidth() / 2f) / pixelsPerDegree();
        latitude = Math.max(-90, Math.min(90, latitude));
        longitude = ((longitude + 180) % 360 + 360) % 360 - 180;
        return new LatLng(latitude, longitude);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = 8 * getResources().getDisplayMetrics().density;
        for (Marker marker : map.markers) {
            if (!marker.isVisible()) {
                continue;
            }
            LatLng p = marker.getPosition();
            float x = getWidth() / 2f + (float) (p.longitude - map.target.longitude) * pixelsPerDegree();
            float y = getHeight() / 2f - (float) (p.latitude - map.target.latitude) * pixelsPerDegree();
            paint.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
            canvas.drawCircle(x, y - radius, radius, paint);
            canvas.drawLine(x, y - radius, x, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // Every touch that ends fires a click here, even after a drag, and drags neither pan nor
        // zoom; the real map pans and zooms with gestures and reports only taps.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            performClick();
            if (map.clickListener != null) {
                map.clickListener.onMapClick(pointAt(event.getX(), event.getY()));
            }
        }
        return true;
    }
}
