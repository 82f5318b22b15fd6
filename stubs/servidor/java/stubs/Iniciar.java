/*
 * The start (README): Robolectric is the Android host on these machines. This boots the app on the
 * stand-in device (Dispositivo), launches StubActivity, follows it into SelectorActivity and prints
 * the texts the screen shows. -Djogo=ausente leaves the game out; -Dtocar=id,id,... taps the views
 * with those ids or texts (or "voltar" presses back) one after another, printing the screen after
 * each.
 */
package stubs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import dev.privinia.fusioncore.StubActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Iniciar {
    private Activity tela;

    @Test
    public void iniciar() throws Exception {
        boolean comJogo = !"ausente".equals(System.getProperty("jogo"));
        Dispositivo.preparar(comJogo);
        System.out.println(comJogo ? "(aparelho: jogo " + Dispositivo.VERSAO_DO_JOGO + " instalado)"
                : "(aparelho: sem o jogo)");
        tela = Robolectric.buildActivity(StubActivity.class).setup().get();
        seguir();
        imprimir();
        String toques = System.getProperty("tocar", "");
        for (String toque : toques.split(",")) {
            if (toque.isBlank()) continue;
            System.out.println("\n>>> " + toque);
            Dialog dialogo = ShadowDialog.getLatestDialog();
            if (toque.equals("voltar")) {
                if (dialogo != null && dialogo.isShowing()) dialogo.dismiss();
                else tela.onBackPressed();
            } else {
                View raiz = dialogo != null && dialogo.isShowing()
                        ? dialogo.getWindow().getDecorView() : tela.getWindow().getDecorView();
                View alvo = visivel(raiz, tela.getResources().getIdentifier(toque, "id", tela.getPackageName()));
                if (alvo == null) alvo = visivel(raiz, tela.getResources().getIdentifier(toque, "id", "android"));
                if (alvo == null) alvo = comTexto(raiz, toque);
                if (alvo == null) {
                    System.out.println("(não há " + toque + " nesta tela)");
                    continue;
                }
                // As a finger does: the touch goes to the nearest clickable view holding the target.
                while (!alvo.isClickable() && alvo.getParent() instanceof View) alvo = (View) alvo.getParent();
                alvo.performClick();
            }
            seguir();
            imprimir();
        }
    }

    /** Runs what is due and moves to each activity the current one starts. */
    private void seguir() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50); // the app's own worker threads (network, files) run meanwhile
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent proxima = shadowOf(tela).getNextStartedActivity();
            if (proxima == null) continue;
            if (proxima.getComponent() == null) {
                System.out.println("(abre fora do app: " + proxima.getAction() + " " + proxima.getDataString() + ")");
                continue;
            }
            try {
                Class<? extends Activity> classe = Class.forName(proxima.getComponent().getClassName())
                        .asSubclass(Activity.class);
                tela = Robolectric.buildActivity(classe, proxima).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void imprimir() {
        System.out.println("=== " + tela.getClass().getSimpleName() + " ===");
        escrever(tela.getWindow().getDecorView());
        Dialog dialogo = ShadowDialog.getLatestDialog();
        if (dialogo != null && dialogo.isShowing()) {
            System.out.println("--- diálogo ---");
            escrever(dialogo.getWindow().getDecorView());
        }
    }

    /** The first view with that id that is on screen. */
    private static View visivel(View v, int id) {
        if (id == 0 || v.getVisibility() != View.VISIBLE) return null;
        if (v.getId() == id) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View achado = visivel(((ViewGroup) v).getChildAt(i), id);
                if (achado != null) return achado;
            }
        }
        return null;
    }

    /** The first view on screen showing that text (buttons made in code have no id). */
    private static View comTexto(View v, String texto) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && texto.equalsIgnoreCase(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View achado = comTexto(((ViewGroup) v).getChildAt(i), texto);
                if (achado != null) return achado;
            }
        }
        return null;
    }

    private static void escrever(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence texto = ((TextView) v).getText();
            String marca = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") : "";
            if (texto != null && texto.length() > 0 || !marca.isEmpty()) System.out.println(marca + texto);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) escrever(g.getChildAt(i));
        }
    }
}
