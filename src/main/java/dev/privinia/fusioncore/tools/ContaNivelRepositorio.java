/*
 * Fetches account or queue JSON from a server on one background thread and hands a Resultado to
 * the caller's Fim on the main thread. consultar reads the stored key, drops every cached route
 * when the key differs from the one the cache was built for, and calls buscar. It then checks the
 * key again after the fetch and once more just before delivery. buscar keeps one Cache per route:
 * it serves fresh JSON until validoAte, skips the network until tentarEm, sends If-None-Match, and
 * maps HTTP status to Estado. CACHE and dono are touched only on the REDE thread.
 */
package dev.privinia.fusioncore.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

// Consulta autenticada das rotas de conta e fila por HTTPS, com ETag e limite
// de tamanho da resposta. O cache pertence ao processo e e descartado quando a
// chave muda.
public final class ContaNivelRepositorio {

    /**
     * intervalo is in milliseconds and serves two purposes: how long a successful answer stays
     * fresh, and how long to wait after a non-429 failure. For example, FILA answering 200 at
     * 100000 ms stays fresh until 105000 ms.
     */
    public enum Rota {
        CONTA("/api/mod/conta", 30_000L),
        FILA("/api/mod/fila", 5_000L);

        final String caminho;
        final long intervalo;

        Rota(String caminho, long intervalo) {
            this.caminho = caminho;
            this.intervalo = intervalo;
        }
    }

    public enum Estado { PRONTO, SEM_CONTA, SEM_INTERNET, RECUSADO, INDISPONIVEL, AGUARDE, ERRO }

    public interface Fim {
        void pronto(Resultado resultado);
    }

    /**
     * json may be null, or may be stale cached JSON returned alongside a non-PRONTO state.
     */
    public static final class Resultado {
        public final Estado estado;
        public final String json;

        public Resultado(Estado estado, String json) {
            this.estado = estado;
            this.json = json;
        }
    }

    /**
     * Caps the response body at 65536 bytes.
     */
    private static final int MAX_BYTES = 64 * 1024;
    /**
     * Delay before retrying after an exception, whether from the network, the size limit or JSON
     * parsing.
     */
    private static final int TENTATIVAS_INTERVALO_MS = 5_000;

    /**
     * A single thread runs every query in submission order, so cache reads and writes never
     * overlap.
     */
    private static final ExecutorService REDE = Executors.newSingleThreadExecutor();
    private static final Handler TELA = new Handler(Looper.getMainLooper());
    private static final EnumMap<Rota, Cache> CACHE = new EnumMap<>(Rota.class);

    /**
     * Key whose data the cache currently holds.
     */
    private static String dono;

    private ContaNivelRepositorio() {}

    public static void consultar(Context contexto, Rota rota, Fim fim) {
        Context aplicacao = contexto.getApplicationContext();
        REDE.execute(() -> {
            String chave = ChaveBr.ler(aplicacao);
            // A null key also clears the cache, so data from a signed-out account is never served.
            if (chave == null || !chave.equals(dono)) {
                CACHE.clear();
                dono = chave;
            }
            Resultado resultado = chave == null
                ? new Resultado(Estado.SEM_CONTA, null)
                : buscar(aplicacao, rota, chave);
            // A chave pode ter mudado durante a consulta; nesse caso o resultado e descartado.
            if (chave != null && !chave.equals(ChaveBr.ler(aplicacao))) {
                // Resetting dono to null makes the next call clear the cache again before it
                // fetches.
                CACHE.clear();
                dono = null;
                resultado = new Resultado(Estado.SEM_CONTA, null);
            }
            Resultado pronto = resultado;
            // The key is compared a third time on the main thread, since it can change between the
            // post and its execution.
            TELA.post(() -> fim.pronto(
                chave != null && !chave.equals(ChaveBr.ler(aplicacao))
                    ? new Resultado(Estado.SEM_CONTA, null) : pronto));
        });
    }

