/*
 * The page's requests to WebActivity's window: the load progress on the thin bar, a video in full
 * screen over the whole window, and a file input that opens the system's picker.
 */
package ui;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import ar.com.norlano.app.WebActivity;

public final class AppWebChromeClient extends WebChromeClient {

    private final WebActivity actividad;

    public AppWebChromeClient(WebActivity actividad) {
        this.actividad = actividad;
    }

    @Override
    public void onProgressChanged(WebView view, int progreso) {
        actividad.progressBar.setProgress(progreso);
        actividad.progressBar.setVisibility(progreso < 100 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onShowCustomView(View vista, CustomViewCallback callback) {
        // Ya hay un video en pantalla completa: el nuevo pedido se rechaza.
        if (actividad.customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        actividad.customView = vista;
        actividad.customViewCallback = callback;
        ((FrameLayout) actividad.getWindow().getDecorView()).addView(vista, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        actividad.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        actividad.mostrarBarrasDelSistema(false);
    }

    @Override
    public void onHideCustomView() {
        actividad.salirDePantallaCompleta();
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // Un pedido anterior sin respuesta se contesta vacío, para que su input no quede esperando.
        if (actividad.filePathCallback != null) actividad.filePathCallback.onReceiveValue(null);
        actividad.filePathCallback = callback;
        // La respuesta llega a WebActivity.onActivityResult con el código 10.
        actividad.startActivityForResult(params.createIntent(), 10);
        return true;
    }
}
