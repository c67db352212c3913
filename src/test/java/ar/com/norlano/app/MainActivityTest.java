/*
 * Drives the home menu under Robolectric and checks it as a person sees it, through Pantalla's
 * reading of visible texts and its taps. A session is faked by putting a cookie whose name starts
 * with wordpress_logged_in_ into the CookieManager before the activity is built; without it the
 * welcome layout shows. The tests cover the texts of each state, the extras of the intent that
 * opens WebActivity, logging out, the help chat intent, and pinning the home-screen shortcut,
 * including a refusal and the offer dialog that appears on a single launch.
 */
package ar.com.norlano.app;

import static ar.com.norlano.app.Pantalla.textos;
import static ar.com.norlano.app.Pantalla.tocar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String SITIO = "https://tierrafertil.example/";

    /**
     * The cookie goes in before setup, so the menu is built with the session already present.
     */
    private static MainActivity abrir(boolean logueada) {
        if (logueada) CookieManager.getInstance().setCookie(SITIO, "wordpress_logged_in_abc=x");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Taps the visible text and takes the next activity the menu started; it must be WebActivity,
     * and the caller checks its extras.
     */
    private static Intent abrioWeb(MainActivity actividad, String fila) {
        tocar(actividad, fila);
        Intent intent = shadowOf(actividad).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * The last visible text in screen order; the tests expect the version line there.
     */
    private static String ultimo(List<String> textos) {
        return textos.get(textos.size() - 1);
    }

    @Test
    public void elLanzadorDelManifiestoAbreElMenu() {
        // Resolves the launcher entry from the manifest, so this fails if that entry names another
        // activity.
        Intent lanzador = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ar.com.norlano.app");
        assertEquals(MainActivity.class.getName(), lanzador.getComponent().getClassName());
        MainActivity actividad = Robolectric.buildActivity(MainActivity.class, lanzador).setup().get();
        assertTrue(textos(actividad).contains("Tu espacio de aprendizaje"));
    }

    @Test
    public void sinSesionMuestraLaBienvenida() {
        List<String> textos = textos(abrir(false));
        assertTrue(textos.containsAll(List.of("¡Bienvenida, bienvenido!", "Ingresar", "Ayuda por WhatsApp",
                "Conocer los cursos")));
        // The logout row must appear only when there is a session.
        assertFalse(textos.contains("Cerrar sesión"));
        assertEquals("Tierra Fértil · versión 1.0", ultimo(textos));
    }

    @Test
    public void conSesionMuestraElMenu() {
        List<String> textos = textos(abrir(true));
        assertTrue(textos.containsAll(List.of("¡Hola! 👋", "Mis cursos", "Mis certificados", "Mis descargas",
                "Mis aplicaciones", "Mi cuenta", "Mis compras", "Mis suscripciones", "Mis datos",
                "¿Necesitás una mano?", "Ayuda por WhatsApp", "Cerrar sesión")));
        assertFalse(textos.contains("Ingresar"));
        assertEquals("Tierra Fértil · versión 1.0", ultimo(textos));
    }

    @Test
    public void unaFilaAbreSuPaginaConTituloYBusqueda() {
        Intent intent = abrioWeb(abrir(true), "Mis certificados");
        // The row's url, title and search text travel as extras.
        assertEquals(SITIO + "perfil-2/", intent.getStringExtra("url"));
        assertEquals("Mis certificados", intent.getStringExtra("titulo"));
        assertEquals("/certificados/", intent.getStringExtra("buscar"));
        // The getter's default is true, so reading false proves the row set "ingreso" to false
        // explicitly.
        assertFalse(intent.getBooleanExtra("ingreso", true));
    }

    @Test
    public void ingresarAbreLaCuentaEnModoIngreso() {
        Intent intent = abrioWeb(abrir(false), "Ingresar");
        assertEquals(SITIO + "mi-cuenta/", intent.getStringExtra("url"));
        // The default here is false, so true can only come from the extra itself.
        assertTrue(intent.getBooleanExtra("ingreso", false));
    }

    @Test
    public void conocerLosCursosAbreElSitio() {
        Intent intent = abrioWeb(abrir(false), "Conocer los cursos");
        assertEquals(SITIO, intent.getStringExtra("url"));
        assertFalse(intent.getBooleanExtra("ingreso", true));
    }

    @Test
    public void cerrarSesionBorraLasCookiesYVuelveALaBienvenida() {
        MainActivity actividad = abrir(true);
        tocar(actividad, "Cerrar sesión");
        // Every cookie is removed, so nothing remains for the site.
        assertNull(CookieManager.getInstance().getCookie(SITIO));
        assertTrue(textos(actividad).contains("¡Bienvenida, bienvenido!"));
    }

    @Test
    public void whatsappAbreElChatFueraDeLaApp() {
        MainActivity actividad = abrir(false);
        tocar(actividad, "Ayuda por WhatsApp");
        Intent intent = shadowOf(actividad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().startsWith("https://wa.me/"));
    }

    @Test
    public void elIconoSeFijaUnaVezYSiSeRechazaSeExplica() {
        MainActivity actividad = abrir(true);
        ShortcutManager sm = actividad.getSystemService(ShortcutManager.class);
        tocar(actividad, "Poner el ícono en mi celular");
        assertEquals("inicio", sm.getPinnedShortcuts().get(0).getId());
        // armarMenu rebuilds the menu; with the shortcut already pinned, the offer row is left
        // out.
        actividad.armarMenu();
        assertFalse(textos(actividad).contains("Poner el ícono en mi celular"));

        // Un acceso deshabilitado hace que el lanzador rechace el pedido.
        sm.disableShortcuts(Collections.singletonList("inicio"));
        // Called directly because the row is no longer on screen; the refusal opens the dialog
        // checked below.
        actividad.agregarAccesoInicio();
        assertEquals("Agregar el ícono a mano",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void laOfertaDelIconoApareceUnaSolaVez() {
        MainActivity actividad = abrir(false);
        // Building the activity opens the offer dialog on its own.
        AlertDialog oferta = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tener la app siempre a mano", shadowOf(oferta).getTitle().toString());
        oferta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the button click queued on the main looper before the pinned shortcuts are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("inicio", actividad.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getId());

        // Clears the recorded dialogs, so the null check below sees only what the second launch
        // shows.
        ShadowAlertDialog.reset();
        // A second launch does not offer again, so the record of the offer outlives the first
        // activity instance.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
