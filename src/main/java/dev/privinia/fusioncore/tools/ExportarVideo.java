/*
 * Drives a screen-capture MP4 export as a small state machine held in static volatile fields and
 * changed under the class lock. pedir moves to PEDINDO and adds a headless Consentimento fragment
 * on the UI thread; that fragment asks for the microphone, then for screen capture, and on
 * approval consentiu moves to ABRINDO and starts ExportarVideoService as a foreground service with
 * the result code and data as extras. The package-private methods further down are the only other
 * ways the state changes. The game polls estado() and recado(), and each poll records a timestamp.
 */
package dev.privinia.fusioncore.tools;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

/**
 * Exporta o vídeo da gravação em MP4 por captura da tela.
 *
 * <p>Exige Android 10 (API 29). Um {@link android.app.Fragment} sem UI pede as permissões e o
 * serviço {@link ExportarVideoService} faz a gravação. O jogo sonda {@link #estado()} e mostra o
 * {@link #recado()}.
 */
public final class ExportarVideo {

  /**
   * States PEDINDO through FECHANDO count as active (see ativo); NADA, SALVO and FALHOU are idle,
   * so a new pedir is accepted only from those.
   */
  public static final int NADA = 0;
  public static final int PEDINDO = 1;
  public static final int ABRINDO = 2;
  public static final int PRONTA = 3;
  public static final int GRAVANDO = 4;
  public static final int FECHANDO = 5;
  public static final int SALVO = 6;
  public static final int FALHOU = 7;

  private static volatile int estado = NADA;
  private static volatile String recado = "";
  private static volatile Uri uriSalva;
  /**
   * Capture parameters stored by pedir for the service side; they are overwritten on every
   * accepted request.
   */
  static volatile int larguraTela;
  static volatile int alturaTela;
  static volatile float segundos;
  static volatile String nomeDoArquivo;
  /**
   * Written on every estado() poll and exposed through ultimoPulso().
   */
  private static volatile long ultimoPulso;

  /** O serviço de gravação, enquanto estiver vivo. */
  private static ExportarVideoService servico;

  static final String TAG = "CriCriExportar";
  static final String EXTRA_CODIGO = "cricri.exportar.codigo";
  static final String EXTRA_DADOS = "cricri.exportar.dados";
  private static final String ETIQUETA = "cricri_exportar_consentimento";

  private ExportarVideo() {}

