/*
 * Links the player's account to the mod site's server on a background thread and reports one final
 * code on the main thread. comecar increments the shared counter vez and queues conectar on a
 * single-thread executor, so requests run one after another. conectar posts to the start endpoint,
 * checks the reply with lerInicio, publishes the address in linkAberto and hands it to the browser
 * callback, then polls the result endpoint through post until a final answer or the deadline. A
 * newer comecar or a cancelar changes vez, which conectar checks before opening the browser and
 * after each sleep so it can stop silently with -1.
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
 * Conecta a conta do jogador ao site do mod:
 *
 *  1. Pede um vinculo ao servidor (POST /api/mod/ligar/iniciar).
 *  2. Abre no navegador o endereco que o servidor devolve.
 *  3. Consulta o resultado pelo id: 200 = veio a chave, salva no aparelho;
 *     403 = recusado; 410 = vencido; 429 = espera o Retry-After; qualquer
 *     outro codigo segue esperando ate o prazo acabar.
 */
public final class ConectarBr {

    private static final String TAG = "CriCriMods";
    private static final String BASE = "https://painel.example";

    /** A conta foi conectada e a chave esta no aparelho. */
    public static final int CONECTADA = 0;
    /** O jogador recusou a tela de aprovacao. */
    public static final int RECUSADA = 1;
    /** O pedido venceu ou ja foi usado. */
    public static final int VENCEU = 2;
    /** Sem rede, servidor fora ou resposta que nao serve. */
    public static final int SEM_SERVIDOR = 3;

    /** Recebe o resultado final da conexao, na thread principal. */
    public interface Fim {
        void resultado(int codigo);
    }

    /** Abre esta URL no navegador. Roda na thread principal. */
    public interface Abrir {
        void url(String url);
    }

    // Um pedido por vez: as conexoes rodam numa unica thread.
    private static final ExecutorService fila = Executors.newSingleThreadExecutor();
    /**
     * Generation counter. Every comecar and cancelar increments it, and a running conectar whose
     * captured value no longer matches stops at its next poll.
     */
    private static volatile int vez;
    /**
     * Set as soon as a start reply is accepted, and cleared when a final code is delivered or on
     * cancelar.
     */
    private static volatile String linkAberto;

    /**
     * Cap in bytes (8192) on a response body read by lerTudo; anything longer raises IOException.
     */
    private static final int LIMITE_RESPOSTA = 8 * 1024;

    /** Endereco do pedido que esta esperando neste momento, ou null. */
    public static String linkEmAndamento() {
        return linkAberto;
    }

    /** Faz o pedido em andamento deixar de valer. */
    public static void cancelar() {
        vez++;
        linkAberto = null;
    }

    /**
     * Mutable result of one post call; corpo stays empty unless the status was 200.
     */
    private static final class Resposta {
        int codigo;
        String corpo = "";
        int esperarSeg;
    }

    private ConectarBr() {}

    /**
     * Conecta a conta do site a este aparelho. Chama "navegador" uma vez, com
     * o endereco que o servidor devolveu, e "resultado" no fim.
     */
    public static void comecar(Context contexto, Abrir navegador,
            Fim resultado) {
        // The application context is kept instead of the caller's, because the queued lambda runs
        // later and saves the key with it.
        Context app = contexto.getApplicationContext();
        Handler principal = new Handler(Looper.getMainLooper());
        // Captures this request's turn before queueing; if another comecar or cancelar runs first,
        // conectar sees the mismatch before opening the browser.
        int nesta = ++vez;
        fila.execute(() -> {
            int saida;
            try {
                saida = conectar(app, principal, navegador, nesta);
            } catch (Exception e) {
                // Interrompido ou inesperado = da mesma familia da rede caindo.
                Log.i(TAG, "conectar conta: " + e.getClass().getSimpleName());
                saida = SEM_SERVIDOR;
            }
            // A negative result means a newer request took over, so linkAberto is left alone and
            // resultado is not called; every other outcome, including exceptions mapped to
            // SEM_SERVIDOR, reaches resultado once.
            if (saida >= 0) {
                linkAberto = null;
                final int fim = saida;
                principal.post(() -> resultado.resultado(fim));
            }
        });
    }

