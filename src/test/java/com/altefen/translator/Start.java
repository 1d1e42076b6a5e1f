package com.altefen.translator;

import android.content.Intent;
import android.widget.TextView;

import com.altefen.esen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stub.TranslateServer;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The app's host for the README's start command (not a test): starts the stand-in translation
 * service, opens MainActivity as another app sharing the text in the "text" property would, waits
 * for the translation and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // Started before the activity, whose shared text is translated as soon as it opens.
        TranslateServer server = new TranslateServer();
        System.setProperty("translator.url", server.url());
        try {
            // The text comes from the "text" system property, "Hello world." when it is unset.
            Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, System.getProperty("text", "Hello world."));
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
            MainActivity activity = controller.get();
            // Waits up to 20 s, polling every 20 ms, and prints whatever shows then, even if the
            // translation is still running.
            long end = System.currentTimeMillis() + 20000;
            while (activity.findViewById(R.id.progressBar1).isShown() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                shadowOf(getMainLooper()).idle();
            }
            System.out.println(text(activity, R.id.tvlang1) + " -> " + text(activity, R.id.tvlang2));
            System.out.println("Input:  " + text(activity, R.id.etInput));
            System.out.println("Output: " + text(activity, R.id.etOutput));
            // The activity is torn down before the server stops, which happens even on failure.
            controller.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
