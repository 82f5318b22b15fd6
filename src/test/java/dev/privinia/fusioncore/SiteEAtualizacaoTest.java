/*
 * Runs SelectorActivity against the ServidorDoSite stub: before each test the stub is cleared and
 * ModsRemotos' chaveParaTeste is set by reflection to the stub's public key, then set back to null
 * afterwards. The first test publishes a mod whose bytes fail their declared hash and checks it
 * stays out of the list, that a toast reports incomplete site mods and that the live guide names
 * it. The second offers an update whose first download fails the hash, retries with good bytes and
 * checks the PackageInstaller session it commits. esperar polls background work, draining the main
 * looper each pass.
 */
package dev.privinia.fusioncore;

import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import dev.privinia.fusioncore.tools.ModsRemotos;
import stubs.Dispositivo;
import stubs.servidor.ServidorDoSite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The site catalog joined into the Mods list and the app update block, through SelectorActivity. */
@RunWith(RobolectricTestRunner.class)
public class SiteEAtualizacaoTest {

    @Before
    public void antes() throws Exception {
        Dispositivo.preparar(true);
        ServidorDoSite.zerar();
        // A static set by reflection lasts beyond this test, which is why depois clears it.
        ReflectionHelpers.setStaticField(ModsRemotos.class, "chaveParaTeste", ServidorDoSite.chavePublica());
    }

    @After
    public void depois() {
        ReflectionHelpers.setStaticField(ModsRemotos.class, "chaveParaTeste", null);
    }

    @Test
    public void modDoSiteEntraNaListaEOQueNaoConfereFalta() throws Exception {
        // The declared sha256 is not expected to match the bytes "outro", so this mod fails its
        // check and must be missing from the list.
        ServidorDoSite.colocarMod(new JSONObject().put("id", "site.ruim").put("name", "Mod Ruim")
                .put("version", "2.0").put("sha256", "ab".repeat(32)), "outro".getBytes());
        SelectorActivity tela = Robolectric.buildActivity(SelectorActivity.class).setup().get();
        String incompletos = tela.getString(R.string.mods_do_site_incompletos);
        // Both the toast and the site's example mod on the Início list arrive from another thread,
        // so the test polls for them together.
        esperar(() -> ShadowToast.showedToast(incompletos)
                && textos(tela.findViewById(R.id.inicio_mods_lista)).contains("Exemplo do site"));
        tela.findViewById(R.id.nav_mods).performClick();
        String lista = textos(tela.findViewById(R.id.mods_list));
        // A site mod row shows author and version followed by the mod_do_site marker.
        assertTrue(lista, lista.contains("por CriCri BR · v1.0.0" + tela.getString(R.string.mod_do_site)));
        assertFalse(lista.contains("Mod Ruim"));

        // The live guide turns the mods on and names the listed site mod that is still missing.
        tela.findViewById(R.id.live_guia_link).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the guide dialog turns the mods on; the next dialog's message must end by
        // naming the mod that failed its check.
        shadowOf(Looper.getMainLooper()).idle();
        String recado = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message))
                .getText().toString();
        assertTrue(recado, recado.endsWith(": Mod Ruim."));
        // ... and asks the site again at once, which is still incomplete.
        esperar(() -> ShadowToast.shownToastCount() == 2);
    }

    @Test
    public void atualizacaoConfereBaixaEEntregaAoInstalador() throws Exception {
        // Filling with i*31 cut to a byte gives varied content; byte 7 is 217 (0xD9), and the XOR
        // makes it 0xD8, a one-bit change in errado.
        byte[] apk = new byte[200_000];
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i * 31);
        ServidorDoSite.ofertarApp(12, "1.1", apk);
        byte[] errado = apk.clone();
        errado[7] ^= 1;
        // The file served at the update path for version code 12 starts as the altered copy, so
        // the first download cannot pass the hash.
        ServidorDoSite.colocarArquivo("updates.example", "/app/CriCri-Mods-12.apk", errado);
        // Makes canRequestPackageInstalls report true for this package.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        SelectorActivity tela = Robolectric.buildActivity(SelectorActivity.class).setup().get();
        View bloco = tela.findViewById(R.id.bloco_atualizacao);
        esperar(() -> bloco.getVisibility() == View.VISIBLE);
        assertEquals(tela.getString(R.string.atualizacao_titulo, "1.1"), texto(tela, R.id.atualizacao_titulo));

        tela.findViewById(R.id.atualizacao_atualizar).performClick();
        // The one-bit change fails the hash: the error text shows and the button becomes "try
        // again".
        esperar(() -> texto(tela, R.id.atualizacao_texto).equals(tela.getString(R.string.atualizacao_erro_hash)));
        assertEquals(tela.getString(R.string.atualizacao_tentar_de_novo), texto(tela, R.id.atualizacao_atualizar));

        // The correct bytes replace the file at the same path for the retry.
        ServidorDoSite.colocarArquivo("updates.example", "/app/CriCri-Mods-12.apk", apk);
        List<String> vistos = new ArrayList<>();
        // The observer records the status text on every change, so the passing 100% progress state
        // can be checked after it is gone.
        new ViewModelProvider(tela).get(SelectorActivity.AtualizacaoNaTela.class).mudancas
                .observeForever(x -> vistos.add(texto(tela, R.id.atualizacao_texto)));
        tela.findViewById(R.id.atualizacao_atualizar).performClick();
        PackageInstaller instalador = tela.getPackageManager().getPackageInstaller();
        String instalando = tela.getString(R.string.atualizacao_instalando);
        // Waits for both the installing text and an open installer session.
        esperar(() -> vistos.contains(instalando) && !instalador.getAllSessions().isEmpty());
        // Joins the install thread by name, at most 5 s, so its last posts are queued before the
        // looper is idled.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("cricri-instalar-app")) t.join(5000);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(vistos.toString(), vistos.contains(tela.getString(R.string.atualizacao_baixando, 100)));
        assertEquals(tela.getPackageName(), instalador.getAllSessions().get(0).getAppPackageName());
        // Committed with the app's result receiver (Robolectric's installer then answers at once
        // with a bare intent, without a status, which the app shows as an install error), mutable
        // so that a real installer can add the status and the confirmation to it.
        Map<Integer, PackageInstaller.Session> sessoes = ReflectionHelpers.getField(shadowOf(instalador), "sessions");
        // The session's status receiver is read from the shadow's private fields by reflection.
        RoboIntentSender recebedor = ReflectionHelpers.getField(Shadow.extract(sessoes.values().iterator().next()), "statusReceiver");
        assertFalse(shadowOf(recebedor.getPendingIntent()).isImmutable());

        // "Later" hides the block, and a newly built activity keeps it hidden, so the choice is
        // stored.
        tela.findViewById(R.id.atualizacao_depois).performClick();
        assertEquals(View.GONE, bloco.getVisibility());
        assertEquals(View.GONE, Robolectric.buildActivity(SelectorActivity.class).setup().get()
                .findViewById(R.id.bloco_atualizacao).getVisibility());
    }

    /**
     * Polls at most 200 times 50 ms, about 10 s, idling the main looper each pass; the final
     * assert fails if the condition never held.
     */
    private static void esperar(BooleanSupplier ate) throws InterruptedException {
        for (int i = 0; i < 200 && !ate.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ate.getAsBoolean());
    }

    private static String texto(SelectorActivity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    private static String textos(View v) {
        // A TextView ends its text with a newline, groups join their children depth-first and
        // other views add nothing; visibility is not checked, so hidden rows count too.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s.append(textos(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }
}
