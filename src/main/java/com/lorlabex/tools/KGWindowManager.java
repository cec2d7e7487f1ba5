package com.lorlabex.tools;

import com.lorlabex.tools.widget.KGViewGroup;

import java.util.ArrayList;
import java.util.List;

/** The SDK windows now open over the game, in the order they were shown. */
public class KGWindowManager {

    private static final List<KGViewGroup> WINDOWS = new ArrayList<>();

    public static void register(KGViewGroup window) {
        if (!WINDOWS.contains(window)) {
            WINDOWS.add(window);
        }
    }

    /** True when the window was open. */
    public static boolean unregister(KGViewGroup window) {
        return WINDOWS.remove(window);
    }

    /** A copy, so windows may close while the caller walks it. */
    public static List<KGViewGroup> getWindows() {
        return new ArrayList<>(WINDOWS);
    }

    /** The first open window of that class (or a subclass), or null. */
    public static <T> T getNativeWindow(Class<T> clazz) {
        for (KGViewGroup window : WINDOWS) {
            if (clazz.isInstance(window)) {
                return clazz.cast(window);
            }
        }
        return null;
    }

    /** The first open window with that identifier, or null. */
    public static KGViewGroup getNativeWindow(String identifier) {
        for (KGViewGroup window : WINDOWS) {
            if (identifier != null && identifier.equals(window.getWindowIdentifier())) {
                return window;
            }
        }
        return null;
    }

    /** Closes every open window of that class. */
    public static void closeWindow(Class<?> clazz) {
        for (KGViewGroup window : getWindows()) {
            if (clazz.isInstance(window)) {
                window.closeCurrentWindow();
            }
        }
    }
}
