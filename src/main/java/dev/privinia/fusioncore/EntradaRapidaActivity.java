/*
 * Quick entry point that decides how to start. If the game runtime is already open, it brings the
 * app's launcher task forward. If the target package is missing, it opens the selector without
 * auto-play. Otherwise it asks a player whose name is remembered but whose login is missing or
 * invalid whether to log in again or play as a guest. Choosing login stores a timestamped flag in
 * private preferences. ContaActivity later consumes that flag, and if it is still fresh the
 * selector is asked to start playing.
 */
package dev.privinia.fusioncore;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import dev.privinia.fusioncore.hooks.GameRuntime;
import dev.privinia.fusioncore.tools.Conta;

public class EntradaRapidaActivity extends AppCompatActivity {
    private static final String PREFS = "cricri_entrada_rapida";
    private static final String JOGAR_DEPOIS_DO_LOGIN = "jogar_depois_do_login";

    @Override
    protected void onCreate(Bundle salvo) {
        super.onCreate(salvo);

        if (GameRuntime.jogoAberto()) {
            voltarProApp();
            return;
        }

        if (!amongUsInstalado()) {
            abrirInicio(false);
            return;
        }

        Conta.Login login = Conta.carregar(this);
        String ultimoNome = Conta.nomeLembrado(this);
        // A null remembered name means no earlier player, and a valid login needs no prompt; both
        // go straight to auto-play.
        if (ultimoNome != null && (login == null || !login.valido())) {
            // An empty remembered name is shown with the generic no-name string instead of a
            // blank.
            String nome = ultimoNome.isEmpty()
                ? getString(R.string.conta_sem_nome)
                : ultimoNome;
            new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.entrada_login_title)
                .setMessage(getString(R.string.entrada_login_format, nome))
                .setPositiveButton(R.string.conta_entrar_de_novo, (dialog, item) -> entrarEDepoisJogar())
                .setNegativeButton(R.string.entrada_jogar_convidado, (dialog, item) -> abrirInicio(true))
                .setOnCancelListener(dialog -> finish())
                .show();
            return;
        }

        abrirInicio(true);
    }

    private void entrarEDepoisJogar() {
        // The flag is written before the login opens so it exists when ContaActivity reads it; it
        // is reset when abrirLogin returns false.
        marcarJogarDepoisDoLogin(this, true);
        if (Conta.abrirLogin(this)) {
            Toast.makeText(this, R.string.login_lembrete, Toast.LENGTH_LONG).show();
        } else {
            marcarJogarDepoisDoLogin(this, false);
            Toast.makeText(this, R.string.conta_sem_navegador, Toast.LENGTH_LONG).show();
        }
        finish();
    }

    private void abrirInicio(boolean jogarAgora) {
        // CLEAR_TOP with SINGLE_TOP reuses a selector already in the task, clearing anything above
        // it, instead of stacking a new one.
        Intent inicio = new Intent(this, SelectorActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (jogarAgora) inicio.putExtra("dev.privinia.fusioncore.JOGAR_AGORA", true);
        startActivity(inicio);
        finish();
    }

    private void voltarProApp() {
        Intent atual = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (atual != null) startActivity(atual.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }

    /**
     * getPackageInfo throws NameNotFoundException when the target package is absent; that is the
     * only way this returns false.
     */
    private boolean amongUsInstalado() {
        try {
            getPackageManager().getPackageInfo(BuildConfig.TARGET_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    /**
     * The flag and the current time are written in one edit, so the timestamp always matches the
     * last change; apply saves to disk in the background.
     */
    static void marcarJogarDepoisDoLogin(Context context, boolean ligar) {
        context.getSharedPreferences(PREFS, MODE_PRIVATE)
            .edit()
            .putBoolean(JOGAR_DEPOIS_DO_LOGIN, ligar)
            .putLong("quando", System.currentTimeMillis())
            .apply();
    }

    // The flag only counts if it was set within the last 15 minutes; it is cleared on read.
    static boolean consumirJogarDepoisDoLogin(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        // With the flag set at time t, a read at t+14 minutes gives 840000 < 900000 and counts; a
        // read at t+16 minutes gives 960000 and does not.
        boolean recente = prefs.getBoolean(JOGAR_DEPOIS_DO_LOGIN, false)
            && System.currentTimeMillis() - prefs.getLong("quando", 0L) < 15L * 60L * 1000L;
        // Cleared whether or not it counted, so each flag is used at most once.
        prefs.edit().putBoolean(JOGAR_DEPOIS_DO_LOGIN, false).apply();
        return recente;
    }

}
