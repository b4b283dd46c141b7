package cz.torlelix.jobless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;

import cz.torlelix.jobless.model.Constants;
import cz.torlelix.jobless.model.UserAccount;
import cz.torlelix.jobless.service.RegisterDeviceIntentService;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import portal.PortalStandIn;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static final String EMAIL = "jana@example.cz";
    private static final String PASSWORD = "heslo";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced in every setUp, so its requests list holds only the current test's forms, in
     * arrival order, and tests index it from 0.
     */
    private PortalStandIn portal;

    @Before
    public void setUp() throws Exception {
        // Three accounts keyed by email. The two besides EMAIL exist for
        // passwordIsSentAsStandardMd5.
        portal = new PortalStandIn(Map.of(EMAIL, PASSWORD, "petr@example.cz", "tajné", "eva@example.cz", "kocka"));
        // Both targets are static fields, so they are reset before every test. Two tests change
        // them partway through.
        LoginActivity.LOGIN_URL = portal.url() + PortalStandIn.LOGIN_PATH;
        // deviceRegistersForPushMessages expects a 200, which the server gives only to a POST to
        // /system/mobile//register. This base therefore keeps its trailing slash.
        Constants.BASE_URL = portal.url() + "/system/mobile/";
        // the app keeps its account in a static; each test starts as a fresh process would
        java.lang.reflect.Field instance = UserAccount.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // A null receiver works here because mInstance is static.
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    /**
     * Starts whatever activity the manifest marks as the launcher rather than naming
     * LoginActivity, so the cast fails if that changes. setup() takes the activity through create,
     * start and resume.
     */
    private LoginActivity launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage("cz.torlelix.jobless");
        Class<?> launcher = Class.forName(intent.getComponent().getClassName());
        return (LoginActivity) Robolectric.buildActivity(launcher.asSubclass(Activity.class), intent).setup().get();
    }

    /**
     * Also reads button labels, since Button extends TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Fills the fields and clicks as a user would, then waits for nothing.
     */
    private static void logIn(Activity activity, String email, String password) {
        ((TextView) activity.findViewById(R.id.txtEmail)).setText(email);
        ((TextView) activity.findViewById(R.id.txtPassword)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
    }

    // the login task runs on a background thread; onPostExecute dismisses its progress dialog
    private static void awaitLogin() throws InterruptedException {
        // Fails at once if the newest dialog is not a ProgressDialog, which means no login
        // started.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // Polls at most 1000 times at 10 ms, about 10 seconds, idling the main looper on each pass
        // so posted work can run. If the dialog is still showing at the end, the loop simply stops
        // and the next assertion fails.
        for (int i = 0; i < 1000 && progress.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Reads the newest AlertDialog only, so an older dialog can satisfy a check unless
     * ShadowAlertDialog is reset.
     */
    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Each call removes one intent from the activity's started list, so tests call it once per
     * expected start, in order.
     */
    private static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * When no activity was started, this fails with a NullPointerException rather than an
     * assertion.
     */
    private static Intent nextMain(Activity activity) {
        Intent intent = nextStarted(activity);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void launcherOpensLoginScreen() throws Exception {
        // An email saved before launch must appear in txtEmail.
        app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .edit().putString("email", EMAIL).commit();
        LoginActivity activity = launch();

        assertEquals(EMAIL, text(activity, R.id.txtEmail));
        // Checks only that each button has a label, not what the label says.
        for (int id : new int[] {R.id.btnLogin, R.id.btnRegister, R.id.btnForgot, R.id.btnSettings, R.id.btnContinue}) {
            assertFalse(text(activity, id).isEmpty());
        }
        // Launching alone already starts device registration, with no email extra because nobody
        // has logged in.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(RegisterDeviceIntentService.class.getName(), service.getComponent().getClassName());
        assertNull(service.getStringExtra("email"));
    }

    @Test
    public void logInStoresAccountAndOpensPortal() throws Exception {
        LoginActivity activity = launch();
        // Drains the service start from launch, so the one read at the end comes from the login.
        shadowOf(activity).getNextStartedService();
        logIn(activity, EMAIL, PASSWORD);
        awaitLogin();

        // The form must carry the same APID value the activity instance holds.
        assertEquals(activity.APID, portal.requests.get(0).get("apid"));
        Intent main = nextMain(activity);
        // The first cookie handed on is the server's session cookie, for example
        // "PHPSESSID=<uuid>; path=/".
        assertTrue(main.getStringArrayListExtra("cookies").get(0).startsWith("PHPSESSID="));
        assertEquals(EMAIL, AccountManager.get(app).getAccountsByType(Constants.ACCOUNT_TYPE)[0].name);
        assertEquals(EMAIL, app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .getString("email", null));
        // After login, registration starts again, this time with the email.
        assertEquals(EMAIL, shadowOf(activity).getNextStartedService().getStringExtra("email"));
    }

    @Test
    public void passwordIsSentAsStandardMd5() throws Exception {
        LoginActivity activity = launch();
        // a letter outside ASCII, and a digest that begins with a zero
        logIn(activity, "petr@example.cz", "tajné");
        awaitLogin();
        nextMain(activity);
        logIn(activity, "eva@example.cz", "kocka");
        awaitLogin();
        // Index 1 is eva's form, because petr's login was request 0.
        assertEquals("0f9aebb6aa9bc4abdb325a8273e9148d", portal.requests.get(1).get("password_hmac"));
        nextMain(activity);
    }

    @Test
    public void wrongPasswordShowsIncorrectLogin() throws Exception {
        logIn(launch(), EMAIL, "spatne");
        awaitLogin();
        // The server redirects this failed login to m-log_fail.php.
        assertEquals(app.getString(R.string.incorrect_login), dialogMessage());
    }

    @Test
    public void unknownAnswerOrNoPortalShowsUnknownError() throws Exception {
        LoginActivity activity = launch();
        // Changed after launch, so the existing activity must read the static at click time. The
        // server answers this path with 404.
        LoginActivity.LOGIN_URL = portal.url() + "/app/unknown";
        logIn(activity, EMAIL, PASSWORD);
        awaitLogin();
        assertEquals(app.getString(R.string.unknown_err), dialogMessage());

        // Clears the first dialog so the second assertion can pass only on a new one.
        ShadowAlertDialog.reset();
        // With the server stopped, the connection fails instead of getting an answer.
        portal.stop();
        logIn(activity, EMAIL, PASSWORD);
        awaitLogin();
        assertEquals(app.getString(R.string.unknown_err), dialogMessage());
    }

    @Test
    public void emptyFieldSendsNothing() throws Exception {
        LoginActivity activity = launch();
        // Each call leaves one field empty, and neither may show a progress dialog or reach the
        // server.
        logIn(activity, "", PASSWORD);
        logIn(activity, EMAIL, "");
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(portal.requests.isEmpty());
    }

    @Test
    public void offlineOffersSystemSettings() throws Exception {
        LoginActivity activity = launch();
        // A null active network makes Utils.checkOnlineState return false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        logIn(activity, EMAIL, PASSWORD);

        assertEquals(app.getString(R.string.no_internet), dialogMessage());
        // The click handler runs only after the looper is idled, so the started intent is read
        // afterwards.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_SETTINGS, nextStarted(activity).getAction());
        assertTrue(portal.requests.isEmpty());
    }

    @Test
    public void storedAccountLogsInAgain() throws Exception {
        // Credentials stored before launch are expected to fill the password and start a login
        // with no click, which awaitLogin then waits for.
        UserAccount.store(app, EMAIL, PASSWORD);
        LoginActivity activity = launch();

        assertEquals(PASSWORD, text(activity, R.id.txtPassword));
        awaitLogin();
        assertEquals(EMAIL, portal.requests.get(0).get("login"));
        nextMain(activity);
    }

    @Test
    public void logoutRemovesAccount() throws Exception {
        UserAccount.store(app, EMAIL, PASSWORD);
        UserAccount.getInstance(app).logout();
        assertEquals(0, AccountManager.get(app).getAccountsByType(Constants.ACCOUNT_TYPE).length);

        // the login screen opened again neither fills in nor logs in the old account
        assertEquals("", text(launch(), R.id.txtPassword));
        // No progress dialog shows that no automatic login began.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void continueOpensPortalStartPage() throws Exception {
        LoginActivity activity = launch();
        activity.findViewById(R.id.btnContinue).performClick();
        Intent main = nextMain(activity);
        // With no url extra, MainActivity falls back to Constants.BASE_URL.
        assertNull(main.getStringExtra("url"));
    }

    @Test
    public void registerForgotAndSettingsOpenTheirPagesWithApid() throws Exception {
        // Fixing ANDROID_ID lets each page url be matched exactly, since its apid query value must
        // equal it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        LoginActivity activity = launch();

        for (int id : new int[] {R.id.btnRegister, R.id.btnForgot, R.id.btnSettings}) {
            activity.findViewById(id).performClick();
            assertTrue(nextMain(activity).getStringExtra("url").matches("https://.*\\?apid=a1b2c3"));
        }
    }

    /**
     * MainActivity's only view is the WebView passed to setContentView, so it is child 0 of
     * android.R.id.content.
     */
    private static WebView openMain(Intent intent) {
        ViewGroup content = Robolectric.buildActivity(MainActivity.class, intent).setup().get().findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }

    @Test
    public void mainActivityLoadsPortalWithCookies() throws Exception {
        LoginActivity activity = launch();
        logIn(activity, EMAIL, PASSWORD);
        awaitLogin();
        Intent loggedIn = nextMain(activity);
        activity.findViewById(R.id.btnRegister).performClick();
        Intent register = nextMain(activity);

        WebView portalView = openMain(loggedIn);
        assertEquals(Constants.BASE_URL, shadowOf(portalView).getLastLoadedUrl());
        String cookie = loggedIn.getStringArrayListExtra("cookies").get(0);
        // CookieManager returns only name=value pairs, so the attributes after the first ";" are
        // cut before comparing.
        assertEquals(cookie.split(";")[0], CookieManager.getInstance().getCookie(Constants.BASE_URL));
        // false means the base WebViewClient lets the WebView load the link itself instead of
        // handing it elsewhere.
        assertFalse(shadowOf(portalView).getWebViewClient().shouldOverrideUrlLoading(portalView, portal.url() + "/app/x"));
        // When a url extra is present, it is loaded instead of BASE_URL.
        assertEquals(register.getStringExtra("url"), shadowOf(openMain(register)).getLastLoadedUrl());
    }

    @Test
    public void deviceRegistersForPushMessages() throws Exception {
        // The intent LoginActivity used to start registration is replayed directly below.
        Intent start = shadowOf(launch()).getNextStartedService();
        // A one-element array, because the anonymous receiver cannot assign to a local variable
        // but can change an array's contents.
        int[] broadcasts = {0};
        android.support.v4.content.LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts[0]++;
            }
        }, new android.content.IntentFilter(Constants.REGISTRATION_DEVICE_COMPLETE));

        // handleIntent runs the service's work on the test thread, so the upload finishes first.
        // Idling then delivers the local broadcast.
        Robolectric.buildIntentService(RegisterDeviceIntentService.class, start).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, String> device = portal.requests.get(0);
        // The token must be the one InstanceID gives for gcm_sender_id. The launch intent had no
        // email, so the form carries the text "null".
        assertEquals(InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_sender_id), "GCM", null), device.get("token"));
        assertEquals("null", device.get("email"));
        assertEquals("android", device.get("device_os"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(Constants.TOKEN_STORED_ON_SERVER, false));
        assertEquals(1, broadcasts[0]);

        // an error status fails the upload as a portal that can't be reached does
        Constants.BASE_URL = portal.url() + "/gone/";
        // Same start intent, but the server answers 404 to any path under /gone/. The stored flag
        // must turn false, and a second broadcast is still sent.
        Robolectric.buildIntentService(RegisterDeviceIntentService.class, start).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // The default here is true, so only an explicit false passes.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(Constants.TOKEN_STORED_ON_SERVER, true));
        assertEquals(2, broadcasts[0]);
    }

    @Test
    public void pushMessageShowsNotificationThatOpensItsUrl() throws Exception {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        // Finds the service the manifest registers for the GCM RECEIVE action instead of naming
        // it.
        Class<?> listener = Class.forName(app.getPackageManager().resolveService(message, 0).serviceInfo.name);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // The empty url must behave like no url: LoginActivity opens, with no url extra.
        for (String url : new String[] {portal.url() + "/app/offer-42", ""}) {
            message.putExtra("from", "123456789012").putExtra("title", "New offer").putExtra("text", "Baker").putExtra("url", url);
            // startCommand calls onStartCommand, which hands the extras, minus "from", to
            // onMessageReceived.
            Robolectric.buildService(listener.asSubclass(Service.class), message).create().startCommand(0, 1);
            // get(0) is this pass's notification only because cancelAll ran at the end of the
            // previous pass.
            Notification notification = shadowOf(manager).getAllNotifications().get(0);
            assertEquals("New offer", shadowOf(notification).getContentTitle().toString());
            assertEquals("Baker", shadowOf(notification).getContentText().toString());
            // The PendingIntent starts its activity from the application, so the started intent is
            // read from app and not from an activity.
            notification.contentIntent.send();
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals((url.isEmpty() ? LoginActivity.class : MainActivity.class).getName(), opened.getComponent().getClassName());
            assertEquals(url.isEmpty() ? null : url, opened.getStringExtra("url"));
            manager.cancelAll();
        }
    }
}
