/*
 * Checks AtualizacaoDoApp's update offer from the JSON block to the installer status. bloco()
 * builds one valid offer, and each assertNull changes a single field of it, so each check isolates
 * one rule that ler refuses. escolher gets the same block inside a catalogue and decides against
 * the installed version and a postponement stored in SharedPreferences. The download checks hash a
 * temp file with AtualizacaoDoApp.sha256 and build an Oferta from that hash, so copiar and
 * conferir must refuse any stream or file whose length or bytes differ.
 */
package dev.privinia.fusioncore.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

import dev.privinia.fusioncore.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The app-update offer: ler, urlPermitida, escolher/adiada, the download checks, status messages. */
@RunWith(RobolectricTestRunner.class)
public class AtualizacaoDoAppTest {
    /**
     * The address every valid offer carries; urlPermitida must accept it.
     */
    private static final String URL = "https://updates.example/app/CriCri-Mods-12.apk";
    /**
     * 64 uppercase hex characters; ler is expected to keep them lowercased.
     */
    private static final String SHA = "AB".repeat(32);

    /**
     * Builds a fresh object on each call, so a put made by one check does not leak into the next;
     * versao carries spaces to show that ler trims it.
     */
    private static JSONObject bloco() throws Exception {
        return new JSONObject().put("versionCode", 12).put("versao", " 1.1 ").put("url", URL)
                .put("sha256", SHA).put("tamanho", 100);
    }

    @Test
    public void lerSoAceitaBlocoCompletoEValido() throws Exception {
        AtualizacaoDoApp.Oferta o = AtualizacaoDoApp.ler(bloco());
        assertEquals(12, o.versionCode);
        assertEquals("1.1", o.versao);
        assertEquals(SHA.toLowerCase(), o.sha256);
        assertEquals(100, o.tamanho);
        assertNull(AtualizacaoDoApp.ler(null));
        // versionCode given as a string, or as 12.5 on the next line, is refused, so ler wants a
        // whole JSON number rather than anything that could be coerced to one.
        assertNull(AtualizacaoDoApp.ler(bloco().put("versionCode", "12")));
        assertNull(AtualizacaoDoApp.ler(bloco().put("versionCode", 12.5)));
        // Zero for versionCode or tamanho is refused, and so is a size one above LIMITE_APK.
        assertNull(AtualizacaoDoApp.ler(bloco().put("versionCode", 0)));
        assertNull(AtualizacaoDoApp.ler(bloco().put("tamanho", 0)));
        assertNull(AtualizacaoDoApp.ler(bloco().put("tamanho", AtualizacaoDoApp.LIMITE_APK + 1)));
        // versao that is blank after trimming, or 21 characters long, is refused; so are 62 hex
        // characters for sha256 and a plain http address.
        assertNull(AtualizacaoDoApp.ler(bloco().put("versao", "   ")));
        assertNull(AtualizacaoDoApp.ler(bloco().put("versao", "1".repeat(21))));
        assertNull(AtualizacaoDoApp.ler(bloco().put("sha256", "ab".repeat(31))));
        assertNull(AtualizacaoDoApp.ler(bloco().put("url", "http://updates.example/app/x.apk")));
        JSONObject semUrl = bloco();
        semUrl.remove("url");
        assertNull(AtualizacaoDoApp.ler(semUrl));
    }

    @Test
    public void urlPermitidaSoNoHostOficial() {
        assertTrue(AtualizacaoDoApp.urlPermitida(URL));
        assertTrue(AtualizacaoDoApp.urlPermitida("https://updates.example:443/a.apk"));
        // Each entry must be refused: no https, another host or a subdomain, a host differing only
        // in case, a user part, port 8443, a query or fragment, a .zip ending, a dot-dot segment,
        // and a name of 300 letters.
        for (String u : new String[] {null, "http://updates.example/a.apk", "https://evil.example/a.apk",
                "https://a.updates.example/a.apk", "https://UPDATES.example/a.apk",
                "https://updates.example.evil.com/a.apk", "https://x@updates.example/a.apk",
                "https://updates.example:8443/a.apk", "https://updates.example/a.apk?x=1",
                "https://updates.example/a.apk#x", "https://updates.example/a.zip",
                "https://updates.example/../a.apk", "https://updates.example/" + "a".repeat(300) + ".apk"}) {
            assertFalse(u, AtualizacaoDoApp.urlPermitida(u));
        }
    }

