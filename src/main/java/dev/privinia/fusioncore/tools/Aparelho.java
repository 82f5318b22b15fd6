/*
 * Decides before launch whether the device and the installed game can run the mods. conferir reads
 * the SDK level, the 64-bit ABIs, the name of the game's native library folder, whether two native
 * libraries exist there, and how many bytes still have to be extracted. It passes these to
 * conferirPuro, which runs the checks in a fixed order and returns the first Problema, or null
 * when all pass. conferirPuro takes only plain values, so the decision can be run without a
 * device.
 */
package dev.privinia.fusioncore.tools;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.util.Locale;

/** Confere, antes do JOGAR, se o aparelho e o jogo instalado servem para os mods. */
public final class Aparelho {
    // Android mínimo do jogo (8.0).
    static final int ANDROID_DO_JOGO = Build.VERSION_CODES.O;

    // Espaço livre exigido além do que falta extrair.
    static final long FOLGA = 150L * 1024 * 1024;

    // Espaço estimado para as peças descompactadas.
    static final long PECAS_DESCOMPACTADAS = 80L * 1024 * 1024;

    // Margem pedida para regravar só a parte que falta da biblioteca.
    static final long MARGEM_DE_REGRAVAR = 24L * 1024 * 1024;

    /**
     * Values of Problema.codigo; toString returns only this code, not the message.
     */
    public static final String ANDROID_ANTIGO = "android_antigo";
    public static final String SEM_JOGO = "sem_jogo";
    public static final String SEM_64_BITS = "sem_64_bits";
    public static final String JOGO_32_BITS = "jogo_32_bits";
    public static final String JOGO_OUTRO_PROCESSADOR = "jogo_outro_processador";
    public static final String JOGO_SEM_BIBLIOTECAS = "jogo_sem_bibliotecas";
    public static final String SEM_ESPACO = "sem_espaco";

    /** codigo identifica o problema; mensagem é o texto para o usuário. */
    public static final class Problema {
        public final String codigo;
        public final String mensagem;

        Problema(String codigo, String mensagem) {
            this.codigo = codigo;
            this.mensagem = mensagem;
        }

        @Override
        public String toString() {
            return codigo;
        }
    }

    private Aparelho() {}

    /** Junta os dados do aparelho e do jogo instalado e decide com conferirPuro. */
    public static Problema conferir(Context contexto, String pacoteDoJogo, File pastaDasPecasExtraidas) {
        // When the package is not found, the folder name is passed as null. The ABI and SDK checks
        // still run first, so a device without arm64 reports SEM_64_BITS even without the game.
        ApplicationInfo app;
        try {
            PackageManager pm = contexto.getPackageManager();
            app = pm.getApplicationInfo(pacoteDoJogo, 0);
        } catch (PackageManager.NameNotFoundException ignorado) {
            // Jogo não instalado.
            return conferirPuro(Build.VERSION.SDK_INT, Build.SUPPORTED_64_BIT_ABIS, null, false, false, 0, 0);
        }

        // Only the last path segment is passed on, e.g. "arm64" goes through and "arm" becomes
        // JOGO_32_BITS.
        File nativo = app.nativeLibraryDir == null ? null : new File(app.nativeLibraryDir);
        File il2cppDoJogo = nativo == null ? null : new File(nativo, "libil2cpp.so");
        boolean temIl2cpp = il2cppDoJogo != null && il2cppDoJogo.isFile();
        boolean temUnity = nativo != null && new File(nativo, "libunity.so").isFile();

        // Quanto da libil2cpp ainda falta copiar.
        long faltando = 0;
        boolean pecasFaltam = false;
        // faltando is the full size when the extracted copy is absent and the shortfall when it is
        // shorter. It is 0 when it is the same size or larger.
        if (temIl2cpp) {
            File il2cppExtraida = new File(pastaDasPecasExtraidas, "libil2cpp.so");
            if (!il2cppExtraida.isFile()) {
                faltando = il2cppDoJogo.length();
                pecasFaltam = true;
            } else if (il2cppExtraida.length() < il2cppDoJogo.length()) {
                faltando = il2cppDoJogo.length() - il2cppExtraida.length();
            }
        }
        // Without this marker file the unpacked pieces are counted as missing, adding the 80 MiB
        // estimate.
        if (!new File(contexto.getNoBackupFilesDir(), "extraido-dotnet-arm64.zip.txt").isFile()) {
            faltando += PECAS_DESCOMPACTADAS;
            pecasFaltam = true;
        }
        long livre = contexto.getFilesDir().getUsableSpace();
        // Se só falta regravar parte da biblioteca e cabe com margem, não há o que avisar.
        if (!pecasFaltam && faltando > 0 && livre >= MARGEM_DE_REGRAVAR + faltando) {
            faltando = 0;
        }
        return conferirPuro(Build.VERSION.SDK_INT, Build.SUPPORTED_64_BIT_ABIS,
                nativo == null ? "" : nativo.getName(), temIl2cpp, temUnity, faltando, livre);
    }

