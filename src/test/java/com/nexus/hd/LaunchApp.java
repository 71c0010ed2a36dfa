/*
 * Boots the app from its launcher intent and reports on the home screen. launch checks that the
 * launcher component is MainActivity and waits until the Top 10 and Comedy rows have titles. It
 * then prints the hero text and each row's title count, renders the window into a bitmap and
 * writes it out as a PNG.
 */
package com.nexus.hd;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way it runs here: Robolectric launches the launcher activity, MainActivity,
 * against the stub server, waits for the home feed, prints what the screen shows and draws it to
 * target/home.png. Not part of the test suite: run it with mvn -B test -Dtest=LaunchApp.
 */
public class LaunchApp extends AppTestBase {

    @Test
    public void launch() throws Exception {
        // Resolved from the app's manifest, so if a different launcher activity is declared, the
        // assertion below fails.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.nexus.hd");
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Only these two rows are awaited; the other rows are counted as they stand when the wait
        // ends, possibly at 0.
        waitFor(() -> count(home, R.id.recycler_comedy) > 0 && count(home, R.id.recycler_top10) > 0);

        System.out.println("Nexus HD is running: " + launcher.getComponent().getClassName());
        System.out.println("Hero: " + text(home, R.id.hero_title) + " (" + text(home, R.id.hero_year) + ", "
                + text(home, R.id.hero_genre) + ")");
        int[] rows = {R.id.recycler_top10, R.id.recycler_trending, R.id.recycler_popular_series,
                R.id.recycler_popular_movies, R.id.recycler_anime, R.id.recycler_action, R.id.recycler_comedy};
        String[] names = {"Top 10", "Trending", "Popular Series", "Popular Movies", "Anime", "Action", "Comedy"};
        for (int i = 0; i < rows.length; i++) {
            System.out.println(names[i] + ": " + count(home, rows[i]) + " titles");
        }

        View screen = home.getWindow().getDecorView();
        // Relies on the window having been laid out; the bitmap takes the decor view's measured
        // size, and ARGB_8888 keeps full colour and alpha.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File png = new File("target/home.png");
        // The path is relative to the working directory. PNG is lossless, so the quality of 100
        // has no effect.
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to " + png.getAbsolutePath());
    }
}
