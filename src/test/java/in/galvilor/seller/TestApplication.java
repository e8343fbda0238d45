/*
 * Gives the shadow TelephonyManager a fixed device ID before the app's own onCreate runs, so
 * startup code can read it.
 */
package in.galvilor.seller;

import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

/**
 * The app's Application on a host whose device has an IMEI, as a phone has.
 */
public class TestApplication extends Application {

    @Override
    public void onCreate() {
        shadowOf(getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        super.onCreate();
    }
}
