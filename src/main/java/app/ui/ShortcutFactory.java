/*
 * The home-screen shortcut. Its id "inicio" is the one MainActivity.puedeAgregarAccesoInicio looks
 * for among the pinned shortcuts.
 */
package app.ui;

import android.content.Context;
import android.content.pm.ShortcutInfo;

public final class ShortcutFactory {

    private ShortcutFactory() {}

    public static ShortcutInfo.Builder newHomeShortcutBuilder(Context context) {
        return new ShortcutInfo.Builder(context, "inicio");
    }
}
