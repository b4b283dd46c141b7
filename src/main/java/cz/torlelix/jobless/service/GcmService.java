/*
 * Receives push messages, reads the title, text and url strings from the payload, turns an empty
 * url into null, and passes all three to NotificationUtil.sendNotification before logging the raw
 * bundle.
 */
package cz.torlelix.jobless.service;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import cz.torlelix.jobless.utils.NotificationUtil;

public class GcmService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);

        // A key missing from the bundle yields null here, and that null is passed on unchanged.
        String title = data.getString("title");
        String text  = data.getString("text");
        String url   = data.getString("url");

        // An empty URL is treated as no URL
        if (url != null && url.isEmpty()) {
            url = null;
        }

        NotificationUtil.sendNotification(this, title, text, url);

        Log.i("GCM Receive", data.toString());
    }

}
