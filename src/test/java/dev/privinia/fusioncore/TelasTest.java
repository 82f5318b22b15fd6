/*
 * Walks one SelectorActivity through every screen it opens: Início, Mods with a mod sheet, Conta
 * with two how-to dialogs, the connecting overlay, About with its notices and licence, and the
 * settings and level activities. Each screen must show its string resources. textos gathers
 * visible TextView text depth-first and fails when CRU finds a %s, %1$d or %f style argument, an
 * "@string/" or "@id/" reference, or a standalone ten-digit number beginning with 21. contem names
 * the missing resource entry, abrir builds the activity the last click asked for, and esperar
 * polls for background work.
 */
package dev.privinia.fusioncore;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import dev.privinia.fusioncore.tools.ChaveBr;
import stubs.Dispositivo;
import stubs.servidor.ServidorDoSite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 3: each layout opens through the screen that uses it, with its texts and no placeholder left. */
@RunWith(RobolectricTestRunner.class)
public class TelasTest {
    /** A format argument or a resource id shown as text. */
    private static final Pattern CRU = Pattern.compile("%(\\d+\\$)?[sdf]|@(string|id)/|\\b21[0-9]{8}\\b");

    @Test
    public void cadaTelaAbreComSeusTextos() throws Exception {
        Dispositivo.preparar(true);
        ServidorDoSite.zerar();
        SelectorActivity a = Robolectric.buildActivity(SelectorActivity.class).setup().get();
        // Drains posted work so the Início mod list is filled before it is counted.
        ShadowLooper.idleMainLooper();
        View raiz = a.findViewById(R.id.selector_root);
        contem(a, textos(raiz), R.string.jogo_pronto, R.string.jogar, R.string.aba_inicio,
                R.string.aba_mods, R.string.aba_conta, R.string.inicio_mods_titulo, R.string.sobre_link);
        assertTrue(((LinearLayout) a.findViewById(R.id.inicio_mods_lista)).getChildCount() > 0);

        // Mods: item_mod rows, then a mod's sheet.
        a.findViewById(R.id.nav_mods).performClick();
        String mods = textos(raiz);
        contem(a, mods, R.string.mods_dica, R.string.oficina_nome, R.string.oficina_em_breve,
                R.string.mod_sempre_ligado);
        // The Replay row's author line is mod_autor_format filled with CriCri and 1.4.0.
        assertTrue(mods, mods.contains(a.getString(R.string.mod_autor_format, "CriCri", "1.4.0")));
        ((LinearLayout) a.findViewById(R.id.mods_list)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        // The activity keeps the last sheet it opened in ultimaFolha, which is read here instead
        // of the dialog shadow.
        String folha = textos(a.ultimaFolha.getWindow().getDecorView());
        contem(a, folha, R.string.sheet_ligado, R.string.sheet_detalhes_titulo,
                R.string.sheet_onde_titulo, R.string.conta_fechar);
        assertTrue(folha, folha.contains("Replay")
                && folha.contains(a.getString(R.string.sheet_autor_format, "CriCri", "1.4.0"))
                && folha.contains(a.getString(R.string.novidades_o_que_chegou_format, "1.4.0"))
                && folha.contains(a.getString(R.string.sheet_compat_format, Dispositivo.VERSAO_DO_JOGO)));
        a.ultimaFolha.findViewById(R.id.sheet_fechar).performClick();

        // Conta, with the two how-to dialogs.
        a.findViewById(R.id.nav_conta).performClick();
        ShadowLooper.idleMainLooper();
        contem(a, textos(raiz), R.string.conta_convidado_nome, R.string.conta_convidado_status,
                R.string.chave_br_titulo, R.string.chave_br_sem, R.string.chave_br_outro_jeito,
                R.string.twitch_titulo, R.string.twitch_precisa_br, R.string.nivel_ver);
        // The account block must sit inside the Conta tab's slot, checked by comparing its parent
        // view.
        assertSame(a.findViewById(R.id.conta_lugar_conta), a.findViewById(R.id.bloco_conta).getParent());
        a.findViewById(R.id.conta_entrar).performClick();
        contem(a, textos(dialogo()), R.string.login_como_title, R.string.login_como_texto, R.string.login_abrir);
        ShadowDialog.getLatestDialog().dismiss();
        a.findViewById(R.id.chave_br_colar_link).performClick();
        ListView opcoes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picking the third option (position 2) opens the how-to dialog checked next.
        opcoes.performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        contem(a, textos(dialogo()), R.string.chave_como_titulo, R.string.chave_como_texto, R.string.chave_abrir_site);
        ShadowDialog.getLatestDialog().dismiss();

        // The waiting overlay, from "Conectar", until the link is open; then cancelled.
        a.findViewById(R.id.chave_br_botao).performClick();
        // The overlay view is kept before cancelling, since cancelling sets telaLigando to null.
        View ligando = a.telaLigando;
        // Waits for the "open again" button, which shows once the link has been opened.
        esperar(() -> ligando.findViewById(R.id.ligando_abrir).getVisibility() == View.VISIBLE);
        contem(a, textos(ligando), R.string.ligando_titulo_texto, R.string.ligando_texto_dica,
                R.string.chave_br_abrir_de_novo, R.string.login_cancelar);
        ligando.findViewById(R.id.ligando_cancelar).performClick();
        assertNull(a.telaLigando);

        // About, its third-party notices and the licence, read from the assets.
        a.findViewById(R.id.about_button).performClick();
        contem(a, textos(dialogo()), R.string.about_title, R.string.about_third_party, R.string.about_close);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The About dialog's negative button opens the third-party notices, whose own negative
        // button opens the licence.
        String terceiros = textos(dialogo());
        assertTrue(terceiros.contains(asset(a, "legal/TERCEIROS.txt")));
        contem(a, terceiros, R.string.about_view_license);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(textos(dialogo()).contains(asset(a, "legal/LICENSE.txt")));
        ShadowDialog.getLatestDialog().dismiss();

        // The game settings screen, from "Ajustes".
        shadowOf(a).clearNextStartedActivities();
        // Earlier started intents are cleared above so abrir picks up the one from Ajustes.
        a.findViewById(R.id.ajustes_button).performClick();
        Activity ajustes = abrir(a);
        contem(ajustes, textos(ajustes.findViewById(R.id.ajustes_jogo_root)), R.string.ajustes_jogo_titulo,
                R.string.ajustes_jogo_libunity, R.string.ajustes_jogo_libunity_descricao,
                R.string.ajustes_jogo_il2cpp2mono, R.string.ajustes_jogo_il2cpp2mono_descricao);

        // The level screen, with a key, drawn from the account's data.
        ChaveBr.salvar(a, ServidorDoSite.chaves().get(0));
        // The shadow network gets internet capability so the level screen goes on to load its
        // data.
        ConnectivityManager rede = a.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(rede).setNetworkCapabilities(rede.getActiveNetwork(), internet);
        a.findViewById(R.id.conta_nivel).performClick();
        Activity nivel = abrir(a);
        // The data section turns visible only after loading finishes in the background.
        esperar(() -> nivel.findViewById(R.id.nivel_dados).getVisibility() == View.VISIBLE);
        contem(nivel, textos(nivel.findViewById(R.id.nivel_root)), R.string.nivel_titulo,
                R.string.nivel_pronto, R.string.nivel_secao_ranking, R.string.nivel_secao_numeros,
                R.string.nivel_secao_raros, R.string.nivel_secao_sorteio, R.string.nivel_secao_perfil,
                R.string.nivel_secao_fila, R.string.nivel_stat_partidas);
    }

    /**
     * Idles first so the click's startActivity is recorded, then builds the class named in the
     * intent's component with that intent.
     */
    private static Activity abrir(Activity de) {
        ShadowLooper.idleMainLooper();
        Intent proxima = shadowOf(de).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(proxima.getComponent().getClassName())
                    .asSubclass(Activity.class), proxima).setup().get();
        } catch (ClassNotFoundException e) {
            // A missing class becomes a test failure, not a checked exception.
            throw new AssertionError(e);
        }
    }

    private static View dialogo() {
        ShadowLooper.idleMainLooper();
        // Only the latest dialog is read, and it must still be showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static String asset(Activity a, String nome) throws Exception {
        String texto = new String(a.getAssets().open(nome).readAllBytes(), StandardCharsets.UTF_8);
        // Requiring over 500 characters keeps an empty asset from passing the later contains
        // check, which an empty string always passes.
        assertTrue(nome, texto.length() > 500);
        return texto;
    }

    private static void esperar(BooleanSupplier pronto) throws InterruptedException {
        // Up to 800 passes of 25 ms, about 20 s, before the final assert.
        for (int i = 0; i < 800 && !pronto.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(pronto.getAsBoolean());
    }

    private static void contem(Activity a, String tela, int... textos) {
        // The failure message names the resource entry and shows the whole gathered text.
        for (int id : textos) assertTrue(a.getResources().getResourceEntryName(id) + " in:\n" + tela,
                tela.contains(a.getString(id)));
    }

    /** The visible texts under the view, one a line; none may show a placeholder or an id. */
    private static String textos(View v) {
        StringBuilder sb = new StringBuilder();
        juntar(v, sb);
        // Every gathered text is checked for leftover placeholders before it is returned.
        assertFalse(sb.toString(), CRU.matcher(sb).find());
        return sb.toString();
    }

    private static void juntar(View v, StringBuilder sb) {
        // Hidden views and everything under them are skipped, so text the user cannot see neither
        // counts nor gets flagged.
        if (v.getVisibility() != View.VISIBLE) return;
        // Any TextView subclass, buttons included, adds its text.
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) juntar(((ViewGroup) v).getChildAt(i), sb);
        }
    }
}