  /** Pede a permissão de gravar a tela. */
  public static int pedir(
      final Activity activity,
      int larguraTela,
      int alturaTela,
      float segundosGravados,
      String nome) {
    synchronized (ExportarVideo.class) {
      // An export already in progress makes this call a silent no-op.
      if (ativo(estado)) return 0;
      recado = "";
      uriSalva = null;
      ExportarVideo.larguraTela = larguraTela;
      ExportarVideo.alturaTela = alturaTela;
      ExportarVideo.segundos = segundosGravados;
      ExportarVideo.nomeDoArquivo = nome;
      estado = PEDINDO;
    }
    // The state is set to PEDINDO first so that falhar, which only acts while active, can record
    // these early failures as FALHOU.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      falhar("Exportar vídeo precisa do Android 10 ou mais novo.");
      return 0;
    }
    if (activity == null) {
      falhar("Não achei a tela do jogo.");
      return 0;
    }
    // Fragment transactions must run on the UI thread; commitAllowingStateLoss avoids an exception
    // if the activity has already saved its state.
    activity.runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            try {
              activity
                  .getFragmentManager()
                  .beginTransaction()
                  .add(new Consentimento(), ETIQUETA)
                  .commitAllowingStateLoss();
            } catch (Throwable t) {
              Log.w(TAG, "fragment: " + t.getClass().getSimpleName());
              falhar("Não consegui pedir a permissão de gravar a tela.");
            }
          }
        });
    return 0;
  }

  /** Pede ao serviço que comece a gravar; sem serviço, não faz nada. */
  public static int comecar() {
    ExportarVideoService sv;
    synchronized (ExportarVideo.class) {
      // The reference is copied under the lock and the call is made outside it, so the service
      // never runs while the class lock is held.
      sv = servico;
    }
    if (sv != null) sv.pedirInicio();
    return 0;
  }

  /**
   * Pede ao serviço que encerre a gravação. Sem serviço, um pedido ainda em andamento volta a
   * {@link #NADA}.
   *
   * @param forcar repassado ao serviço ao encerrar.
   */
  public static int parar(boolean forcar) {
    ExportarVideoService sv;
    synchronized (ExportarVideo.class) {
      sv = servico;
      if (sv == null) {
        // A request cancelled before the service registers resets to NADA; a late consent is then
        // ignored by consentiu's PEDINDO check, and servicoChegou refuses the service because the
        // state is no longer ABRINDO.
        if (estado == PEDINDO || estado == ABRINDO) estado = NADA;
        return 0;
      }
    }
    sv.pedirFim(forcar);
    return 0;
  }

  public static int estado() {
    ultimoPulso = SystemClock.uptimeMillis();
    return estado;
  }

  /** Mensagem do último resultado, nunca null. */
  public static String recado() {
    return recado == null ? "" : recado;
  }

  /** Volta a {@link #NADA} quando não há operação em curso. */
  public static synchronized int esquecer() {
    // Clears SALVO or FALHOU only; recado and uriSalva are kept, so compartilhar still works
    // afterwards.
    if (!ativo(estado)) estado = NADA;
    return 0;
  }

  /** Abre o menu de compartilhar com o último vídeo salvo. */
  public static boolean compartilhar(final Activity activity, final String titulo) {
    // Read without the lock; volatile is enough for this single reference.
    final Uri uri = uriSalva;
    if (uri == null || activity == null) return false;
    activity.runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            try {
              Intent enviar =
                  new Intent(Intent.ACTION_SEND)
                      .setType("video/mp4")
                      .putExtra(Intent.EXTRA_STREAM, uri)
                      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
              activity.startActivity(Intent.createChooser(enviar, titulo));
            } catch (Throwable t) {
              Log.w(TAG, "compartilhar: " + t.getClass().getSimpleName());
            }
          }
        });
    return true;
  }

  /** Última vez que o jogo consultou {@link #estado()}. */
  static long ultimoPulso() {
    return ultimoPulso;
  }

  static int estadoAgora() {
    return estado;
  }

  /** Marca falha e guarda o recado, só se houver operação em curso. */
  static synchronized void falhar(String mensagem) {
    // Once SALVO, NADA or FALHOU, later failures are ignored, so the first failure message is the
    // one kept.
    if (!ativo(estado)) return;
    recado = mensagem;
    estado = FALHOU;
  }

  static synchronized void cancelado() {
    // Unconditional, unlike falhar and fechando.
    estado = NADA;
  }

  /** Troca de estado só se o atual for o esperado. */
  static synchronized void avancar(int esperado, int proximo) {
    // Compare-and-set under the class lock, so a stale transition is dropped when another path has
    // already moved the state.
    if (estado == esperado) estado = proximo;
  }

  static synchronized void fechando() {
    if (ativo(estado)) estado = FECHANDO;
  }

  static synchronized void salvo(Uri uri, String mensagem) {
    // Unconditional: records the result whatever the current state is.
    uriSalva = uri;
    recado = mensagem == null ? "" : mensagem;
    estado = SALVO;
  }

  /** Registra o serviço, só se a captura estiver abrindo. */
  static synchronized boolean servicoChegou(ExportarVideoService sv) {
    if (estado != ABRINDO) return false;
    servico = sv;
    return true;
  }

  static synchronized void servicoSaiu(ExportarVideoService sv) {
    // Clears only if the same instance is registered, so an old service leaving cannot unregister
    // a newer one.
    if (servico == sv) servico = null;
  }

  private static void consentiu(int codigo, Intent dados) {
    synchronized (ExportarVideo.class) {
      // Accepts only the first consent for a pending request; the lock is released before starting
      // the service.
      if (estado != PEDINDO) return;
      estado = ABRINDO;
    }
    try {
      Context app = app();
      // codigo is the activity result code, passed on together with the capture data.
      Intent it =
          new Intent(app, ExportarVideoService.class)
              .putExtra(EXTRA_CODIGO, codigo)
              .putExtra(EXTRA_DADOS, dados);
      app.startForegroundService(it);
    } catch (Throwable t) {
      Log.w(TAG, "servico: " + t.getClass().getSimpleName());
      falhar("Não consegui começar a gravação.");
    }
  }

  private static boolean ativo(int e) {
    // States 1 to 5 inclusive.
    return e >= PEDINDO && e <= FECHANDO;
  }

  /** Obtém o Application atual por reflexão. */
  static Context app() throws Exception {
    // Throws if the reflection fails; every caller catches Throwable and turns it into a failure
    // message.
    return (Context)
        Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication")
            .invoke(null);
  }

  /** Fragment sem UI que pede as permissões de som e de captura da tela. */
  public static final class Consentimento extends Fragment {
    private static final int PEDIDO_SOM = 7401;
    private static final int PEDIDO_TELA = 7402;

    /**
     * Set once a final answer or error is handled, so onDestroy does not report a second failure.
     */
    private boolean respondeu;

    @Override
    public void onCreate(Bundle estado) {
      super.onCreate(estado);
      try {
        Context app = app();
        // O microfone é pedido antes da captura da tela.
        if (app.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            == android.content.pm.PackageManager.PERMISSION_GRANTED) {

          // With the microphone already granted, the audio prompt is skipped.
          pedirTela();
        } else {
          requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, PEDIDO_SOM);
        }
      } catch (Throwable t) {
        desistir("Não consegui pedir a permissão de gravar a tela.", t);
      }
    }

    @Override
    public void onRequestPermissionsResult(int codigo, String[] permissoes, int[] resultados) {
      // The grant results are never read: capture is requested whether audio was allowed or not.
      if (codigo != PEDIDO_SOM) return;
      // Segue para a captura mesmo se o som for negado.
      try {
        pedirTela();
      } catch (Throwable t) {
        desistir("Não consegui pedir a permissão de gravar a tela.", t);
      }
    }

    private void pedirTela() throws Exception {
      MediaProjectionManager mgr =
          (MediaProjectionManager) app().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
      Intent pedir;
      // From API 34 the request is built with a config for the default display; older versions use
      // the plain intent.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        pedir = mgr.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay());
      } else {
        pedir = mgr.createScreenCaptureIntent();
      }
      startActivityForResult(pedir, PEDIDO_TELA);
    }

    @Override
    public void onActivityResult(int codigo, int resultado, Intent dados) {
      if (codigo != PEDIDO_TELA) return;
      respondeu = true;
      // The fragment is removed before handling the answer, so its onDestroy then finds respondeu
      // already set.
      remover();
      if (resultado != Activity.RESULT_OK || dados == null) {
        falhar("Exportação cancelada: você não permitiu gravar a tela.");
        return;
      }
      // Only RESULT_OK with non-null data reaches here.
      consentiu(resultado, dados);
    }

    @Override
    public void onDestroy() {
      super.onDestroy();
      // Destruído sem resposta conta como falha.
      if (!respondeu) falhar("A permissão de gravar a tela não respondeu.");
    }

    private void desistir(String recado, Throwable t) {
      Log.w(TAG, "consentimento: " + t.getClass().getSimpleName());
      respondeu = true;
      falhar(recado);
      remover();
    }

    private void remover() {
      try {
        // Also commitAllowingStateLoss, since this may run after the activity has saved its state.
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
      } catch (Throwable ignorada) {
        // falha ao remover é ignorada
      }
    }
  }
}
