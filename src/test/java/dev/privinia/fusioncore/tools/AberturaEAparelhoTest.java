/*
 * Tests launch helpers with plain inputs. Abertura.guardar keeps attempts with indented notes and
 * drops the oldest past six, ultimaNaoChegouAoJogo judges the last attempt, and formatarNativo
 * reports figures against a base. Aparelho.conferirPuro reports the first problem found in a fixed
 * order, and faltaEspaco rounds the shortfall up in 50 MB steps. FotosDosMods.amostra picks a
 * power-of-two reduction factor.
 */
package dev.privinia.fusioncore.tools;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static dev.privinia.fusioncore.tools.Aparelho.conferirPuro;
import static dev.privinia.fusioncore.tools.Aparelho.faltaEspaco;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules under the launch: Abertura's file, Aparelho's checks, FotosDosMods' sampling. */
@RunWith(RobolectricTestRunner.class)
public class AberturaEAparelhoTest {
    /**
     * 1,048,576 bytes.
     */
    private static final long MB = 1024 * 1024;

    @Test
    public void aberturaGuardaSeisTentativasComAsNotas() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File arquivo = new File(ctx.getFilesDir(), "abertura.txt");
        // The file starts with an indented note under no attempt, plus blank lines; neither
        // survives in the expected text.
        Files.write(arquivo.toPath(), "  nota solta\n\n".getBytes(StandardCharsets.UTF_8));
        // Seven attempts, the first with two notes, so keeping six drops t1 along with both of its
        // notes.
        for (int i = 1; i <= 7; i++) {
            Abertura.guardar(arquivo, "t" + i);
            Abertura.guardar(arquivo, "  nota " + i);
            if (i == 1) Abertura.guardar(arquivo, "  outra nota 1");
        }
        // The oldest attempt leaves with its notes; blank lines go.
        StringBuilder esperado = new StringBuilder();
        for (int i = 2; i <= 7; i++) esperado.append('t').append(i).append("\n  nota ").append(i).append('\n');
        assertEquals(esperado.toString(), new String(Files.readAllBytes(arquivo.toPath()), StandardCharsets.UTF_8));
        assertEquals(esperado.toString().trim(), Abertura.resumo(ctx));

        // The last attempt, t7, has a note, so it is false; t8 with no note is true, and t9 marked
        // "NAO ABRIU" is false again.
        assertFalse(Abertura.ultimaNaoChegouAoJogo(ctx));
        Abertura.guardar(arquivo, "t8");
        assertTrue(Abertura.ultimaNaoChegouAoJogo(ctx));
        Abertura.guardar(arquivo, "t9 | NAO ABRIU: sem_jogo");
        assertFalse(Abertura.ultimaNaoChegouAoJogo(ctx));
        // An attempt followed by blank lines only still counts, while empty text and null give
        // false.
        assertTrue(Abertura.ultimaNaoChegouAoJogo("t\n\n  \n"));
        assertFalse(Abertura.ultimaNaoChegouAoJogo(""));
        assertFalse(Abertura.ultimaNaoChegouAoJogo((String) null));

        // With base 1000: "lib =1450" gives lib +450 with its key trimmed, x=900 below the base is
        // left out, "=5", "a=b" and "sem igual" are skipped, z=1000 gives +0 and "gpu= 2000 "
        // gives +1000.
        assertEquals(" | nativo: lib +450 z +0 gpu +1000",
                Abertura.formatarNativo("lib =1450\nx=900\n=5\na=b\nsem igual\nz=1000\ngpu= 2000 \n", 1000));
        assertEquals("", Abertura.formatarNativo("x=900\n", 1000));
        assertEquals("", Abertura.formatarNativo(null, 1000));
    }

    @Test
    public void aparelhoConfereNaOrdemEArredondaOEspaco() {
        String[] arm64 = {"x86_64", "arm64-v8a"};
        // Each case also carries every later problem, so the order decides what is reported.
        assertEquals(Aparelho.SEM_64_BITS, conferirPuro(20, new String[] {"armeabi-v7a"}, null, false, false, MB, 0).codigo);
        assertEquals(Aparelho.SEM_64_BITS, conferirPuro(34, null, "arm64", true, true, 0, 0).codigo);
        // API 25 is too old, while 26 passes on to the game checks.
        assertEquals(Aparelho.ANDROID_ANTIGO, conferirPuro(25, arm64, null, false, false, MB, 0).codigo);
        assertEquals(Aparelho.SEM_JOGO, conferirPuro(26, arm64, null, false, false, MB, 0).codigo);
        assertEquals(Aparelho.JOGO_32_BITS, conferirPuro(26, arm64, "ARM", false, false, MB, 0).codigo);
        assertEquals(Aparelho.JOGO_32_BITS, conferirPuro(26, arm64, "armeabi-v7a", false, false, MB, 0).codigo);
        // A game built for x86_64 is refused even though the device lists x86_64.
        assertEquals(Aparelho.JOGO_OUTRO_PROCESSADOR, conferirPuro(26, arm64, "x86_64", false, false, MB, 0).codigo);
        // Either of the two flags false means the game's libraries are missing.
        assertEquals(Aparelho.JOGO_SEM_BIBLIOTECAS, conferirPuro(26, arm64, "arm64", true, false, MB, 0).codigo);
        assertEquals(Aparelho.JOGO_SEM_BIBLIOTECAS, conferirPuro(26, arm64, "arm64", false, true, MB, 0).codigo);
        // The two sizes differ by FOLGA minus one, one byte short, giving faltaEspaco(1); at
        // exactly FOLGA there is no problem.
        Aparelho.Problema espaco = conferirPuro(26, arm64, "arm64", true, true, 10 * MB, 10 * MB + Aparelho.FOLGA - 1);
        assertEquals(Aparelho.SEM_ESPACO, espaco.codigo);
        assertEquals(faltaEspaco(1), espaco.mensagem);
        assertNull(conferirPuro(26, arm64, "arm64", true, true, 10 * MB, 10 * MB + Aparelho.FOLGA));
        assertNull(conferirPuro(26, arm64, "arm64", true, true, 0, 0));

        // Zero to 50 MB all ask for 50 MB; 50 MB plus one byte asks 100, and 100 MB plus one asks
        // 150.
        assertEquals("Falta espaço no celular. Libere uns 50 MB e toque em JOGAR de novo.", faltaEspaco(1));
        assertEquals(faltaEspaco(1), faltaEspaco(0));
        assertEquals(faltaEspaco(1), faltaEspaco(50 * MB));
        assertTrue(faltaEspaco(50 * MB + 1).contains(" 100 MB "));
        assertTrue(faltaEspaco(100 * MB + 1).contains(" 150 MB "));
    }

    @Test
    public void fotosReduzemEmPotenciasDeDois() {
        // Halving 2000 down to 500 takes a factor of 4; with 501, 2000/4=500 falls short, so 2.
        assertEquals(4, FotosDosMods.amostra(2000, 500));
        assertEquals(2, FotosDosMods.amostra(2000, 501));
        // 999/2=499 is below 500, so no reduction.
        assertEquals(1, FotosDosMods.amostra(999, 500));
        // Halving 100000 for a target of 1 stops at 128 rather than going on.
        assertEquals(128, FotosDosMods.amostra(100000, 1));
        // A target of 0 gives 1, no reduction.
        assertEquals(1, FotosDosMods.amostra(2000, 0));
    }
}
