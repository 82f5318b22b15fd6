/*
 * Tests Integridade's pruning of the BepInEx folders and its watch over the generated interop, and
 * InteropPronto's manifest checks, extraction and download with fallback. Files live in the app's
 * files folder; the ServidorDoSite stub signs manifests and serves the zips.
 * ModsRemotos.chaveParaTeste is a static that selects the stub's public key and is cleared after
 * each test. preparar reports success by setting the BepInEx interop option to false. Any failure
 * sets it to true, so BepInEx generates the interop itself.
 */
package dev.privinia.fusioncore.tools;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import dev.privinia.fusioncore.BuildConfig;
import stubs.Dispositivo;
import stubs.servidor.ServidorDoSite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Integridade's clean-up and watch over the interop; InteropPronto's checks and fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class InteropTest {
    private static final String PACOTE = BuildConfig.TARGET_PACKAGE;
    /**
     * 64 hex characters, the length of a SHA-256 in hex, used as the BepInEx hash the manifest
     * must carry.
     */
    private static final String BEP = "ab".repeat(32);
    /**
     * Name and content pairs for the three files a finished interop holds; 4+1+1 gives the 6 bytes
     * used below. The padded hash text is read back as "h" after extraction.
     */
    private static final String[] PRONTO = {"assembly-hash.txt", " h \n",
            "UnityEngine.CoreModule.dll", "u", "Assembly-CSharp.dll", "a"};

    private Context ctx;
    private File pasta;

    @Before
    public void preparar() throws Exception {
        Dispositivo.preparar(true);
        ServidorDoSite.zerar();
        ctx = RuntimeEnvironment.getApplication();
        pasta = ctx.getFilesDir();
    }

    @After
    public void chaveDoApp() {
        // Cleared so a test that sets the stub's key doesn't leave it for the next one.
        ModsRemotos.chaveParaTeste = null;
    }

    @Test
    public void integridadeLimpaAsPastasERestauraONucleo() throws Exception {
        File bepinex = new File(pasta, "BepInEx");
        File plugins = new File(bepinex, "plugins");
        escrever(new File(plugins, "A.dll"), "a");
        escrever(new File(plugins, "Sobra.dll"), "s");
        escrever(new File(plugins, "B.dll/dentro.dll"), "d"); // a folder under an official name
        escrever(new File(bepinex, "patchers/p.dll"), "p");
        escrever(new File(bepinex, "monomod/m.dll"), "m");
        escrever(new File(bepinex, "core/extra/x.dll"), "x");
        // Only A.dll stays in plugins. B.dll is a folder, not a file, so it goes despite the
        // allowed name. patchers, monomod and core's extra folder are emptied, and core's own DLLs
        // remain.
        assertTrue(Integridade.conferir(ctx, bepinex, new HashSet<>(Arrays.asList("A.dll", "B.dll")), PACOTE));
        assertArrayEquals(new String[] {"A.dll"}, plugins.list());
        assertEquals(0, new File(bepinex, "patchers").list().length);
        assertEquals(0, new File(bepinex, "monomod").list().length);
        assertFalse(new File(bepinex, "core/extra/x.dll").exists());
        File harmony = new File(bepinex, "core/0Harmony.dll");
        File cecil = new File(bepinex, "core/Mono.Cecil.dll");
        // Kept to show the restore brings back the same bytes.
        String original = ler(harmony);
        assertTrue(cecil.isFile());

        // With the list kept: a changed or missing file comes back from the zip, an extra one goes.
        File intruso = new File(bepinex, "core/Intruso.dll");
        escrever(harmony, "mudado");
        cecil.delete();
        escrever(intruso, "i");
        // An empty set of allowed plugins.
        assertTrue(Integridade.conferir(ctx, bepinex, Collections.emptySet(), PACOTE));
        assertEquals(original, ler(harmony));
        assertTrue(cecil.isFile());
        assertFalse(intruso.exists());
        escrever(intruso, "i");
        // A second run still removes the intruder, so the core file list kept from the first run
        // is used again.
        assertTrue(Integridade.conferir(ctx, bepinex, Collections.emptySet(), PACOTE));
        assertFalse(intruso.exists());
        // A folder that doesn't exist counts as clean.
        assertTrue(Integridade.limparPasta(new File(pasta, "nao-existe"), Collections.emptySet()));
    }

    @Test
    public void integridadeVigiaOInterop() throws Exception {
        File interop = new File(pasta, "interop");
        File memoria = new File(pasta, "memoria.txt");
        // Without an interop folder there is nothing to compare.
        assertFalse(Integridade.conferirInterop(interop, memoria, "v1"));
        escrever(new File(interop, "Assembly-CSharp.dll"), "a");
        assertFalse(Integridade.conferirInterop(interop, memoria, "v1"));
        // With only one of the three files present, no baseline is recorded.
        assertFalse("half-made interop is not the baseline", memoria.exists());
        pronto(interop);
        // Complete for the first time: the baseline is recorded and false is returned, since
        // nothing changed.
        assertFalse(Integridade.conferirInterop(interop, memoria, "v1"));
        assertTrue(memoria.isFile());
        assertFalse(Integridade.conferirInterop(interop, memoria, "v1"));
        // Changed while the game did not: deleted, to be made again.
        escrever(new File(interop, "Assembly-CSharp.dll"), "b");
        // Same game version but a changed file: true, and both the interop and the record are
        // deleted.
        assertTrue(Integridade.conferirInterop(interop, memoria, "v1"));
        assertFalse(interop.exists());
        assertFalse(memoria.exists());
        // Another game version: the old record goes, the interop stays.
        pronto(interop);
        Integridade.conferirInterop(interop, memoria, "v1");
        escrever(new File(interop, "Assembly-CSharp.dll"), "c");
        // Under a new version a change is expected, so the old record goes and the interop is
        // kept.
        assertFalse(Integridade.conferirInterop(interop, memoria, "v2"));
        assertTrue(interop.isDirectory());
        assertFalse(memoria.exists());
        // A record missing a required file is dropped, not compared.
        escrever(memoria, "v2\nAssembly-CSharp.dll\tx\n");
        assertFalse(Integridade.conferirInterop(interop, memoria, "v2"));
        assertTrue(interop.isDirectory());
        // The dropped record is written again from the current files, with every required file in
        // it.
        assertTrue(ler(memoria).contains("\nassembly-hash.txt\t"));

        File hash = new File(interop, "assembly-hash.txt");
        File dll = new File(interop, "UnityEngine.CoreModule.dll");
        long t = 1_700_000_000_000L;
        hash.setLastModified(t);
        new File(interop, "Assembly-CSharp.dll").setLastModified(t);
        dll.setLastModified(t + 2000);
        // The hash file and Assembly-CSharp at t, CoreModule 2 s later: finished.
        assertTrue(Integridade.interopTerminado(interop));
        dll.setLastModified(t + 3000);
        // At 3 s later the gap is too wide, and a missing file also means not finished.
        assertFalse(Integridade.interopTerminado(interop));
        dll.delete();
        assertFalse(Integridade.interopTerminado(interop));
    }

    @Test
    public void interopProntoConfereOManifesto() throws Exception {
        ModsRemotos.chaveParaTeste = ServidorDoSite.chavePublica();
        // A manifest that passes every check, for game code 7 and BEP.
        JSONObject bom = new JSONObject().put("formato", 1).put("jogo", PACOTE).put("codigoDoJogo", 7)
                .put("abi", "arm64-v8a").put("bepinex", BEP).put("arquivo", "interop-7.zip")
                .put("sha256", "0f".repeat(32)).put("tamanho", 10).put("descompactado", 20).put("arquivos", 3);
        InteropPronto.Manifesto m = conferir(bom.toString().getBytes(StandardCharsets.UTF_8), null);
        assertEquals("interop-7.zip", m.arquivo);
        assertEquals(10, m.tamanho);
        assertEquals(20, m.descompactado);
        assertEquals(3, m.arquivos);

        // Each pair replaces one field in a copy of the good manifest. The cases cover a path in
        // the name, the wrong extension, an uppercase hash, zero or over-limit sizes and too many
        // files. A null hash removes the key, since JSONObject.put with null removes it.
        Object[][] erros = {{"formato", 2}, {"jogo", "outro.jogo"}, {"codigoDoJogo", 8},
                {"abi", "armeabi-v7a"}, {"bepinex", "cd".repeat(32)}, {"arquivo", "../x.zip"},
                {"arquivo", "interop-7.tar"}, {"sha256", "0F".repeat(32)}, {"tamanho", 0},
                {"tamanho", InteropPronto.LIMITE_ZIP + 1}, {"descompactado", 0},
                {"arquivos", InteropPronto.MAX_ARQUIVOS + 1}, {"sha256", null}};
        for (Object[] erro : erros) {
            recusado(new JSONObject(bom.toString()).put((String) erro[0], erro[1]).toString()
                    .getBytes(StandardCharsets.UTF_8), null);
        }
        byte[] dados = bom.toString().getBytes(StandardCharsets.UTF_8);
        // Empty data, a signature that isn't valid encoding, and a signature over other bytes are
        // all refused.
        recusado(new byte[0], null);
        recusado(dados, "%%%");
        recusado(dados, ServidorDoSite.assinar("outro".getBytes(StandardCharsets.UTF_8)));
        ModsRemotos.chaveParaTeste = null; // the app's own key did not sign it
        // With the test key cleared, the app's own key is used and the stub's signature fails.
        recusado(dados, null);
    }

    @Test
    public void interopProntoExtraiSoOQueOManifestoDiz() throws Exception {
        File destino = new File(pasta, "novo");
        // 3 files and 6 bytes match PRONTO exactly.
        InteropPronto.extrair(zip(PRONTO), destino, manifesto(3, 6));
        assertEquals("h", ler(new File(destino, "assembly-hash.txt")));
        assertEquals("a", ler(new File(destino, "Assembly-CSharp.dll")));

        String[] comPasta = Arrays.copyOf(PRONTO, 8);
        comPasta[6] = "sub/";
        comPasta[7] = "";
        // A folder entry alone makes it refused, even with a count of 4.
        nega(comPasta, 4, 6);
        nega(mais(PRONTO, "sub/x.dll", "x"), 4, 7);
        // Two names that differ only in letter case are refused.
        nega(mais(PRONTO, "X.dll", "x", "x.dll", "y"), 5, 8);
        // The manifest allows 10 bytes but the zip holds 16.
        nega(mais(PRONTO, "Grande.dll", "0123456789"), 4, 10);
        assertEquals("nothing past the manifest's size is written", 0, new File(destino, "Grande.dll").length());
        // Only two files, with Assembly-CSharp missing; 5 = 4 + 1 bytes.
        nega(Arrays.copyOf(PRONTO, 4), 2, 5);
        // The count is off by one either way, then the bytes.
        nega(PRONTO, 4, 6);
        nega(PRONTO, 3, 7);
        // One entry past MAX_ARQUIVOS, in a manifest that admits that count. The extra files are
        // empty, so the byte total stays 6 and only the limit is broken.
        String[] muitos = new String[2 * (InteropPronto.MAX_ARQUIVOS + 1)];
        for (int i = 0; i < muitos.length; i += 2) {
            muitos[i] = i < 6 ? PRONTO[i] : "m" + i + ".dll";
            muitos[i + 1] = i < 6 ? PRONTO[i + 1] : "";
        }
        nega(muitos, InteropPronto.MAX_ARQUIVOS + 1, 6);
    }

    @Test
    public void interopProntoDeixaGerarDepoisDeQualquerFalha() throws Exception {
        // The server path is built from version code 0 and the first 8 hex characters of the
        // bundled BepInEx zip's hash.
        String hashDoBepInEx = InteropPronto.sha256(ctx.getAssets().open("BepInEx-arm64.zip"));
        String nome = "/mods/interop-0-" + hashDoBepInEx.substring(0, 8);
        File jogo = new File(pasta, "jogo");
        // Nothing on the site: BepInEx makes it.
        assertFalse(InteropPronto.preparar(ctx, jogo, PACOTE, null));
        assertEquals("true", opcao(jogo));

        String[] outro = PRONTO.clone();
        // Same length, so only the hash check can catch it.
        outro[3] = "v"; // same size, other bytes
        // Each case breaks one thing: no key, a replaced zip, a zip with a nested path, and a
        // missing manifest.
        Runnable[] estragos = {
            () -> ModsRemotos.chaveParaTeste = null,
            () -> ServidorDoSite.colocarArquivo("mods.example", nome + ".zip", bytes(outro)),
            () -> ServidorDoSite.colocarInterop(PACOTE, 0, hashDoBepInEx, bytes(mais(PRONTO, "a/b.dll", "b"))),
            () -> ServidorDoSite.colocarArquivo("mods.example", nome + ".json", null),
        };
        for (Runnable estrago : estragos) {
            ModsRemotos.chaveParaTeste = ServidorDoSite.chavePublica();
            // Each round first proves a good download works, then applies the damage to a fresh
            // copy.
            ServidorDoSite.colocarInterop(PACOTE, 0, hashDoBepInEx, bytes(PRONTO));
            Integridade.apagar(new File(jogo, "interop"));
            assertTrue(InteropPronto.preparar(ctx, jogo, PACOTE, null));
            assertEquals("false", opcao(jogo));
            assertTrue(InteropPronto.completo(new File(jogo, "interop")));

            Integridade.apagar(new File(jogo, "interop"));
            estrago.run();
            // After any damage preparar fails and the option goes back to true.
            assertFalse(InteropPronto.preparar(ctx, jogo, PACOTE, null));
            assertEquals("true", opcao(jogo));
        }
    }

    private static InteropPronto.Manifesto conferir(byte[] dados, String assinatura) throws Exception {
        // Signs with the stub's key unless a signature is given. The expected game code is 7 and
        // the expected BepInEx hash is BEP.
        String sig = assinatura != null ? assinatura : ServidorDoSite.assinar(dados);
        return InteropPronto.conferir(dados, sig.getBytes(StandardCharsets.US_ASCII), PACOTE, 7, BEP);
    }

    private static void recusado(byte[] dados, String assinatura) throws Exception {
        try {
            conferir(dados, assinatura);
            fail("aceitou " + new String(dados, StandardCharsets.UTF_8));
        } catch (InteropPronto.Recusado esperado) {
            // refused, as it must be
        }
    }

    /** extrair refuses this zip under a manifest of these counts. */
    private void nega(String[] entradas, int arquivos, long bytes) throws Exception {
        File novo = new File(pasta, "novo");
        Integridade.apagar(novo);
        try {
            InteropPronto.extrair(zip(entradas), novo, manifesto(arquivos, bytes));
            fail("extraiu " + Arrays.toString(entradas));
        } catch (InteropPronto.Recusado esperado) {
            // refused, as it must be
        }
    }

    private static InteropPronto.Manifesto manifesto(int arquivos, long bytes) {
        // Only the file count and the byte total vary; game code 7 and BEP match those conferir
        // expects.
        return new InteropPronto.Manifesto(7, BEP, "i.zip", "0f".repeat(32), 1, arquivos, bytes);
    }

    private static String[] mais(String[] a, String... b) {
        String[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private File zip(String[] entradas) throws Exception {
        // Created inside the app's folder so extrair reads it from there.
        File arquivo = File.createTempFile("interop", ".zip", pasta);
        Files.write(arquivo.toPath(), bytes(entradas));
        return arquivo;
    }

    /** Zip of name/content pairs. */
    private static byte[] bytes(String[] entradas) {
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(saida)) {
            // Even indices are names and odd ones their contents; names ending in "/" become
            // folder entries.
            for (int i = 0; i < entradas.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entradas[i]));
                zip.write(entradas[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return saida.toByteArray();
    }

    private static void pronto(File interop) throws Exception {
        for (int i = 0; i < PRONTO.length; i += 2) escrever(new File(interop, PRONTO[i]), PRONTO[i + 1]);
    }

    private static String opcao(File jogo) throws Exception {
        for (String linha : ler(new File(jogo, "config/BepInEx.cfg")).split("\n")) {
            // The value begins two characters past '=', after the "= " separator.
            if (linha.startsWith(InteropPronto.OPCAO + " = ")) return linha.substring(linha.indexOf('=') + 2);
        }
        return null;
    }

    private static void escrever(File arquivo, String texto) throws Exception {
        arquivo.getParentFile().mkdirs();
        Files.write(arquivo.toPath(), texto.getBytes(StandardCharsets.UTF_8));
    }

    private static String ler(File arquivo) throws Exception {
        return new String(Files.readAllBytes(arquivo.toPath()), StandardCharsets.UTF_8);
    }
}
