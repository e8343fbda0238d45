/*
 * Drives the Splash activity under Robolectric and checks its views, its toasts, the FIRST_RUN
 * preference it keeps, the activities it starts and the installation record it saves to a Parse
 * Server. Time moves only when the tests idle the main looper, so assertOpensMainActivityAfter can
 * pin the delayed start of MainActivity to the exact millisecond. Server-side effects are read
 * back by polling in installationWith, which idles the looper between reads. Tests for a later run
 * write FIRST_RUN as false before creating Splash, since an unset value reads as a first run.
 */
package in.galvilor.seller;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.parse.ParseInstallation;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    private final Application app = (Application) RuntimeEnvironment.getApplication();
    /**
     * This is the same preference file Splash uses; the reads below default to true, so a missing
     * FIRST_RUN counts as a first run.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(Splash.PREFS_NAME, Context.MODE_PRIVATE);

    @Test
    public void startsAndRegistersTheInstallation() throws Exception {
        // setupActivity runs create through resume, and with no FIRST_RUN stored the form is
        // shown.
        Splash splash = Robolectric.setupActivity(Splash.class);

        assertEquals("Welcome to BOLx", splash.getTitle());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.editText1).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.button1).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.progressBar).getVisibility());
        // Waits for deviceType, because the server may receive the installation after onCreate
        // returns.
        JSONObject installation = installationWith("deviceType");
        assertEquals("android", installation.getString("deviceType"));
        assertEquals(app.getSystemService(TelephonyManager.class).getDeviceId(), installation.getString("imei"));
    }

    @Test
    public void formWithValidInputSubscribesAndOpensMainActivity() throws Exception {
        Splash splash = Robolectric.setupActivity(Splash.class);
        // These values pass every check, unlike the changed fields in formChecksEachFieldInTurn.
        submit(splash, "560001", "MG Road", "9876543210", "FRIEND1");

        assertEquals("Thanks.. You Can Reffer Your Friend & Earn 10 Rs in Wallet.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("FIRST_RUN", true));
        // After a successful submit the start is delayed 4000 ms, not the 2000 ms of a start
        // caused by a connection.
        assertOpensMainActivityAfter(splash, 4000);
        // Waits on channels so that the record read back holds the subscription along with the
        // form fields.
        JSONObject installation = installationWith("channels");
        assertEquals("560001", installation.getString("pincode"));
        assertEquals("9876543210", installation.getString("mobile"));
        assertEquals("MG Road", installation.getString("landmark"));
        assertEquals("FRIEND1", installation.getString("referral_code"));
        assertEquals(app.getSystemService(TelephonyManager.class).getDeviceId(), installation.getString("imei"));
        // The toString comparison requires an array holding QUICKBOOK and nothing else.
        assertEquals("[\"QUICKBOOK\"]", installation.getJSONArray("channels").toString());
    }

    @Test
    public void formChecksEachFieldInTurn() {
        // A controller is kept so that the activity can be destroyed at the end.
        ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).setup();
        Splash splash = controller.get();
        // Each submit makes one field invalid while the others stay valid, and the toast names the
        // field that was rejected.
        submit(splash, "560001", "MG Road", "98765", "");
        assertEquals("Please enter valid mobile number.", ShadowToast.getTextOfLatestToast());
        submit(splash, "5600", "MG Road", "9876543210", "");
        assertEquals("Please enter valid pincode.", ShadowToast.getTextOfLatestToast());
        submit(splash, "560001", "MG", "9876543210", "");
        assertEquals("Please enter valid landmark.", ShadowToast.getTextOfLatestToast());

        // Ten idle seconds cover both the 2000 and 4000 ms delays, so no rejected submit may have
        // queued a start.
        assertOpensNothing(splash);
        // A rejected form leaves FIRST_RUN unset, so the next launch shows the form again.
        assertTrue(prefs.getBoolean("FIRST_RUN", true));
        controller.destroy();
    }

    @Test
    public void laterRunWithNetworkHidesTheFormAndOpensMainActivity() {
        // commit writes synchronously, so the value is in place before onCreate reads it.
        prefs.edit().putBoolean("FIRST_RUN", false).commit();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setBackgroundDataSetting(true);
        // Only create runs here, so whatever follows comes from onCreate and the broadcast.
        Splash splash = Robolectric.buildActivity(Splash.class).create().get();
        // A device hands a new receiver the current connectivity state once onCreate returns.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        for (int id : new int[] {R.id.editText1, R.id.editText2, R.id.editText3, R.id.editText4, R.id.button1}) {
            assertEquals(View.GONE, splash.findViewById(id).getVisibility());
        }
        // On a later run the progress bar is the only one of these views still shown.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.progressBar).getVisibility());
        assertOpensMainActivityAfter(splash, 4000);
        // Nothing more starts within ten seconds, so the single broadcast scheduled only one
        // start.
        assertOpensNothing(splash);
    }

    @Test
    public void laterRunWithoutNetworkWaitsForEachConnection() {
        prefs.edit().putBoolean("FIRST_RUN", false).commit();
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // A null active network means the device has no connection at create.
        connectivity.setActiveNetworkInfo(null);
        ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).create();
        Splash splash = controller.get();

        // The toast appears with no broadcast sent, so onCreate itself reports the missing
        // network.
        assertEquals("No internet connection..", ShadowToast.getTextOfLatestToast());
        assertOpensNothing(splash);

        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivity.setActiveNetworkInfo(wifi);
        app.sendBroadcast(change);
        // The first connection starts MainActivity after 2000 ms.
        assertOpensMainActivityAfter(splash, 2000);
        app.sendBroadcast(change);
        // A second connected broadcast without a disconnection between them starts nothing.
        assertOpensNothing(splash);

        connectivity.setActiveNetworkInfo(null);
        app.sendBroadcast(change);
        // Lets the disconnection broadcast be handled before the network returns, which makes the
        // next connection count again.
        shadowOf(getMainLooper()).idle();
        connectivity.setActiveNetworkInfo(wifi);
        app.sendBroadcast(change);
        assertOpensMainActivityAfter(splash, 2000);

        // The connectivity receiver stays registered while the activity lives, and destroy removes
        // it.
        assertTrue(shadowOf(app).hasReceiverForIntent(change));
        controller.destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(change));
    }

    @Test
    public void backAsksBeforeGoingHome() {
        Splash splash = Robolectric.setupActivity(Splash.class);

        splash.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit", shadowOf(dialog).getTitle());
        assertEquals("Are you sure?", shadowOf(dialog).getMessage());
        // The negative button only dismisses the dialog; idle runs the queued click handling.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(splash.isFinishing());

        splash.onBackPressed();
        // The positive button sends the user to the home screen and finishes Splash.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // Comparing the whole flag set checks that NEW_TASK is the only flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());
        assertTrue(splash.isFinishing());
    }

    /**
     * editText1 to editText4 take the pincode, landmark, mobile and referral code, and the button
     * is clicked as a user would.
     */
    private static void submit(Splash splash, String pincode, String landmark, String mobile, String referralCode) {
        ((EditText) splash.findViewById(R.id.editText1)).setText(pincode);
        ((EditText) splash.findViewById(R.id.editText2)).setText(landmark);
        ((EditText) splash.findViewById(R.id.editText3)).setText(mobile);
        ((EditText) splash.findViewById(R.id.editText4)).setText(referralCode);
        splash.findViewById(R.id.button1).performClick();
    }

    private static void assertOpensNothing(Splash splash) {
        // Idling ten seconds runs every task delayed up to that point before checking that nothing
        // was started.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    private static void assertOpensMainActivityAfter(Splash splash, long millis) {
        // Idling one millisecond short of the delay and then one more checks the exact delay: with
        // 4000, nothing has started at 3999 ms and MainActivity has started by 4000 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis - 1));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /** This device's installation as the Parse Server holds it, read with the master key once it has the key. */
    private static JSONObject installationWith(String key) throws Exception {
        // Filters on this device's installationId so that only its record comes back.
        String where = "{\"installationId\":\"" + ParseInstallation.getCurrentInstallation().getInstallationId() + "\"}";
        URL url = new URL("http://127.0.0.1:1337/parse/classes/_Installation?where=" + URLEncoder.encode(where, "UTF-8"));
        // Polls up to 300 times with 100 ms sleeps, about 30 seconds, before failing.
        for (int i = 0; i < 300; i++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
            connection.setRequestProperty("X-Parse-Master-Key", "seller-master-key");
            // optJSONObject(0) gives null when results is empty, so an installation that is not
            // saved yet is retried instead of throwing.
            JSONObject installation = new JSONObject(new String(connection.getInputStream().readAllBytes(), "UTF-8"))
                    .getJSONArray("results").optJSONObject(0);
            if (installation != null && installation.has(key)) {
                return installation;
            }
            // Runs work posted to the main looper between polls, since no time passes there
            // otherwise.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(100);
        }
        throw new AssertionError("the server holds no installation with " + key);
    }
}
