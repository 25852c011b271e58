/*
 * Runs as a single JUnit method under Robolectric with native graphics, so drawing the decor view
 * into a Bitmap produces real pixels. The server is stopped in the finally block even when a step
 * throws.
 */
package com.daldafen.rewards;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.LoyaltyServer;

import com.daldafen.rewards.Sence.Activities.IntroActivity;
import com.daldafen.rewards.Sence.ServerAPI.CommManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README), not a test: starts the backend stand-in with its seed data, runs the
 * launcher IntroActivity in Robolectric pointed at it, prints what the screen shows and writes a
 * screenshot to target/screenshots/intro.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 takes any free port; the address is printed so the server can be reached while
        // the run lasts.
        LoyaltyServer server = LoyaltyServer.start(0);
        System.setProperty(CommManager.SERVER_PROPERTY, server.baseUrl());
        System.out.println("Backend stand-in: " + server.baseUrl());
        try {
            IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().visible().get();
            // Runs the tasks posted during startup before the screen is read.
            shadowOf(Looper.getMainLooper()).idle();
            View screen = intro.getWindow().getDecorView();
            System.out.println("IntroActivity shows:");
            printTexts(screen);
            // The bitmap takes the size of the laid-out decor view; a width or height of 0 makes
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File file = new File("target/screenshots/intro.png");
            // The path is relative to the working directory, and mkdirs creates any missing
            // folders.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value of 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // Invisible or gone views are skipped along with their whole subtree, and empty TextViews
        // aren't printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
