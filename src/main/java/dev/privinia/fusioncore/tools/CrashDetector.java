/*
 * Installs, once per process, a default uncaught-exception handler that records the crash through
 * Abertura.guardarFalha, tagged with the launch stage open at that moment, and then hands the
 * exception on to the handler that was installed before it, so the system still ends the process
 * as usual. The crash file lands in Utilities.getExternalFusionCoreDirectory, where
 * RelatorioDeErro finds it on the next start.
 */
package dev.privinia.fusioncore.tools;

import android.app.Activity;

/** Guarda as falhas não tratadas do processo para o relatório de erro. */
public final class CrashDetector {
    private static boolean instalado;

    private CrashDetector() {
    }

    /** Instala o detector uma única vez por processo; as chamadas seguintes não fazem nada. */
    public static synchronized void init(Activity activity) {
        if (instalado) return;
        instalado = true;
        final Thread.UncaughtExceptionHandler anterior = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, erro) -> {
            Abertura.guardarFalha(Abertura.etapaAtual(),
                    "excecao nao tratada na thread " + thread.getName() + ": " + erro, erro);
            if (anterior != null) anterior.uncaughtException(thread, erro);
        });
    }
}
