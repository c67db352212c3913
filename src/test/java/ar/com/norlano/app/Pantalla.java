/*
 * Reads a screen built in code as a person would: its texts in order, and a tap on the control
 * that shows a given text.
 */
package ar.com.norlano.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class Pantalla {

    private Pantalla() {}

    static List<String> textos(Activity actividad) {
        List<String> textos = new ArrayList<>();
        juntar(actividad.getWindow().getDecorView(), textos);
        return textos;
    }

    private static void juntar(View vista, List<String> textos) {
        if (vista.getVisibility() != View.VISIBLE) return;
        if (vista instanceof TextView) textos.add(((TextView) vista).getText().toString());
        if (vista instanceof ViewGroup) {
            ViewGroup grupo = (ViewGroup) vista;
            for (int i = 0; i < grupo.getChildCount(); i++) juntar(grupo.getChildAt(i), textos);
        }
    }

    // Toca el control que muestra el texto: el propio texto o la fila que lo contiene.
    static void tocar(Activity actividad, String texto) {
        View vista = buscar(actividad.getWindow().getDecorView(), texto);
        if (vista == null) throw new AssertionError("No está en pantalla: " + texto);
        while (!vista.isClickable()) vista = (View) vista.getParent();
        vista.performClick();
    }

    private static View buscar(View vista, String texto) {
        if (vista.getVisibility() != View.VISIBLE) return null;
        if (vista instanceof TextView && texto.contentEquals(((TextView) vista).getText())) return vista;
        if (vista instanceof ViewGroup) {
            ViewGroup grupo = (ViewGroup) vista;
            for (int i = 0; i < grupo.getChildCount(); i++) {
                View hallada = buscar(grupo.getChildAt(i), texto);
                if (hallada != null) return hallada;
            }
        }
        return null;
    }
}
