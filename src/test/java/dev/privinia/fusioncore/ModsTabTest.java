/*
 * Drives the Mods tab of SelectorActivity through Robolectric: abaMods builds a fresh activity,
 * opens the tab and drains the main looper, and the helpers find rows by their shown name. The
 * single test is called after Dispositivo.preparar. It checks the row order, the always-on row,
 * the play summary count after a toggle, and that the switch state and the seen-version preference
 * survive a rebuild. It then checks search filtering with its result text, and the detail sheet a
 * row opens, which also clears the row's new-version badge.
 */
package dev.privinia.fusioncore;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.Dispositivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Mods tab lists, toggles, searches and details the bundled mods. */
@RunWith(RobolectricTestRunner.class)
public class ModsTabTest {

    /**
     * Each call builds a new activity, so calling it again reads everything back from stored state
     * as a restart would; idling the main looper lets work posted by the tab click finish before
     * rows are read.
     */
    private static SelectorActivity abaMods() {
        SelectorActivity tela = Robolectric.buildActivity(SelectorActivity.class).setup().get();
        tela.findViewById(R.id.nav_mods).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return tela;
    }

    /** The rows of the Mods tab, the "em breve" workshop row left out. */
    private static List<View> linhas(SelectorActivity tela) {
        LinearLayout lista = tela.findViewById(R.id.mods_list);
        List<View> linhas = new ArrayList<>();
        // The loop stops one short of getChildCount and drops the last child, taken to be the
        // workshop row: five mods plus that row give six children and five rows here.
        for (int i = 0; i < lista.getChildCount() - 1; i++) linhas.add(lista.getChildAt(i));
        return linhas;
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static View linha(SelectorActivity tela, String nome) {
        // Throws instead of returning null, so a missing row fails with its name rather than a
        // later NullPointerException.
        for (View v : linhas(tela)) if (texto(v, R.id.mod_name).equals(nome)) return v;
        throw new AssertionError("sem " + nome);
    }

    @Test
    public void listaLigaBuscaEDetalha() throws Exception {
        Dispositivo.preparar(true);
        SelectorActivity tela = abaMods();

        List<String> nomes = new ArrayList<>();
        for (View v : linhas(tela)) nomes.add(texto(v, R.id.mod_name));
        assertEquals(List.of("Replay", "Among Arms", "Otimização", "Servidor BR", "Conta BR"), nomes);
        View servidor = linha(tela, "Servidor BR");
        // This row has no switch and shows the always-on label in its place.
        assertEquals(View.GONE, servidor.findViewById(R.id.mod_switch).getVisibility());
        assertEquals(View.VISIBLE, servidor.findViewById(R.id.mod_sempre).getVisibility());
        assertEquals("Convidado · 2 mods ligados", texto(tela.getWindow().getDecorView(), R.id.jogar_resumo));
        // First use: nothing counts as new.
        assertEquals(View.GONE, linha(tela, "Replay").findViewById(R.id.mod_novidade).getVisibility());

        // Turning Replay off drops the count from 2 to 1 and the summary switches to the singular
        // "mod ligado".
        linha(tela, "Replay").findViewById(R.id.mod_switch).performClick();
        assertEquals("Convidado · 1 mod ligado", texto(tela.getWindow().getDecorView(), R.id.jogar_resumo));

        // A restart keeps the choice; a version the player has not seen shows the badge.
        tela.getSharedPreferences("cricri_mods_vistos", Context.MODE_PRIVATE).edit()
                .putString("com.cricri.replay", "1.3.0").commit();
        // With 1.3.0 stored as Replay's seen version, against the 1.4.0 its sheet shows, the
        // rebuilt tab must show Replay's badge but not Otimização's.
        tela = abaMods();
        assertEquals("Convidado · 1 mod ligado", texto(tela.getWindow().getDecorView(), R.id.jogar_resumo));
        View replay = linha(tela, "Replay");
        assertFalse(((Checkable) replay.findViewById(R.id.mod_switch)).isChecked());
        assertEquals(View.VISIBLE, replay.findViewById(R.id.mod_novidade).getVisibility());
        assertEquals(View.GONE, linha(tela, "Otimização").findViewById(R.id.mod_novidade).getVisibility());

        EditText busca = tela.findViewById(R.id.mods_busca);
        // Leading and trailing spaces and capitals still match, and the single row left visible is
        // Replay although its name lacks the word, so the search looks past the name.
        busca.setText("  REUNIAO ");
        assertEquals(View.VISIBLE, replay.getVisibility());
        int visiveis = 0;
        for (View v : linhas(tela)) if (v.getVisibility() == View.VISIBLE) visiveis++;
        assertEquals(1, visiveis);
        assertEquals("Encontrados: 1", texto(tela.getWindow().getDecorView(), R.id.mods_resultado));
        // With no match the result line shows the no-result string rather than "Encontrados: 0".
        busca.setText("xilofone");
        assertEquals(tela.getString(R.string.mods_sem_resultado),
                texto(tela.getWindow().getDecorView(), R.id.mods_resultado));
        busca.setText("");

        // A click on the row itself, not its switch, opens the sheet; idling lets the dialog show
        // before getLatestDialog reads it.
        replay.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog folha = ShadowDialog.getLatestDialog();
        assertTrue(folha.isShowing());
        View f = folha.getWindow().getDecorView();
        assertEquals("Por CriCri · versão 1.4.0", texto(f, R.id.sheet_autor));
        assertEquals("O que chegou na versão 1.4.0", texto(f, R.id.sheet_novidades_versao));
        // The sheet lists two items under what is new and three detail items.
        assertEquals(2, ((LinearLayout) f.findViewById(R.id.sheet_novidades_itens)).getChildCount());
        assertEquals(3, ((LinearLayout) f.findViewById(R.id.sheet_itens)).getChildCount());
        assertEquals("No fim da partida, toque em Replay na tela de resultado.", texto(f, R.id.sheet_onde));
        assertEquals("Conferido até a versão 16.0.5 do jogo.", texto(f, R.id.sheet_compat));
        // Shows "Desligado" because Replay was switched off earlier in this test.
        assertEquals("Desligado", texto(f, R.id.sheet_estado));
        // Opening the sheet marks 1.4.0 as seen, hiding the badge on the same row view without a
        // rebuild.
        assertEquals(View.GONE, replay.findViewById(R.id.mod_novidade).getVisibility());
        folha.dismiss();

        // A fresh activity confirms the seen version was stored, not only hidden on screen.
        tela = abaMods();
        assertEquals(View.GONE, linha(tela, "Replay").findViewById(R.id.mod_novidade).getVisibility());
    }
}
