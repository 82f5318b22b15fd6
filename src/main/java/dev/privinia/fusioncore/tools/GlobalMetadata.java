/*
 * Checks a Unity IL2CPP game's global-metadata.dat for the IL2CPP magic and keeps a metadata file
 * the player picks, one per game package. isEncrypted reads the file straight out of the game's
 * APK; installOverride writes the picked stream to a draft beside the kept file and moves it into
 * place only when its first four bytes are the magic. The kept file lives in the app's private
 * files (the context Utilities.init kept), where BootstrapActivity copies it from.
 */
package dev.privinia.fusioncore.tools;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** A metadata do IL2CPP do jogo: cifrada ou não, e a substituta escolhida pelo jogador. */
public final class GlobalMetadata {
    private static final String TAG = "FusionCore";
    private static final String ENTRADA = "assets/bin/Data/Managed/Metadata/global-metadata.dat";
    private static final String ARQUIVO = "global-metadata.dat";
    /** 0xFAB11BAF gravado em little endian. */
    private static final byte[] MAGICO = {(byte) 0xAF, (byte) 0x1B, (byte) 0xB1, (byte) 0xFA};

    private GlobalMetadata() {
    }

    /**
     * Se a metadata dentro do APK do jogo não começa com o número mágico do IL2CPP. Sem o arquivo
     * no APK, ou sem conseguir ler o APK, nada mostra que ela é cifrada: devolve false.
     */
    public static boolean isEncrypted(ApplicationInfo ai) {
        try (ZipFile apk = new ZipFile(ai.sourceDir)) {
            ZipEntry entrada = apk.getEntry(ENTRADA);
            if (entrada == null) {
                Log.w(TAG, "sem " + ENTRADA + " em " + ai.sourceDir);
                return false;
            }
            try (InputStream in = apk.getInputStream(entrada)) {
                return !temMagico(in);
            }
        } catch (IOException erro) {
            Log.w(TAG, "nao li a metadata de " + ai.sourceDir + ": " + erro.getMessage());
            return false;
        }
    }

    /** O arquivo de metadata substituta do pacote, exista ou não. */
    public static File overrideFile(String pkg) {
        return new File(new File(new File(Utilities.contexto().getFilesDir(), "metadata"), pkg), ARQUIVO);
    }

    /** Se há metadata substituta guardada para o pacote e ela começa com o número mágico. */
    public static boolean hasValidOverride(String pkg) {
        File arquivo = overrideFile(pkg);
        if (!arquivo.isFile()) return false;
        try (InputStream in = new FileInputStream(arquivo)) {
            return temMagico(in);
        } catch (IOException erro) {
            return false;
        }
    }

    /**
     * Guarda o arquivo escolhido como metadata do pacote se ele começa com o número mágico;
     * senão o recusa e deixa o que estava guardado. Não fecha {@code in}.
     */
    public static boolean installOverride(InputStream in, String pkg) throws IOException {
        File destino = overrideFile(pkg);
        File pasta = destino.getParentFile();
        if (!pasta.isDirectory() && !pasta.mkdirs()) throw new IOException("sem pasta " + pasta);
        File rascunho = new File(pasta, ARQUIVO + ".tmp");
        try {
            try (OutputStream saida = new FileOutputStream(rascunho, false)) {
                byte[] pedaco = new byte[64 * 1024];
                int lido;
                while ((lido = in.read(pedaco)) != -1) saida.write(pedaco, 0, lido);
            }
            boolean valido;
            try (InputStream lido = new FileInputStream(rascunho)) {
                valido = temMagico(lido);
            }
            if (!valido) {
                Log.w(TAG, "metadata escolhida para " + pkg + " sem o numero magico; recusada");
                return false;
            }
            if (destino.exists() && !destino.delete()) throw new IOException("nao troquei " + destino);
            if (!rascunho.renameTo(destino)) throw new IOException("nao movi " + rascunho);
            return true;
        } finally {
            rascunho.delete();
        }
    }

    private static boolean temMagico(InputStream in) throws IOException {
        byte[] inicio = new byte[MAGICO.length];
        int lidos = 0;
        while (lidos < inicio.length) {
            int n = in.read(inicio, lidos, inicio.length - lidos);
            if (n == -1) return false;
            lidos += n;
        }
        for (int i = 0; i < MAGICO.length; i++) {
            if (inicio[i] != MAGICO[i]) return false;
        }
        return true;
    }
}
