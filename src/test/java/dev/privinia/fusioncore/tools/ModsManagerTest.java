/*
 * Checks how ModsManager merges the app's own mods with a signed site catalog, which
 * ModsRemotos.atualizar fetches from an in-memory map of paths to bytes. It also checks what
 * instalar copies into a plugins folder, supportsGame's version list, diasDesde's day count in the
 * player's time zone, and BuscaDeMods.normalizar. ModsRemotos.chaveParaTeste is static state
 * shared across tests, so the @After hook clears it after each one.
 */
package dev.privinia.fusioncore.tools;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import stubs.servidor.ServidorDoSite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules of ModsManager's merge and install, supportsGame, diasDesde and BuscaDeMods.normalizar. */
@RunWith(RobolectricTestRunner.class)
public class ModsManagerTest {

    /**
     * Without this reset, the test server's key would stay set and later tests would accept
     * catalogs signed with it.
     */
    @After
    public void semChave() {
        ModsRemotos.chaveParaTeste = null;
    }

    /**
     * The file and url get the same name, and sha256 is computed from the given bytes, so a
     * download matches unless the map serves other bytes.
     */
    private static JSONObject mod(String id, String versao, String url, byte[] dll) throws Exception {
        return new JSONObject().put("id", id).put("name", id).put("version", versao)
                .put("file", url).put("url", url).put("sha256", ModsRemotos.sha256(dll));
    }

    /**
     * Returns null when the id is absent, so a later field access fails with NullPointerException
     * rather than a clear assertion.
     */
    private static ModsManager.Mod achar(List<ModsManager.Mod> mods, String id) {
        for (ModsManager.Mod m : mods) if (m.id.equals(id)) return m;
        return null;
    }

    @Test
    public void catalogoDoSiteJuntaComODoApp() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // With ServidorDoSite's public key set, the catalog that ServidorDoSite.assinar signs
        // below passes the signature check.
        ModsRemotos.chaveParaTeste = ServidorDoSite.chavePublica();
        byte[] replay = "replay 1.10 do site".getBytes(StandardCharsets.UTF_8);
        byte[] arms = "arms 0.9.1".getBytes(StandardCharsets.UTF_8);
        byte[] espectro = "espectro".getBytes(StandardCharsets.UTF_8);
        // Each entry covers one merge case: the site has a newer replay, an older arms, a retired
        // entry, a mod whose file is never served and a hidden mod.
        JSONArray lista = new JSONArray()
                .put(mod("com.cricri.replay", "1.10.0", "CriCri.Replay.dll", replay)) // newer
                .put(mod("com.cricri.arms", "0.9.1", "arms-091.dll", arms))           // older
                .put(new JSONObject().put("id", "br.com.cricribr.otimizacao").put("retirado", true))
                .put(mod("site.voz", "1.0", "voz.dll", "voz".getBytes()))             // not downloaded
                .put(mod("site.espectro", "2.0", "espectro.dll", espectro).put("hidden", true));
        byte[] json = new JSONObject().put("formato", 1).put("numero", 3).put("mods", lista)
                .toString().getBytes(StandardCharsets.UTF_8);
        Map<String, byte[]> site = new HashMap<>();
        site.put("catalogo.json", json);
        site.put("catalogo.json.sig", ServidorDoSite.assinar(json).getBytes(StandardCharsets.US_ASCII));
        site.put("CriCri.Replay.dll", replay);
        site.put("arms-091.dll", arms);
        site.put("espectro.dll", espectro);
        // The source ignores limite and throws a 404 IOException for any path not in the map, so
        // voz.dll can never download.
        ModsRemotos.atualizar(ctx, ctx.getSharedPreferences("teste", Context.MODE_PRIVATE), (caminho, limite) -> {
            if (!site.containsKey(caminho)) throw new IOException("404 " + caminho);
            return site.get(caminho);
        });

