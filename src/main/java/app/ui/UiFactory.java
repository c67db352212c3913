/*
 * Builds the views that both screens put together in code: texts, rows, buttons and the root that
 * keeps the screen clear of the system bars. Sizes are given in dp and sp and colours as ARGB ints.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Static helpers only; the private constructor keeps the class from being instantiated. Each
 * builder returns a fresh view with its listener already attached, so a caller only has to add it
 * to a parent.
 */
public final class UiFactory {

    private UiFactory() {}

    /**
     * Multiplies by the display density and rounds to the nearest pixel: at density 2.75, 16 dp
     * gives 44 px and 12 dp gives 33 px.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static TextView createTextView(Context context, String texto, int tamanoSp, int color, boolean negrita) {
        TextView tv = new TextView(context);
        tv.setText(texto);
        // The size is given in sp, so it follows the person's font-size setting as well as the
        // density.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, tamanoSp);
        tv.setTextColor(color);
        if (negrita) tv.setTypeface(Typeface.DEFAULT_BOLD);
        return tv;
    }

    // Ancho completo, alto justo, con márgenes arriba y abajo.
    public static LinearLayout.LayoutParams createMarginParams(Context context, int arribaDp, int abajoDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only top and bottom margins are set; left and right stay zero, so the view spans the
        // parent's full width.
        params.setMargins(0, dpToPx(context, arribaDp), 0, dpToPx(context, abajoDp));
        return params;
    }

    // Fila tocable: emoji a la izquierda, título y descripción a la derecha.
    public static LinearLayout createMenuRow(Context context, String emoji, String titulo, String descripcion,
                                             int fondo, int colorTitulo, int colorDescripcion,
                                             View.OnClickListener listener) {
        LinearLayout fila = new LinearLayout(context);
        fila.setOrientation(LinearLayout.HORIZONTAL);
        fila.setGravity(Gravity.CENTER_VERTICAL);
        // Each call builds a new drawable, so no two rows share one background object.
        fila.setBackground(createRoundedBackground(context, fondo));
        int pad = dpToPx(context, 16);
        fila.setPadding(pad, pad, pad, pad);
        // Clickable makes the whole row the tap target; Pantalla.tocar climbs from a text view to
        // its first clickable ancestor, which is this row.
        fila.setClickable(true);
        fila.setOnClickListener(listener);
        // Screen readers announce the row as one item, with the title and the description joined
        // by a period.
        fila.setContentDescription(titulo + ". " + descripcion);

        TextView tvEmoji = createTextView(context, emoji, 30, colorTitulo, false);
        tvEmoji.setPadding(0, 0, dpToPx(context, 14), 0);
        fila.addView(tvEmoji);

        LinearLayout textos = new LinearLayout(context);
        textos.setOrientation(LinearLayout.VERTICAL);
        textos.addView(createTextView(context, titulo, 21, colorTitulo, true));
        textos.addView(createTextView(context, descripcion, 17, colorDescripcion, false));
        // Zero width with weight 1 gives the text column all the space left after the emoji, so a
        // long description wraps inside the row.
        fila.addView(textos, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        // No top margin and 12 dp below, so consecutive rows end up 12 dp apart.
        fila.setLayoutParams(createMarginParams(context, 0, 12));
        return fila;
    }

    public static Button createPrimaryButton(Context context, String texto, int fondo, int colorTexto,
                                             View.OnClickListener listener) {
        Button boton = new Button(context);
        boton.setText(texto);
        // Turns off the default all-caps transform, so the label shows exactly as written.
        boton.setAllCaps(false);
        boton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        boton.setTypeface(Typeface.DEFAULT_BOLD);
        boton.setTextColor(colorTexto);
        boton.setBackground(createRoundedBackground(context, fondo));
        // A 56 dp minimum height keeps a large touch target whatever the label's length.
        boton.setMinHeight(dpToPx(context, 56));
        boton.setOnClickListener(listener);
        return boton;
    }

    // Botón de la barra oscura: texto claro sobre un fondo apenas más claro que la barra.
    public static Button createIconButton(Context context, String texto, String descripcion,
                                          View.OnClickListener listener) {
        Button boton = new Button(context);
        boton.setText(texto);
        boton.setAllCaps(false);
        boton.setContentDescription(descripcion);
        boton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        boton.setTextColor(-1);
        boton.setBackground(createRoundedBackground(context, -12625366));
        int pad = dpToPx(context, 10);
        // Only horizontal padding; the height comes from the 48 dp minimum set below.
        boton.setPadding(pad, 0, pad, 0);
        // At least 48 dp in each direction, even for a short label such as "A+".
        boton.setMinWidth(dpToPx(context, 48));
        boton.setMinHeight(dpToPx(context, 48));
        boton.setOnClickListener(listener);
        return boton;
    }

    /**
     * The app draws edge to edge, so the returned frame pads the root by the system bars' insets
     * and paints those strips in the header colour.
     */
    public static View wrapWithWindowInsets(Activity activity, View raiz) {
        FrameLayout marco = new FrameLayout(activity);
        marco.setBackgroundColor(-14274279);
        marco.addView(raiz, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The listener pads the frame, not raiz, so the frame's own background fills the padded
        // strips around the content.
        marco.setOnApplyWindowInsetsListener(new InsetsListener());
        return marco;
    }

    /**
     * Pads the view by the system-bar insets on each edge.
     */
    private static final class InsetsListener implements View.OnApplyWindowInsetsListener {
        @Override
        public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
            // API 30 and up read the system-bar insets by type; older versions use the
            // system-window inset getters instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets barras = insets.getInsets(WindowInsets.Type.systemBars());
                v.setPadding(barras.left, barras.top, barras.right, barras.bottom);
            } else {
                v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            // The insets are returned as received, without being consumed.
            return insets;
        }
    }

    /**
     * Fill colour plus 12 dp rounded corners; used by the menu rows and by both kinds of button.
     */
    private static GradientDrawable createRoundedBackground(Context context, int color) {
        GradientDrawable fondo = new GradientDrawable();
        fondo.setColor(color);
        fondo.setCornerRadius(dpToPx(context, 12));
        return fondo;
    }
}
