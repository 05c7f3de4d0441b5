/*
 * Runs a throwaway HTTP server for tests and drives the app's AsyncTasks to completion. gallery
 * builds a picture listing plus PNG bodies and hands them to serve, which replaces any running
 * server and points the gallery.server property at it. Only one server runs at a time, held in a
 * static field, so stop must run between tests to clear both the server and the property. settle
 * pairs with these by draining queued background work and then delivering its results on the main
 * looper.
 */
package com.bridaro.marta;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * The tests' own picture server on 127.0.0.1, with gallery.server pointed at it, and the way to
 * run the app's AsyncTasks to the end.
 */
final class TestServer {
    static final String SERVER = "https://pictures.example/gallery/";
    private static HttpServer server;

    private TestServer() {
    }

    /** Serves path → body; any other path answers 404. */
    static void serve(Map<String, byte[]> files) throws IOException {
        // Stopping first frees any earlier server, so calling serve repeatedly never leaks one.
        stop();
        // Port 0 lets the OS choose a free port, read back below once the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 sends headers with no body, which is how missing paths get their
            // empty 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        System.setProperty("gallery.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * Serves pictures.json listing the named pictures, each picture (not its icon), and
     * version.txt when version isn't null.
     */
    static Map<String, byte[]> gallery(String version, String... names) throws IOException {
        Map<String, byte[]> files = new HashMap<>();
        // Links and icons in the listing use SERVER rather than the local address; icon files are
        // never served, so requests for them get 404.
        files.put("/gallery/pictures.json", json(names).getBytes());
        for (String name : names) {
            files.put("/gallery/" + name + ".png", png());
        }
        if (version != null) {
            files.put("/gallery/version.txt", version.getBytes());
        }
        serve(files);
        return files;
    }

    static String json(String... names) {
        StringBuilder json = new StringBuilder("{\"pictures\":[");
        for (int i = 0; i < names.length; i++) {
            json.append(i == 0 ? "" : ",").append("{\"name\":\"").append(names[i])
                    .append("\",\"link\":\"").append(link(names[i]))
                    .append("\",\"icon\":\"").append(SERVER).append("icon-").append(names[i]).append(".png\"}");
        }
        return json.append("]}").toString();
    }

    static String link(String name) {
        return SERVER + name + ".png";
    }

    static byte[] png() throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", output);
        return output.toByteArray();
    }

    static void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        // The property is cleared even when no server was running.
        System.clearProperty("gallery.server");
    }

    /**
     * Waits for the serial executor that AsyncTask.execute() uses, then lets the main looper
     * deliver the results, until no new work appears.
     */
    static void settle() throws Exception {
        for (int i = 0; i < 4; i++) {
            // The serial executor runs tasks in order, so this marker finishes only after every
            // task queued ahead of it.
            FutureTask<Void> marker = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(marker);
            marker.get(30, TimeUnit.SECONDS);
            // Four rounds cover tasks whose results queue more tasks, up to that depth.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }
}
