/*
 * The Android 13+ back gesture or button: goes through WebActivity.manejarAtras, as onBackPressed
 * does on older versions.
 */
package app.ui;

import android.window.OnBackInvokedCallback;

import ar.com.norlano.app.WebActivity;

public final class BackCallback implements OnBackInvokedCallback {

    private final WebActivity actividad;

    public BackCallback(WebActivity actividad) {
        this.actividad = actividad;
    }

    @Override
    public void onBackInvoked() {
        actividad.manejarAtras();
    }
}
