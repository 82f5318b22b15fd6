/*
 * Keeps a local copy of a signed mod catalog and the .dll files it lists, fetched over HTTPS into
 * a private folder. verificar throttles checks and queues a round on one background thread. In
 * that round, atualizar gets the catalog and its signature through a Fonte, conferir checks
 * signature, format and number, and each listed file is downloaded, hashed and written through
 * gravar. SharedPreferences hold the last accepted number, the last check time and how many files
 * failed. atual and baixado read the stored copies back without network, re-checking signature or
 * hash on every call.
 */
package dev.privinia.fusioncore.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import dev.privinia.fusioncore.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * O catalogo de mods do site, assinado e conferido com a chave do app, e os arquivos
 * .dll que ele lista.
 */
public final class ModsRemotos {
    /**
     * Folder under the app's private files directory that holds the catalog, its signature and the
     * downloaded files; pasta() builds it.
     */
    static final String PASTA = "mods-remotos";
    private static final String PREFS = "cricri_mods_remotos";
    private static final String TAG = "CriCriMods";
    private static final String CATALOGO = "catalogo.json";
    /**
     * Base64 text of the signature over the exact catalog bytes.
     */
    private static final String ASSINATURA = "catalogo.json.sig";
    /** Chave publica EC (X.509 em Base64) que confere as assinaturas do catalogo. */
    public static final String CHAVE_PUBLICA = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE+tR4fp0D0n3TRIPzaexS9oYq4wmYSeAmlmgaccxkjr9p+lB6d6aHktsF7RN0woAiz4IrL3ETjpQ5H+bK0FtgMA==";
    /**
     * Preference key for how many listed files failed in the last round; verificar shows a toast
     * while it is above zero.
     */
    private static final String FALTARAM = "faltaram";
    /**
     * 10 * 60 * 1000 = 600000 ms between automatic checks.
     */
    private static final long INTERVALO_MS = 10 * 60 * 1000L;
    /**
     * 256 * 1024 = 262144 bytes, applied both to downloads and to reads from disk.
     */
    private static final int LIMITE_CATALOGO = 256 * 1024;
    /**
     * 24 * 1024 * 1024 = 25165824 bytes per file.
     */
    private static final int LIMITE_DLL = 24 * 1024 * 1024;
    /**
     * Names of 1 to 96 characters, first one a letter or digit, then letters, digits, dot,
     * underscore or hyphen; with no slash allowed, a name always stays inside the folder.
     */
    private static final Pattern NOME_SEGURO = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]{0,95}");
    /**
     * One daemon thread, so rounds run one at a time in call order, two rounds never write the
     * folder together, and the thread does not keep the process alive.
     */
    private static final ExecutorService fila = Executors.newSingleThreadExecutor(runnable -> {
        Thread t = new Thread(runnable, "cricri-mods-remotos");
        t.setDaemon(true);
        return t;
    });
    /**
     * When set, assinaturaValida uses this Base64 key instead of CHAVE_PUBLICA.
     */
    static String chaveParaTeste;

    private ModsRemotos() {
    }

    /**
     * Confere assinatura, formato e numero do catalogo. Um campo faltando ou um nome de
     * arquivo invalido recusa o catalogo inteiro.
     */
    static Catalogo conferir(byte[] json, byte[] assinatura, int ultimoNumero)
            throws Recusado {
        // Empty or oversized input is refused before any cryptography runs.
        if (json == null || json.length == 0 || json.length > LIMITE_CATALOGO) {
            throw new Recusado("catalogo vazio ou grande demais");
        }
        byte[] assinaturaBinaria;
        try {
            // The signature file is ASCII Base64; trim drops a trailing newline, and a null array
            // or bad Base64 lands in the catch.
            assinaturaBinaria = Base64.decode(new String(assinatura, StandardCharsets.US_ASCII).trim(),
                    Base64.DEFAULT);
        } catch (Exception e) {
            throw new Recusado("assinatura ilegivel");
        }
        // The signature is checked over the raw bytes before parsing, so unsigned content never
        // reaches the JSON parser and any changed byte, even whitespace, fails.
        if (!assinaturaValida(json, assinaturaBinaria)) {
            throw new Recusado("assinatura nao confere com a chave do app");
        }
        try {
            JSONObject catalogo = new JSONObject(new String(json, StandardCharsets.UTF_8));
            // A missing "formato" reads as 0 and is refused like an unknown one.
            if (catalogo.optInt("formato", 0) != 1) {
                throw new Recusado("formato desconhecido");
            }
            int numero = catalogo.getInt("numero");
            // Equal numbers pass, so fetching the same catalog again is accepted: with
            // ultimoNumero 7, number 6 is refused while 7 and 8 pass.
            if (numero < ultimoNumero) {
                throw new Recusado("numero " + numero + " abaixo do ultimo aceito (" + ultimoNumero + ")");
            }
            JSONArray lista = catalogo.getJSONArray("mods");
            List<JSONObject> mods = new ArrayList<>();
            for (int i = 0; i < lista.length(); i++) {
                JSONObject mod = lista.getJSONObject(i);
                String id = mod.getString("id");
                // Retired entries need only "id"; they stay in the list so retiraMais can compare
                // retirements.
                if (mod.optBoolean("retirado", false)) {
                    mods.add(mod);
                    continue;
                }
                String arquivo = mod.getString("file");
                String url = mod.getString("url");
                String sha = mod.getString("sha256");
                // Both names are checked because atualizar uses "url" as the download path and as
                // the local file name.
                if (!NOME_SEGURO.matcher(arquivo).matches()
                        || !arquivo.endsWith(".dll")
                        || !NOME_SEGURO.matcher(url).matches()
                        || !url.endsWith(".dll")) {
                    throw new Recusado("nome de arquivo invalido no mod " + id);
                }
                if (!sha.matches("[0-9a-fA-F]{64}")) {
                    throw new Recusado("sha256 invalido no mod " + id);
                }
                // These calls only require the fields to exist; a missing one throws
                // JSONException, reported below as malformed.
                mod.getString("version");
                mod.getString("name");
                mods.add(mod);
            }
            return new Catalogo(numero,
                    catalogo.optString("emitido", ""),
                    mods,
                    catalogo.optJSONArray("noticias"),
                    catalogo.optJSONObject("app"));
        } catch (Recusado e) {
            // Rethrown as is, so its specific reason is not rewritten as "mal formado".
            throw e;
        } catch (Exception e) {
            // Covers any missing or mistyped field, such as "numero" given as text or "mods"
            // absent.
            throw new Recusado("catalogo mal formado: " + e.getMessage());
        }
    }

    static boolean assinaturaValida(byte[] json, byte[] assinatura) {
        try {
            String pem = chaveParaTeste == null ? CHAVE_PUBLICA : chaveParaTeste;

            PublicKey chave = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(pem, Base64.NO_WRAP)));
            Signature conferidor = Signature.getInstance("SHA256withECDSA");
            conferidor.initVerify(chave);
            conferidor.update(json);
            // verify expects a DER-encoded ECDSA signature; any exception, from a bad key or bad
            // encoding, yields false instead of propagating.
            return conferidor.verify(assinatura);
        } catch (Exception e) {
            return false;
        }
    }

    static File pasta(Context context) {
        return new File(context.getFilesDir(), PASTA);
    }

    public static boolean ligado() {
        return "https://site.example/mods/".startsWith("https://");
    }

    /**
     * O catalogo aceito mais recente, ja conferido, ou null. Le os arquivos guardados e
     * confere a assinatura, sem rede.
     */
    public static Catalogo atual(Context context) {
        File pasta = pasta(context);
        File arquivoCatalogo = new File(pasta, CATALOGO);
        File arquivoAssinatura = new File(pasta, ASSINATURA);
        if (!arquivoCatalogo.isFile() || !arquivoAssinatura.isFile()) {
            return null;
        }
        try {
            // Passing 0 lets any stored number through, while the signature is checked again, so a
            // stored file edited later is refused; the signature read is capped at 4096 bytes.
            return conferir(ler(arquivoCatalogo, LIMITE_CATALOGO),
                    ler(arquivoAssinatura, 4096),
                    0);
        } catch (Exception e) {
            Log.w(TAG, "catalogo do site guardado nao confere mais; ignorado: " + e.getMessage());
            return null;
        }
    }

    /**
     * O arquivo .dll de uma entrada do catalogo, guardado e de acordo com o sha256
     * declarado.
     */
    public static File baixado(Context context, String file, String sha256) {
        // Same name rule as the catalog, so a caller's name cannot point outside the folder.
        if (file == null || !NOME_SEGURO.matcher(file).matches()) {
            return null;
        }
        File arquivo = new File(pasta(context), file);
        if (!arquivo.isFile()) {
            return null;
        }
        try {
            // sha256 returns lowercase hex and the catalog may use uppercase, hence
            // equalsIgnoreCase; a file over LIMITE_DLL throws and gives null.
            return sha256(ler(arquivo, LIMITE_DLL)).equalsIgnoreCase(sha256) ? arquivo : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Compara versoes partidas por ponto ou travessao, parte a parte como numeros; o que
     * nao e digito e ignorado e a parte que falta conta como zero.
     */
    public static int compararVersoes(String a, String b) {
        // Example: "1.2-beta3" splits into 1, 2, 3 and equals "1.2.3"; "1.10" beats "1.9" since 10
        // > 9; "1.0" equals "1".
        String[] pa = a.split("[.\\-]");
        String[] pb = b.split("[.\\-]");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int na = i < pa.length ? numero(pa[i]) : 0;
            int nb = i < pb.length ? numero(pb[i]) : 0;
            if (na != nb) {
                return Integer.compare(na, nb);
            }
        }
        return 0;
    }

    private static int numero(String parte) {
        try {
            // Only digits are kept: "beta3" gives 3, while "rc" leaves an empty string and too
            // many digits overflow int, and both throw and count as 0.
            return Integer.parseInt(parte.replaceAll("[^0-9]", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Confere (no maximo uma vez a cada dez minutos, ou ja se forcado) o catalogo do site,
     * baixa o que faltar e chama {@code apos} se algo mudou. Tudo em segundo plano; se
     * falhar, o que ja estava guardado segue valendo.
     */
    public static void verificar(Context context, boolean forcado, Runnable apos) {
        // The background task holds the application context, not the caller's.
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long agora = System.currentTimeMillis();
        // Example: a check 4 minutes ago gives 240000 < 600000, so nothing runs unless forced.
        if (!forcado && agora - prefs.getLong("ultima_verificacao", 0) < INTERVALO_MS) {
            return;
        }
        // Stamped before the round runs, so calls in the next ten minutes are skipped even if it
        // fails; atualizar resets it to 0 when files are missing.
        prefs.edit().putLong("ultima_verificacao", agora).apply();
        fila.execute(() -> {
            boolean atualizado = false;
            try {
                atualizado = atualizar(app, prefs, ModsRemotos::baixarDoSite);
                if (prefs.getInt(FALTARAM, 0) > 0) {
                    // Posted to the main looper because the round runs on the fila thread.
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(
                            app, R.string.mods_do_site_incompletos, Toast.LENGTH_LONG).show());
                }
            } catch (Exception e) {
                // Any exception ends the round with a log line, and apos is not called.
                Log.i(TAG, "mods do site: sem atualizacao agora ("
                        + e.getClass().getSimpleName() + ": " + e.getMessage() + ")");
            }
            // apos runs on the main thread and only when atualizar reported a change.
            if (atualizado && apos != null) {
                new Handler(Looper.getMainLooper()).post(apos);
            }
        });
    }

    private static byte[] baixarDoSite(String caminho, int limite) throws IOException {
        return baixar("https://site.example/mods/" + caminho, limite);
    }

    /**
     * Uma rodada: le o catalogo, confere, e baixa o que faltar. Devolve verdadeiro se
     * algo mudou. Os arquivos vem da fonte passada por quem chama.
     */
    static boolean atualizar(Context context, SharedPreferences prefs, Fonte fonte)
            throws Exception {
        if (!ligado()) {
            return false;
        }
        // 0 when no catalog has been accepted yet.
        int ultimoNumero = prefs.getInt("ultimo_numero", 0);
        byte[] bytesJson = fonte.baixar(CATALOGO, LIMITE_CATALOGO);
        byte[] bytesAssinatura = fonte.baixar(ASSINATURA, 4096);
        Catalogo catalogo;
        try {
            catalogo = conferir(bytesJson, bytesAssinatura, ultimoNumero);
        } catch (Recusado recusado) {
            Log.w(TAG, "mods do site: catalogo recusado (" + recusado.getMessage() + ")");
            return false;
        }

        File pasta = pasta(context);
        if (!pasta.isDirectory() && !pasta.mkdirs()) {
            throw new IOException("sem pasta " + pasta);
        }
        // Example: stored number 5, new catalog 5, every file already present, so this stays false
        // and the round reports no change.
        boolean mudou = catalogo.numero != ultimoNumero;
        Set<String> guardados = new HashSet<>();
        guardados.add(CATALOGO);
        guardados.add(ASSINATURA);
        int faltaram = 0;
        for (JSONObject mod : catalogo.mods) {
            if (mod.optBoolean("retirado", false)) {
                continue;
            }
            String arquivo = mod.getString("url");
            String sha = mod.getString("sha256");
            // Every listed file joins the set the cleanup keeps, whether or not its download works
            // this time.
            guardados.add(arquivo);
            // A file already stored with the declared hash is not downloaded again.
            if (baixado(context, arquivo, sha) != null) {
                continue;
            }
            byte[] dll;
            try {
                dll = fonte.baixar(arquivo, LIMITE_DLL);
            } catch (IOException falhou) {
                Log.w(TAG, "mods do site: " + arquivo + " nao veio ("
                        + falhou.getClass().getSimpleName() + ": " + falhou.getMessage() + ")");
                faltaram++;
                continue;
            }
            // Bytes that do not match the declared hash are discarded and never written.
            if (!sha256(dll).equalsIgnoreCase(sha)) {
                Log.w(TAG, "mods do site: " + arquivo
                        + " nao bate com o sha256 do catalogo; nao usado");
                faltaram++;
                continue;
            }
            gravar(new File(pasta, arquivo), dll);
            Log.i(TAG, "mods do site: baixado " + mod.getString("name")
                    + " " + mod.getString("version"));
            mudou = true;
        }

        // Written every round, so a complete round sets it back to 0.
        prefs.edit().putInt(FALTARAM, faltaram).apply();

        if (faltaram > 0) {
            // tenta de novo na proxima chamada, sem esperar o intervalo
            prefs.edit().putLong("ultima_verificacao", 0).apply();

            // um catalogo novo incompleto so substitui o guardado se retira algum mod a mais
            Catalogo guardado = atual(context);
            // Example: stored number 4, new number 5 with missing files and no new retirement, so
            // 4 stays and false is returned; with no stored catalog, or a new retirement, 5 is
            // written anyway.
            if (guardado != null
                    && guardado.numero < catalogo.numero
                    && !retiraMais(guardado, catalogo)) {
                Log.w(TAG, "mods do site: catalogo n " + catalogo.numero + " veio incompleto ("
                        + faltaram + "); fica o n " + guardado.numero);
                return false;
            }
        }

        // Catalog and signature are written after the loop, so the stored pair changes only once
        // its files were tried.
        gravar(new File(pasta, CATALOGO), bytesJson);
        gravar(new File(pasta, ASSINATURA), bytesAssinatura);
        prefs.edit().putInt("ultimo_numero", catalogo.numero).apply();
        // so limpa a pasta quando nada faltou
        File[] gravados = faltaram > 0 ? null : pasta.listFiles();
        if (gravados != null) {
            for (File gravado : gravados) {
                if (!guardados.contains(gravado.getName())) {
                    gravado.delete();
                }
            }
        }
        if (mudou) {
            Log.i(TAG, "mods do site: catalogo n " + catalogo.numero
                    + " (" + catalogo.emitido + ") aceito");
        }
        return mudou;
    }

    /** Se o catalogo novo retira algum mod que o guardado ainda nao retirava. */
    private static boolean retiraMais(Catalogo guardado, Catalogo novo) {
        // Collects ids the stored catalog already retires, then returns true at the first retired
        // id in the new one outside that set.
        Set<String> ja = new HashSet<>();
        for (JSONObject mod : guardado.mods) {
            if (mod.optBoolean("retirado", false)) {
                ja.add(mod.optString("id"));
            }
        }
        for (JSONObject mod : novo.mods) {
            if (mod.optBoolean("retirado", false) && !ja.contains(mod.optString("id"))) {
                return true;
            }
        }
        return false;
    }

    private static byte[] baixar(String url, int limite) throws IOException {
        HttpURLConnection conexao = (HttpURLConnection) new URL(url).openConnection();
        conexao.setConnectTimeout(8_000);
        conexao.setReadTimeout(20_000);
        // Redirects are not followed, so a 3xx reply is a non-200 code and throws.
        conexao.setInstanceFollowRedirects(false);
        try {
            int codigo = conexao.getResponseCode();
            if (codigo != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + codigo + " em " + url);
            }
            try (InputStream entrada = conexao.getInputStream()) {
                return lerTudo(entrada, limite);
            }
        } finally {
            // Runs on both the success and error paths.
            conexao.disconnect();
        }
    }

    private static void gravar(File arquivo, byte[] bytes) throws IOException {
        // Writing to a .tmp file first means a failed write leaves the existing file untouched;
        // the old file is then deleted and the draft renamed into place.
        File rascunho = new File(arquivo.getPath() + ".tmp");
        try (OutputStream saida = new FileOutputStream(rascunho, false)) {
            saida.write(bytes);
        }
        if (arquivo.exists() && !arquivo.delete()) {
            throw new IOException("nao troquei " + arquivo);
        }
        if (!rascunho.renameTo(arquivo)) {
            throw new IOException("nao movi " + rascunho);
        }
    }

    private static byte[] ler(File arquivo, int limite) throws IOException {
        try (InputStream entrada = new FileInputStream(arquivo)) {
            return lerTudo(entrada, limite);
        }
    }

    private static byte[] lerTudo(InputStream entrada, int limite) throws IOException {
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        byte[] pedaco = new byte[64 * 1024];
        int lido;
        while ((lido = entrada.read(pedaco)) != -1) {
            saida.write(pedaco, 0, lido);
            // Checked after each chunk: exactly limite bytes passes, one more throws, and up to
            // one extra 64 KiB chunk may be held before that.
            if (saida.size() > limite) {
                throw new IOException("arquivo grande demais");
            }
        }
        return saida.toByteArray();
    }

    static String sha256(byte[] bytes) {
        try {
            // Produces 64 lowercase hex characters, two per digest byte.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder saida = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                saida.append(String.format(Locale.ROOT, "%02x", b));
            }
            return saida.toString();
        } catch (Exception e) {
            // A missing SHA-256 algorithm becomes an unchecked exception, so callers need no extra
            // catch.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Supplies bytes for a path relative to the catalog, reading at most limite; verificar passes
     * baixarDoSite.
     */
    interface Fonte {
        byte[] baixar(String caminho, int limite) throws IOException;
    }

    /**
     * A catalog that already passed conferir, with the fields it read.
     */
    public static final class Catalogo {
        public final int numero;
        public final String emitido;
        /**
         * Includes retired entries, which are only sure to carry "id"; the others have passed the
         * name and hash checks.
         */
        public final List<JSONObject> mods;
        public final JSONArray noticias;
        /** A parte "app" do catalogo, ou null se nao veio. */
        public final JSONObject app;

        /**
         * Leaves app null.
         */
        Catalogo(int numero, String emitido, List<JSONObject> mods, JSONArray noticias) {
            this(numero, emitido, mods, noticias, null);
        }

        Catalogo(int numero, String emitido, List<JSONObject> mods, JSONArray noticias, JSONObject app) {
            this.numero = numero;
            this.emitido = emitido;
            this.mods = mods;
            this.noticias = noticias;
            this.app = app;
        }
    }

    /**
     * Carries the reason a catalog was refused; atualizar and atual log its message.
     */
    public static final class Recusado extends Exception {
        Recusado(String razao) {
            super(razao);
        }
    }
}
