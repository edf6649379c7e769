/*
 * Stores and loads app data as JSON strings in Android SharedPreferences, using one lazily created
 * Gson with custom Location adapters. The shared instance from GetDataManagerInstance resolves the
 * current main activity through SigiSmartContextManager on each call, opens the named preferences
 * file, and then writes with commit or reads and parses with Gson. Reads can return one object or,
 * element by element, a list from a stored JSON array. Two extra setters write raw String, Boolean
 * or Integer values with apply, either to an activity or named file or to the default preferences.
 */
package com.oblafen.sigismart;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class DataManager {

    /**
     * Lazily created on first GetDataManagerInstance call; there is no locking, so the
     * single-instance rule assumes calls from one thread.
     */
    private static DataManager dataManager;
    /**
     * Refreshed from SigiSmartContextManager before each preferences access, so it ends up equal
     * to whatever main activity that manager reports at the time.
     */
    public static MainActivity context;

    public Gson gson = null;
    public GsonBuilder gsonBuilder = null;

    /**
     * Overwritten by every access method; it holds the last file opened, not a fixed one.
     */
    public SharedPreferences silencerSharedPreferences = null;
    private String TAG = "DataManager";

    public static DataManager GetDataManagerInstance() {

        if (dataManager == null) {
            dataManager = new DataManager();
        }

        return dataManager;

    }

    /**
     * Built once and reused; serializeNulls makes null fields appear as JSON null instead of being
     * left out.
     */
    public void createGson() {

        if (gson == null) {

            gsonBuilder = new GsonBuilder().serializeNulls();
            // Both directions are registered for Location so saved locations use the eight named
            // fields that LocationDeserializer reads back.
            gsonBuilder.registerTypeAdapter(Location.class, new LocationDeserializer());
            gsonBuilder.registerTypeAdapter(Location.class, new LocationSerializer());
            gson = gsonBuilder.create();

        }

    }

    /**
     * Both branches leave context equal to the manager's current main activity, whether it was
     * unset or stale.
     */
    public SharedPreferences getSharedPreference(String name) {

        SigiSmartContextManager sigiSmartContextManager = SigiSmartContextManager.getSigiSmartContextManagerInstance();

        if (context == null) {
            context = sigiSmartContextManager.getMainActivityContext();
        } else {
            if (context != null && context != sigiSmartContextManager.getMainActivityContext()) {
                context = sigiSmartContextManager.getMainActivityContext();
            }
        }

        silencerSharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return silencerSharedPreferences;

    }

    /**
     * Writes data as a JSON string under key; commit blocks until the write finishes, so a
     * following getSharedPreferencesData sees the new value.
     */
    public <T> void saveSharedPreferencesData(String name, String key, T data) {

        silencerSharedPreferences = getSharedPreference(name);

        SharedPreferences.Editor editor = silencerSharedPreferences.edit();
        createGson();

        editor.putString(key, gson.toJson(data));
        editor.commit();

    }

    /**
     * When isArray is true, typeOfData must be the element type and the caller must use a list
     * type for T, since the result is cast from ArrayList. Example: stored "[{...},{...}]" with
     * isArray true gives a list of two parsed elements.
     */
    public <T> T getSharedPreferencesData(String preferenceName, String keyNameIdentifier, Type typeOfData, boolean isArray) {

        silencerSharedPreferences = getSharedPreference(preferenceName);

        T data = null;
        ArrayList<T> arrayData = null;

        String value = null;
        value = silencerSharedPreferences.getString(keyNameIdentifier, null);

        // A missing key returns null before Gson is built or any parsing happens.
        if (value == null) {
            return null;
        }

        createGson();

        try {

            if (isArray) {

                // Read the stored JSON array element by element into a list
                InputStream inputStream = new ByteArrayInputStream(value.getBytes());
                JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));

                jsonReader.beginArray();
                while (jsonReader.hasNext()) {

                    // The list is made only when a first element exists, so a stored "[]" returns
                    // null rather than an empty list.
                    if (arrayData == null) {
                        arrayData = new ArrayList<T>();
                    }

                    // Parses one array element straight from the reader, which moves the reader to
                    // the next element.
                    data = gson.fromJson(jsonReader, typeOfData);

                    if (arrayData != null) {
                        arrayData.add(data);
                    }

                }

                inputStream.close();
                jsonReader.close();

            } else {
                data = gson.fromJson(value, typeOfData);
            }

        } catch (JsonParseException e) {

            FirebaseManager.LogCrashEvent(TAG, "JsonParseException occured in method getSharedPreferencesData, stack trace : " + e.toString(), e);
            Log.d(TAG, "JsonParseException occured in method getSharedPreferencesData, stack trace : " + e.toString());

        } catch (Exception e) {

            FirebaseManager.LogCrashEvent(TAG, "Exception occured in method getSharedPreferencesData, stack trace : " + e.toString(), e);
            Log.d(TAG, "Exception occured in method getSharedPreferencesData, stack trace : " + e.toString());

        }

        if (isArray) {
            return (T) arrayData;
        }

        return data;

    }

    /**
     * Removes the key, committing synchronously, only when getString finds a value for it.
     */
    public void removeSharedPreferencesData(String preferenceName, String keyNameIdentifier) {

        silencerSharedPreferences = getSharedPreference(preferenceName);

        String value = null;
        value = silencerSharedPreferences.getString(keyNameIdentifier, null);

        if (value != null) {
            silencerSharedPreferences.edit().remove(keyNameIdentifier).commit();
        }

    }

    /**
     * Writes one raw value with apply, which returns before the disk write finishes. Without
     * localContext it uses the activity's own preferences; with one, keyName serves as both the
     * file name and the key.
     */
    public void SetCommonSharedPreferrencesData(Context localContext, String keyName, Object keyValue) {

        SigiSmartContextManager sigiSmartContextManager = SigiSmartContextManager.getSigiSmartContextManagerInstance();

        if (context == null) {
            context = sigiSmartContextManager.getMainActivityContext();
        } else {
            if (context != null && context != sigiSmartContextManager.getMainActivityContext()) {
                context = sigiSmartContextManager.getMainActivityContext();
            }
        }

        // With no main activity available nothing is written.
        if (context == null) {
            return;
        }

        SharedPreferences sharedPreference = null;

        if (localContext == null) {
            sharedPreference = context.getPreferences(Context.MODE_PRIVATE);
        } else {
            sharedPreference = localContext.getSharedPreferences(keyName, Context.MODE_PRIVATE);
        }

        SharedPreferences.Editor editor = sharedPreference.edit();

        // Only exact String, Boolean or Integer classes are written; for any other type the editor
        // is applied with no change.
        if (keyValue.getClass() == String.class) {
            editor.putString(keyName, (String) keyValue);
        } else if (keyValue.getClass() == Boolean.class) {
            editor.putBoolean(keyName, (Boolean) keyValue);
        } else if (keyValue.getClass() == Integer.class) {
            editor.putInt(keyName, (int) keyValue);
        }

        editor.apply();

    }

    /**
     * Same type dispatch as SetCommonSharedPreferrencesData, but the value goes to the default
     * preferences of localContext, and nothing happens unless both contexts are present.
     */
    public void SetDefaultSharedPreferrencesData(Context localContext, String keyName, Object keyValue) {

        SigiSmartContextManager sigiSmartContextManager = SigiSmartContextManager.getSigiSmartContextManagerInstance();

        if (context == null) {
            context = sigiSmartContextManager.getMainActivityContext();
        } else {
            if (context != null && context != sigiSmartContextManager.getMainActivityContext()) {
                context = sigiSmartContextManager.getMainActivityContext();
            }
        }

        if (context == null || localContext == null) {
            return;
        }

        SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(localContext);

        SharedPreferences.Editor editor = sharedPreference.edit();

        if (keyValue.getClass() == String.class) {
            editor.putString(keyName, (String) keyValue);
        } else if (keyValue.getClass() == Boolean.class) {
            editor.putBoolean(keyName, (Boolean) keyValue);
        } else if (keyValue.getClass() == Integer.class) {
            editor.putInt(keyName, (int) keyValue);
        }

        editor.apply();

    }

    class LocationDeserializer implements JsonDeserializer<Location> {

        @Override
        public Location deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

            // Reads the same eight keys that LocationSerializer writes; the stored provider string
            // becomes the new Location's provider.
            final JsonObject jsonObject = json.getAsJsonObject();

            final Location location = new Location(jsonObject.get("mProvider").getAsString());
            location.setAccuracy(jsonObject.get("mAccuracy").getAsFloat());
            location.setAltitude(jsonObject.get("mAltitude").getAsDouble());
            location.setBearing(jsonObject.get("mBearing").getAsFloat());
            location.setLatitude(jsonObject.get("mLatitude").getAsDouble());
            location.setLongitude(jsonObject.get("mLongitude").getAsDouble());
            location.setSpeed(jsonObject.get("mSpeed").getAsFloat());
            location.setTime(jsonObject.get("mTime").getAsLong());

            return location;
        }

    }

    class LocationSerializer implements JsonSerializer<Location> {

        @Override
        public JsonElement serialize(Location src, Type typeOfSrc, JsonSerializationContext context) {

            // Only these eight fields are kept, so other Location data such as extras does not
            // survive a save and load.
            JsonObject jsonLocation = new JsonObject();

            jsonLocation.addProperty("mAccuracy", Float.valueOf(src.getAccuracy()));
            jsonLocation.addProperty("mAltitude", Double.valueOf(src.getAltitude()));
            jsonLocation.addProperty("mBearing", Float.valueOf(src.getBearing()));
            jsonLocation.addProperty("mLatitude", Double.valueOf(src.getLatitude()));
            jsonLocation.addProperty("mLongitude", Double.valueOf(src.getLongitude()));
            jsonLocation.addProperty("mProvider", src.getProvider());
            jsonLocation.addProperty("mSpeed", Float.valueOf(src.getSpeed()));

            jsonLocation.addProperty("mTime", Long.valueOf(src.getTime()));

            return jsonLocation;

        }

    }

}
