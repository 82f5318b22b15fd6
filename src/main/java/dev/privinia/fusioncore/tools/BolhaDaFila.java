/*
 * Runs a foreground service that polls a server for the user's place in a live queue and shows it
 * in an ongoing notification. When overlay permission is granted and none of this app's screens is
 * resumed, it also shows the position in a draggable floating capsule. The static entry points
 * find the Application by reflection, so they can be called from anywhere; ligar needs a key saved
 * by ChaveBr and records which server to use. Polling runs in perguntar on a background
 * HandlerThread, and perguntar reschedules itself after each round. Anything that touches windows,
 * notifications or stopSelf is posted to the main looper. A static count of resumed activities
 * decides whether the capsule hides and whether the game opens by itself. The service stops after
 * four hours, when the key is missing or rejected, or when the queue reports no entry or the state
 * "nasala".
 */
package dev.privinia.fusioncore.tools;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import dev.privinia.fusioncore.EntradaRapidaActivity;
import dev.privinia.fusioncore.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/** Bolha da fila da live sobre outros apps, com a posição também na notificação. */
public final class BolhaDaFila extends Service {

    /**
     * Any base other than TESTE maps to PRODUCAO in both ligar and onStartCommand, so only these
     * two servers are ever polled.
     */
    private static final String PRODUCAO = "https://servidor.example"; //$NON-NLS-1$
    private static final String TESTE = "https://servidor.example:22034"; //$NON-NLS-1$

    /**
     * CANAL is low importance and carries the position notification, which is updated constantly;
     * CANAL_VEZ is high importance and carries the one-off turn alert. Because ID and ID_VEZ
     * differ, posting one notification never replaces the other.
     */
    private static final String CANAL = "fila_da_live"; //$NON-NLS-1$
    private static final String CANAL_VEZ = "fila_da_live_vez"; //$NON-NLS-1$
    private static final int ID = 7101;
    private static final int ID_VEZ = 7102;
    /**
     * This one prefs file holds both the chosen base and the capsule's last dragged x/y.
     */
    private static final String PREFS = "fila_da_live"; //$NON-NLS-1$
    /**
     * 4 × 60 × 60 × 1000 = 14,400,000 ms. perguntar stops the service once this much time has
     * passed since onCreate, whatever the queue says.
     */
    private static final long MAXIMO_MS = 4 * 60 * 60 * 1000L;
    private static final String TAG = "CriCriFila"; //$NON-NLS-1$

