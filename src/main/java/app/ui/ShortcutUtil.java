/*
 * Calls of newer Android versions, kept apart from the activities: pinning a shortcut (API 26+)
 * and registering a receiver with its export flag (API 33+).
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

public final class ShortcutUtil {

    private ShortcutUtil() {}

    // Returns the launcher's answer: false when it refuses to pin.
    public static boolean requestPinShortcut(ShortcutManager sm, ShortcutInfo atajo) {
        return sm.requestPinShortcut(atajo, null);
    }

    // Exported: the download-complete broadcast comes from the system's download provider.
    public static void registerReceiver(Context context, BroadcastReceiver receptor, IntentFilter filtro) {
        context.registerReceiver(receptor, filtro, Context.RECEIVER_EXPORTED);
    }
}
