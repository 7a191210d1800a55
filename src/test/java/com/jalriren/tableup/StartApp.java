/*
 * Starts the stub backend, launches MainActivity under Robolectric and idles the main looper so
 * posted work runs. It then lays the window out at a fixed 1080×1920 size. Finally it prints every
 * visible non-empty text and draws the window into a PNG file.
 */
package com.jalriren.tableup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import stubserver.BackendServer;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The start command (README): the backend replacement up, MainActivity launched under Robolectric,
 * the texts of the first screen printed and a screenshot written to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Started first so the activity's requests have something to answer them.
        BackendServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks the activity posted during setup before anything is measured.
        shadowOf(getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // Exact specs force the window to 1080×1920, the same size as the bitmap, so the drawing
        // fills it.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        System.out.println("== " + activity.getTitle() + " ==");
        printTexts(screen);

        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        // Only draws real pixels because the class runs in NATIVE graphics mode.
        screen.draw(new Canvas(bitmap));
        // A relative path, so it lands under the working directory, and FileOutputStream throws if
        // the target directory does not exist.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth-first and prints texts in child order.
     */
    private static void printTexts(View view) {
        // A hidden group is skipped with all its children, even ones that are themselves VISIBLE.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
