/*
 * Answers of the home menu's dialogs, told apart by their action code: 0 agrega el ícono.
 */
package app.ui;

import android.content.DialogInterface;

import ar.com.norlano.app.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    private final MainActivity actividad;
    private final int accion;

    public DialogClickListener(MainActivity actividad, int accion) {
        this.actividad = actividad;
        this.accion = accion;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (accion == 0) actividad.agregarAccesoInicio();
    }
}
