/*
 * Stand-in for the process environment of the device (libc's setenv, unsetenv and getenv behind
 * android.system.Os): Robolectric's host leaves those native calls as no-ops, so a variable the app
 * sets for the game (ChaveBr.prepararJogo, Conta.prepararJogo) could not be read back. This
 * Robolectric shadow of Os keeps the variables of this process in memory; tests that need it name
 * it in @Config(shadows = ...). It takes the place of Robolectric's own shadow of Os (sysconf,
 * lseek) in those tests.
 */
package stubs;

import android.system.Os;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(Os.class)
public class AmbienteDoProcesso {
    private static final Map<String, String> variaveis = new ConcurrentHashMap<>();

    @Implementation
    protected static String getenv(String nome) {
        return variaveis.get(nome);
    }

    @Implementation
    protected static void setenv(String nome, String valor, boolean trocar) {
        if (trocar || !variaveis.containsKey(nome)) variaveis.put(nome, valor);
    }

    @Implementation
    protected static void unsetenv(String nome) {
        variaveis.remove(nome);
    }
}
