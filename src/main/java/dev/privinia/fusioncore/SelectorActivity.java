/*
 * Runs the launcher's home screen and everything that leads from it to starting the game package.
 * Three tab panels (Início, Mods, Conta) share the views and fields filled by refresh, and that
 * method runs on every resume. The app self-update lives in the AtualizacaoNaTela view model, so
 * its state and worker threads outlive a recreated Activity; each change bumps a LiveData counter
 * that redraws the update block. Joining a live queue goes through FilaBr, and the queue id is
 * kept in preferences so it can be resumed after the key or login is fixed. Every game launch
 * passes maybeLaunchBootstrap, then requestMetadataIfNeeded, then the permission request, and ends
 * in launchBootstrap, which starts BootstrapActivity and finishes this screen.
 */
package dev.privinia.fusioncore;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.LeadingMarginSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import dev.privinia.fusioncore.hooks.GameRuntime;
import dev.privinia.fusioncore.tools.Atalho;
import dev.privinia.fusioncore.tools.AtualizacaoDoApp;
import dev.privinia.fusioncore.tools.AvisoDeLive;
import dev.privinia.fusioncore.tools.BuscaDeMods;
import dev.privinia.fusioncore.tools.ChaveBr;
import dev.privinia.fusioncore.tools.ConectarBr;
import dev.privinia.fusioncore.tools.Conta;
import dev.privinia.fusioncore.tools.CrashDetector;
import dev.privinia.fusioncore.tools.FilaBr;
import dev.privinia.fusioncore.tools.FotosDosMods;
import dev.privinia.fusioncore.tools.GlobalMetadata;
import dev.privinia.fusioncore.tools.Guia;
import dev.privinia.fusioncore.tools.ModsManager;
import dev.privinia.fusioncore.tools.ModsRemotos;
import dev.privinia.fusioncore.tools.RelatorioDeErro;
import dev.privinia.fusioncore.tools.TwitchBr;
import dev.privinia.fusioncore.tools.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class SelectorActivity extends AppCompatActivity {
    /**
     * Intent extras read in onCreate and onNewIntent. Each one is removed from the intent once it
     * has been handled, so a later pass over the same intent does not act on it a second time.
     */
    public static final String EXTRA_JOGAR_AGORA = "dev.privinia.fusioncore.JOGAR_AGORA";
    public static final String EXTRA_ENTRAR_NA_FILA = "dev.privinia.fusioncore.ENTRAR_NA_FILA";
    public static final String EXTRA_ABA_CONTA = "dev.privinia.fusioncore.ABA_CONTA";
    /**
     * Age limit for a stored pending queue: 15 * 60 * 1000 = 900000 ms. filaPendente treats an
     * older entry as absent.
     */
    private static final long PENDENTE_VALE_MS = 15 * 60 * 1000;
    /**
     * This preferences file holds only the pending queue, under the keys "id" and "em" (the time
     * it was saved). esquecerFilaPendente clears the whole file.
     */
    private static final String PREFS_FILA = "fila_pelo_app";
    private static final String TAG = "FusionCore";

    /**
     * Obtained from ViewModelProvider in onCreate. It is null before that, which is why
     * continuarAtualizacao checks for null.
     */
    private AtualizacaoNaTela atualizacao;
    /**
     * Id of the checked navigation button. It decides which panel is visible and which lists
     * refresh rebuilds, and it is saved under "aba" across recreation.
     */
    private int aba = R.id.nav_inicio;
    private String versaoDoJogo;
    /**
     * Replaced by ModsManager.catalog on each refresh. It starts as an empty list, so the loops
     * that read it before the first refresh simply see no mods.
     */
    private List<ModsManager.Mod> catalogo = Collections.emptyList();
    /**
     * True once populateMods has built the Mods list for the current catalogo. filtrarMods does
     * nothing while it is false. refresh, or a toggle in the Início list, clears it so the list is
     * rebuilt the next time it is needed.
     */
    private boolean modsProntos;
    /** A tela foi aberta para lançar o jogo de imediato. */
    private boolean lancandoAgora;

    /** Tela sobreposta enquanto a chave do BR é conectada pelo site. */
    View telaLigando;
    /**
     * Stops a second FilaBr.entrar call while one is in flight. It is cleared at the start of the
     * callback.
     */
    private boolean entrandoNaFila;
    /**
     * Stops overlapping FilaBr.consultarAoVivo calls from populateLive. It is reset in the
     * callback before any other check.
     */
    private boolean consultandoLive;
    /**
     * Set from the TwitchBr.estado callback, and true only when the server answered and reported a
     * link. The guide uses it to mark a step as done, and the key menu uses it to offer the unlink
     * item.
     */
    private boolean twitchLigada;
    /**
     * Name reported by the last TwitchBr.estado answer. It fills the unlink confirmation text.
     */
    private String twitchNome = "";

    /** A folha do mod que se abriu por último. */
    Dialog ultimaFolha;

    /** Estado da atualização do app, mantido num ViewModel para sobreviver à recriação da Activity. */
    public static final class AtualizacaoNaTela extends AndroidViewModel {
        /**
         * Current update offer, or null when there is none. refresh replaces it only while nothing
         * is downloading, installing or waiting ready, so a running download keeps the offer it
         * started with.
         */
        AtualizacaoDoApp.Oferta oferta;
        /**
         * Together these form the phases download, then ready, then install. Only one of them is
         * expected to be true at a time, and falhar clears all three together.
         */
        boolean baixando, pronto, instalando;
        /**
         * Download percentage from 0 to 100. It is shown only while baixando is true.
         */
        int progresso;
        /**
         * Downloaded package file that instalar hands to AtualizacaoDoApp.instalar. falhar and the
         * "later" button drop it.
         */
        File apk;
        /** O que o sistema pede para seguir com a instalação; some depois de mostrado. */
        Intent confirmacao;
        /** Recurso da mensagem de erro, ou 0 quando tudo vai bem. */
        int erro;
        /**
         * Set once in onCleared. After that, notifications stop, posted results are ignored and
         * falhar releases the receiver.
         */
        private boolean fechada;
        /**
         * Thread of the current download or install. onCleared interrupts it only during a
         * download.
         */
        private Thread trabalho;
        /**
         * The counter's value carries no meaning. Each increment from avisar makes the Activity's
         * observer redraw the block and call continuarAtualizacao.
         */
        final MutableLiveData<Integer> mudancas = new MutableLiveData<>(0);

        /**
         * Main-thread handler. Worker threads post their results through it because these fields
         * are read by the UI and setValue must run on the main thread.
         */
        private final Handler principal = new Handler(Looper.getMainLooper());
        /**
         * Starts true because the constructor registers the receiver. liberarReceiver flips it so
         * the receiver is unregistered at most once.
         */
        private boolean registrado = true;

        /**
         * Handles the installer session result broadcast. It ignores any other action, and it
         * ignores results that arrive when no install was started from here.
         */
        private final BroadcastReceiver resultado = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent resultadoDoInstalador) {
                if (!"br.com.cricribr.mods.ATUALIZACAO_RESULTADO".equals(resultadoDoInstalador.getAction())
                        || !instalando) return;
                // A missing status reads as STATUS_FAILURE, so it ends in falhar.
                int status = resultadoDoInstalador.getIntExtra(PackageInstaller.EXTRA_STATUS,
                        PackageInstaller.STATUS_FAILURE);
                // The system wants the user to confirm. The Intent it supplies has to be started
                // from a visible Activity.
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    if (fechada) {
                        // Sem tela para confirmar: a sessão é abandonada.
                        try {
                            // Uses the session id from the broadcast, with -1 when the extra is
                            // absent. Any RuntimeException from abandoning is swallowed so the
                            // state is still reset below.
                            context.getPackageManager().getPackageInstaller().abandonSession(
                                    resultadoDoInstalador.getIntExtra(
                                            PackageInstaller.EXTRA_SESSION_ID, -1));
                        } catch (RuntimeException ignorada) {}
                        // Resource 0 means no message. Because fechada is true, falhar also
                        // unregisters the receiver here.
                        falhar(0);
                    } else {
                        // Stored rather than started, because a view model has no Activity. The
                        // observer's call to continuarAtualizacao starts it once the screen is
                        // resumed.
                        confirmacao = resultadoDoInstalador.getParcelableExtra(Intent.EXTRA_INTENT);
                        if (confirmacao == null) falhar(R.string.atualizacao_erro_instalar);
                        else avisar();
                    }
                } else {
                    // Every final status resets the flags and deletes the downloaded files through
                    // falhar, success included. The message comes from
                    // AtualizacaoDoApp.mensagemDoStatus. On success the offer is then dropped, so
                    // mostrarAtualizacao hides the block.
                    falhar(AtualizacaoDoApp.mensagemDoStatus(status));
                    if (status == PackageInstaller.STATUS_SUCCESS) {
                        oferta = null;
                        avisar();
                    }
                }
            }
        };

        /**
         * Registers on the Application context with RECEIVER_NOT_EXPORTED, so the receiver
         * outlives any single Activity and only broadcasts from this app reach it. It stays
         * registered until liberarReceiver runs.
         */
        public AtualizacaoNaTela(Application app) {
            super(app);
            ContextCompat.registerReceiver(app, resultado,
                    new IntentFilter("br.com.cricribr.mods.ATUALIZACAO_RESULTADO"),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        /** Download OU instalação em curso. */
        boolean ocupada() {
            return baixando || instalando;
        }

        /**
         * Each call bumps the counter by one, for example from 3 to 4, which makes the active
         * observer redraw. It does nothing after onCleared.
         */
        private void avisar() {
            if (!fechada) mudancas.setValue(mudancas.getValue() + 1);
        }

        /**
         * Refuses while busy, without an offer or after clearing. It resets error, progress and
         * ready before marking the download. The offer is copied into alvo so the thread keeps
         * downloading the version it started with even if oferta changes.
         */
        void baixar() {
            if (ocupada() || oferta == null || fechada) return;
            erro = 0;
            progresso = 0;
            pronto = false;
            baixando = true;
            avisar();
            AtualizacaoDoApp.Oferta alvo = oferta;
            trabalho = new Thread(() -> {
                try {
                    // A one-element array so the progress lambda can change it. Starting at -1
                    // makes the very first callback, even at 0%, get reported.
                    int[] ultimoMostrado = {-1};
                    File arquivo = AtualizacaoDoApp.baixar(getApplication(), alvo, (lido, total) -> {
                        // Só avisa a tela quando a porcentagem muda.
                        int porcento = (int) (lido * 100 / total);
                        if (porcento == ultimoMostrado[0]) return;
                        ultimoMostrado[0] = porcento;
                        principal.post(() -> {
                            // Drops a late progress post once the model is cleared or falhar has
                            // already stopped the download.
                            if (fechada || !baixando) return;
                            progresso = porcento;
                            avisar();
                        });
                    });
                    // Completion is applied on the main thread. Setting pronto lets the observer's
                    // continuarAtualizacao call instalar when the install permission is present.
                    principal.post(() -> {
                        if (fechada) return;
                        apk = arquivo;
                        baixando = false;
                        pronto = true;
                        avisar();
                    });
                } catch (AtualizacaoDoApp.Falha e) {
                    principal.post(() -> { if (!fechada) falhar(e.mensagem); });
                } catch (RuntimeException e) {
                    principal.post(() -> { if (!fechada) falhar(R.string.atualizacao_erro_rede); });
                }
            }, "cricri-baixar-app");
            trabalho.start();
        }

        /**
         * Needs a ready file and an idle model. It moves from ready to installing before the
         * thread starts so a second call is refused. Success and the confirmation request arrive
         * through the receiver; only an exception thrown here posts falhar.
         */
        void instalar() {
            if (!pronto || apk == null || ocupada() || fechada) return;
            pronto = false;
            instalando = true;
            File arquivo = apk;
            avisar();
            trabalho = new Thread(() -> {
                try {
                    AtualizacaoDoApp.instalar(getApplication(), arquivo);
                } catch (IOException | RuntimeException erro) {
                    principal.post(() -> falhar(R.string.atualizacao_erro_instalar));
                }
            }, "cricri-instalar-app");
            trabalho.start();
        }

        /**
         * Single reset path for every failure and for the final installer status. It clears every
         * phase flag and the pending confirmation and deletes downloaded files. Resource 0 leaves
         * no message. With no screen left it releases the receiver instead of notifying.
         */
        void falhar(int recurso) {
            baixando = pronto = instalando = false;
            confirmacao = null;
            apk = null;
            erro = recurso;
            AtualizacaoDoApp.apagarBaixados(getApplication(), null);
            if (fechada) liberarReceiver();
            else avisar();
        }

        /**
         * The registrado flag makes repeated calls harmless, because unregistering a receiver
         * twice throws.
         */
        private void liberarReceiver() {
            if (registrado) {
                getApplication().unregisterReceiver(resultado);
                registrado = false;
            }
        }

        @Override
        protected void onCleared() {
            // fechada is set first so that callbacks already posted, and the receiver, stop
            // touching the LiveData. The receiver is kept during an install so that the session
            // result still arrives; the falhar call it makes then releases the receiver.
            fechada = true;
            if (baixando && trabalho != null) trabalho.interrupt();
            // Durante a instalação o receiver fica para receber o resultado da sessão.
            if (!instalando) {
                liberarReceiver();
            }
        }
    }

    /**
     * Runs after the Activity is fully resumed, when continuarAtualizacao's RESUMED check passes.
     * A confirmation that arrived while the screen was away is launched then.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        continuarAtualizacao();
    }

    /**
     * Shows the block only with an offer and while the game is not open. The text picks the first
     * that applies: error, download percent, installing or ready, and otherwise the default offer
     * text. The error also switches the colour and turns the button into "try again".
     */
    private void mostrarAtualizacao() {
        View bloco = findViewById(R.id.bloco_atualizacao);
        if (atualizacao.oferta == null || GameRuntime.jogoAberto()) {
            bloco.setVisibility(View.GONE);
            return;
        }
        bloco.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.atualizacao_titulo))
                .setText(getString(R.string.atualizacao_titulo, atualizacao.oferta.versao));
        TextView texto = findViewById(R.id.atualizacao_texto);
        if (atualizacao.erro != 0) {
            texto.setText(atualizacao.erro);
        } else if (atualizacao.baixando) {
            texto.setText(getString(R.string.atualizacao_baixando, atualizacao.progresso));
        } else {
            texto.setText(atualizacao.instalando || atualizacao.pronto
                    ? R.string.atualizacao_instalando : R.string.atualizacao_texto);
        }
        texto.setTextColor(ContextCompat.getColor(this,
                atualizacao.erro != 0 ? R.color.cricri_erro : R.color.mod_padrao));
        LinearProgressIndicator progresso = findViewById(R.id.atualizacao_progresso);
        // A indeterminação só muda com a barra escondida.
        progresso.setVisibility(View.GONE);
        // There is no byte count during install, so the bar is indeterminate while installing and
        // shows the download percent otherwise.
        progresso.setIndeterminate(atualizacao.instalando);
        if (!atualizacao.instalando) progresso.setProgressCompat(atualizacao.progresso, false);
        progresso.setVisibility(atualizacao.ocupada() ? View.VISIBLE : View.GONE);
        MaterialButton atualizar = findViewById(R.id.atualizacao_atualizar);
        atualizar.setText(atualizacao.erro != 0
                ? R.string.atualizacao_tentar_de_novo : R.string.atualizacao_atualizar);
        atualizar.setEnabled(!atualizacao.ocupada());
        findViewById(R.id.atualizacao_depois).setEnabled(!atualizacao.ocupada());
    }

    /**
     * Without permission to install packages it shows a hint and opens the system permission
     * screen, and that screen's result comes back to permissaoDaAtualizacao. If that screen cannot
     * be opened, the error is recorded through falhar so the block shows it.
     */
    private void atualizarApp() {
        if (atualizacao.oferta == null || atualizacao.ocupada() || GameRuntime.jogoAberto()) return;
        if (!AtualizacaoDoApp.podeInstalar(this)) {
            Toast.makeText(this, R.string.atualizacao_permissao, Toast.LENGTH_LONG).show();
            try {
                permissaoDaAtualizacao.launch(AtualizacaoDoApp.telaDaPermissao(this));
            } catch (ActivityNotFoundException | SecurityException erro) {
                atualizacao.falhar(R.string.atualizacao_erro_instalar);
            }
            return;
        }
        atualizacao.baixar();
    }

    /** Volta da tela de permissão para instalar apps. */
    private final ActivityResultLauncher<Intent> permissaoDaAtualizacao =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    resultado -> {
                        // Retries only when the permission is now granted. A refusal changes
                        // nothing, and the block keeps its offer.
                        if (AtualizacaoDoApp.podeInstalar(this)) atualizarApp();
                    });

    /**
     * Does nothing unless the Activity is resumed and the game is closed, because it may start
     * another Activity. A pending confirmation is cleared before it is started so it is shown
     * once. A ready file is installed if the permission still holds; otherwise ready is reset so
     * the button offers the update again, which downloads the file anew.
     */
    private void continuarAtualizacao() {
        if (atualizacao == null || isFinishing() || GameRuntime.jogoAberto()
                || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            return;
        }
        if (atualizacao.confirmacao != null) {
            Intent confirmacao = atualizacao.confirmacao;
            atualizacao.confirmacao = null;
            try {
                startActivity(confirmacao);
            } catch (ActivityNotFoundException | SecurityException erro) {
                atualizacao.falhar(R.string.atualizacao_erro_instalar);
            }
            return;
        }
        if (atualizacao.pronto) {
            if (AtualizacaoDoApp.podeInstalar(this)) atualizacao.instalar();
            else {
                atualizacao.pronto = false;
                mostrarAtualizacao();
            }
        }
    }

    /**
     * Order matters: Utilities.init runs before the layout, the view model and its observer are
     * set up before any button can trigger them, and tab state is restored before the first check
     * and colocarBlocos.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utilities.init(this);
        setContentView(R.layout.activity_selector);
        atualizacao = new ViewModelProvider(this,
                new ViewModelProvider.AndroidViewModelFactory(getApplication()))
                .get(AtualizacaoNaTela.class);
        // LiveData also delivers the current value when the Activity becomes active, so a
        // recreated screen redraws the update block without waiting for a change.
        atualizacao.mudancas.observe(this, resultado -> {
            mostrarAtualizacao();
            continuarAtualizacao();
        });
        findViewById(R.id.atualizacao_atualizar).setOnClickListener(v -> atualizarApp());
        // Postpones this offer through AtualizacaoDoApp.adiar and drops any ready file. refresh
        // then asks disponivel again, which decides whether the block still shows. It is ignored
        // while a download or install is running.
        findViewById(R.id.atualizacao_depois).setOnClickListener(v -> {
            if (atualizacao.oferta == null || atualizacao.ocupada()) return;
            AtualizacaoDoApp.adiar(this, atualizacao.oferta);
            atualizacao.apk = null;
            atualizacao.pronto = false;
            refresh();
        });

        Utilities.applyWindowInsets(findViewById(R.id.selector_root), 0);

        final MaterialButtonToggleGroup navegacao = findViewById(R.id.navegacao);
        // Os rótulos das abas podem quebrar em quantas linhas precisarem.
        for (int i = 0; i < navegacao.getChildCount(); i++) {
            MaterialButton aba = (MaterialButton) navegacao.getChildAt(i);
            aba.setSingleLine(false);
            aba.setMaxLines(Integer.MAX_VALUE);
            aba.setEllipsize(null);
        }

        // The group also reports the previously checked button becoming unchecked. Only the
        // checked event switches panels.
        navegacao.addOnButtonCheckedListener((grupo, id, marcado) -> {
            if (marcado) mudarAba(id);
        });

        final View.OnClickListener abrirNivel = v -> abrirNivel();
        findViewById(R.id.inicio_nivel).setOnClickListener(abrirNivel);
        findViewById(R.id.conta_nivel).setOnClickListener(abrirNivel);
        // Opens the per-game settings screen for the fixed game package named in the extra.
        findViewById(R.id.ajustes_button).setOnClickListener(v -> startActivity(
                new Intent(this, GameSettingsActivity.class)
                        .putExtra("extra_package_name", "com.innersloth.spacemafia")));

        // Runs the filter and then hides the soft keyboard. The input manager may be null, in
        // which case only the filter runs.
        findViewById(R.id.mods_procurar).setOnClickListener(v -> {
            filtrarMods();
            InputMethodManager imm = getSystemService(InputMethodManager.class);
            if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        });
        EditText busca = findViewById(R.id.mods_busca);
        // Filters on every text change. filtrarMods returns at once until the Mods list has been
        // built.
        busca.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int inicio, int apagados, int entrando) { }

            @Override
            public void onTextChanged(CharSequence s, int inicio, int apagados, int entrando) {
                filtrarMods();
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });
        // The keyboard's search action clicks the search button, so it also hides the keyboard.
        // Other editor actions return false so the default handling runs.
        busca.setOnEditorActionListener((v, id, evento) -> {
            if (id != EditorInfo.IME_ACTION_SEARCH) return false;
            findViewById(R.id.mods_procurar).performClick();
            return true;
        });

        // A saved tab wins over the default Início. The EXTRA_ABA_CONTA extra below then overrides
        // both and is removed so recreation keeps the restored tab.
        if (savedInstanceState != null) {
            aba = savedInstanceState.getInt("aba", R.id.nav_inicio);
        }
        if (getIntent().getBooleanExtra(EXTRA_ABA_CONTA, false)) {
            aba = R.id.nav_conta;
            getIntent().removeExtra(EXTRA_ABA_CONTA);
        }
        navegacao.check(aba);

        colocarBlocos();

        // Back goes through three steps in order: close the connecting overlay, return to Início
        // from another tab, and only then leave the screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (telaLigando != null) {
                    cancelarLigando();
                } else if (aba != R.id.nav_inicio) {
                    navegacao.check(R.id.nav_inicio);
                } else {
                    // Deixa o sistema tratar a volta.
                    setEnabled(false);
                    // Disabling this callback first lets the dispatcher pass this back press to
                    // whatever handles it next instead of calling this callback again.
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });

        findViewById(R.id.play_button).setOnClickListener(v -> jogar());
        findViewById(R.id.install_game_button).setOnClickListener(v -> openGameStorePage());
        findViewById(R.id.about_button).setOnClickListener(v -> showAbout());
        findViewById(R.id.about_link).setOnClickListener(v -> showAbout());
        findViewById(R.id.tutorial_link).setOnClickListener(v -> mostrarGuia());
        findViewById(R.id.conta_entrar).setOnClickListener(v -> entrar());
        findViewById(R.id.conta_mais).setOnClickListener(this::menuDaConta);
        findViewById(R.id.atalho_button).setOnClickListener(v -> pedirAtalho());

        // CrashDetector is set up after all views and listeners exist.
        CrashDetector.init(this);

        // True when either request actually started something. onResume then skips its report,
        // guide and shortcut prompts once.
        lancandoAgora = jogarSePedido(getIntent());
        if (filaSePedida(getIntent())) lancandoAgora = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the latest intent. Unlike onCreate, this path does
        // not set lancandoAgora.
        setIntent(intent);
        jogarSePedido(intent);
        filaSePedida(intent);
        if (intent.getBooleanExtra(EXTRA_ABA_CONTA, false)) {
            ((MaterialButtonToggleGroup) findViewById(R.id.navegacao)).check(R.id.nav_conta);
            intent.removeExtra(EXTRA_ABA_CONTA);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored before super so it lands in the same bundle that onCreate reads under "aba".
        outState.putInt("aba", aba);
        super.onSaveInstanceState(outState);
    }

    private void abrirNivel() {
        startActivity(new Intent(this, NivelContaActivity.class));
    }

    /**
     * Shows exactly one of the three panels and moves the shared blocks. The Mods list is built
     * lazily, only when that tab opens and modsProntos is false. The Conta key section and the
     * Início mod list are refilled on every switch.
     */
    private void mudarAba(int id) {
        aba = id;
        findViewById(R.id.painel_inicio).setVisibility(
                id == R.id.nav_inicio ? View.VISIBLE : View.GONE);
        findViewById(R.id.painel_mods).setVisibility(
                id == R.id.nav_mods ? View.VISIBLE : View.GONE);
        findViewById(R.id.secao_conta).setVisibility(
                id == R.id.nav_conta ? View.VISIBLE : View.GONE);
        colocarBlocos();
        if (id == R.id.nav_mods && !modsProntos) populateMods(versaoDoJogo);
        if (id == R.id.nav_conta) populateChaveBr();
        if (id == R.id.nav_inicio) populateModsDoInicio();
        // A nova aba começa do topo.
        ((ScrollView) findViewById(R.id.scroll)).scrollTo(0, 0);
    }

    /** Os blocos de conta e Twitch ficam na aba Conta ou no Início, conforme a aba atual. */
    private void colocarBlocos() {
        // The account and link blocks exist once in the layout and are moved between placeholders,
        // so their state and listeners carry over whichever tab shows them.
        boolean naConta = aba == R.id.nav_conta;
        mover(findViewById(R.id.bloco_conta),
                findViewById(naConta ? R.id.conta_lugar_conta : R.id.inicio_lugar_conta));
        mover(findViewById(R.id.bloco_twitch),
                findViewById(naConta ? R.id.conta_lugar_twitch : R.id.inicio_lugar_twitch));
        botaoConectarDoInicio();
    }

    /**
     * Expects the view to already have a ViewGroup parent. It returns early when the view is
     * already in place, so repeated calls do not re-add it.
     */
    private static void mover(View vista, ViewGroup destino) {
        if (vista.getParent() == destino) return;
        ((ViewGroup) vista.getParent()).removeView(vista);
        destino.addView(vista);
    }

    /** O extra sai do intent de qualquer jeito, para não ser tratado de novo. */
    private boolean jogarSePedido(Intent intent) {
        // The extra is consumed before the checks below. It returns true only when the game is
        // installed and either a queue join or a launch has started. A stored pending queue is
        // tried first when a key exists, and the game then launches only after the join succeeds.
        if (intent == null || !intent.getBooleanExtra(EXTRA_JOGAR_AGORA, false)) return false;
        intent.removeExtra(EXTRA_JOGAR_AGORA);
        if (findGame() == null) return false;
        String pendente = filaPendente();
        // Com uma fila pendente, entra nela antes de abrir o jogo.
        if (pendente != null && ChaveBr.temChave(this)) {
            entrarNaFila(pendente, false);
        } else {
            maybeLaunchBootstrap("com.innersloth.spacemafia");
        }
        return true;
    }

    private boolean filaSePedida(Intent intent) {
        // Reads the live id to join. The live notice is closed even when the game is missing,
        // though the method then returns false.
        String id = intent == null ? null : intent.getStringExtra(EXTRA_ENTRAR_NA_FILA);
        if (id == null) return false;
        intent.removeExtra(EXTRA_ENTRAR_NA_FILA);
        AvisoDeLive.fechar(this);
        if (findGame() == null) return false;
        entrarNaFila(id, false);
        return true;
    }

    private void populateLive() {
        // Hides the live block without the game or a key. An in-flight query makes a new call
        // return at once. Otherwise it shows a searching state and asks FilaBr for the current
        // live; the callback either fills the card or explains why there is none.
        View bloco = findViewById(R.id.bloco_live);
        TextView estado = findViewById(R.id.live_estado);
        View tentar = findViewById(R.id.live_tentar);
        PackageInfo jogo = findGame();
        if (jogo == null || !ChaveBr.temChave(this)) {
            bloco.setVisibility(View.GONE);
            tentar.setVisibility(View.GONE);
            estado.setText(R.string.live_fila_aqui);
            estado.setVisibility(jogo == null ? View.GONE : View.VISIBLE);
            return;
        }
        if (consultandoLive) return;
        consultandoLive = true;
        estado.setText(R.string.live_buscando);
        estado.setVisibility(View.VISIBLE);
        tentar.setVisibility(View.GONE);
        // The retry link re-enters this method, and the consultandoLive guard keeps it from
        // overlapping a running query.
        tentar.setOnClickListener(v -> populateLive());
        FilaBr.consultarAoVivo(this, consulta -> {
            consultandoLive = false;
            // The activity may be gone or the key deleted while the request ran, so both are
            // checked before touching views.
            if (isDestroyed() || isFinishing()) return;
            if (!ChaveBr.temChave(this)) {
                bloco.setVisibility(View.GONE);
                estado.setText(R.string.live_fila_aqui);
                return;
            }
            FilaBr.Live live = consulta.live;
            if (live == null) {
                bloco.setVisibility(View.GONE);
                // The status picks the text. For example, 200 without a live means no queue is
                // open, 401 or 403 means refused, 429 means wait, 404 means unavailable, and any
                // other value means no connection.
                estado.setText(consulta.status == HttpURLConnection.HTTP_OK ? R.string.live_sem_fila
                        : consulta.status == HttpURLConnection.HTTP_UNAUTHORIZED
                                || consulta.status == HttpURLConnection.HTTP_FORBIDDEN
                        ? R.string.nivel_recusado
                        : consulta.status == 429 ? R.string.nivel_aguarde
                        : consulta.status == HttpURLConnection.HTTP_NOT_FOUND ? R.string.nivel_indisponivel
                        : R.string.live_sem_conexao);
                tentar.setVisibility(View.VISIBLE);
                return;
            }
            estado.setVisibility(View.GONE);
            bloco.setVisibility(View.VISIBLE);
            // An empty nick falls back to a fixed label in both titles.
            String nick = live.nick.isEmpty() ? "Streamer" : live.nick;
            ((TextView) findViewById(R.id.live_selo))
                    .setText(live.aoVivo ? R.string.live_ao_vivo : R.string.live_selo_fila_aberta);
            ((TextView) findViewById(R.id.live_titulo)).setText(
                    live.aoVivo ? getString(R.string.live_titulo, nick)
                            : getString(R.string.live_titulo_fila_aberta, nick));
            ((TextView) findViewById(R.id.live_na_fila)).setText(live.euNaFila
                    ? getString(R.string.live_voce_na_fila)
                    : live.naFila > 0
                    ? getString(R.string.live_na_fila, live.naFila)
                    : getString(R.string.live_fila_vazia));
            MaterialButton entrar = findViewById(R.id.live_entrar);
            entrar.setText(live.euNaFila ? R.string.live_abrir_jogo : R.string.live_entrar);
            // Someone already in the queue is sent to the launch flow, and anyone else joins the
            // queue.
            entrar.setOnClickListener(v -> {
                if (live.euNaFila) jogar();
                else entrarNaFila(live.id, false);
            });
            View assistir = findViewById(R.id.live_assistir);
            // The watch button appears only when the live has a URL.
            assistir.setVisibility(live.url == null ? View.GONE : View.VISIBLE);
            assistir.setOnClickListener(v -> abrirNoNavegador(live.url));
        });
    }

    /**
     * Entra na fila da live pelo app. Silenciosa: retomada automática, sem avisos nem telas novas.
     */
    private void entrarNaFila(String live, boolean silenciosa) {
        // The id is stored as pending before any check, so a missing key or login can be fixed and
        // the join then resumed within fifteen minutes by retomarFilaPendente. A silent call never
        // shows toasts or opens screens; it just stops when something is missing.
        if (entrandoNaFila || live == null || live.isEmpty()) return;
        guardarFilaPendente(live);
        if (!ChaveBr.temChave(this)) {
            if (!silenciosa) {
                Toast.makeText(this, R.string.live_precisa_chave, Toast.LENGTH_LONG).show();
                conectarBr();
            }
            return;
        }
        Conta.Login login = Conta.carregar(this);
        // A remembered name without a valid login blocks the join. A visible call opens the login
        // page and flags a launch after login, and the flag is undone when the page cannot be
        // opened.
        if (Conta.nomeLembrado(this) != null && (login == null || !login.valido())) {
            if (!silenciosa) {
                Toast.makeText(this, R.string.live_login_venceu, Toast.LENGTH_LONG).show();
                EntradaRapidaActivity.marcarJogarDepoisDoLogin(this, true);
                if (!abrirLoginDoGoogle()) {
                    EntradaRapidaActivity.marcarJogarDepoisDoLogin(this, false);
                }
            }
            return;
        }
        // The join button stays disabled until the callback runs, and the callback re-enables it
        // even if the activity is finishing.
        entrandoNaFila = true;
        View entrar = findViewById(R.id.live_entrar);
        entrar.setEnabled(false);
        if (!silenciosa) Toast.makeText(this, R.string.live_entrando, Toast.LENGTH_SHORT).show();
        FilaBr.entrar(this, live, resultado -> {
            entrandoNaFila = false;
            entrar.setEnabled(true);
            if (isDestroyed() || isFinishing()) return;
            // Success forgets the pending id, refreshes the live card and goes through the usual
            // launch flow.
            if (resultado.ok) {
                esquecerFilaPendente();
                Toast.makeText(this, R.string.live_entrou, Toast.LENGTH_SHORT).show();
                populateLive();
                maybeLaunchBootstrap("com.innersloth.spacemafia");
                return;
            }
            // Failures are handled in order: no key leads to connecting one, the reason
            // "sem-twitch" leads to linking, a silent failure without a reason keeps the pending
            // id, and anything else forgets it and shows the server's problem text or a generic
            // one.
            if (resultado.semChave) {
                if (!silenciosa) {
                    Toast.makeText(this, R.string.live_precisa_chave, Toast.LENGTH_LONG).show();
                    conectarBr();
                }
            } else if ("sem-twitch".equals(resultado.motivo)) {
                if (!silenciosa) {
                    Toast.makeText(this, R.string.live_precisa_twitch, Toast.LENGTH_LONG).show();
                    ligarTwitch();
                }
            } else if (resultado.motivo.isEmpty() && silenciosa) {
                // Falha sem motivo numa retomada silenciosa: a fila pendente fica guardada.
            } else {
                esquecerFilaPendente();
                Toast.makeText(this,
                        resultado.problema.isEmpty() ? getString(R.string.live_erro)
                                : resultado.problema,
                        Toast.LENGTH_LONG).show();
                populateLive();
            }
        });
    }

    private void retomarFilaPendente() {
        String pendente = filaPendente();
        // Silent, so an automatic resume on each onResume or after connecting a key never shows a
        // toast or opens a screen.
        if (pendente != null) entrarNaFila(pendente, true);
    }

    private String filaPendente() {
        // Entries past the limit read as absent but are not deleted. For example, an entry saved
        // 16 minutes ago is 960000 ms old, more than 900000, so null. A missing "em" defaults to
        // 0, which makes the entry count as expired.
        SharedPreferences prefs = getSharedPreferences(PREFS_FILA, MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) return null;
        if (System.currentTimeMillis() - prefs.getLong("em", 0) > PENDENTE_VALE_MS) return null;
        return id;
    }

    private void guardarFilaPendente(String live) {
        // Overwrites any previous id and refreshes the timestamp, so only one pending queue exists
        // at a time and the fifteen minutes restart with each attempt.
        getSharedPreferences(PREFS_FILA, MODE_PRIVATE).edit()
                .putString("id", live)
                .putLong("em", System.currentTimeMillis())
                .apply();
    }

    private void esquecerFilaPendente() {
        // clear() removes both keys, because this file holds nothing else.
        getSharedPreferences(PREFS_FILA, MODE_PRIVATE).edit().clear().apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The notification permission is asked at most once, only on API 33 and later, only with a
        // key, and only while it is not granted. The "pediu" flag is written before the request,
        // so a denial is never asked again.
        AvisoDeLive.agendar(this);
        // Pede a permissão de notificação uma única vez.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ChaveBr.temChave(this)
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED
                && !getSharedPreferences("aviso_de_live", MODE_PRIVATE).getBoolean("pediu", false)) {
            getSharedPreferences("aviso_de_live", MODE_PRIVATE).edit()
                    .putBoolean("pediu", true).apply();
            requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 7201);
        }
        // Order: redraw, resume a pending queue silently, then check the remote catalog, which
        // redraws again when it finishes.
        refresh();
        retomarFilaPendente();
        ModsRemotos.verificar(this, false, () -> {
            if (!isFinishing()) refresh();
        });
        // At most one prompt per resume, by priority: a new error report, then the guide if
        // unseen, then the shortcut offer. All are skipped when the screen opened to launch at
        // once. Each is delayed and re-checks that the screen is still resumed, since the user may
        // have left by then.
        File relatorio = lancandoAgora ? null : RelatorioDeErro.novo(this);
        if (relatorio != null) {
            View raiz = findViewById(R.id.selector_root);
            raiz.postDelayed(() -> {
                if (!isFinishing()
                        && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    oferecerRelatorio(relatorio);
                }
            }, 450);
        } else if (!lancandoAgora && !Guia.jaVisto(this)) {
            View raiz = findViewById(R.id.selector_root);
            raiz.postDelayed(() -> {
                if (!isFinishing()
                        && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    mostrarGuia();
                }
            }, 450);
        } else if (!lancandoAgora && !Atalho.jaOferecido(this) && findGame() != null
                && Atalho.suportado(this)) {
            View raiz = findViewById(R.id.selector_root);
            raiz.postDelayed(() -> {
                if (!isFinishing()
                        && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    oferecerAtalho();
                }
            }, 600);
        }
        // Cleared so only the resume right after a launch request skips the prompts.
        lancandoAgora = false;
    }

    private void oferecerRelatorio(File relatorio) {
        // Marked as seen before the dialog appears, so a report is offered once even if the dialog
        // is dismissed.
        RelatorioDeErro.marcarVisto(this, relatorio);
        String texto = RelatorioDeErro.montar(this, relatorio);
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.relatorio_titulo)
                .setMessage(R.string.relatorio_texto)
                .setPositiveButton(R.string.relatorio_mandar, (dialog, botao) -> {
                    // Plain-text share intent carrying the report, wrapped in a chooser so any app
                    // that accepts it can be picked.
                    Intent email = new Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.relatorio_assunto))
                            .putExtra(Intent.EXTRA_TEXT, texto);
                    try {
                        startActivity(Intent.createChooser(email, getString(R.string.relatorio_mandar)));
                    } catch (Exception nenhumAplicativo) {
                        // Sem app para enviar: o relatório vai para a área de transferência.
                        copiarRelatorio(texto);
                    }
                })
                .setNegativeButton(R.string.relatorio_agora_nao, null)
                .show();
    }

    private void copiarRelatorio(String texto) {
        ClipboardManager clip = getSystemService(ClipboardManager.class);
        // The clipboard service may be null. The toast is shown either way.
        if (clip != null) clip.setPrimaryClip(ClipData.newPlainText(getString(R.string.relatorio_assunto), texto));
        Toast.makeText(this, R.string.relatorio_copiado, Toast.LENGTH_SHORT).show();
    }

    private void mostrarGuia() {
        // The guide needs the game installed and points at blocks of the Início panel, so it
        // switches to that tab first. A step is marked done when the login is valid or the link is
        // known. The queue step is never marked done.
        if (findGame() == null) return;
        if (aba != R.id.nav_inicio) ((MaterialButtonToggleGroup) findViewById(R.id.navegacao)).check(R.id.nav_inicio);
        Conta.Login login = Conta.carregar(this);
        Guia.mostrar(this, Arrays.asList(
                new Guia.Passo(findViewById(R.id.bloco_conta),
                        R.string.guia_google_titulo, R.string.guia_google_texto)
                        .feito(login != null && login.valido()),
                new Guia.Passo(findViewById(R.id.bloco_twitch),
                        R.string.guia_twitch_titulo, R.string.guia_twitch_texto)
                        .feito(twitchLigada),
                new Guia.Passo(findViewById(R.id.bloco_fila),
                        R.string.guia_fila_titulo, R.string.guia_fila_texto)));
    }

    private void refresh() {
        // The offer is recomputed only when idle and not waiting with a ready file. For example,
        // an error shown for version code 42 stays when the offer is again 42, and is cleared when
        // the offer becomes 43 or disappears.
        if (!atualizacao.ocupada() && !atualizacao.pronto) {
            AtualizacaoDoApp.Oferta nova =
                    AtualizacaoDoApp.disponivel(this, BuildConfig.VERSION_CODE);
            // O erro antigo só continua valendo para a mesma versão oferecida.
            if (nova == null || atualizacao.oferta == null
                    || nova.versionCode != atualizacao.oferta.versionCode) atualizacao.erro = 0;
            atualizacao.oferta = nova;
        }
        mostrarAtualizacao();
        PackageInfo game = findGame();
        // versaoDoJogo is null when the game is missing. Mod rows then show no compatibility
        // warning.
        versaoDoJogo = game != null ? game.versionName : null;
        catalogo = ModsManager.catalog(this);

        ImageView icon = findViewById(R.id.game_icon);
        TextView status = findViewById(R.id.game_status);
        if (game != null) {
            icon.setImageDrawable(getPackageManager().getApplicationIcon(game.applicationInfo));
            // The status turns to the warning colour as soon as any visible enabled mod does not
            // list this game version.
            boolean conferido = modsConferidos(versaoDoJogo);
            status.setText(conferido ? R.string.jogo_pronto : R.string.jogo_nao_conferido);
            status.setTextColor(ContextCompat.getColor(this,
                    conferido ? R.color.cricri_ok : R.color.cricri_warning));
            Log.i(TAG, "Among Us installed: " + versaoDoJogo);
        } else {
            icon.setImageResource(R.drawable.ic_jogo_ausente);
            status.setText(R.string.game_not_installed);
            status.setTextColor(ContextCompat.getColor(this, R.color.cricri_erro));
        }

        findViewById(R.id.play_button).setVisibility(
                game != null ? View.VISIBLE : View.GONE);
        // The shortcut button needs the game, device support, and no shortcut already pinned.
        findViewById(R.id.atalho_button).setVisibility(game != null
                && Atalho.suportado(this) && !atalhoNaTelaInicial()
                ? View.VISIBLE : View.GONE);
        findViewById(R.id.install_game_button).setVisibility(
                game != null ? View.GONE : View.VISIBLE);
        findViewById(R.id.secao_conta).setVisibility(
                aba == R.id.nav_conta ? View.VISIBLE : View.GONE);
        findViewById(R.id.tutorial_link).setVisibility(game != null ? View.VISIBLE : View.GONE);
        findViewById(R.id.inicio_essencial).setVisibility(game != null ? View.VISIBLE : View.GONE);

        // The Conta and live parts always refresh. The key section is skipped on the Mods tab, and
        // only the current tab's mod list is rebuilt; clearing modsProntos makes the Mods list
        // rebuild when that tab is next opened.
        populateConta();
        if (aba != R.id.nav_mods) populateChaveBr();
        populateLive();
        modsProntos = false;
        if (aba == R.id.nav_mods) populateMods(versaoDoJogo);
        if (aba == R.id.nav_inicio) populateModsDoInicio();
        atualizarResumo(game != null);
    }

    /** Se o atalho do jogo já está fixado na tela inicial. */
    private boolean atalhoNaTelaInicial() {
        // Looks for a pinned shortcut with the fixed id. Any failure to read the shortcuts is
        // logged by class name only and counts as not pinned, so the button stays available.
        try {
            for (ShortcutInfoCompat atalho : ShortcutManagerCompat.getShortcuts(this,
                    ShortcutManagerCompat.FLAG_MATCH_PINNED)) {
                if ("among_us_mods".equals(atalho.getId())) return true;
            }
        } catch (Exception erro) {
            Log.w(TAG, "nao li os atalhos da tela inicial: " + erro.getClass().getSimpleName());
        }
        return false;
    }

    /** Se todos os mods ligados e visíveis foram conferidos para esta versão do jogo. */
    private boolean modsConferidos(String versaoJogo) {
        // Hidden and disabled mods are skipped. An empty catalog, or one with nothing enabled,
        // counts as checked.
        for (ModsManager.Mod mod : catalogo) {
            if (mod.hidden || !ModsManager.isEnabled(this, mod)) continue;
            if (!mod.supportsGame(versaoJogo)) return false;
        }
        return true;
    }

    /** Resumo da conta e dos mods ligados acima do botão de jogar. */
    private void atualizarResumo(boolean temJogo) {
        // Without the game only the missing-game text is shown. Otherwise it combines account and
        // mod count. For example, 0 active gives the no-mods text, 1 the singular text, and 3
        // fills the plural format with 3. Hidden mods are not counted.
        TextView resumo = findViewById(R.id.jogar_resumo);
        if (!temJogo) { resumo.setText(R.string.resumo_sem_jogo); return; }

        Conta.Login login = Conta.carregar(this);
        String conta = (login != null && login.valido())
                ? getString(R.string.resumo_conta_format,
                login.nome.isEmpty() ? getString(R.string.conta_sem_nome) : login.nome)
                : getString(R.string.resumo_convidado);
        int ativos = 0;
        for (ModsManager.Mod mod : catalogo) {
            if (!mod.hidden && ModsManager.isEnabled(this, mod)) ativos++;
        }
        String mods = ativos == 0
                ? getString(R.string.resumo_sem_mods)
                : ativos == 1
                ? getString(R.string.resumo_um_mod)
                : getString(R.string.resumo_mods_format, ativos);
        resumo.setText(getString(R.string.resumo_format, conta, mods));
    }

    private void populateConta() {
        // The refusal record is read only when there is no stored login.
        Conta.Login login = Conta.carregar(this);
        TextView avatar = findViewById(R.id.conta_avatar);
        TextView nome = findViewById(R.id.conta_nome);
        TextView status = findViewById(R.id.conta_status);
        MaterialButton entrar = findViewById(R.id.conta_entrar);
        String[] recusa = login == null ? Conta.recusado(this) : null;
        String lembrado = Conta.nomeLembrado(this);

        String nomeExibido = null;
        int corStatus = R.color.cricri_warning;
        entrar.setVisibility(View.VISIBLE);
        // Four states, checked in order: valid login, refused, expired login or only a remembered
        // name, and guest. The sign-in button is hidden only in the first. corStatus 0 means the
        // theme's secondary colour is used; the refused and expired states keep the warning
        // colour.
        if (login != null && login.valido()) {
            nomeExibido = login.nome.isEmpty() ? getString(R.string.conta_sem_nome) : login.nome;
            // Shows the login's expiry as a short local time.
            DateFormat formato = DateFormat.getTimeInstance(DateFormat.SHORT);
            status.setText(getString(R.string.conta_valido_format,
                    formato.format(new Date(login.expiraEmMs))));
            corStatus = 0;
            entrar.setVisibility(View.GONE);
        } else if (recusa != null) {
            nomeExibido = recusa[0].isEmpty() ? getString(R.string.conta_sem_nome) : recusa[0];
            status.setText(R.string.conta_recusado_curto);
            entrar.setText(R.string.conta_entrar_de_novo);
        } else if (login != null || lembrado != null) {
            // Login vencido ou só o nome lembrado.
            nomeExibido = login != null ? login.nome : lembrado;
            nomeExibido = nomeExibido.isEmpty() ? getString(R.string.conta_sem_nome) : nomeExibido;
            status.setText(R.string.conta_vencido_curto);
            entrar.setText(R.string.conta_entrar_de_novo);
        } else {
            status.setText(R.string.conta_convidado_status);
            entrar.setText(R.string.conta_entrar_curto);
            corStatus = 0;
        }
        nome.setText(nomeExibido != null ? nomeExibido : getString(R.string.conta_convidado_nome));
        // The avatar is the first character in upper case, or "?" when there is no name.
        avatar.setText(nomeExibido == null || nomeExibido.isEmpty()
                ? "?" : nomeExibido.substring(0, 1).toUpperCase());
        status.setTextColor(corStatus != 0 ? ContextCompat.getColor(this, corStatus) : corSecundaria());
    }

    private int corSecundaria() {
        // The attribute may resolve to a colour resource or to a raw colour. A resourceId of 0
        // means the raw value in data is used.
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.textColorSecondary, tv, true);
        return tv.resourceId != 0 ? ContextCompat.getColor(this, tv.resourceId) : tv.data;
    }

    private void entrar() {
        // With a remembered name the explanation dialog is skipped and the login page opens
        // directly after a reminder toast.
        if (Conta.nomeLembrado(this) != null) {
            Toast.makeText(this, R.string.login_lembrete, Toast.LENGTH_LONG).show();
            abrirLoginDoGoogle();
            return;
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.login_como_title)
                .setView(R.layout.dialog_login_como)
                .setPositiveButton(R.string.login_abrir, (dialog, which) -> abrirLoginDoGoogle())
                .setNegativeButton(R.string.login_cancelar, null)
                .show();
    }

    private void menuDaConta(View botao) {
        // Item ids 1 to 4 are matched in the listener. Renew appears first, and only with a valid
        // login; sign-out appears only when a login, refusal or remembered name is stored.
        PopupMenu menu = new PopupMenu(this, botao);
        Conta.Login login = Conta.carregar(this);
        boolean temAlguem = login != null || Conta.recusado(this) != null
                || Conta.nomeLembrado(this) != null;
        if (login != null && login.valido()) {
            menu.getMenu().add(0, 4, 0, R.string.conta_renovar);
        }
        menu.getMenu().add(0, 1, 1, R.string.conta_menu_como);
        menu.getMenu().add(0, 2, 2, R.string.conta_menu_colar);
        if (temAlguem) menu.getMenu().add(0, 3, 3, R.string.conta_menu_sair);
        menu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 4) {
                entrar();
                return true;
            }
            if (item.getItemId() == 1) {
                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.login_como_title)
                        .setView(R.layout.dialog_login_como)
                        .setPositiveButton(R.string.conta_fechar, null)
                        .show();
            } else if (item.getItemId() == 2) {
                colarEndereco();
            } else if (item.getItemId() == 3) {
                Conta.sair(this);
                Toast.makeText(this, R.string.conta_sair_feito, Toast.LENGTH_SHORT).show();
                refresh();
            } else {
                return false;
            }
            return true;
        });
        menu.show();
    }

    private boolean abrirLoginDoGoogle() {
        // Returns whether the login page could be opened. Callers use false to undo the
        // play-after-login flag.
        if (Conta.abrirLogin(this)) return true;
        Toast.makeText(this, R.string.conta_sem_navegador, Toast.LENGTH_LONG).show();
        return false;
    }

    private void populateChaveBr() {
        // Listeners are set again on every call, which is harmless. With a key only the menu is
        // shown. Without one the connect button reads "open again" while ConectarBr has a link in
        // progress. It ends by refreshing the link part and binding the guide link.
        boolean tem = ChaveBr.temChave(this);
        ((TextView) findViewById(R.id.chave_br_status))
                .setText(tem ? R.string.chave_br_ligada : R.string.chave_br_sem);
        MaterialButton botao = findViewById(R.id.chave_br_botao);
        String emAndamento = tem ? null : ConectarBr.linkEmAndamento();
        botao.setVisibility(tem ? View.GONE : View.VISIBLE);
        botao.setText(emAndamento != null ? R.string.chave_br_abrir_de_novo
                : R.string.chave_br_conectar);
        View mais = findViewById(R.id.chave_br_mais);
        mais.setVisibility(tem ? View.VISIBLE : View.GONE);
        mais.setOnClickListener(this::menuDaChaveBr);

        TextView colar = findViewById(R.id.chave_br_colar_link);
        colar.setVisibility(tem ? View.GONE : View.VISIBLE);
        colar.setOnClickListener(v -> outrasFormasChaveBr());
        botao.setOnClickListener(v -> { conectarOuAbrirSite(); });

        populateTwitchBr(tem);
        findViewById(R.id.live_guia_link).setOnClickListener(v -> mostrarGuiaDaLive());
    }

    /** Reabre o link em andamento, se houver; senão começa a conexão pelo site. */
    private void conectarOuAbrirSite() {
        // Reopens a link that is already in progress instead of starting a new connection. With a
        // key already saved it only refreshes the section.
        String emAndamento = ConectarBr.linkEmAndamento();
        if (emAndamento != null && !ChaveBr.temChave(this)) abrirNoNavegador(emAndamento);
        else if (!ChaveBr.temChave(this)) conectarBr();
        populateChaveBr();
    }

    /** O botão de conectar do bloco da Twitch só aparece fora da aba Conta e sem chave. */
    private void botaoConectarDoInicio() {
        MaterialButton conectar = findViewById(R.id.twitch_br_conectar);
        // Also relabels the button to "open again" while a connection link is in progress, the
        // same way populateChaveBr does.
        boolean mostrar = !ChaveBr.temChave(this) && aba != R.id.nav_conta;
        conectar.setVisibility(mostrar ? View.VISIBLE : View.GONE);
        conectar.setText(ConectarBr.linkEmAndamento() != null
                ? R.string.chave_br_abrir_de_novo : R.string.twitch_conectar_br);
        conectar.setOnClickListener(v -> conectarOuAbrirSite());
    }

    private void mostrarGuiaDaLive() {
        // The positive button turns on every listed mod through ativarTodosOsMods.
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.live_guia_titulo)
                .setMessage(R.string.live_guia_texto)
                .setNegativeButton(R.string.conta_fechar, null)
                .setPositiveButton(R.string.live_guia_ativar, (dialog, which) -> ativarTodosOsMods())
                .show();
    }

    /**
     * Liga todos os mods listados do catálogo local e avisa quais do catálogo remoto
     * ainda não estão instalados.
     */
    private void ativarTodosOsMods() {
        // Counts every listed, visible local mod, including ones that were already on, and enables
        // the rest. Every local id, hidden ones included, goes into conhecidos so remote entries
        // with the same id are not reported missing.
        Set<String> conhecidos = new HashSet<>();
        int ligados = 0;
        for (ModsManager.Mod mod : ModsManager.catalog(this)) {
            conhecidos.add(mod.id);
            if (mod.hidden || !mod.listed) continue;
            if (!ModsManager.isEnabled(this, mod)) ModsManager.setEnabled(this, mod, true);
            ligados++;
        }
        List<String> faltam = new ArrayList<>();
        ModsRemotos.Catalogo remoto = ModsRemotos.atual(this);
        if (remoto != null) {
            // A remote entry counts as missing when it is not retired, has an id, is unknown
            // locally and is listed. "listed" defaults to the opposite of "hidden", so an entry
            // with hidden true and no listed field is skipped. Its name falls back to the id.
            for (JSONObject item : remoto.mods) {
                String id = item.optString("id", "");
                if (item.optBoolean("retirado", false) || id.isEmpty() || conhecidos.contains(id)) continue;
                if (item.optBoolean("listed", !item.optBoolean("hidden", false))) {
                    faltam.add(item.optString("name", id));
                }
            }
        }
        refresh();

        String cabeca = getString(R.string.live_guia_titulo);
        String texto = faltam.isEmpty()
                ? getString(R.string.live_guia_todos_ligados, ligados)
                : getString(R.string.live_guia_faltam, ligados, TextUtils.join(", ", faltam));
        new MaterialAlertDialogBuilder(this)
                .setTitle(cabeca)
                .setMessage(texto)
                .setPositiveButton(R.string.conta_fechar, null)
                .show();

        // Força uma nova consulta do catálogo remoto para trazer os que faltam.
        if (!faltam.isEmpty()) ModsRemotos.verificar(this, true, () -> {
            if (!isFinishing()) refresh();
        });
    }

    private void populateTwitchBr(boolean temChave) {
        // Without a key it resets the link state and hides the link button. With one it shows
        // "checking" only while no link is known, so a linked status does not flicker back on each
        // refresh. The callback ignores answers that arrive after the key was removed.
        TextView status = findViewById(R.id.twitch_br_status);
        MaterialButton ligar = findViewById(R.id.twitch_br_ligar);
        View bloco = findViewById(R.id.bloco_twitch);
        status.setVisibility(View.VISIBLE);
        status.setTextColor(corSecundaria());
        botaoConectarDoInicio();
        if (!temChave) {
            twitchLigada = false;
            bloco.setAlpha(1.0f);
            status.setText(R.string.twitch_precisa_br);
            ligar.setVisibility(View.GONE);
            return;
        }
        bloco.setAlpha(1.0f);
        if (!twitchLigada) status.setText(R.string.twitch_conferindo);
        ligar.setOnClickListener(v -> ligarTwitch());
        TwitchBr.estado(this, estado -> {
            if (isDestroyed() || !ChaveBr.temChave(this)) return;
            // Treated as linked only when the server's answer is known and says so.
            twitchLigada = estado.conhecido && estado.ligada;
            twitchNome = estado.nome;

            if (!estado.conhecido) {
                status.setText(R.string.twitch_sem_servidor);
            } else if (estado.ligada) {
                status.setText(getString(R.string.twitch_ligada_na_br,
                        estado.nome.isEmpty() ? "sim" : estado.nome));
                status.setTextColor(ContextCompat.getColor(this, R.color.cricri_ok));
            } else {
                status.setText(R.string.twitch_nao_ligada);
            }
            ligar.setVisibility(estado.conhecido && !estado.ligada ? View.VISIBLE : View.GONE);
        });
    }

    private void ligarTwitch() {
        // Disabled while the request runs. The server either returns a URL to open in the browser
        // or a problem text, and an empty or missing problem falls back to a generic error.
        View ligar = findViewById(R.id.twitch_br_ligar);
        ligar.setEnabled(false);
        TwitchBr.ligar(this, resultado -> {
            ligar.setEnabled(true);
            if (isDestroyed()) return;
            if (resultado.url != null) {
                Toast.makeText(this, R.string.twitch_br_abrindo, Toast.LENGTH_LONG).show();
                abrirNoNavegador(resultado.url);
                return;
            }
            Toast.makeText(this,
                    resultado.problema == null || resultado.problema.isEmpty()
                            ? getString(R.string.twitch_br_erro) : resultado.problema,
                    Toast.LENGTH_LONG).show();
        });
    }

    private void confirmarDesligarTwitch() {
        // After unlinking, populateChaveBr asks the server for the state again, which updates
        // twitchLigada and the menu.
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.twitch_br_desligar_titulo)
                .setMessage(getString(R.string.twitch_br_desligar_texto, twitchNome))
                .setNegativeButton(R.string.conta_fechar, null)
                .setPositiveButton(R.string.twitch_br_desligar_sim, (dialog, which) ->
                        TwitchBr.desligar(this, deu -> {
                            if (isDestroyed()) return;
                            Toast.makeText(this,
                                    deu ? R.string.twitch_br_desligada : R.string.twitch_br_erro,
                                    Toast.LENGTH_SHORT).show();
                            populateChaveBr();
                        }))
                .show();
    }

    private void menuDaChaveBr(View botao) {
        // Item 1 deletes the key and item 2, added only while linked, asks to unlink. Any item
        // other than 2 deletes the key and refreshes the key section and the live card.
        PopupMenu menu = new PopupMenu(this, botao);
        menu.getMenu().add(0, 1, 0, R.string.chave_br_apagar);
        if (twitchLigada) menu.getMenu().add(0, 2, 1, R.string.twitch_br_desligar);
        menu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 2) {
                confirmarDesligarTwitch();
                return true;
            }
            ChaveBr.apagar(this);
            Toast.makeText(this, R.string.chave_br_apagada, Toast.LENGTH_SHORT).show();
            populateChaveBr();
            populateLive();
            return true;
        });
        menu.show();
    }

    private void outrasFormasChaveBr() {
        // The option index picks the action: 0 connects through the site, 1 pastes a key, 2
        // explains how to get one.
        CharSequence[] opcoes = {
                getString(R.string.chave_br_conectar_site),
                getString(R.string.chave_br_colar_manual),
                getString(R.string.chave_como_titulo),
        };
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.chave_br_outro_jeito)
                .setItems(opcoes, (dialog, which) -> {
                    if (which == 0) conectarBr();
                    else if (which == 1) colarChaveBr();
                    else comoPegarChaveBr();
                    populateChaveBr();
                })
                .setNegativeButton(R.string.conta_fechar, null)
                .show();
    }

    /** Conecta a chave do BR pelo site, com a tela de espera por cima. */
    private void conectarBr() {
        // Both connect buttons are disabled and the overlay appears before ConectarBr.comecar
        // starts. Its first callback gets the link to open and shows the overlay's open button.
        // The second gets the final code. Both re-enable the buttons. Success turns the overlay
        // into a confirmation and resumes a pending queue silently. Codes other than the three
        // named ones also open the help dialog.
        View conectar = findViewById(R.id.chave_br_botao);
        View twitchConectar = findViewById(R.id.twitch_br_conectar);
        conectar.setEnabled(false);
        twitchConectar.setEnabled(false);
        mostrarLigando();
        Toast.makeText(this, R.string.chave_br_abrindo, Toast.LENGTH_LONG).show();
        ConectarBr.comecar(this, link -> {
            abrirNoNavegador(link);
            conectar.setEnabled(true);
            twitchConectar.setEnabled(true);
            if (!isDestroyed()) { populateChaveBr(); mostrarLigando(); }
        }, codigo -> {
            conectar.setEnabled(true);
            twitchConectar.setEnabled(true);
            if (isDestroyed()) return;
            if (codigo == ConectarBr.CONECTADA) ligandoPronto();
            else fecharLigando();
            populateChaveBr();
            if (codigo == ConectarBr.CONECTADA) {
                populateChaveBr();
                populateLive();
                retomarFilaPendente();
            } else if (codigo == ConectarBr.RECUSADA) {
                Toast.makeText(this, R.string.chave_br_recusada, Toast.LENGTH_LONG).show();
            } else if (codigo == ConectarBr.VENCEU) {
                Toast.makeText(this, R.string.chave_br_venceu, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.chave_br_sem_servidor, Toast.LENGTH_LONG).show();
                comoPegarChaveBr();
            }
        });
    }

    void mostrarLigando() {
        // Creates the overlay once, on the window's decor view so it covers every tab, and reuses
        // it later. Calling it again only updates the open button, which is visible while
        // ConectarBr has a link.
        if (telaLigando == null) {
            ViewGroup raiz = (ViewGroup) getWindow().getDecorView();
            telaLigando = LayoutInflater.from(this).inflate(R.layout.view_ligando, raiz, false);
            raiz.addView(telaLigando);
            Utilities.applyWindowInsets(telaLigando, 0);
            telaLigando.requestApplyInsets();
            telaLigando.findViewById(R.id.ligando_cancelar).setOnClickListener(v -> cancelarLigando());
            telaLigando.findViewById(R.id.ligando_abrir).setOnClickListener(v -> {
                String link = ConectarBr.linkEmAndamento();
                if (link != null) abrirNoNavegador(link);
            });
        }
        telaLigando.findViewById(R.id.ligando_abrir).setVisibility(
                ConectarBr.linkEmAndamento() != null ? View.VISIBLE : View.GONE);
    }

    /** Mostra o sucesso na tela de espera e a fecha sozinha pouco depois. */
    void ligandoPronto() {
        // The auto-close after 2500 ms happens only if this same overlay is still shown, so a
        // newer overlay opened meanwhile is left alone.
        View tela = telaLigando;
        if (tela == null) return;
        tela.findViewById(R.id.ligando_progresso).setVisibility(View.GONE);
        tela.findViewById(R.id.ligando_texto).setVisibility(View.GONE);
        tela.findViewById(R.id.ligando_abrir).setVisibility(View.GONE);
        TextView titulo = tela.findViewById(R.id.ligando_titulo);
        titulo.setText(R.string.ligando_pronto);
        titulo.setTextColor(ContextCompat.getColor(this, R.color.cricri_ok));
        MaterialButton cancelar = tela.findViewById(R.id.ligando_cancelar);
        cancelar.setText(R.string.conta_fechar);
        cancelar.setOnClickListener(v -> fecharLigando());
        tela.postDelayed(() -> { if (telaLigando == tela) fecharLigando(); }, 2500);
    }

    private void cancelarLigando() {
        // The connection is cancelled only while no key is saved. Afterwards the buttons are
        // re-enabled, the overlay closes and the section is refreshed.
        if (!ChaveBr.temChave(this)) {
            ConectarBr.cancelar();
        }
        findViewById(R.id.chave_br_botao).setEnabled(true);
        findViewById(R.id.twitch_br_conectar).setEnabled(true);
        fecharLigando();
        populateChaveBr();
    }

    void fecharLigando() {
        // Safe to call when no overlay is shown. Clearing the field lets mostrarLigando create a
        // fresh one next time.
        View tela = telaLigando;
        if (tela == null) return;
        ((ViewGroup) tela.getParent()).removeView(tela);
        telaLigando = null;
    }

    private void abrirNoNavegador(String url) {
        // Used for every external link here. A device with no app for the link shows a toast
        // instead.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException nenhum) {
            Toast.makeText(this, R.string.chave_sem_navegador, Toast.LENGTH_LONG).show();
        }
    }

    private void comoPegarChaveBr() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.chave_como_titulo)
                .setView(R.layout.dialog_chave_como)
                .setPositiveButton(R.string.chave_abrir_site, (dialog, which) -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://mods-site.example/conta")));
                    } catch (ActivityNotFoundException nenhum) {
                        Toast.makeText(this, R.string.chave_sem_navegador, Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(R.string.conta_fechar, null)
                .show();
    }

    /** Salva a chave colada da área de transferência e limpa a área depois. */
    private void colarChaveBr() {
        // Reads the first clipboard item as text. ChaveBr.limpar returns null when it is not a
        // key, which opens the help dialog. The clipboard is cleared only on API 28 and later,
        // where clearPrimaryClip exists. A failed save is logged by exception class only.
        ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData colado = clip != null ? clip.getPrimaryClip() : null;
        CharSequence texto = colado != null && colado.getItemCount() > 0
                ? colado.getItemAt(0).coerceToText(this) : null;
        String chave = ChaveBr.limpar(texto);
        if (chave == null) {
            Toast.makeText(this, R.string.chave_br_invalida, Toast.LENGTH_LONG).show();
            comoPegarChaveBr();
            return;
        }
        try {
            ChaveBr.salvar(this, chave);
            if (clip != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) clip.clearPrimaryClip();
            Toast.makeText(this, R.string.chave_br_colada, Toast.LENGTH_SHORT).show();
        } catch (Exception quebrou) {
            Log.w(TAG, "nao guardei a chave do servico BR: "
                    + quebrou.getClass().getSimpleName());
            Toast.makeText(this, R.string.conta_erro_salvar, Toast.LENGTH_LONG).show();
        }
    }

    private void oferecerAtalho() {
        // Marked before the dialog so the offer appears once, whatever the answer.
        Atalho.marcarOferecido(this);
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.atalho_dica_titulo)
                .setMessage(R.string.atalho_dica_texto)
                .setPositiveButton(R.string.atalho_por, (dialog, which) -> pedirAtalho())
                .setNegativeButton(R.string.login_cancelar, null)
                .show();
    }

    /**
     * Pede o atalho; se foi negado ou o aparelho é Xiaomi/Redmi/Poco, orienta a liberar a
     * permissão nos ajustes do app.
     */
    private void pedirAtalho() {
        // A refused request shows the denied text. Devices whose manufacturer string contains one
        // of the listed names get the permissions hint even when the request went through. The
        // dialog's button opens this app's settings page.
        boolean pedido = Atalho.pedir(this);
        String fabricante = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        boolean maisRestritivo = fabricante.contains("xiaomi") || fabricante.contains("redmi")
                || fabricante.contains("poco");
        if (!pedido || maisRestritivo) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.atalho_xiaomi_titulo)
                    .setMessage(pedido ? R.string.atalho_xiaomi_texto : R.string.atalho_negado_texto)
                    .setPositiveButton(R.string.atalho_abrir_permissoes, (dialog, which) -> {
                        try {
                            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", getPackageName(), null)));
                        } catch (ActivityNotFoundException nenhum) {
                            Toast.makeText(this, R.string.atalho_negado_texto, Toast.LENGTH_LONG).show();
                        }
                    })
                    .setNegativeButton(R.string.conta_fechar, null)
                    .show();
            return;
        }
        Toast.makeText(this, R.string.atalho_pedido, Toast.LENGTH_LONG).show();
    }

    private void jogar() {
        // A remembered name without a valid login offers a choice: sign in again, which flags the
        // launch for after login and undoes that flag if the page cannot open, or play as a guest
        // right away. Otherwise it launches directly.
        Conta.Login login = Conta.carregar(this);
        String lembrado = Conta.nomeLembrado(this);
        if (lembrado != null && (login == null || !login.valido())) {
            String nome = lembrado.isEmpty() ? getString(R.string.conta_sem_nome) : lembrado;
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.entrada_login_title)
                    .setMessage(getString(R.string.entrada_login_format, nome))
                    .setPositiveButton(R.string.conta_entrar_de_novo, (dialog, which) -> {
                        EntradaRapidaActivity.marcarJogarDepoisDoLogin(this, true);
                        if (abrirLoginDoGoogle()) {
                            Toast.makeText(this, R.string.login_lembrete, Toast.LENGTH_LONG).show();
                        } else {
                            EntradaRapidaActivity.marcarJogarDepoisDoLogin(this, false);
                        }
                    })
                    .setNegativeButton(R.string.entrada_jogar_convidado,
                            (dialog, which) -> maybeLaunchBootstrap("com.innersloth.spacemafia"))
                    .show();
            return;
        }
        maybeLaunchBootstrap("com.innersloth.spacemafia");
    }

    /** Salva a conta a partir do endereço colado da área de transferência. */
    private void colarEndereco() {
        // An empty clipboard shows a toast. Conta.extrair reports a bad address as Conta.Problema,
        // shown in a dialog, and any other exception gives a generic save error.
        ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData colado = clip != null ? clip.getPrimaryClip() : null;
        CharSequence texto = colado != null && colado.getItemCount() > 0
                ? colado.getItemAt(0).coerceToText(this) : null;
        if (texto == null || texto.length() == 0) {
            Toast.makeText(this, R.string.conta_colar_vazio, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            Conta.salvar(this, Conta.extrair(texto.toString()));
            refresh();
        } catch (Conta.Problema problema) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.conta_erro_title)
                    .setMessage(problema.mensagem)
                    .setPositiveButton(R.string.conta_fechar, null)
                    .show();
        } catch (Exception quebrou) {
            Toast.makeText(this, R.string.conta_erro_salvar, Toast.LENGTH_LONG).show();
        }
    }

    private PackageInfo findGame() {
        // Used throughout as the "is the game installed" check: it returns the package info or
        // null. API 33 and later use the flags overload.
        try {
            PackageManager pm = getPackageManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return pm.getPackageInfo("com.innersloth.spacemafia",
                        PackageManager.PackageInfoFlags.of(0));
            } else {
                return pm.getPackageInfo("com.innersloth.spacemafia", 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private void populateMods(String gameVersion) {
        // modsProntos is set before the rows are built so the filtrarMods call at the end applies
        // the current search. An empty catalog gets a placeholder with an empty tag, which any
        // non-empty search hides. Visible toggleable mods come first, then listed ones built into
        // the app; unlisted mods never appear. The workshop row is always last.
        LinearLayout list = findViewById(R.id.mods_list);
        list.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        List<ModsManager.Mod> mods = catalogo;
        modsProntos = true;

        if (mods.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(R.string.mods_empty);
            empty.setTag("");
            list.addView(empty);
            ((TextView) findViewById(R.id.mods_resultado)).setText(R.string.mods_empty);
            return;
        }

        ModsManager.conhecer(this, mods);
        List<ModsManager.Mod> listaDeMods = new ArrayList<>();
        // Primeiro os mods que se podem ligar, depois os que fazem parte do app.
        for (ModsManager.Mod mod : mods) {
            if (mod.listed && !mod.hidden) listaDeMods.add(mod);
        }
        for (ModsManager.Mod mod : mods) {
            if (mod.listed && mod.hidden) listaDeMods.add(mod);
        }

        for (ModsManager.Mod mod : listaDeMods) {
            list.addView(linhaDoMod(inflater, list, mod, gameVersion, false));
        }

        emBreve(list, inflater);
        filtrarMods();
    }

    /** Lista compacta dos mods na aba Início. */
    private void populateModsDoInicio() {
        // Compact list of the listed, toggleable mods, without photos or descriptions.
        // ModsManager.conhecer is given the whole catalog, as in populateMods.
        LinearLayout list = findViewById(R.id.inicio_mods_lista);
        list.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        ModsManager.conhecer(this, catalogo);
        for (ModsManager.Mod mod : catalogo) {
            if (mod.listed && !mod.hidden) {
                list.addView(linhaDoMod(inflater, list, mod, versaoDoJogo, true));
            }
        }
    }

    private View linhaDoMod(LayoutInflater inflater, LinearLayout list,
            ModsManager.Mod mod, String gameVersion, boolean noInicio) {
        // noInicio makes a compact row with tighter padding and no photo, author or description.
        // The switch saves each change at once and updates the summary. A change made in the
        // Início list clears modsProntos so the Mods tab rebuilds with the new state.
        View row = inflater.inflate(R.layout.item_mod, list, false);

        ((ImageView) row.findViewById(R.id.mod_icone)).setImageResource(icone(mod.icon));
        if (noInicio) {
            row.setPadding(row.getPaddingLeft(), dp(2), row.getPaddingRight(), dp(2));
        } else {
            mostrarFoto(row.findViewById(R.id.mod_foto), row.findViewById(R.id.mod_icone), mod);
        }
        ((TextView) row.findViewById(R.id.mod_name)).setText(mod.name);

        // O autor só aparece quando não é o próprio app, e não na lista do Início.
        TextView author = row.findViewById(R.id.mod_autor);
        author.setText(autorEVersao(mod, R.string.mod_autor_format));
        author.setVisibility(!mod.author.isEmpty() && !mod.author.equalsIgnoreCase(getString(R.string.autor_do_app))
                && !noInicio ? View.VISIBLE : View.GONE);
        ((TextView) row.findViewById(R.id.mod_description)).setText(mod.description);
        row.findViewById(R.id.mod_description).setVisibility(noInicio ? View.GONE : View.VISIBLE);

        TextView warning = row.findViewById(R.id.mod_warning);
        // The warning appears only when the game version is known and the mod does not list it.
        if (gameVersion != null && !mod.supportsGame(gameVersion)) {
            warning.setText(R.string.mod_nao_conferido_curto);
            warning.setVisibility(View.VISIBLE);
        }

        MaterialSwitch toggle = row.findViewById(R.id.mod_switch);
        if (mod.hidden) {
            toggle.setVisibility(View.GONE);
            row.findViewById(R.id.mod_sempre).setVisibility(View.VISIBLE);
        } else {
            toggle.setChecked(ModsManager.isEnabled(this, mod));
            toggle.setContentDescription(mod.name);
            toggle.setOnCheckedChangeListener((button, checked) -> {
                ModsManager.setEnabled(this, mod, checked);
                // A lista da aba Mods precisa ser refeita.
                if (noInicio) modsProntos = false;
                atualizarResumo(gameVersion != null);
            });
        }

        TextView novidade = row.findViewById(R.id.mod_novidade);
        novidade.setVisibility(ModsManager.temNovidade(this, mod) ? View.VISIBLE : View.GONE);

        // The row's switch goes to the sheet, so a change made there goes through this row's
        // listener.
        row.setOnClickListener(v -> abrirDetalhes(mod, gameVersion, toggle, novidade));
        // A etiqueta guarda o texto normalizado usado pela busca.
        row.setTag(BuscaDeMods.normalizar(mod.name + " " + mod.description));
        return row;
    }

    /** Mostra só as linhas cuja etiqueta contém a busca. */
    private void filtrarMods() {
        // The search text is normalised the same way as the tags, then each row shows when the
        // search is empty or its String tag contains it. For example, a search that matches two
        // rows reports 2 through the result format. Zero visible rows gives the no-result text,
        // even with an empty search.
        if (!modsProntos) return;
        LinearLayout list = findViewById(R.id.mods_list);
        String busca = BuscaDeMods.normalizar(
                ((TextView) findViewById(R.id.mods_busca)).getText().toString());

        int visiveis = 0;
        for (int indice = 0; indice < list.getChildCount(); indice++) {
            View item = list.getChildAt(indice);
            boolean casa = busca.isEmpty()
                    || (item.getTag() instanceof String
                            && ((String) item.getTag()).contains(busca));
            item.setVisibility(casa ? View.VISIBLE : View.GONE);
            if (casa) visiveis++;
        }
        TextView resultado = findViewById(R.id.mods_resultado);
        if (visiveis == 0) {
            resultado.setText(R.string.mods_sem_resultado);
        } else if (busca.isEmpty()) {
            resultado.setText(R.string.mods_dica);
        } else {
            resultado.setText(getString(R.string.mods_resultado, visiveis));
        }
    }

    /** Linha da oficina, anunciada como “em breve”. */
    private void emBreve(LinearLayout list, LayoutInflater inflater) {
        // Display-only row with no switch and no click listener, dimmed to 60% opacity. Its tag
        // holds only the name, so it is found by the name alone.
        View row = inflater.inflate(R.layout.item_mod, list, false);
        ((ImageView) row.findViewById(R.id.mod_icone)).setImageResource(R.drawable.ic_mod_padrao);
        ((TextView) row.findViewById(R.id.mod_name)).setText(R.string.oficina_nome);
        ((TextView) row.findViewById(R.id.mod_description)).setText(R.string.oficina_descricao);
        row.findViewById(R.id.mod_switch).setVisibility(View.GONE);
        TextView sempre = row.findViewById(R.id.mod_sempre);
        sempre.setText(R.string.oficina_em_breve);
        sempre.setVisibility(View.VISIBLE);
        row.setAlpha(0.6f);

        row.setTag(BuscaDeMods.normalizar(getString(R.string.oficina_nome)));
        row.setContentDescription(getString(R.string.oficina_nome)
                + ", " + getString(R.string.oficina_em_breve));
        list.addView(row);
    }

    static int icone(String icon) {
        // Any key not listed falls back to the default icon.
        switch (icon) {
            case "replay": return R.drawable.ic_mod_replay;
            case "menu": return R.drawable.ic_mod_menu;
            case "servidor": return R.drawable.ic_mod_servidor;
            case "otimizacao": return R.drawable.ic_mod_otimizacao;
            case "conta": return R.drawable.ic_mod_conta;
            default: return R.drawable.ic_mod_padrao;
        }
    }

    /** Foto do mod pela chave de imagem, ou pela chave derivada do id; 0 quando não há. */
    static int foto(String modId, String imageKey) {
        // A missing or empty image key is derived from the id. For example, id "com.cricri.replay"
        // with no image key gives "replay" and then foto_mod_replay. Unknown keys, including the
        // empty one, return 0.
        if (imageKey == null || imageKey.isEmpty()) {
            imageKey = chaveDaFoto(modId);
        }
        switch (imageKey) {
            case "replay": return R.drawable.foto_mod_replay;
            case "servidor": return R.drawable.foto_mod_servidor;
            case "roleta": return R.drawable.foto_mod_roleta;
            case "among-arms": return R.drawable.foto_mod_among_arms;
            case "otimizacao": return R.drawable.foto_mod_otimizacao;
            case "mundo-invertido": return R.drawable.foto_mod_mundo_invertido;
            case "conta": return R.drawable.foto_mod_conta;
            case "espectro": return R.drawable.foto_mod_espectro;
            case "retro": return R.drawable.foto_mod_retro;
            case "primeira-pessoa": return R.drawable.foto_mod_primeira_pessoa;
            case "voz": return R.drawable.foto_mod_voz;
            default: return 0;
        }
    }

    static String chaveDaFoto(String modId) {
        // A null id is treated as empty and falls to the default, which returns an empty key.
        switch (modId == null ? "" : modId) {
            case "com.cricri.replay": return "replay";
            case "com.cricri.arms": return "among-arms";
            case "br.com.cricribr.servidor": return "servidor";
            case "br.com.cricribr.conta": return "conta";
            case "br.com.cricribr.otimizacao": return "otimizacao";
            default: return "";
        }
    }

    private static void mostrarFoto(ImageView fotoView, ImageView icone, ModsManager.Mod mod) {
        // Exactly one of photo and icon stays visible. The requested size is 640 for the row's
        // photo view and 1280 for any other, such as the sheet's.
        int foto = foto(mod.id, mod.imagem);
        if (foto == 0) {
            fotoView.setVisibility(View.GONE);
            icone.setVisibility(View.VISIBLE);
        } else {
            FotosDosMods.carregar(fotoView, foto, fotoView.getId() == R.id.mod_foto ? 640 : 1280);
            fotoView.setVisibility(View.VISIBLE);
            icone.setVisibility(View.GONE);
        }
    }

    private String autorEVersao(ModsManager.Mod mod, int formatRes) {
        // The author falls back to the app name. A remote mod with no update date gets an extra
        // suffix after the formatted line.
        String autor = getString(R.string.app_name);
        if (!mod.author.isEmpty()) autor = mod.author;
        String linha = getString(formatRes, autor, mod.version);
        return mod.remoto && mod.atualizado.isEmpty()
                ? linha + getString(R.string.mod_do_site)
                : linha;
    }

    private void abrirDetalhes(ModsManager.Mod mod, String gameVersion,
                               MaterialSwitch rowSwitch, View novidade) {
        // Opening the sheet marks the mod as seen and hides the row's badge at once.
        ModsManager.marcarVisto(this, mod);
        novidade.setVisibility(View.GONE);

        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View content = LayoutInflater.from(this).inflate(R.layout.sheet_mod, null, false);

        ((ImageView) content.findViewById(R.id.sheet_icone)).setImageResource(icone(mod.icon));
        mostrarFoto(content.findViewById(R.id.sheet_foto),
                content.findViewById(R.id.sheet_icone), mod);

        ((TextView) content.findViewById(R.id.sheet_nome)).setText(mod.name);
        ((TextView) content.findViewById(R.id.sheet_autor)).setText(autorEVersao(mod, R.string.sheet_autor_format));
        ((TextView) content.findViewById(R.id.sheet_resumo)).setText(mod.description);

        mostrarNovidades(content, mod);

        LinearLayout itens = content.findViewById(R.id.sheet_itens);
        for (String item : mod.details) itens.addView(itemComMarca(item));
        content.findViewById(R.id.sheet_titulo_itens)
                .setVisibility(mod.details.isEmpty() ? View.GONE : View.VISIBLE);
        content.findViewById(R.id.sheet_titulo_onde)
                .setVisibility(mod.where.isEmpty() ? View.GONE : View.VISIBLE);

        TextView onde = content.findViewById(R.id.sheet_onde);
        onde.setText(mod.where);
        onde.setVisibility(mod.where.isEmpty() ? View.GONE : View.VISIBLE);

        TextView compat = content.findViewById(R.id.sheet_compat);
        if (gameVersion != null && !mod.supportsGame(gameVersion)) {
            compat.setText(getString(R.string.mod_not_checked_format, gameVersion));
            compat.setTextColor(ContextCompat.getColor(this, R.color.cricri_warning));
        } else if (!mod.gameVersions.isEmpty()) {
            // The compatibility line names the last entry of gameVersions.
            String ultima = mod.gameVersions.get(mod.gameVersions.size() - 1);
            compat.setText(getString(R.string.sheet_compat_format, ultima));
        } else {
            compat.setVisibility(View.GONE);
        }

        TextView estado = content.findViewById(R.id.sheet_estado);
        MaterialSwitch chave = content.findViewById(R.id.sheet_chave);
        // Hidden mods show a built-in text instead of a switch. Otherwise the whole switch line
        // toggles it, and the row switch is set only when it differs, so the two listeners do not
        // keep calling each other.
        if (mod.hidden) {
            estado.setText(R.string.sheet_parte_do_app);
            estado.setTextColor(corSecundaria());
            chave.setVisibility(View.GONE);
        } else {
            boolean on = ModsManager.isEnabled(this, mod);
            chave.setChecked(on);
            chave.setContentDescription(mod.name);
            estado.setText(on ? R.string.sheet_ligado : R.string.sheet_desligado);

            chave.setOnCheckedChangeListener((button, checked) -> {
                estado.setText(checked ? R.string.sheet_ligado : R.string.sheet_desligado);
                // A chave da linha é quem grava a escolha.
                if (rowSwitch.isChecked() != checked) rowSwitch.setChecked(checked);
            });
            content.findViewById(R.id.sheet_linha_chave)
                    .setOnClickListener(v -> chave.toggle());
        }

        dialog.setContentView(content);
        content.findViewById(R.id.sheet_fechar).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
        // Keeps a reference to the sheet opened most recently.
        ultimaFolha = dialog;
    }

    private void mostrarNovidades(View folha, ModsManager.Mod mod) {
        // The section is hidden only when there is neither a date nor any notes. With notes the
        // version line uses the "what arrived" wording, and without them the plain version format.
        View bloco = folha.findViewById(R.id.sheet_novidades);
        String quando = quandoFoiAtualizado(mod.atualizado);
        if (quando == null && mod.novidades.isEmpty()) {
            bloco.setVisibility(View.GONE);
            return;
        }
        bloco.setVisibility(View.VISIBLE);

        ((TextView) folha.findViewById(R.id.sheet_novidades_quando)).setText(quando != null
                ? getString(R.string.novidades_atualizado_format, quando)
                : getString(R.string.novidades_sem_dia));

        ((TextView) folha.findViewById(R.id.sheet_novidades_versao)).setText(getString(
                mod.novidades.isEmpty() ? R.string.novidades_versao_format
                        : R.string.novidades_o_que_chegou_format, mod.version));

        LinearLayout itens = folha.findViewById(R.id.sheet_novidades_itens);
        for (String item : mod.novidades) itens.addView(itemComMarca(item));
    }

    /** “hoje”, “ontem” ou dia/mês (com o ano se não for o atual); null sem data. */
    private String quandoFoiAtualizado(String dataIso) {
        // diasDesde returns null when there is no usable date. The date is split on "-" into year,
        // month and day. For day D, month M and year Y it gives D/M, with /Y added only when Y is
        // not the current year.
        Calendar agora = Calendar.getInstance();
        Integer dias = ModsManager.diasDesde(dataIso, agora);
        if (dias == null) return null;
        if (dias == 0) return getString(R.string.novidades_hoje);
        if (dias == 1) return getString(R.string.novidades_ontem);

        String[] partes = dataIso.split("-");
        String data = partes[2] + "/" + partes[1]
                + (partes[0].equals(String.valueOf(agora.get(Calendar.YEAR)))
                ? "" : "/" + partes[0]);
        return getString(R.string.novidades_em_format, data);
    }

    /** Item com marcador e recuo pendurado, para as linhas quebradas alinharem com o texto. */
    private TextView itemComMarca(String texto) {
        // The format wraps the text with a marker, and the marker is whatever precedes the text,
        // found by removing the text's length from the end. Its measured width becomes the indent
        // for the following lines, so wrapped lines line up under the text. For example, a 12.4 px
        // marker gives a 12 px indent.
        TextView item = new TextView(this);
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

        String completo = getString(R.string.sheet_item_format, texto);
        String marca = completo.substring(0, completo.length() - texto.length());
        SpannableString recuado = new SpannableString(completo);
        int recuo = Math.round(item.getPaint().measureText(marca));
        recuado.setSpan(new LeadingMarginSpan.Standard(0, recuo), 0, completo.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        item.setText(recuado);
        item.setTextColor(corPrimaria());
        item.setPadding(0, dp(8), 0, 0);
        return item;
    }

    private int corPrimaria() {
        // Same resolution as corSecundaria, for the primary text colour.
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.textColorPrimary, tv, true);
        return tv.resourceId != 0 ? ContextCompat.getColor(this, tv.resourceId) : tv.data;
    }

    private int dp(int valor) {
        // Rounded pixels for a dp value. For example, with density 2.75, dp(8) = 22.
        return Math.round(valor * getResources().getDisplayMetrics().density);
    }

    private void showAbout() {
        String fonte = "https://github.com/example-user/example-mods/tree/v0.3.7";
        // The version line gains the installed game's version name only when the game is found.
        String gitUrl = fonte.isEmpty()
                ? getString(R.string.about_source_missing) : fonte;
        PackageInfo gameInfo = findGame();
        Object[] args = {
                "0.3.7"
                        + (gameInfo != null ? " \u00b7 Among Us " + gameInfo.versionName : ""),
                gitUrl
        };
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.about_title)
                .setMessage(getString(R.string.about_text_format, args))
                .setPositiveButton(R.string.about_close, null)
                .setNegativeButton(R.string.about_third_party,
                        (dialog, which) -> showTextAsset(R.string.about_third_party, "legal/TERCEIROS.txt", true))
                .show();
    }

    /** Mostra um texto dos assets; se não der para ler, mostra o nome do arquivo. */
    private void showTextAsset(int title, String asset, boolean allowLicense) {
        // Reads the whole asset in 16 KB chunks and decodes it as UTF-8. If reading fails, the
        // dialog shows the asset path instead. With allowLicense, a button opens the license text,
        // passing false so that dialog offers no further button. The text has 20 dp side padding
        // and half that above and below.
        String text;
        try (InputStream input = getAssets().open(asset);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            text = output.toString("UTF-8");
        } catch (Exception erro) {
            Log.e(TAG, "Failed to read " + asset, erro);
            text = asset;
        }
        TextView view = new TextView(this);
        int lado = Math.round(20 * getResources().getDisplayMetrics().density);
        view.setPadding(lado, lado / 2, lado, lado / 2);
        view.setTextSize(14);
        view.setTextIsSelectable(true);
        view.setText(text);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(view);

        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(title)
                .setView(scroll)
                .setPositiveButton(R.string.about_close, null);
        if (allowLicense) {
            dialog.setNegativeButton(R.string.about_view_license,
                    (d, which) -> showTextAsset(R.string.about_view_license, "legal/LICENSE.txt", false));
        }
        dialog.show();
    }

    private void openGameStorePage() {
        // Tries the store app's scheme first, then the web store page, and finally a toast when
        // neither can be opened.
        Uri market = Uri.parse("market://details?id=com.innersloth.spacemafia");
        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=com.innersloth.spacemafia");
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, market));
        } catch (Exception noMarket) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, web));
            } catch (Exception noBrowser) {
                Toast.makeText(this, R.string.no_store, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void launchBootstrap(String pacote) {
        // Checks the metadata again because the permission callback reaches this method directly.
        // og_libunity is sent as the inverse of the unstripped-library setting. The selector
        // finishes so it leaves the task, and transitions are turned off both before and after
        // finish.
        if (requestMetadataIfNeeded(pacote)) return;
        Intent bootIntent = new Intent(this, BootstrapActivity.class);
        bootIntent.putExtra("target_package", pacote);
        bootIntent.putExtra("og_libunity", !FusionSettings.getUseUnstrippedLibUnityForGame(this, pacote));
        bootIntent.putExtra("use_il2cpp2mono", FusionSettings.getUseIl2Cpp2Mono(this, pacote));
        bootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(bootIntent);
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Antes de lançar, pede uma única vez as permissões que o jogo pede e que este app
     * também declara.
     */
    private void maybeLaunchBootstrap(String pacote) {
        // Only permissions that the game requests and this app also declares are asked for. Ones
        // asked before, with their flag in prefs, and ones already granted are skipped. They are
        // flagged before the request so a refusal is never asked again. The package is kept for
        // the callback. A failed lookup is logged and the launch goes ahead.
        if (requestMetadataIfNeeded(pacote)) return;

        try {
            String[] jogoRequest = getPackageManager().getPackageInfo(pacote, PackageManager.GET_PERMISSIONS).requestedPermissions;
            String[] myRequest = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;

            Set<String> myPerms = new HashSet<>();
            if (myRequest != null) Collections.addAll(myPerms, myRequest);

            // Guarda as permissões já pedidas, para não pedir de novo.
            SharedPreferences sp = getSharedPreferences("cricri_permissoes", MODE_PRIVATE);

            if (jogoRequest != null) {
                ArrayList<String> askedPerms = new ArrayList<>();
                for (String permission : jogoRequest) {
                    if (!myPerms.contains(permission)) continue;
                    if (sp.getBoolean(permission, false)) continue;
                    if (ContextCompat.checkSelfPermission(this, permission)
                            != PackageManager.PERMISSION_GRANTED) {
                        askedPerms.add(permission);
                    }
                }

                if (!askedPerms.isEmpty()) {
                    SharedPreferences.Editor editor = sp.edit();
                    for (String permission : askedPerms) editor.putBoolean(permission, true);
                    editor.apply();
                    pendingLaunchPackage = pacote;
                    requestPermissionsLauncher.launch(askedPerms.toArray(new String[0]));
                    return;
                }
            }
        } catch (Exception exception) {
            Log.e(TAG, "Failure getting package info for " + pacote, exception);
        }

        launchBootstrap(pacote);
    }

    /**
     * Set just before the permission request and consumed once by its callback, so a callback with
     * no package does nothing.
     */
    private String pendingLaunchPackage;
    /** Depois do pedido de permissões, lança o pacote que estava esperando. */
    private final ActivityResultLauncher<String[]> requestPermissionsLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> {
                // Results are only logged. The launch below goes ahead whether or not each
                // permission was granted.
                for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                    String perm = entry.getKey();
                    if (entry.getValue()) Log.i(TAG, "Got permission: " + perm);
                    else Log.e(TAG, "Permission denied: " + perm);
                }

                String target = pendingLaunchPackage;
                pendingLaunchPackage = null;
                if (target == null) return;
                launchBootstrap(target);
            });

    /**
     * Package waiting for a metadata file. It is cleared as soon as the picker returns.
     */
    private String pendingMetadataPackage;
    private final ActivityResultLauncher<String[]> pickMetadataLauncher = registerForActivityResult(
            new ActivityResultContracts.OpenDocument(),
            uri -> {
                // A cancelled picker returns a null uri and nothing happens. The file is read on a
                // new thread and the outcome comes back on the UI thread. Success goes through
                // maybeLaunchBootstrap again, so the metadata and permission steps run once more;
                // failure shows a toast.
                String target = pendingMetadataPackage;
                pendingMetadataPackage = null;
                if (uri == null || target == null) return;

                new Thread(() -> {
                    boolean success = false;
                    try (InputStream in = getContentResolver().openInputStream(uri)) {
                        if (in != null) {
                            if (GlobalMetadata.installOverride(in, target)) success = true;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to install metadata override for " + target, e);
                    }
                    boolean finalSuccess = success;
                    runOnUiThread(() -> {
                        if (finalSuccess) {
                            maybeLaunchBootstrap(target);
                        } else {
                            Toast.makeText(this, getString(R.string.selector_metadata_invalid), Toast.LENGTH_LONG).show();
                        }
                    });
                }).start();
            });

    /** Com metadata cifrada e sem substituta válida, pede ao usuário um arquivo de metadata. */
    private boolean requestMetadataIfNeeded(String pacote) {
        // Only applies when the il2cpp2mono setting is off and no valid override exists. A missing
        // package returns false so the caller carries on. For encrypted metadata it shows a dialog
        // and returns true so the caller stops; the launch then resumes only if the user picks a
        // file that installs.
        if (!FusionSettings.getUseIl2Cpp2Mono(this, pacote)
                && !GlobalMetadata.hasValidOverride(pacote)) {
            boolean isEncrypted = false;
            try {
                android.content.pm.ApplicationInfo ai = getPackageManager().getApplicationInfo(pacote, 0);
                isEncrypted = GlobalMetadata.isEncrypted(ai);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
            if (isEncrypted) {
                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.selector_metadata_title)
                        .setMessage(getString(R.string.selector_metadata_message))
                        .setPositiveButton(R.string.selector_metadata_select,
                                (dialog, which) -> {
                                    pendingMetadataPackage = pacote;
                                    pickMetadataLauncher.launch(new String[] { "*/*" });
                                })
                        .setNegativeButton(R.string.login_cancelar, null)
                        .show();
                return true;
            }
        }
        return false;
    }
}
