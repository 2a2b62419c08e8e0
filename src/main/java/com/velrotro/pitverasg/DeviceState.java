/*
 * Stores one JSON session object and a random installation id in a private SharedPreferences file.
 * read parses the stored string, write replaces it and waits for the result, and installationId
 * creates the id on first use and then keeps returning it.
 */
package com.velrotro.pitverasg;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's stored session (workshop_id, access_token, device_secret) and its stable
 * installation id, kept in the app's private preferences.
 */
final class DeviceState {
    private final SharedPreferences store;

    DeviceState(Context context) { store = context.getSharedPreferences("pitvera_device", Context.MODE_PRIVATE); }

    /** An empty store reads as an empty object. */
    JSONObject read() throws JSONException { return new JSONObject(store.getString("session", "{}")); }

    void write(JSONObject session) {
        // commit blocks until the write finishes and returns false if it failed, so a failed save
        // raises an exception rather than being lost silently.
        if (!store.edit().putString("session", session.toString()).commit()) throw new IllegalStateException("Session not saved");
    }

    /**
     * Synchronized so that two first-launch callers cannot each create a different UUID and
     * overwrite each other's stored id.
     */
    synchronized String installationId() {
        String id = store.getString("installation_id", "");
        if (id.isEmpty()) { id = UUID.randomUUID().toString(); store.edit().putString("installation_id", id).commit(); }
        return id;
    }
}
