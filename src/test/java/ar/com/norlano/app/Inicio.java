/*
 * The start: does Android's part under Robolectric, the stand-in for the device here. It creates
 * and resumes the manifest's launcher activity, prints the texts on its screen in order and exits
 * with 0, or 1 when the launch fails.
 * Run: mvn -q test-compile exec:java
 */
package ar.com.norlano.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

public final class Inicio {

    public static void main(String[] args) {
        org.junit.runner.Result resultado = JUnitCore.runClasses(Arranque.class);
        for (Failure falla : resultado.getFailures()) System.err.println(falla.getTrace());
        // El hilo principal de Robolectric no es daemon: sin exit, la JVM no termina.
        System.exit(resultado.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Arranque {
        @Test
        public void abrir() throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> clase = Class.forName(lanzador.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity actividad = Robolectric.buildActivity(clase, lanzador).setup().get();
            for (String texto : Pantalla.textos(actividad)) {
                System.out.println(texto);
            }
        }
    }
}
