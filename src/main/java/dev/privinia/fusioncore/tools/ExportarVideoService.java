/*
 * Foreground service (type mediaProjection) that records the screen into an MP4 for ExportarVideo.
 * ExportarVideo starts it after the user's consent, with the result code and data as extras, and
 * only on Android 10 or newer. onStartCommand goes to the foreground, registers through
 * servicoChegou (or stops) and hands the rest to a HandlerThread: every step of a recording, the
 * requests from the game (pedirInicio, pedirFim), the MediaProjection callback and a watchdog run
 * there one after another. The recording goes to a temporary file in the cache folder and is copied
 * to Movies through MediaStore when it ends. stopSelf is posted to the main looper.
 */
package dev.privinia.fusioncore.tools;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;

import dev.privinia.fusioncore.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Serviço que grava a tela para {@link ExportarVideo} e salva o MP4 em Filmes. */
public final class ExportarVideoService extends Service {

  private static final String CANAL = "exportar_video";
  private static final int ID = 7403;
  /** Without a poll of estado() for this long, the game is taken as gone. */
  private static final long SILENCIO_MS = 5000;
  /** Added to segundos to give the whole recording, from preparation to saving, its deadline. */
  private static final long MARGEM_MS = 30000;
  private static final long VIGIA_MS = 1000;

  private HandlerThread fundo;
  private Handler trabalho;

  /** Recording state, touched only on the trabalho thread. */
  private boolean terminado = true;
  private int idDaSessao;
  private long inicio;
  private long prazo;
  private File temporario;
  private MediaRecorder gravador;
  private MediaProjection projecao;
  private VirtualDisplay tela;

  /** Registered before createVirtualDisplay (required from API 34); runs on trabalho. */
  private final MediaProjection.Callback aoParar =
      new MediaProjection.Callback() {
        @Override
        public void onStop() {
          // Capture stopped from outside (system UI): a running recording is kept and saved.
          if (terminado) return;
          if (ExportarVideo.estadoAgora() == ExportarVideo.GRAVANDO) terminar(false);
          else desistir("A gravação da tela foi interrompida.");
        }
      };