        List<ModsManager.Mod> mods = ModsManager.catalog(ctx);
        List<String> ids = new ArrayList<>();
        for (ModsManager.Mod m : mods) ids.add(m.id);
        // The retired entry and the undownloaded voz are absent. The two br.com.cricribr ids are
        // not in the site list, and site.espectro comes after them.
        assertEquals(List.of("com.cricri.replay", "com.cricri.arms", "br.com.cricribr.servidor",
                "br.com.cricribr.conta", "site.espectro"), ids);
        ModsManager.Mod doSite = achar(mods, "com.cricri.replay");
        assertTrue(doSite.remoto);
        assertEquals("1.10.0", doSite.version);
        assertFalse(achar(mods, "com.cricri.arms").remoto);
        // The site's 0.9.1 is lower than the app's 0.9.2, so the app's entry stays and remoto is
        // false.
        assertEquals("0.9.2", achar(mods, "com.cricri.arms").version);
        ModsManager.Mod oculto = achar(mods, "site.espectro");
        assertFalse(oculto.listed);
        // Disabling the hidden mod has no effect: it still reads as enabled.
        ModsManager.setEnabled(ctx, oculto, false);
        assertTrue(ModsManager.isEnabled(ctx, oculto));

        // The launch gets the enabled ones (arms is off by default), the site's bytes for replay.
        File plugins = new File(Files.createTempDirectory("bepinex").toFile(), "plugins");
        assertEquals(List.of("CriCri.Replay.dll", "CriCriBr.Servidor.dll", "CriCriBr.Conta.dll", "espectro.dll"),
                ModsManager.instalar(ctx, plugins));
        // The written file holds the bytes served by the site, which shows the site's entry won
        // over the app's.
        assertArrayEquals(replay, Files.readAllBytes(new File(plugins, "CriCri.Replay.dll").toPath()));
    }

    @Test
    public void versoesDoJogoDiasENormalizar() throws Exception {
        // A Mod with no gameVersions accepts any game version; one with a list accepts only its
        // exact entries.
        ModsManager.Mod qualquer = new ModsManager.Mod(new JSONObject().put("id", "a"), false, null);
        ModsManager.Mod conferido = new ModsManager.Mod(new JSONObject().put("id", "b")
                .put("gameVersions", new JSONArray().put("16.0.2").put("16.0.5")), false, null);
        assertTrue(qualquer.supportsGame("99.0"));
        assertTrue(conferido.supportsGame("16.0.5"));
        assertFalse(conferido.supportsGame("16.0.6"));

        // Late evening in São Paulo is already the next day in UTC: the player's own day counts.
        Calendar agora = new GregorianCalendar(TimeZone.getTimeZone("America/Sao_Paulo"));
        // The calendar is created at the current instant, so clear() zeroes every field, seconds
        // and milliseconds included, before the fixed time is set.
        agora.clear();
        agora.set(2025, Calendar.MARCH, 1, 23, 30);
        // The day is counted in the calendar's own zone: same local day gives 0, the day before
        // gives 1.
        assertEquals(Integer.valueOf(0), ModsManager.diasDesde("2025-03-01", agora));
        assertEquals(Integer.valueOf(1), ModsManager.diasDesde("2025-02-28", agora));
        // The span crosses a leap day, so a year plus one day back counts 367.
        assertEquals(Integer.valueOf(367), ModsManager.diasDesde("2024-02-28", agora));
        // Null, empty text, an impossible day of the month and a non-ISO layout each give null
        // instead of a number.
        assertNull(ModsManager.diasDesde(null, agora));
        assertNull(ModsManager.diasDesde("", agora));
        assertNull(ModsManager.diasDesde("2025-02-30", agora));
        assertNull(ModsManager.diasDesde("1/3/2025", agora));

        // The result is lowercased, accents are removed, each run of spaces, tabs and newlines
        // becomes one space, and the ends are trimmed.
        assertEquals("otimizacao rapida e leve", BuscaDeMods.normalizar("  Otimização\tRÁPIDA   e\nLEVE "));
    }
}
