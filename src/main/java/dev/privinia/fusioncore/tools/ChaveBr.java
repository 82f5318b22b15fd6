/*
 * Keeps one personal key encrypted at rest in a file in the no-backup directory. limpar checks
 * user input, salvar encrypts it with AES-GCM under a key held in the Android Keystore, and ler
 * decrypts it again, deleting the file on any failure. segredo creates the Keystore key on first
 * use. temChave only checks that the file exists, while prepararJogo copies the decrypted value
 * into a process environment variable. apagar removes both the file and the Keystore entry.
 */
package dev.privinia.fusioncore.tools;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.system.Os;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Chave pessoal do CRICRI BR, guardada cifrada em {@code noBackupFilesDir}.
 *
 * A cifra é AES/GCM com a chave guardada no AndroidKeyStore.
 *
 * A chave entra no jogo pela variavel de ambiente {@code CRICRI_BR_CHAVE}.
 */
public final class ChaveBr {

    public static final String VARIAVEL = "CRICRI_BR_CHAVE"; //$NON-NLS-1$

    private static final String TAG = "CriCriConta"; //$NON-NLS-1$
    private static final String ARQUIVO = "cricri-br-chave.bin"; //$NON-NLS-1$
    /**
     * The one alias shared by segredo and apagar; deleting it makes any existing file
     * undecryptable, so ler then deletes that file.
     */
    private static final String APELIDO = "cricri_br_chave"; //$NON-NLS-1$
    /** Tamanho do IV GCM, em bytes. */
    private static final int IV = 12;

    /**
     * Se preenchido, substitui a chave do Keystore (para testes).
     */
    static SecretKey chaveParaTeste;

    private ChaveBr() {}

    /**
     * Apara a entrada e aceita de 8 a 64 caracteres ASCII visiveis.
     * @return null quando a entrada não serve.
     */
    public static String limpar(CharSequence entrada) {
        // For example, "  abcd1234  " trims to "abcd1234" and passes, while a 7-character or
        // 65-character string gives null.
        if (entrada == null) {
            return null;
        }
        String chave = entrada.toString().trim();
        if (chave.length() < 8 || chave.length() > 64) {
            return null;
        }
        for (int i = 0; i < chave.length(); i++) {
            char c = chave.charAt(i);
            // Letra, digito e pontuacao basica. Espaco no meio já e lixo do colar.
            if (c <= 0x20 || c > 0x7e) {
                return null;
            }
        }
        return chave;
    }

    /**
     * Checks existence only; a file that no longer decrypts still counts as a key until ler
     * deletes it.
     */
    public static boolean temChave(Context base) {
        return arquivo(base).isFile();
    }

    @SuppressWarnings("unused")
    public static void salvarDoJogo(String chave) throws Exception {
        String limpa = limpar(chave);
        Context base = (Context) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
        // Fails with IllegalStateException when the input does not pass limpar or no application
        // is found through reflection.
        if (limpa == null || base == null) {
            throw new IllegalStateException("sem chave ou sem app");
        }
        salvar(base, limpa);
    }

    public static void salvar(Context base, String valor) throws Exception {
        Cipher cifra = Cipher.getInstance("AES/GCM/NoPadding"); //$NON-NLS-1$
        // No IV is supplied; the provider generates a fresh one, read back with getIV.
        cifra.init(Cipher.ENCRYPT_MODE, segredo());
        byte[] iv = cifra.getIV();
        byte[] cifrado = cifra.doFinal(valor.getBytes(StandardCharsets.UTF_8));

        // Grava primeiro num temporario e renomeia depois, para nao deixar
        // metade da chave nova no arquivo.
        byte[] gravado = new byte[iv.length + cifrado.length];
        // Layout: the 12-byte IV, then the ciphertext with its tag. With the 128-bit tag that ler
        // expects, a 10-character key gives 12 + 10 + 16 = 38 bytes.
        System.arraycopy(iv, 0, gravado, 0, iv.length);
        System.arraycopy(cifrado, 0, gravado, iv.length, cifrado.length);
        File destino = arquivo(base);
        File temporario = new File(destino.getPath() + ".tmp"); //$NON-NLS-1$
        try (OutputStream saida = new FileOutputStream(temporario, false)) {
            saida.write(gravado);
        }
        // The old file is deleted before the temporary file is renamed over it; either failure
        // reaches the caller as an IOException.
        if (destino.exists() && !destino.delete()) {
            throw new IOException("nao troquei a chave");
        }
        if (!temporario.renameTo(destino)) {
            throw new IOException("nao gravei a chave");
        }
    }

