/*
 * Stand-in for the GCM client's InstanceID (play-services-gcm, which no registry here serves).
 * It keeps an id for the installed app in its own preferences and makes a token for a sender
 * from that id and the sender id.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final String mId;

    private InstanceID(String id) {
        mId = id;
    }

    public static InstanceID getInstance(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
        String id = preferences.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("id", id).apply();
        }
        return new InstanceID(id);
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        // Built locally from the arguments, with no network call; the real getToken fetches a
        // server-issued token.
        return authorizedEntity + ":" + scope + ":" + mId;
    }
}
