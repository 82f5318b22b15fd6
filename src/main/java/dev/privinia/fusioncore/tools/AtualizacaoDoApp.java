/*
 * Reads the app-update block from the remote catalog, downloads the offered APK into a cache
 * subfolder and hands it to the system PackageInstaller. escolher first runs ler, which checks
 * field types, URL, hash format and size. It then compares the offer with the installed
 * versionCode and with a 24-hour postponement kept in private SharedPreferences. disponivel wraps
 * that for screens and clears downloads when no offer remains. baixar reuses or fetches the file,
 * caps the copy at the declared size and checks length and SHA-256 before renaming the partial
 * file into place. instalar expects that validated file, and the final session status is turned
 * into a string resource by mensagemDoStatus.
 */
package dev.privinia.fusioncore.tools;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import dev.privinia.fusioncore.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Atualizacao do app. Quando o catalogo remoto traz uma versao nova, a oferta
 * e validada, o APK e baixado e entregue ao PackageInstaller.
 *
 * Seguranca: a oferta so e aceita com versao acima da instalada, sha256 bem
 * formado e URL HTTPS apontando para um .apk sob {@link #HOST}; o arquivo
 * baixado so vira instalacao se o tamanho e o sha256 batem.
 */
public final class AtualizacaoDoApp {

    /**
     * Preference file holding only the postponed versionCode and its deadline; reached only
     * through prefs.
     */
    private static final String PREFS = "cricri_atualizacao_app";

    /**
     * Compared with String.equals against the parsed host, so any other host, including a
     * subdomain or different letter case, is rejected.
     */
    static final String HOST = "updates.example";

    // Tamanho maximo aceito para o APK e folga de espaco livre exigida alem dele.
    static final long LIMITE_APK = 400L * 1024 * 1024;
    /**
     * FOLGA is added to the declared size in baixar; a 100 MiB offer needs 164 MiB usable in the
     * cache folder before the download starts.
     */
    static final long FOLGA = 64L * 1024 * 1024;

    /**
     * Subfolder of the cache dir; everything inside is a disposable download that apagarBaixados
     * may delete.
     */
    private static final String PASTA = "atualizacao";

    /** Oferta de atualizacao lida e validada do manifesto remoto. */
    public static final class Oferta {
        /**
         * Instances are built only by ler, so each has a positive versionCode, a non-empty versao
         * of at most 20 chars, an allowed URL, 64 lowercase hex digits of sha256 and a size from 1
         * to LIMITE_APK.
         */
        public final int versionCode;
        public final String versao;
        public final String url;
        public final String sha256;
        public final long tamanho;

        Oferta(int versionCode, String versao, String url, String sha256, long tamanho) {
            this.versionCode = versionCode;
            this.versao = versao;
            this.url = url;
            this.sha256 = sha256;
            this.tamanho = tamanho;
        }
    }

    /** Falha da atualizacao com mensagem pronta para exibicao ao usuario. */
    public static final class Falha extends Exception {
        /**
         * String resource id shown to the user; the exception message carries the technical
         * detail.
         */
        public final int mensagem;
        Falha(int mensagem, String detalhe) { super(detalhe); this.mensagem = mensagem; }
    }

    /**
     * Called on the downloading thread after every block written, with total equal to the declared
     * size.
     */
    public interface Progresso {
        /** Bytes recebidos ate agora e o total esperado em bytes. */
        void em(long recebido, long total);
    }

    private AtualizacaoDoApp() {
    }

    /** Converte o bloco "app" do manifesto em oferta validada, ou null. */
    static Oferta ler(JSONObject app) {
        if (app == null) return null;
        // Todos os campos sao obrigatorios e com o tipo certo; formato
        // ausente/errado nunca cria oferta.
        if (!(app.opt("versionCode") instanceof Number)
                || !(app.opt("tamanho") instanceof Number)
                || !(app.opt("versao") instanceof String)
                || !(app.opt("url") instanceof String)
                || !(app.opt("sha256") instanceof String)) return null;
        // The opt* calls run only after the instanceof checks, so their defaults never stand in
        // for a missing field.
        int versionCode = app.optInt("versionCode", 0);
        String versao = app.optString("versao", "").trim();
        String url = app.optString("url", "");
        // Lowercased so the regex below and later comparisons see one form; uppercase hex in the
        // manifest is still accepted.
        String sha = app.optString("sha256", "").toLowerCase(Locale.ROOT);
        long tamanho = app.optLong("tamanho", 0);
        // Fracao rejeitada: 1.5 seria truncado para 1.
        if (((Number) app.opt("versionCode")).doubleValue() != versionCode
                || ((Number) app.opt("tamanho")).doubleValue() != tamanho) return null;
        // versao was trimmed, so a value of only spaces counts as empty.
        if (versionCode <= 0 || versao.isEmpty() || versao.length() > 20) return null;
        if (!urlPermitida(url)) return null;
        if (!sha.matches("[0-9a-f]{64}")) return null;
        if (tamanho <= 0 || tamanho > LIMITE_APK) return null;
        return new Oferta(versionCode, versao, url, sha, tamanho);
    }

    /** So aceita o .apk no dominio oficial, sem host camuflado. */
    static boolean urlPermitida(String url) {
        // Length is capped at 300 before parsing; null gives false and a malformed URI throws into
        // the catch, which also gives false.
        if (url == null || url.length() > 300) return false;
        try {
            URI u = new URI(url);
            return "https".equals(u.getScheme())
                    && HOST.equals(u.getHost())
                    && u.getRawUserInfo() == null
                    && (u.getPort() == -1 || u.getPort() == 443)
                    && u.getRawQuery() == null
                    && u.getRawFragment() == null
                    && u.getRawPath() != null
                    && u.getRawPath().endsWith(".apk")
                    && !u.getRawPath().contains("..");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Decide se ha oferta a mostrar: formato valido e versao acima da
     * instalada. Oferta adiada retorna null.
     */
    static Oferta escolher(ModsRemotos.Catalogo c, int instalada,
                           SharedPreferences p, long agora) {
        // A null catalog, an invalid block or a versionCode not above instalada all give null; an
        // offer of 42 with 42 installed is not shown.
        if (c == null) return null;
        Oferta o = ler(c.app);
        if (o == null || o.versionCode <= instalada) return null;
        if (adiada(p, o.versionCode, agora)) return null;
        return o;
    }

    /**
     * Matches only the exact versionCode saved, so postponing 42 does not hide a later offer of
     * 43. Missing keys read as 0, which never equals a valid versionCode.
     */
    static boolean adiada(SharedPreferences p, int versionCode, long agora) {
        return p.getInt("adiada_versao", 0) == versionCode
                && agora < p.getLong("adiada_ate", 0);
    }

    /**
     * Overwrites any earlier postponement; only one version is remembered at a time.
     */
    static void adiar(SharedPreferences p, int versionCode, long agora) {
        p.edit().putInt("adiada_versao", versionCode)
                .putLong("adiada_ate", agora + ADIAR_MS).apply();
    }

    /**
     * 24 hours in milliseconds, 86,400,000, small enough for the int multiplication before
     * widening to long.
     */
    static final long ADIAR_MS = 24 * 60 * 60 * 1000;

    /** Shared prefs de controle da atualizacao */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Atalho de uso nas telas: a oferta se houver, ja validada. */
    public static Oferta disponivel(Context c, int instalada) {
        // With ModsRemotos.ligado() false the catalog is not read and the result is null.
        Oferta o = ModsRemotos.ligado()
                ? escolher(ModsRemotos.atual(c), instalada, prefs(c),
                System.currentTimeMillis())
                : null;
        // Any null result, including a postponed offer, deletes every cached download and partial
        // file.
        if (o == null) apagarBaixados(c, null);
        return o;
    }

    /** Marca a oferta como adiada por 24h */
    public static void adiar(Context c, Oferta o) {
        adiar(prefs(c), o.versionCode, System.currentTimeMillis());
    }

    static File pasta(Context c) {
        return new File(c.getCacheDir(), PASTA);
    }

    /** Apaga os arquivos baixados, exceto o indicado. */
    public static void apagarBaixados(Context c, File manter) {
        // listFiles gives null when the folder is absent or unreadable, leaving nothing to delete.
        File[] itens = pasta(c).listFiles();
        if (itens == null) return;
        // File.equals compares paths, so manter must be built from the same parent as pasta(c) to
        // be kept.
        for (File f : itens)
            if (manter == null || !f.equals(manter)) //noinspection ResultOfMethodCallIgnored
                f.delete();
    }

    /**
     * Baixa o APK da oferta e devolve o arquivo VALIDADO (tamanho + sha256).
     * Bloqueante: chamar fora da thread principal. Redirects nao sao seguidos.
     */
    public static synchronized File baixar(Context c, Oferta o, Progresso progresso)
            throws Falha {
        // The method is synchronized on the class, so two downloads never share the partial file;
        // a pending interrupt stops before any disk or network work.
        if (Thread.currentThread().isInterrupted())
            throw new Falha(R.string.atualizacao_erro_rede, "download interrompido");

        File dir = pasta(c);
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new Falha(R.string.atualizacao_erro_espaco, "sem pasta " + dir);

        // Reuso: se o .apk desta versionCode ja foi baixado antes, revalida
        // tamanho+sha256 e usa. Arquivo que nao bate e apagado e baixado de
        // novo. Os demais arquivos da pasta saem.
        File destino = new File(dir,
                "CriCri-Mods-" + o.versionCode + ".apk");
        // Removes other versions and any leftover .parte file, whose name differs from destino,
        // before the reuse check.
        apagarBaixados(c, destino);
        if (destino.isFile()) {
            try {
                conferir(destino, o);
                return destino;   // ja baixado e integro: nao toca na rede
            } catch (Falha invalido) {
                //noinspection ResultOfMethodCallIgnored
                destino.delete();
            }
        }
        // Checked after the reuse path, so an already complete file needs no free space.
        if (dir.getUsableSpace() < o.tamanho + FOLGA)
            throw new Falha(R.string.atualizacao_erro_espaco, "pouco espaco");

        // Bytes go to a .parte name and become destino only after verification, so destino never
        // holds unchecked bytes from this run.
        File parcial = new File(dir, destino.getName() + ".parte");
        try {
            HttpURLConnection conexao =
                    (HttpURLConnection) new URL(o.url).openConnection();
            conexao.setConnectTimeout(10_000);
            conexao.setReadTimeout(30_000);
            // With redirects off, a 3xx response fails the HTTP_OK check below instead of leaving
            // the validated URL.
            conexao.setInstanceFollowRedirects(false);
            try {
                if (conexao.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + conexao.getResponseCode());
                try (InputStream entrada = conexao.getInputStream();
                     OutputStream saida = new FileOutputStream(parcial, false)) {
                    copiar(entrada, saida, o, progresso);
                }
            } finally {
                conexao.disconnect();
            }
        } catch (Falha falha) {
            //noinspection ResultOfMethodCallIgnored
            parcial.delete();
            // A Falha from copiar keeps its own message; every other IOException, including the
            // interrupt one, becomes a network error.
            throw falha;
        } catch (IOException rede) {
            //noinspection ResultOfMethodCallIgnored
            parcial.delete();
            throw new Falha(R.string.atualizacao_erro_rede,
                    rede.getClass().getSimpleName() + ": " + rede.getMessage());
        }
        try {
            // The full length is checked here too, so a body that ended early fails with the hash
            // message.
            conferir(parcial, o);
        } catch (Falha falha) {
            //noinspection ResultOfMethodCallIgnored
            parcial.delete();
            throw falha;
        }
        // Rename inside the same folder; on failure the partial file is removed and a space error
        // is thrown.
        if (!parcial.renameTo(destino)) {
            //noinspection ResultOfMethodCallIgnored
            parcial.delete();
            throw new Falha(R.string.atualizacao_erro_espaco, "nao movi " + parcial);
        }
        return destino;
    }

    /** Copia cancelavel e sempre limitada ao tamanho declarado no manifesto. */
    static void copiar(InputStream entrada, OutputStream saida, Oferta o,
                       Progresso progresso)
            throws IOException, Falha {
        // The running total is checked before writing, so at most o.tamanho bytes reach disk; with
        // tamanho 100, reads of 64 and 64 give 128 and throw before the second write.
        byte[] bloco = new byte[64 * 1024];
        long baixado = 0;
        // The interrupt flag is only checked between reads; a blocked read ends through the read
        // timeout.
        while (!Thread.currentThread().isInterrupted()) {
            int lido = entrada.read(bloco);
            // End of stream returns normally even when short; conferir then rejects the wrong
            // length.
            if (lido == -1) return;
            baixado += lido;
            if (baixado > o.tamanho)
                throw new Falha(R.string.atualizacao_erro_hash,
                        "download maior que o tamanho informado");
            saida.write(bloco, 0, lido);
            if (progresso != null) progresso.em(baixado, o.tamanho);
        }
        throw new InterruptedIOException("download interrompido");
    }

    static void conferir(File arquivo, Oferta o) throws Falha {
        // Length first, a cheap rejection before hashing the whole file.
        if (arquivo.length() != o.tamanho)
            throw new Falha(R.string.atualizacao_erro_hash,
                    "tamanho " + arquivo.length() + " != " + o.tamanho);
        String hash;
        try {
            hash = sha256(arquivo);
        } catch (IOException io) {
            throw new Falha(R.string.atualizacao_erro_hash, "nao li " + arquivo);
        }
        if (!hash.equalsIgnoreCase(o.sha256))
            throw new Falha(R.string.atualizacao_erro_hash,
                    "sha256 " + hash + " != " + o.sha256);
    }

    static String sha256(File arquivo) throws IOException {
        try (InputStream in = new FileInputStream(arquivo)) {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            byte[] b = new byte[64 * 1024];
            int n;
            while ((n = in.read(b)) != -1) d.update(b, 0, n);
            StringBuilder sb = new StringBuilder(64);
            // Each digest byte becomes two lowercase hex digits, giving 64 chars to compare with
            // the offer hash.
            for (byte x : d.digest()) sb.append(String.format(Locale.ROOT, "%02x", x));
            return sb.toString();
        } catch (NoSuchAlgorithmException impossivel) {
            throw new IllegalStateException(impossivel);
        }
    }

    /** Se o sistema permite instalar APK por este app (Android 8+) */
    public static boolean podeInstalar(Context c) {
        // Below API 26 there is no per-app install permission to query, so true is returned.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || c.getPackageManager().canRequestPackageInstalls();
    }

    /** Tela do sistema onde o usuario libera a instalacao para ESTE app */
    public static Intent telaDaPermissao(Context c) {
        // The package: URI scopes the settings screen to this app.
        return new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + c.getPackageName()));
    }

    /** Acao do receiver que recebe o status da instalacao por sessao */
    public static final String ACAO_RESULTADO =
            "br.com.cricribr.mods.ATUALIZACAO_RESULTADO";

    /**
     * Entrega o APK validado ao PackageInstaller numa sessao e faz o commit;
     * o resultado chega por broadcast com {@link #ACAO_RESULTADO} apenas a
     * este app. Em erro a sessao e abandonada e o erro repassado.
     */
    public static void instalar(Context c, File apk) throws IOException {
        PackageInstaller installer =
                c.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Binds the session to this app's own package name, so only an update of this package can
        // be committed.
        params.setAppPackageName(c.getPackageName());
        params.setSize(apk.length());
        // The session id is reused as the PendingIntent request code, keeping results of different
        // sessions apart.
        int id = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(id)) {
            try (InputStream source = new FileInputStream(apk);
                 OutputStream destination = session.openWrite(
                         "base.apk", 0L, apk.length())) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = source.read(buffer)) != -1)
                    destination.write(buffer, 0, read);
                // Flushes the written bytes to storage before the stream closes and the session
                // commits.
                session.fsync(destination);
            }
            // setPackage limits delivery to this app; from API 31 it must be FLAG_MUTABLE, so the
            // installer can add the status and the confirmation intent.
            PendingIntent resultado = PendingIntent.getBroadcast(
                    c,
                    id,
                    new Intent(ACAO_RESULTADO).setPackage(c.getPackageName()),
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? PendingIntent.FLAG_MUTABLE : 0));
            // commit returns at once; the outcome arrives later through the broadcast.
            session.commit(resultado.getIntentSender());
        } catch (IOException | RuntimeException falha) {
            try {
                installer.abandonSession(id);
            } catch (Exception abandono) {
                // O erro original e o mais util; abandonar e melhor esforco.
            }
            // The abandon step's own error is swallowed, so the caller always gets the copy or
            // session failure.
            throw falha;
        }
    }

    /** Mensagem para o status final do PackageInstaller; 0 quando nao ha erro a mostrar. */
    public static int mensagemDoStatus(int status) {
        // Any status not listed, including other failure codes, falls to the generic install
        // error.
        switch (status) {
            case PackageInstaller.STATUS_SUCCESS:
                return 0;
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                // Aguardando confirmacao do usuario: nao e falha.
                return 0;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                // Cancelamento nao e erro operacional - sai em silencio.
                return 0;
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                return R.string.atualizacao_erro_espaco;
            default:
                return R.string.atualizacao_erro_instalar;
        }
    }
}
