/*
 * Checks which crash file RelatorioDeErro offers and the report text it builds, and how
 * Utilities.setBepInExOption edits BepInEx.cfg. The first test writes java_crash files into the
 * FusionCore folder that novo scans. It marks one seen with marcarVisto and records an Abertura
 * run, then reads montar's header and body. The second test starts with no config file, then edits
 * a CRLF file with a commented line, an existing key and a second section.
 */
package dev.privinia.fusioncore.tools;

import android.content.Context;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import dev.privinia.fusioncore.BuildConfig;
import stubs.Dispositivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** RelatorioDeErro (which crash is offered, the report text) and Utilities.setBepInExOption. */
@RunWith(RobolectricTestRunner.class)
public class FerramentasTest {

    /**
     * Creates no parent folders, so the target folder must already exist.
     */
    private static void escrever(File arquivo, String texto) throws Exception {
        Files.write(arquivo.toPath(), texto.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void relatorioOfereceOMaisNovoEMontaOTexto() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Utilities.init(ctx);
        Dispositivo.instalarJogo(true, Dispositivo.MAGICA);
        // No crash file has been written yet, so nothing is offered.
        assertNull(RelatorioDeErro.novo(ctx));

        File pasta = Utilities.getExternalFusionCoreDirectory(null, null);
        escrever(new File(pasta, "java_crash_100.txt"), "velha");
        escrever(new File(pasta, "java_crash_300.txt"), "Etapa: mods\nMotivo: sem espaco\n");
        escrever(new File(pasta, "java_crash_200.txt"), "do meio");
        escrever(new File(pasta, "abertura-nativo.txt"), "outra coisa");
        File falha = RelatorioDeErro.novo(ctx);
        // 300 is the largest number in the names and wins, though 200 was written after it;
        // abertura-nativo.txt doesn't match the crash name.
        assertEquals("java_crash_300.txt", falha.getName());
        RelatorioDeErro.marcarVisto(ctx, falha);
        // Once marked seen, 300 and the older files are no longer offered.
        assertNull(RelatorioDeErro.novo(ctx));
        escrever(new File(pasta, "java_crash_400.txt"), "nova");
        // A crash numbered above the seen one is offered again.
        assertEquals("java_crash_400.txt", RelatorioDeErro.novo(ctx).getName());

        // Records an opening that reached the MODS step and ended with true. The report shows this
        // as not having reached the game.
        Abertura.comecar(ctx, null);
        Abertura.etapa(Abertura.MODS);
        Abertura.fim(true, null);
        String texto = RelatorioDeErro.montar(ctx, falha);
        assertTrue(texto, texto.startsWith("App: " + BuildConfig.VERSION_NAME));
        assertTrue(texto, texto.contains("Android: " + Build.VERSION.RELEASE));
        // The game version comes from the game installed by Dispositivo.
        assertTrue(texto, texto.contains("Jogo: 16.0.5\n"));
        assertTrue(texto, texto.contains(Abertura.resumo(ctx)) && texto.contains(" mods "));
        assertTrue(texto, texto.contains("nao chegou ao jogo: sim"));
        // The crash file's own text closes the report unchanged.
        assertTrue(texto, texto.endsWith("Etapa: mods\nMotivo: sem espaco\n"));
    }

    @Test
    public void opcaoDoBepInExTrocaOuAcrescenta() throws Exception {
        File bepinex = Files.createTempDirectory("bepinex").toFile();
        File cfg = new File(bepinex, "config/BepInEx.cfg");
        // Without a config file, one is created holding only the option line.
        Utilities.setBepInExOption(bepinex, "UpdateInteropAssemblies", "true");
        assertEquals("UpdateInteropAssemblies = true\n", Files.readString(cfg.toPath()));

        // CRLF input, a commented copy of the key, and a [Logging] section after the key's own.
        escrever(cfg, "[IL2CPP]\r\n# UpdateInteropAssemblies = x\r\nUpdateInteropAssemblies = true\r\n\r\n"
                + "[Logging]\r\nEnabled = true\r\n");
        Utilities.setBepInExOption(bepinex, "UpdateInteropAssemblies", "false");
        Utilities.setBepInExOption(bepinex, "UnityLogListening", "false");
        // Line ends become LF and the comment is kept. The existing key is replaced in place, and
        // the missing key is added at the end of the file.
        assertEquals("[IL2CPP]\n# UpdateInteropAssemblies = x\nUpdateInteropAssemblies = false\n\n"
                + "[Logging]\nEnabled = true\nUnityLogListening = false\n", Files.readString(cfg.toPath()));
    }
}