    /** Nunca lança: arquivo ilegível é apagado e volta null. */
    public static String ler(Context base) {
        File arquivo = arquivo(base);
        if (!arquivo.isFile()) {
            return null;
        }
        try (InputStream entrada = new FileInputStream(arquivo)) {
            // The whole file is read into memory in one buffer sized from its length.
            int tamanho = (int) arquivo.length();
            byte[] gravado = new byte[tamanho];
            int lidos = 0;
            // read may return fewer bytes than asked, so the loop continues until the buffer is
            // full or the stream ends.
            while (lidos < tamanho) {
                int lido = entrada.read(gravado, lidos, tamanho - lidos);
                if (lido <= 0) {
                    break;
                }
                lidos += lido;
            }
            Cipher cifra = Cipher.getInstance("AES/GCM/NoPadding"); //$NON-NLS-1$
            // The first IV bytes become the GCM parameters and the rest is decrypted; a wrong key
            // or altered bytes make doFinal throw.
            cifra.init(Cipher.DECRYPT_MODE, segredo(), new GCMParameterSpec(128,
                    Arrays.copyOfRange(gravado, 0, IV)));
            byte[] texto = cifra.doFinal(gravado, IV, tamanho - IV);
            return new String(texto, StandardCharsets.UTF_8);
        } catch (Exception erro) {
            // Ilegivel: apaga e pede a chave de novo.
            Log.w(TAG, "chave do CRICRI BR ilegivel; apagada ("
                    + erro.getClass().getSimpleName() + ")");
            // Any failure, including a wrong key, a short file or a missing Keystore entry,
            // deletes the file, so temChave turns false.
            arquivo.delete();
            return null;
        }
    }

    public static void apagar(Context base) {
        arquivo(base).delete();
        try {
            // Removing the alias makes the next salvar create a new Keystore key through segredo.
            KeyStore armazem = KeyStore.getInstance("AndroidKeyStore"); //$NON-NLS-1$
            armazem.load(null);
            armazem.deleteEntry(APELIDO);
        } catch (Exception ignorado) {
            // Apagar o arquivo ja basta para perder a chave salva.
        }
    }

    @SuppressWarnings("unused")
    public static void prepararJogo(Context base) {
        // Exporta a chave em CRICRI_BR_CHAVE para o jogo ler com getenv; sem
        // chave salva, tira a variavel.
        String valor = ler(base);
        // Overwrite is true, so an earlier value is replaced. With no readable key the variable is
        // removed so no earlier value stays behind, and errors are only logged.
        try {
            if (valor != null) {
                Os.setenv(VARIAVEL, valor, true);
            } else {
                Os.unsetenv(VARIAVEL);
            }
        } catch (Exception erro) {
            Log.w(TAG, "setenv " + VARIAVEL + ": " + erro.getClass().getSimpleName());
        }
    }

    static File arquivo(Context base) {
        return new File(base.getNoBackupFilesDir(), ARQUIVO);
    }

    private static SecretKey segredo() throws Exception {
        // When set, this key is used instead of the Keystore, so salvar and ler work without the
        // Android Keystore.
        if (chaveParaTeste != null) {
            return chaveParaTeste;
        }
        KeyStore armazem = KeyStore.getInstance("AndroidKeyStore"); //$NON-NLS-1$
        armazem.load(null);
        // Reuses the existing entry when present; otherwise it creates a 256-bit AES key limited
        // to GCM, no padding, encrypt and decrypt.
        if (armazem.containsAlias(APELIDO)) {
            return ((KeyStore.SecretKeyEntry) armazem.getEntry(APELIDO, null)).getSecretKey();
        }
        KeyGenerator gerador = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        gerador.init(new KeyGenParameterSpec.Builder(APELIDO,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return gerador.generateKey();
    }
}
