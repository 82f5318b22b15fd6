/*
 * Stand-in for the mod site's servers (servidor.example, painel.example, fila.example,
 * updates.example, site.example, mods.example). Those are a game's server and are not rebuilt
 * here: this is one plain HTTPS server on 127.0.0.1:443 with its own certificate, trusted by this
 * JVM only, that does the routes' work with state kept in memory, seeded from
 * stubs/servidor/dados.json (accounts by key, lives, the site's catalog). The hosts file
 * stubs/hosts points the names at this machine. Link requests are approved or refused on the
 * painel page (or by responderPedido); the catalog, interop manifests and the app offer are signed
 * with an EC P-256 key made at start (SHA256withECDSA, Base64), which is not the app's key.
 */
package stubs.servidor;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServidorDoSite {

    public static final int PORTA = 443;
    static final String[] NOMES = {"servidor.example", "painel.example", "fila.example",
            "updates.example", "site.example", "mods.example"};
    /** Name of the thread that owns the running server (at most one per JVM). */
    private static final String DONO = "stubs.servidor";
    private static final String SENHA = "stand-in";
    private static final long PRAZO_PEDIDO_MS = 600_000L;

    private static final class Conta {
        final String chave;
        final JSONObject dados;
        String twitch;
        double pontos;

        Conta(JSONObject o) throws Exception {
            chave = o.getString("chave");
            dados = o.getJSONObject("conta");
            twitch = o.optString("twitch", "");
            pontos = o.optDouble("pontos", 0);
        }
    }

    private static final class Live {
        final String id;
        String nick;
        String url;
        boolean aoVivo;
        boolean filaAberta;
        int vagas = 4;
        final List<String> fila = new ArrayList<>();
        final Map<String, String> estados = new HashMap<>();

        Live(String id) {
            this.id = id;
        }
    }

    /** A link request: waiting, approved (with the key to hand over), refused or used. */
    private static final class Pedido {
        final long vence = System.currentTimeMillis() + PRAZO_PEDIDO_MS;
        String estado = "esperando";
        String chave;
    }

    private static final class Resposta {
        final int status;
        final byte[] corpo;
        final String tipo;
        final Map<String, String> cabecalhos = new HashMap<>();

        Resposta(int status, byte[] corpo, String tipo) {
            this.status = status;
            this.corpo = corpo;
            this.tipo = tipo;
        }
    }

    private static Thread dono;
    private static KeyPair assinante;
    private static final SecureRandom sorte = new SecureRandom();

    private static final Map<String, Conta> contas = new LinkedHashMap<>();
    private static final List<Live> lives = new ArrayList<>();
    private static final Map<String, Pedido> pedidos = new HashMap<>();
    private static final Map<String, String> ligacoesTwitch = new HashMap<>();
    /** Static files by host + path. */
    private static final Map<String, byte[]> arquivos = new HashMap<>();
    private static final List<JSONObject> modsDoSite = new ArrayList<>();
    private static final Map<String, Long> sobrecargas = new HashMap<>();
    private static final Map<String, Integer> contagem = new HashMap<>();
    private static int numero;
    /** expiraEmSeg that new link requests announce. */
    private static long prazoAnunciado;
    private static String emitido;
    private static JSONObject app;
    private static String ultimoPedido;

    private ServidorDoSite() {}

    /**
     * Starts the server once per JVM and makes this JVM trust its certificate. Calling it again is
     * a no-op; when another copy of this class (another class loader) holds the port, that one
     * steps aside and this one takes over with fresh state.
     */
    public static synchronized void iniciar() {
        if (dono != null && dono.isAlive()) return;
        parar();
        try {
            SSLContext tls = tls();
            SSLContext.setDefault(tls);
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            zerar();
            // Listens where stubs/hosts points the names (127.0.0.1).
            HttpsServer s = HttpsServer.create(new InetSocketAddress(
                    InetAddress.getByName(NOMES[0]), PORTA), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(tls));
            s.createContext("/", ServidorDoSite::atender);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stubs.servidor.pedido");
                t.setDaemon(true);
                return t;
            }));
            // The owner thread is a daemon, so the server's threads (which inherit that) never keep
            // the JVM alive; interrupting it stops the server.
            CountDownLatch pronto = new CountDownLatch(1);
            Thread t = new Thread(() -> {
                s.start();
                pronto.countDown();
                try {
                    Thread.sleep(Long.MAX_VALUE);
                } catch (InterruptedException fim) {
                    s.stop(0);
                }
            }, DONO);
            t.setDaemon(true);
            t.start();
            pronto.await();
            dono = t;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start on port " + PORTA, e);
        }
    }

    /** Stops the running server, whichever class loader started it. */
    public static synchronized void parar() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!DONO.equals(t.getName())) continue;
            t.interrupt();
            try {
                t.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        dono = null;
    }

    /** A self-signed certificate with the six names as SANs, made by the JDK's keytool. */
    private static SSLContext tls() throws Exception {
        File pasta = Files.createTempDirectory("stubs-servidor").toFile();
        File p12 = new File(pasta, "servidor.p12");
        StringBuilder san = new StringBuilder("SAN=");
        for (String n : NOMES) san.append(san.length() > 4 ? "," : "").append("dns:").append(n);
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "servidor", "-keyalg", "EC", "-groupname", "secp256r1",
                "-sigalg", "SHA256withECDSA", "-dname", "CN=servidor.example", "-ext", san.toString(),
                "-validity", "3650", "-storetype", "PKCS12", "-keystore", p12.getPath(),
                "-storepass", SENHA, "-keypass", SENHA).redirectErrorStream(true).start();
        String saida = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool: " + saida);
        KeyStore chaves = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(p12)) {
            chaves.load(in, SENHA.toCharArray());
        }
        p12.delete();
        pasta.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(chaves, SENHA.toCharArray());
        // Trusted: this certificate plus the JDK's usual authorities.
        KeyStore confia = KeyStore.getInstance("PKCS12");
        confia.load(null, null);
        confia.setCertificateEntry("servidor", chaves.getCertificate("servidor"));
        TrustManagerFactory padrao = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        padrao.init((KeyStore) null);
        int i = 0;
        for (TrustManager tm : padrao.getTrustManagers()) {
            if (!(tm instanceof X509TrustManager)) continue;
            for (X509Certificate c : ((X509TrustManager) tm).getAcceptedIssuers()) {
                confia.setCertificateEntry("ca" + i++, c);
            }
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(confia);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return tls;
    }

    // ---- state the tests and the start drive ----

    /** Back to the seed data: accounts, lives, the site's catalog; no requests, files or offers. */
    public static synchronized void zerar() {
        try {
            semear();
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server: bad seed data", e);
        }
    }

    private static void semear() throws Exception {
        contas.clear();
        lives.clear();
        pedidos.clear();
        ligacoesTwitch.clear();
        arquivos.clear();
        modsDoSite.clear();
        sobrecargas.clear();
        contagem.clear();
        app = null;
        ultimoPedido = null;
        prazoAnunciado = PRAZO_PEDIDO_MS / 1000;
        JSONObject dados = new JSONObject(new String(Files.readAllBytes(new File(System.getProperty(
                "stubs.servidor.dados", "stubs/servidor/dados.json")).toPath()), StandardCharsets.UTF_8));
        JSONArray cs = dados.getJSONArray("contas");
        for (int i = 0; i < cs.length(); i++) {
            Conta c = new Conta(cs.getJSONObject(i));
            contas.put(c.chave, c);
        }
        JSONArray ls = dados.getJSONArray("lives");
        for (int i = 0; i < ls.length(); i++) {
            JSONObject o = ls.getJSONObject(i);
            Live l = new Live(o.getString("id"));
            l.nick = o.optString("nick", l.id);
            l.url = o.optString("url", "");
            l.aoVivo = o.optBoolean("aoVivo");
            l.filaAberta = o.optBoolean("filaAberta");
            l.vagas = o.optInt("vagas", 4);
            JSONArray f = o.optJSONArray("fila");
            for (int j = 0; f != null && j < f.length(); j++) l.fila.add(f.getString(j));
            lives.add(l);
        }
        JSONObject site = dados.getJSONObject("site");
        numero = site.getInt("numero");
        emitido = site.optString("emitido", "");
        JSONArray ms = site.getJSONArray("mods");
        for (int i = 0; i < ms.length(); i++) {
            JSONObject m = new JSONObject(ms.getJSONObject(i).toString());
            byte[] dll = ((String) m.remove("conteudo")).getBytes(StandardCharsets.UTF_8);
            porMod(m, dll);
        }
        publicar();
    }

    /** Keys of the seeded accounts, in the data file's order. */
    public static synchronized List<String> chaves() {
        return new ArrayList<>(contas.keySet());
    }

    /** The signing key's public part, X.509 in Base64 (for ModsRemotos.chaveParaTeste). */
    public static synchronized String chavePublica() {
        return pronto(() -> Base64.getEncoder().encodeToString(assinante().getPublic().getEncoded()));
    }

    /** SHA256withECDSA signature of the bytes, DER in Base64, as the server signs what it serves. */
    public static synchronized String assinar(byte[] dados) {
        return pronto(() -> {
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initSign(assinante().getPrivate());
            s.update(dados);
            return Base64.getEncoder().encodeToString(s.sign());
        });
    }

    private static KeyPair assinante() throws Exception {
        if (assinante == null) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(new ECGenParameterSpec("secp256r1"));
            assinante = g.generateKeyPair();
        }
        return assinante;
    }

    /** Id of the newest link request (from /api/mod/ligar/iniciar), or null. */
    public static synchronized String ultimoPedido() {
        return ultimoPedido;
    }

    /**
     * What the painel page does: approves (handing over the key {@code chave}, or the first
     * account's when null) or refuses the request. False when the request is unknown, used or
     * expired.
     */
    public static synchronized boolean responderPedido(String id, boolean aprovar, String chave) {
        Pedido p = id == null ? null : pedidos.get(id);
        if (p == null || !"esperando".equals(p.estado) || System.currentTimeMillis() > p.vence) {
            return false;
        }
        p.estado = aprovar ? "aprovado" : "recusado";
        p.chave = chave != null ? chave : contas.keySet().iterator().next();
        return true;
    }

    /**
     * The expiry (expiraEmSeg) that the next link requests announce; they stay answerable for
     * PRAZO_PEDIDO_MS all the same, so the app's own deadline is what ends its wait.
     */
    public static synchronized void prazoAnunciado(int segundos) {
        prazoAnunciado = segundos;
    }

    /** Opens or closes a live and its queue; an unknown id becomes a new live. */
    public static synchronized void abrirLive(String id, boolean aoVivo, boolean filaAberta) {
        Live l = live(id);
        if (l == null) {
            l = new Live(id);
            l.nick = id;
            l.url = "https://www.twitch.tv/" + id;
            lives.add(l);
        }
        l.aoVivo = aoVivo;
        l.filaAberta = filaAberta;
    }

    /** The account's state in the queue it is in: esperando, chamado, embarque or nasala. */
    public static synchronized void estadoNaFila(String chave, String estado) {
        for (Live l : lives) if (l.fila.contains(chave)) l.estados.put(chave, estado);
    }

    /**
     * Puts a mod in the site's catalog (replacing one of the same id) with its .dll, served at
     * https://site.example/mods/{url}. "file" defaults to the id + ".dll", "url" to "file",
     * "sha256" to the hash of dll. Each change publishes the catalog with the next number.
     */
    public static synchronized void colocarMod(JSONObject entrada, byte[] dll) {
        pronto(() -> {
            porMod(new JSONObject(entrada.toString()), dll);
            numero++;
            publicar();
            return null;
        });
    }

    /** Marks the id as retired in the catalog. */
    public static synchronized void retirarMod(String id) {
        pronto(() -> {
            modsDoSite.removeIf(m -> id.equals(m.optString("id")));
            modsDoSite.add(new JSONObject().put("id", id).put("retirado", true));
            numero++;
            publicar();
            return null;
        });
    }

    /** Publishes the catalog again under this number. */
    public static synchronized void numeroDoCatalogo(int n) {
        numero = n;
        pronto(() -> {
            publicar();
            return null;
        });
    }

    /**
     * Offers an app update in the catalog's "app" block: the APK is served at
     * https://updates.example/app/CriCri-Mods-{versionCode}.apk with its size and SHA-256.
     */
    public static synchronized void ofertarApp(int versionCode, String versao, byte[] apk) {
        String caminho = "/app/CriCri-Mods-" + versionCode + ".apk";
        arquivos.put("updates.example" + caminho, apk);
        pronto(() -> {
            app = new JSONObject().put("versionCode", versionCode).put("versao", versao)
                    .put("url", "https://updates.example" + caminho).put("sha256", sha256(apk))
                    .put("tamanho", apk.length);
            numero++;
            publicar();
            return null;
        });
    }

    /**
     * Serves a signed interop manifest for the game (package, versionCode, SHA-256 of the
     * bundled BepInEx zip) and its zip, at https://mods.example/mods/interop-{code}-{hash8}.json,
     * .json.sig and .zip; the count and unpacked size are read from the zip.
     */
    public static synchronized void colocarInterop(String pacote, long codigoDoJogo,
            String hashBepInEx, byte[] zip) {
        String nome = "interop-" + codigoDoJogo + "-" + hashBepInEx.substring(0, 8);
        int quantos = 0;
        long descompactado = 0;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                quantos++;
                descompactado += in.readAllBytes().length;
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("not a zip", e);
        }
        long tamanhoAberto = descompactado;
        int total = quantos;
        byte[] json = pronto(() -> new JSONObject().put("formato", 1).put("jogo", pacote)
                .put("codigoDoJogo", codigoDoJogo).put("abi", "arm64-v8a").put("bepinex", hashBepInEx)
                .put("arquivo", nome + ".zip").put("sha256", sha256(zip)).put("tamanho", zip.length)
                .put("descompactado", tamanhoAberto).put("arquivos", total))
                .toString().getBytes(StandardCharsets.UTF_8);
        arquivos.put("mods.example/mods/" + nome + ".json", json);
        arquivos.put("mods.example/mods/" + nome + ".json.sig",
                assinar(json).getBytes(StandardCharsets.US_ASCII));
        arquivos.put("mods.example/mods/" + nome + ".zip", zip);
    }

    /** Serves (or, with null, removes) a file at https://{host}{caminho}. */
    public static synchronized void colocarArquivo(String host, String caminho, byte[] dados) {
        if (dados == null) arquivos.remove(host + caminho);
        else arquivos.put(host + caminho, dados);
    }

    /** The path answers 429 with Retry-After for the next segundos seconds. */
    public static synchronized void sobrecarga(String caminho, int segundos) {
        sobrecargas.put(caminho, System.currentTimeMillis() + segundos * 1000L);
    }

    /**
     * How many requests reached the path since the last zerar; with "304 " before the path, how
     * many of them were answered 304 Not Modified.
     */
    public static synchronized int pedidos(String caminho) {
        return contagem.getOrDefault(caminho, 0);
    }

    private static void porMod(JSONObject m, byte[] dll) throws Exception {
        String id = m.getString("id");
        if (!m.has("file")) m.put("file", id + ".dll");
        if (!m.has("url")) m.put("url", m.getString("file"));
        if (!m.has("sha256")) m.put("sha256", sha256(dll));
        arquivos.put("site.example/mods/" + m.getString("url"), dll);
        modsDoSite.removeIf(o -> id.equals(o.optString("id")));
        modsDoSite.add(m);
    }

    /** Writes the catalog from the state, with its signature, as the site serves them. */
    private static void publicar() throws Exception {
        JSONObject c = new JSONObject().put("formato", 1).put("numero", numero).put("emitido", emitido)
                .put("mods", new JSONArray(modsDoSite)).put("noticias", new JSONArray());
        if (app != null) c.put("app", app);
        byte[] json = c.toString().getBytes(StandardCharsets.UTF_8);
        arquivos.put("site.example/mods/catalogo.json", json);
        arquivos.put("site.example/mods/catalogo.json.sig",
                assinar(json).getBytes(StandardCharsets.US_ASCII));
    }

    // ---- requests ----

    private static void atender(HttpExchange t) throws IOException {
        Resposta r;
        try {
            byte[] corpo = t.getRequestBody().readAllBytes();
            String host = String.valueOf(t.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            synchronized (ServidorDoSite.class) {
                r = responder(t.getRequestMethod(), host, t.getRequestURI().getPath(),
                        consulta(t.getRequestURI().getRawQuery()), t.getRequestHeaders(), corpo);
            }
        } catch (Exception e) {
            r = new Resposta(500, "{\"problema\":\"erro no servidor\"}".getBytes(StandardCharsets.UTF_8),
                    "application/json");
        }
        if (r.tipo != null) t.getResponseHeaders().set("Content-Type", r.tipo);
        for (Map.Entry<String, String> h : r.cabecalhos.entrySet()) {
            t.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        boolean vazio = r.corpo == null || r.corpo.length == 0;
        t.sendResponseHeaders(r.status, vazio ? -1 : r.corpo.length);
        if (!vazio) {
            try (OutputStream out = t.getResponseBody()) {
                out.write(r.corpo);
            }
        }
        t.close();
    }

    private static Resposta responder(String metodo, String host, String caminho,
            Map<String, String> q, Headers cab, byte[] corpo) throws Exception {
        contagem.merge(caminho, 1, Integer::sum);
        Long ate = sobrecargas.get(caminho);
        long agora = System.currentTimeMillis();
        if (ate != null && agora < ate) {
            Resposta r = json(429, new JSONObject().put("problema", "Muitos pedidos. Espere um pouco."));
            r.cabecalhos.put("Retry-After", String.valueOf((ate - agora + 999) / 1000));
            return r;
        }
        if (caminho.startsWith("/api/mod/")) {
            Resposta r = api(metodo, caminho, cab, corpo, agora);
            if (r.status == 304) contagem.merge("304 " + caminho, 1, Integer::sum);
            return r;
        }
        if ("painel.example".equals(host) && "GET".equals(metodo)) {
            if ("/conta/ligar".equals(caminho)) return paginaLigar(q, agora);
            if ("/twitch/ligar".equals(caminho)) return paginaTwitch(q);
        }
        byte[] arquivo = arquivos.get(host + caminho);
        if (arquivo != null && "GET".equals(metodo)) {
            return new Resposta(200, arquivo, "application/octet-stream");
        }
        return json(404, new JSONObject().put("problema", "nao achei"));
    }

    private static Resposta api(String metodo, String caminho, Headers cab, byte[] corpo, long agora)
            throws Exception {
        JSONObject pedido = corpo.length == 0 ? new JSONObject()
                : new JSONObject(new String(corpo, StandardCharsets.UTF_8));
        if ("/api/mod/ligar/iniciar".equals(caminho) && "POST".equals(metodo)) {
            String id = ficha();
            pedidos.put(id, new Pedido());
            ultimoPedido = id;
            return json(200, new JSONObject().put("id", id)
                    .put("url", "https://painel.example/conta/ligar?id=" + id)
                    .put("expiraEmSeg", prazoAnunciado).put("intervaloSeg", 2));
        }
        if ("/api/mod/ligar/resultado".equals(caminho) && "POST".equals(metodo)) {
            Pedido p = pedidos.get(pedido.optString("id"));
            if (p == null || "usado".equals(p.estado) || agora > p.vence) {
                return json(410, new JSONObject().put("problema", "Pedido vencido ou ja usado."));
            }
            if ("recusado".equals(p.estado)) return json(403, new JSONObject().put("problema", "Recusado."));
            if ("aprovado".equals(p.estado)) {
                p.estado = "usado";
                return json(200, new JSONObject().put("chave", p.chave));
            }
            return json(202, new JSONObject().put("estado", "esperando"));
        }
        String autorizacao = cab.getFirst("Authorization");
        Conta c = autorizacao != null && autorizacao.startsWith("Bearer ")
                ? contas.get(autorizacao.substring(7)) : null;
        if (c == null) return json(401, new JSONObject().put("problema", "Chave nao reconhecida."));
        String quem = metodo + " " + caminho;
        switch (quem) {
            case "GET /api/mod/conta":
                return comEtag(c.dados, cab);
            case "GET /api/mod/fila":
                return comEtag(new JSONObject().put("fila", fila(c)).put("proximaEmSeg", 5), cab);
            case "GET /api/mod/fila/aovivo": {
                JSONArray a = new JSONArray();
                for (Live l : lives) {
                    a.put(new JSONObject().put("id", l.id).put("nick", l.nick).put("url", l.url)
                            .put("aoVivo", l.aoVivo).put("filaAberta", l.filaAberta)
                            .put("euNaFila", l.fila.contains(c.chave)).put("naFila", l.fila.size()));
                }
                return json(200, new JSONObject().put("lives", a));
            }
            case "POST /api/mod/fila/entrar":
                return entrar(c, pedido.optString("id", ""));
            case "GET /api/mod/twitch":
                return json(200, new JSONObject().put("ligada", !c.twitch.isEmpty()).put("nome", c.twitch));
            case "POST /api/mod/twitch": {
                if (!c.twitch.isEmpty()) {
                    return json(409, new JSONObject().put("problema", "A Twitch ja esta ligada nesta conta."));
                }
                String id = ficha();
                ligacoesTwitch.put(id, c.chave);
                return json(200, new JSONObject().put("url", "https://painel.example/twitch/ligar?id=" + id));
            }
            case "DELETE /api/mod/twitch":
                c.twitch = "";
                return json(200, new JSONObject().put("ligada", false));
            default:
                return json(404, new JSONObject().put("problema", "rota desconhecida"));
        }
    }

    private static Resposta entrar(Conta c, String id) throws Exception {
        Live l = id.isEmpty() ? null : live(id);
        for (int i = 0; id.isEmpty() && l == null && i < lives.size(); i++) {
            if (lives.get(i).filaAberta) l = lives.get(i);
        }
        if (l == null) {
            return json(404, new JSONObject().put("motivo", "sem-live").put("problema", "Nenhuma live com fila aberta."));
        }
        if (!l.fila.contains(c.chave)) {
            if (!l.filaAberta) {
                return json(400, new JSONObject().put("motivo", "fila-fechada")
                        .put("problema", "A fila dessa live esta fechada."));
            }
            if (c.twitch.isEmpty()) {
                return json(400, new JSONObject().put("motivo", "sem-twitch")
                        .put("problema", "Ligue sua Twitch na conta para entrar na fila."));
            }
            l.fila.add(c.chave);
            l.estados.put(c.chave, "esperando");
        }
        return json(200, new JSONObject().put("posicao", l.fila.indexOf(c.chave) + 1).put("naFila", l.fila.size()));
    }

    /** The account's place in the first queue it is in, or JSON null. */
    private static Object fila(Conta c) throws Exception {
        for (Live l : lives) {
            int i = l.fila.indexOf(c.chave);
            if (i < 0) continue;
            int total = l.fila.size();
            return new JSONObject().put("estado", l.estados.getOrDefault(c.chave, "esperando"))
                    .put("nick", l.nick).put("posicao", i + 1).put("total", total)
                    .put("pontos", c.pontos).put("chance", Math.min(1.0, l.vagas / (double) total));
        }
        return JSONObject.NULL;
    }

    private static Resposta paginaLigar(Map<String, String> q, long agora) {
        String id = q.getOrDefault("id", "");
        Pedido p = pedidos.get(id);
        if (p == null || !"esperando".equals(p.estado) || agora > p.vence) {
            return pagina(410, "Este pedido venceu ou ja foi respondido.");
        }
        String resposta = q.get("resposta");
        if (resposta == null) {
            return pagina(200, "Ligar esta conta ao aparelho? <a href=\"/conta/ligar?id=" + id
                    + "&amp;resposta=sim\">Aprovar</a> <a href=\"/conta/ligar?id=" + id
                    + "&amp;resposta=nao\">Recusar</a>");
        }
        boolean sim = "sim".equals(resposta);
        responderPedido(id, sim, q.get("chave"));
        return pagina(200, sim ? "Aparelho ligado. Pode voltar ao app." : "Pedido recusado.");
    }

    private static Resposta paginaTwitch(Map<String, String> q) {
        String chave = ligacoesTwitch.remove(q.getOrDefault("id", ""));
        Conta c = chave == null ? null : contas.get(chave);
        if (c == null) return pagina(410, "Este pedido venceu ou ja foi usado.");
        String nome = q.get("nome");
        if (nome == null || nome.isEmpty()) {
            nome = c.dados.optString("nick", "tripulante").toLowerCase().replaceAll("[^a-z0-9_]+", "_");
        }
        c.twitch = nome;
        return pagina(200, "Twitch " + nome + " ligada. Pode voltar ao app.");
    }

    private static Resposta comEtag(JSONObject o, Headers cab) {
        byte[] corpo = o.toString().getBytes(StandardCharsets.UTF_8);
        String etag = "\"" + sha256(corpo).substring(0, 16) + "\"";
        Resposta r = etag.equals(cab.getFirst("If-None-Match"))
                ? new Resposta(304, null, null) : new Resposta(200, corpo, "application/json");
        r.cabecalhos.put("ETag", etag);
        return r;
    }

    private static Resposta json(int status, JSONObject o) {
        return new Resposta(status, o.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static Resposta pagina(int status, String texto) {
        return new Resposta(status, ("<!doctype html><meta charset=\"utf-8\"><title>Painel</title><p>"
                + texto + "</p>").getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    private static Live live(String id) {
        for (Live l : lives) if (l.id.equals(id)) return l;
        return null;
    }

    private static Map<String, String> consulta(String bruta) {
        Map<String, String> q = new HashMap<>();
        if (bruta == null) return q;
        for (String par : bruta.split("&")) {
            int i = par.indexOf('=');
            if (i > 0) {
                q.put(URLDecoder.decode(par.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private interface Feito<T> {
        T dar() throws Exception;
    }

    private static <T> T pronto(Feito<T> f) {
        try {
            return f.dar();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A fresh 40-character id. */
    private static String ficha() {
        byte[] b = new byte[20];
        sorte.nextBytes(b);
        return sha256(b).substring(0, 40);
    }

    static String sha256(byte[] dados) {
        return pronto(() -> {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(dados)) s.append(String.format("%02x", x));
            return s.toString();
        });
    }
}
