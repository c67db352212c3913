/*
 * Follows the page loads of WebActivity: the progress bar while a page loads, the loading layer
 * until the first page finishes, the error panel when a page itself fails, the search text that
 * opens a link of the first page, and the login mode that closes the screen once signed in.
 */
package ui;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import ar.com.norlano.app.WebActivity;

public final class AppWebViewClient extends WebViewClient {

    private final WebActivity actividad;

    public AppWebViewClient(WebActivity actividad) {
        this.actividad = actividad;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        actividad.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        actividad.progressBar.setVisibility(View.GONE);
        actividad.loadingView.setVisibility(View.GONE);

        // En modo ingreso, la pantalla se cierra apenas WordPress deja su "sello" de sesión.
        if (actividad.modoIngreso) {
            String cookies = CookieManager.getInstance().getCookie("https://tierrafertil.example/");
            if (cookies != null && cookies.contains("wordpress_logged_in_")) {
                CookieManager.getInstance().flush();
                actividad.finish();
                return;
            }
        }

        // Solo la primera página: abre el primer enlace cuya dirección contiene el texto buscado.
        if (!actividad.cargaTerminada && actividad.buscarTexto != null) {
            view.evaluateJavascript("(function(t){var a=document.querySelectorAll('a[href]');"
                    + "for(var i=0;i<a.length;i++){if(a[i].href.indexOf(t)>=0){location.href=a[i].href;return;}}})("
                    + JSONObject.quote(actividad.buscarTexto) + ")", null);
        }
        actividad.cargaTerminada = true;
    }

    // Solo un error de la página misma muestra el panel; el de una imagen o un script, no.
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) actividad.errorView.setVisibility(View.VISIBLE);
    }
}
