/*
 * Asks the mod site's server about the Twitch account linked to the stored key, starts a link and
 * removes it. Like FilaBr, each call runs on one background thread, sends the key as a bearer
 * header to the same host, and hands its result back through Fim on the main looper. estado gives
 * whether the answer is known and the linked name, ligar the address the screen opens in the
 * browser, desligar whether the server removed the link.
 */
package dev.privinia.fusioncore.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Twitch ligada na conta do servidor, pela chave guardada.
 */
public final class TwitchBr {
    private static final String TAG = "ModsTwitch";
    private static final String CAMINHO = "/api/mod/twitch";
    private static final int LIMITE_RESPOSTA = 64 * 1024;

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
                Resposta r = pedir(appContext, "GET");
                if (r != null && r.status == 200) {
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
                Resposta r = pedir(appContext, "POST");
                if (r != null && !r.corpo.isEmpty()) {
                    JSONObject b = new JSONObject(r.corpo);
                    String url = b.optString("url", "");
                    // Só abre endereço https.
                    ligacao = r.status == 200 && url.startsWith("https://")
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
                Resposta r = pedir(appContext, "DELETE");
                deu = r != null && r.status == 200;
            } catch (Throwable t) {
                Log.w(TAG, "twitch desligar: " + t.getClass().getSimpleName());
            }
            boolean pronto = deu;
            tela.post(() -> fim.pronto(pronto));
        });
    }

    private static final class Resposta {
        final int status;
        final String corpo;

        Resposta(int status, String corpo) {
            this.status = status;
            this.corpo = corpo;
        }
    }

    /** Nulo = não tem chave. */
    private static Resposta pedir(Context contexto, String metodo) throws IOException {
        String chave = ChaveBr.ler(contexto);
        if (chave == null) return null;
        HttpURLConnection c = (HttpURLConnection)
                new URL("https://fila.example" + CAMINHO).openConnection();
        try {
            c.setConnectTimeout(8000);
            c.setReadTimeout(12000);
            c.setRequestMethod(metodo);
            c.setRequestProperty("Authorization", "Bearer " + chave);
            c.setRequestProperty("Accept", "application/json");
            if ("POST".equals(metodo)) {
                byte[] dados = "{}".getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.setFixedLengthStreamingMode(dados.length);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(dados);
                }
            }
            int status = c.getResponseCode();
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            String texto = "";
            if (in != null) {
                try (InputStream fonte = in) {
                    texto = new String(ler(fonte), StandardCharsets.UTF_8);
                }
            }
            return new Resposta(status, texto);
        } finally {
            c.disconnect();
        }
    }

    private static byte[] ler(InputStream fonte) throws IOException {
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int total = 0;
        int n;
        while ((n = fonte.read(buf)) > 0) {
            total += n;
            if (total > LIMITE_RESPOSTA) break;
            saida.write(buf, 0, n);
        }
        return saida.toByteArray();
    }
}
