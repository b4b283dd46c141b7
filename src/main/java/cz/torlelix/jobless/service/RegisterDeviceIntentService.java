/*
 * Handles an intent carrying an email: fetches a GCM registration token for the configured sender
 * id, POSTs email, token and a fixed device_os field to the server's /register endpoint, and
 * stores success or failure as a boolean in the default shared preferences. On either outcome it
 * then sends a local REGISTRATION_DEVICE_COMPLETE broadcast so listeners can read that flag.
 */
package cz.torlelix.jobless.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import cz.torlelix.jobless.R;
import cz.torlelix.jobless.model.Constants;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;

public class RegisterDeviceIntentService extends IntentService {

    private static final String TAG = "RegDeviceIntentService";

    public RegisterDeviceIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String email = intent.getStringExtra("email");

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // Locks on the static TAG string, so any other block locking the same string cannot
            // interleave with fetching and sending.
            synchronized (TAG) {
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken(getString(R.string.gcm_sender_id),
                        "GCM", null);

                Log.i(TAG, "GCM Registration Token: " + token);

                // The true flag below is written only if this returns without throwing.
                sendRegistrationToServer(email, token);

                // Remember that the token has been sent to the server
                sharedPreferences.edit().putBoolean(Constants.TOKEN_STORED_ON_SERVER, true).apply();
            }
        } catch (Exception e) {
            // Any exception, whether from fetching the token or the HTTP call, stores false
            // instead.
            Log.d(TAG, "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean(Constants.TOKEN_STORED_ON_SERVER, false).apply();
        }
        // Notify that registration has completed.
        Intent registrationDeviceComplete = new Intent(Constants.REGISTRATION_DEVICE_COMPLETE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationDeviceComplete);
    }

    protected void sendRegistrationToServer(String email, String token) throws IOException {

        URL url = new URL(Constants.BASE_URL + "/register");

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);

        DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
        // String.valueOf makes a null email or token become the text "null"; the body is
        // form-encoded, e.g. email=a%40b.cz&token=...&device_os=android.
        wr.writeBytes("email=" + URLEncoder.encode(String.valueOf(email), "UTF-8")
                + "&token=" + URLEncoder.encode(String.valueOf(token), "UTF-8")
                + "&device_os=android");
        wr.close();

        // An error HTTP status makes getInputStream throw an IOException, which sends the caller
        // to its catch block.
        BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());

        String responseString = IOUtils.toString(bis, "UTF-8");
        Log.i(TAG, "Response: " + responseString);
        bis.close();
        conn.disconnect();
    }

}
