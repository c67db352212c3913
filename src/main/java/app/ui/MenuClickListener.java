/*
 * The home menu's buttons that are not page links, told apart by their action code:
 * 0 ingresar, 1 conocer los cursos, 2 cerrar sesión, 3 ayuda por WhatsApp, 4 poner el ícono.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;

import ar.com.norlano.app.MainActivity;

public final class MenuClickListener implements View.OnClickListener {

    // Número de WhatsApp de la ayuda (provisorio: poner el real, con código de país y sin "+").
    public static final String NUMERO_WHATSAPP = "5490000000000";

    private final MainActivity actividad;
    private final int accion;

    public MenuClickListener(MainActivity actividad, int accion) {
        this.actividad = actividad;
        this.accion = accion;
    }

    @Override
    public void onClick(View v) {
        switch (accion) {
            case 0:
                // La página de la cuenta muestra el formulario de ingreso; en modo ingreso la
                // pantalla web se cierra sola cuando aparece la cookie de la sesión.
                actividad.openWeb("https://tierrafertil.example/mi-cuenta/", "Ingresar", null, true);
                break;
            case 1:
                actividad.openWeb("https://tierrafertil.example/", "Conocer los cursos", null, false);
                break;
            case 2:
                CookieManager cookies = CookieManager.getInstance();
                cookies.removeAllCookies(null);
                cookies.flush();
                actividad.armarMenu();
                break;
            case 3:
                actividad.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://wa.me/" + NUMERO_WHATSAPP)));
                break;
            case 4:
                actividad.agregarAccesoInicio();
                break;
        }
    }
}
