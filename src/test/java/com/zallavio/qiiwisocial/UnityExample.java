/*
 * Runs the plug-in once on a Robolectric activity, sharing to Instagram when the share property is
 * "instagram" and to Twitter for any other or missing value. With noTwitterApp set, it turns on
 * activity checking and installs only a browser that takes https views, so a Twitter share finds
 * no app to handle it. The Instagram share may finish on another thread, so the run waits for any
 * thread started during the call, then drains the main looper. Only then does it print every
 * recorded start, descending into any intent that a chooser wraps.
 */
package com.zallavio.qiiwisocial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.StrictMode;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the Unity game's part: calls the plug-in with the values given as -D properties (share, message,
 * image, saveOnCache, noTwitterApp), then prints each activity start that it asked for. What Unity receives shows in
 * the log. It asserts nothing; the README tells how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void run() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Sends Log output to standard output, including the stub host's UnityPlayer lines.
        ShadowLog.stream = System.out;
        // As on a device, where Android refuses a file:// URI that leaves an app targeting API 24 or above.
        StrictMode.enableDeathOnFileUriExposure();
        if (Boolean.getBoolean("noTwitterApp")) {
            // Starts only what an installed activity takes: here a browser, and no Twitter app.
            shadowOf(activity.getApplication()).checkActivities(true);
            ComponentName browser = new ComponentName("com.browser", "com.browser.Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("https");
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        }
        // An unset message becomes an empty string.
        String message = System.getProperty("message", "");
        // A snapshot of the live threads, so that the loop below joins only threads started by the
        // share.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        if ("instagram".equals(System.getProperty("share"))) {
            // saveOnCache defaults to 0; a value that is not an integer makes parseInt throw
            // before the share is called.
            ZallavioSocial.getInstance().ShareInstagram(activity, activity.getCacheDir().getPath(),
                    System.getProperty("image"), message, Integer.parseInt(System.getProperty("saveOnCache", "0")));
        } else {
            ZallavioSocial.getInstance().ShareTwitter(activity, message);
        }
        // Lets a background share end, then the UI thread run what it posted.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                // Waits at most 30 seconds for each new thread; anything that thread posts after
                // the wait times out can be missed by the idle below.
                thread.join(30000);
            }
        }
        // Runs what was posted to the main looper before the recorded starts are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Each getNextStartedActivity call removes one recorded start, so the loop ends at null
        // once all of them have been printed.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            print("started:", started);
        }
    }

    private static void print(String label, Intent intent) {
        System.out.println(label + " action=" + intent.getAction() + " package=" + intent.getPackage()
                + " type=" + intent.getType() + " text=" + intent.getStringExtra(Intent.EXTRA_TEXT)
                + " stream=" + intent.getParcelableExtra(Intent.EXTRA_STREAM) + " data=" + intent.getData());
        // A chooser carries its target under EXTRA_INTENT; other intents give null here, which
        // ends the recursion.
        Intent inside = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (inside != null) {
            print("  in the chooser:", inside);
        }
    }
}
