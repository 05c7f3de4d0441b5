/*
 * Runs the app under Robolectric against a real local HTTP server. start picks a free port, starts
 * Python serving stubs/, waits until it accepts connections and points NetworkUtils at it through
 * the gallery.server property. It then launches, inspects and draws the launcher activity. The
 * Python process is destroyed in finally whatever happens, so a failed launch leaves no server
 * running.
 */
package com.bridaro.marta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test: serves stubs/ with Python's http.server on 127.0.0.1, launches the
 * manifest's launcher activity as Android does, runs its background tasks to the end, prints
 * what the screen shows and saves it to target/screen.png. Run it with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed right away so that
        // Python can bind the same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process server = new ProcessBuilder("python3", "-m", "http.server", String.valueOf(port),
                "--bind", "127.0.0.1", "--directory", "stubs").inheritIO().start();
        try {
            waitForPort(port);
            // This must be set before the activity starts, because open reads the property on
            // every request.
            System.setProperty("gallery.server", "http://127.0.0.1:" + port);

            Context context = RuntimeEnvironment.getApplication();
            // The launcher class is read from the manifest's launch intent rather than named here,
            // so changing the launcher needs no edit in this class.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            TestServer.settle();

            System.out.println("Screen: " + launcher.getSimpleName());
            System.out.println("Toolbar title: "
                    + ((TextView) activity.findViewById(R.id.my_toolbar_title)).getText());
            ListView rows = activity.findViewById(R.id.lv_items);
            // getChildCount covers only the rows laid out on the 360x640 dp screen, so a longer
            // list prints just its visible rows.
            for (int i = 0; i < rows.getChildCount(); i++) {
                System.out.println("Row " + (i + 1) + ": "
                        + ((TextView) rows.getChildAt(i).findViewById(R.id.tv_name)).getText());
            }
            if (ShadowToast.shownToastCount() > 0) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }

            // Drawing the decor view with NATIVE graphics mode renders real pixels into the
            // bitmap; its size comes from the layout that setup performed.
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File file = new File("target/screen.png");
            try (FileOutputStream output = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } finally {
            server.destroy();
        }
    }

    private static void waitForPort(int port) throws Exception {
        // Polls up to 100 times with 100 ms between tries, about ten seconds in all, and returns
        // on the first connection that succeeds.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the stand-in server did not start");
    }
}
