/*
 * Keeps a BepInEx tree matched to a fixed set of files. It deletes everything from patchers and
 * monomod, and everything in plugins except allowed file names. It checks core/ against SHA-256
 * hashes cached in a list stamped with the app's version, reinstalls mismatching files from the
 * bundled zip and removes extra ones. It then hashes the top-level interop files against a
 * snapshot stamped with the game's version, deleting the folder if they changed while the game did
 * not. Both text records share the layout built by formatar, and all file hashing goes through
 * sha256DeTodos.
 */
package dev.privinia.fusioncore.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

// Confere as pastas do BepInEx do jogo: remove o que nao for oficial, restaura o nucleo a partir
// do zip dos assets e vigia o interop gerado.
public final class Integridade {

    private static final String TAG = "CriCriMods";
    /**
     * Serves both as the filter on zip entry names and as the folder under bepinex, and the part
     * after it is the key in the list: the entry "core/a/b.dll" is written to bepinex/core/a/b.dll
     * and recorded as "a/b.dll".
     */
    private static final String NUCLEO = "core/"; // prefixo das entradas do nucleo no zip

    // Lista do core em noBackupFilesDir: carimbo da versao do app na primeira linha e
    // "caminho\thash" por arquivo nas seguintes.
    private static final String LISTA_DO_NUCLEO = "nucleo-oficial.txt";
    // Ultimo estado conferido do interop, mesmo formato da lista do core com o carimbo do JOGO
    // na primeira linha ("longVersionCode|lastUpdateTime")
    private static final String MEMORIA_INTEROP = "interop-conferido.txt";
    /**
     * Opened through the app's AssetManager, so it must be packaged under assets.
     */
    private static final String ZIP_DO_BEPINEX = "BepInEx-arm64.zip";

    private Integridade() {
    }

    // true = tudo o que precisava sair saiu e o nucleo foi conferido sem erro.
    public static boolean conferir(Context context, File bepinex, Set<String> oficiais,
                                   String packageName) {
        // Uses &= rather than && so every folder is still cleaned after an earlier step fails.
        boolean limpo = true;
        limpo &= limparPasta(new File(bepinex, "plugins"), oficiais);
        // An empty set keeps nothing, so every file and folder in patchers is removed.
        limpo &= limparPasta(new File(bepinex, "patchers"), Collections.emptySet());
        limpo &= limparPasta(new File(bepinex, "monomod"), Collections.emptySet());
        limpo &= conferirNucleo(context, bepinex);
        // The interop result never affects the return value, so a deleted interop still counts as
        // clean.
        conferirInterop(new File(bepinex, "interop"),
                new File(context.getNoBackupFilesDir(), MEMORIA_INTEROP), versaoDoJogo(context, packageName));
        return limpo;
    }

    // Remove da pasta tudo o que nao for arquivo da lista de oficiais.
    static boolean limparPasta(File pasta, Set<String> oficiais) {
        File[] itens = pasta.listFiles();
        // Null comes back when the folder is missing or is not a directory, and that counts as
        // nothing left to remove.
        if (itens == null) {
            return true;
        }
        boolean tudo = true;
        for (File item : itens) {
            // Requires isFile, so a directory is deleted even if its name is in the allowed set.
            if (item.isFile() && oficiais.contains(item.getName())) {
                continue;
            }
            android.util.Log.w(TAG, "Arquivo nao oficial removido de " + pasta.getName() + ": "
                    + item.getName());
            tudo &= apagar(item);
        }
        return tudo;
    }

    // Apaga recursivamente sem descer por symlinks; true se o item nao existe mais.
    static boolean apagar(File arquivo) {
        // A symlinked directory is removed as the link itself, without walking into its target and
        // deleting what it points to.
        if (arquivo.isDirectory() && !ehLink(arquivo)) {
            File[] filhos = arquivo.listFiles();
            if (filhos != null) {
                for (File filho : filhos) {
                    // Child results are ignored because the parent's own delete below fails if
                    // anything is left inside.
                    apagar(filho);
                }
            }
        }
        // Also true when delete fails because the item was already gone.
        return arquivo.delete() || !arquivo.exists();
    }

