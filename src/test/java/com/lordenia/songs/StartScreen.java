/*
 * A manual runner, not an assertion test: it opens one screen through ScreenHost, prints the
 * titles it shows, then draws the screen's decor view into a bitmap of display size and writes it
 * as a PNG. Native graphics mode makes the drawing produce real pixels.
 */
package com.lordenia.songs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: opens the screen named by -Dscreen (with stubs/ served on localhost:8765), prints the
 * tracks it shows and writes target/&lt;screen&gt;.png. Outside the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        // Without -Dscreen, the first screen class is used.
        String name = System.getProperty("screen", "Audioplayer_1583596038_32b154d401");
        AudioplayerActivity screen = new ScreenHost().open(
                Class.forName("com.lordenia.songs." + name).asSubclass(AudioplayerActivity.class));
        for (String title : ScreenHost.shownTitles(screen))
            System.out.println(name + ": " + title);

        // The decor view is measured and laid out at exactly the display's width and height, so
        // the drawing fills the whole bitmap.
        View decor = screen.getWindow().getDecorView();
        int width = screen.getResources().getDisplayMetrics().widthPixels;
        int height = screen.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream throws if target does
        // not exist.
        File png = new File("target", name + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect for it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(name + ": " + png.getAbsolutePath());
    }
}
