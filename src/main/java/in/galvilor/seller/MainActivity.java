package in.galvilor.seller;

import android.support.v7.app.ActionBarActivity;

/**
 * The screen that Splash opens once the device is registered and a network is available.
 */
public class MainActivity extends ActionBarActivity {
}
