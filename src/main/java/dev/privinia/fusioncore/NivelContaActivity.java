/*
 * Shows the user's level, ranking, statistics, rare-code counts, draw entries, profile fields and
 * queue status, loaded through ContaNivelRepositorio over two independent routes, CONTA and FILA.
 * A Modelo ViewModel keeps one LiveData per route, and onResume asks for both. Each load first
 * publishes null, which the observers draw as a loading state, and then publishes the repository's
 * Resultado. The observers rebuild the LinearLayout sections row by row from the JSON. Account
 * data is drawn even when the state is not PRONTO, with an extra note, while queue details are
 * drawn only on PRONTO.
 */
package dev.privinia.fusioncore;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import dev.privinia.fusioncore.tools.ContaNivelRepositorio;
import dev.privinia.fusioncore.tools.DadosNivel;
import dev.privinia.fusioncore.tools.Utilities;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class NivelContaActivity extends AppCompatActivity {
    /**
     * Obtained through ViewModelProvider, so it outlives activity recreation, and a request still
     * in flight during a rotation delivers into the same LiveData that the new activity observes.
     */
    public static final class Modelo extends AndroidViewModel {
        final MutableLiveData<ContaNivelRepositorio.Resultado> conta = new MutableLiveData<>();
        final MutableLiveData<ContaNivelRepositorio.Resultado> fila =
                new MutableLiveData<>();

        /**
         * One busy flag per route, so a pending CONTA request never blocks a FILA request.
         * LiveData.setValue must run on the main thread, so the repository callback is expected to
         * arrive there.
         */
        boolean contaOcupada;
        boolean filaOcupada;

        public Modelo(Application app) {
            super(app);
        }

        /**
         * Drops the call while the same route is still loading. For example, an onResume that
         * follows a quick retry tap does not start a second request.
         */
        void carregar(ContaNivelRepositorio.Rota rota) {
            if (rota == ContaNivelRepositorio.Rota.CONTA) {
                if (contaOcupada) {
                    return;
                }
                contaOcupada = true;
            } else {
                if (filaOcupada) {
                    return;
                }
                filaOcupada = true;
            }
            ((rota == ContaNivelRepositorio.Rota.CONTA) ? conta : fila).setValue(null);
            MutableLiveData<ContaNivelRepositorio.Resultado> destino =
                    (rota == ContaNivelRepositorio.Rota.CONTA) ? conta : fila;
            // The flag is cleared before the result is published. If the callback never ran, the
            // route would stay busy and every later carregar for it would be ignored.
            ContaNivelRepositorio.consultar(getApplication(), rota, resultado -> {
                if (rota == ContaNivelRepositorio.Rota.CONTA) {
                    contaOcupada = false;
                } else {
                    filaOcupada = false;
                }
                destino.setValue(resultado);
            });
        }
    }

    /**
     * All numbers use pt-BR grouping and decimals, for example 12345 becomes "12.345" and 0.5
     * becomes "0,5".
     */
    private final NumberFormat numeros =
            NumberFormat.getNumberInstance(new Locale("pt", "BR"));
    private Modelo modelo;

    @Override
    protected void onCreate(Bundle estado) {
        super.onCreate(estado);
        setContentView(R.layout.activity_nivel_conta);
        Utilities.applyWindowInsets(findViewById(R.id.nivel_root), 0);
        ((MaterialToolbar) findViewById(R.id.nivel_toolbar))
                .setNavigationOnClickListener(view -> finish());

        // The explicit AndroidViewModelFactory is needed because Modelo's only constructor takes
        // the Application.
        modelo = new ViewModelProvider(this,
                new ViewModelProvider.AndroidViewModelFactory(getApplication()))
                .get(Modelo.class);
        // These observers are tied to this activity's lifecycle. After recreation, LiveData
        // redelivers the latest value, so the screen is redrawn from the kept result.
        modelo.conta.observe(this, this::mostrarConta);
        modelo.fila.observe(this, this::mostrarFila);
        findViewById(R.id.nivel_tentar).setOnClickListener(view ->
                modelo.carregar(ContaNivelRepositorio.Rota.CONTA));
        findViewById(R.id.nivel_fila_tentar).setOnClickListener(view ->
                modelo.carregar(ContaNivelRepositorio.Rota.FILA));
        // CLEAR_TOP with SINGLE_TOP reuses an existing SelectorActivity in the task and removes
        // the activities above it. The extra tells that screen to open its account tab.
        findViewById(R.id.nivel_abrir_conta).setOnClickListener(view -> {
            startActivity(new Intent(this, SelectorActivity.class)
                    .putExtra("dev.privinia.fusioncore.ABA_CONTA", true)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so coming back from another screen refreshes both sections. The
        // busy flags drop a request that is already pending.
        modelo.carregar(ContaNivelRepositorio.Rota.CONTA);
        modelo.carregar(ContaNivelRepositorio.Rota.FILA);
    }

    /**
     * For null (loading), only the spinner shows. SEM_CONTA hides retry and shows the open-account
     * button, and RECUSADO shows both. Every other state, PRONTO included, shows retry only.
     */
    private void mostrarConta(ContaNivelRepositorio.Resultado resultado) {
        findViewById(R.id.nivel_carregando).setVisibility(
                resultado == null ? View.VISIBLE : View.GONE);
        findViewById(R.id.nivel_tentar).setVisibility(resultado == null
                || resultado.estado == ContaNivelRepositorio.Estado.SEM_CONTA
                ? View.GONE : View.VISIBLE);
        findViewById(R.id.nivel_abrir_conta).setVisibility(resultado != null
                && (resultado.estado == ContaNivelRepositorio.Estado.SEM_CONTA
                || resultado.estado == ContaNivelRepositorio.Estado.RECUSADO)
                ? View.VISIBLE : View.GONE);
        // Data stays hidden until parsing reaches the end of the header fields, so a failed parse
        // never leaves the previous result visible.
        findViewById(R.id.nivel_dados).setVisibility(View.GONE);
        set(R.id.nivel_status, getString(resultado == null
                ? R.string.nivel_carregando : mensagem(resultado.estado)));
        // A result without JSON ends here, with only the status message.
        if (resultado == null || resultado.json == null) return;

        // Any exception from here on, including from the DadosNivel constructor or a missing view,
        // hides the data and shows the generic error message.
        try {
            DadosNivel dados = new DadosNivel(resultado.json);
            // A non-PRONTO result that still carries JSON is drawn, and its status gets a second
            // line from nivel_dados_antigos.
            if (resultado.estado != ContaNivelRepositorio.Estado.PRONTO) {
                set(R.id.nivel_status, getString(mensagem(resultado.estado))
                        + "\n" + getString(R.string.nivel_dados_antigos));
            }
            findViewById(R.id.nivel_dados).setVisibility(View.VISIBLE);

            String nick = DadosNivel.texto(dados.conta, "nick");
            set(R.id.nivel_nome, nick.isEmpty()
                    ? getString(R.string.chave_br_titulo) : nick);
            set(R.id.nivel_valor, dados.nivel == null
                    ? getString(R.string.nivel_valor_ausente)
                    : getString(R.string.nivel_valor, fmt(dados.nivel)));
            set(R.id.nivel_xp, dados.xp == null ? getString(R.string.nivel_xp_ausente)
                    : getString(R.string.nivel_xp, fmt(dados.xp)));
            LinearProgressIndicator progresso =
                    findViewById(R.id.nivel_progresso);
            // The progress value is set even while the bar is hidden, so it is always current when
            // temProgresso becomes true.
            progresso.setVisibility(dados.temProgresso()
                    ? View.VISIBLE : View.GONE);
            progresso.setProgressCompat(dados.progresso(), false);
            String proximo = dados.temProgresso()
                    ? getString(R.string.nivel_proximo, fmt(dados.xpNesteNivel()),
                    fmt(dados.tamanhoDoNivel()))
                    : getString(R.string.nivel_limite_ausente);
            set(R.id.nivel_proximo, proximo);
            // The text for the next level also serves as the bar's accessibility description.
            progresso.setContentDescription(proximo);

            // limpar removes the rows from the last result, so a refresh never adds duplicates.
            LinearLayout ranking = limpar(R.id.nivel_ranking);
            JSONObject rk = dados.conta.optJSONObject("ranking");
            if (rk != null) {
                // A row appears only when its key is present. A present key with a null position
                // shows the nivel_fora_ranking text through posicao.
                if (rk.has("deSempre")) {
                    linha(ranking, R.string.nivel_geral,
                            posicao(dados.rankingGeral));
                }
                if (rk.has("doMes")) {
                    linha(ranking, R.string.nivel_mes,
                            posicao(dados.rankingDoMes));
                }
            }
            // aviso ignores empty strings, so absent notes add no rows.
            aviso(ranking, DadosNivel.texto(rk, "faltaDeSempre"));
            aviso(ranking, DadosNivel.texto(rk, "faltaDaSemana"));
            // The placeholder is added only when none of the calls above added a row.
            vazio(ranking, R.string.nivel_sem_dados);

            LinearLayout numerosView = limpar(R.id.nivel_numeros);
            JSONObject n = dados.conta.optJSONObject("numeros");
            // chaves and rotulos are parallel arrays and must keep the same order and length. The
            // loop reads rotulos by the index into chaves.
            String[] chaves = {"partidas", "vitorias", "abates", "tarefas",
                    "mortes", "expulsoes", "partidasDeImpostor", "vitoriasDeImpostor"};
            int[] rotulos = {
                    R.string.nivel_stat_partidas,
                    R.string.nivel_stat_vitorias,
                    R.string.nivel_stat_abates,
                    R.string.nivel_stat_tarefas,
                    R.string.nivel_stat_mortes,
                    R.string.nivel_stat_expulsoes,
                    R.string.nivel_stat_impostor,
                    R.string.nivel_stat_vitorias_impostor};
            for (int i = 0; i < chaves.length; i++) {
                linhaNumero(numerosView, rotulos[i],
                        DadosNivel.inteiro(n, chaves[i]));
            }
            // The rate is shown as raw text, without the locale formatting used for the counts.
            linha(numerosView, R.string.nivel_stat_taxa,
                    DadosNivel.texto(n, "taxa"));
            vazio(numerosView, R.string.nivel_numeros_vazios);

            LinearLayout raros = limpar(R.id.nivel_raros);
            JSONObject r = dados.conta.optJSONObject("raros");
            linhaNumero(raros, R.string.nivel_raros_pontos,
                    DadosNivel.inteiro(r, "pontos"));
            linhaNumero(raros, R.string.nivel_raros_vezes,
                    DadosNivel.inteiro(r, "vezes"));
            Long posicaoRaros = DadosNivel.positivo(r, "posicao");
            if (posicaoRaros != null) {
                linha(raros, R.string.nivel_geral, posicao(posicaoRaros));
            }
            linha(raros, R.string.nivel_raros_ultimo,
                    DadosNivel.texto(r, "ultimo"));
            // The null check is needed because r comes from optJSONObject and is absent when the
            // response has no "raros" object.
            JSONArray codigos = r == null ? null : r.optJSONArray("codigos");
            if (codigos != null) {
                // Only the first 20 entries are shown. Entries missing the code text or the count
                // are skipped, and a shown entry reads like "ABC · 1.234".
                for (int i = 0; i < Math.min(20, codigos.length()); i++) {
                    JSONObject codigo = codigos.optJSONObject(i);
                    Long vezes = DadosNivel.inteiro(codigo, "vezes");
                    String texto = DadosNivel.texto(codigo, "codigo");
                    if (!texto.isEmpty() && vezes != null) {
                        aviso(raros, texto + " · " + fmt(vezes));
                    }
                }
            }
            vazio(raros, R.string.nivel_raros_vazios);

            LinearLayout sorteio = limpar(R.id.nivel_sorteio);
            JSONObject s = dados.conta.optJSONObject("sorteio");
            linha(sorteio, R.string.nivel_sorteio_chance,
                    DadosNivel.texto(s, "chance"));
            linha(sorteio, R.string.nivel_sorteio_codigos,
                    DadosNivel.textos(s == null ? null : s.optJSONArray("codigos")));
            vazio(sorteio, R.string.nivel_sorteio_vazio);

            LinearLayout perfil = limpar(R.id.nivel_perfil);
            linha(perfil, R.string.nivel_codigo_amigo,
                    DadosNivel.texto(dados.conta, "codigoDeAmigo"));
            linha(perfil, R.string.nivel_selo, DadosNivel.texto(dados.conta, "selo"));
            linha(perfil, R.string.nivel_canal,
                    DadosNivel.texto(dados.conta, "canal"));
            linha(perfil, R.string.nivel_tag, DadosNivel.texto(dados.conta, "tag"));
            // Only a real JSON boolean produces a row. An absent key or a string such as "true"
            // adds nothing.
            Object nomeNoRanking = dados.conta.opt("nomeNoRanking");
            if (nomeNoRanking instanceof Boolean) {
                linha(perfil, R.string.nivel_nome_ranking,
                        getString((Boolean) nomeNoRanking
                                ? R.string.sim : R.string.nao));
            }
            vazio(perfil, R.string.nivel_sem_dados);
        } catch (Exception ignored) {
            findViewById(R.id.nivel_dados).setVisibility(View.GONE);
            set(R.id.nivel_status, getString(R.string.nivel_erro));
        }
    }

    /**
     * Retry is shown for every non-null state except SEM_CONTA, PRONTO included. Details are drawn
     * only for a PRONTO result with JSON.
     */
    private void mostrarFila(ContaNivelRepositorio.Resultado resultado) {
        // Rows are cleared first, so loading and error states never show stale queue rows.
        LinearLayout dados = limpar(R.id.nivel_fila_dados);
        findViewById(R.id.nivel_fila_tentar).setVisibility(resultado == null
                || resultado.estado == ContaNivelRepositorio.Estado.SEM_CONTA
                ? View.GONE : View.VISIBLE);
        set(R.id.nivel_fila_status, getString(resultado == null
                ? R.string.nivel_carregando : mensagem(resultado.estado)));
        if (resultado == null || resultado.json == null
                || resultado.estado != ContaNivelRepositorio.Estado.PRONTO) {
            return;
        }
        try {
            // The JSON is parsed again here, independently of DadosNivel. A missing "fila" object
            // replaces the status with the nivel_fila_vazia message.
            JSONObject f = new JSONObject(resultado.json).optJSONObject("fila");
            if (f == null) {
                set(R.id.nivel_fila_status,
                        getString(R.string.nivel_fila_vazia));
                return;
            }
            String estado = DadosNivel.texto(f, "estado");
            // Any state other than the three recognised strings, including an absent one, falls
            // back to the waiting label.
            int rotulo = "chamado".equals(estado)
                    ? R.string.nivel_fila_chamado
                    : "embarque".equals(estado)
                    ? R.string.nivel_fila_embarque
                    : "nasala".equals(estado)
                    ? R.string.nivel_fila_nasala
                    : R.string.nivel_fila_esperando;
            set(R.id.nivel_fila_status, getString(rotulo));
            linha(dados, R.string.nivel_fila_criador,
                    DadosNivel.texto(f, "nick"));
            Long posicao = DadosNivel.positivo(f, "posicao");
            if (posicao != null) {
                linha(dados, R.string.nivel_fila_posicao, posicao(posicao));
            }
            linhaNumero(dados, R.string.nivel_fila_total,
                    DadosNivel.inteiro(f, "total"));
            // Missing points add an explanatory row instead of being silently omitted.
            Double pontos = DadosNivel.numero(f, "pontos");
            if (pontos != null) {
                linha(dados, R.string.nivel_fila_pontos, numeros.format(pontos));
            } else {
                aviso(dados, getString(R.string.nivel_fila_pontos_ausentes));
            }
            Double chance = DadosNivel.numero(f, "chance");
            // The chance is read as a fraction and rejected above 1.0. For example, 0.125 is shown
            // as "12,5%", and 25 adds no row.
            if (chance != null && chance <= 1.0) {
                linha(dados, R.string.nivel_fila_chance,
                        numeros.format(chance * 100.0) + "%");
            }
        } catch (Exception ignored) {
            set(R.id.nivel_fila_status, getString(R.string.nivel_erro));
        }
    }

    /**
     * Any state not listed maps to the generic error text. Callers pass only non-null states,
     * since a switch on null would throw.
     */
    private static int mensagem(ContaNivelRepositorio.Estado estado) {
        switch (estado) {
            case PRONTO:
                return R.string.nivel_pronto;
            case SEM_CONTA:
                return R.string.nivel_sem_conta;
            case SEM_INTERNET:
                return R.string.nivel_sem_internet;
            case RECUSADO:
                return R.string.nivel_recusado;
            case INDISPONIVEL:
                return R.string.nivel_indisponivel;
            case AGUARDE:
                return R.string.nivel_aguarde;
            default:
                return R.string.nivel_erro;
        }
    }

    private String fmt(long valor) {
        return numeros.format(valor);
    }

    /**
     * A null position becomes the out-of-ranking text. Otherwise the value is formatted, for
     * example 1500 becomes "1.500" inside the nivel_posicao string.
     */
    private String posicao(Long valor) {
        return valor == null
                ? getString(R.string.nivel_fora_ranking)
                : getString(R.string.nivel_posicao, fmt(valor));
    }

    private void set(int id, String valor) {
        ((TextView) findViewById(id)).setText(valor);
    }

    /**
     * Returns the emptied layout so the caller can append the new rows.
     */
    private LinearLayout limpar(int id) {
        LinearLayout layout = findViewById(id);
        layout.removeAllViews();
        return layout;
    }

    private void linhaNumero(LinearLayout pai, int rotulo, Long valor) {
        if (valor != null) linha(pai, rotulo, fmt(valor));
    }

    /**
     * Empty values add no row, so missing fields simply disappear. The value must not be null,
     * because isEmpty is called on it directly.
     */
    private void linha(LinearLayout pai, int rotulo, String valor) {
        if (!valor.isEmpty()) {
            aviso(pai, getString(rotulo) + ": " + valor);
        }
    }

    /**
     * Must be called after all other rows of a section, since it checks whether any row was added.
     */
    private void vazio(LinearLayout pai, int rotulo) {
        if (pai.getChildCount() == 0) aviso(pai, getString(rotulo));
    }

    /**
     * Every row is a selectable body-text view with about 8dp of top padding. For example, at a
     * density of 2.75 that is Math.round(22.0), which gives 22 pixels.
     */
    private void aviso(LinearLayout pai, String valor) {
        if (valor.isEmpty()) return;
        TextView linha = new TextView(this);
        linha.setTextAppearance(R.style.CriCri_Text_Body);
        linha.setText(valor);
        linha.setPadding(0, Math.round(
                8f * getResources().getDisplayMetrics().density), 0, 0);
        linha.setTextIsSelectable(true);
        pai.addView(linha, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
