package com.welvilor.orgdangdut2018;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The start: opens each of the three launcher screens as Android would, with the station of
 * stubs/ running, prints what each shows and saves a screenshot of each as target/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartExample {

    @Test
    public void start() throws Exception {
        // Must come before any screen loads, because the track data points at port 8800.
        ServiceHost.startStation();
        for (Class<? extends Activity> screen : Arrays.asList(Audio209376.class, Audio209381.class, Audio209384.class)) {
            // One host per screen gives it fresh service instances and startIds.
            ServiceHost host = new ServiceHost();
            // setup() runs create through resume and makes the window visible, so the binders
            // registered by the host are needed by this point.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            // Delivers the intents the screen started, so the title printed below reflects the
            // service's state.
            host.settle();
            Activity activity = controller.get();
            RecyclerView rows = activity.findViewById(R.id.recycler);
            System.out.println(screen.getSimpleName() + ": " + activity.getTitle());
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                // An activated row, the current track, is marked with "> ".
                System.out.println((row.isActivated() ? "  > " : "    ")
                        + ((TextView) row.findViewById(android.R.id.text1)).getText() + " - "
                        + ((TextView) row.findViewById(android.R.id.text2)).getText());
            }
            System.out.println("  now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
            View window = activity.getWindow().getDecorView();
            // The decor view's size comes from the w360dp-h640dp qualifier.
            Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(screenshot));
            try (FileOutputStream out = new FileOutputStream("target/" + screen.getSimpleName() + ".png")) {
                // PNG is lossless, so Android ignores the quality value of 100.
                screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Checked after the screenshot, so an empty list still leaves an image to look at.
            assertTrue(rows.getChildCount() > 0);
            // Tears the activity down before the next screen, while the services stay in the
            // discarded host.
            controller.pause().stop().destroy();
        }
    }
}
