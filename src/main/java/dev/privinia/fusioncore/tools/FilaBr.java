/*
 * Talks to the queue server for the mod lives, one request at a time on a single background
 * thread, and hands each result back through Fim on the main looper. consultarAoVivo and aoVivo
 * fetch the list of lives and pick one to open, while entrar posts a join request and maps the
 * HTTP status to an Entrada. Both go through pedir, which reads the stored key, sends it as a
 * bearer header and returns the status with a capped body, or null when there is no key. Text from
 * the server passes through limpo before it reaches the screen.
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Consulta e entrada na fila das lives, pelo servidor com a chave guardada.
 */
public final class FilaBr {
    private static final String TAG = "ModsFila";
    /**
     * Cap on the response bytes ler keeps: 64 * 1024 = 65536.
     */
    private static final int LIMITE_RESPOSTA = 64 * 1024;

    /** Volta na thread de tela com o resultado. */
    public interface Fim<T> {
        /**
         * Always runs on the main thread, through tela.post, never on the worker.
         */
        void pronto(T resultado);
    }

    /** Uma live aberta na mesa, resumida pra tela. */
    public static final class Live {
        public final String id;
        public final String nick;
        public final String url;
        public final boolean aoVivo;
        public final boolean euNaFila;
        public final int naFila;

        /**
         * Missing fields fall back to empty, false or 0, and an empty id makes the pickers skip
         * the entry.
         */
        Live(JSONObject o) {
            id = o.optString("id", "");
            // The nick has its control characters replaced and is cut to 24 chars.
            nick = limpo(o.optString("nick", ""), 24);
            String u = o.optString("url", "");
            // Só aceita link da Twitch.
            url = u.startsWith("https://www.twitch.tv/") ? u : null;
            aoVivo = o.optBoolean("aoVivo", false);
            euNaFila = o.optBoolean("euNaFila", false);
            // Negative counts from the server become 0.
            naFila = Math.max(0, o.optInt("naFila", 0));
        }
    }

    /** Resultado de uma tentativa de entrada na fila. */
    public static final class Entrada {
        public final boolean ok;
        /** Sem chave guardada ou chave que o servidor não aceitou. */
        public final boolean semChave;
        /** Código curto de recusa, pra mostrar. Vazio se ok. */
        public final String motivo;
        /** Descrição da recusa em texto. */
        public final String problema;

        Entrada(boolean ok, boolean semChave, String motivo, String problema) {
            this.ok = ok;
            this.semChave = semChave;
            // A null motivo or problema becomes empty, so screens can test isEmpty without a null
            // check.
            this.motivo = motivo == null ? "" : motivo;
            this.problema = problema == null ? "" : problema;
        }
    }

    /**
     * With a single worker thread, requests from aoVivo, consultarAoVivo and entrar run in the
     * order they were submitted and never in parallel.
     */
    private static final ExecutorService fila = Executors.newSingleThreadExecutor();
    private static final Handler tela = new Handler(Looper.getMainLooper());

    private FilaBr() { }

    /** Consulta simples, só a live pra abrir. */
    public static void aoVivo(Context contexto, Fim<Live> fim) {
        // Drops the status and passes only the live, which is null on any failure or when no live
        // qualifies.
        consultarAoVivo(contexto, c -> fim.pronto(c.live));
    }

    /**
     * Consulta com o status: 401 sem chave, 0 em qualquer erro, senão o HTTP
     * da resposta.
     */
    public static void consultarAoVivo(Context contexto, Fim<Consulta> fim) {
        // Only the application context is captured, so the queued task does not hold on to an
        // Activity.
        Context appContext = contexto.getApplicationContext();
        fila.execute(() -> {
            Live live = null;
            int status = 0;
            try {
                Resposta r = pedir(appContext, "GET", "/api/mod/fila/aovivo", null);
                // pedir returns null only when no key is stored, and that case is reported as 401,
                // the same as a rejected key.
                status = r == null ? HttpURLConnection.HTTP_UNAUTHORIZED : r.status;
                if (r != null && r.status == HttpURLConnection.HTTP_OK) {
                    JSONObject b = new JSONObject(r.corpo);
                    // A 200 body without a lives array counts as an error: the catch resets status
                    // to 0 and live stays null.
                    if (b.optJSONArray("lives") == null) throw new IOException("Resposta incompleta");
                    // Prefere a live no ar; senão, qualquer uma com a fila aberta.
                    live = primeiraAoVivo(r.corpo);
                    if (live == null) live = primeiraAberta(r.corpo);
                }
            } catch (Throwable t) {
                Log.w(TAG, "fila aovivo: " + t.getClass().getSimpleName());
                // Any failure, including a timeout or bad JSON, reports 0 even if an HTTP status
                // had already been received.
                status = 0;
            }
            // Built once outside the lambda, so the posted task sees fixed values.
            Consulta c = new Consulta(live, status);
            tela.post(() -> fim.pronto(c));
        });
    }

