/*
 * Opens a finished download of this web screen (its id is in WebActivity.idsDescargas), as the
 * toast of empezarDescarga promises. Downloads this screen did not start are ignored; a failed
 * download, or a file that no app opens, stays in Downloads as it is.
 */
package app.ui;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ar.com.norlano.app.WebActivity;

public final class DownloadCompleteReceiver extends BroadcastReceiver {

    private final WebActivity actividad;

    public DownloadCompleteReceiver(WebActivity actividad) {
        this.actividad = actividad;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (!actividad.idsDescargas.remove(id)) return;
        DownloadManager gestor = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Null when the download did not succeed.
        Uri archivo = gestor.getUriForDownloadedFile(id);
        if (archivo == null) return;
        Intent abrir = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(archivo, gestor.getMimeTypeForDownloadedFile(id))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            actividad.startActivity(abrir);
        } catch (ActivityNotFoundException ignored) {}
    }
}
