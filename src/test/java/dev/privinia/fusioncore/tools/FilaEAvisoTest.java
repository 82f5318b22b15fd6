package dev.privinia.fusioncore.tools;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Dispositivo;
import stubs.servidor.ServidorDoSite;

import static dev.privinia.fusioncore.ContaBrTelasTest.esperar;
import static dev.privinia.fusioncore.ContaBrTelasTest.https;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FilaBr's choice of live, clean-up and join outcomes; AvisoDeLive's once-a-day notice. */
@RunWith(RobolectricTestRunner.class)
public class FilaEAvisoTest {
    private Application app;

    @Before
    public void preparar() throws Exception {
        Dispositivo.preparar(false);
        ServidorDoSite.zerar();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void escolhaDaLiveELimpeza() {
        String json = "{\"lives\":[{\"id\":\"a\",\"aoVivo\":true,\"filaAberta\":false},"
                + "{\"id\":\"\",\"aoVivo\":true,\"filaAberta\":true},"
                + "{\"id\":\"b\",\"filaAberta\":true,\"url\":\"http://www.twitch.tv/b\"},"
                + "{\"id\":\"c\",\"aoVivo\":true,\"filaAberta\":true,\"euNaFila\":true,\"naFila\":-3,"
                + "\"nick\":\"\\tCri\\nCri de um nome comprido demais\",\"url\":\"https://www.twitch.tv/c\"}]}";
        FilaBr.Live c = FilaBr.primeiraAoVivo(json);
        assertEquals("c", c.id);
        assertEquals("Cri Cri de um nome comp", c.nick);
        assertEquals("https://www.twitch.tv/c", c.url);
        assertEquals(0, c.naFila);
        assertTrue(c.euNaFila);
        FilaBr.Live b = FilaBr.primeiraAberta(json);
        assertEquals("b", b.id);
        assertNull(b.url);
        assertEquals("", b.nick);
        assertFalse(b.aoVivo);
        assertNull(FilaBr.primeiraAoVivo("{\"lives\":[{\"id\":\"a\",\"aoVivo\":true}]}"));
        assertNull(FilaBr.primeiraAberta("<html>"));

        assertEquals("", FilaBr.limpo(null, 5));
        assertEquals("ab", FilaBr.limpo("ab\n", 3));
        assertEquals("a b", FilaBr.limpo("a\u0007b", 9));
        assertEquals("abcd", FilaBr.limpo("abcdef", 4));
    }

    private FilaBr.Entrada entrar(String live) throws InterruptedException {
        FilaBr.Entrada[] r = new FilaBr.Entrada[1];
        FilaBr.entrar(app, live, e -> r[0] = e);
        esperar(() -> r[0] != null);
        return r[0];
    }

    @Test
    public void entrarMapeiaAsRespostas() throws Exception {
        ServidorDoSite.abrirLive("live-cricri", true, true);
        FilaBr.Entrada e = entrar("live-cricri");
        assertTrue(!e.ok && e.semChave);
        assertEquals(0, ServidorDoSite.pedidos("/api/mod/fila/entrar"));
        ChaveBr.salvar(app, "chave-que-ninguem-tem");
        e = entrar("live-cricri");
        assertTrue(!e.ok && e.semChave);
        ChaveBr.salvar(app, ServidorDoSite.chaves().get(0));
        e = entrar("live-cricri");
        assertTrue(!e.ok && !e.semChave);
        assertEquals("sem-twitch", e.motivo);
        assertEquals("Ligue sua Twitch na conta para entrar na fila.", e.problema);
        ChaveBr.salvar(app, ServidorDoSite.chaves().get(1));
        e = entrar("live-que-acabou");
        assertTrue(!e.ok && !e.semChave && e.motivo.isEmpty());
        assertTrue(entrar("live-cricri").ok);
    }

    /** The alarm's broadcast, once, until its thread is done. */
    private void rodarAviso() throws InterruptedException {
        int antes = ServidorDoSite.pedidos("/api/mod/fila/aovivo");
        app.sendBroadcast(new Intent(app, AvisoDeLive.class).setAction("dev.privinia.fusioncore.AVISO_DE_LIVE"));
        esperar(() -> ServidorDoSite.pedidos("/api/mod/fila/aovivo") > antes
                && Thread.getAllStackTraces().keySet().stream()
                        .noneMatch(t -> "CriCriAvisoDeLive".equals(t.getName())));
    }

    @Test
    public void avisoUmPorLivePorDiaSemQuemJaEstaNaFila() throws Exception {
        String chave = ServidorDoSite.chaves().get(1);
        ServidorDoSite.abrirLive("live-cricri", true, true);
        ServidorDoSite.abrirLive("outra", true, true);
        assertEquals(200, https("POST", "https://fila.example/api/mod/fila/entrar", chave,
                "{\"id\":\"live-cricri\"}"));
        ChaveBr.salvar(app, chave);
        NotificationManager avisos = app.getSystemService(NotificationManager.class);
        rodarAviso();
        assertEquals(1, shadowOf(avisos).size());
        assertEquals("outra está ao vivo!", shadowOf(avisos).getAllNotifications().get(0)
                .extras.getString(Notification.EXTRA_TITLE));
        avisos.cancelAll();
        rodarAviso();
        assertEquals(0, shadowOf(avisos).size());
        app.getSharedPreferences("aviso_de_live", 0).edit()
                .putString("avisou:outra", "outra:2000-01-01").commit();
        rodarAviso();
        assertEquals(1, shadowOf(avisos).size());
    }
}
