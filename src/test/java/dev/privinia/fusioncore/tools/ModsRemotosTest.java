/*
 * Tests ModsRemotos' signed catalog. conferir checks the signature, the catalog number, the format
 * and each entry, and throws Recusado with a reason. compararVersoes compares version strings.
 * atualizar pulls the catalog and its files through a Fonte and stores a catalog only when it
 * passes. The per-test site map is filled by publicar and served by a lambda Fonte. The static key
 * override is set only where a test needs it and is cleared after each test.
 */
package dev.privinia.fusioncore.tools;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import stubs.servidor.ServidorDoSite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The signed site catalog: conferir's refusals, compararVersoes, and what atualizar keeps. */
@RunWith(RobolectricTestRunner.class)
public class ModsRemotosTest {
    /**
     * JUnit creates a new instance for each test method, so every test starts with an empty site.
     */
    private final Map<String, byte[]> site = new HashMap<>();

    @After
    public void depois() {
        ModsRemotos.chaveParaTeste = null;
    }

    @Test
    public void conferirRecusaCadaFalha() throws Exception {
        // Catalog number 7 holds one mod with 64 hex characters of sha256 and one retired entry.
        byte[] bom = catalogo(7, mod("a", "A.dll", "A.dll", "ab".repeat(32)),
                new JSONObject().put("id", "velho").put("retirado", true));
        assertRecusa(bom, "assinatura nao confere", 0); // the app's own key: the stand-in's catalog is refused
        ModsRemotos.chaveParaTeste = ServidorDoSite.chavePublica();
        // With 7 as the last accepted number, number 7 itself passes. Both entries count in mods,
        // the retired one included.
        ModsRemotos.Catalogo c = ModsRemotos.conferir(bom, assinatura(bom), 7);
        assertEquals(7, c.numero);
        assertEquals(2, c.mods.size());
        // A last accepted number of 8 rejects catalog 7.
        assertRecusa(bom, "abaixo do ultimo aceito", 8);
        // One appended space leaves the JSON meaning unchanged but changes the bytes, so the
        // signature over the original bytes fails.
        byte[] mexido = (new String(bom, StandardCharsets.UTF_8) + " ").getBytes(StandardCharsets.UTF_8);
        try {
            ModsRemotos.conferir(mexido, assinatura(bom), 0);
            fail();
        } catch (ModsRemotos.Recusado e) {
            assertTrue(e.getMessage().startsWith("assinatura nao confere"));
        }
        try {
            // Text that cannot be read as a signature gives its own exact message, not the
            // mismatch message.
            ModsRemotos.conferir(bom, "A".getBytes(StandardCharsets.US_ASCII), 0);
            fail();
        } catch (ModsRemotos.Recusado e) {
            assertEquals("assinatura ilegivel", e.getMessage());
        }
        // assertRecusa signs whatever bytes it gets, so the refusals from here on come from
        // content checks, not from the signature.
        assertRecusa(new byte[0], "vazio", 0);
        assertRecusa(new JSONObject().put("formato", 2).put("numero", 1).put("mods", new JSONArray())
                .toString().getBytes(StandardCharsets.UTF_8), "formato", 0);
        // A file name with a parent-directory part is refused, and so is a url ending in .exe on
        // the next line.
        assertRecusa(catalogo(1, mod("a", "../A.dll", "A.dll", "ab".repeat(32))), "nome de arquivo", 0);
        assertRecusa(catalogo(1, mod("a", "A.dll", "A.exe", "ab".repeat(32))), "nome de arquivo", 0);
        // A sha256 of 2 hex characters instead of 64 is refused.
        assertRecusa(catalogo(1, mod("a", "A.dll", "A.dll", "ab")), "sha256 invalido", 0);
        JSONObject semVersao = mod("a", "A.dll", "A.dll", "ab".repeat(32));
        semVersao.remove("version");
        // An entry without version is refused as malformed.
        assertRecusa(catalogo(1, semVersao), "mal formado", 0);
    }

    @Test
    public void compararVersoes() {
        // Parts compare as numbers, so 10 is above 9 and 1.9.9 is below 2.
        assertTrue(ModsRemotos.compararVersoes("1.10", "1.9") > 0);
        assertTrue(ModsRemotos.compararVersoes("1.9.9", "2") < 0);
        // A missing part counts as zero, so 1.0 equals 1.
        assertEquals(0, ModsRemotos.compararVersoes("1.0", "1"));
        // The test expects these suffixed forms to compare equal to the plain versions shown.
        assertEquals(0, ModsRemotos.compararVersoes("1.2-beta3", "1.2.3"));
        assertEquals(0, ModsRemotos.compararVersoes("1.0-rc", "1.0"));
    }

    @Test
    public void atualizarGuardaSoOQueConfereEMantemOCompleto() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = ctx.getSharedPreferences("teste", Context.MODE_PRIVATE);
        // The source ignores limite and throws FileNotFoundException for any path it does not
        // hold.
        ModsRemotos.Fonte fonte = (caminho, limite) -> {
            byte[] b = site.get(caminho);
            if (b == null) throw new FileNotFoundException(caminho);
            return b;
        };
        byte[] a = "dll A".getBytes(StandardCharsets.UTF_8);
        site.put("A.dll", a);
        // B's served bytes do not hash to the sha256 in its entry, so B's download fails the
        // check.
        site.put("B.dll", "nao e o B".getBytes(StandardCharsets.UTF_8));
        publicar(2, mod("site.a", "A.dll", "A.dll", ModsRemotos.sha256(a)),
                mod("site.b", "B.dll", "B.dll", ModsRemotos.sha256("dll B".getBytes(StandardCharsets.UTF_8))));

