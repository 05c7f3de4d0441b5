/*
 * Fetches text and pictures over HTTP on the calling thread. getNetworkJson and getBitmapFromURL
 * both go through open, which may point the address at another server and sets 10-second connect
 * and read timeouts. Each method turns any failure into an empty result instead of throwing, so
 * callers check for "" or null. Android forbids network calls on the main thread, so callers must
 * run these in the background.
 */
package com.bridaro.marta;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads from the picture server. When the system property gallery.server is set, addresses
 * on https://pictures.example are sent to that server instead.
 */
public class NetworkUtils {
    private static final String SERVER = "https://pictures.example";

    /**
     * The response body as text, or "" when it can't be had.
     */
    public static String getNetworkJson(String url) {
        try {
            InputStream stream = open(url);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // Copies the body in 8 KB blocks until read returns -1 at the end of the stream. The
            // text is decoded as UTF-8 only once it is whole, so a multi-byte character split
            // across two blocks stays intact.
            while ((count = stream.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            stream.close();
            return output.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The decoded picture, or null when it can't be had.
     */
    public static Bitmap getBitmapFromURL(Context context, String url) {
        try {
            InputStream stream = open(url);
            // decodeStream returns null for bytes that are not a picture, so null covers both a
            // failed download and unreadable data.
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static InputStream open(String url) throws Exception {
        String server = System.getProperty("gallery.server");
        if (server != null && url.startsWith(SERVER)) {
            url = server + url.substring(SERVER.length());
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // an error status throws here, so it reads as "no answer"
        return connection.getInputStream();
    }
}