    /** Liga a bolha, se houver chave salva. */
    public static void ligar(String base) {
        // Does nothing without an application or a saved key. The base goes into prefs so a start
        // without the extra still polls the same server. Lifecycle listening is registered before
        // the service starts. Any failure is only logged, so callers never see an exception.
        try {
            Context a = app();
            if (a == null || !ChaveBr.temChave(a)) {
                return;
            }
            String quem = TESTE.equals(base) ? TESTE : PRODUCAO;
            a.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
              .putString("base", quem).apply(); //$NON-NLS-1$
            ouvirTelas(a);
            Intent i = new Intent(a, BolhaDaFila.class).putExtra("base", quem); //$NON-NLS-1$
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O on, a service started this way must promptly call
                // startForeground, which onStartCommand does before anything else.
                a.startForegroundService(i);
            } else {
                a.startService(i);
            }
        } catch (Throwable t) {
            Log.w(TAG, "ligar: " + t.getClass().getSimpleName());
        }
    }

    /**
     * Stopping the service runs onDestroy, which cancels polling and removes the capsule; with no
     * application found this does nothing.
     */
    public static void desligar() {
        try {
            Context a = app();
            if (a != null) {
                a.stopService(new Intent(a, BolhaDaFila.class));
            }
        } catch (Throwable t) {
            Log.w(TAG, "desligar: " + t.getClass().getSimpleName());
        }
    }

    /** Manda para o ajuste de "exibir sobre outros apps". */
    public static void pedirPermissao() {
        try {
            Context a = app();
            // Returns early when permission is already granted. NEW_TASK is needed because the
            // context here is the Application, not an Activity.
            if (a == null || podeSobrepor(a)) {
                return;
            }
            a.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
              Uri.parse("package:" + a.getPackageName())) //$NON-NLS-1$
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable t) {
            Log.w(TAG, "pedirPermissao: " + t.getClass().getSimpleName());
        }
    }

    /**
     * Returns "1" only when overlays may be drawn; it returns "0" otherwise, including when no
     * application is found.
     */
    public static String permissao() {
        Context a = app();
        return a != null && podeSobrepor(a) ? "1" : "0"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** Permissao de "exibir sobre outros apps". */
    static boolean podeSobrepor(Context a) {
        return Settings.canDrawOverlays(a);
    }

    /**
     * Reads the current Application through reflection on ActivityThread, so the static entry
     * points need no Context argument. Any failure gives null, which every caller treats as "do
     * nothing".
     */
    private static Context app() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Throwable t) {
            return null;
        }
    }

    // Conta as telas do app em primeiro plano: com o app na frente a bolha
    // some e o jogo não é aberto sozinho.
    private static boolean ouvindoTelas;
    /**
     * Changed by the lifecycle callbacks and read by mostrar and vez, all on the main thread.
     */
    private static int telasDoAppNaFrente;

    private static synchronized void ouvirTelas(Context a) {
        // The flag makes registration happen once per process however often ligar runs. A context
        // that is not an Application is skipped, which leaves the count at zero, so the app then
        // always counts as not in front.
        if (ouvindoTelas || !(a instanceof Application)) {
            return;
        }
        ouvindoTelas = true;
        // A screen resumed before registration, such as the one calling ligar, counts as one.
        ActivityManager.RunningAppProcessInfo processo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(processo);
        if (processo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            telasDoAppNaFrente = 1;
        }
        ((Application) a).registerActivityLifecycleCallbacks(
          new Application.ActivityLifecycleCallbacks() {
              // Each resume adds one and each pause removes one, so the count is the number of
              // this app's screens currently resumed.
              public void onActivityResumed(Activity x) { telasDoAppNaFrente++; }
              public void onActivityPaused(Activity x) {
                  // Clamped at zero so a pause with no matching counted resume cannot push the
                  // count below zero.
                  telasDoAppNaFrente = Math.max(0, telasDoAppNaFrente - 1);
              }
              public void onActivityCreated(Activity x, Bundle s) {}
              public void onActivityStarted(Activity x) {}
              public void onActivityStopped(Activity x) {}
              public void onActivitySaveInstanceState(Activity x, Bundle s) {}
              public void onActivityDestroyed(Activity x) {}
          });
    }

    /**
     * tela posts to the main looper and rede to fundo. falhas counts consecutive failed polls for
     * back-off, and comecou is the start time checked against MAXIMO_MS.
     */
    private Handler tela, rede;
    private HandlerThread fundo;
    private int falhas;
    private long comecou;
    private String base = PRODUCAO;

    /**
     * Holds the last state seen so the turn alert fires only on a change. Starting empty makes a
     * first "chamado" or "embarque" count as a change.
     */
    private String estadoAntes = ""; //$NON-NLS-1$
    /**
     * -1 means no known position. subiu is the transient second line, shown until the time held in
     * subiuAte.
     */
    private int posicaoAntes = -1;
    private String subiu;
    private long subiuAte;
    private LinearLayout bolha;
    private TextView linha1, linha2, linha3;
    private WindowManager janelas;
    /** Set in onDestroy, so a poll answered after the stop shows nothing. */
    private boolean desligada;

    /**
     * Returns null because the service is only started, never bound.
     */
    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        tela = new Handler(Looper.getMainLooper());
        fundo = new HandlerThread("CriCriFila"); //$NON-NLS-1$
        fundo.start();
        // rede's looper lives on fundo, so perguntar and its blocking network call never run on
        // the main thread.
        rede = new Handler(fundo.getLooper());
        comecou = System.currentTimeMillis();
        // Channels must exist before onStartCommand posts the first notification on CANAL.
        canais();
    }

    @Override public int onStartCommand(Intent i, int flags, int startId) {
        try {
            // startForeground runs first on every start. If it throws, the service stops without
            // ever polling.
            Notification permanente = aviso(
              "Fila da live", "Você está na fila. A posição aparece aqui.");
            // On API 34 and later the special-use foreground type is passed explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(ID, permanente, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(ID, permanente);
            }
        } catch (Throwable t) {
            // Primeiro plano barrado: o serviço desiste.
            Log.w(TAG, "startForeground: " + t.getClass().getSimpleName());
            stopSelf();
            return START_NOT_STICKY;
        }
        // Fallback order for the server: the intent extra first, then the base saved by ligar,
        // then PRODUCAO.
        String quem = i != null ? i.getStringExtra("base") : null; //$NON-NLS-1$
        if (quem == null) {
            quem = getSharedPreferences(PREFS, MODE_PRIVATE).getString("base", PRODUCAO); //$NON-NLS-1$
        }
        base = TESTE.equals(quem) ? TESTE : PRODUCAO;
        // Descarta a consulta pendente antes de começar outra.
        rede.removeCallbacksAndMessages(null);
        rede.post(this::perguntar);
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        // Pending polls are dropped before the looper quits. Capsule removal is posted to the main
        // thread, where the window was added.
        rede.removeCallbacksAndMessages(null);
        fundo.quitSafely();
        desligada = true;
        tela.post(this::tirarBolha);
        super.onDestroy();
    }

    // Roda na linha de fundo; o que mexe na tela vai para a linha da tela.
    private void perguntar() {
        // Default delay of 5000 ms, used on success when the server sends no interval.
        long proxima = 5000;
        HttpURLConnection c = null;
        try {
            // Checked every round, so even a queue that never ends stops after MAXIMO_MS.
            if (System.currentTimeMillis() - comecou > MAXIMO_MS) {
                pararNaLinhaDaTela();
                return;
            }
            // The key is read on every round, so a key deleted elsewhere stops the service at the
            // next poll.
            String chave = ChaveBr.ler(this);
            if (chave == null) {
                pararNaLinhaDaTela();
                return;
            }
            c = (HttpURLConnection) new URL(base + "/api/mod/fila").openConnection(); //$NON-NLS-1$
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setRequestProperty("Authorization", "Bearer " + chave); //$NON-NLS-1$ //$NON-NLS-2$
            c.setRequestProperty("Accept", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
            int codigo = c.getResponseCode();
            if (codigo == HttpURLConnection.HTTP_OK) {
                String corpo;
                try (InputStream in = c.getInputStream()) {
                    // The body is capped at 64 KiB by ler before JSON parsing.
                    corpo = new String(ler(in), StandardCharsets.UTF_8);
                }
                // Only a 200 response resets the failure count.
                falhas = 0;
                JSONObject resposta = new JSONObject(corpo);
                // O servidor diz o intervalo; no mínimo 2 s.
                proxima = Math.max(2, resposta.optInt("proximaEmSeg", 5)) * 1000L; //$NON-NLS-1$
                JSONObject fila = resposta.optJSONObject("fila"); //$NON-NLS-1$
                // No queue object, or the state "nasala", ends the service instead of updating the
                // display.
                if (fila == null || "nasala".equals(fila.optString("estado"))) { //$NON-NLS-1$ //$NON-NLS-2$
                    pararNaLinhaDaTela();
                    return;
                }
                // The parsed object is handed to mostrar on the main thread, where all view and
                // notification work happens.
                tela.post(() -> mostrar(fila));
            } else if (codigo == HttpURLConnection.HTTP_UNAUTHORIZED
                    || codigo == HttpURLConnection.HTTP_FORBIDDEN) {
                // A rejected key stops the service with no retry.
                pararNaLinhaDaTela();
                return;
            } else {
                // Back-off for other status codes grows by 5 s per consecutive failure (5000,
                // 10000, 15000 ms…) and caps at 60000 from the 12th failure on.
                proxima = Math.min(60000, 5000L * ++falhas);
            }
        } catch (Throwable t) {
            // The same back-off applies to exceptions such as an 8 s timeout or malformed JSON;
            // only the class name is logged.
            proxima = Math.min(60000, 5000L * ++falhas);
            Log.w(TAG, "pergunta: " + t.getClass().getSimpleName());
        } finally {
            if (c != null) c.disconnect();
        }
        // Every path that did not stop reaches this line; this self-post is the polling loop.
        rede.postDelayed(this::perguntar, proxima);
    }

    /**
     * Reads in 4096-byte chunks until end of stream or until the running total passes 64 KiB, and
     * the chunk that crosses the limit is not written. For example, with full reads of a 70 KiB
     * body, 16 chunks (65536 bytes) are kept and the 17th is dropped.
     */
    private static byte[] ler(InputStream in) throws IOException {
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n, total = 0;
        while ((n = in.read(b)) > 0 && (total += n) <= 64 * 1024) saida.write(b, 0, n);
        return saida.toByteArray();
    }

    // Para o serviço pela linha da tela.
    private void pararNaLinhaDaTela() {
        // Posting to the main thread orders the stop after any mostrar already queued there;
        // onDestroy then runs on that thread.
        tela.post(this::stopSelf);
    }

    // Tudo que toca a janela roda só na linha da tela.
    private void mostrar(JSONObject fila) {
        if (desligada) return;
        String estado = fila.optString("estado"); //$NON-NLS-1$
        // The nick defaults to "CriCri" and is cut to 24 characters with control characters
        // replaced by spaces.
        String chefe = limpo(fila.optString("nick", "CriCri"), 24); //$NON-NLS-1$ //$NON-NLS-2$
        // Both an explicit null and a missing "posicao" become -1.
        int posicao = fila.isNull("posicao") ? -1 : fila.optInt("posicao", -1); //$NON-NLS-1$ //$NON-NLS-2$
        double chance = fila.optDouble("chance", 0); //$NON-NLS-1$

        // Mostra por 15 s quando a posição muda.
        if (posicao > 0 && posicaoAntes > 0 && posicao != posicaoAntes) {
            subiu = posicao < posicaoAntes ? "Subiu " + (posicaoAntes - posicao) : "Voltou para o fim";
            subiuAte = System.currentTimeMillis() + 15000;
        }
        // Overwritten on every poll, even with -1, so a change after an unknown position shows no
        // message.
        posicaoAntes = posicao;

        String primeira, segunda = "", terceira; //$NON-NLS-1$
        // "chamado" and "embarque" have fixed texts; any other state shows the waiting line.
        switch (estado) {
            case "chamado": //$NON-NLS-1$
                primeira = "Sua vez na fila de " + chefe;
                terceira = "Toque aqui se o jogo não abrir";
                segunda = "Entrando na sala...";
                break;
            case "embarque": //$NON-NLS-1$
                primeira = "Você joga na próxima";
                terceira = "O jogo abre sozinho";
                segunda = "Partida do " + chefe;
                break;
            default:
                // For example, posicao 3 gives "Fila do X: 3º", and a position of zero or less gives
                // "na fila".
                primeira = "Fila do " + chefe + ": " + (posicao > 0 ? posicao + "\u00ba" : "na fila");
                if (subiu != null && System.currentTimeMillis() < subiuAte) segunda = subiu;
                // For example, chance 0.375 with pontos 12.0 gives "Sorteada 38% · 12 pontos".
                terceira = "Sorteada " + Math.round(chance * 100) + "% \u00b7 "
                  + fmt(fila.optDouble("pontos", 0)) + " pontos";
                break;
        }

        NotificationManager gerenciador = getSystemService(NotificationManager.class);
        // Posting with the foreground ID replaces the ongoing notification in place;
        // setOnlyAlertOnce keeps the updates silent.
        if (gerenciador != null) gerenciador.notify(ID, aviso(primeira, segunda));

        if (!estado.equals(estadoAntes)) {
            // Transição, não cada sondagem: o celular não apita a cada pouco.
            if (estado.equals("embarque") || estado.equals("chamado")) { //$NON-NLS-1$ //$NON-NLS-2$
                vez(primeira, segunda);
            }
            // Updated for every state, so a sequence of "chamado", then the waiting state, then
            // "chamado" alerts twice.
            estadoAntes = estado;
        }

        // A bolha só aparece com a permissão e com o app fora da frente; com o
        // app na frente basta a notificação.
        boolean naFrente = telasDoAppNaFrente > 0;
        // The capsule is hidden rather than removed, so it keeps its window and position for
        // reuse.
        if (!podeSobrepor(this) || naFrente) {
            if (bolha != null) bolha.setVisibility(View.GONE);
            return;
        }
        garantirBolha();
        // garantirBolha leaves bolha null when adding the window fails.
        if (bolha == null) return;
        linha1.setText(primeira);
        linha2.setText(segunda);
        linha2.setVisibility(segunda.isEmpty() ? View.GONE : View.VISIBLE);
        linha3.setText(terceira);
        // The first line is green when called, amber when boarding, and the normal text color
        // otherwise.
        int cor = estado.equals("chamado") ? R.color.cricri_ok //$NON-NLS-1$
          : estado.equals("embarque") ? R.color.cricri_warning : R.color.cricri_texto; //$NON-NLS-1$
        linha1.setTextColor(getColor(cor));
        // Only "Subiu…" messages get the green color on the second line.
        linha2.setTextColor(getColor(segunda.startsWith("Subiu") //$NON-NLS-1$
          ? R.color.cricri_ok : R.color.cricri_secundario));
        bolha.setVisibility(View.VISIBLE);
    }

    // Vibra, avisa no canal de prioridade alta e abre o jogo quando o app não
    // está na frente.
    private void vez(String titulo, String corpo) {
        try {
            Vibrator v = getSystemService(Vibrator.class);
            if (v != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Pattern: wait 0 ms, vibrate 250 ms, pause 150 ms, vibrate 250 ms; -1 means no
                // repeat. Vibration happens only from Android O on.
                v.vibrate(VibrationEffect.createWaveform(
                  new long[]{0, 250, 150, 250}, -1));
            }
        } catch (Throwable t) {
            // Celular sem vibração não perde o aviso.
        }
        NotificationManager gerenciador = getSystemService(NotificationManager.class);
        if (gerenciador != null) {
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
              ? new Notification.Builder(this, CANAL_VEZ) : new Notification.Builder(this);
            // Auto-cancel removes the alert when tapped, and the tap opens EntradaRapidaActivity
            // through abrirJogo.
            b.setSmallIcon(R.drawable.ic_notificacao)
              .setColor(getColor(R.color.cricri_accent))
              .setContentTitle(titulo).setContentText(corpo).setAutoCancel(true)
              .setContentIntent(abrirJogo());
            gerenciador.notify(ID_VEZ, b.build());
        }
        // EntradaRapidaActivity is started directly only when none of this app's screens is
        // resumed and overlay permission exists; a failure is only logged.
        if (telasDoAppNaFrente == 0 && podeSobrepor(this)) {
            try {
                startActivity(new Intent(this, EntradaRapidaActivity.class)
                  .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Throwable t) {
                Log.w(TAG, "abrir o jogo: " + t.getClass().getSimpleName());
            }
        }
    }

    // Cápsula arrastável sobre outros apps; a posição fica salva e um toque
    // sem arrastar abre o jogo.
    private void garantirBolha() {
        // Built once and reused; tirarBolha and a failed build reset it to null so the next call
        // builds it again.
        if (bolha != null) return;
        try {
            janelas = getSystemService(WindowManager.class);
            bolha = new LinearLayout(this);
            bolha.setOrientation(LinearLayout.VERTICAL);
            int pad = dp(10);
            bolha.setPadding(pad, dp(8), pad, dp(8));
            GradientDrawable fundoBolha = new GradientDrawable();
            fundoBolha.setColor(getColor(R.color.cricri_barra));
            fundoBolha.setCornerRadius(dp(12));
            fundoBolha.setStroke(dp(1), getColor(R.color.cricri_linha));
            bolha.setBackground(fundoBolha);

            linha1 = texto(16, true);
            linha2 = texto(14, false);
            linha3 = texto(14, false);
            linha3.setTextColor(getColor(R.color.cricri_secundario));
            bolha.setMinimumHeight(dp(48));
            bolha.addView(linha1);
            bolha.addView(linha2);
            bolha.addView(linha3);

            // API O and later require TYPE_APPLICATION_OVERLAY for overlays; TYPE_PHONE is used
            // below that.
            int tipo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
              ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
              : WindowManager.LayoutParams.TYPE_PHONE;
            // NOT_FOCUSABLE sends key input to the app underneath, and NO_LIMITS lets the capsule
            // be dragged partly off screen.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
              WindowManager.LayoutParams.WRAP_CONTENT,
              WindowManager.LayoutParams.WRAP_CONTENT, tipo,
              WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
              PixelFormat.TRANSLUCENT);
            // x/y are offsets from the top-left corner. The last dragged position is restored,
            // with a default of 12 dp by 80 dp.
            lp.gravity = Gravity.TOP | Gravity.START;
            SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
            lp.x = p.getInt("x", dp(12)); //$NON-NLS-1$
            lp.y = p.getInt("y", dp(80)); //$NON-NLS-1$

            bolha.setOnTouchListener(new View.OnTouchListener() {
                int x0, y0; float toqueX, toqueY; boolean moveu;
                @Override public boolean onTouch(View v, MotionEvent e) {
                    switch (e.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            // Raw screen coordinates keep the offset stable while the view itself
                            // moves under the finger.
                            toqueX = e.getRawX(); toqueY = e.getRawY();
                            x0 = lp.x; y0 = lp.y; moveu = false;
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            int mx = (int) (e.getRawX() - toqueX);
                            int my = (int) (e.getRawY() - toqueY);
                            // Drags within 6 dp on both axes still count as a tap. At density 2.0
                            // that is 12 px, so a 10 px wobble still opens the game.
                            if (Math.abs(mx) > dp(6) || Math.abs(my) > dp(6)) moveu = true;
                            lp.x = x0 + mx;
                            lp.y = y0 + my;
                            try { janelas.updateViewLayout(bolha, lp); }
                            catch (Throwable t) { /* sumiu da janela */ }
                            return true;
                        case MotionEvent.ACTION_UP:
                            if (moveu) {
                                // The position is saved only after a real drag, so a tap never
                                // moves the stored spot.
                                p.edit().putInt("x", lp.x).putInt("y", lp.y).apply(); //$NON-NLS-1$ //$NON-NLS-2$
                            } else {
                                try { abrirJogo().send(); } catch (Throwable t) { /* noop */ }
                            }
                            return true;
                        default:
                            return false;
                    }
                }
            });
            // If adding fails, for example after the permission is revoked, the catch clears bolha
            // so a later mostrar retries.
            janelas.addView(bolha, lp);
        } catch (Throwable t) {
            Log.w(TAG, "bolha: " + t.getClass().getSimpleName());
            bolha = null;
        }
    }

    private void tirarBolha() {
        if (bolha == null) return;
        // Removal errors are ignored and the reference is cleared anyway, so a second call does
        // nothing.
        try { janelas.removeView(bolha); } catch (Throwable t) { /* noop */ }
        bolha = null;
    }

    private TextView texto(int sp, boolean negrito) {
        TextView t = new TextView(this);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(getColor(R.color.cricri_texto));
        if (negrito) t.setTypeface(t.getTypeface(), Typeface.BOLD);
        // Text is capped at 240 dp wide, so long lines wrap instead of widening the capsule.
        t.setMaxWidth(dp(240));
        return t;
    }

    /**
     * Converts dp to whole pixels for the current screen; for example, dp(10) at density 2.0 gives
     * 20 px.
     */
    private int dp(int valor) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valor,
          getResources().getDisplayMetrics()));
    }

    private PendingIntent abrirJogo() {
        // With request code 0 and UPDATE_CURRENT, the notification, the alert and a capsule tap
        // all share one PendingIntent. Android 12 and later require the IMMUTABLE flag.
        return PendingIntent.getActivity(this, 0,
          new Intent(this, EntradaRapidaActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void canais() {
        // Channels exist only from Android O on; older versions use the channel-less builder
        // elsewhere.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager gerenciador = getSystemService(NotificationManager.class);
        if (gerenciador == null) return;
        // Silencioso: isto atualiza o tempo inteiro enquanto corre.
        gerenciador.createNotificationChannel(new NotificationChannel(CANAL,
          "Fila da live (posição)", NotificationManager.IMPORTANCE_LOW)); //$NON-NLS-1$
        gerenciador.createNotificationChannel(new NotificationChannel(CANAL_VEZ,
          "Fila da live (sua vez)", NotificationManager.IMPORTANCE_HIGH)); //$NON-NLS-1$
    }

    private Notification aviso(String primeira, String segunda) {
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          ? new Notification.Builder(this, CANAL) : new Notification.Builder(this);
        // Ongoing keeps the position notification from being swiped away, and setOnlyAlertOnce
        // silences the frequent updates.
        return b.setSmallIcon(R.drawable.ic_notificacao)
          .setColor(getColor(R.color.cricri_accent))
          .setContentTitle(primeira).setContentText(segunda)
          .setOngoing(true).setOnlyAlertOnce(true).setContentIntent(abrirJogo())
          .build();
    }

    // Troca caracteres de controle por espaço e corta no tamanho dado.
    private static String limpo(String original, int tamanho) {
        // For example, "Ana\tBia" becomes "Ana Bia", and a 30-character nick with tamanho 24 keeps
        // its first 24 characters; null gives "".
        if (original == null) return ""; //$NON-NLS-1$
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < original.length() && s.length() < tamanho; i++) {
            char c = original.charAt(i);
            s.append(c < 32 ? ' ' : c);
        }
        return s.toString();
    }

    /**
     * Whole numbers lose their decimals and others get one decimal with a comma, so 12.0 gives
     * "12" and 3.14 gives "3,1".
     */
    private static String fmt(double n) {
        return n == Math.floor(n) ? String.valueOf((long) n)
          : String.format(Locale.ROOT, "%.1f", n).replace('.', ',');
    }
}
