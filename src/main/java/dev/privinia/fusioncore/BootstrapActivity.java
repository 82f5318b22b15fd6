/*
 * The loading screen between JOGAR and the game. On a worker thread it runs the launch stages in
 * Abertura's order, each opened with Abertura.etapa: CONFERIR (Aparelho), DADOS (the metadata
 * override), PECAS (the copy of the game's libil2cpp.so and the dotnet pieces), MODS (the enabled
 * mods into BepInEx/plugins), SEGURANCA (Integridade, then InteropPronto), CONTA (Conta and
 * ChaveBr) and ABRIR (GameRuntime.abrir). UNITY, MAPA and GANCHOS are the engine's own stages.
 * The screen follows Abertura.ouvir. A Problema or any exception ends the attempt: Abertura.fim,
 * guardarFalha, a dialog, and back to SelectorActivity.
 */
package dev.privinia.fusioncore;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import dev.privinia.fusioncore.hooks.GameRuntime;
import dev.privinia.fusioncore.tools.Abertura;
import dev.privinia.fusioncore.tools.Aparelho;
import dev.privinia.fusioncore.tools.ChaveBr;
import dev.privinia.fusioncore.tools.Conta;
import dev.privinia.fusioncore.tools.GlobalMetadata;
import dev.privinia.fusioncore.tools.Integridade;
import dev.privinia.fusioncore.tools.InteropPronto;
import dev.privinia.fusioncore.tools.ModsManager;
import dev.privinia.fusioncore.tools.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BootstrapActivity extends AppCompatActivity {
    private static final String TAG = "FusionCore";

    /** Zip das peças do .NET nos assets e a marca de que já foi extraído. */
    private static final String ZIP_DO_DOTNET = "dotnet-arm64.zip";
    private static final String MARCA_DO_DOTNET = "extraido-dotnet-arm64.zip.txt";

    private String pacote;
    private boolean ogLibunity;
    private boolean il2cpp2mono;

    private TextView etapaTexto;
    private TextView detalhe;
    private LinearProgressIndicator barra;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utilities.init(this);
        setContentView(R.layout.activity_bootstrap);
        Utilities.applyWindowInsets(findViewById(R.id.preparo_root), 0);
        etapaTexto = findViewById(R.id.preparo_etapa);
        detalhe = findViewById(R.id.preparo_detalhe);
        barra = findViewById(R.id.preparo_progresso);

        Intent intent = getIntent();
        pacote = intent.getStringExtra("target_package");
        ogLibunity = intent.getBooleanExtra("og_libunity", true);
        il2cpp2mono = intent.getBooleanExtra("use_il2cpp2mono", false);

        Abertura.ouvir(new Abertura.Ouvinte() {
            @Override
            public void etapa(String id, int indice, int total) {
                runOnUiThread(() -> {
                    etapaTexto.setText(textoDaEtapa(id));
                    detalhe.setText("");
                    barra.setMax(total);
                    barra.setProgressCompat(indice, true);
                });
            }

            @Override
            public void progresso(long feito, long total) {
                if (total <= 0) return;
                int porCento = (int) Math.min(100, feito * 100 / total);
                runOnUiThread(() -> detalhe.setText(getString(R.string.preparo_baixando, porCento)));
            }
        });

        // Só a primeira criação prepara; uma recriação da tela não abre o jogo de novo.
        if (savedInstanceState == null) {
            Abertura.comecar(this, null);
            new Thread(this::preparar, "cricri-preparo").start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Abertura.ouvir(null);
    }

    /** As etapas do app, na ordem da Abertura. Roda fora da UI thread. */
    private void preparar() {
        try {
            File pecas = new File(getNoBackupFilesDir(), "pecas");
            File il2cpp = new File(pecas, "libil2cpp.so");
            File marca = new File(getNoBackupFilesDir(), MARCA_DO_DOTNET);
            // Peças ainda não extraídas: a tentativa conta como primeira vez, mesmo se parar antes.
            if (!il2cpp.isFile() || !marca.isFile()) {
                Abertura.marcarPrimeiraVez();
            }
            Abertura.etapa(Abertura.CONFERIR);
            Aparelho.Problema problema = Aparelho.conferir(this, pacote, pecas);
            if (problema != null) {
                falhar(problema.codigo, problema.mensagem, null, problema.mensagem);
                return;
            }

            Abertura.etapa(Abertura.DADOS);
            if (!pecas.isDirectory() && !pecas.mkdirs()) throw new IOException("sem " + pecas);
            // O jogo lê a metadata substituta das peças, quando ela existe.
            File metadata = new File(pecas, "global-metadata.dat");
            if (GlobalMetadata.hasValidOverride(pacote)) {
                copiar(GlobalMetadata.overrideFile(pacote), metadata);
            } else {
                metadata.delete();
            }

            Abertura.etapa(Abertura.PECAS);
            ApplicationInfo jogo = getPackageManager().getApplicationInfo(pacote, 0);
            File il2cppDoJogo = new File(jogo.nativeLibraryDir, "libil2cpp.so");
            File dotnet = new File(pecas, "dotnet");
            // A cópia vale enquanto tiver o tamanho da do jogo e não for mais velha que ela.
            if (!il2cpp.isFile() || il2cpp.length() != il2cppDoJogo.length()
                    || il2cpp.lastModified() < il2cppDoJogo.lastModified()) {
                copiar(il2cppDoJogo, il2cpp);
            }
            if (!marca.isFile()) {
                extrair(ZIP_DO_DOTNET, dotnet);
                try (OutputStream saida = new FileOutputStream(marca, false)) {
                    saida.write(BuildConfig.VERSION_NAME.getBytes(StandardCharsets.UTF_8));
                }
            }

            Abertura.etapa(Abertura.MODS);
            File pastaDoJogo = Utilities.getExternalFusionCoreDirectory(this, pacote);
            File bepinex = new File(pastaDoJogo, "BepInEx");
            File plugins = new File(bepinex, "plugins");
            if (!plugins.isDirectory() && !plugins.mkdirs()) throw new IOException("sem " + plugins);
            List<String> nomes = ModsManager.instalar(this, plugins);

            Abertura.etapa(Abertura.SEGURANCA);
            // O núcleo do BepInEx sai do zip dos assets pela Integridade.
            if (!Integridade.conferir(this, bepinex, new HashSet<>(nomes), pacote)) {
                throw new IOException("BepInEx com sobras ou nucleo que nao voltou");
            }
            InteropPronto.preparar(this, bepinex, pacote, new InteropPronto.Andamento() {
                @Override
                public void comecou(long bytes) {
                    Abertura.progresso(0, bytes);
                }

                @Override
                public void andou(long lidos, long bytes) {
                    Abertura.progresso(lidos, bytes);
                }
            });

            Abertura.etapa(Abertura.CONTA);
            Conta.prepararJogo(this);
            ChaveBr.prepararJogo(this);

            Abertura.etapa(Abertura.ABRIR);
            runOnUiThread(() -> {
                try {
                    GameRuntime.abrir(this, pacote, bepinex, pecas, dotnet, ogLibunity, il2cpp2mono);
                    finish();
                } catch (Exception erro) {
                    falhar(erro.toString(), erro.toString(), erro,
                            getString(R.string.preparo_erro, erro.getClass().getSimpleName()));
                }
            });
        } catch (Exception erro) {
            falhar(erro.toString(), erro.toString(), erro,
                    getString(R.string.preparo_erro, erro.getClass().getSimpleName()));
        }
    }

    /** Encerra a tentativa: mede, guarda a falha e mostra a mensagem. */
    private void falhar(String porque, String motivo, Throwable erro, String mensagem) {
        Log.w(TAG, "o jogo nao abriu: " + porque, erro);
        // A etapa é lida antes do fim, que a fecha.
        String etapa = Abertura.etapaAtual();
        Abertura.fim(false, porque);
        Abertura.guardarFalha(etapa, motivo, erro);
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.preparo_falhou)
                    .setMessage(mensagem)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(dialog -> fechar())
                    .show();
        });
    }

    /** Volta para a tela inicial. */
    private void fechar() {
        startActivity(new Intent(this, SelectorActivity.class));
        finish();
    }

    private int textoDaEtapa(String id) {
        switch (id) {
            case Abertura.CONFERIR: return R.string.preparo_conferir;
            case Abertura.DADOS: return R.string.preparo_dados;
            case Abertura.PECAS: return R.string.preparo_pecas;
            case Abertura.MODS: return R.string.preparo_mods;
            case Abertura.SEGURANCA: return R.string.preparo_seguranca;
            case Abertura.CONTA: return R.string.preparo_conta;
            default: return R.string.preparo_abrir;
        }
    }

    private static void copiar(File origem, File destino) throws IOException {
        try (InputStream entrada = new FileInputStream(origem)) {
            gravar(entrada, destino);
        }
    }

    /** Extrai um zip dos assets na pasta, mantendo os caminhos das entradas. */
    private void extrair(String asset, File pasta) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(getAssets().open(asset))) {
            ZipEntry entrada;
            while ((entrada = zip.getNextEntry()) != null) {
                String nome = entrada.getName();
                if (entrada.isDirectory() || nome.contains("..")) continue;
                File alvo = new File(pasta, nome);
                File pai = alvo.getParentFile();
                if (pai != null && !pai.isDirectory() && !pai.mkdirs()) {
                    throw new IOException("sem " + pai);
                }
                gravar(zip, alvo);
            }
        }
    }

    // Não fecha a entrada: o zip continua sendo lido.
    private static void gravar(InputStream entrada, File destino) throws IOException {
        try (OutputStream saida = new FileOutputStream(destino, false)) {
            byte[] buffer = new byte[64 * 1024];
            int lidos;
            while ((lidos = entrada.read(buffer)) != -1) {
                saida.write(buffer, 0, lidos);
            }
        }
    }
}
