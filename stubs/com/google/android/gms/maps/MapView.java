// Stand-in for Google Maps' MapView: an empty FrameLayout that can sit in a layout and owns one
// GoogleMap stand-in, handed to getMapAsync callbacks on the main looper. It draws nothing.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private GoogleMap googleMap;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (googleMap == null) {
            googleMap = new GoogleMap();
        }
    }

    /**
     * The callback gets the map on the main looper; after onDestroy it is not called.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (googleMap != null) {
                    callback.onMapReady(googleMap);
                }
            }
        });
    }

    public void onResume() {
        // nothing is drawn, so there is nothing to start
    }

    public void onPause() {
        // nothing is drawn, so there is nothing to stop
    }

    public void onDestroy() {
        googleMap = null;
    }

    public void onLowMemory() {
        // the stand-in holds no tiles or caches to free
    }
}
