package com.lanretro.joulebug;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command's host part (build/start.sh): with the stand-in API server running, launches the
 * app from its launcher intent, lets the screen it lands on load, prints the texts it shows and saves
 * a screenshot to target/start-screen.png. Drives nothing else.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        String account = System.getProperty("start.signIn", "");
        if (!account.isEmpty()) {
            String[] credentials = account.split(":", 2);
            saveSignIn(credentials[0], credentials[1]);
        }
        Activity screen = launch();
        // A wall-clock wait of three seconds, so requests running on other threads have time to
        // answer.
        long settle = System.currentTimeMillis() + 3000;
        waitUntil("the screen's requests", () -> System.currentTimeMillis() > settle);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the looper's clock runs on: animations end

        View root = screen.getWindow().getDecorView();
        System.out.println("Landed on: " + screen.getClass().getSimpleName());
        for (String text : shownTexts(root)) {
            System.out.println("  " + text.replace('\n', ' '));
        }
        // Sized to the laid-out root, so the screenshot matches what the screen drew.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
