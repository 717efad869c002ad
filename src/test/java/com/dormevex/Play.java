package com.dormevex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dormevex.netplay.NetPlayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Starts the game screen as the launcher does, with "Path" = -Drom, lets it run for -Dseconds
 * (default 2) and writes what the screen shows to -Dpng (default screen.png).
 * mvn -o -q test -Dtest=Play -Drom=game.nes -Dpng=screen.png
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Play {

    @Test
    public void play() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("Path", System.getProperty("rom"));
        intent.setClassName("com.visualboy.advanced.nes.emulator", NetPlayActivity.class.getName());
        ActivityController<NetPlayActivity> controller =
                Robolectric.buildActivity(NetPlayActivity.class, intent).setup();
        // The window gets the focus, as the platform gives it to a new activity
        controller.windowFocusChanged(true);
        long end = System.currentTimeMillis() + (long) (Double.parseDouble(System.getProperty("seconds", "2")) * 1000);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        View screen = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("png", "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("finishing: " + controller.get().isFinishing());
    }
}
