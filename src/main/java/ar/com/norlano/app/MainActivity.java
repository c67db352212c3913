/*
 * Builds the app's home menu entirely in code and sends the user into WebActivity for every page.
 * Each time the screen resumes, armarMenu throws away the old view tree and builds a new one. It
 * picks between a menu for signed-in users and a welcome screen by reading the site's cookies from
 * the process-wide CookieManager, which the web screen also fills. Link rows pass a URL, a title
 * and optional search text to LinkClickListener, and openWeb packs the same values into intent
 * extras for WebActivity. The home-screen shortcut flow works in three steps: puedeAgregarAccesoInicio
 * decides whether to offer it, onResume offers it once, and agregarAccesoInicio asks the launcher
 * to pin it or explains how to add it by hand.
 */
package ar.com.norlano.app;

import app.ui.DialogClickListener;
import app.ui.LinkClickListener;
import app.ui.MenuClickListener;
import app.ui.ShortcutFactory;
import app.ui.ShortcutUtil;
import app.ui.UiFactory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class MainActivity extends Activity {

    /**
     * The extra keys "url", "titulo", "buscar" and "ingreso" must match the keys
     * WebActivity.onCreate reads. A null url makes the web screen fall back to its default page,
     * and a null titulo shows the app name in its toolbar.
     */
    public final void openWeb(String url, String titulo, String buscar, boolean ingreso) {
        startActivity(new Intent(this, WebActivity.class)
                .putExtra("url", url)
                .putExtra("titulo", titulo)
                .putExtra("buscar", buscar)
                .putExtra("ingreso", ingreso));
    }

    // Crea (si el cel lo permite) un acceso directo en la pantalla de inicio.
    public final void agregarAccesoInicio() {
        // Pinning shortcuts needs Android 8.0 (API 26). Below that the method returns silently and
        // shows no dialog.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        ShortcutManager sm = getSystemService(ShortcutManager.class);
        // A missing ShortcutManager is also a silent no-op. The instructions dialog only appears
        // when a pin request actually runs and fails.
        if (sm == null) return;

        // FLAG_ACTIVITY_CLEAR_TOP makes a launch from the shortcut drop any screens stacked above
        // an existing MainActivity in the task, such as an open web page, so the icon always lands
        // on the menu.
        Intent abrir = new Intent(Intent.ACTION_MAIN)
                .setClass(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        // Both labels use the app name, and the icon is the launcher icon, so the pinned shortcut
        // looks like the normal app entry.
        ShortcutInfo atajo = ShortcutFactory.newHomeShortcutBuilder(this)
                .setShortLabel(getString(R.string.app_name))
                .setLongLabel(getString(R.string.app_name))
                .setIcon(Icon.createWithResource(this, R.mipmap.ic_launcher))
                .setIntent(abrir)
                .build();

        try {
            // requestPinShortcut returning false and any exception from it (caught below) lead to
            // the same manual-instructions dialog. The text appears in both branches, so a wording
            // change must be made twice.
            if (!ShortcutUtil.requestPinShortcut(sm, atajo)) {
                new AlertDialog.Builder(this)
                        .setTitle("Agregar el ícono a mano")
                        .setMessage("Buscá Tierra Fértil entre tus aplicaciones, mantené el dedo apretado sobre el ícono y elegí «Agregar a Inicio».")
                        .setPositiveButton("Entendido", null)
                        .show();
            }
        } catch (Exception e) {
            new AlertDialog.Builder(this)
                    .setTitle("Agregar el ícono a mano")
                    .setMessage("Buscá Tierra Fértil entre tus aplicaciones, mantené el dedo apretado sobre el ícono y elegí «Agregar a Inicio».")
                    .setPositiveButton("Entendido", null)
                    .show();
        }
    }

    // Devuelve true si el celular permite fijar el acceso directo y todavía no está puesto.
    public final boolean puedeAgregarAccesoInicio() {
        // A false result hides the pin row in addPinButton and stops onResume from offering the
        // shortcut. So on phones before Android 8.0, or without pin support, the feature never
        // appears.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        ShortcutManager sm = getSystemService(ShortcutManager.class);
        if (sm == null || !sm.isRequestPinShortcutSupported()) return false;
        // The shortcut counts as already present only when a pinned shortcut has id "inicio". An
        // empty pinned list leads to the final true, meaning "offer it".
        for (ShortcutInfo si : sm.getPinnedShortcuts()) {
            if ("inicio".equals(si.getId())) return false;
        }
        return true;
    }

    /**
     * setContentView replaces the whole screen with the new root on each call. Calling this from
     * onResume therefore never piles up duplicate rows.
     */
    public final void armarMenu() {
        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);

        // Encabezado de la app
        LinearLayout encabezado = new LinearLayout(this);
        encabezado.setOrientation(LinearLayout.HORIZONTAL);
        encabezado.setGravity(Gravity.CENTER_VERTICAL);
        encabezado.setBackgroundColor(-14274279);
        // dpToPx converts density-independent sizes to pixels, so the padding keeps the same
        // physical size on every screen density.
        int pad = UiFactory.dpToPx(this, 16);
        encabezado.setPadding(pad, UiFactory.dpToPx(this, 14), pad, UiFactory.dpToPx(this, 14));

        ImageView imgLogo = new ImageView(this);
        imgLogo.setImageResource(R.mipmap.ic_launcher);
        // Ícono decorativo: el nombre de la app ya se lee en el texto de al lado
        imgLogo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        encabezado.addView(imgLogo, new LinearLayout.LayoutParams(
                UiFactory.dpToPx(this, 56), UiFactory.dpToPx(this, 56)));

        LinearLayout textos = new LinearLayout(this);
        textos.setOrientation(LinearLayout.VERTICAL);
        textos.setPadding(UiFactory.dpToPx(this, 14), 0, 0, 0);
        textos.addView(UiFactory.createTextView(this, "Tierra Fértil", 26, -1, true));
        textos.addView(UiFactory.createTextView(this, "Tu espacio de aprendizaje", 18, -3616577, false));
        encabezado.addView(textos);

        raiz.addView(encabezado);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(-461074);
        scroll.setFillViewport(true);
        LinearLayout cuerpo = new LinearLayout(this);
        cuerpo.setOrientation(LinearLayout.VERTICAL);
        int padCuerpo = UiFactory.dpToPx(this, 18);
        cuerpo.setPadding(padCuerpo, padCuerpo, padCuerpo, UiFactory.dpToPx(this, 28));
        scroll.addView(cuerpo);
        // A height of 0 with weight 1 lets the scrolling body take all the space under the fixed
        // header. setFillViewport above stretches the body when its content is shorter than the
        // screen.
        raiz.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // ¿Hay alguien ya ingresada? Buscamos un "sello" que WordPress deja en el celular cuando entra.
        String cookies = CookieManager.getInstance().getCookie("https://tierrafertil.example/");
        // A null result, which means no cookies are stored for that address, counts as signed out.
        // Only the presence of the name prefix is checked, never the cookie's value.
        boolean logueada = cookies != null && cookies.contains("wordpress_logged_in_");

        // The branch is chosen only when the menu is built, so a sign-in or sign-out shows up on
        // the next rebuild, not right away.
        if (logueada) {
            cuerpo.addView(UiFactory.createTextView(this, "¡Hola! 👋", 26, -14079965, true),
                    UiFactory.createMarginParams(this, 0, 2));
            cuerpo.addView(UiFactory.createTextView(this, "¿Qué querés hacer hoy?", 20, -11184820, false),
                    UiFactory.createMarginParams(this, 0, 18));

            // ===== Sección: cursos y materiales =====
            addMenuItem(cuerpo, "📚", "Mis cursos", "Entrá a tus cursos y seguí donde dejaste",
                    "https://tierrafertil.example/perfil-2/", null);
            // This row uses the same URL as "Mis cursos" and differs only in the search text
            // "/certificados/", which ends up in WebActivity.buscarTexto.
            addMenuItem(cuerpo, "🎓", "Mis certificados", "Mirá y descargá tus certificados",
                    "https://tierrafertil.example/perfil-2/", "/certificados/");
            addMenuItem(cuerpo, "📥", "Mis descargas", "Manuales, guías y materiales que compraste",
                    "https://tierrafertil.example/mi-cuenta/descargas/", null);
            addMenuItem(cuerpo, "🧮", "Mis aplicaciones", "Calculadoras y herramientas técnicas",
                    "https://tierrafertil.example/mi-cuenta/tf-access/", null);

            // ===== Sección: administrativa =====
            cuerpo.addView(UiFactory.createTextView(this, "Mi cuenta", 21, -14079965, true),
                    UiFactory.createMarginParams(this, 14, 12));
            addMenuItem(cuerpo, "🧾", "Mis compras", "El detalle de tus pedidos",
                    "https://tierrafertil.example/mi-cuenta/pedidos/", null);
            addMenuItem(cuerpo, "🔄", "Mis suscripciones", "Estado de tus pagos activos",
                    "https://tierrafertil.example/mi-cuenta/suscripciones/", null);
            addMenuItem(cuerpo, "👤", "Mis datos", "Cambiá tus datos o tu contraseña",
                    "https://tierrafertil.example/mi-cuenta/editar-cuenta/", null);

            // ===== Sección: ayuda =====
            cuerpo.addView(UiFactory.createTextView(this, "¿Necesitás una mano?", 21, -14079965, true),
                    UiFactory.createMarginParams(this, 14, 12));
            // This row is built directly rather than through addMenuItem because it uses its own
            // colours and a MenuClickListener action code instead of a page link.
            cuerpo.addView(UiFactory.createMenuRow(this, "💬", "Ayuda por WhatsApp", "Escribinos si tenés dudas",
                    -14976445, -1, -1838360,
                    new MenuClickListener(this, 3)));
            // This may add nothing: the row appears only while pinning is supported and the
            // shortcut is not yet pinned.
            addPinButton(cuerpo);

            cuerpo.addView(UiFactory.createPrimaryButton(this, "Cerrar sesión", -461074, -14274279,
                    new MenuClickListener(this, 2)), UiFactory.createMarginParams(this, 18, 8));
            // Both branches end with the version label, so it is always the last item in the
            // scrolling body.
            cuerpo.addView(createVersionLabel());
        } else {
            cuerpo.addView(UiFactory.createTextView(this, "¡Bienvenida, bienvenido!", 26, -14079965, true),
                    UiFactory.createMarginParams(this, 4, 10));
            cuerpo.addView(UiFactory.createTextView(this,
                            "Para ver tus cursos, certificados y materiales, ingresá con el mismo correo y "
                            + "contraseña que usás en la página de Tierra Fértil.", 20, -14079965, false),
                    UiFactory.createMarginParams(this, 0, 22));
            // The rows on this screen use MenuClickListener action codes (0, 3, 1) instead of page
            // links, because the visitor is not signed in yet.
            cuerpo.addView(UiFactory.createPrimaryButton(this, "Ingresar", -14274279, -1,
                    new MenuClickListener(this, 0)), UiFactory.createMarginParams(this, 0, 14));
            cuerpo.addView(UiFactory.createTextView(this,
                            "¿No te acordás la contraseña? Tocá «Ingresar» y después «¿Olvidaste la contraseña?». "
                            + "Te llega un correo para crear una nueva.", 18, -11184820, false),
                    UiFactory.createMarginParams(this, 0, 26));
            cuerpo.addView(UiFactory.createMenuRow(this, "💬", "Ayuda por WhatsApp", "Escribinos si tenés dudas",
                    -14976445, -1, -1838360,
                    new MenuClickListener(this, 3)));
            cuerpo.addView(UiFactory.createMenuRow(this, "🌱", "Conocer los cursos", "Mirá todo lo que ofrecemos",
                    -1, -14079965, -11184820,
                    new MenuClickListener(this, 1)));
            addPinButton(cuerpo);

            cuerpo.addView(createVersionLabel());
        }

        // Both branches build into the same root, so the header and scroll layout are identical.
        // Only the body's rows differ.
        setContentView(UiFactory.wrapWithWindowInsets(this, raiz));
    }

    /**
     * All link rows share one colour scheme. Most callers pass null for buscar, so only rows that
     * need search text carry one.
     */
    public final void addMenuItem(LinearLayout cuerpo, String emoji, String titulo, String descripcion,
                                  String url, String buscar) {
        cuerpo.addView(UiFactory.createMenuRow(this, emoji, titulo, descripcion, -1, -14079965, -11184820,
                new LinkClickListener(this, url, titulo, buscar)));
    }

    public final void addPinButton(LinearLayout cuerpo) {
        // Once the shortcut is pinned, puedeAgregarAccesoInicio returns false and the row disappears on
        // the next rebuild.
        if (!puedeAgregarAccesoInicio()) return;
        cuerpo.addView(UiFactory.createMenuRow(this, "📌", "Poner el ícono en mi celular",
                "Para abrir la app desde la pantalla principal",
                -1, -14079965, -11184820,
                new MenuClickListener(this, 4)));
    }

    /**
     * If the package lookup throws, version stays empty and the label shows only the app name.
     * Otherwise " · versión " and the versionName are appended after the name.
     */
    public final TextView createVersionLabel() {
        String version = "";
        try {
            version = " · versión " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {}
        TextView tvVersion = UiFactory.createTextView(this, "Tierra Fértil" + version, 15, -11184820, false);
        tvVersion.setGravity(Gravity.CENTER);
        tvVersion.setLayoutParams(UiFactory.createMarginParams(this, 12, 0));
        return tvVersion;
    }

    @Override
    public final void onResume() {
        super.onResume();
        armarMenu(); // por si entró/salió de la cuenta mientras estaba afuera

        // Una sola vez ofrecemos el ícono en la pantalla principal.
        SharedPreferences prefs = getSharedPreferences("ajustes", MODE_PRIVATE);
        // The flag is saved before the dialog appears, so tapping "Ahora no" or dismissing it
        // still counts as offered and the question never comes back. While pinning is unsupported
        // the flag stays false, and the check simply repeats on every resume.
        if (!prefs.getBoolean("acceso_ofrecido", false) && puedeAgregarAccesoInicio()) {
            prefs.edit().putBoolean("acceso_ofrecido", true).apply();
            new AlertDialog.Builder(this)
                    .setTitle("Tener la app siempre a mano")
                    .setMessage("¿Querés que agreguemos el ícono de Tierra Fértil a la pantalla principal "
                            + "de tu celular? Así la abrís con un solo toque.")
                    .setPositiveButton("Sí, agregar", new DialogClickListener(this, 0))
                    .setNegativeButton("Ahora no", null)
                    .show();
        }
    }
}
