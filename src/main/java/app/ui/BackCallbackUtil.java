/*
 * Registers the back callback (API 33+), kept apart from the activity.
 */
package app.ui;

import android.window.OnBackInvokedDispatcher;

public final class BackCallbackUtil {

    private BackCallbackUtil() {}

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, BackCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
