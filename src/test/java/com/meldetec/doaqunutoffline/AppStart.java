/*
 * Launches the launcher activity Audio160666 under Robolectric and reports what its screen shows:
 * the window title and application class, the now-playing title with current and total time, each
 * laid-out list row, and the visible transport buttons. It then renders the whole window to a
 * 480x800 PNG. Host is built before the activity, so the inline AsyncTask executor, the
 * fixed-length media player and the AudioService binding are already in place when setup runs.
 * Calling host.run() afterwards drains the services the screen started and the main looper, so the
 * labels are read after those services have answered.
 */
package com.meldetec.doaqunutoffline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: launches the manifest's launcher activity under Robolectric, with the Host
 * playing the device's part, prints what the screen shows and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        Audio160666 screen = Robolectric.buildActivity(Audio160666.class).setup().get();
        // Lets started services and queued main-thread work finish before any label is read, so
        // the printed values include their results.
        host.run();

        System.out.println("== " + screen.getTitle() + " (" + screen.getApplication().getClass().getSimpleName() + ")");
        System.out.println("Now playing: " + text(screen, R.id.track_title) + "  " + text(screen, R.id.time_current)
                + " / " + text(screen, R.id.time_total));
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A RecyclerView has only its laid-out rows as children, so this prints the rows on screen
        // rather than every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + (i + 1) + ". " + ((TextView) row.findViewById(R.id.item_title)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.item_description)).getText());
        }
        StringBuilder controls = new StringBuilder("Controls:");
        int[] ids = {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat};
        for (int id : ids) {
            View button = screen.findViewById(id);
            // Buttons that are not VISIBLE leave no entry; each shown one appears as its content
            // description in brackets.
            if (button.getVisibility() == View.VISIBLE) {
                controls.append(" [").append(button.getContentDescription()).append(']');
            }
        }
        System.out.println(controls);

        View root = screen.getWindow().getDecorView();
        // Measures and lays out the decor view at a fixed 480x800, so the drawing does not depend
        // on the test display's size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the file ends up in target only when
        // the test runs from the module folder.
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static CharSequence text(Audio160666 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText();
    }
}
