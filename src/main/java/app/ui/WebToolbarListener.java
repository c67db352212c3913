/*
 * The web screen's buttons, told apart by their action code: 0 achicar la letra, 1 agrandarla,
 * 2 volver al menú, 3 reintentar la carga, 4 volver atrás.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import ar.com.norlano.app.MainActivity;
import ar.com.norlano.app.WebActivity;

/**
 * One instance per button, each built with its own action code; a code outside 0 to 4 makes the
 * tap do nothing.
 */
public final class WebToolbarListener implements View.OnClickListener {

    private final WebActivity actividad;
    private final int accion;

    public WebToolbarListener(WebActivity actividad, int accion) {
        this.actividad = actividad;
        this.accion = accion;
    }

    @Override
    public void onClick(View v) {
        switch (accion) {
            case 0:
                // cambiarLetra receives the step, minus 10 here and plus 10 for action 1.
                actividad.cambiarLetra(-10);
                break;
            case 1:
                actividad.cambiarLetra(10);
                break;
            case 2:
                // CLEAR_TOP with SINGLE_TOP brings back an existing menu activity, closing
                // anything above it and reusing that instance; finish then closes this screen as
                // well.
                actividad.startActivity(new Intent(actividad, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                actividad.finish();
                break;
            case 3:
                // The error panel is hidden and the loading layer shown before the reload;
                // onPageFinished hides the layer again, and a main-frame error shows the panel
                // again.
                actividad.errorView.setVisibility(View.GONE);
                actividad.loadingView.setVisibility(View.VISIBLE);
                actividad.webView.reload();
                break;
            case 4:
                actividad.manejarAtras();
                break;
        }
    }
}
