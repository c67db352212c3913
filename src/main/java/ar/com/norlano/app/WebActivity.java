/*
 * Shows a site page full-screen in a WebView, inside a toolbar and loading and error layers built
 * in code. onCreate reads the target from the intent extras, builds the layout, sets up the
 * WebView and cookies, and connects the helper objects that receive this activity: the view
 * clients, toolbar and download listeners, the download-complete receiver and, on Android 13+, the
 * back callback. It then loads the page. Its public fields hold the state kept next to those
 * helpers: the views, the full-screen video, the pending file chooser, the download ids and a
 * download waiting on permission. Back presses go through manejarAtras. The text size is saved in
 * the shared "ajustes" preferences, and lifecycle methods flush cookies, pause the WebView and
 * release the receiver and WebView.
 */
package ar.com.norlano.app;

import ui.AppWebChromeClient;
import ui.AppWebViewClient;
import app.ui.BackCallback;
import app.ui.BackCallbackUtil;
import app.ui.DownloadCompleteReceiver;
import app.ui.DownloadStartListener;
import app.ui.ShortcutUtil;
import app.ui.UiFactory;
import app.ui.WebToolbarListener;
import app.ui.WindowInsetsUtil;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebActivity extends Activity {

    public WebView webView;
    public ProgressBar progressBar;
    public LinearLayout loadingView;
    public LinearLayout errorView;
    public SharedPreferences prefs;
    public String tituloActual = "";
    /**
     * Set from the "url" extra, or a default page when the extra is missing.
     */
    public String urlActual;
    public String buscarTexto;
    public boolean modoIngreso;
    public boolean cargaTerminada;

    // Datos del video cuando está en pantalla completa
    public View customView;
    /**
     * Set together with customView while a video is full-screen. A non-null customView is the test
     * manejarAtras and salirDePantallaCompleta use for full-screen mode, and
     * salirDePantallaCompleta clears both fields.
     */
    public WebChromeClient.CustomViewCallback customViewCallback;

    // Callback para devolver archivos elegidos al input type=file de la web
    public ValueCallback<Uri[]> filePathCallback;

    // Descargas que empezó esta app
    public final HashSet<Long> idsDescargas = new HashSet<>();
    /**
     * Registered in onCreate and unregistered in onDestroy, which checks for null first.
     */
    public DownloadCompleteReceiver receptorDescargas;

    // Descarga esperando que apruebe el permiso (Android 9 y anteriores)
    public String[] descargaPendiente;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("ajustes", MODE_PRIVATE);

        Intent intent = getIntent();
        urlActual = intent.getStringExtra("url");
        // A missing "url" extra falls back to this page, so the screen never calls loadUrl with
        // null.
        if (urlActual == null) urlActual = "https://tierrafertil.example/perfil-2/";
        buscarTexto = intent.getStringExtra("buscar");
        // With no "ingreso" extra, the login mode defaults to false.
        modoIngreso = intent.getBooleanExtra("ingreso", false);
        String tituloEntrada = intent.getStringExtra("titulo");

        // Layout raíz vertical: barra superior + barra de progreso + visor web
        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setBackgroundColor(-461074);

        // ===== Barra superior oscura: volver + título + botones de letra + inicio =====
        LinearLayout barra = new LinearLayout(this);
        barra.setOrientation(LinearLayout.HORIZONTAL);
        barra.setGravity(Gravity.CENTER_VERTICAL);
        barra.setBackgroundColor(-14274279);
        int pad = UiFactory.dpToPx(this, 8);
        barra.setPadding(pad, pad, pad, pad);
        barra.setMinimumHeight(UiFactory.dpToPx(this, 64));

        // Every toolbar control shares WebToolbarListener and is told apart only by the integer
        // passed in: 4 here, 0, 1 and 2 below, and 3 on the retry button.
        barra.addView(UiFactory.createIconButton(this, "‹ Volver", "Volver", new WebToolbarListener(this, 4)));

        // A null title falls back to the app name. With one line and END ellipsizing, long titles
        // are cut off with an ellipsis instead of pushing the buttons off screen.
        TextView tvTitulo = UiFactory.createTextView(this, tituloEntrada == null ? "Tierra Fértil" : tituloEntrada, 19, -1, true);
        tvTitulo.setMaxLines(1);
        tvTitulo.setEllipsize(TextUtils.TruncateAt.END);
        tvTitulo.setPadding(UiFactory.dpToPx(this, 10), 0, UiFactory.dpToPx(this, 6), 0);
        // Width 0 with weight 1 gives the title all the leftover width after the fixed-size
        // buttons.
        barra.addView(tvTitulo, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        barra.addView(UiFactory.createIconButton(this, "A\u2212", "Achicar la letra", new WebToolbarListener(this, 0)));
        View sep1 = new View(this);
        // The separators are empty 6 dp wide views that only space the buttons apart. Their height
        // is 1 px because they draw nothing.
        sep1.setLayoutParams(new LinearLayout.LayoutParams(UiFactory.dpToPx(this, 6), 1));
        barra.addView(sep1);
        barra.addView(UiFactory.createIconButton(this, "A+", "Agrandar la letra", new WebToolbarListener(this, 1)));
        View sep2 = new View(this);
        sep2.setLayoutParams(new LinearLayout.LayoutParams(UiFactory.dpToPx(this, 6), 1));
        barra.addView(sep2);
        barra.addView(UiFactory.createIconButton(this, "🏠", "Ir al inicio de la app", new WebToolbarListener(this, 2)));

        raiz.addView(barra);

        // ===== Barrita de carga =====
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 100 fits the 0 to 100 progress range a WebView reports. The bar starts
        // hidden and is shown and hidden elsewhere.
        progressBar.setMax(100);
        progressBar.setProgressTintList(ColorStateList.valueOf(-3616577));
        progressBar.setVisibility(View.GONE);
        raiz.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiFactory.dpToPx(this, 5)));

        // ===== Visor web + capa de carga + capa de error (apilados) =====
        FrameLayout zona = new FrameLayout(this);

        // In a FrameLayout later children draw on top. The WebView sits at the bottom, the loading
        // layer covers it, and the error panel sits above both.
        webView = new WebView(this);
        zona.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Capa que cubre la página mientras carga
        LinearLayout capaCarga = new LinearLayout(this);
        capaCarga.setOrientation(LinearLayout.VERTICAL);
        capaCarga.setGravity(Gravity.CENTER);
        capaCarga.setBackgroundColor(-461074);
        capaCarga.setClickable(true); // tapa los toques al visor mientras carga
        ProgressBar spinner = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(-12625366));
        capaCarga.addView(spinner);
        TextView tvCargando = UiFactory.createTextView(this, "Cargando…", 22, -14079965, false);
        tvCargando.setGravity(Gravity.CENTER);
        tvCargando.setPadding(0, UiFactory.dpToPx(this, 16), 0, 0);
        capaCarga.addView(tvCargando);
        this.loadingView = capaCarga;
        // The loading layer is not set to GONE, so it covers the page from the very first frame
        // until something hides it.
        zona.addView(capaCarga, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Pantalla de "algo salió mal" con botón para reintentar
        LinearLayout errorPanel = new LinearLayout(this);
        errorPanel.setOrientation(LinearLayout.VERTICAL);
        errorPanel.setGravity(Gravity.CENTER);
        errorPanel.setBackgroundColor(-461074);
        errorPanel.setClickable(true); // para que no se pueda tocar el visor web de atrás
        int padGrande = UiFactory.dpToPx(this, 28);
        errorPanel.setPadding(padGrande, padGrande, padGrande, padGrande);

        TextView tvCara = UiFactory.createTextView(this, "\ud83d\ude15", 52, -14079965, false);
        tvCara.setGravity(Gravity.CENTER);
        errorPanel.addView(tvCara);

        TextView tvOops = UiFactory.createTextView(this, "No se pudo abrir la página", 24, -14079965, true);
        tvOops.setGravity(Gravity.CENTER);
        errorPanel.addView(tvOops, UiFactory.createMarginParams(this, 12, 8));

        TextView tvMsg = UiFactory.createTextView(this, "Revisá que tengas conexión a internet (wifi o datos) y volvé a intentar.", 20, -11184820, false);
        tvMsg.setGravity(Gravity.CENTER);
        errorPanel.addView(tvMsg, UiFactory.createMarginParams(this, 0, 24));

        // The retry button uses the same toolbar listener with action 3.
        errorPanel.addView(UiFactory.createPrimaryButton(this, "Reintentar", -14274279, -1, new WebToolbarListener(this, 3)),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        this.errorView = errorPanel;
        // The error panel starts hidden and only covers the page once it is made visible.
        this.errorView.setVisibility(View.GONE);
        zona.addView(errorView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Weight 1 with height 0 lets the page area fill everything below the toolbar and progress
        // bar.
        raiz.addView(zona, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(UiFactory.wrapWithWindowInsets(this, raiz));

        // ===== Configurar el motor web =====
        WebSettings ajustes = webView.getSettings();
        ajustes.setJavaScriptEnabled(true);
        ajustes.setDomStorageEnabled(true);
        ajustes.setMediaPlaybackRequiresUserGesture(false); // que los videos se puedan iniciar
        ajustes.setSupportZoom(true);
        ajustes.setBuiltInZoomControls(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        ajustes.setDisplayZoomControls(false);
        ajustes.setLoadWithOverviewMode(true);
        // A wide viewport with overview mode lays out pages that lack a viewport tag at desktop
        // width, then zooms out to fit the screen.
        ajustes.setUseWideViewPort(true);
        ajustes.setAllowFileAccess(false);
        // The default of 115 must match the default in cambiarLetra, or the first press of A+ or
        // A− would jump from a different starting size.
        ajustes.setTextZoom(prefs.getInt("letra", 115)); // arranca con el último tamaño de letra elegido
        // The marker is appended to the stock user agent rather than replacing it, so the page
        // still sees a normal WebView identity.
        ajustes.setUserAgentString(ajustes.getUserAgentString() + " TFApp/1.0");

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Third-party cookies are allowed for this WebView in addition to the site's own cookies.
        cookies.setAcceptThirdPartyCookies(webView, true);

        // All three helpers receive this activity, which is why its fields are public.
        webView.setWebViewClient(new AppWebViewClient(this));
        webView.setWebChromeClient(new AppWebChromeClient(this));
        webView.setDownloadListener(new DownloadStartListener(this));

        // Receptor de descargas terminadas
        receptorDescargas = new DownloadCompleteReceiver(this);
        IntentFilter filtro = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From API 33 the receiver is registered through ShortcutUtil.registerReceiver, and older
        // versions use the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ShortcutUtil.registerReceiver(this, receptorDescargas, filtro);
        } else {
            registerReceiver(receptorDescargas, filtro);
        }

        // En Android 13+ enganchamos el botón "atrás" de la barra del celular
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            BackCallbackUtil.registerBackCallback(getOnBackInvokedDispatcher(), new BackCallback(this));
        }

        // The page loads last, after the settings, clients and receiver are in place, so the first
        // load events already reach them.
        webView.loadUrl(urlActual);
    }

    // ===== Barras del sistema: se ocultan durante el video en pantalla completa =====
    public final void mostrarBarrasDelSistema(boolean mostrar) {
        // From API 30 the system bars are controlled through WindowInsetsController. A null
        // controller leaves the bars as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controlador = getWindow().getInsetsController();
            if (controlador == null) return;
            if (mostrar) {
                controlador.show(WindowInsets.Type.systemBars());
                return;
            }
            // The transient-bars behaviour is set before hiding, so it is in place the moment the
            // bars disappear.
            WindowInsetsUtil.setTransientBarsBehavior(controlador);
            controlador.hide(WindowInsets.Type.systemBars());
            return;
        }
        // Layout estable a pantalla completa; al ocultar, además las barras en modo inmersivo
        int pantallaCompleta = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(mostrar ? pantallaCompleta : pantallaCompleta
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    // ===== Texto: tamaño de letra (se recuerda entre veces) =====
    public final void cambiarLetra(int paso) {
        // The new size is the saved size (115 if none) plus paso, clamped to 85..200. For example,
        // 195 + 10 = 205 is stored as 200, and the first +10 with nothing saved gives 125.
        int letra = Math.max(85, Math.min(200, prefs.getInt("letra", 115) + paso));
        // The value is saved before it is applied, so the next WebActivity starts at this size
        // through onCreate.
        prefs.edit().putInt("letra", letra).apply();
        webView.getSettings().setTextZoom(letra);
        Toast.makeText(this, "Tamaño de letra: " + letra + " %", Toast.LENGTH_SHORT).show();
    }

    // ===== Video: salir de pantalla completa =====
    public final void salirDePantallaCompleta() {
        // Does nothing when no full-screen video is showing, so repeated back presses are
        // harmless.
        if (customView == null) return;
        // The video view was attached to the window's decor view, so it is removed from there.
        FrameLayout raizApp = (FrameLayout) getWindow().getDecorView();
        raizApp.removeView(customView);
        customView = null;
        // The fields are cleared before and after calling the WebView's callback, so a re-entry
        // during the callback sees full-screen mode as already ended.
        if (customViewCallback != null) customViewCallback.onCustomViewHidden();
        customViewCallback = null;
        // Orientation returns to the system default, and the bars are shown again below.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        mostrarBarrasDelSistema(true);
    }

    // ===== Descargas (PDF, ZIP, imágenes…): las baja el sistema y queda en la carpeta Descargas =====
    public final void empezarDescarga(String url, String navegador, String contentDisposition, String mimetype) {
        // Hasta Android 9 guardar en la carpeta pública necesita un permiso que aprueba la persona.
        // Desde Android 10 no hace falta pedirlo.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Only one download can wait for permission: a second request before the answer
            // replaces the first. Request code 11 links this call to onRequestPermissionsResult.
            descargaPendiente = new String[]{url, navegador, contentDisposition, mimetype};
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 11);
            return;
        }
        try {
            // Nombre del archivo: del header Content-Disposition, decodificado y saneado;
            // si no hay, se intenta deducir de la URL.
            String nombre = null;
            if (contentDisposition != null) {
                // The pattern accepts filename= or filename*=, an optional UTF-8'' prefix and
                // optional quotes. The last match wins, so in `filename="a.pdf";
                // filename*=UTF-8''gu%C3%ADa%20final.pdf` the name becomes
                // "gu%C3%ADa%20final.pdf", which is decoded to "guía final.pdf".
                Matcher m = Pattern
                        .compile("filename\\*?=(?:UTF-8'')?\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE)
                        .matcher(contentDisposition);
                while (m.find()) nombre = m.group(1); // el último gana
                if (nombre != null) {
                    // If decoding fails, the raw matched text is kept. URLDecoder also turns '+'
                    // into a space.
                    try { nombre = URLDecoder.decode(nombre, "UTF-8"); } catch (Exception ignored) {}
                    // Characters not allowed in file names are replaced, so "a/b:c.pdf" becomes
                    // "a_b_c.pdf". Trimming can leave an empty string, which the check below
                    // treats like a missing name.
                    nombre = nombre.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
                }
            }
            if (nombre == null || nombre.isEmpty()) {
                nombre = URLUtil.guessFileName(url, contentDisposition, mimetype);
            }
            // Si el archivo tiene extensión que Android reconoce, usamos ese mimetype;
            // si no, el que mandó el servidor.
            String tipo = mimetype;
            int punto = nombre.lastIndexOf('.');
            // The requirement punto > 0 ignores names that start with their only dot, such as
            // ".pdf". For "Guia.PDF" the extension "pdf" is looked up in lowercase, and a known
            // type replaces the server's mimetype.
            if (punto > 0) {
                String mt = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(nombre.substring(punto + 1).toLowerCase(Locale.ROOT));
                if (mt != null) tipo = mt;
            }

            DownloadManager.Request peticion = new DownloadManager.Request(Uri.parse(url));
            // DownloadManager fetches the file outside the WebView, so the session cookies and the
            // WebView's user agent are copied into the request. That way the server sees the same
            // signed-in session.
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) peticion.addRequestHeader("Cookie", cookies);
            if (navegador != null) peticion.addRequestHeader("User-Agent", navegador);
            if (tipo != null) peticion.setMimeType(tipo);
            peticion.setTitle(nombre);
            peticion.setDescription("Tierra Fértil");
            peticion.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file goes to the public Downloads folder under the cleaned name, and the same
            // name is the notification title.
            peticion.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nombre);

            DownloadManager gestor = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            // The enqueue id is kept in idsDescargas, the set shared with the receiver built with
            // this activity.
            idsDescargas.add(gestor.enqueue(peticion));
            Toast.makeText(this,
                    "Descargando «" + nombre + "». Cuando termine se abre sola y también queda en la carpeta Descargas.",
                    Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // Any failure while building or queuing the request, such as an unparseable URL, ends
            // here with a single generic message.
            Toast.makeText(this, "No se pudo descargar el archivo", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Back presses are handled in a fixed order: leave full-screen video first, then step back in
     * the page history, and close the screen only when there is no history left.
     */
    public final void manejarAtras() {
        if (customView != null) {
            salirDePantallaCompleta();
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    // ===== Archivo elegido (foto / documento) =====
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 10 with a waiting callback is handled. parseResult gives null when the
        // user cancels, and that null is still delivered so the page's file input is answered.
        if (requestCode == 10 && filePathCallback != null) {
            Uri[] elegidos = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            filePathCallback.onReceiveValue(elegidos);
            // The callback is cleared after one use, so a later result cannot be delivered twice.
            filePathCallback = null;
        }
    }

    @Override
    public final void onBackPressed() { // hasta Android 12 (en 13+ lo maneja el callback)
        // Uses the same manejarAtras logic as the Android 13+ back callback.
        manejarAtras();
    }

    /** Guarda las cookies antes de que la app quede en segundo plano. */
    @Override
    public final void onPause() {
        // Cookies are written to storage before the WebView pauses, so a sign-in made on this
        // screen is kept if the process is killed in the background.
        CookieManager.getInstance().flush();
        webView.onPause();
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public final void onDestroy() {
        // Unregistering here matches the registration in onCreate.
        if (receptorDescargas != null) unregisterReceiver(receptorDescargas);
        if (webView != null) {
            webView.stopLoading();
            // stopLoading comes before destroy, so no load is still running when the WebView is
            // torn down.
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 11 && descargaPendiente != null) {
            String[] pendiente = descargaPendiente;
            // The pending download is cleared before retrying, so a second permission result
            // cannot start it again.
            descargaPendiente = null;
            // An empty grantResults, which happens when the request is interrupted, counts as a
            // denial. When permission is granted, calling empezarDescarga again now passes its
            // permission check.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                empezarDescarga(pendiente[0], pendiente[1], pendiente[2], pendiente[3]);
            } else {
                Toast.makeText(this,
                        "Sin ese permiso no se puede guardar la descarga", Toast.LENGTH_LONG).show();
            }
        }
    }
}
