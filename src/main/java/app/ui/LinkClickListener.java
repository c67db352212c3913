/*
 * A link row of the home menu: opens its page in WebActivity, with its title and search text.
 */
package app.ui;

import android.view.View;

import ar.com.norlano.app.MainActivity;

public final class LinkClickListener implements View.OnClickListener {

    private final MainActivity actividad;
    private final String url;
    private final String titulo;
    private final String buscar;

    public LinkClickListener(MainActivity actividad, String url, String titulo, String buscar) {
        this.actividad = actividad;
        this.url = url;
        this.titulo = titulo;
        this.buscar = buscar;
    }

    @Override
    public void onClick(View v) {
        actividad.openWeb(url, titulo, buscar, false);
    }
}
