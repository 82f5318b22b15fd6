/*
 * Times the stages of a game launch and keeps the latest attempts in a text file in the app's
 * files directory. comecar resets the shared state held under trava. Each etapa call closes the
 * open stage, storing its duration in nomes and tempos, and tells the listener outside the lock.
 * fim turns the closed stages into one attempt line. carregadorSumiu adds a note line, starting
 * with two spaces, from a background thread. Both are no-ops until comecar has set inicioMs, and
 * each runs only once per attempt. guardar rewrites the file and keeps only the last GUARDAR
 * attempts with their notes.
 */
package dev.privinia.fusioncore.tools;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Mede as etapas da abertura do jogo e guarda as últimas tentativas num arquivo. */
public final class Abertura {
    // Etapas da abertura, na ordem.
    // A posição na lista vai para o ouvinte junto com o total.
    public static final String CONFERIR = "conferir";
    public static final String DADOS = "dados";
    public static final String UNITY = "unity";
    public static final String PECAS = "pecas";
    public static final String MODS = "mods";
    public static final String SEGURANCA = "seguranca";
    public static final String CONTA = "conta";
    public static final String MAPA = "mapa";
    public static final String GANCHOS = "ganchos";
    public static final String ABRIR = "abrir";

    /**
     * indiceDe reports an id's position here plus one, and 0 for an id not in the list, so the
     * listener always receives a total of 10.
     */
    private static final String[] ORDEM = {CONFERIR, DADOS, UNITY, PECAS, MODS,
            SEGURANCA, CONTA, MAPA, GANCHOS, ABRIR};

    // Quantas tentativas o arquivo guarda.
    private static final int GUARDAR = 6;

    // Nome do arquivo de medidas.
    private static final String ARQUIVO = "abertura.txt";
    // Notas escritas pelo lado nativo.
    public static final String ARQUIVO_NATIVO = "abertura-nativo.txt";

    private static final String TAG = "CriCriAbertura";

    // Recebe as etapas e o progresso.
    public interface Ouvinte {
        /**
         * indice is 1-based, from 1 for CONFERIR up to total; 0 means the id is not in ORDEM.
         */
        void etapa(String id, int indice, int total);
        void progresso(long feito, long total);
    }

    /**
     * Guards every static field below except the two volatile ones, and serialises the
     * read-modify-write of the file in guardar.
     */
    private static final Object trava = new Object();

    private static File pasta;
    private static File pastaNativo;
    private static long inicioMs;       // referência monotônica, do elapsedRealtime
    private static long inicioRelogio;  // relógio de parede em ms, pro cabeçalho legível
    /**
     * elapsedRealtime at which the open stage began; fecharEtapa moves it forward even when no
     * stage was open.
     */
    private static long etapaDesde;
    private static String etapaAtual;
    private static boolean primeira;
    /**
     * Set by fim so that later fim calls in the same attempt return early.
     */
    private static boolean fechada;

    /**
     * Parallel to tempos: the same index holds a closed stage's id and its duration in ms, in
     * closing order, so an id can appear twice.
     */
    private static final List<String> nomes = new ArrayList<>();
    private static final List<Long> tempos = new ArrayList<>();

    /**
     * Volatile so etapa and progresso can read it without the lock; they copy it to a local first,
     * so a concurrent ouvir(null) cannot clear it between the null check and the call.
     */
    private static volatile Ouvinte ouvinte;

    /**
     * 0 means not marked yet in this attempt; carregadorSumiu checks and sets it under trava.
     */
    private static volatile long carregadorSumiuMs;

    private Abertura() {}

    /**
     * Holds a single listener; a new call replaces the old one, and null stops the notifications.
     */
    public static void ouvir(Ouvinte o) {
        ouvinte = o;
    }

