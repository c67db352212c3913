/*
 * System-bar behaviour of API 30+, kept apart from the activity.
 */
package app.ui;

import android.view.WindowInsetsController;

public final class WindowInsetsUtil {

    private WindowInsetsUtil() {}

    // Hidden bars come back for a moment when the person swipes from the edge.
    public static void setTransientBarsBehavior(WindowInsetsController controlador) {
        controlador.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
