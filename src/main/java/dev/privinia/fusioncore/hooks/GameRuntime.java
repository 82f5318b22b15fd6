/*
 * The app's side of the game it hosts. abrir starts the game's Unity player activity with the
 * folders and flags the bootstrap prepared and, once that activity has started, lays a loading
 * overlay (view_carregando_jogo) over it. The engine reports its BepInEx status lines through
 * status, which shows them as EsperaDoJogo phrases, and calls carregou when the game is on
 * screen, which removes the overlay and closes the launch in Abertura. jogoAberto stays true for
 * the rest of the process once the game was started.
 */
package dev.privinia.fusioncore.hooks;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dev.privinia.fusioncore.EsperaDoJogo;
import dev.privinia.fusioncore.R;
import dev.privinia.fusioncore.tools.Abertura;
import dev.privinia.fusioncore.tools.Utilities;

import java.io.File;

public final class GameRuntime {
    /** A Activity do Unity que o app hospeda. */
    private static final String JOGO = "com.unity3d.player.UnityPlayerActivity";

    private static volatile boolean aberto;

    // Só mexidos na UI thread.
    private static View carregando;
    private static Application app;
    private static Application.ActivityLifecycleCallbacks vigia;

    private GameRuntime() {}

    /** O jogo já foi aberto neste processo? */
    public static boolean jogoAberto() {
        return aberto;
    }

    /** Abre o jogo com as pastas e opções preparadas. Chamar na UI thread. */
    public static void abrir(Activity ctx, String pacote, File bepinex, File pecas, File dotnet,
            boolean ogLibunity, boolean il2cpp2mono) {
        Intent jogo = new Intent()
                .setClassName(ctx, JOGO)
                .putExtra("target_package", pacote)
                .putExtra("bepinex", bepinex.getAbsolutePath())
                .putExtra("pecas", pecas.getAbsolutePath())
                .putExtra("dotnet", dotnet.getAbsolutePath())
                .putExtra("og_libunity", ogLibunity)
                .putExtra("use_il2cpp2mono", il2cpp2mono);
        if (vigia != null) app.unregisterActivityLifecycleCallbacks(vigia);
        app = ctx.getApplication();
        vigia = new Vigia();
        app.registerActivityLifecycleCallbacks(vigia);
        ctx.startActivity(jogo);
        aberto = true;
    }

    /** Uma linha de status do BepInEx; vira a frase da tela de carregando. */
    public static void status(String linha) {
        naTela(() -> {
            if (carregando == null) return;
            TextView texto = carregando.findViewById(R.id.loadingText);
            String frase = EsperaDoJogo.frase(texto, linha);
            if (frase != null) texto.setText(frase);
        });
    }

    /** O jogo está na tela: tira a tela de carregando e fecha a medição da abertura. */
    public static void carregou() {
        naTela(() -> {
            View tela = carregando;
            carregando = null;
            if (tela != null) {
                EsperaDoJogo.sumiu(tela);
                ViewGroup pai = (ViewGroup) tela.getParent();
                if (pai != null) pai.removeView(tela);
            }
            if (vigia != null) {
                app.unregisterActivityLifecycleCallbacks(vigia);
                vigia = null;
            }
            // A linha da tentativa vem antes: a nota do carregador é escrita depois dela.
            Abertura.fim(true, null);
            Abertura.carregadorSumiu();
        });
    }

    private static void naTela(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    /** Põe a tela de carregando sobre a Activity do jogo assim que ela começa. */
    private static void cobrir(Activity jogo) {
        if (carregando != null && carregando.getContext() == jogo) return;
        ViewGroup raiz = (ViewGroup) jogo.getWindow().getDecorView();
        carregando = LayoutInflater.from(jogo).inflate(R.layout.view_carregando_jogo, raiz, false);
        raiz.addView(carregando);
        Utilities.applyWindowInsets(carregando, 0);
        carregando.requestApplyInsets();
    }

    private static final class Vigia implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            if (JOGO.equals(activity.getClass().getName())) cobrir(activity);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle salvo) {}

        @Override
        public void onActivityResumed(Activity activity) {}

        @Override
        public void onActivityPaused(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle estado) {}

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (carregando != null && carregando.getContext() == activity) carregando = null;
        }
    }
}