    private static Resultado buscar(Context contexto, Rota rota, String chave) {
        Cache cache = CACHE.get(rota);
        if (cache == null) {
            cache = new Cache();
            CACHE.put(rota, cache);
        }
        long agora = SystemClock.elapsedRealtime();
        if (agora < cache.validoAte && cache.json != null)
            return new Resultado(Estado.PRONTO, cache.json);
        // Inside the backoff window, the last state and any stale JSON are returned without
        // contacting the server.
        if (agora < cache.tentarEm) return new Resultado(cache.estado, cache.json);
        // Being offline leaves tentarEm unchanged, so the next call checks connectivity again.
        if (!temInternet(contexto)) return new Resultado(Estado.SEM_INTERNET, cache.json);

        HttpURLConnection c = null;
        try {
            URL url = new URL("https://servidor.example" + rota.caminho);
            if (!"https".equals(url.getProtocol())) throw new IOException("HTTPS obrigatório");
            c = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so a 3xx reaches the else branch and becomes ERRO.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(8_000);
            c.setReadTimeout(10_000);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("Authorization", "Bearer " + chave);
            // The conditional header is sent only when a cached body exists that a 304 could
            // reuse.
            if (cache.etag != null && cache.json != null)
                c.setRequestProperty("If-None-Match", cache.etag);

            int status = c.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                String corpo;
                try (InputStream entrada = c.getInputStream()) {
                    corpo = ler(entrada);
                }
                // The body is validated before it replaces the cache; invalid JSON throws
                // JSONException, which lands in the catch and keeps the previous body.
                if (!respostaValida(rota, new JSONObject(corpo)))
                    throw new IOException("Resposta incompleta");
                cache.json = corpo;
                // If the ETag header is absent, this stores null and the next request is
                // unconditional.
                cache.etag = c.getHeaderField("ETag");
            } else if (status == HttpURLConnection.HTTP_NOT_MODIFIED && cache.json != null) {
                cache.estado = Estado.PRONTO;
                cache.validoAte = agora + rota.intervalo;
                cache.tentarEm = cache.validoAte;
                return new Resultado(Estado.PRONTO, cache.json);
            } else {
                Estado estado = estadoHttp(status);
                // A refused key drops the cached body, so stale data is not returned with
                // RECUSADO.
                if (estado == Estado.RECUSADO) {
                    cache.json = null;
                    cache.etag = null;
                }
                cache.estado = estado;
                // For example, 429 with Retry-After "120" gives agora + 120000, while a 500 on
                // CONTA gives agora + 30000.
                cache.tentarEm = agora + (status == 429
                    ? espera(c.getHeaderField("Retry-After")) : rota.intervalo);
                return new Resultado(estado, cache.json);
            }

            cache.estado = Estado.PRONTO;
            cache.validoAte = agora + rota.intervalo;
            cache.tentarEm = cache.validoAte;
            return new Resultado(Estado.PRONTO, cache.json);
        } catch (Exception ignorar) {
            cache.estado = temInternet(contexto) ? Estado.ERRO : Estado.SEM_INTERNET;
            cache.tentarEm = agora + TENTATIVAS_INTERVALO_MS;
            return new Resultado(cache.estado, cache.json);
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * Any other status, including 3xx, 5xx and an unusable 304, maps to ERRO.
     */
    static Estado estadoHttp(int status) {
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED
                || status == HttpURLConnection.HTTP_FORBIDDEN) return Estado.RECUSADO;
        if (status == HttpURLConnection.HTTP_NOT_FOUND
                || status == HttpURLConnection.HTTP_BAD_METHOD) return Estado.INDISPONIVEL;
        if (status == 429) return Estado.AGUARDE;
        return Estado.ERRO;
    }

    /**
     * CONTA needs nick or nivel. FILA needs a "fila" key that is null or an object, so {"fila":[]}
     * fails.
     */
    static boolean respostaValida(Rota rota, JSONObject json) {
        return rota == Rota.CONTA
            ? json.has("nick") || json.has("nivel")
            : json.has("fila") && (json.isNull("fila") || json.optJSONObject("fila") != null);
    }

    // Retry-After em segundos, limitado a 1..3600; valor invalido vira 30 s.
    static long espera(String retryAfter) {
        try {
            // For example, "7200" becomes 3600000, "0" becomes 1000, and a date or a null value
            // fails parsing and gives 30000.
            long segundos = Math.max(1L, Math.min(3_600L, Long.parseLong(retryAfter)));
            return segundos * 1_000L;
        } catch (Exception ignorar) {
            return 30_000L;
        }
    }

    private static boolean temInternet(Context contexto) {
        ConnectivityManager conexoes = contexto.getSystemService(ConnectivityManager.class);
        // Without a ConnectivityManager, the device is assumed to be online.
        if (conexoes == null) return true;
        NetworkCapabilities atual = conexoes.getNetworkCapabilities(conexoes.getActiveNetwork());
        return atual != null && atual.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    static String ler(InputStream entrada) throws IOException {
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int lido;
        while ((lido = entrada.read(buffer)) != -1) {
            // The check runs before the write, so exactly 65536 bytes are accepted and one byte
            // more throws.
            if (saida.size() + lido > MAX_BYTES) throw new IOException("Resposta grande demais");
            saida.write(buffer, 0, lido);
        }
        return new String(saida.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Times are elapsedRealtime milliseconds. Both start at zero, so the first call on a new entry
     * always goes to the network.
     */
    private static final class Cache {
        String json;
        String etag;
        long validoAte;
        long tentarEm;
        Estado estado = Estado.ERRO;
    }
}
