/*
 * Turns raw loader status lines into one of a few loading messages and uses the text view's tag to
 * avoid repeating the same message.
 */
package dev.privinia.fusioncore;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

public final class EsperaDoJogo {
    private static final String TAG = "EsperaDoJogo";

    private EsperaDoJogo() {}

    /**
     * Matching ignores case and stops at the first hit, so "Downloading interop" gives
     * espera_so_desta_vez; null or unmatched input gives loading.
     */
    static int recurso(String bruto) {
        String parte = bruto == null ? "" : bruto.toLowerCase(Locale.ROOT);
        if (parte.contains("cpp2il") || parte.contains("interop")) {
            return R.string.espera_so_desta_vez;
        }
        if (parte.contains("download")) {
            return R.string.bootstrap_status_downloading_libunity;
        }
        if (parte.contains("preloader") || parte.contains("chainloader")) {
            return R.string.espera_mods;
        }
        return R.string.loading;
    }

    public static String frase(TextView view, String status) {
        Log.i(TAG, "BepInEx: " + status);
        String mensagem = view.getContext().getString(recurso(status));
        // Returns null when the message equals the one stored in the tag; sumiu clears the tag so
        // the next status is shown again.
        if (mensagem.equals(view.getTag())) return null;
        view.setTag(mensagem);
        return mensagem;
    }

    public static void sumiu(View root) {
        View texto = root == null ? null : root.findViewById(R.id.loadingText);
        if (texto != null) texto.setTag(null);
    }
}
