/*
 * Finds the crash files Abertura.guardarFalha writes (java_crash_<ms>.txt in
 * Utilities.getExternalFusionCoreDirectory) and builds the text of the report the player may send.
 * What was seen is kept as the newest timestamp offered, in private SharedPreferences, so a file
 * is offered once and older ones never come back after a newer one was offered.
 */
package dev.privinia.fusioncore.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import dev.privinia.fusioncore.BuildConfig;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** O relatório de erro: a falha mais nova ainda não vista e o texto para mandar. */
public final class RelatorioDeErro {
    private static final String PREFS = "relatorio_de_erro";
    private static final String VISTO_ATE = "visto_ate";
    /** O nome que Abertura.guardarFalha dá aos arquivos, com o carimbo em ms. */
    private static final Pattern NOME = Pattern.compile("java_crash_(\\d+)\\.txt");

    private RelatorioDeErro() {
    }

    /** O arquivo de falha mais novo ainda não marcado como visto, ou null. */
    public static File novo(Context context) {
        File pasta = Utilities.getExternalFusionCoreDirectory(context, null);
        File[] arquivos = pasta == null ? null : pasta.listFiles();
        if (arquivos == null) return null;
        long visto = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(VISTO_ATE, 0);
        File maisNovo = null;
        long carimboMaisNovo = visto;
        for (File arquivo : arquivos) {
            long carimbo = carimbo(arquivo);
            if (arquivo.isFile() && carimbo > carimboMaisNovo) {
                maisNovo = arquivo;
                carimboMaisNovo = carimbo;
            }
        }
        return maisNovo;
    }

    /** Marca o arquivo, e todos os mais velhos que ele, como já oferecidos. */
    public static void marcarVisto(Context context, File arquivo) {
        long carimbo = carimbo(arquivo);
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (carimbo > prefs.getLong(VISTO_ATE, 0)) prefs.edit().putLong(VISTO_ATE, carimbo).apply();
    }

    /**
     * O texto do relatório: versão do app, Android e aparelho, versão do jogo, as últimas
     * aberturas medidas, se a última não chegou ao jogo e, por fim, o arquivo da falha.
     */
    public static String montar(Context context, File arquivo) {
        StringBuilder s = new StringBuilder();
        s.append("App: ").append(BuildConfig.VERSION_NAME)
                .append(" (").append(BuildConfig.VERSION_CODE).append(")\n");
        s.append("Android: ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        s.append("Aparelho: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
        s.append("Jogo: ").append(versaoDoJogo(context)).append('\n');
        s.append('\n').append("Ultimas aberturas:\n");
        String resumo = Abertura.resumo(context);
        s.append(resumo.isEmpty() ? "(nenhuma)" : resumo).append('\n');
        s.append("Ultima abertura nao chegou ao jogo: ")
                .append(Abertura.ultimaNaoChegouAoJogo(context) ? "sim" : "nao").append('\n');
        s.append('\n').append("Falha (").append(arquivo.getName()).append("):\n");
        try {
            s.append(Utilities.ler(arquivo));
        } catch (IOException erro) {
            s.append("(nao li o arquivo: ").append(erro.getMessage()).append(")\n");
        }
        return s.toString();
    }

    private static String versaoDoJogo(Context context) {
        try {
            String versao = context.getPackageManager()
                    .getPackageInfo(BuildConfig.TARGET_PACKAGE, 0).versionName;
            return versao != null ? versao : "?";
        } catch (PackageManager.NameNotFoundException semJogo) {
            return "nao instalado";
        }
    }

    /** O carimbo em ms do nome do arquivo de falha, ou 0 para outro nome. */
    private static long carimbo(File arquivo) {
        Matcher m = NOME.matcher(arquivo.getName());
        if (!m.matches()) return 0;
        try {
            return Long.parseLong(m.group(1));
        } catch (NumberFormatException grandeDemais) {
            return 0;
        }
    }
}