        // Under the app's own key nothing is written.
        assertFalse(ModsRemotos.atualizar(ctx, prefs, fonte));
        // A refused signature leaves no folder behind and no ultimo_numero, which stays at its
        // default of 0.
        assertFalse(ModsRemotos.pasta(ctx).exists());
        assertEquals(0, prefs.getInt("ultimo_numero", 0));

        // First catalog, B's bytes do not match: kept anyway (nothing stored yet), B not used.
        ModsRemotos.chaveParaTeste = ServidorDoSite.chavePublica();
        // The value is set beforehand to show that an accepted catalog resets it to 0.
        prefs.edit().putLong("ultima_verificacao", 99).apply();
        assertTrue(ModsRemotos.atualizar(ctx, prefs, fonte));
        // faltaram counts the one file that failed, B.
        assertEquals(1, prefs.getInt("faltaram", 0));
        assertEquals(0, prefs.getLong("ultima_verificacao", -1));
        assertEquals(2, ModsRemotos.atual(ctx).numero);
        // B's file does not match its hash, so baixado has nothing for it and catalog leaves
        // site.b out.
        assertNull(ModsRemotos.baixado(ctx, "B.dll", ModsRemotos.sha256("dll B".getBytes(StandardCharsets.UTF_8))));
        assertTrue(ids(ctx).contains("site.a"));
        assertFalse(ids(ctx).contains("site.b"));

        // A newer incomplete catalog that retires nothing more leaves the stored one.
        JSONObject c = mod("site.c", "C.dll", "C.dll", ModsRemotos.sha256(a));
        publicar(3, c);
        // Catalog 3 lacks C's file and retires nothing new, so it is rejected. Both the stored
        // catalog and ultimo_numero stay at 2.
        assertFalse(ModsRemotos.atualizar(ctx, prefs, fonte));
        assertEquals(2, ModsRemotos.atual(ctx).numero);
        assertEquals(2, prefs.getInt("ultimo_numero", 0));

        // Incomplete but retiring A: taken, and A leaves the list.
        JSONObject retirado = new JSONObject().put("id", "site.a").put("retirado", true);
        publicar(4, c, retirado);
        // Catalog 4 is still incomplete, but it retires site.a, so it is taken.
        assertTrue(ModsRemotos.atualizar(ctx, prefs, fonte));
        assertEquals(4, ModsRemotos.atual(ctx).numero);
        assertFalse(ids(ctx).contains("site.a"));

        // A lower number is refused; a complete round clears files no longer listed.
        publicar(3, c);
        // 3 is now below the last accepted 4.
        assertFalse(ModsRemotos.atualizar(ctx, prefs, fonte));
        assertEquals(4, ModsRemotos.atual(ctx).numero);
        // C's entry carries A's hash, so serving A's bytes under C.dll makes it match.
        site.put("C.dll", a);
        publicar(5, c, retirado);
        assertTrue(ModsRemotos.atualizar(ctx, prefs, fonte));
        // Every file downloads, so faltaram drops to 0 and A.dll, no longer listed, is deleted
        // from the folder.
        assertEquals(0, prefs.getInt("faltaram", -1));
        assertTrue(ids(ctx).contains("site.c"));
        assertFalse(new File(ModsRemotos.pasta(ctx), "A.dll").exists());
        assertNotNull(ModsRemotos.baixado(ctx, "C.dll", ModsRemotos.sha256(a)));
    }

    /**
     * Replaces the served catalog and its signature together, so the pair always matches.
     */
    private void publicar(int numero, JSONObject... mods) throws Exception {
        byte[] json = catalogo(numero, mods);
        site.put("catalogo.json", json);
        site.put("catalogo.json.sig", assinatura(json));
    }

    /**
     * Joins the merged ids with trailing spaces; tests check them with substring contains.
     */
    private static String ids(Context ctx) {
        StringBuilder s = new StringBuilder();
        for (ModsManager.Mod m : ModsManager.catalog(ctx)) s.append(m.id).append(' ');
        return s.toString();
    }

    /**
     * Every entry built here has version 1.0; file and url are set separately so each can be
     * tested on its own.
     */
    private static JSONObject mod(String id, String file, String url, String sha) throws Exception {
        return new JSONObject().put("id", id).put("name", id).put("version", "1.0")
                .put("file", file).put("url", url).put("sha256", sha);
    }

    /**
     * Builds a format 1 catalog; the varargs array becomes the mods array in order.
     */
    private static byte[] catalogo(int numero, JSONObject... mods) throws Exception {
        return new JSONObject().put("formato", 1).put("numero", numero).put("mods", new JSONArray(mods))
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The signature is sent as ASCII text bytes, as the .sig path carries it.
     */
    private static byte[] assinatura(byte[] json) {
        return ServidorDoSite.assinar(json).getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Passes only when Recusado's message contains the given reason. If the catalog is accepted,
     * fail throws an AssertionError that this catch does not take.
     */
    private static void assertRecusa(byte[] json, String motivo, int ultimo) {
        try {
            ModsRemotos.conferir(json, assinatura(json), ultimo);
            fail("aceito: " + motivo);
        } catch (ModsRemotos.Recusado e) {
            assertTrue(e.getMessage(), e.getMessage().contains(motivo));
        }
    }
}
