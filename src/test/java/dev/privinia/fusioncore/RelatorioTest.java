/*
 * Checks the crash report offer on the main screen. abrir resets the dialog shadow, builds
 * SelectorActivity, advances the looper one second and returns the latest dialog only when it
 * shows the report title. falhar feeds an exception straight to the default uncaught handler. The
 * test runs: no offer, crash, offer, send through a chooser, no repeat offer, a second crash, then
 * copying to the clipboard when no activity can take the intent.
 */
package dev.privinia.fusioncore;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.Dispositivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A recorded crash makes the main screen offer the report once; "Mandar" sends or copies it. */
@RunWith(RobolectricTestRunner.class)
public class RelatorioTest {

    /** Opens the main screen and returns the report dialog it offers, or null. */
    private static AlertDialog abrir() {
        // Without the reset, a dialog left from an earlier activity could be returned as this
        // one's.
        ShadowDialog.reset();
        Robolectric.buildActivity(SelectorActivity.class).setup();
        // idleFor moves the looper clock a full second, so work posted with a delay up to that
        // runs too, not just what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        TextView titulo = d.findViewById(androidx.appcompat.R.id.alertTitle);
        // Other dialogs the screen shows are ignored by matching the title text.
        boolean relatorio = titulo != null
                && titulo.getText().toString().equals(d.getContext().getString(R.string.relatorio_titulo));
        return relatorio ? (AlertDialog) d : null;
    }

    private static void falhar(String motivo) throws InterruptedException {
        Thread.sleep(5); // crash files are named by the millisecond
        // A fresh thread that never starts is passed as the failing thread, so a crash is recorded
        // without anything actually throwing.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(new Thread("jogo"), new IllegalStateException(motivo));
    }

    @Test
    public void falhaOferecidaUmaVezEMandadaOuCopiada() throws Exception {
        Dispositivo.preparar(true);
        assertNull(abrir()); // also installs the crash detector
        falhar("quebrou no lobby");

        AlertDialog oferta = abrir();
        // The positive button sends the report; idling lets the resulting startActivity be
        // recorded.
        oferta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent escolha = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
        Intent email = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        String texto = email.getStringExtra(Intent.EXTRA_TEXT);
        // The report body carries the game version set by Dispositivo and the exception message.
        assertTrue(texto, texto.contains("Jogo: 16.0.5") && texto.contains("quebrou no lobby"));
        // The same crash is not offered a second time.
        assertNull(abrir());

        // A newer crash is offered again; with no app to send it, the report is copied.
        falhar("quebrou de novo");
        // With checkActivities on, starting an intent that no activity resolves fails, which makes
        // the app fall back to copying.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        abrir().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clip = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().contains("quebrou de novo"));
        // The copy is also confirmed to the user by a toast.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.relatorio_copiado),
                ShadowToast.getTextOfLatestToast());
    }
}
