package com.weldefen.top;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorlabex.tools.widget.KGViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The program's start (not a test): boots the game stand-in under Robolectric in landscape,
 * starts the backend stand-in on this machine, feeds it the lines of -Dscript=..., and after each
 * line prints the open SDK windows. "{backend}" in a line stands for the backend's base URL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class GameRun {

    @Test
    public void run() throws Exception {
        Backend backend = Backend.start(Integer.getInteger("backend.port", 18080));
        try {
            GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
            for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                line = line.replace("{backend}", backend.url());
                System.out.println("> " + line);
                game.run(line);
                settle();
                for (KGViewGroup window : windows(game.getWindow().getDecorView(), new ArrayList<>())) {
                    System.out.println("  window " + window.getClass().getSimpleName() + describe(window, new StringBuilder()));
                }
            }
        } finally {
            backend.stop();
        }
    }

    /** Lets replies arrive: runs the main looper for a bounded time. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private static List<KGViewGroup> windows(View view, List<KGViewGroup> found) {
        if (view instanceof KGViewGroup && view.isShown()) {
            found.add((KGViewGroup) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                windows(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /** The URL its web views last loaded and the texts it shows, in tree order. */
    private static StringBuilder describe(View view, StringBuilder out) {
        if (view instanceof WebView) {
            out.append("\n    url: ").append(shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.append("\n    text: ").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
