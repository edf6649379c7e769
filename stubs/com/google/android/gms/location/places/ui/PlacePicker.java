// Stand-in for Google Places' PlacePicker: build() gives the intent that asks for a place to be
// picked; the answer names the picked place by its id in the EXTRA_PLACE_ID extra (the stand-in's
// own key), and getPlace looks that id up in the list of places.json.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.places.Place;
import com.oblafen.sigismart.stubs.PlaceData;

public final class PlacePicker {

    public static final String EXTRA_PLACE_ID = "com.google.android.gms.location.places.ui.PLACE_ID";

    private static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";

    private PlacePicker() {
    }

    public static class IntentBuilder {

        public IntentBuilder() {
        }

        public Intent build(Activity activity) {
            return new Intent(ACTION_PICK_PLACE);
        }
    }

    /**
     * The picked place, or null when the intent names no place of the list.
     */
    public static Place getPlace(Context context, Intent intent) {
        if (intent == null) {
            return null;
        }
        return PlaceData.byId(intent.getStringExtra(EXTRA_PLACE_ID));
    }
}
