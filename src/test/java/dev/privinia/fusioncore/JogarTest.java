/*
 * Robolectric tests that tap JOGAR on the main screen, wait for BootstrapActivity, and open the
 * game activity it starts. They then check the texts the loading overlay showed, the plugin list
 * the game displays, the lines of abertura.txt, crash files, and the error dialogs. zerar resets
 * the static state of GameRuntime and Abertura before each test. preparo holds the bootstrap
 * activity of the last jogar call; abertura and the file lookups read from it, so jogar must come
 * first. The bootstrap and the loader work on other threads, so jogar and abertura poll with real
 * sleeps instead of assuming the work is done.
 */
package dev.privinia.fusioncore;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dev.privinia.fusioncore.hooks.GameRuntime;
import dev.privinia.fusioncore.tools.Abertura;
import dev.privinia.fusioncore.tools.Utilities;
import stubs.Dispositivo;
import stubs.servidor.ServidorDoSite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** JOGAR through the bootstrap into the stand-in game, its branches and EsperaDoJogo. */
@RunWith(RobolectricTestRunner.class)
public class JogarTest {
    /**
     * Regex for the timing part of a summary line in abertura.txt: the app time followed by one
     * number for each stage, in this fixed order; the pipe is escaped because it is a regex
     * metacharacter.
     */
    private static final String ETAPAS = " \\| app \\d+ ms: conferir \\d+ dados \\d+ pecas \\d+ mods \\d+"
            + " seguranca \\d+ conta \\d+ abrir \\d+ unity \\d+ mapa \\d+ ganchos \\d+";

    /**
     * Assigned in jogar; it is null until jogar has run in the current test.
     */
    private BootstrapActivity preparo;

    @Before
    public void zerar() throws Exception {
        // No game by default; tests that need it call instalarJogo themselves.
        Dispositivo.preparar(false);
        ServidorDoSite.zerar();
        // GameRuntime and Abertura keep their state for the whole JVM.
        ReflectionHelpers.setStaticField(GameRuntime.class, "aberto", false);
        // All four fields are cleared so that a test's outcome does not depend on which tests ran
        // before it in the same JVM.
        ReflectionHelpers.setStaticField(GameRuntime.class, "carregando", null);
        ReflectionHelpers.setStaticField(GameRuntime.class, "vigia", null);
        ReflectionHelpers.setStaticField(Abertura.class, "inicioMs", 0L);
    }

    @Test
    public void jogarAbreOJogoComOsModsLigados() throws Exception {
        // The libunity test below passes false as the first argument and ends at conferir, so true
        // here lets the bootstrap pass that check.
        Dispositivo.instalarJogo(true, Dispositivo.MAGICA);
        assertFalse(GameRuntime.jogoAberto());
        // null leaves every mod switched on.
        Activity jogo = abrirJogo(jogar(null));
        // A first launch shows three phrases: the plain loading text, the one-time wait, and then
        // the mods message.
        assertEquals(Arrays.asList(frase(R.string.loading), frase(R.string.espera_so_desta_vez),
                frase(R.string.espera_mods)), carregar(jogo));
        // The game lists what was loaded: four plugins, one per line after the count.
        assertEquals("Plugins carregados (4):\nCriCri.Replay.dll\nCriCriBr.Conta.dll\n"
                + "CriCriBr.Otimizacao.dll\nCriCriBr.Servidor.dll", tela(jogo));
        assertTrue(GameRuntime.jogoAberto());
        // The quick entry now only brings the app, with the game in it, forward.
        Activity rapida = Robolectric.buildActivity(EntradaRapidaActivity.class).setup().get();
        assertEquals(StubActivity.class.getName(),
                shadowOf(rapida).getNextStartedActivity().getComponent().getClassName());
        // Two lines: the bootstrap's summary, then the "jogo na tela" note written later by the
        // loader.
        String[] linhas = abertura(2);
        assertTrue(linhas[0], linhas[0].matches(".* primeira vez" + ETAPAS));
        assertTrue(linhas[1], linhas[1].startsWith("  jogo na tela: +"));
    }

    @Test
    public void deNovoSemUmModNemSobrasEDireto() throws Exception {
        Dispositivo.instalarJogo(true, Dispositivo.MAGICA);
        // A first full run creates what the second run reuses; abertura(2) waits until its two
        // lines are written, so the second run's lines come after them.
        carregar(abrirJogo(jogar(null)));
        abertura(2);
        File plugins = new File(Utilities.getExternalFusionCoreDirectory(preparo,
                BuildConfig.TARGET_PACKAGE), "BepInEx/plugins");
        // A dll that is not one of the app's mods; the next launch is expected to remove it from
        // the plugins folder.
        File sobra = new File(plugins, "Sobra.dll");
        Files.write(sobra.toPath(), new byte[] {1});

        // Switches off the mod whose switch carries "Replay" in its content description, which
        // leaves three plugins.
        Activity jogo = abrirJogo(jogar("Replay"));
        // The interop is there now: straight to the mods message.
        assertEquals(Arrays.asList(frase(R.string.loading), frase(R.string.espera_mods)), carregar(jogo));
        assertEquals("Plugins carregados (3):\nCriCriBr.Conta.dll\nCriCriBr.Otimizacao.dll\n"
                + "CriCriBr.Servidor.dll", tela(jogo));
        assertFalse(sobra.exists());
        // Two lines per run, so index 2 is the second run's summary.
        String[] linhas = abertura(4);
        assertTrue(linhas[2], linhas[2].matches(".* de novo" + ETAPAS));
    }

