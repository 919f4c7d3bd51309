/*
 * Persists lists of SavedLocation as JSON strings in the "FakeGPS" shared preferences, with one
 * list for each caller-supplied key. Every changing method loads the list, edits it in memory,
 * then saves it. Duplicate detection relies on SavedLocation.equals and hashCode, which compare
 * only latitude and longitude. Writing uses a Gson limited to @Expose fields; reading uses a plain
 * Gson.
 */
package com.valmerio.fakeGPS.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class LocationStore {

    public LocationStore() {
    }

    public void save(Context context, List<SavedLocation> savedPlaces, String sharedPrefKey) {
        SharedPreferences.Editor editor = context.getSharedPreferences("FakeGPS", Context.MODE_PRIVATE).edit();
        GsonBuilder gsonBuilder = new GsonBuilder();

        // Only fields marked @Expose are serialized.
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();

        Gson gson = gsonBuilder.create();
        String json = gson.toJson(savedPlaces);
        editor.putString(sharedPrefKey, json);
        // commit writes synchronously, so a load that follows sees the new list.
        editor.commit();
    }

    public boolean addIfAbsent(Context context, SavedLocation entry, String sharedPrefKey) {
        List<SavedLocation> savedPlaces = load(context, sharedPrefKey);
        Set<SavedLocation> noDuplicates = new LinkedHashSet<>(savedPlaces);
        // add returns false when an entry with the same coordinates is already there; the set
        // itself is then discarded.
        boolean exists = !noDuplicates.add(entry);
        if(!exists){
            savedPlaces.add(0, entry);
            save(context, savedPlaces, sharedPrefKey);
            // Returns false when the entry was new and was inserted at index 0 and saved, and true
            // when it already existed and nothing was written.
            return false;
        }else{
            return true;
        }
    }

    public void remove(Context context, SavedLocation entry, String sharedPrefKey) {
        ArrayList<SavedLocation> places = load(context, sharedPrefKey);
        if (places != null) {
            // Removes the first stored entry whose coordinates equal the given entry's.
            places.remove(entry);
            save(context, places, sharedPrefKey);
        }
    }

    public ArrayList<SavedLocation> load(Context context, String sharedPrefKey) {
        SharedPreferences settings = context.getSharedPreferences("FakeGPS", Context.MODE_PRIVATE);
        ArrayList<SavedLocation> places = new ArrayList<>();

        if (settings.contains(sharedPrefKey)) {
            String json = settings.getString(sharedPrefKey, null);
            Gson gson = new Gson();
            SavedLocation[] storedPlaces = gson.fromJson(json, SavedLocation[].class);

            places = new ArrayList<>(Arrays.asList(storedPlaces));

            // Drops only the last entry and saves the result back. For example, 21 stored entries
            // load as 20, and 23 load as 22.
            if (places.size() > 20) {
                places.remove(places.size() - 1);
                save(context, places, sharedPrefKey);
            }

        } else
            return new ArrayList<>();

        return places;
    }

    public void pushToFront(Context context,SavedLocation savedLocation,String sharedPrefKey){
        List<SavedLocation> savedPlaces = load(context, sharedPrefKey);
        savedPlaces.add(0, savedLocation);
        // The new item sits at index 0, so LinkedHashSet keeps it and drops any later copy with
        // the same coordinates: [B, A, C] plus A becomes [A, B, C].
        Set<SavedLocation> noDuplicates = new LinkedHashSet<>(savedPlaces);
        List<SavedLocation> savedLocations = new ArrayList<>(noDuplicates);
        save(context, savedLocations, sharedPrefKey);
    }
}