  private final Runnable vigia =
      new Runnable() {
        @Override
        public void run() {
          if (terminado) return;
          long agora = SystemClock.uptimeMillis();
          // The consent screen pauses the game, so silence counts from the session start at most.
          if (agora - Math.max(ExportarVideo.ultimoPulso(), inicio) > SILENCIO_MS) {
            desistir("O jogo parou de responder e a gravação foi descartada.");
          } else if (agora - inicio > prazo) {
            desistir("A gravação passou do tempo e foi descartada.");
          } else {
            trabalho.postDelayed(this, VIGIA_MS);
          }
        }
      };

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    fundo = new HandlerThread(ExportarVideo.TAG);
    fundo.start();
    trabalho = new Handler(fundo.getLooper());
  }

  @Override
  public int onStartCommand(Intent intent, int flags, final int idInicio) {
    // startForeground comes first: the system requires it after startForegroundService, and the
    // media projection may only be taken while this service is in the foreground.
    try {
      startForeground(ID, aviso(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    } catch (Throwable t) {
      Log.w(ExportarVideo.TAG, "primeiro plano: " + t.getClass().getSimpleName());
      ExportarVideo.falhar("Não consegui começar a gravação.");
      stopSelf(idInicio);
      return START_NOT_STICKY;
    }
    if (intent == null || !ExportarVideo.servicoChegou(this)) {
      stopSelf(idInicio);
      return START_NOT_STICKY;
    }
    final int codigo = intent.getIntExtra(ExportarVideo.EXTRA_CODIGO, 0);
    final Intent dados = intent.getParcelableExtra(ExportarVideo.EXTRA_DADOS);
    trabalho.post(
        new Runnable() {
          @Override
          public void run() {
            preparar(codigo, dados, idInicio);
          }
        });
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    ExportarVideo.servicoSaiu(this);
    trabalho.post(
        new Runnable() {
          @Override
          public void run() {
            if (!terminado) desistir("A gravação da tela foi interrompida.");
          }
        });
    fundo.quitSafely();
    super.onDestroy();
  }

  /** Começa a gravar, se a captura estiver pronta. */
  void pedirInicio() {
    trabalho.post(
        new Runnable() {
          @Override
          public void run() {
            if (terminado || ExportarVideo.estadoAgora() != ExportarVideo.PRONTA) return;
            try {
              gravador.start();
              ExportarVideo.avancar(ExportarVideo.PRONTA, ExportarVideo.GRAVANDO);
            } catch (Throwable t) {
              Log.w(ExportarVideo.TAG, "comecar: " + t.getClass().getSimpleName());
              desistir("Não consegui começar a gravar.");
            }
          }
        });
  }

  /** Encerra: salva o vídeo ou, com {@code cancelar}, descarta. */
  void pedirFim(final boolean cancelar) {
    trabalho.post(
        new Runnable() {
          @Override
          public void run() {
            terminar(cancelar);
          }
        });
  }

  private void preparar(int codigo, Intent dados, int idInicio) {
    terminado = false;
    idDaSessao = idInicio;
    inicio = SystemClock.uptimeMillis();
    prazo = (long) (ExportarVideo.segundos * 1000) + MARGEM_MS;
    trabalho.postDelayed(vigia, VIGIA_MS);
    try {
      MediaProjectionManager mgr = getSystemService(MediaProjectionManager.class);
      projecao = mgr.getMediaProjection(codigo, dados);
      if (projecao == null) {
        desistir("O Android não liberou a gravação da tela.");
        return;
      }
      projecao.registerCallback(aoParar, trabalho);
      int largura = ExportarVideo.larguraTela;
      int altura = ExportarVideo.alturaTela;
      boolean som =
          checkSelfPermission(Manifest.permission.RECORD_AUDIO)
              == PackageManager.PERMISSION_GRANTED;
      temporario = File.createTempFile("exportar", ".mp4", getCacheDir());
      gravador = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
          ? new MediaRecorder(this) : new MediaRecorder();
      // MediaRecorder's order: sources, format, file, encoders, sizes, then prepare.
      if (som) gravador.setAudioSource(MediaRecorder.AudioSource.MIC);
      gravador.setVideoSource(MediaRecorder.VideoSource.SURFACE);
      gravador.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      gravador.setOutputFile(temporario.getAbsolutePath());
      gravador.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
      if (som) {
        gravador.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        gravador.setAudioSamplingRate(44100);
        gravador.setAudioEncodingBitRate(128000);
      }
      gravador.setVideoSize(largura, altura);
      gravador.setVideoFrameRate(30);
      gravador.setVideoEncodingBitRate(8000000);
      gravador.prepare();
      tela =
          projecao.createVirtualDisplay(
              ExportarVideo.TAG,
              largura,
              altura,
              getResources().getDisplayMetrics().densityDpi,
              DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
              gravador.getSurface(),
              null,
              trabalho);
      ExportarVideo.avancar(ExportarVideo.ABRINDO, ExportarVideo.PRONTA);
    } catch (Throwable t) {
      Log.w(ExportarVideo.TAG, "preparar: " + t.getClass().getSimpleName());
      desistir("Não consegui preparar a gravação.");
    }
  }

  private void terminar(boolean cancelar) {
    if (terminado) return;
    if (cancelar) {
      acabar();
      ExportarVideo.cancelado();
      return;
    }
    if (ExportarVideo.estadoAgora() != ExportarVideo.GRAVANDO) {
      desistir("Nada foi gravado.");
      return;
    }
    ExportarVideo.fechando();
    try {
      // stop throws when nothing usable was recorded.
      gravador.stop();
    } catch (RuntimeException e) {
      desistir("O vídeo ficou vazio.");
      return;
    }
    soltar();
    String pasta = Environment.DIRECTORY_MOVIES + "/" + getString(R.string.app_name);
    Uri uri;
    try {
      uri = salvar(pasta);
    } catch (Throwable t) {
      Log.w(ExportarVideo.TAG, "salvar: " + t.getClass().getSimpleName());
      desistir("Não consegui salvar o vídeo em " + pasta + ".");
      return;
    }
    acabar();
    ExportarVideo.salvo(uri, "Vídeo salvo em " + pasta + ".");
  }

  /** Copia o arquivo temporário para Filmes; pendente até a cópia terminar. */
  private Uri salvar(String pasta) throws IOException {
    ContentResolver cr = getContentResolver();
    ContentValues v = new ContentValues();
    v.put(MediaStore.Video.Media.DISPLAY_NAME, ExportarVideo.nomeDoArquivo);
    v.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
    v.put(MediaStore.Video.Media.RELATIVE_PATH, pasta);
    v.put(MediaStore.Video.Media.IS_PENDING, 1);
    Uri uri =
        cr.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), v);
    if (uri == null) throw new IOException("insert");
    try {
      try (InputStream in = new FileInputStream(temporario);
          OutputStream out = cr.openOutputStream(uri)) {
        if (out == null) throw new IOException("openOutputStream");
        byte[] buf = new byte[64 * 1024];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
      }
      v.clear();
      v.put(MediaStore.Video.Media.IS_PENDING, 0);
      cr.update(uri, v, null, null);
      return uri;
    } catch (IOException | RuntimeException e) {
      cr.delete(uri, null, null);
      throw e;
    }
  }

  /** Marca a falha e encerra. */
  private void desistir(String recado) {
    acabar();
    ExportarVideo.falhar(recado);
  }

  /** Ends the session: frees the capture, deletes the temporary file, stops the service. */
  private void acabar() {
    terminado = true;
    trabalho.removeCallbacks(vigia);
    soltar();
    if (temporario != null) temporario.delete();
    temporario = null;
    final int id = idDaSessao;
    // stopSelf with this session's start id leaves a newer start on this instance running.
    new Handler(Looper.getMainLooper())
        .post(
            new Runnable() {
              @Override
              public void run() {
                stopSelf(id);
              }
            });
  }

  private void soltar() {
    if (tela != null) tela.release();
    tela = null;
    if (gravador != null) gravador.release();
    gravador = null;
    if (projecao != null) {
      // Unregistered first, so our own stop does not come back through aoParar.
      try {
        projecao.unregisterCallback(aoParar);
        projecao.stop();
      } catch (Throwable t) {
        Log.w(ExportarVideo.TAG, "projecao: " + t.getClass().getSimpleName());
      }
    }
    projecao = null;
  }

  private Notification aviso() {
    NotificationManager nm = getSystemService(NotificationManager.class);
    nm.createNotificationChannel(
        new NotificationChannel(CANAL, "Exportar vídeo", NotificationManager.IMPORTANCE_LOW));
    return new Notification.Builder(this, CANAL)
        .setSmallIcon(R.drawable.ic_notificacao)
        .setContentTitle("Exportando vídeo")
        .setContentText("Gravando a tela do jogo.")
        .setOngoing(true)
        .build();
  }
}
