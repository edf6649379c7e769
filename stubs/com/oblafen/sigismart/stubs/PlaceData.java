// Not a Google API: the places stand-in's own list of places (the Google Places server's part),
// read once from places.json next to this class on the class path. Each entry has id, name,
// address, lat, lng and types; a type is the lower-case name of a Place.TYPE_* constant
// ("movie_theater" for Place.TYPE_MOVIE_THEATER).
package com.oblafen.sigismart.stubs;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PlaceData implements Place {

    private static List<PlaceData> places;

    private String id;
    private String name;
    private String address;
    private double lat;
    private double lng;
    private List<String> types;

    private transient List<Integer> placeTypes;

    private PlaceData() {
    }

    public static synchronized List<PlaceData> all() {
        if (places == null) {
            places = Collections.unmodifiableList(load());
        }
        return places;
    }

    /**
     * The place with this id, or null.
     */
    public static PlaceData byId(String id) {
        for (PlaceData place : all()) {
            if (place.id.equals(id)) {
                return place;
            }
        }
        return null;
    }

    private static List<PlaceData> load() {
        try (InputStream in = PlaceData.class.getResourceAsStream("places.json")) {
            if (in == null) {
                throw new IllegalStateException("places.json is not on the class path");
            }
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            List<PlaceData> loaded = new Gson().fromJson(reader, new TypeToken<List<PlaceData>>() {}.getType());
            for (PlaceData place : loaded) {
                List<Integer> numbers = new ArrayList<Integer>();
                for (String type : place.types) {
                    numbers.add(Place.class.getField("TYPE_" + type.toUpperCase(java.util.Locale.ROOT)).getInt(null));
                }
                place.placeTypes = Collections.unmodifiableList(numbers);
            }
            return loaded;
        } catch (IOException | ReflectiveOperationException exception) {
            throw new IllegalStateException("places.json cannot be read: " + exception, exception);
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public CharSequence getName() {
        return name;
    }

    @Override
    public CharSequence getAddress() {
        return address;
    }

    @Override
    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }

    @Override
    public List<Integer> getPlaceTypes() {
        return placeTypes;
    }

    @Override
    public String toString() {
        return name + " (" + id + ")";
    }
}
