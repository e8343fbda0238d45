/*
 * Runs the launch screen, which either collects seller details once or forwards to MainActivity.
 * On first run the button checks mobile, pincode and landmark, puts them and the referral code on
 * the Parse installation, subscribes to a push channel, clears the flag and opens MainActivity
 * after 4000 ms. On later runs the form is hidden and a connectivity receiver is registered until
 * onDestroy. MainActivity then opens after 4000 ms if a network is already up, or after delay once
 * the receiver sees a new connection. The isConnected field, shared by onCreate and the receiver,
 * limits this to one start per change from disconnected to connected.
 */
package in.galvilor.seller;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.parse.ParseInstallation;
import com.parse.ParsePush;

public class Splash extends ActionBarActivity {

    /**
     * Private preferences file that holds the first-run flag.
     */
    public static final String PREFS_NAME = "MyPrefsFile";
    public static final String FIRST_RUN = "FirstRun";
    /**
     * Wait in milliseconds the receiver uses after a new connection; the waits in onCreate use a
     * literal 4000 instead.
     */
    private static final long delay = 2000L;

    private boolean mRecentlyBackPressed = false;
    private Handler mExitHandler = new Handler();
    private Runnable mExitRunnable = new Runnable() {

        @Override
        public void run() {
            mRecentlyBackPressed = false;
        }
    };

