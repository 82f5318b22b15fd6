/*
 * Runs the account features end to end through SelectorActivity and NivelContaActivity against the
 * stub server ServidorDoSite: linking a key through the browser, pasting and deleting it, linking
 * and unlinking Twitch, joining a live queue from the screen and from a notification, and the
 * level screen with its cache. The app's network calls run on real background threads and post
 * back to the main looper, so every check waits through esperar, which sleeps and drains that
 * looper until a condition holds or a deadline passes. preparar resets device and server state
 * before each test. The https helper plays the browser or the game's mod by calling the server
 * directly.
 */
package dev.privinia.fusioncore;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import dev.privinia.fusioncore.tools.Atalho;
import dev.privinia.fusioncore.tools.AvisoDeLive;
import dev.privinia.fusioncore.tools.ChaveBr;
import dev.privinia.fusioncore.tools.ConectarBr;
import dev.privinia.fusioncore.tools.ContaNivelRepositorio;
import dev.privinia.fusioncore.tools.Guia;
import stubs.Dispositivo;
import stubs.servidor.ServidorDoSite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Key, Twitch, live queue, live notice and level screen, driven through the screens. */
@RunWith(RobolectricTestRunner.class)
public class ContaBrTelasTest {
    private Application app;
    private String azul;
    private String vermelho;

    @Before
    public void preparar() throws Exception {
        Dispositivo.preparar(true);
        // The server stub keeps its state in static members, so it is reset before each test.
        ServidorDoSite.zerar();
        app = RuntimeEnvironment.getApplication();
        // Marks the guide and shortcut offer as already handled before any screen is built.
        Guia.marcarVisto(app);
        Atalho.marcarOferecido(app);
        azul = ServidorDoSite.chaves().get(0);     // no Twitch
        vermelho = ServidorDoSite.chaves().get(1); // Twitch linked
    }

    /**
     * Ten-second default deadline.
     */
    public static void esperar(BooleanSupplier pronto) throws InterruptedException {
        esperar(pronto, 10);
    }

    /** Runs the main looper until the condition holds; the app's network runs on real threads. */
    public static void esperar(BooleanSupplier pronto, int segundos) throws InterruptedException {
        // Checked once before the loop, so a condition that already holds costs no sleep.
        boolean feito = pronto.getAsBoolean();
        // Wall-clock deadline: 10 seconds gives 10,000 ms, polled every 20 ms, about 500 rounds.
        long ate = System.currentTimeMillis() + segundos * 1000L;
        while (!feito && System.currentTimeMillis() < ate) {
            Thread.sleep(20);
            // Idling runs the callbacks that background work posted to the main looper, such as
            // TwitchBr's results.
            shadowOf(Looper.getMainLooper()).idle();
            feito = pronto.getAsBoolean();
        }
        // Fails the test with this message once the deadline passes without the condition holding.
        assertTrue("did not happen in time", feito);
    }