    @Test
    public void escolherSoVersaoMaiorENaoAdiada() throws Exception {
        // Real SharedPreferences from Robolectric keep the postponement between the calls below.
        SharedPreferences p = RuntimeEnvironment.getApplication()
                .getSharedPreferences("teste", Context.MODE_PRIVATE);
        ModsRemotos.Catalogo c = new ModsRemotos.Catalogo(1, "", Collections.emptyList(), null, bloco());
        long agora = 1_000_000;
        // With 11 installed the version-12 offer comes back; with 12 installed, or with no
        // catalogue, the result is null.
        assertEquals(12, AtualizacaoDoApp.escolher(c, 11, p, agora).versionCode);
        assertNull(AtualizacaoDoApp.escolher(c, 12, p, agora));
        assertNull(AtualizacaoDoApp.escolher(null, 11, p, agora));
        // adiar records version 12 at agora; escolher gives null one millisecond before agora +
        // ADIAR_MS and the offer again at exactly that instant.
        AtualizacaoDoApp.adiar(p, 12, agora);
        assertNull(AtualizacaoDoApp.escolher(c, 11, p, agora + AtualizacaoDoApp.ADIAR_MS - 1));
        assertNotNull(AtualizacaoDoApp.escolher(c, 11, p, agora + AtualizacaoDoApp.ADIAR_MS));
        // The postponement belongs to version 12, so version 13 is not adiada.
        assertFalse(AtualizacaoDoApp.adiada(p, 13, agora));
    }

    @Test
    public void copiaLimitadaEArquivoConferido() throws Exception {
        // Bytes 0 to 99, so that flipping one bit later changes the hash.
        byte[] apk = new byte[100];
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
        File f = File.createTempFile("apk", ".apk");
        Files.write(f.toPath(), apk);
        AtualizacaoDoApp.Oferta o = new AtualizacaoDoApp.Oferta(12, "1.1", URL, AtualizacaoDoApp.sha256(f), 100);

        List<Long> progresso = new ArrayList<>();
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        // The callback gets the bytes read so far, and its last report must be the full 100.
        AtualizacaoDoApp.copiar(new ByteArrayInputStream(apk), saida, o, (lido, total) -> progresso.add(lido));
        assertEquals(100, saida.size());
        assertEquals(Long.valueOf(100), progresso.get(progresso.size() - 1));
        saida.reset();
        try {
            // 101 bytes against a declared size of 100 make copiar throw Falha with the hash
            // message, and the output never holds more than 100 bytes.
            AtualizacaoDoApp.copiar(new ByteArrayInputStream(new byte[101]), saida, o, null);
            fail();
        } catch (AtualizacaoDoApp.Falha e) {
            assertEquals(R.string.atualizacao_erro_hash, e.mensagem);
            assertTrue(saida.size() <= 100);
        }

        // The unchanged file passes; one flipped bit at index 5, then a 99-byte file, must each
        // fail with the hash message.
        AtualizacaoDoApp.conferir(f, o);
        apk[5] ^= 1;
        Files.write(f.toPath(), apk);
        assertFalha(f, o);
        Files.write(f.toPath(), new byte[99]);
        assertFalha(f, o);
        f.delete();
    }

    @Test
    public void mensagemDoStatus() {
        // Success, a pending user action and an aborted install map to 0, meaning no message; a
        // storage failure maps to the space message and a conflict to the generic install error.
        assertEquals(0, AtualizacaoDoApp.mensagemDoStatus(PackageInstaller.STATUS_SUCCESS));
        assertEquals(0, AtualizacaoDoApp.mensagemDoStatus(PackageInstaller.STATUS_PENDING_USER_ACTION));
        assertEquals(0, AtualizacaoDoApp.mensagemDoStatus(PackageInstaller.STATUS_FAILURE_ABORTED));
        assertEquals(R.string.atualizacao_erro_espaco,
                AtualizacaoDoApp.mensagemDoStatus(PackageInstaller.STATUS_FAILURE_STORAGE));
        assertEquals(R.string.atualizacao_erro_instalar,
                AtualizacaoDoApp.mensagemDoStatus(PackageInstaller.STATUS_FAILURE_CONFLICT));
    }

    /**
     * Fails the test unless conferir throws Falha carrying atualizacao_erro_hash.
     */
    private static void assertFalha(File f, AtualizacaoDoApp.Oferta o) {
        try {
            AtualizacaoDoApp.conferir(f, o);
            fail();
        } catch (AtualizacaoDoApp.Falha e) {
            assertEquals(R.string.atualizacao_erro_hash, e.mensagem);
        }
    }
}
