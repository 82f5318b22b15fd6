package dev.privinia.fusioncore.tools;

import android.app.Application;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.Duration;

import dev.privinia.fusioncore.tools.ContaNivelRepositorio.Estado;
import dev.privinia.fusioncore.tools.ContaNivelRepositorio.Resultado;
import dev.privinia.fusioncore.tools.ContaNivelRepositorio.Rota;
import stubs.Dispositivo;
import stubs.servidor.ServidorDoSite;

import static dev.privinia.fusioncore.ContaBrTelasTest.comInternet;
import static dev.privinia.fusioncore.ContaBrTelasTest.esperar;
import static dev.privinia.fusioncore.ContaBrTelasTest.semCache;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** ContaNivelRepositorio's mapping, limits and cache; DadosNivel's validators and progress. */
@RunWith(RobolectricTestRunner.class)
public class NivelRegrasTest {

    @Test
    public void estadosRespostasEsperaETeto() throws Exception {
        assertEquals(Estado.RECUSADO, ContaNivelRepositorio.estadoHttp(401));
        assertEquals(Estado.RECUSADO, ContaNivelRepositorio.estadoHttp(403));
        assertEquals(Estado.INDISPONIVEL, ContaNivelRepositorio.estadoHttp(404));
        assertEquals(Estado.INDISPONIVEL, ContaNivelRepositorio.estadoHttp(405));
        assertEquals(Estado.AGUARDE, ContaNivelRepositorio.estadoHttp(429));
        assertEquals(Estado.ERRO, ContaNivelRepositorio.estadoHttp(304));
        assertEquals(Estado.ERRO, ContaNivelRepositorio.estadoHttp(500));

        assertTrue(ContaNivelRepositorio.respostaValida(Rota.CONTA, new JSONObject("{\"nick\":\"a\"}")));
        assertTrue(ContaNivelRepositorio.respostaValida(Rota.CONTA, new JSONObject("{\"nivel\":1}")));
        assertFalse(ContaNivelRepositorio.respostaValida(Rota.CONTA, new JSONObject("{\"fila\":null}")));
        assertTrue(ContaNivelRepositorio.respostaValida(Rota.FILA, new JSONObject("{\"fila\":null}")));
        assertTrue(ContaNivelRepositorio.respostaValida(Rota.FILA, new JSONObject("{\"fila\":{}}")));
        assertFalse(ContaNivelRepositorio.respostaValida(Rota.FILA, new JSONObject("{\"fila\":[]}")));
        assertFalse(ContaNivelRepositorio.respostaValida(Rota.FILA, new JSONObject("{\"nick\":\"a\"}")));

        assertEquals(120_000L, ContaNivelRepositorio.espera("120"));
        assertEquals(3_600_000L, ContaNivelRepositorio.espera("7200"));
        assertEquals(1_000L, ContaNivelRepositorio.espera("0"));
        assertEquals(30_000L, ContaNivelRepositorio.espera(null));
        assertEquals(30_000L, ContaNivelRepositorio.espera("Wed, 21 Oct 2015 07:28:00 GMT"));

        assertEquals(65_536, ContaNivelRepositorio.ler(new ByteArrayInputStream(new byte[65_536])).length());
        try {
            ContaNivelRepositorio.ler(new ByteArrayInputStream(new byte[65_537]));
            fail("65537 bytes were accepted");
        } catch (IOException esperado) {
            // o teto vale
        }
    }

    private static Resultado consultar(Application app) throws InterruptedException {
        Resultado[] r = new Resultado[1];
        ContaNivelRepositorio.consultar(app, Rota.CONTA, x -> r[0] = x);
        esperar(() -> r[0] != null);
        return r[0];
    }