    @Test
    public void semLibunityMostraOProblemaEGuardaNaoAbriu() throws Exception {
        Dispositivo.instalarJogo(false, Dispositivo.MAGICA);
        // null because the bootstrap ended in a dialog instead of starting the game.
        assertNull(jogar(null));
        Dialog aviso = ShadowDialog.getLatestDialog();
        TextView mensagem = aviso.findViewById(android.R.id.message);
        assertTrue(mensagem.getText().toString().contains("Não achei as peças"));
        // Only one line, because the game never reached the screen: the summary stops after
        // conferir and names the reason.
        String[] linhas = abertura(1);
        assertTrue(linhas[0], linhas[0].matches(".* primeira vez \\| app \\d+ ms: conferir \\d+"
                + " \\| NAO ABRIU: jogo_sem_bibliotecas"));
        // A null package gives the app's base folder, where the crash report records the stage
        // that failed.
        File[] falhas = Utilities.getExternalFusionCoreDirectory(preparo, null)
                .listFiles((pasta, nome) -> nome.startsWith("java_crash_"));
        assertEquals(1, falhas.length);
        assertTrue(new String(Files.readAllBytes(falhas[0].toPath()), StandardCharsets.UTF_8)
                .contains("Etapa: conferir\n"));
        assertFalse(GameRuntime.jogoAberto());
        aviso.dismiss();
        // Runs the work posted by the dismissal, after which the bootstrap is expected to have
        // sent the player back to the main screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SelectorActivity.class.getName(),
                shadowOf(preparo).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nucleoQueNaoVoltaEncerraATentativa() throws Exception {
        Dispositivo.instalarJogo(true, Dispositivo.MAGICA);
        // A file where the BepInEx core folder goes: Integridade can't restore the core.
        File bepinex = new File(Utilities.getExternalFusionCoreDirectory(
                RuntimeEnvironment.getApplication(), BuildConfig.TARGET_PACKAGE), "BepInEx");
        // mkdirs returns false if the folder already exists, so this also checks that no earlier
        // state leaked in.
        assertTrue(bepinex.mkdirs());
        Files.write(new File(bepinex, "core").toPath(), new byte[] {1});
        assertNull(jogar(null));
        TextView mensagem = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The dialog text is preparo_erro filled with the exception's simple class name.
        assertEquals(preparo.getString(R.string.preparo_erro, "IOException"), mensagem.getText().toString());
        String[] linhas = abertura(1);
        // The summary shows stages up to seguranca, then the failure with the full exception.
        assertTrue(linhas[0], linhas[0].matches(".* seguranca \\d+ \\| NAO ABRIU: java.io.IOException: .*"));
        assertFalse(GameRuntime.jogoAberto());
    }

    @Test
    public void esperaDoJogoEscolheAFraseSemRepetir() {
        // recurso maps a loader log line to a string resource. null or an unknown line gives
        // loading; Cpp2IL and interop downloads give the one-time wait; the uppercase libunity
        // download gives its own status; Preloader and Chainloader give the mods message.
        assertEquals(R.string.loading, EsperaDoJogo.recurso(null));
        assertEquals(R.string.loading, EsperaDoJogo.recurso("[Info   :   BepInEx] Loading config"));
        assertEquals(R.string.espera_so_desta_vez, EsperaDoJogo.recurso("Cpp2IL: generating"));
        assertEquals(R.string.espera_so_desta_vez, EsperaDoJogo.recurso("Downloading interop"));
        assertEquals(R.string.bootstrap_status_downloading_libunity,
                EsperaDoJogo.recurso("DOWNLOADING unstripped libunity.so"));
        assertEquals(R.string.espera_mods, EsperaDoJogo.recurso("Preloader started"));
        assertEquals(R.string.espera_mods, EsperaDoJogo.recurso("Chainloader loading plugin A.dll"));

        Activity tela = Robolectric.buildActivity(Activity.class).setup().get();
        // The real overlay layout, so frase works on the same TextView the game shows.
        View raiz = LayoutInflater.from(tela).inflate(R.layout.view_carregando_jogo, null);
        TextView texto = raiz.findViewById(R.id.loadingText);
        // frase returns the new text only when the phrase changes. "Chainloader b" maps to the
        // same phrase as "Chainloader a" and gives null; "outra" switches to loading; "mais uma"
        // repeats it and gives null.
        assertEquals(frase(R.string.espera_mods), EsperaDoJogo.frase(texto, "Chainloader a"));
        assertNull(EsperaDoJogo.frase(texto, "Chainloader b"));
        assertEquals(frase(R.string.loading), EsperaDoJogo.frase(texto, "outra"));
        assertNull(EsperaDoJogo.frase(texto, "mais uma"));
        EsperaDoJogo.sumiu(raiz);
        // After sumiu on the overlay's root, the same line counts as a change again.
        assertEquals(frase(R.string.loading), EsperaDoJogo.frase(texto, "mais uma"));
    }

    /**
     * Opens the main screen, switches off the mod named desligar (if any) as the player does, taps
     * JOGAR and waits for the bootstrap: the game's intent, or null when it ended in a dialog.
     */
    private Intent jogar(String desligar) throws Exception {
        SelectorActivity inicio = Robolectric.buildActivity(SelectorActivity.class).setup().get();
        // The mod switches are found by content description, the same text a player sees or hears
        // for the switch.
        if (desligar != null) {
            ArrayList<View> chave = new ArrayList<>();
            inicio.getWindow().getDecorView().findViewsWithText(chave, desligar,
                    View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            ((CompoundButton) chave.get(0)).setChecked(false);
        }
        inicio.findViewById(R.id.play_button).performClick();
        Intent boot = shadowOf(inicio).getNextStartedActivity();
        assertEquals(BootstrapActivity.class.getName(), boot.getComponent().getClassName());
        // Kept in the field so abertura and the folder lookups use this activity.
        preparo = Robolectric.buildActivity(BootstrapActivity.class, boot).setup().get();
        // At most 400 rounds of 25 ms of real time, about 10 s, before the test gives up.
        for (int i = 0; i < 400; i++) {
            Thread.sleep(25); // the bootstrap's worker thread runs meanwhile
            shadowOf(Looper.getMainLooper()).idle();
            Intent proxima = shadowOf(preparo).getNextStartedActivity();
            Dialog aviso = ShadowDialog.getLatestDialog();
            // Ends at the first started activity or the first dialog that is showing; in the
            // dialog case proxima is null, and null is returned.
            if (proxima != null || (aviso != null && aviso.isShowing())) return proxima;
        }
        throw new AssertionError("o preparo não terminou");
    }

    private static Activity abrirJogo(Intent intent) {
        assertNotNull(intent);
        // Fails unless the bootstrap handed over to the game activity itself.
        assertEquals(UnityPlayerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(UnityPlayerActivity.class, intent).setup().get();
    }

    /** Runs the game until its loading overlay goes; the texts the overlay showed, in order. */
    private static List<String> carregar(Activity jogo) {
        // The overlay's text view; it is looked up again through the decor view each round,
        // because the overlay is removed when loading ends.
        TextView texto = jogo.getWindow().getDecorView().findViewById(R.id.loadingText);
        List<String> frases = new ArrayList<>();
        // The text shown before the watcher is attached; the watcher reports only later changes.
        frases.add(texto.getText().toString());
        // Robolectric moves the clock on with each frame drawn, so every change is caught as it is made.
        texto.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                frases.add(s.toString());
            }
        });
        // Up to 100 steps of 100 ms of looper time, 10 s simulated, stopping as soon as the
        // overlay is gone.
        for (int i = 0; i < 100 && jogo.getWindow().getDecorView().findViewById(R.id.loadingText) != null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertNull(jogo.getWindow().getDecorView().findViewById(R.id.loadingText));
        return frases;
    }

    private static String tela(Activity jogo) {
        // The game shows its plugin list as the first child of the content view.
        ViewGroup conteudo = jogo.findViewById(android.R.id.content);
        return ((TextView) conteudo.getChildAt(0)).getText().toString();
    }

    /** abertura.txt once it has this many lines (the loader's note comes from another thread). */
    private String[] abertura(int quantas) throws Exception {
        // The file lives in the app's files folder, which is reached here through preparo.
        File arquivo = new File(preparo.getFilesDir(), "abertura.txt");
        String[] linhas = {};
        // Re-reads the whole file every 10 ms of real time, for about 2 s, until it has at least
        // the wanted number of lines.
        for (int i = 0; i < 200 && linhas.length < quantas; i++) {
            Thread.sleep(10);
            // split drops the trailing empty entry, so a final newline does not count as a line.
            if (arquivo.isFile()) linhas = new String(Files.readAllBytes(arquivo.toPath()),
                    StandardCharsets.UTF_8).split("\n");
        }
        // On a mismatch, the message shows the lines actually read.
        assertEquals(String.join("\n", linhas), quantas, linhas.length);
        return linhas;
    }

    private static String frase(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
