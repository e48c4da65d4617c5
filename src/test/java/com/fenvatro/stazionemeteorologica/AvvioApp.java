/*
 * Takes the intent that SplashActivity starts, builds MainActivity from it, waits for the Home
 * temperature to be filled, then prints the visible texts and renders the window. It is run by
 * hand with a server property, not as part of a normal test run.
 */
package com.fenvatro.stazionemeteorologica;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher does, against the server that -Dmeteohub.server names (see README),
 * prints what the Home tab shows and draws the screen into target/home.png. Not a test: mvn test
 * leaves it alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvvioApp {

    @Test
    public void avvia() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // getNextStartedActivity returns the intent SplashActivity fired, so MainActivity starts
        // exactly as it would after the launcher.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        TextView temperatura = (TextView) main.findViewById(R.id.linearLayout5).findViewById(R.id.stato);
        // Waits at most 200 rounds of 50 ms, about 10 seconds, and each round idles the main
        // looper so that posted results reach the views. The loop ends early once the temperature
        // text is non-empty; after a timeout the screen is printed and drawn anyway.
        for (int i = 0; i < 200 && temperatura.getText().length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        stampa(main.findViewById(R.id.swipe_container));

        // The decor view's size comes from Robolectric's layout pass; NATIVE graphics mode is what
        // lets draw produce real pixels in the bitmap.
        View schermo = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(schermo.getWidth(), schermo.getHeight(), Bitmap.Config.ARGB_8888);
        schermo.draw(new Canvas(bitmap));
        // The relative path is resolved against the working directory, so the target directory
        // must already exist.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Schermata: target/home.png");
    }

    /**
     * Depth-first walk in child order. Visibility is only checked on TextViews, so children of a
     * hidden ViewGroup are still visited and printed if they themselves are VISIBLE.
     */
    private static void stampa(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                stampa(((ViewGroup) view).getChildAt(i));
    }
}
