/*
 * Robolectric test that starts RadioActivity through Host, as the launcher would, and then saves
 * one PNG per tab. For each of the five pager positions it idles the host, lays the window's decor
 * view out at a fixed 1080x1920 size and draws it into a bitmap of the same size. It then writes
 * the bitmap to target/screens/tabN.png. Native graphics mode is needed so drawing produces real
 * pixels.
 */
package com.garrorel.animeradio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start driver (the host's part, Robolectric being the host): starts MyApp and RadioActivity
 * as the launcher does and saves a screenshot of each of the five tabs under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        RadioActivity activity = host.start().get();
        File dir = new File("target/screens");
        dir.mkdirs();
        for (int tab = 0; tab < 5; tab++) {
            // Passing false skips the scroll animation, so the new page is already in place when
            // the host idles.
            activity.vpPager.setCurrentItem(tab, false);
            host.idle();
            View root = activity.getWindow().getDecorView();
            // Exact measure specs and a matching layout make the view tree exactly fill the
            // 1080x1920 bitmap, so every screenshot has the same size.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File(dir, "tab" + tab + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + file.getAbsolutePath());
        }
    }
}