    /** A mesma decisão, só com os valores já lidos do aparelho. */
    static Problema conferirPuro(int sdk, String[] abisSuportadas, String nomeDaPasta,
            boolean temIl2cpp, boolean temUnity, long faltandoPara, long livre) {
        // Only "arm64-v8a" counts; a null array is treated as no 64-bit support.
        boolean arm64 = false;
        if (abisSuportadas != null) {
            for (String abi : abisSuportadas) {
                if ("arm64-v8a".equals(abi)) {
                    arm64 = true;
                }
            }
        }
        // The check order fixes which problem is reported when several apply: device ABI, SDK,
        // game presence, game ABI, libraries, then space.
        if (!arm64) {
            return new Problema(SEM_64_BITS, "Este celular não é de 64 bits (ARM). O Among Us" +
                     " atual só existe para 64 bits, então os mods não rodam aqui.");
        }
        if (sdk < ANDROID_DO_JOGO) {
            return new Problema(ANDROID_ANTIGO, "O Among Us atual pede Android 8 ou mais" +
                    " novo. Neste Android os mods não abrem.");
        }
        if (nomeDaPasta == null) {
            return new Problema(SEM_JOGO, "O Among Us não está instalado. Instale pela Play Store e toque em JOGAR de novo.");
        }
        // Compared in lowercase; any folder name not matched below, such as "arm64", goes on to
        // the library check.
        String nome = nomeDaPasta.toLowerCase(Locale.ROOT);
        if (nome.equals("arm") || nome.equals("armeabi-v7a") || nome.equals("armeabi")) {
            return new Problema(JOGO_32_BITS, "Este Among Us é a versão antiga de 32 bits. Atualize o Among Us pela Play Store.");
        }
        if (nome.startsWith("x86") || nome.startsWith("mips") || nome.startsWith("riscv")) {
            return new Problema(JOGO_OUTRO_PROCESSADOR, "O Among Us deste aparelho não é o de celular ARM de 64 bits. Os mods só rodam nele.");
        }
        if (!temIl2cpp || !temUnity) {
            return new Problema(JOGO_SEM_BIBLIOTECAS, "Não achei as peças do Among Us neste celular. Instale o Among Us pela Play Store (não por APK de outro site).");
        }
        // faltandoPara of 0 skips the space check entirely, however little space is free.
        if (faltandoPara > 0 && livre < faltandoPara + FOLGA) {
            return new Problema(SEM_ESPACO, faltaEspaco(faltandoPara + FOLGA - livre));
        }
        return null;
    }

    /** Mensagem de falta de espaço, arredondada para cima em múltiplos de 50 MB. */
    public static String faltaEspaco(long bytes) {
        // Bytes are rounded up to whole MiB (at least 1), then up to a multiple of 50: 1 byte
        // gives 50, and 50 MiB plus one byte gives 51, then 100. Zero or negative input also gives
        // 50.
        long mb = (Math.max(1, (bytes + (1 << 20) - 1) / (1 << 20)) + 49) / 50 * 50;
        return "Falta espaço no celular. Libere uns " + mb + " MB e toque em JOGAR de novo.";
    }
}
