/*
 * Reads the device ID from the telephony service when the process starts, initializes Parse,
 * stores that ID under "imei" on the current installation and saves the installation in the
 * background.
 */
package in.galvilor.seller;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.parse.Parse;
import com.parse.ParseInstallation;

public class Application extends android.app.Application {

    @Override
    public void onCreate() {
                super.onCreate();

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String IMEI_Number= telephonyManager.getDeviceId();

        Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
        ParseInstallation.getCurrentInstallation().put("imei", IMEI_Number);
        ParseInstallation.getCurrentInstallation().saveInBackground();

    }
}