    // Symlink no ultimo componente: o caminho canonico difere do absoluto sob o pai canonico.
    // Sem conseguir resolver (IOException), trata como link.
    private static boolean ehLink(File arquivo) {
        try {
            File pai = arquivo.getParentFile();
            // Resolves the parent canonically and puts the name back on it, so canonical and
            // absolute paths differ only when the last component itself redirects; an item without
            // a parent counts as not a link.
            return pai != null && !new File(pai.getCanonicalFile(), arquivo.getName())
                    .getCanonicalPath().equals(new File(pai.getCanonicalFile(),
                            arquivo.getName()).getAbsolutePath());
        } catch (IOException semAcesso) {
            // When the path cannot be resolved, the item is treated as a link, which makes apagar
            // remove it without descending.
            return true;
        }
    }

    // Confere core/ contra a lista guardada; sem lista valida, confere e restaura a partir do zip
    // dos assets e grava a lista nova.
    private static boolean conferirNucleo(Context context, File bepinex) {
        File nucleo = new File(bepinex, NUCLEO);
        File lista = new File(context.getNoBackupFilesDir(), LISTA_DO_NUCLEO);
        // A null stamp makes lerLista return null and blocks writing the list at the end, so every
        // run then goes through the zip.
        String versao = carimboDoApp(context);
        Map<String, String> conhecida = lerLista(lista, versao);
        // Fast path: every listed file exists with its recorded hash, so only extra files need
        // removing.
        if (conhecida != null && nucleoIgual(nucleo, conhecida)) {
            return limparNucleo(nucleo, "", conhecida.keySet());
        }
        // Lista ausente, de outra versao ou nucleo diferente: confere contra o zip
        Map<String, String> novos = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(
                new BufferedInputStream(context.getAssets().open(ZIP_DO_BEPINEX)))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String nome = entry.getName();
                if (entry.isDirectory() || !nome.startsWith(NUCLEO)) {
                    continue;
                }
                // Entrada com caminho suspeito: aborta a conferencia.
                if (nome.contains("..") || nome.contains("\\")) {
                    return false;
                }
                // Holds the whole entry in memory, because the bytes are both hashed and possibly
                // written.
                byte[] conteudo = lerTudo(zip);
                String hashEsperado = sha256(conteudo);
                // Recorded before the comparison, so the list covers every core file, including
                // ones that already match.
                novos.put(nome.substring(NUCLEO.length()), hashEsperado);
                File alvo = new File(bepinex, nome);
                // The length check is done first, so a file of a different size is rewritten
                // without being hashed.
                if (alvo.isFile() && alvo.length() == conteudo.length && sha256(alvo).equals(hashEsperado)) {
                    continue; // arquivo que ja bate fica como esta
                }
                android.util.Log.w(TAG, "Arquivo do nucleo alterado, restaurado: " + nome);
                File pai = alvo.getParentFile();
                if (pai != null && !pai.isDirectory() && !pai.mkdirs()) {
                    return false;
                }
                // The false argument truncates, so leftover bytes from a longer altered file
                // cannot remain.
                try (OutputStream saida = new FileOutputStream(alvo, false)) {
                    saida.write(conteudo);
                }
            }
        } catch (IOException erro) {
            android.util.Log.e(TAG, "Nao consegui conferir o nucleo: " + erro.getClass().getSimpleName());
            return false;
        }
        // If the zip held no core files, nothing is saved, and limparNucleo below then removes
        // everything under core.
        if (versao != null && !novos.isEmpty()) {
            escreverTexto(lista, formatar(versao, novos));
        }
        return limparNucleo(nucleo, "", novos.keySet());
    }

    // "versionCode|lastUpdateTime" do app; null se nao der para ler.
    private static String carimboDoApp(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode exists only from API 28, so older devices use the int
            // versionCode.
            long versao = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode()
                    : info.versionCode;
            return versao + "|" + info.lastUpdateTime;
        } catch (Exception erro) {
            return null;
        }
    }

    // Formato e "caminho\thash" por linha: linha fora disso ou carimbo diferente invalida a lista.
    private static Map<String, String> lerLista(File lista, String versao) {
        String texto = versao == null ? null : lerTexto(lista);
        if (texto == null) {
            return null;
        }
        // formatar ends each line with '\n', and split drops the trailing empty string, so
        // "v\na\th\n" gives ["v", "a\th"]; a stamp with no file lines is rejected.
        String[] linhas = texto.split("\n");
        if (linhas.length < 2 || !linhas[0].equals(versao)) {
            return null;
        }
        Map<String, String> mapa = new TreeMap<>();
        for (int i = 1; i < linhas.length; i++) {
            int tab = linhas[i].indexOf('\t');
            // A line with no tab, or with an empty path before it, makes the whole list invalid
            // and forces the zip check.
            if (tab <= 0) {
                return null;
            }
            mapa.put(linhas[i].substring(0, tab), linhas[i].substring(tab + 1));
        }
        return mapa;
    }

    // Arquivo sumido falha igual arquivo alterado.
    private static boolean nucleoIgual(File nucleo, Map<String, String> esperados) {
        List<File> arquivos = new ArrayList<>();
        List<String> esperadosLista = new ArrayList<>();
        // Both lists are filled in the map's key order, so comparing them with equals matches each
        // file to its own expected hash.
        for (Map.Entry<String, String> e : esperados.entrySet()) {
            File arquivo = new File(nucleo, e.getKey());
            if (!arquivo.isFile()) {
                return false;
            }
            arquivos.add(arquivo);
            esperadosLista.add(e.getValue());
        }
        List<String> atuais = sha256DeTodos(arquivos);
        return atuais != null && atuais.equals(esperadosLista);
    }

    // Hash de cada arquivo, na ordem da lista; em paralelo com ate 4 threads. null em qualquer falha.
    static List<String> sha256DeTodos(List<File> arquivos) {
        // Clamped to between 1 and 4 threads: a device with 8 cores uses 4, and one with 1 core
        // uses 1.
        int paralelo = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors()));
        // Zero or one file, or a single core, is hashed on the calling thread without creating a
        // pool.
        if (arquivos.size() < 2 || paralelo == 1) {
            List<String> hashes = new ArrayList<>();
            try {
                for (File arquivo : arquivos) {
                    hashes.add(sha256(arquivo));
                }
                return hashes;
            } catch (IOException ignorada) {
                return null;
            }
        }
        java.util.concurrent.ExecutorService pool =
                java.util.concurrent.Executors.newFixedThreadPool(paralelo);
        try {
            List<java.util.concurrent.Future<String>> futuros = new ArrayList<>();
            for (File arquivo : arquivos) {
                // An IOException inside a task comes back from get as an ExecutionException, which
                // the general catch below turns into null.
                futuros.add(pool.submit(() -> sha256(arquivo)));
            }
            List<String> hashes = new ArrayList<>();
            for (java.util.concurrent.Future<String> futuro : futuros) {
                // Reading the futures in submission order keeps the hashes aligned with the input
                // list, whatever order the tasks finish in.
                hashes.add(futuro.get());
            }
            return hashes;
        } catch (InterruptedException ignorada) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        } catch (Exception ignorada) {
            // falha ao ler algum arquivo: devolve null
        } finally {
            // After a failure this cancels tasks still pending; after success none remain.
            pool.shutdownNow();
        }
        return null;
    }

    /**
     * Builds forward-slash paths relative to core, matching the list keys; for example, x.dll
     * inside sub is checked as "sub/x.dll". Directories are never deleted, even when empty, and a
     * symlinked directory is checked as a single entry.
     */
    private static boolean limparNucleo(File pasta, String relativo, Set<String> oficiais) {
        File[] itens = pasta.listFiles();
        if (itens == null) {
            return true;
        }
        boolean tudo = true;
        for (File item : itens) {
            String caminho = relativo + item.getName();
            if (item.isDirectory() && !ehLink(item)) {
                tudo &= limparNucleo(item, caminho + "/", oficiais);
            } else if (!oficiais.contains(caminho)) {
                android.util.Log.w(TAG, "Arquivo nao oficial removido do nucleo: " + caminho);
                tudo &= apagar(item);
            }
        }
        return tudo;
    }

    // "versionCode|lastUpdateTime" do jogo; "?" se o pacote nao puder ser lido.
    private static String versaoDoJogo(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            long versao = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode()
                    : info.versionCode;
            return versao + "|" + info.lastUpdateTime;
        } catch (Exception erro) {
            // "?" is stored as the stamp like any other, so two runs that cannot read the package
            // count as the same game version.
            return "?";
        }
    }

    // true = o interop mudou sem mudar a versao do jogo; foi apagado para ser gerado de novo.
    static boolean conferirInterop(File interop, File memoria, String versaoDoJogo) {
        // Only top-level files are hashed; subfolders of interop are ignored.
        Map<String, String> atuais = hashes(interop);
        // A missing or empty interop, or one with an unreadable file, stores and compares nothing.
        if (atuais == null || atuais.isEmpty()) {
            return false;
        }
        String lida = lerTexto(memoria);
        // A snapshot missing any required file is discarded so it cannot become the baseline.
        if (lida != null && !memoriaDeInteropInteiro(lida)) {
            memoria.delete(); // memoria incompleta e descartada
            lida = null;
        }
        if (lida == null) {
            // The first snapshot is saved only once generation looks finished, so a half-written
            // interop is not recorded as the expected state.
            if (interopTerminado(interop)) {
                escreverTexto(memoria, formatar(versaoDoJogo, atuais));
            }
            return false;
        }
        // The split limit of 2 reads only the stamp line.
        if (!lida.split("\n", 2)[0].equals(versaoDoJogo)) {
            memoria.delete(); // outra versao do jogo: a memoria antiga nao vale mais
            return false;
        }
        // Compares the whole text, so any added, removed or changed top-level file counts as a
        // change.
        if (lida.equals(formatar(versaoDoJogo, atuais))) {
            return false;
        }
        android.util.Log.w(TAG, "interop alterado na mesma versao do jogo: gerando de novo");
        // The delete result is ignored, and the snapshot is dropped so the next call records a new
        // baseline.
        apagar(interop);
        memoria.delete();
        return true;
    }

    // Interop completo e nenhuma DLL mais nova que assembly-hash.txt (com 2 s de folga).
    static boolean interopTerminado(File interop) {
        if (!InteropPronto.completo(interop)) {
            return false;
        }
        // File.lastModified gives 0 for a missing file, so the mark is 2000 ms. With
        // assembly-hash.txt written at T, a DLL changed at T+1500 ms passes and one at T+2500 ms
        // fails.
        long marca =
                new File(interop, "assembly-hash.txt").lastModified() + 2000;
        File[] itens = interop.listFiles();
        if (itens == null) {
            return false;
        }
        for (File item : itens) {
            if (item.isFile() && item.getName().endsWith(".dll")
                    && item.lastModified() > marca) {
                return false;
            }
        }
        return true;
    }

    // A memoria precisa listar todos os arquivos obrigatorios do interop.
    private static boolean memoriaDeInteropInteiro(String memoria) {
        for (String obrigatorio : InteropPronto.OBRIGATORIOS) {
            // The leading "\n" keeps the stamp line from matching and makes each required name
            // match from the start of a line up to its tab.
            if (!memoria.contains("\n" + obrigatorio + "\t")) {
                return false;
            }
        }
        return true;
    }

    // Grava os hashes atuais do interop com o carimbo do jogo; sem arquivos, apaga a memoria.
    static void lembrarInterop(Context context, File interop, String packageName) {
        File memoria = new File(context.getNoBackupFilesDir(), MEMORIA_INTEROP);
        Map<String, String> atuais = hashes(interop);
        // Unlike conferirInterop, this stores the snapshot without checking that the interop is
        // complete.
        if (atuais != null && !atuais.isEmpty()) {
            escreverTexto(memoria, formatar(versaoDoJogo(context, packageName), atuais));
        } else {
            memoria.delete();
        }
    }

    /**
     * Callers pass TreeMaps, so the same contents always give the same text; conferirInterop
     * relies on this when it compares whole strings.
     */
    private static String formatar(String versao, Map<String, String> hashes) {
        StringBuilder texto = new StringBuilder(versao).append('\n');
        for (Map.Entry<String, String> e : hashes.entrySet()) {
            texto.append(e.getKey()).append('\t').append(e.getValue()).append('\n');
        }
        return texto.toString();
    }

    // nulo: pasta sumiu ou algum arquivo nao pode ser lido
    private static Map<String, String> hashes(File pasta) {
        File[] itens = pasta.listFiles();
        if (itens == null) {
            return null;
        }
        List<File> arquivos = new ArrayList<>();
        for (File item : itens) {
            // Subfolders are skipped, so keys are bare file names like those checked in
            // memoriaDeInteropInteiro.
            if (item.isFile()) {
                arquivos.add(item);
            }
        }
        List<String> hashes = sha256DeTodos(arquivos);
        if (hashes == null) {
            return null;
        }
        Map<String, String> mapa = new TreeMap<>();
        for (int i = 0; i < arquivos.size(); i++) {
            mapa.put(arquivos.get(i).getName(), hashes.get(i));
        }
        return mapa;
    }

    private static String lerTexto(File arquivo) {
        // A missing file returns null, the same as a read error, so callers treat both as having
        // no record.
        if (!arquivo.isFile()) {
            return null;
        }
        try (InputStream entrada = new FileInputStream(arquivo)) {
            return new String(lerTudo(entrada), StandardCharsets.UTF_8);
        } catch (IOException erro) {
            return null;
        }
    }

    private static void escreverTexto(File arquivo, String texto) {
        // A write failure is only logged, and the next run notices the missing or stale record and
        // rebuilds it.
        try (OutputStream saida = new FileOutputStream(arquivo, false)) {
            saida.write(texto.getBytes(StandardCharsets.UTF_8));
        } catch (IOException erro) {
            android.util.Log.w(TAG, "Nao guardei a memoria do interop: " + erro.getClass().getSimpleName());
        }
    }

    private static byte[] lerTudo(InputStream entrada) throws IOException {
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        int lido;
        while ((lido = entrada.read(buffer)) != -1) {
            saida.write(buffer, 0, lido);
        }
        return saida.toByteArray();
    }

    private static String sha256(File arquivo) throws IOException {
        // Streams in 64 KiB blocks, so large files are never held in memory whole.
        try (InputStream entrada = new FileInputStream(arquivo)) {
            MessageDigest digest = novoSha256();
            byte[] buffer = new byte[65536];
            int lido;
            while ((lido = entrada.read(buffer)) != -1) {
                digest.update(buffer, 0, lido);
            }
            return hex(digest.digest());
        }
    }

    private static String sha256(byte[] bytes) {
        return hex(novoSha256().digest(bytes));
    }

    private static MessageDigest novoSha256() {
        try {
            // A new instance on each call matters because MessageDigest is not thread-safe and
            // sha256DeTodos hashes on several threads.
            return MessageDigest.getInstance("SHA-256");
        } catch (Exception impossivel) {
            throw new IllegalStateException(impossivel);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder texto = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // For a byte argument, %02x prints the unsigned value, so -1 becomes "ff" and a
            // SHA-256 digest always gives 64 characters.
            texto.append(String.format(Locale.ROOT, "%02x", b));
        }
        return texto.toString();
    }
}
