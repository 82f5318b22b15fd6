/*
 * Asks the mod site's server about the Twitch account linked to the stored key, starts a link and
 * removes it. Like FilaBr, each call runs on one background thread, sends the key as a bearer
 * header to the same host (through FilaBr.pedir), and hands its result back through Fim on the main looper. estado gives
 * whether the answer is known and the linked name, ligar the address the screen opens in the
 * browser, desligar whether the server removed the link.
 */
package dev.privinia.fusioncore.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Twitch ligada na conta do servidor, pela chave guardada.
 */
public final class TwitchBr {
    private static final String TAG = "ModsTwitch";
    private static final String CAMINHO = "/api/mod/twitch";

    /** Volta na thread de tela com o resultado. */
    public interface Fim<T> {
        void pronto(T resultado);
    }

    /** Estado da Twitch na conta. */
    public static final class Estado {
        /** O servidor respondeu; falso sem chave, chave recusada ou erro. */
        public final boolean conhecido;
        public final boolean ligada;
        /** Nome da conta da Twitch, vazio se não veio. */
        public final String nome;

        Estado(boolean conhecido, boolean ligada, String nome) {
            this.conhecido = conhecido;
            this.ligada = ligada;
            this.nome = nome == null ? "" : nome;
        }
    }

    /** Resultado do pedido de ligar: o endereço pra abrir, ou o problema. */
    public static final class Ligacao {
        /** Endereço https que liga a Twitch quando aberto, ou null. */
        public final String url;
        /** Descrição da recusa em texto, vazia se não veio. */
        public final String problema;

        Ligacao(String url, String problema) {
            this.url = url;
            this.problema = problema == null ? "" : problema;
        }
    }

    private static final ExecutorService fila = Executors.newSingleThreadExecutor();
    private static final Handler tela = new Handler(Looper.getMainLooper());

    private TwitchBr() { }

    public static void estado(Context contexto, Fim<Estado> fim) {
        Context appContext = contexto.getApplicationContext();
        fila.execute(() -> {
            Estado estado = new Estado(false, false, "");
            try {
                FilaBr.Resposta r = FilaBr.pedir(appContext, "GET", CAMINHO, null);
                if (r != null && r.status == HttpURLConnection.HTTP_OK) {
                    JSONObject b = new JSONObject(r.corpo);
                    boolean ligada = b.optBoolean("ligada", false);
                    estado = new Estado(true, ligada,
                            ligada ? FilaBr.limpo(b.optString("nome", ""), 40) : "");
                }
            } catch (Throwable t) {
                Log.w(TAG, "twitch estado: " + t.getClass().getSimpleName());
            }
            Estado pronto = estado;
            tela.post(() -> fim.pronto(pronto));
        });
    }

    public static void ligar(Context contexto, Fim<Ligacao> fim) {
        Context appContext = contexto.getApplicationContext();
        fila.execute(() -> {
            Ligacao ligacao = new Ligacao(null, "");
            try {
                FilaBr.Resposta r = FilaBr.pedir(appContext, "POST", CAMINHO, null);
                if (r != null && !r.corpo.isEmpty()) {
                    JSONObject b = new JSONObject(r.corpo);
                    String url = b.optString("url", "");
                    // Só abre endereço https.
                    ligacao = r.status == HttpURLConnection.HTTP_OK && url.startsWith("https://")
                            ? new Ligacao(url, "")
                            : new Ligacao(null, FilaBr.limpo(b.optString("problema", ""), 200));
                }
            } catch (Throwable t) {
                Log.w(TAG, "twitch ligar: " + t.getClass().getSimpleName());
            }
            Ligacao pronto = ligacao;
            tela.post(() -> fim.pronto(pronto));
        });
    }

    public static void desligar(Context contexto, Fim<Boolean> fim) {
        Context appContext = contexto.getApplicationContext();
        fila.execute(() -> {
            boolean deu = false;
            try {
                FilaBr.Resposta r = FilaBr.pedir(appContext, "DELETE", CAMINHO, null);
                deu = r != null && r.status == HttpURLConnection.HTTP_OK;
            } catch (Throwable t) {
                Log.w(TAG, "twitch desligar: " + t.getClass().getSimpleName());
            }
            boolean pronto = deu;
            tela.post(() -> fim.pronto(pronto));
        });
    }
}
