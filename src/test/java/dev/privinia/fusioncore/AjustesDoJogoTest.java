/*
 * Drives the selector and game settings screens under Robolectric and checks the launch intent
 * that JOGAR produces. One test flips the two switches on the settings screen and rebuilds the
 * activities, showing that each value survives a restart and reaches the BootstrapActivity extras.
 * The other installs a game whose first launch asks for a metadata file, then feeds the picker one
 * refused file and one accepted file. Both go through jogar, which clicks play, drains the main
 * looper and consumes the next started activity, so each call sees only what was started since the
 * previous read.
 */
package dev.privinia.fusioncore;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Checkable;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;

import stubs.Dispositivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Game settings change what JOGAR sends, and the metadata pick of an encrypted game. */
@RunWith(RobolectricTestRunner.class)
public class AjustesDoJogoTest {

    /**
     * Returns null when the click started nothing; escolher relies on this to tell that a dialog
     * was shown instead of a launch.
     */
    private static Intent jogar(SelectorActivity tela) {
        tela.findViewById(R.id.play_button).performClick();
        // Idling runs whatever the click posted to the main looper before the started-activity
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(tela).getNextStartedActivity();
    }

    @Test
    public void ajustesMudamOQueJogarManda() throws Exception {
        // The first launch fixes the defaults this setup leaves: og_libunity on and
        // use_il2cpp2mono off.
        Dispositivo.preparar(true);
        SelectorActivity tela = Robolectric.buildActivity(SelectorActivity.class).setup().get();
        Intent boot = jogar(tela);
        assertEquals(BootstrapActivity.class.getName(), boot.getComponent().getClassName());
        assertTrue(boot.getBooleanExtra("og_libunity", false));
        // Each getBooleanExtra default is the opposite of the expected value, so the assertion
        // also fails when the extra is missing.
        assertFalse(boot.getBooleanExtra("use_il2cpp2mono", true));

        // A fresh activity is built because the earlier one's started intent was already consumed;
        // the intent that opens GameSettingsActivity is kept to rebuild that screen below.
        tela = Robolectric.buildActivity(SelectorActivity.class).setup().get();
        tela.findViewById(R.id.ajustes_button).performClick();
        Intent abrir = shadowOf(tela).getNextStartedActivity();
        assertEquals(GameSettingsActivity.class.getName(), abrir.getComponent().getClassName());
        GameSettingsActivity ajustes = Robolectric.buildActivity(GameSettingsActivity.class, abrir).setup().get();
        ajustes.findViewById(R.id.ajustes_jogo_libunity).performClick();

        // A restart keeps each switch apart, and JOGAR sends what they say.
        ajustes = Robolectric.buildActivity(GameSettingsActivity.class, abrir).setup().get();
        // Rebuilding with the same intent reloads the saved switches: libunity reads checked here,
        // yet the next JOGAR sends og_libunity false, so the switch and the extra are opposite.
        assertTrue(((Checkable) ajustes.findViewById(R.id.ajustes_jogo_libunity)).isChecked());
        assertFalse(((Checkable) ajustes.findViewById(R.id.ajustes_jogo_il2cpp2mono)).isChecked());
        boot = jogar(Robolectric.buildActivity(SelectorActivity.class).setup().get());
        assertFalse(boot.getBooleanExtra("og_libunity", true));
        assertFalse(boot.getBooleanExtra("use_il2cpp2mono", true));

        // Turning on il2cpp2mono leaves the libunity choice as it was, which the next launch
        // checks.
        ajustes.findViewById(R.id.ajustes_jogo_il2cpp2mono).performClick();
        boot = jogar(Robolectric.buildActivity(SelectorActivity.class).setup().get());
        assertFalse(boot.getBooleanExtra("og_libunity", true));
        assertTrue(boot.getBooleanExtra("use_il2cpp2mono", false));
    }

    /** Picks a file in the metadata dialog of an encrypted game; returns what was started after. */
    private static Intent escolher(SelectorActivity tela, byte[] arquivo) throws Exception {
        // For this game, play must start nothing and show the metadata dialog instead.
        assertNull(jogar(tela));
        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertTrue(dialogo.isShowing());
        ((AlertDialog) dialogo).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button asks for a document through a started-for-result
        // ACTION_OPEN_DOCUMENT intent.
        ShadowActivity.IntentForResult pedido = shadowOf(tela).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pedido.intent.getAction());
        shadowOf(tela).getNextStartedActivity(); // the same picker intent
        // The byte count in the uri gives each pick its own address, for example metadata10 for
        // the ten-byte refused file and metadata64 for the accepted one.
        Uri uri = Uri.parse("content://docs/metadata" + arquivo.length);
        shadowOf(tela.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(arquivo));
        shadowOf(tela).receiveResult(pedido.intent, Activity.RESULT_OK, new Intent().setData(uri));
        Intent depois = null;
        // Polls at most 250 times with 20 ms sleeps, about five seconds, and stops at the first
        // started activity or toast, because the picked file is checked asynchronously.
        for (int i = 0; i < 250 && depois == null && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            depois = shadowOf(tela).getNextStartedActivity();
        }
        return depois;
    }

    @Test
    public void metadataCifradaPedeArquivoComOMagico() throws Exception {
        // With this setup the first JOGAR asks for a metadata file instead of launching, as
        // escolher asserts.
        Dispositivo.preparar(false);
        Dispositivo.instalarJogo(true, "cifrado!".getBytes());
        SelectorActivity tela = Robolectric.buildActivity(SelectorActivity.class).setup().get();

        // A file whose first four bytes are not Dispositivo.MAGICA is refused with a toast and
        // starts nothing.
        assertNull(escolher(tela, "sem magico".getBytes()));
        assertEquals(tela.getString(R.string.selector_metadata_invalid), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // Sixty-four bytes starting with the four magic bytes is enough to be accepted.
        byte[] bom = new byte[64];
        System.arraycopy(Dispositivo.MAGICA, 0, bom, 0, 4);
        Intent boot = escolher(tela, bom);
        assertNotNull(boot);
        assertEquals(BootstrapActivity.class.getName(), boot.getComponent().getClassName());
        // The accepted file launches BootstrapActivity and shows no toast.
        assertNull(ShadowToast.getLatestToast());
        // The kept file is used from then on: no dialog again.
        assertNotNull(jogar(Robolectric.buildActivity(SelectorActivity.class).setup().get()));
    }
}