    private static void passar(int segundos) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos));
    }

    @Test
    public void cacheFresco304EsperaDo429ETrocaDeChave() throws Exception {
        Dispositivo.preparar(false);
        ServidorDoSite.zerar();
        Application app = RuntimeEnvironment.getApplication();
        comInternet(app);
        semCache(app);
        ChaveBr.salvar(app, ServidorDoSite.chaves().get(0));
        Resultado r = consultar(app);
        assertEquals(Estado.PRONTO, r.estado);
        String azul = r.json;
        assertTrue(azul.contains("Tripulante Azul"));
        passar(29);
        r = consultar(app);
        assertEquals(Estado.PRONTO, r.estado);
        assertEquals(1, ServidorDoSite.pedidos("/api/mod/conta"));
        passar(2);
        r = consultar(app);
        assertEquals(Estado.PRONTO, r.estado);
        assertEquals(azul, r.json);
        assertEquals(2, ServidorDoSite.pedidos("/api/mod/conta"));
        assertEquals(1, ServidorDoSite.pedidos("304 /api/mod/conta"));

        passar(31);
        ServidorDoSite.sobrecarga("/api/mod/conta", 120);
        r = consultar(app);
        assertEquals(Estado.AGUARDE, r.estado);
        assertEquals(azul, r.json);
        passar(110);
        r = consultar(app);
        assertEquals(Estado.AGUARDE, r.estado);
        assertEquals(azul, r.json);
        assertEquals(3, ServidorDoSite.pedidos("/api/mod/conta"));
        passar(11);
        consultar(app);
        assertEquals(4, ServidorDoSite.pedidos("/api/mod/conta"));

        ChaveBr.salvar(app, ServidorDoSite.chaves().get(1));
        r = consultar(app);
        assertEquals(Estado.AGUARDE, r.estado);
        assertNull(r.json);
        ChaveBr.apagar(app);
        r = consultar(app);
        assertEquals(Estado.SEM_CONTA, r.estado);
        assertEquals(5, ServidorDoSite.pedidos("/api/mod/conta"));
    }

    @Test
    public void dadosNivelValidaEPrendeOProgresso() throws Exception {
        DadosNivel d = new DadosNivel("{\"nivel\":0,\"xp\":400,\"xpDoNivel\":100,\"xpDoProximo\":300,"
                + "\"ranking\":{\"deSempre\":12,\"doMes\":0}}");
        assertNull(d.nivel);
        assertEquals(200, d.xpNesteNivel());
        assertEquals(200, d.tamanhoDoNivel());
        assertEquals(1000, d.progresso());
        assertEquals(12L, (long) d.rankingGeral);
        assertNull(d.rankingDoMes);
        d = new DadosNivel("{\"nivel\":3,\"xp\":250,\"xpDoNivel\":100,\"xpDoProximo\":300,\"ranking\":[1]}");
        assertEquals(3L, (long) d.nivel);
        assertEquals(750, d.progresso());
        assertNull(d.rankingGeral);
        d = new DadosNivel("{\"xp\":50,\"xpDoNivel\":100,\"xpDoProximo\":300}");
        assertFalse(d.temProgresso());
        assertEquals(0, d.progresso());
        assertEquals(0, d.tamanhoDoNivel());
        assertFalse(new DadosNivel("{\"xp\":100,\"xpDoNivel\":100,\"xpDoProximo\":100}").temProgresso());

        JSONObject o = new JSONObject("{\"s\":\"12\",\"f\":3.5,\"i\":3.0,\"n\":-1,\"z\":0,\"h\":0.5,"
                + "\"g\":9007199254740992,\"m\":9007199254740991}");
        assertNull(DadosNivel.inteiro(o, "s"));
        assertNull(DadosNivel.inteiro(o, "f"));
        assertEquals(3L, (long) DadosNivel.inteiro(o, "i"));
        assertNull(DadosNivel.inteiro(o, "n"));
        assertNull(DadosNivel.inteiro(o, "g"));
        assertEquals(9007199254740991L, (long) DadosNivel.inteiro(o, "m"));
        assertEquals(0L, (long) DadosNivel.inteiro(o, "z"));
        assertNull(DadosNivel.positivo(o, "z"));
        assertNull(DadosNivel.inteiro(null, "z"));
        assertEquals(0.5, DadosNivel.numero(o, "h"), 0);
        assertNull(DadosNivel.numero(o, "n"));
        assertNull(DadosNivel.numero(o, "s"));

        assertEquals("a b", DadosNivel.texto(new JSONObject().put("t", "\u202ea\tb\u0000 "), "t"));
        assertEquals("", DadosNivel.texto(o, "f"));
        assertEquals(300, DadosNivel.limpo("x".repeat(400)).length());
        JSONArray itens = new JSONArray().put(" a ").put(1).put("\n").put("b");
        for (int i = 0; i < 20; i++) itens.put("c" + i);
        assertEquals("a, b, c0, c1, c2, c3, c4, c5, c6, c7, c8, c9, c10, c11, c12, c13, c14, c15",
                DadosNivel.textos(itens));
    }
}