    /**
     * @return CONECTADA, um dos outros codigos, ou -1 quando um pedido mais
     * novo tomou o lugar deste (o velho termina sem avisar).
     */
    private static int conectar(Context contexto, Handler principal,
            Abrir navegador, int nesta) throws Exception {
        // Refuses to contact the server unless the base address uses HTTPS.
        if (!BASE.startsWith("https://")) return SEM_SERVIDOR;

        // 1) Pede o vinculo, com corpo vazio.
        Resposta iniciado = post(BASE + "/api/mod/ligar/iniciar", "");
        // A non-200 start reply, or one that lerInicio rejects, ends the attempt before the
        // browser is opened.
        if (iniciado.codigo != HttpURLConnection.HTTP_OK) return SEM_SERVIDOR;
        Inicio ini = lerInicio(iniciado.corpo, BASE);
        if (ini == null) return SEM_SERVIDOR;
        // Cancelled or replaced while queued or while the start POST ran: no browser, no link.
        if (nesta != vez) return -1;
        // Set before the browser opens, so linkEmAndamento returns the same address while polling
        // runs.
        linkAberto = ini.url;

        // 2) Abre o endereco que o servidor deu.
        principal.post(() -> navegador.url(ini.url));

        // 3) Consulta ate confirmarem, recusarem ou o prazo acabar.
        String corpo = new JSONObject().put("id", ini.id).toString();
        // Deadline and interval arrive already clamped by lerInicio; the defaults of 600 s and 3 s
        // give a 600000 ms window polled about every 3000 ms.
        long fim = System.currentTimeMillis() + ini.expiraSeg * 1000L;
        long esperarMs = ini.intervaloSeg * 1000L;
        while (System.currentTimeMillis() < fim) {
            // Sleeping first gives the player time in the browser; an interrupt here throws out of
            // conectar and comecar reports it as SEM_SERVIDOR.
            Thread.sleep(esperarMs);
            // Checked after every sleep, so a cancelled or replaced request stops without making
            // another network call.
            if (nesta != vez) return -1;
            // Restores the normal interval, so a 429 back-off lengthens only the single wait that
            // follows it.
            esperarMs = ini.intervaloSeg * 1000L;
            Resposta est;
            try {
                est = post(BASE + "/api/mod/ligar/resultado", corpo);
            } catch (IOException ignorada) {
                // A network error on one poll is not final; the loop keeps trying until the
                // deadline.
                continue; // oscilou a rede: a proxima consulta tenta de novo
            }
            if (est.codigo == HttpURLConnection.HTTP_OK) {
                // A 200 whose key ChaveBr.limpar turns into null ends as SEM_SERVIDOR; an
                // unparsable body throws JSONException and reaches the same code through comecar's
                // catch.
                String chave = ChaveBr.limpar(
                        new JSONObject(est.corpo).optString("chave"));
                if (chave == null) return SEM_SERVIDOR;
                ChaveBr.salvar(contexto, chave);
                return CONECTADA;
            }
            if (est.codigo == HttpURLConnection.HTTP_FORBIDDEN) return RECUSADA;
            if (est.codigo == HttpURLConnection.HTTP_GONE) return VENCEU;
            if (est.codigo == 429) {
                // With intervaloSeg 3 and Retry-After 60, the next sleep becomes max(3000, 60000)
                // = 60000 ms; post has already kept Retry-After within 5..300 s.
                esperarMs = Math.max(esperarMs, est.esperarSeg * 1000L);
            }
            // Outros codigos: segue esperando.
        }
        // Reaching the deadline without a final answer is reported the same way as the server
        // saying the request expired.
        return VENCEU;
    }

    /** Resposta do inicio de um pedido, ja conferida por {@link #lerInicio}. */
    static final class Inicio {
        final String id;
        final String url;
        final int expiraSeg;
        final int intervaloSeg;
        Inicio(String id, String url, int expiraSeg, int intervaloSeg) {
            this.id = id;
            this.url = url;
            this.expiraSeg = expiraSeg;
            this.intervaloSeg = intervaloSeg;
        }
    }

    /**
     * Le a resposta de /iniciar. O id precisa ter ao menos 32 caracteres e a
     * url tem de apontar para /conta/ligar do proprio site; prazo e intervalo
     * ficam dentro de limites. null quando a resposta nao serve para conectar.
     */
    static Inicio lerInicio(String json, String base) {
        try {
            JSONObject o = new JSONObject(json);
            String id = o.getString("id");
            String url = o.getString("url");
            // The address must begin with the same base plus the linking path and a query string,
            // so the browser is only sent to the site's own linking page.
            if (id.length() < 32 || !url.startsWith(base + "/conta/ligar?")) return null;
            // Missing or out-of-range values are clamped: expiry defaults to 600 s within 30..900,
            // and the interval to 3 s within 2..30; for example, expiraEmSeg 5 becomes 30 and
            // intervaloSeg 60 becomes 30.
            return new Inicio(id, url,
                    Math.max(30, Math.min(o.optInt("expiraEmSeg", 600), 900)),
                    Math.max(2, Math.min(o.optInt("intervaloSeg", 3), 30)));
        } catch (Exception e) {
            // Malformed JSON, or a missing id or url (getString throws), yields null instead of an
            // exception.
            return null;
        }
    }

    /**
     * Faz um POST com corpo JSON e devolve o codigo, o Retry-After (limitado)
     * e, quando o codigo e 200, o corpo da resposta.
     */
    private static Resposta post(String endereco, String corpo) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(endereco).openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(15000);
        c.setInstanceFollowRedirects(false); // redirecionamento nao e seguido
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("User-Agent", "CriCriMods/0.3.7");
        c.setDoOutput(true);
        try {
            try (OutputStream os = c.getOutputStream()) {
                os.write(corpo.getBytes(StandardCharsets.UTF_8));
            }
            Resposta r = new Resposta();
            // getResponseCode sends the request and reads the status; 4xx and 5xx come back as
            // codes and are not thrown.
            r.codigo = c.getResponseCode();
            // Read on every reply but used only after a 429; a missing or non-numeric header
            // defaults to 30, and the value is kept within 5..300, so 1 becomes 5.
            r.esperarSeg = Math.max(5, Math.min(c.getHeaderFieldInt("Retry-After", 30), 300));
            if (r.codigo == HttpURLConnection.HTTP_OK) {
                // Only a 200 body is read, so the input stream, which throws for error statuses,
                // is never opened for them.
                try (InputStream in = c.getInputStream()) { r.corpo = lerTudo(in); }
            }
            return r;
        } finally {
            // Runs even when writing or reading throws, so the connection is released on every
            // path.
            c.disconnect();
        }
    }

    private static String lerTudo(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] pedaco = new byte[1024];
        // Reads 1 KB chunks until the stream ends.
        for (int n; (n = in.read(pedaco)) > 0; ) {
            buffer.write(pedaco, 0, n);
            // Checked after each chunk, so at most one chunk beyond the 8192-byte cap is buffered
            // before giving up.
            if (buffer.size() > LIMITE_RESPOSTA) throw new IOException("resposta grande demais");
        }
        return buffer.toString("UTF-8");
    }
}
