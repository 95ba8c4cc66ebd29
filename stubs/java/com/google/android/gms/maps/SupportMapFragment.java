// Stand-in for Google Maps' SupportMapFragment (com.google.android.gms.maps), a device service
// no registry serves for support-library apps (play-services-maps 17+ needs androidx).
// A small stand-in written for this project: its view is a plain View showing the whole world
// as one rectangle with the markers as dots; a long press at pixel (x, y) is reported to the
// map as LatLng(90 - 180 * y / h, 360 * x / w - 180). getMapAsync delivers the map on the main
// thread after the current message, as the real one does.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    private GoogleMap map() {
        if (map == null) {
            map = new GoogleMap();
        }
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MapSurface(inflater.getContext(), map());
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map());
            }
        });
    }

    static class MapSurface extends View {

        private final GoogleMap map;
        private final GestureDetector detector;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapSurface(Context context, final GoogleMap map) {
            super(context);
            this.map = map;
            map.view = this;
            detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    // Taking the down event keeps the rest of the gesture coming here, so a
                    // short tap cancels the pending long press.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    map.longPress(e.getX(), e.getY(), getWidth(), getHeight());
                }
            });
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return detector.onTouchEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            canvas.drawColor(Color.rgb(170, 211, 223));
            float radius = 8 * getResources().getDisplayMetrics().density;
            for (Marker marker : map.getMarkers()) {
                LatLng p = marker.getPosition();
                if (p == null) {
                    continue;
                }
                float x = (float) ((p.longitude + 180.0) / 360.0 * w);
                float y = (float) ((90.0 - p.latitude) / 180.0 * h);
                paint.setColor(Color.WHITE);
                canvas.drawCircle(x, y, radius * 1.25f, paint);
                paint.setColor(Color.rgb(211, 47, 47));
                canvas.drawCircle(x, y, radius, paint);
            }
        }
    }
}