    /** Começa a medição. pastaNativo pode ser null: as medições nativas ficam de fora. */
    public static void comecar(Context contexto, File pastaDoIndicador) {
        // Resets all per-attempt state, so stages and marks from an earlier attempt do not leak
        // into the new line; a nonzero inicioMs is what enables fim and carregadorSumiu.
        synchronized (trava) {
            pasta = contexto.getFilesDir();
            pastaNativo = pastaDoIndicador;
            inicioMs = SystemClock.elapsedRealtime();
            inicioRelogio = System.currentTimeMillis();
            etapaDesde = inicioMs;
            etapaAtual = null;
            primeira = false;
            fechada = false;
            nomes.clear();
            tempos.clear();
            carregadorSumiuMs = 0;
        }
        // Done outside the lock; a note left over from the earlier attempt would otherwise be read
        // by lerNativo, although timestamps older than inicioMs are filtered anyway.
        if (pastaDoIndicador != null) {
            pastaDoIndicador.mkdirs();
            // Apaga as notas nativas da tentativa anterior.
            new File(pastaDoIndicador, ARQUIVO_NATIVO).delete();
        }
    }

    /** Marca esta tentativa como a primeira vez. */
    public static void marcarPrimeiraVez() {
        synchronized (trava) {
            primeira = true;
        }
    }

    // Fecha a etapa anterior e abre esta.

    public static void etapa(String id) {
        int indice;
        synchronized (trava) {
            // Records the previous stage's time before switching, so calling etapa twice in a row
            // with the same id stores two entries.
            fecharEtapa();
            etapaAtual = id;
            indice = indiceDe(id);
        }
        // The listener runs outside trava, so a slow listener does not block other threads that
        // are recording stages.
        Ouvinte o = ouvinte;
        if (o != null) {
            o.etapa(id, indice, ORDEM.length);
        }
    }

    /** Repassa o progresso ao ouvinte. */
    public static void progresso(long transferido, long total) {
        Ouvinte o = ouvinte;
        if (o != null) {
            o.progresso(transferido, total);
        }
    }

    /**
     * Fecha a medição e guarda a linha da tentativa.
     * Só a primeira chamada depois de comecar() conta.
     */
    public static void fim(boolean noJogo, String porque) {
        String linha;
        File arquivo;
        synchronized (trava) {
            // inicioMs is 0 only when comecar has not run yet.
            if (inicioMs == 0 || fechada) {
                return;
            }
            fechada = true;
            // Closes the last open stage so that its time enters the line.
            fecharEtapa();
            linha = montarLinha(noJogo, porque);
            arquivo = pasta == null ? null : new File(pasta, ARQUIVO);
        }
        // The lock is already released here; guardar takes trava again for the file write.
        Log.i(TAG, linha);
        if (arquivo != null) {
            guardar(arquivo, linha);
        }
    }

    /** Marca, uma vez por tentativa, o tempo até o carregador sumir, junto com as notas nativas. */
    public static void carregadorSumiu() {
        long depois;
        File arquivo;
        synchronized (trava) {
            // A second call in the same attempt, or any call before comecar, does nothing.
            if (inicioMs == 0 || carregadorSumiuMs != 0) {
                return;
            }
            carregadorSumiuMs = SystemClock.elapsedRealtime();
            // Milliseconds since comecar on the monotonic clock, e.g. inicioMs 1000 and now 6230
            // give 5230.
            depois = carregadorSumiuMs - inicioMs;
            arquivo = pasta == null ? null : new File(pasta, ARQUIVO);
        }
        // Lê as notas nativas e grava numa thread à parte.
        // The leading two spaces mark the line as a note, for example "  jogo na tela: +5230 ms do
        // JOGAR | nativo: x +120"; it is a daemon thread, so it does not keep the process alive.
        Thread pintura = new Thread(() -> {
            String linha = "  jogo na tela: +" + depois + " ms do JOGAR" + lerNativo();
            Log.i(TAG, linha.trim());
            if (arquivo != null) {
                guardar(arquivo, linha);
            }
        }, "cricri-abertura");
        pintura.setDaemon(true);
        pintura.start();
    }

