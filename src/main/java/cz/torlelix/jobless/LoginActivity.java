/*
 * Signs a user in to the portal and routes to MainActivity. onCreate fills the form from
 * preferences and the stored UserAccount. It wires buttons that open MainActivity with a portal
 * URL ending in the device's ANDROID_ID. On first creation it starts an automatic login when an
 * account already exists. LoginTask posts the login, a hashed password and the ANDROID_ID on a
 * background thread and reads the outcome from the redirect target. It stores the credentials on
 * success, then on the UI thread either forwards the session cookies to MainActivity or shows an
 * error dialog.
 */
package cz.torlelix.jobless;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cz.torlelix.jobless.model.UserAccount;
import cz.torlelix.jobless.service.RegisterDeviceIntentService;
import cz.torlelix.jobless.utils.Utils;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class LoginActivity extends Activity {
    /**
     * LOGIN_URL is static and used as it stands, while the three instance URLs below end in
     * "apid=" and get the device ID appended in onCreate.
     */
    protected static String LOGIN_URL = "https://www.portal.example/app/m-zalogovani-android";
    protected String REGISTER_URL = "https://www.portal.example/app/m-registerjobseeker-en?apid=";
    protected String FORGOT_URL = "https://www.portal.example/app/m-forgot-password-en?apid=";
    protected String SETTINGS_URL = "https://www.portal.example/app/user-jobseeker-home-en?apid=";
    /**
     * Read once in onCreate; it is appended to the URLs and also sent as the apid form field by
     * LoginTask.
     */
    protected String APID;

    /**
     * Assigned only on fresh creation in onCreate; it stays null when the activity is recreated
     * from saved state.
     */
    protected UserAccount mAccount = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        APID = Settings.Secure.getString(
                getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Each new activity instance starts from the field initializers, so the ID is appended
        // exactly once per instance.
        REGISTER_URL += APID;
        FORGOT_URL += APID;
        SETTINGS_URL += APID;

        // Continue opens MainActivity with neither a url nor a cookies extra.
        Button btnContinue = findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), MainActivity.class);
                startActivity(intent);
            }
        });

        final TextView email = findViewById(R.id.txtEmail);
        final TextView pass = findViewById(R.id.txtPassword);

        // Only the email comes from preferences; any old "password" entry is deleted and the
        // password is read from the account manager through UserAccount instead.
        SharedPreferences preferences = this.getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        String storedEmail = preferences.getString("email", "");
        preferences.edit().remove("password").apply();
        // The first getInstance call creates the singleton, which keeps the application context
        // rather than this activity. password is null when no account exists, hence the fallback
        // to an empty string.
        String storedPassword = UserAccount.getInstance(this).password;
        if (storedPassword == null) {
            storedPassword = "";
        }
        email.setText(storedEmail);
        pass.setText(storedPassword);

        Button btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    String login = email.getText().toString();
                    String password = pass.getText().toString();

                    // Empty fields do nothing: no dialog is shown and no request is sent.
                    if (login.isEmpty() || password.isEmpty()) {
                        return;
                    }

                    // When offline no request is made; the dialog only opens the system settings,
                    // and the user has to tap log in again afterwards.
                    if (!Utils.checkOnlineState(LoginActivity.this)) {
                        AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
                        alertDialog.setTitle(getString(R.string.settings));
                        alertDialog.setMessage(getString(R.string.no_internet));
                        alertDialog.setButton(getString(R.string.open_settings),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    LoginActivity.this.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                                }
                            });
                        alertDialog.show();
                    } else {
                        // The request runs off the UI thread, and its result is handled in
                        // LoginTask.onPostExecute.
                        LoginTask loginTask = new LoginTask(LoginActivity.this, LOGIN_URL, login, password);
                        loginTask.execute();
                    }
                }
            }
        );

        // Register, forgot-password and settings all open MainActivity with a url extra that
        // already carries the device ID.
        Button btnRegister = findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(getBaseContext(), MainActivity.class);
                    intent.putExtra("url", REGISTER_URL);
                    LoginActivity.this.startActivity(intent);
                }
            }
        );

        Button btnForgot = findViewById(R.id.btnForgot);
        btnForgot.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(getBaseContext(), MainActivity.class);
                    intent.putExtra("url", FORGOT_URL);
                    startActivity(intent);
                }
            }
        );

        Button btnSettings = findViewById(R.id.btnSettings);
        btnSettings.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(getBaseContext(), MainActivity.class);
                    intent.putExtra("url", SETTINGS_URL);
                    startActivity(intent);
                }
            }
        );

        // Skipped on recreation, for example after rotation, so automatic login and device
        // registration run only on a fresh start. With an existing account the stored credentials
        // go straight to LoginTask, bypassing the login button's empty-field and online checks.
        if (savedInstanceState == null) {
            mAccount = UserAccount.getInstance(this);
            if (mAccount.isExists()) {
                LoginTask loginTask = new LoginTask(this, LOGIN_URL, mAccount.email, mAccount.password);
                loginTask.execute();
            }

            // Started here without an email extra; each finished login attempt starts the service
            // again with the entered email.
            Intent registerDevice = new Intent(getBaseContext(), RegisterDeviceIntentService.class);
            startService(registerDevice);
        }
    }

    /**
     * doInBackground sets mStatus and mCookiesList, which onPostExecute then reads on the UI
     * thread. mStatus is 1 for success, 0 for rejected credentials and -1 for anything else.
     */
    private class LoginTask extends AsyncTask {
        protected Context mContext;
        protected String mUrl;
        protected String mLogin;
        protected String mPassword;
        protected ArrayList<String> mCookiesList;
        protected ProgressDialog mProgressDialog;
        /**
         * Defaults to 0, so when doInBackground returns early on an empty login or password,
         * onPostExecute shows the incorrect-login message.
         */
        protected int mStatus;

        public LoginTask(Context context, String url, String login, String password) {
            this.mContext = context;
            this.mUrl = url;
            this.mLogin = login;
            this.mPassword = password;
        }


        protected Object doInBackground(Object[] objects) {
            if (mLogin.isEmpty() || mPassword.isEmpty()) {
                return null;
            }

            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(mUrl);

            HttpParams params = new BasicHttpParams();
            // Redirects are not followed, so the Location header stays readable; the server's
            // redirect target is what separates success from failure.
            params.setParameter("http.protocol.handle-redirects", false);
            httpPost.setParams(params);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("login", mLogin));
            // The password goes out as the 32-digit hex MD5 from md5(), not as typed.
            nameValuePairs.add(new BasicNameValuePair("password_hmac", md5(mPassword)));
            nameValuePairs.add(new BasicNameValuePair("apid", APID));

            try {
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpClient.execute(httpPost);

                // getLastHeader takes the last Location header if several are present. For example
                // "m-log_fail.php" in any letter case gives mStatus 0, "m-user-jobseeker.php"
                // gives 1, and any other target or no header gives -1.
                Header location = response.getLastHeader("location");
                if (location == null) { // no redirect, treat as unknown error
                    mStatus = -1;

                } else if (location.getValue().equalsIgnoreCase("m-log_fail.php")) { // unsuccessful login
                    mStatus = 0;

                } else if (location.getValue().equalsIgnoreCase("m-user-jobseeker.php")) { // successful login
                    // Cookies are collected only here; on every other path mCookiesList stays
                    // null.
                    mCookiesList = new ArrayList<String>();

                    // store header "Set-Cookie"
                    Header[] headers = response.getHeaders("Set-Cookie");
                    for (Header header : headers) {
                        mCookiesList.add(header.getValue());
                    }

                    // store email and password to account manager
                    UserAccount.store(mContext, mLogin, mPassword);

                    // store has already run on this background thread, saving the account and
                    // rebuilding any existing UserAccount singleton so later getInstance calls see
                    // the new credentials.
                    mStatus = 1;
                }
                else {
                    mStatus = -1;
                }

            } catch (IOException e) {
                e.printStackTrace();
                mStatus = -1;
            }
            // Reached after both a normal response and an IOException, releasing the connections
            // of this one-off client.
            httpClient.getConnectionManager().shutdown();

            return null;
        }

        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setTitle(getString(R.string.log_in));
            mProgressDialog.setMessage(getString(R.string.logging));
            mProgressDialog.show();
        }

        protected void onPostExecute(Object o) {
            // The progress dialog from onPreExecute is closed before any follow-up dialog or
            // activity appears.
            mProgressDialog.dismiss();

            // start service RegisterDeviceIntentService with the entered email
            Intent registerDevice = new Intent(mContext, RegisterDeviceIntentService.class);
            // Sent whatever the outcome, including rejected and failed logins.
            registerDevice.putExtra("email", mLogin);
            startService(registerDevice);

            switch (mStatus) {
                case 0: // show message "Incorrect username or password"
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);
                    alertBuilder.setTitle(getString(R.string.log_in));
                    alertBuilder.setMessage(getString(R.string.incorrect_login));
                    alertBuilder.setPositiveButton(getString(R.string.ok), null);
                    alertBuilder.show();
                    break;

                case 1: // start main activity
                    Intent intent = new Intent(mContext, MainActivity.class);
                    // MainActivity receives the raw Set-Cookie header values, one string per
                    // header.
                    intent.putStringArrayListExtra("cookies", mCookiesList);
                    startActivity(intent);
                    break;

                case -1: // show message of unknown error
                    alertBuilder = new AlertDialog.Builder(mContext);
                    alertBuilder.setTitle(getString(R.string.log_in));
                    alertBuilder.setMessage(getString(R.string.unknown_err));
                    alertBuilder.setPositiveButton(getString(R.string.ok), null);
                    alertBuilder.show();
                    break;
            }
        }

        /**
         * Hashes the UTF-8 bytes and formats the digest as 32 lowercase hex digits. BigInteger(1,
         * ...) reads it as positive, and %032x restores leading zeros it would drop, so a digest
         * beginning with byte 0x0a prints as "0a..." rather than "a...". Returns null if MD5 is
         * unavailable.
         */
        protected String md5(String input) {
            String hash = null;

            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(input.getBytes(StandardCharsets.UTF_8));
                hash = String.format("%032x", new BigInteger(1, md5.digest()));
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            return hash;
        }
    }
}
