/*
 * Tests the plug-in's Twitter and Instagram shares on a Robolectric activity, against a local HTTP
 * server that serves a 3 by 2 PNG with two known pixels. Each test calls the ZallavioSocial
 * singleton, then checks which intents the activity started and which messages the UnityPlayer
 * stub logged. The Instagram URL tests also check the cached file and the error log. setUp clears
 * FileProvider's cache, turns on the file URI check, builds the activity and the image, and starts
 * the server. tearDown stops the server; some tests stop it early to make the download fail.
 */
package com.zallavio.qiiwisocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ZallavioSocialTest {

    /**
     * Both colours are fully opaque ARGB values, so a decoded pixel equals them only if its alpha
     * is kept as well.
     */
    private static final int RED = 0xFFFF0000;
    private static final int BLUE = 0xFF0000FF;

    private Activity activity;
    private HttpServer server;
    private String imageUrl;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps each authority's roots in a static map, which would outlive this test's data folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so access must be forced before its static value is read with
        // get(null).
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // As on a device, where Android refuses a file:// URI that leaves an app targeting API 24 or above.
        StrictMode.enableDeathOnFileUriExposure();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Width and height differ, so swapped dimensions would fail the checks. Only pixels (0,0)
        // and (2,1) are set; the rest stay transparent zero.
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, RED);
        image.setRGB(2, 1, BLUE);
        // The PNG is encoded once, and every request gets the same bytes.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Port 0 lets the system pick a free port, which is read back below to build imageUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/image.png", exchange -> {
            // Sending the exact length before the body makes this a fixed-length response.
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        imageUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/image.png";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        // Only the stub host's tag is read, so the plug-in's own lines under other tags, such as
        // the Unity error log, are left out.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static List<String> unity(String message) {
        // For example, unity("TWITTER;1") gives [ZallavioSocial.NativeCallback(TWITTER;1)], which
        // matches the stub's gameObject.method(message) format. Because this is a one-element
        // list, each test demands exactly one message.
        return List.of("ZallavioSocial.NativeCallback(" + message + ")");
    }

    /** Installs an app whose activity takes the filter's intents. */
    private void install(String packageName, IntentFilter filter) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        // Without the default category, an implicit startActivity would not match this filter once
        // activity checking is on.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private Intent shareInsideChooser() {
        // Takes the oldest recorded start and requires it to be a chooser that wraps an image send
        // to Instagram with read permission granted on the stream URI.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertEquals("com.instagram.android", share.getPackage());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return share;
    }

    /** Shares from a URL as the game does, then lets the download thread end and the UI thread run what it posts. */
    private void shareInstagramFromUrl() throws InterruptedException {
        // A thread snapshot, as in UnityExample, so that only the download threads are joined.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        ZallavioSocial.getInstance().ShareInstagram(activity, activity.getCacheDir().getPath(), imageUrl, "hello", 1);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                // Waits at most 10 seconds for each new thread.
                thread.join(10000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shareTwitterSendsTheMessageToTheApp() {
        ZallavioSocial.getInstance().ShareTwitter(activity, "hello");

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("com.twitter.android", share.getPackage());
        assertEquals("hello", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(unity("TWITTER;1"), unityMessages());
    }

    @Test
    public void shareTwitterFallsBackToTheWebPageWhenTheAppIsMissing() throws Exception {
        // With checking on, a start that no installed activity handles fails as it would on a
        // device. Installing only a browser for https leaves the Twitter app missing.
        shadowOf(activity.getApplication()).checkActivities(true);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        install("com.browser", web);

        ZallavioSocial.getInstance().ShareTwitter(activity, "hello");

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://mobile.twitter.com/compose/tweet"), view.getData());
        assertEquals("hello", view.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(unity("TWITTER;1"), unityMessages());
    }

    @Test
    public void shareInstagramOfALocalFileSharesItThroughTheProvider() throws Exception {
        install("com.instagram.android", new IntentFilter(Intent.ACTION_SEND, "image/*"));
        // The file is never created; the test only needs its path mapped through the provider.
        File image = new File(activity.getFilesDir(), "photo.png");

        ZallavioSocial.getInstance().ShareInstagram(activity, activity.getCacheDir().getPath(), image.getPath(), "hello", 0);

        // The expected URI puts the file's canonical absolute path after a "root" segment of the
        // provider's authority.
        assertEquals(Uri.parse("content://com.zallavio.qiiwisocial.provider/root" + image.getCanonicalPath()),
                shareInsideChooser().getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(unity("INSTAGRAM;1"), unityMessages());
    }

    @Test
    public void shareInstagramFromAUrlSharesTheCachedPngThroughTheProvider() throws Exception {
        // Fills the cache file with bytes that are not an image first, so the pixel checks below
        // prove the download replaced it.
        File cached = new File(activity.getCacheDir(), "zallavio_social_share.png");
        try (OutputStream earlier = new FileOutputStream(cached)) {
            earlier.write("an earlier share".getBytes());
        }

        shareInstagramFromUrl();

        // The cached file must decode to the served image: 3 by 2, red at (0,0) and blue at (2,1).
        Bitmap bitmap = BitmapFactory.decodeFile(cached.getPath());
        assertEquals(3, bitmap.getWidth());
        assertEquals(2, bitmap.getHeight());
        assertEquals(RED, bitmap.getPixel(0, 0));
        assertEquals(BLUE, bitmap.getPixel(2, 1));
        Uri stream = shareInsideChooser().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.zallavio.qiiwisocial.provider", stream.getAuthority());
        assertEquals(unity("INSTAGRAM;1"), unityMessages());
    }

    @Test
    public void shareInstagramFromAUrlThatFailsLogsAndSharesNothing() throws Exception {
        // With the server stopped, the download cannot connect.
        server.stop(0);

        shareInstagramFromUrl();

        assertNull(shadowOf(activity).getNextStartedActivity());
        // A failed share starts nothing and sends Unity nothing; the only trace is an error under
        // the tag Unity.
        assertTrue(unityMessages().isEmpty());
        ShadowLog.LogItem error = ShadowLog.getLogsForTag("Unity").get(0);
        assertEquals(Log.ERROR, error.type);
        assertTrue(error.msg.startsWith("ShareInstagram: ERROR: "));
    }

    @Test
    public void getBitmapFromURLDecodesTheImageOrGivesNull() {
        Bitmap bitmap = ZallavioSocial.getInstance().getBitmapFromURL(imageUrl);
        assertEquals(3, bitmap.getWidth());
        assertEquals(2, bitmap.getHeight());

        server.stop(0);
        // The same URL now fails to connect, and the method gives null instead of throwing.
        assertNull(ZallavioSocial.getInstance().getBitmapFromURL(imageUrl));
    }

    @Test
    public void getUriFromFileGivesTheProvidersContentUri() {
        File file = new File(activity.getCacheDir(), "shot.png");

        Uri uri = ZallavioSocial.getUriFromFile(file, activity);

        // A file in the cache folder maps to a "cache" segment, while the files-folder test above
        // goes through "root".
        assertEquals(Uri.parse("content://com.zallavio.qiiwisocial.provider/cache/shot.png"), uri);
    }
}
