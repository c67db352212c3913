/*
 * Checks the web screen under Robolectric by driving its clients by hand: each test takes the
 * WebViewClient, WebChromeClient and DownloadListener that the activity set on its WebView from
 * the ShadowWebView and calls their callbacks directly, since no real page loads. Intents carry
 * the url, titulo, buscar and ingreso extras as the menu sends them. Besides loading, errors and
 * retry, the tests cover text zoom that persists, both back paths, the home button, the one-time
 * search script, login mode, full-screen video, the file picker round trip, downloads from enqueue
 * to open, and the pause and destroy lifecycle.
 */
package ar.com.norlano.app;

import static ar.com.norlano.app.Pantalla.tocar;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    /**
     * The page loaded when no url extra is given, as the first test checks.
     */
    private static final String PERFIL = "https://tierrafertil.example/perfil-2/";

    /**
     * Returns the controller before any lifecycle step, so a test can move it through pause, stop
     * and destroy itself.
     */
    private static ActivityController<WebActivity> controlador(Intent extras) {
        return Robolectric.buildActivity(WebActivity.class, extras);
    }

    private static WebActivity abrir(Intent extras) {
        return controlador(extras).setup().get();
    }

    /**
     * Only url and titulo; tests add buscar or ingreso when they need them.
     */
    private static Intent pagina(String url, String titulo) {
        return new Intent().putExtra("url", url).putExtra("titulo", titulo);
    }

    private static ShadowWebView visor(WebActivity actividad) {
        return shadowOf(actividad.webView);
    }

    /**
     * Acts as a finished load by calling the registered client's onPageFinished with the current
     * url, which hides the bars and runs the login and search checks.
     */
    private static void terminarCarga(WebActivity actividad) {
        visor(actividad).getWebViewClient().onPageFinished(actividad.webView, actividad.urlActual);
    }

    /**
     * A minimal request; AppWebViewClient reads only isForMainFrame from it.
     */
    private static WebResourceRequest pedido(boolean principal) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(PERFIL); }
            public boolean isForMainFrame() { return principal; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void abreLaPaginaConLaCapaDeCargaHastaQueTermina() {
        WebActivity actividad = abrir(pagina("https://tierrafertil.example/mi-cuenta/pedidos/", "Mis compras"));
        // setup already ran onCreate, which loaded the url extra.
        assertEquals("https://tierrafertil.example/mi-cuenta/pedidos/", visor(actividad).getLastLoadedUrl());
        assertTrue(Pantalla.textos(actividad).contains("Mis compras"));
        // The loading layer stays up until the first onPageFinished.
        assertEquals(View.VISIBLE, actividad.loadingView.getVisibility());

        visor(actividad).getWebViewClient().onPageStarted(actividad.webView, actividad.urlActual, null);
        visor(actividad).getWebChromeClient().onProgressChanged(actividad.webView, 40);
        assertEquals(View.VISIBLE, actividad.progressBar.getVisibility());
        assertEquals(40, actividad.progressBar.getProgress());
        // Progress 100 hides the bar in onProgressChanged, and onPageFinished hides it again along
        // with the loading layer.
        visor(actividad).getWebChromeClient().onProgressChanged(actividad.webView, 100);
        terminarCarga(actividad);
        assertEquals(View.GONE, actividad.progressBar.getVisibility());
        assertEquals(View.GONE, actividad.loadingView.getVisibility());

        // Sin extras: la página de perfil y el nombre de la app como título.
        WebActivity porDefecto = abrir(new Intent());
        assertEquals(PERFIL, visor(porDefecto).getLastLoadedUrl());
        assertTrue(Pantalla.textos(porDefecto).contains("Tierra Fértil"));
    }

    @Test
    public void unErrorDeLaPaginaMuestraElPanelYReintentarLaVuelveACargar() {
        WebActivity actividad = abrir(pagina(PERFIL, "Mis cursos"));
        WebViewClient cliente = visor(actividad).getWebViewClient();
        // A subresource error leaves the panel hidden; the error argument can be null because the
        // client never reads it.
        cliente.onReceivedError(actividad.webView, pedido(false), null);
        assertEquals(View.GONE, actividad.errorView.getVisibility());
        cliente.onReceivedError(actividad.webView, pedido(true), null);
        // onPageFinished does not touch the error panel, so it stays visible after the failed
        // load.
        terminarCarga(actividad);
        assertEquals(View.VISIBLE, actividad.errorView.getVisibility());

        // The tap needs the panel visible, since Pantalla only finds visible texts.
        tocar(actividad, "Reintentar");
        assertEquals(View.GONE, actividad.errorView.getVisibility());
        assertEquals(View.VISIBLE, actividad.loadingView.getVisibility());
        // A single reload call shows the retry went through WebView.reload.
        assertEquals(1, visor(actividad).getReloadInvocations());
    }

    @Test
    public void elTamanoDeLetraCambiaYSeRecuerda() {
        WebActivity actividad = abrir(pagina(PERFIL, "Mis cursos"));
        // A+ raises the text zoom by 10, and the value outlives the activity, so a second instance
        // opens at the same 125.
        tocar(actividad, "A+");
        assertEquals(125, actividad.webView.getSettings().getTextZoom());
        WebActivity otra = abrir(pagina(PERFIL, "Mis cursos"));
        assertEquals(125, otra.webView.getSettings().getTextZoom());
        // The minus label uses the character U+2212, not a hyphen, so the lookup text must match
        // it.
        tocar(otra, "A\u2212");
        assertEquals(115, otra.webView.getSettings().getTextZoom());
    }

    @Test
    public void atrasVuelveEnElHistorialOCierraLaPantalla() {
        // Lets Robolectric dispatch OnBackInvokedCallback, so the back callback the activity
        // registers can be fetched from the window's dispatcher.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        WebActivity actividad = abrir(pagina(PERFIL, "Mis cursos"));
        visor(actividad).setCanGoBack(true);
        tocar(actividad, "‹ Volver");
        // Invokes the top callback as the system back gesture would; together with the toolbar
        // tap, two goBack calls are expected.
        actividad.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback().onBackInvoked();
        assertEquals(2, visor(actividad).getGoBackInvocations());
        assertFalse(actividad.isFinishing());

        visor(actividad).setCanGoBack(false);
        // With no history, the older onBackPressed path closes the screen.
        actividad.onBackPressed();
        assertTrue(actividad.isFinishing());
    }

    @Test
    public void laCasitaVuelveAlMenu() {
        WebActivity actividad = abrir(pagina(PERFIL, "Mis cursos"));
        // The house button starts MainActivity and finishes this screen.
        tocar(actividad, "🏠");
        assertEquals(MainActivity.class.getName(),
                shadowOf(actividad).getNextStartedActivity().getComponent().getClassName());
        assertTrue(actividad.isFinishing());
    }

    @Test
    public void elTextoBuscadoAbreElPrimerEnlaceUnaSolaVez() {
        WebActivity actividad = abrir(pagina(PERFIL, "Mis certificados").putExtra("buscar", "/certificados/"));
        terminarCarga(actividad);
        // JSONObject.quote escapes each slash as a backslash and slash, so the search text appears
        // in the script as a quoted, escaped string.
        assertTrue(visor(actividad).getLastEvaluatedJavascript().contains("\"\\/certificados\\/\""));

        // La página del enlace ya no busca nada.
        actividad.webView.evaluateJavascript("marca", null);
        terminarCarga(actividad);
        assertEquals("marca", visor(actividad).getLastEvaluatedJavascript());
    }

    @Test
    public void enModoIngresoSeCierraAlAparecerLaSesion() {
        WebActivity actividad = abrir(pagina("https://tierrafertil.example/mi-cuenta/", "Ingresar")
                .putExtra("ingreso", true));
        // No session cookie yet, so the first finished load keeps the screen open.
        terminarCarga(actividad);
        assertFalse(actividad.isFinishing());
        CookieManager.getInstance().setCookie("https://tierrafertil.example/", "wordpress_logged_in_abc=x");
        // The cookie is checked on every finished page, so the next load after signing in closes
        // the screen.
        terminarCarga(actividad);
        assertTrue(actividad.isFinishing());
    }

    @Test
    public void elVideoVaAPantallaCompletaYAtrasLoDevuelve() {
        WebActivity actividad = abrir(pagina(PERFIL, "Mis cursos"));
        WebChromeClient cromo = visor(actividad).getWebChromeClient();
        // Arrays let the lambdas record answers, since captured locals must be effectively final.
        boolean[] oculto = {false};
        View video = new View(actividad);
        // CustomViewCallback has a single method, so a lambda fills it in and marks when the page
        // is told the video was hidden.
        cromo.onShowCustomView(video, () -> oculto[0] = true);
        // The video is added straight to the decor view, over the whole window.
        assertSame(actividad.getWindow().getDecorView(), video.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, actividad.getRequestedOrientation());
        // Hiding the system bars also sets the swipe-to-show behaviour checked here.
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                actividad.getWindow().getInsetsController().getSystemBarsBehavior());

        // Back during full screen leaves full screen instead of going back in history or
        // finishing.
        actividad.onBackPressed();
        assertNull(video.getParent());
        assertTrue(oculto[0]);
        assertFalse(actividad.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, actividad.getRequestedOrientation());

        // This time the page ends the video itself through onHideCustomView, which also clears
        // customView.
        cromo.onShowCustomView(video, () -> {});
        cromo.onHideCustomView();
        assertNull(actividad.customView);
        assertNull(video.getParent());
    }

    @Test
    public void elArchivoElegidoVuelveALaPagina() {
        // Robolectric no trae el proveedor del WebView: la prueba hace su parte en parseResult.
        WebViewFactoryProvider.Statics statics = (WebViewFactoryProvider.Statics) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{WebViewFactoryProvider.Statics.class},
                (p, m, a) -> (int) a[0] == Activity.RESULT_OK ? new Uri[]{((Intent) a[1]).getData()} : null);
        // Installs a fake provider whose every method returns the Statics proxy; the field is set
        // back to null at the end so later tests do not see it.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{WebViewFactoryProvider.class}, (p, m, a) -> statics));
        WebActivity actividad = abrir(pagina(PERFIL, "Mis datos"));
        WebChromeClient cromo = visor(actividad).getWebChromeClient();
        Uri[][] respuesta = new Uri[2][];
        boolean[] contestado = {false, false};
        // Only createIntent matters; onShowFileChooser passes its intent to
        // startActivityForResult.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        ValueCallback<Uri[]> primero = v -> { respuesta[0] = v; contestado[0] = true; };
        ValueCallback<Uri[]> segundo = v -> { respuesta[1] = v; contestado[1] = true; };
        cromo.onShowFileChooser(actividad.webView, primero, params);
        // A second request while the first is pending answers the first with null.
        cromo.onShowFileChooser(actividad.webView, segundo, params);
        assertTrue(contestado[0]);
        assertNull(respuesta[0]);

        ShadowActivity.IntentForResult selector = shadowOf(actividad).getNextStartedActivityForResult();
        // Request code 10 routes the result back to onActivityResult, which hands it to the
        // pending callback.
        assertEquals(10, selector.requestCode);
        Uri foto = Uri.parse("content://media/foto/1");
        shadowOf(actividad).receiveResult(selector.intent, Activity.RESULT_OK, new Intent().setData(foto));
        // The picked Uri goes to the second callback, the one still waiting.
        assertArrayEquals(new Uri[]{foto}, respuesta[1]);

        cromo.onShowFileChooser(actividad.webView, primero, params);
        contestado[0] = false;
        // A cancelled pick is still answered, with null, so the page's input gets a reply.
        shadowOf(actividad).receiveResult(selector.intent, Activity.RESULT_CANCELED, null);
        assertTrue(contestado[0]);
        assertNull(respuesta[0]);
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
    }

    // El proveedor de descargas de Robolectric no guarda el tipo: lo toma del pedido.
    @Implements(DownloadManager.class)
    public static class GestorConTipo extends ShadowDownloadManager {
        /**
         * Returns the type set on the enqueued request, which empezarDescarga chose, so the
         * opening intent carries it.
         */
        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            return shadowOf(getRequest(id)).getMimeType().toString();
        }
    }

    @Test
    @Config(shadows = GestorConTipo.class)
    public void laDescargaSeEncolaYAlTerminarSeAbre() {
        // A cookie for the site, which must reach the download request as a header.
        CookieManager.getInstance().setCookie("https://tierrafertil.example/", "sesion=1");
        WebActivity actividad = abrir(pagina(PERFIL, "Mis descargas"));
        // The filename* parameter wins over filename, its percent-encoding is decoded and the
        // colon becomes an underscore: gu%C3%ADa%3Afinal.PDF gives guía_final.PDF.
        visor(actividad).getDownloadListener().onDownloadStart("https://tierrafertil.example/archivo?id=7",
                "Navegador/1", "attachment; filename=\"a.pdf\"; filename*=UTF-8''gu%C3%ADa%3Afinal.PDF",
                "application/octet-stream", 10);
        ShadowDownloadManager gestor = shadowOf((DownloadManager) actividad.getSystemService(Context.DOWNLOAD_SERVICE));
        // The single id empezarDescarga recorded, the one the receiver looks for.
        long id = actividad.idsDescargas.iterator().next();
        DownloadManager.Request peticion = gestor.getRequest(id);
        assertEquals("guía_final.PDF", shadowOf(peticion).getTitle().toString());
        // The page's generic octet-stream type is replaced with application/pdf, matching the .PDF
        // name.
        assertEquals("application/pdf", shadowOf(peticion).getMimeType().toString());
        assertTrue(shadowOf(peticion).getRequestHeaders().contains(Pair.create("User-Agent", "Navegador/1")));
        assertTrue(shadowOf(peticion).getRequestHeaders().contains(Pair.create("Cookie", "sesion=1")));

        // Una descarga que esta pantalla no empezó no se abre; la propia, terminada, sí.
        DownloadManager sistema = (DownloadManager) actividad.getSystemService(Context.DOWNLOAD_SERVICE);
        // Enqueued directly through the system service, so its id is not in idsDescargas.
        long ajena = sistema.enqueue(new DownloadManager.Request(Uri.parse("https://tierrafertil.example/otra.pdf")));
        shadowOf(gestor.getRequest(ajena)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        actividad.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, ajena));
        // The broadcast reaches the receiver only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(actividad).getNextStartedActivity());
        shadowOf(peticion).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        actividad.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        Intent abrir = shadowOf(actividad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, abrir.getAction());
        assertEquals("application/pdf", abrir.getType());
        assertTrue((abrir.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The receiver removes the id it handles, so the set ends up empty.
        assertTrue(actividad.idsDescargas.isEmpty());

        // An address that cannot be downloaded ends in a toast instead of a queued request.
        actividad.empezarDescarga("no es una dirección", "Navegador/1", null, null);
        assertEquals("No se pudo descargar el archivo", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void salirPausaElVisorYCerrarLoLibera() {
        ActivityController<WebActivity> controlador = controlador(pagina(PERFIL, "Mis cursos")).setup();
        WebActivity actividad = controlador.get();
        WebView webView = actividad.webView;
        ShadowApplication app = shadowOf(actividad.getApplication());
        // The download-complete receiver is registered during setup.
        assertTrue(app.hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
        controlador.pause();
        // Pausing the activity pauses the WebView too.
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        controlador.stop().destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
        // Destroying the activity destroys the WebView and unregisters the receiver.
        assertFalse(app.hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
    }
}
