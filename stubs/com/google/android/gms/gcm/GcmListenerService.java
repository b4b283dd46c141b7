/*
 * Stand-in for the GCM client's GcmListenerService (play-services-gcm, which no registry here serves).
 * As the GCM client delivers a message, the service is started with an intent whose extras are the
 * message's data and whose "from" is its sender; onStartCommand hands both to onMessageReceived.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every intent reaches onMessageReceived here; the real service routes deleted-message and
        // send events elsewhere.
        Bundle data = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        String from = data.getString("from");
        data.remove("from");
        onMessageReceived(from, data);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
