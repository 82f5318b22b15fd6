/*
 * Small static helpers shared by the screens and the launch code. init keeps the application
 * context so helpers called without one (Abertura.guardarFalha, GlobalMetadata) still find the
 * app's folders. applyWindowInsets pads a view by the system bars, setBepInExOption edits one line
 * of BepInEx.cfg, and getExternalFusionCoreDirectory gives the app's external files folder, or the
 * folder of one game package inside it.
 */
package dev.privinia.fusioncore.tools;

import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Ajudantes estáticos usados pelas telas e pela abertura do jogo. */
public final class Utilities {
    private static final String TAG = "FusionCore";

    /** O contexto da aplicação, guardado por init. */
    private static Context contexto;

    private Utilities() {
    }

    /** Guarda o contexto da aplicação para os ajudantes chamados sem contexto. */
    public static void init(Context context) {
        contexto = context.getApplicationContext();
    }

    /** O contexto guardado por init, ou null antes dele. */
    static Context contexto() {
        return contexto;
    }

    /**
     * Soma ao preenchimento da view as margens das barras do sistema, mais {@code extra} pixels
     * de cada lado. O preenchimento original é lido agora e mantido a cada nova medida.
     */
    public static void applyWindowInsets(View view, int extra) {
        final int esquerda = view.getPaddingLeft();
        final int cima = view.getPaddingTop();
        final int direita = view.getPaddingRight();
        final int baixo = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets barras = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(esquerda + barras.left + extra, cima + barras.top + extra,
                    direita + barras.right + extra, baixo + barras.bottom + extra);
            return insets;
        });
        ViewCompat.requestApplyInsets(view);
    }

    /**
     * Grava {@code chave = valor} em {@code bepinex/config/BepInEx.cfg}: troca a linha da chave
     * quando ela existe, senão acrescenta a linha no fim. Cria o arquivo se faltar.
     */
    public static void setBepInExOption(File bepinex, String key, String value) {
        File arquivo = new File(new File(bepinex, "config"), "BepInEx.cfg");
        try {
            List<String> linhas = new ArrayList<>();
            if (arquivo.isFile()) {
                for (String linha : ler(arquivo).split("\n", -1)) {
                    linhas.add(linha.endsWith("\r") ? linha.substring(0, linha.length() - 1) : linha);
                }
                // O texto terminado em quebra de linha deixa uma linha vazia no fim.
                if (!linhas.isEmpty() && linhas.get(linhas.size() - 1).isEmpty()) {
                    linhas.remove(linhas.size() - 1);
                }
            }
            String nova = key + " = " + value;
            boolean trocou = false;
            for (int i = 0; i < linhas.size(); i++) {
                String linha = linhas.get(i);
                int igual = linha.indexOf('=');
                if (igual > 0 && !linha.trim().startsWith("#")
                        && linha.substring(0, igual).trim().equals(key)) {
                    linhas.set(i, nova);
                    trocou = true;
                }
            }
            if (!trocou) linhas.add(nova);

            StringBuilder texto = new StringBuilder();
            for (String linha : linhas) texto.append(linha).append('\n');
            File pasta = arquivo.getParentFile();
            if (!pasta.isDirectory() && !pasta.mkdirs()) throw new IOException("sem pasta " + pasta);
            try (OutputStream saida = new FileOutputStream(arquivo, false)) {
                saida.write(texto.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException erro) {
            Log.w(TAG, "nao gravei " + key + " em " + arquivo + ": " + erro.getMessage());
        }
    }

    /**
     * A pasta de arquivos externos do app, ou a subpasta de {@code pacote} dentro dela, criada se
     * faltar. Com {@code context} null usa o contexto guardado por init.
     */
    public static File getExternalFusionCoreDirectory(Context context, String pacote) {
        Context c = context != null ? context : contexto;
        File pasta = c.getExternalFilesDir(null);
        if (pacote != null) pasta = new File(pasta, pacote);
        if (pasta != null && !pasta.isDirectory()) pasta.mkdirs();
        return pasta;
    }

    /** O arquivo inteiro como texto UTF-8. */
    static String ler(File arquivo) throws IOException {
        try (InputStream entrada = new FileInputStream(arquivo)) {
            return lerTexto(entrada);
        }
    }

    /** O resto do fluxo como texto UTF-8; não fecha o fluxo. */
    static String lerTexto(InputStream entrada) throws IOException {
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        byte[] pedaco = new byte[8192];
        int lido;
        while ((lido = entrada.read(pedaco)) != -1) saida.write(pedaco, 0, lido);
        return saida.toString("UTF-8");
    }
}