    /** A primeira live aberta, aoVivo ou não. */
    static Live primeiraAberta(String json) {
        // Parse or read errors are logged and give null, the same as finding no match.
        try {
            JSONArray lives = new JSONObject(json).optJSONArray("lives");
            for (int i = 0; lives != null && i < lives.length(); i++) {
                JSONObject o = lives.optJSONObject(i);
                // Takes the first entry in array order with filaAberta true, whatever its aoVivo
                // says.
                if (o != null && o.optBoolean("filaAberta", false)) {
                    Live live = new Live(o);
                    // An entry with an empty id is skipped and the search goes on.
                    if (!live.id.isEmpty()) return live;
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "fila aberta: " + t.getClass().getSimpleName());
        }
        return null;
    }

    /** Resultado de uma consulta com o estado da conta. */
    public static final class Consulta {
        /** A live achada, ou nulo. */
        public final Live live;
        /** HTTP da resposta, 401 sem chave, 0 se deu erro. */
        public final int status;

        Consulta(Live live, int status) {
            this.live = live;
            this.status = status;
        }
    }

    /** A primeira live que tá no ar e com a fila aberta. */
    public static Live primeiraAoVivo(String json) {
        try {
            JSONArray lives = new JSONObject(json).optJSONArray("lives");
            for (int i = 0; lives != null && i < lives.length(); i++) {
                JSONObject o = lives.optJSONObject(i);
                // Both flags must be true. For example, an entry with aoVivo true and filaAberta
                // false is skipped, and consultarAoVivo then falls back to primeiraAberta.
                if (o != null && o.optBoolean("aoVivo", false) && o.optBoolean("filaAberta", false)) {
                    Live live = new Live(o);
                    if (!live.id.isEmpty()) return live;
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "fila aovivo: " + t.getClass().getSimpleName());
        }
        return null;
    }

    /** Entro na fila da live. Com id vazio ou nulo o pedido vai sem id. */
    public static void entrar(Context contexto, String id, Fim<Entrada> fim) {
        Context appContext = contexto.getApplicationContext();
        fila.execute(() -> {
            // Default result: any status not handled below (for example 404 or 500) and any
            // exception end as not ok, with semChave false and no reason.
            Entrada entrada = new Entrada(false, false, "", "");
            try {
                JSONObject corpo = new JSONObject();
                // A null or empty id leaves the body as "{}".
                if (id != null && !id.isEmpty()) corpo.put("id", id);
                Resposta r = pedir(appContext, "POST", "/api/mod/fila/entrar", corpo.toString());
                if (r == null) {
                    entrada = new Entrada(false, true, "", "");
                } else if (r.status == HttpURLConnection.HTTP_OK) {
                    entrada = new Entrada(true, false, "", "");
                } else if (r.status == HttpURLConnection.HTTP_UNAUTHORIZED
                        || r.status == HttpURLConnection.HTTP_FORBIDDEN) {
                    entrada = new Entrada(false, true, "", "");
                } else if (r.status == HttpURLConnection.HTTP_BAD_REQUEST) {
                    // Only a 400 body is read for a reason; motivo is cut to 40 chars and problema
                    // to 200.
                    JSONObject b = new JSONObject(r.corpo);
                    entrada = new Entrada(false, false,
                            limpo(b.optString("motivo", ""), 40),
                            limpo(b.optString("problema", ""), 200));
                }
            } catch (Throwable t) {
                Log.w(TAG, "fila entrar: " + t.getClass().getSimpleName());
            }
            Entrada pronto = entrada;
            tela.post(() -> fim.pronto(pronto));
        });
    }

    static final class Resposta {
        final int status;
        final String corpo;

        Resposta(int status, String corpo) {
            this.status = status;
            this.corpo = corpo;
        }
    }

    /** Nulo = não tem chave. 401/403 = tem mas não vale. O resto vem no status. */
    static Resposta pedir(Context contexto, String metodo,
                                  String caminho, String corpo) throws IOException {
        String chave = ChaveBr.ler(contexto);
        // No network call is made without a key.
        if (chave == null) return null;
        HttpURLConnection c = (HttpURLConnection)
                new URL("https://fila.example" + caminho).openConnection();
        try {
            c.setConnectTimeout(8000);
            c.setReadTimeout(12000);
            c.setRequestMethod(metodo);
            // Token no header, nunca na query string.
            c.setRequestProperty("Authorization", "Bearer " + chave);
            c.setRequestProperty("Accept", "application/json");
            if ("POST".equals(metodo)) {
                // A null body is sent as "{}", so a POST always carries valid JSON.
                byte[] dados = (corpo == null ? "{}" : corpo).getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                // Fixed length sends a Content-Length instead of chunked encoding, so it must
                // equal the number of bytes written next.
                c.setFixedLengthStreamingMode(dados.length);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(dados);
                }
            }
            int status = c.getResponseCode();
            // Error responses come from getErrorStream, which can be null, and then the body is
            // the empty string.
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            String texto = "";
            if (in != null) {
                try (InputStream fonte = in) {
                    texto = new String(ler(fonte), StandardCharsets.UTF_8);
                }
            }
            return new Resposta(status, texto);
        } finally {
            // disconnect runs whether the request succeeded or threw.
            c.disconnect();
        }
    }

    private static byte[] ler(InputStream fonte) throws IOException {
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int total = 0;
        int n;
        // Corta no limite: o que passar dele é descartado.
        while ((n = fonte.read(buf)) > 0) {
            total += n;
            // The chunk that crosses the limit is dropped whole, so at most 65536 bytes are kept
            // and sometimes fewer. For example, full 4096-byte reads reach exactly 65536 after 16
            // chunks and the 17th is discarded. A cut JSON body then fails to parse in the
            // callers.
            if (total > LIMITE_RESPOSTA) break;
            saida.write(buf, 0, n);
        }
        return saida.toByteArray();
    }

    /** Nick e motivo vêm da internet e vão pra tela, tira controle e corta. */
    static String limpo(String s, int max) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder();
        // Stops once max chars are collected, so long input is not scanned to its end.
        for (int i = 0; i < s.length() && out.length() < max; i++) {
            char c = s.charAt(i);
            // Control chars become spaces instead of being removed, which keeps word breaks.
            out.append(Character.isISOControl(c) ? ' ' : c);
        }
        // Trim runs after the cut, so the result can be shorter than max; for example "ab\n" with
        // max 3 gives "ab".
        return out.toString().trim();
    }
}