    Button mButton;
    EditText pincode;
    EditText landmark;
    EditText mobile;
    EditText referral_code;
    ProgressBar progress;
    SharedPreferences sharedPreferences = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bg);
        setTitle("Welcome to BOLx");
        mButton = (Button) findViewById(R.id.button1);
        progress = (ProgressBar) findViewById(R.id.progressBar);

        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // A missing key defaults to true, so a fresh install shows the form; the submit branch
        // writes false under the same key, so later launches take the else branch.
        if (sharedPreferences.getBoolean("FIRST_RUN", true)) {

            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The inputs are looked up on each click, so these fields stay null until the
                    // first click.
                    pincode = (EditText) findViewById(R.id.editText1);
                    landmark = (EditText) findViewById(R.id.editText2);
                    mobile = (EditText) findViewById(R.id.editText3);
                    referral_code = (EditText) findViewById(R.id.editText4);


                    // Checks run in order mobile, pincode, landmark, and only the first failing
                    // one shows a toast; each looks at length alone, so e.g. any 10 characters
                    // pass as a mobile number.
                    if (mobile.getText().length() != 10) {
                        Toast.makeText(Splash.this, "Please enter valid mobile number.", Toast.LENGTH_LONG).show();
                    } else if (pincode.getText().length() != 6) {
                        Toast.makeText(Splash.this, "Please enter valid pincode.", Toast.LENGTH_LONG).show();
                    } else if (landmark.getText().length() < 3) {
                        Toast.makeText(Splash.this, "Please enter valid landmark.", Toast.LENGTH_LONG).show();
                    } else if (pincode.getText().length() == 6 && mobile.getText().length() == 10 && landmark.getText().length() >= 3 ) {
                        ParseInstallation.getCurrentInstallation().put("pincode", pincode.getText().toString());
                        ParseInstallation.getCurrentInstallation().put("mobile", mobile.getText().toString());
                        ParseInstallation.getCurrentInstallation().put("landmark", landmark.getText().toString());
                        // The referral code is not checked and is stored even when empty.
                        ParseInstallation.getCurrentInstallation().put("referral_code", referral_code.getText().toString());
                        // The subscription runs asynchronously, and its result is neither awaited
                        // nor checked here.
                        ParsePush.subscribeInBackground("QUICKBOOK");
                        // commit() writes synchronously on the UI thread; once this runs, later
                        // launches skip the form.
                        sharedPreferences.edit().putBoolean("FIRST_RUN", false).commit();

                        Toast.makeText(Splash.this, "Thanks.. You Can Reffer Your Friend & Earn 10 Rs in Wallet.", Toast.LENGTH_LONG).show();

                        // MainActivity opens 4000 ms later unless Back has finished Splash by then.
                        // Opening it does not finish Splash, so Splash stays in the back stack.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // This method will be executed once the timer is over
                                if (!isFinishing()) startActivity(new Intent(Splash.this, MainActivity.class));
                            }
                        }, 4000);
                    } else {
                        Toast.makeText(Splash.this, "Unknown Error - 37037.", Toast.LENGTH_LONG).show();
                    }
                }
            });

        } else {
            // Returning user: the button and all four inputs are hidden, leaving only the progress
            // bar.
            findViewById(R.id.button1).setVisibility(View.GONE);
            findViewById(R.id.editText1).setVisibility(View.GONE);
            findViewById(R.id.editText2).setVisibility(View.GONE);
            findViewById(R.id.editText3).setVisibility(View.GONE);
            findViewById(R.id.editText4).setVisibility(View.GONE);
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);


            // Registered only in this branch, so on first run receiver stays null and onDestroy
            // skips unregistering; CONNECTIVITY_ACTION is sticky, so onReceive fires soon after
            // registration.
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            receiver = new NetworkChangeReceiver();
            registerReceiver(receiver, filter);

            ConnectivityManager conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = conMgr.getActiveNetworkInfo();
            // Both an active network and the background-data setting are needed; e.g. with a
            // network up but background data off, the toast shows, then the receiver's first
            // notification finds a CONNECTED network with isConnected false and opens MainActivity
            // after delay.
            boolean backData = conMgr.getBackgroundDataSetting();
            if (info != null && backData){
                // Already connected: the receiver's first notification is no new connection.
                isConnected = true;

                // Create a new Handler
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // This method will be executed once the timer is over
                        if (!isFinishing()) startActivity(new Intent(Splash.this, MainActivity.class));
                    }
                }, 4000);
            }
            else {
                Toast.makeText(Splash.this, "No internet connection..", Toast.LENGTH_LONG).show();
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the null check covers first run and nulling the field stops a second
        // call.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back only shows a confirm dialog, and "No" just dismisses it.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Exit")
                .setMessage("Are you sure?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Go to the home screen instead of killing the process
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        // The home screen starts as its own task; finish() then closes Splash, and
                        // the isFinishing() checks stop any delayed start of MainActivity still
                        // pending.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }

                })
                .setNegativeButton("No", null).show();

    }
    /**
     * Non-null only between registration in the returning-user branch and onDestroy.
     */
    private NetworkChangeReceiver receiver;
    /**
     * Holds the last state seen by onCreate or the receiver, so MainActivity opens once per change
     * from disconnected to connected.
     */
    private boolean isConnected = false;

    private static final String LOG_TAG = "CheckNetworkStatus";

    /**
     * A non-static inner class, so it can read and write the activity's isConnected and call
     * isFinishing and startActivity.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            Log.v(LOG_TAG, "Receieved notification about network status");
            // The boolean result is ignored; the call matters only for how it changes isConnected
            // and for the delayed start.
            isNetworkAvailable(context);

        }

        private boolean isNetworkAvailable(Context context) {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                // Scans every network and stops at the first one in CONNECTED state, e.g. Wi-Fi
                // connected while mobile data is down counts as connected.
                NetworkInfo[] info = connectivity.getAllNetworkInfo();
                if (info != null) {
                    for (int i = 0; i < info.length; i++) {
                        if (info[i].getState() == NetworkInfo.State.CONNECTED) {

                            // Starts MainActivity only on a change from false to true, so repeated
                            // CONNECTED broadcasts while still connected do nothing.
                            if (!isConnected) {

                                isConnected = true;
                                // onReceive runs on the main thread here, so this Handler posts
                                // the start back to the UI thread.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // This method will be executed once the timer is over
                                        if (!isFinishing()) startActivity(new Intent(Splash.this, MainActivity.class));
                                    }
                                }, delay);
                            }

                            return true;
                        }
                    }
                }
            }

            // No connected network, or no manager or array: resetting means the next connection
            // opens MainActivity again, e.g. connected, lost, then reconnected gives two starts
            // while Splash is still alive.
            isConnected = false;
            return false;
        }
    }

}
