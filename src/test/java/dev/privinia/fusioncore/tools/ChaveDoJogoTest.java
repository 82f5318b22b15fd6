/*
 * Checks that ChaveBr.salvarDoJogo trims and stores a valid key, which ChaveBr.ler then reads
 * back, and throws IllegalStateException for a key containing spaces.
 */
package dev.privinia.fusioncore.tools;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Dispositivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** The game's mod hands the app a key with ChaveBr.salvarDoJogo. */
@RunWith(RobolectricTestRunner.class)
public class ChaveDoJogoTest {

    @Test
    public void guardaAChaveValidaERecusaAInvalida() throws Exception {
        Dispositivo.preparar(false);
        Context app = RuntimeEnvironment.getApplication();
        ChaveBr.salvarDoJogo("  br-teste-4f7a9c21d0e8 ");
        assertEquals("br-teste-4f7a9c21d0e8", ChaveBr.ler(app));
        try {
            ChaveBr.salvarDoJogo("br teste com espaco");
            fail();
        } catch (IllegalStateException recusada) {
            assertEquals("br-teste-4f7a9c21d0e8", ChaveBr.ler(app));
        }
    }
}