    static String texto(Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    private static void clicar(Activity tela, int id) {
        tela.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next address the screen hands to the browser. */
    private static String navegador(Activity tela) throws InterruptedException {
        // One-slot array so the lambda can keep the intent it pulled.
        Intent[] aberto = new Intent[1];
        // Each poll consumes one started intent and drops any that is not ACTION_VIEW, so only a
        // browser open ends the wait.
        esperar(() -> (aberto[0] = shadowOf(tela).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(aberto[0].getAction()));
        return aberto[0].getDataString();
    }

    /** What the browser does with a page of the site, or the game's mod with a route. */
    public static int https(String metodo, String endereco, String chave, String corpo) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(endereco).openConnection();
        c.setRequestMethod(metodo);
        // The key goes in a bearer Authorization header, the form the app's own requests use.
        if (chave != null) c.setRequestProperty("Authorization", "Bearer " + chave);
        if (corpo != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(corpo.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode returns error statuses as numbers instead of throwing, so callers can
        // assert on any status.
        int status = c.getResponseCode();
        c.disconnect();
        return status;
    }

    /**
     * Depth-first search of the view tree for a TextView whose whole text equals texto; partial
     * matches do not count.
     */
    static boolean mostra(View v, String texto) {
        if (v instanceof TextView && texto.equals(((TextView) v).getText().toString())) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (mostra(((ViewGroup) v).getChildAt(i), texto)) return true;
        }
        return false;
    }

    /**
     * Opens the key's overflow menu, then calls the menu's item-click listener directly with the
     * item whose id is item: 1 removes the key, 2 asks to unlink Twitch.
     */
    private static void menuDaChave(Activity tela, int item) {
        clicar(tela, R.id.chave_br_mais);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Puts texto on the clipboard, opens the paste dialog and clicks its list entry at position 1.
     */
    private void colar(SelectorActivity tela, String texto) {
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("k", texto));
        clicar(tela, R.id.chave_br_colar_link);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void conectarAprovarRecusarColarEApagar() throws Exception {
        SelectorActivity tela = Robolectric.buildActivity(SelectorActivity.class).setup().get();
        clicar(tela, R.id.nav_conta);
        // The connect button opens the linking screen, then hands the browser the page for the
        // request the server just created.
        clicar(tela, R.id.chave_br_botao);
        assertNotNull(tela.findViewById(R.id.ligando_titulo));
        String site = navegador(tela);
        String pedido = ServidorDoSite.ultimoPedido();
        assertEquals("https://painel.example/conta/ligar?id=" + pedido, site);
        // Approving on the server side is picked up by the app in the background, which stores
        // azul, the server's first key, and marks the key as linked.
        assertTrue(ServidorDoSite.responderPedido(pedido, true, null));
        esperar(() -> tela.getString(R.string.ligando_pronto).equals(texto(tela, R.id.ligando_titulo)));
        assertEquals(azul, ChaveBr.ler(tela));
        assertEquals(tela.getString(R.string.chave_br_ligada), texto(tela, R.id.chave_br_status));

        // Closes the linking screen, then menu item 1 deletes the key.
        clicar(tela, R.id.ligando_cancelar);
        menuDaChave(tela, 1);
        assertFalse(ChaveBr.temChave(tela));
        assertEquals(tela.getString(R.string.chave_br_sem), texto(tela, R.id.chave_br_status));

        clicar(tela, R.id.chave_br_botao);
        // A second attempt creates a new request; waiting for a different id keeps the old one
        // from being answered.
        esperar(() -> !pedido.equals(ServidorDoSite.ultimoPedido()));
        ServidorDoSite.responderPedido(ServidorDoSite.ultimoPedido(), false, null);
        // A refusal closes the linking screen, shows a toast and stores no key.
        esperar(() -> tela.findViewById(R.id.ligando_titulo) == null);
        assertEquals(tela.getString(R.string.chave_br_recusada), ShadowToast.getTextOfLatestToast());
        assertFalse(ChaveBr.temChave(tela));

        // Cancelled before the site answers the start: no browser and no link left waiting.
        while (shadowOf(tela).getNextStartedActivity() != null) continue;
        // While this thread holds the ServidorDoSite class monitor, any server code synchronized
        // on that class waits until both clicks have run.
        synchronized (ServidorDoSite.class) {
            clicar(tela, R.id.chave_br_botao);
            clicar(tela, R.id.ligando_cancelar);
        }
        ((ExecutorService) ReflectionHelpers.getStaticField(ConectarBr.class, "fila")).submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(tela).getNextStartedActivity());
        // After cancel, no link is left in progress.
        assertNull(ConectarBr.linkEmAndamento());

        // Text that is not a key is refused with a toast, and a dialog showing how to get a key
        // stays open.
        colar(tela, "abcd 1234");
        assertEquals(tela.getString(R.string.chave_br_invalida), ShadowToast.getTextOfLatestToast());
        AlertDialog como = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(como.isShowing());
        assertTrue(mostra(como.getWindow().getDecorView(), tela.getString(R.string.chave_como_texto)));
        assertFalse(ChaveBr.temChave(tela));
        // Surrounding spaces are stripped: the stored key equals vermelho exactly.
        colar(tela, " " + vermelho + " ");
        assertEquals(tela.getString(R.string.chave_br_colada), ShadowToast.getTextOfLatestToast());
        assertEquals(vermelho, ChaveBr.ler(tela));
    }

    @Test
    public void twitchLigarPelaPaginaEDesligar() throws Exception {
        ChaveBr.salvar(app, azul);
        ActivityController<SelectorActivity> controle =
                Robolectric.buildActivity(SelectorActivity.class).setup();
        SelectorActivity tela = controle.get();
        clicar(tela, R.id.nav_conta);
        // With azul, which has no Twitch, the account tab shows not linked once the status query
        // returns.
        esperar(() -> tela.getString(R.string.twitch_nao_ligada).equals(texto(tela, R.id.twitch_br_status)));
        clicar(tela, R.id.twitch_br_ligar);
        String pagina = navegador(tela);
        assertTrue(pagina, pagina.startsWith("https://painel.example/twitch/ligar?id="));
        // Fetching the page as a browser would is what links Twitch on the server; the app learns
        // of it only when it asks again.
        assertEquals(200, https("GET", pagina, null, null));
        // Pausing and resuming makes the screen query the status again, which now gives the linked
        // name.
        controle.pause().resume();
        String ligada = tela.getString(R.string.twitch_ligada_na_br, "tripulante_azul");
        esperar(() -> ligada.equals(texto(tela, R.id.twitch_br_status)));
        // Once linked, the link button is hidden.
        assertEquals(View.GONE, tela.findViewById(R.id.twitch_br_ligar).getVisibility());

        // Menu item 2 asks for confirmation; the positive button unlinks through the server, and
        // the status returns to not linked with a toast.
        menuDaChave(tela, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar(() -> tela.getString(R.string.twitch_nao_ligada).equals(texto(tela, R.id.twitch_br_status)));
        assertEquals(tela.getString(R.string.twitch_br_desligada), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void filaNoInicioSemTwitchOfereceLigarDepoisEntra() throws Exception {
        // A live is opened on the server before the screen loads, so the home block shows it with
        // a queue count of 3.
        ServidorDoSite.abrirLive("live-cricri", true, true);
        ChaveBr.salvar(app, azul);
        SelectorActivity tela = Robolectric.buildActivity(SelectorActivity.class).setup().get();
        esperar(() -> tela.findViewById(R.id.bloco_live).getVisibility() == View.VISIBLE);
        assertEquals(tela.getString(R.string.live_titulo, "CriCri"), texto(tela, R.id.live_titulo));
        assertEquals(tela.getString(R.string.live_na_fila, 3), texto(tela, R.id.live_na_fila));

        // Without Twitch, entering shows a toast and sends the browser to the Twitch link page
        // instead of joining.
        clicar(tela, R.id.live_entrar);
        String pagina = navegador(tela);
        assertTrue(ShadowToast.showedToast(tela.getString(R.string.live_precisa_twitch)));
        assertTrue(pagina, pagina.startsWith("https://painel.example/twitch/ligar?id="));
        assertEquals(200, https("GET", pagina, null, null));

        // After the page fetch linked Twitch, the same button joins the queue, shows a toast and
        // starts BootstrapActivity.
        clicar(tela, R.id.live_entrar);
        esperar(() -> tela.getString(R.string.live_entrou).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(BootstrapActivity.class.getName(),
                shadowOf(tela).getNextStartedActivity().getComponent().getClassName());
        // A new selector reads the queue from the server: it shows the user as queued, and the
        // button opens the game.
        SelectorActivity depois = Robolectric.buildActivity(SelectorActivity.class).setup().get();
        esperar(() -> depois.getString(R.string.live_voce_na_fila).equals(texto(depois, R.id.live_na_fila)));
        assertEquals(depois.getString(R.string.live_abrir_jogo), texto(depois, R.id.live_entrar));
    }

    @Test
    public void avisoDeLiveEntrarPelaNotificacao() throws Exception {
        ServidorDoSite.abrirLive("live-cricri", true, true);
        ChaveBr.salvar(app, vermelho);
        // Schedules the live check, and the next line fires its alarm's PendingIntent by hand
        // instead of waiting for it.
        AvisoDeLive.agendar(app);
        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        NotificationManager avisos = app.getSystemService(NotificationManager.class);
        // Exactly one notification is posted for the open live, with an enter action.
        esperar(() -> shadowOf(avisos).size() == 1);
        Notification aviso = shadowOf(avisos).getAllNotifications().get(0);
        assertEquals("CriCri está ao vivo!", aviso.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.live_entrar), aviso.actions[0].title.toString());

        // The enter action's saved intent opens the selector, which joins the queue straight away
        // and clears the notification.
        Intent entrar = shadowOf(aviso.actions[0].actionIntent).getSavedIntent();
        SelectorActivity tela = Robolectric.buildActivity(SelectorActivity.class, entrar).setup().get();
        esperar(() -> tela.getString(R.string.live_entrou).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, shadowOf(avisos).size());
    }

    /** Marks the active network as having internet, which ContaNivelRepositorio asks. */
    public static void comInternet(Application app) {
        ConnectivityManager redes = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capacidades = ShadowNetworkCapabilities.newInstance();
        shadowOf(capacidades).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The capability is set on the active network only.
        shadowOf(redes).setNetworkCapabilities(redes.getActiveNetwork(), capacidades);
    }

    /** The repository's cache lives in the process: a query without a key empties it. */
    public static void semCache(Application app) throws InterruptedException {
        ChaveBr.apagar(app);
        ContaNivelRepositorio.Resultado[] r = new ContaNivelRepositorio.Resultado[1];
        // The result comes through a callback; the one-slot array lets esperar poll for it.
        ContaNivelRepositorio.consultar(app, ContaNivelRepositorio.Rota.CONTA, x -> r[0] = x);
        esperar(() -> r[0] != null);
    }

    /**
     * Joins the text of each child of the LinearLayout, each followed by a newline; every child
     * must be a TextView or the cast fails.
     */
    private static String linhas(Activity tela, int id) {
        LinearLayout secao = tela.findViewById(id);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < secao.getChildCount(); i++) {
            s.append(((TextView) secao.getChildAt(i)).getText()).append('\n');
        }
        return s.toString();
    }

    @Test
    public void nivelComRankingEFilaCacheE304() throws Exception {
        comInternet(app);
        semCache(app);
        ServidorDoSite.abrirLive("live-cricri", true, true);
        // Joins the queue directly, as the game's mod would, with vermelho in the bearer header.
        assertEquals(200, https("POST", "https://fila.example/api/mod/fila/entrar", vermelho,
                "{\"id\":\"live-cricri\"}"));
        ChaveBr.salvar(app, vermelho);
        SelectorActivity selector = Robolectric.buildActivity(SelectorActivity.class).setup().get();
        clicar(selector, R.id.inicio_nivel);
        Intent nivel = shadowOf(selector).getNextStartedActivity();
        assertEquals(NivelContaActivity.class.getName(), nivel.getComponent().getClassName());

        // Three loads of the level screen: the first asks the server for the account, the second
        // is served from cache with no new request, and the third comes after 31 seconds of
        // main-looper time, so the account is asked again and the server answers 304, giving
        // counts of 1, 1 and then 2.
        for (int vez = 0; vez < 3; vez++) {
            if (vez == 2) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            NivelContaActivity tela = Robolectric.buildActivity(NivelContaActivity.class, nivel).setup().get();
            esperar(() -> tela.getString(R.string.nivel_pronto).equals(texto(tela, R.id.nivel_status))
                    && tela.getString(R.string.nivel_fila_esperando).equals(texto(tela, R.id.nivel_fila_status)));
            assertEquals(tela.getString(R.string.nivel_valor, "2"), texto(tela, R.id.nivel_valor));
            assertEquals(tela.getString(R.string.nivel_geral) + ": "
                    + tela.getString(R.string.nivel_posicao, "9.800") + "\n" + tela.getString(R.string.nivel_mes)
                    + ": " + tela.getString(R.string.nivel_posicao, "310") + "\n", linhas(tela, R.id.nivel_ranking));
            // The queue section must contain a line with the queue position, 4.
            assertTrue(linhas(tela, R.id.nivel_fila_dados), linhas(tela, R.id.nivel_fila_dados).contains(
                    tela.getString(R.string.nivel_fila_posicao) + ": " + tela.getString(R.string.nivel_posicao, "4")));
            assertEquals(vez < 2 ? 1 : 2, ServidorDoSite.pedidos("/api/mod/conta"));
        }
        assertEquals(1, ServidorDoSite.pedidos("304 /api/mod/conta"));
    }

    /**
     * Builds a level screen and waits until the first line of its status and the queue status
     * match the given string ids; the status may carry more lines below.
     */
    private NivelContaActivity nivel(int conta, int fila) throws InterruptedException {
        NivelContaActivity tela = Robolectric.buildActivity(NivelContaActivity.class).setup().get();
        esperar(() -> tela.getString(conta).equals(texto(tela, R.id.nivel_status).split("\n")[0])
                && tela.getString(fila).equals(texto(tela, R.id.nivel_fila_status)));
        return tela;
    }

    @Test
    public void nivelDadosAntigosComLinhaExtraEEstadosDaFila() throws Exception {
        comInternet(app);
        semCache(app);
        ChaveBr.salvar(app, azul);
        // With azul, which is in no queue, the queue status shows empty.
        nivel(R.string.nivel_pronto, R.string.nivel_fila_vazia);

        ServidorDoSite.abrirLive("live-cricri", true, true);
        assertEquals(200, https("POST", "https://fila.example/api/mod/fila/entrar", vermelho,
                "{\"id\":\"live-cricri\"}"));
        ChaveBr.salvar(app, vermelho);
        String[] estados = {"chamado", "embarque", "nasala"};
        int[] rotulos = {R.string.nivel_fila_chamado, R.string.nivel_fila_embarque, R.string.nivel_fila_nasala};
        for (int i = 0; i < estados.length; i++) {
            // Sets vermelho's state on the server, then advances the main looper 6 seconds before
            // each new screen; every state shows its own label and the live's queue line.
            ServidorDoSite.estadoNaFila(vermelho, estados[i]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            NivelContaActivity tela = nivel(R.string.nivel_pronto, rotulos[i]);
            assertTrue(linhas(tela, R.id.nivel_fila_dados).contains("Fila de: CriCri"));
        }

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // After 31 more seconds both routes answer as overloaded: both statuses show the wait
        // message, the status adds a line about old data, the level of 2 from before is still
        // shown, and the queue section has no rows.
        ServidorDoSite.sobrecarga("/api/mod/conta", 60);
        ServidorDoSite.sobrecarga("/api/mod/fila", 60);
        NivelContaActivity tela = nivel(R.string.nivel_aguarde, R.string.nivel_aguarde);
        assertEquals(tela.getString(R.string.nivel_aguarde) + "\n" + tela.getString(R.string.nivel_dados_antigos),
                texto(tela, R.id.nivel_status));
        assertEquals(View.VISIBLE, tela.findViewById(R.id.nivel_dados).getVisibility());
        assertEquals(tela.getString(R.string.nivel_valor, "2"), texto(tela, R.id.nivel_valor));
        assertEquals(0, ((LinearLayout) tela.findViewById(R.id.nivel_fila_dados)).getChildCount());
    }
}
