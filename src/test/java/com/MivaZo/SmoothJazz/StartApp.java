/*
 * Renders the launcher screen once on a fixed 411x731dp xhdpi configuration with native graphics,
 * so drawing yields real pixels. It reports the title, the laid-out track rows and the control
 * state as console lines, then saves the drawn window. texts() walks a view tree recursively to
 * turn its visible text into the quoted strings those lines print.
 */
package com.MivaZo.SmoothJazz;

import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README): launches the app's launcher screen on the device, prints what
 * it shows and writes a picture of its window to target/screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Audio69755 screen = new Device().launch().get();
        View window = screen.getWindow().getDecorView();
        System.out.println("Title: " + screen.getSupportActionBar().getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Only rows the RecyclerView has laid out count as children, so tracks below the visible
        // area are not listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Track " + (i + 1) + ": " + texts(list.getChildAt(i)));
        }
        System.out.println("Controls: " + texts(screen.findViewById(R.id.music_controls))
                + (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? " [play]" : "")
                + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? " [pause]" : ""));
        // Sized from the decor view after layout; at xhdpi (density 2) the 411dp width is 822 px.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new android.graphics.Canvas(bitmap));
        // The target directory must already exist or the stream throws; try-with-resources closes
        // the file even if compression fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }

    /**
     * A visible TextView gives its text in quotes followed by a space, a hidden one gives nothing,
     * a group joins its children's results and trims the trailing space, and any other view gives
     * an empty string. For example, a group holding a visible Play text and a hidden Pause text
     * yields Play in quotes.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? "\"" + ((TextView) view).getText() + "\" " : "";
        }
        StringBuilder result = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return result.toString().trim();
    }
}
