/*
 * Shares text or images from a Unity game to the Twitter and Instagram Android apps and reports
 * each attempt back to Unity. Callers take the shared instance from getInstance and call
 * ShareTwitter or ShareInstagram with the current Activity. An Instagram share either downloads an
 * image on a background thread and saves it as a PNG in the cache directory, or uses a local file
 * as given. Both paths then turn the file into a FileProvider content URI, and doShareInstagramUri
 * opens a chooser with it.
 */
package com.zallavio.qiiwisocial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class ZallavioSocial {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ZallavioSocial instance;

    public static ZallavioSocial getInstance() {
        if (instance == null) {
            instance = new ZallavioSocial();
        }
        return instance;
    }

    public void ShareTwitter(final Activity currentActivity, final String shareMessage) {
        try {
            // Targets the Twitter app by package name; when no activity matches, startActivity
            // throws and the catch opens the web compose page instead.
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
            share.setPackage("com.twitter.android");
            currentActivity.startActivity(share);

            // Reports success once an activity has been started, not once a post is made.
            sendResults("TWITTER", "1");
        } catch (Exception error) {
            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://mobile.twitter.com/compose/tweet"));
            currentActivity.startActivity(intent);

            sendResults("TWITTER", "1");
        }
    }

    public void ShareInstagram(final Activity currentActivity, final String cachePath, final String imagePath, final String shareMessage, int saveOnCache) {
        try {
            // SaveImageOnCache = 1
            if (saveOnCache == 1) {
                // Download and file write run on a separate thread because Android refuses network
                // access on the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The file name never changes, so each new share replaces the cached image
                        // from the previous one.
                        File oldFile = new File(cachePath, "zallavio_social_share.png");
                        oldFile.delete();

                        final File mVisibleFile = new File(cachePath, "zallavio_social_share.png");
                        OutputStream fos;

                        try {
                            fos = new FileOutputStream(mVisibleFile);
                            try {
                                // getBitmapFromURL returns null on I/O failure; compress on a null
                                // bitmap then throws, and the catch below logs it without sharing
                                // anything.
                                Bitmap bitmap = getBitmapFromURL(imagePath);
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            } finally {
                                // Closing in finally keeps the stream from staying open when the
                                // download or compression fails.
                                fos.close();
                            }

                            final Uri photoURI = getUriFromFile(mVisibleFile, currentActivity);

                            // The share intent is started back on the UI thread.
                            currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    doShareInstagramUri(currentActivity, photoURI, shareMessage);
                                }
                            });
                        } catch (Exception ex) {
                            Log.e("Unity", "ShareInstagram: ERROR: " + ex.getMessage());
                        }
                    }
                }).start();
            } else {
                File file =  new File(imagePath);
                // Goes through the FileProvider like the cached copy, since Android 7 and above
                // refuse a plain file URI that leaves the app.
                Uri uriFile = getUriFromFile(file, currentActivity);
                doShareInstagramUri(currentActivity, uriFile, shareMessage);
            }
        } catch (Exception error) {
            Log.e("Unity", "ShareInstagram: ERROR: " + error.getMessage());
        }
    }

    private void doShareInstagramUri(Activity currentActivity, Uri uri, String shareMessage) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setPackage("com.instagram.android");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Grants read access to every package that can handle the intent, in addition to the flag
        // set on the intent, so the receiving app can open the content URI.
        List<ResolveInfo> resInfoList = currentActivity.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            currentActivity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        currentActivity.startActivity(Intent.createChooser(shareIntent, "Share to"));
        // Sends "INSTAGRAM;1" once the chooser is shown, whatever the user picks after that.
        sendResults("INSTAGRAM", "1");
    }

    private void sendResults(String type, String result) {
        // For type TWITTER and result 1 this sends "TWITTER;1" to the NativeCallback method of the
        // Unity object named ZallavioSocial.
        UnityPlayer.UnitySendMessage("ZallavioSocial", "NativeCallback", type + ";" + result);
    }

    /**
     * Returns null on I/O failure.
     */
    public Bitmap getBitmapFromURL(String src) {
        try {
            // A malformed src throws MalformedURLException, which is an IOException, so this case
            // also returns null.
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream returns null when the data is not a decodable image.
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                input.close();
                return myBitmap;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    public static Uri getUriFromFile(File file, Context context) {
        // The authority is the package name plus ".provider" and must match a declared
        // FileProvider, and the file must lie in a directory that provider shares, or
        // getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        // Gives the app's own package both read and write access to the URI.
        context.grantUriPermission(context.getPackageName(), uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return uri;
    }
}
