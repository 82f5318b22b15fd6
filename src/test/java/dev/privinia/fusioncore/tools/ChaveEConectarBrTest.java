/*
 * Tests ChaveBr's key rules and storage, and ConectarBr's linking flow against ServidorDoSite.
 * limpar trims a key and accepts 8 to 64 printable ASCII characters; salvar writes a file that ler
 * reads back, a damaged file is deleted when read, and prepararJogo exports the key as an
 * environment variable. lerInicio parses the server's start reply and clamps its times. comecar
 * runs the whole flow and reports an end code, which the tests keep in fim and wait on.
 */
package dev.privinia.fusioncore.tools;

import android.app.Application;
import android.system.Os;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import stubs.AmbienteDoProcesso;
import stubs.Dispositivo;
import stubs.servidor.ServidorDoSite;

import static dev.privinia.fusioncore.ContaBrTelasTest.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** ChaveBr's rules and ConectarBr's start reply and polling outcomes against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChaveEConectarBrTest {
    private Application app;

    @Before
    public void preparar() throws Exception {
        Dispositivo.preparar(false);
        ServidorDoSite.zerar();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void limparAceitaDe8a64VisiveisAparados() {
        assertNull(ChaveBr.limpar(null));
        assertEquals("abcd1234", ChaveBr.limpar("  abcd1234 \n"));
        assertNull(ChaveBr.limpar("abcd123"));
        String limite = "!".repeat(32) + "~".repeat(32);
        assertEquals(limite, ChaveBr.limpar(limite));
        assertNull(ChaveBr.limpar(limite + "a"));
        assertNull(ChaveBr.limpar("abcd 1234"));
        assertNull(ChaveBr.limpar("abcdé1234"));
        assertNull(ChaveBr.limpar("abcd\u007f1234"));
    }

    @Test
    @Config(shadows = AmbienteDoProcesso.class)
    public void salvarLerArquivoEstragadoApagarEVariavelDoJogo() throws Exception {
        ChaveBr.salvar(app, "br-chave-1");
        File arquivo = ChaveBr.arquivo(app);
        byte[] gravado = Files.readAllBytes(arquivo.toPath());
        // For the 10-character "br-chave-1" the file holds 12 + 10 + 16 = 38 bytes and never the
        // key in clear text.
        assertEquals(12 + 10 + 16, gravado.length);
        assertFalse(new String(gravado, StandardCharsets.ISO_8859_1).contains("br-chave-1"));
        assertEquals("br-chave-1", ChaveBr.ler(app));
        ChaveBr.salvar(app, "br-chave-2");
        assertEquals("br-chave-2", ChaveBr.ler(app));
        ChaveBr.prepararJogo(app);
        // The AmbienteDoProcesso shadow in @Config lets Os.getenv read back what prepararJogo
        // exported.
        assertEquals("br-chave-2", Os.getenv(ChaveBr.VARIAVEL));

        gravado = Files.readAllBytes(arquivo.toPath());
        // Flipping one bit of byte 20 makes the file unreadable: temChave still sees the file, but
        // ler returns null and deletes it, and prepararJogo then leaves the variable unset.
        gravado[20] ^= 1;
        Files.write(arquivo.toPath(), gravado);
        assertTrue(ChaveBr.temChave(app));
        assertNull(ChaveBr.ler(app));
        assertFalse(arquivo.exists());
        ChaveBr.prepararJogo(app);
        assertNull(Os.getenv(ChaveBr.VARIAVEL));

        ChaveBr.salvar(app, "br-chave-3");
        // apagar removes both the file and the "cricri_br_chave" entry in AndroidKeyStore.
        ChaveBr.apagar(app);
        assertFalse(ChaveBr.temChave(app));
        KeyStore chaveiro = KeyStore.getInstance("AndroidKeyStore");
        chaveiro.load(null);
        assertFalse(chaveiro.containsAlias("cricri_br_chave"));
    }

    /**
     * Builds a start reply from id and url, plus extra JSON fields in resto, and reads it against
     * the panel's base address.
     */
    private static ConectarBr.Inicio inicio(String id, String url, String resto) {
        return ConectarBr.lerInicio("{\"id\":\"" + id + "\",\"url\":\"" + url + "\"" + resto + "}",
                "https://painel.example");
    }

    @Test
    public void lerInicioConfereIdEnderecoELimites() {
        String id = "a".repeat(32);
        String url = "https://painel.example/conta/ligar?id=1";
        ConectarBr.Inicio ok = inicio(id, url, "");
        assertEquals(id, ok.id);
        assertEquals(url, ok.url);
        assertEquals(600, ok.expiraSeg);
        assertEquals(3, ok.intervaloSeg);
        // A 31-character id, another host, an address without a query, a reply without url, and
        // non-JSON each give null.
        assertNull(inicio(id.substring(1), url, ""));
        assertNull(inicio(id, "https://painel.example.outro/conta/ligar?id=1", ""));
        assertNull(inicio(id, "https://painel.example/conta/ligar", ""));
        assertNull(ConectarBr.lerInicio("{\"id\":\"" + id + "\"}", "https://painel.example"));
        assertNull(ConectarBr.lerInicio("<html>", "https://painel.example"));
        // Times are clamped: expiraEmSeg 5 becomes 30 and 5000 becomes 900; intervaloSeg 0 becomes
        // 2 and 60 becomes 30; without these fields the defaults are 600 and 3.
        ConectarBr.Inicio baixo = inicio(id, url, ",\"expiraEmSeg\":5,\"intervaloSeg\":0");
        assertEquals(30, baixo.expiraSeg);
        assertEquals(2, baixo.intervaloSeg);
        ConectarBr.Inicio alto = inicio(id, url, ",\"expiraEmSeg\":5000,\"intervaloSeg\":60");
        assertEquals(900, alto.expiraSeg);
        assertEquals(30, alto.intervaloSeg);
    }

    /**
     * End code of the last comecar; -1 until the flow finishes.
     */
    private final int[] fim = {-1};

    private void comecar() {
        fim[0] = -1;
        // The link callback is ignored; only the end code is kept.
        ConectarBr.comecar(app, url -> { }, codigo -> fim[0] = codigo);
    }

    @Test
    public void chaveRuimNoResultadoEPedidoEsquecido() throws Exception {
        comecar();
        esperar(() -> ServidorDoSite.ultimoPedido() != null);
        // The server answers with a key containing a space; it is refused, nothing is stored, the
        // flow ends with SEM_SERVIDOR and no link stays in progress.
        ServidorDoSite.responderPedido(ServidorDoSite.ultimoPedido(), true, "chave com espaco");
        esperar(() -> fim[0] >= 0);
        assertEquals(ConectarBr.SEM_SERVIDOR, fim[0]);
        assertFalse(ChaveBr.temChave(app));
        assertNull(ConectarBr.linkEmAndamento());

        // The second run waits until a new request id appears before the server is reset.
        String antes = ServidorDoSite.ultimoPedido();
        comecar();
        esperar(() -> !antes.equals(ServidorDoSite.ultimoPedido()));
        ServidorDoSite.zerar(); // the server no longer knows the request: 410
        esperar(() -> fim[0] >= 0);
        assertEquals(ConectarBr.VENCEU, fim[0]);
    }

    @Test
    public void esperaORetryAfterEParaNoPrazo() throws Exception {
        ServidorDoSite.prazoAnunciado(5); // clamped to 30 s by the app
        ServidorDoSite.sobrecarga("/api/mod/ligar/resultado", 20);
        long inicio = System.currentTimeMillis();
        comecar();
        esperar(() -> fim[0] >= 0, 45);
        long levou = System.currentTimeMillis() - inicio;
        assertEquals(ConectarBr.VENCEU, fim[0]);
        // Ending with VENCEU between 30 and 40 seconds after the start shows that the clamped 30 s
        // deadline governs, not the 5 the server announced.
        assertTrue(String.valueOf(levou), levou >= 30_000 && levou < 40_000);
        // One 429 at 2 s, then a poll every 2 s from 20 s; polling on through the wait gives ~15.
        int consultas = ServidorDoSite.pedidos("/api/mod/ligar/resultado");
        assertTrue(String.valueOf(consultas), consultas >= 3 && consultas <= 8);
    }
}
