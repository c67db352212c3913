/*
 * A download started by a page goes to WebActivity.empezarDescarga.
 */
package app.ui;

import android.webkit.DownloadListener;

import ar.com.norlano.app.WebActivity;

/**
 * Adapts the WebView's download callback to the activity: the content length is dropped, and the
 * other four values pass unchanged to empezarDescarga, which decides how the file is fetched.
 */
public final class DownloadStartListener implements DownloadListener {

    private final WebActivity actividad;

    public DownloadStartListener(WebActivity actividad) {
        this.actividad = actividad;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                long contentLength) {
        actividad.empezarDescarga(url, userAgent, contentDisposition, mimetype);
    }
}