    /** Grava um relatório da falha na pasta externa. */
    public static void guardarFalha(String etapa, String motivo, Throwable erro) {
        // Any exception, including from the directory lookup, is only logged by class name; each
        // call writes a new file named with the current wall-clock time.
        try {
            File pastaPublica = Utilities.getExternalFusionCoreDirectory(null, null);
            File crash = new File(pastaPublica, "java_crash_" + System.currentTimeMillis() + ".txt");
            StringBuilder conteudo = new StringBuilder();
            conteudo.append("CriCri Mods: o jogo nao abriu\n");
            conteudo.append("Etapa: ").append(etapa != null ? etapa : "?").append('\n');
            // The reason is flattened to one line of at most 160 chars; the stack trace stays
            // multi-line.
            conteudo.append("Motivo: ").append(motivo != null ? umaLinha(motivo) : "?").append('\n');
            if (erro != null) {
                conteudo.append(Log.getStackTraceString(erro));
            }
            try (OutputStream out = new FileOutputStream(crash, false)) {
                out.write(conteudo.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log.w(TAG, "nao guardei a falha: " + e.getClass().getSimpleName());
        }
    }

    /**
     * The open stage, or null before the first etapa or after fim.
     */
    public static String etapaAtual() {
        synchronized (trava) {
            return etapaAtual;
        }
    }

    /** O conteúdo do arquivo de medidas, ou vazio. */
    public static String resumo(Context contexto) {
        // An absent, unreadable or over-64-KiB file yields "".
        String conteudo = ler(new File(contexto.getFilesDir(), ARQUIVO));
        return conteudo == null ? "" : conteudo.trim();
    }

    /** A última tentativa foi medida sem chegar ao jogo e sem marcar NAO ABRIU? */
    static boolean ultimaNaoChegouAoJogo(Context contexto) {
        return ultimaNaoChegouAoJogo(ler(new File(contexto.getFilesDir(), ARQUIVO)));
    }

    /**
     * True only when the last non-blank line is an attempt line without "NAO ABRIU". If a note
     * follows that attempt, as carregadorSumiu writes, the result is false, and so it is for a
     * null or empty file.
     */
    static boolean ultimaNaoChegouAoJogo(String conteudoArquivo) {
        if (conteudoArquivo == null) {
            return false;
        }

        String ultimaEntrada = null;
        for (String linha : conteudoArquivo.split("\n")) {
            if (!linha.trim().isEmpty()) {
                ultimaEntrada = linha;
            }
        }

        // Linhas que começam com "  " são notas, não tentativas.
        return ultimaEntrada != null
                && !ultimaEntrada.startsWith("  ")
                && !ultimaEntrada.contains("NAO ABRIU");
    }

    // Guarda o tempo da etapa atual e a zera.
    private static void fecharEtapa() {
        // Callers must hold trava. The gap between comecar and the first etapa is not stored,
        // because nothing is open then.
        long agora = SystemClock.elapsedRealtime();
        if (etapaAtual != null) {
            nomes.add(etapaAtual);
            tempos.add(agora - etapaDesde);
        }
        etapaDesde = agora;
        etapaAtual = null;
    }

    private static int indiceDe(String id) {
        for (int i = 0; i < ORDEM.length; i++) {
            if (ORDEM[i].equals(id)) {
                return i + 1;
            }
        }
        return 0;
    }

    // Uma linha curta é o formato do arquivo e do logcat.
    private static String montarLinha(boolean noJogo, String porque) {
        // The shape is "dd/MM HH:mm:ss primeira vez | app N ms: conferir 12 dados 340 | NAO ABRIU:
        // why". The app total is measured up to now, not summed from the stages; Locale.ROOT keeps
        // the digits ASCII.
        StringBuilder s = new StringBuilder();
        s.append(new SimpleDateFormat("dd/MM HH:mm:ss", Locale.ROOT)
                .format(new Date(inicioRelogio)));
        s.append(primeira ? " primeira vez" : " de novo");
        s.append(" | app ").append(SystemClock.elapsedRealtime() - inicioMs).append(" ms:");
        for (int i = 0; i < nomes.size(); i++) {
            s.append(' ').append(nomes.get(i)).append(' ').append(tempos.get(i));
        }
        if (!noJogo) {
            s.append(" | NAO ABRIU");
            if (porque != null && !porque.isEmpty()) {
                s.append(": ").append(umaLinha(porque));
            }
        }
        return s.toString();
    }

    /**
     * Copies pastaNativo and inicioMs under the lock and then reads the file without it.
     */
    private static String lerNativo() {
        File arquivo;
        long inicio;
        synchronized (trava) {
            if (pastaNativo == null) {
                return "";
            }
            arquivo = new File(pastaNativo, ARQUIVO_NATIVO);
            inicio = inicioMs;
        }
        return formatarNativo(ler(arquivo), inicio);
    }

    /** As notas nativas são linhas nome=carimbo; cada uma sai como o tempo desde o início. */
    static String formatarNativo(String texto, long inicioJava) {
        // The timestamps are subtracted directly from inicioJava, so they must be on the same
        // clock. With inicioJava 1000, "lib=1450" gives " lib +450", while "x=900", "=5" and "a=b"
        // are dropped. The result is " | nativo: lib +450", or "" when nothing remains.
        if (texto == null) {
            return "";
        }

        StringBuilder s = new StringBuilder();
        for (String linha : texto.split("\n")) {
            int igual = linha.indexOf('=');
            if (igual <= 0) {
                continue;
            }
            try {
                long carimbo = Long.parseLong(linha.substring(igual + 1).trim());
                // Notas de antes do início ficam de fora.
                if (carimbo >= inicioJava) {
                    s.append(' ').append(umaLinha(linha.substring(0, igual)))
                            .append(" +").append(carimbo - inicioJava);
                }
            } catch (NumberFormatException ignored) {
                // linha sem número fica de fora
            }
        }
        return s.length() == 0 ? "" : " | nativo:" + s;
    }

    /**
     * Turns CR and LF into spaces, trims, and cuts the text to 160 chars so that one log line
     * stays one line.
     */
    private static String umaLinha(String s) {
        String inteiro = s.replace('\n', ' ').replace('\r', ' ').trim();
        return inteiro.length() > 160 ? inteiro.substring(0, 160) : inteiro;
    }

    // Acrescenta a linha e mantém só as últimas GUARDAR tentativas, com suas notas.

    static void guardar(File arquivo, String linha) {
        // Holding trava across read and write stops fim and the carregadorSumiu thread from
        // overwriting each other's lines; blank lines are dropped when the file is rebuilt.
        synchronized (trava) {
            String atual = ler(arquivo);
            List<String> linhas = new ArrayList<>();
            if (atual != null) {
                for (String l : atual.split("\n")) {
                    if (!l.trim().isEmpty()) {
                        linhas.add(l);
                    }
                }
            }
            linhas.add(linha);
            int comeco = 0;
            int principais = 0;
            // Scans backwards, counting attempt lines. When the count passes GUARDAR at index i,
            // line i and everything before it are cut.
            for (int i = linhas.size() - 1; i >= 0; i--) {
                if (!linhas.get(i).startsWith("  ")) {
                    principais++;
                }
                if (principais > GUARDAR) {
                    comeco = i + 1;
                    // As notas da tentativa descartada saem junto com ela.
                    while (comeco < linhas.size() && linhas.get(comeco).startsWith("  ")) {
                        comeco++;
                    }
                    break;
                }
            }

            StringBuilder s = new StringBuilder();
            for (int i = comeco; i < linhas.size(); i++) {
                s.append(linhas.get(i)).append('\n');
            }
            try (OutputStream out = new FileOutputStream(arquivo, false)) {
                out.write(s.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                Log.w(TAG, "nao guardei a medida: " + e.getClass().getSimpleName());
            }
        }
    }

    // Lê o arquivo inteiro; acima de 64 KiB ele é ignorado.
    private static String ler(File arquivo) {
        // Returns null for a null, absent, non-regular or oversized file, or on any read error;
        // every caller treats null as "nothing saved".
        if (arquivo == null || !arquivo.isFile() || arquivo.length() > 64 * 1024) {
            return null;
        }
        try (InputStream in = new FileInputStream(arquivo)) {
            ByteArrayOutputStream saida = new ByteArrayOutputStream();
            byte[] pedaco = new byte[4096];
            int n;
            // read returns -1 at end of stream; 0 cannot happen with a non-empty buffer.
            while ((n = in.read(pedaco)) > 0) {
                saida.write(pedaco, 0, n);
            }
            return saida.toString("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
