/*
 * Drives the BolhaDaFila service as the game's mod does, against ServidorDoSite, and checks its
 * notifications (ids 7101 and 7102), its floating capsule and when it stops itself. antes resets
 * the server, the overlay permission and two static fields of BolhaDaFila, because statics outlive
 * a test and would carry screen-tracking state into the next one. ligarNaFila is the shared setup:
 * save the key, join the queue with FilaBr, call ligar, then build the started service by hand and
 * wait for the first position title. Tests then change the key's queue state on the server and
 * call proximaSondagem, which advances the main looper's clock until the next poll request reaches
 * the server from another thread.
 */
package dev.privinia.fusioncore.tools;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import dev.privinia.fusioncore.EntradaRapidaActivity;
import stubs.Dispositivo;
import stubs.servidor.ServidorDoSite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The queue bubble the game's mod turns on, against the server stand-in, and its states. */
@RunWith(RobolectricTestRunner.class)
public class BolhaDaFilaTest {
    /**
     * The server path whose request count marks each poll.
     */
    private static final String FILA = "/api/mod/fila";
    private Application app;
    /**
     * The second key ServidorDoSite lists after zerar, used to join the queue and to save as the
     * game's key.
     */
    private String chave;

    @Before
    public void antes() throws Exception {
        Dispositivo.preparar(false);
        ServidorDoSite.zerar();
        ShadowSettings.setCanDrawOverlays(false);
        // Set by reflection; a screen count left over from an earlier test would otherwise hide or
        // show the capsule.
        ReflectionHelpers.setStaticField(BolhaDaFila.class, "ouvindoTelas", false);
        ReflectionHelpers.setStaticField(BolhaDaFila.class, "telasDoAppNaFrente", 0);
        app = RuntimeEnvironment.getApplication();
        // Each test starts with the process reported as cached rather than foreground.
        processoNaFrente(false);
        chave = ServidorDoSite.chaves().get(1);
        ServidorDoSite.abrirLive("live-cricri", true, true);
    }

    /**
     * Checks the condition up to 300 times, 10 ms apart, running due main-looper work each round,
     * for about three seconds of real time; the final assert fails the test on timeout.
     */
    private static void ate(BooleanSupplier condicao) throws InterruptedException {
        for (int i = 0; i < 300 && !condicao.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condicao.getAsBoolean());
    }

    /** Moves the clock until the next poll reaches the server. */
    private static void proximaSondagem() throws InterruptedException {
        int antes = ServidorDoSite.pedidos(FILA);
        // Advances the virtual clock one second at a time, for up to 70 seconds, and sleeps 20 ms
        // of real time so the background request can reach the server; it stops once the count
        // grows, and ate then confirms that it did.
        for (int i = 0; i < 70 && ServidorDoSite.pedidos(FILA) == antes; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        ate(() -> ServidorDoSite.pedidos(FILA) > antes);
    }

    /** What the platform says of this process: a screen of it in front, or none. */
    private void processoNaFrente(boolean naFrente) {
        ActivityManager.RunningAppProcessInfo processo = new ActivityManager.RunningAppProcessInfo();
        processo.pid = Process.myPid();
        processo.importance = naFrente ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // Replaces the platform's process list with only this process, at the chosen importance.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(processo));
    }

    /** A request to the stand-in waits for its lock, which the test holds. */
    private static boolean servidorEsperando() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // ServidorDoSite's request threads are recognised by this thread name; BLOCKED means
            // one is waiting for the class lock.
            if (t.getName().equals("stubs.servidor.pedido") && t.getState() == Thread.State.BLOCKED) return true;
        }
        return false;
    }

    private String titulo(int id) {
        // The title of the posted notification with this id, or null when none is posted.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** As the mod does: the key from the game, in the live's queue, then ligar. */
    private ServiceController<BolhaDaFila> ligarNaFila() throws Exception {
        ChaveBr.salvarDoJogo(chave);
        boolean[] entrou = {false};
        // entrou flips only on a successful join, so ate waits for success rather than for any
        // answer.
        FilaBr.entrar(app, "live-cricri", e -> entrou[0] = e.ok);
        ate(() -> entrou[0]);
        BolhaDaFila.ligar("https://servidor.example");
        // Robolectric records service starts instead of running them, so the recorded Intent is
        // checked to be for BolhaDaFila and then used to create and start it.
        Intent inicio = shadowOf(app).getNextStartedService();
        assertEquals(BolhaDaFila.class.getName(), inicio.getComponent().getClassName());
        ServiceController<BolhaDaFila> s = Robolectric.buildService(BolhaDaFila.class, inicio).create().startCommand(0, 1);
        // This key is 4th in the server's queue, so the first poll titles notification 7101 with
        // that position.
        ate(() -> "Fila do CriCri: 4º".equals(titulo(7101)));
        return s;
    }

    @Test
    public void mostraAPosicaoEParaNaSala() throws Exception {
        // Stopped while a poll waits for the server: its answer shows nothing after the stop.
        ServiceController<BolhaDaFila> parada = ligarNaFila();
        // Holding the ServidorDoSite class lock makes the next poll's request block inside the
        // server; the loop advances the clock until such a blocked thread exists, and destroy runs
        // while it still waits.
        synchronized (ServidorDoSite.class) {
            ServidorDoSite.estadoNaFila(chave, "chamado");
            for (int i = 0; i < 70 && !servidorEsperando(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Thread.sleep(20);
            }
            assertTrue(servidorEsperando());
            parada.destroy();
        }
        ((HandlerThread) ReflectionHelpers.getField(parada.get(), "fundo")).join(10_000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(titulo(7101));
        assertNull(titulo(7102));

        // A fresh service in the esperando state; once the state turns to nasala, the next poll
        // makes the service stop itself.
        ServidorDoSite.estadoNaFila(chave, "esperando");
        ServiceController<BolhaDaFila> s = ligarNaFila();
        ServidorDoSite.estadoNaFila(chave, "nasala");
        proximaSondagem();
        ate(() -> shadowOf(s.get()).isStoppedBySelf());
    }

    @Test
    public void estadosDaFilaNaBolhaENoAviso() throws Exception {
        // With overlay permission granted, the capsule view is created and shown.
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<BolhaDaFila> s = ligarNaFila();
        BolhaDaFila bolha = s.get();
        View capsula = ReflectionHelpers.getField(bolha, "bolha");
        assertEquals(View.VISIBLE, capsula.getVisibility());
        TextView linha3 = ReflectionHelpers.getField(bolha, "linha3");
        assertEquals("Sorteada 100% · 4 pontos", linha3.getText().toString());

        // "chamado": alert and the game opened, once per change of state, not per poll.
        ServidorDoSite.estadoNaFila(chave, "chamado");
        proximaSondagem();
        // On the change to chamado, both notifications get the same title and the quick-entry
        // activity is started; the poll after it runs in the same state.
        ate(() -> "Sua vez na fila de CriCri".equals(titulo(7102)));
        assertEquals("Sua vez na fila de CriCri", titulo(7101));
        assertEquals(EntradaRapidaActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        proximaSondagem();
        ServidorDoSite.estadoNaFila(chave, "embarque");
        proximaSondagem();
        // Only one activity start is left after the repeated chamado poll and the change to
        // embarque, which fits one start per change of state; it is consumed, and none remains.
        ate(() -> "Você joga na próxima".equals(titulo(7101)));
        assertEquals("Você joga na próxima", titulo(7102));
        shadowOf(app).getNextStartedActivity();
        assertNull(shadowOf(app).getNextStartedActivity());

        // With a screen of the app in front the capsule hides and the game is not opened.
        Robolectric.buildActivity(Activity.class).setup();
        ServidorDoSite.estadoNaFila(chave, "chamado");
        proximaSondagem();
        ate(() -> "Sua vez na fila de CriCri".equals(titulo(7101)));
        assertEquals(View.GONE, capsula.getVisibility());
        assertNull(shadowOf(app).getNextStartedActivity());
        s.destroy();
    }

    @Test
    public void ligadaDeUmaTelaQueJaEstaNaFrente() throws Exception {
        // The game's screen is in front when its mod calls ligar, and the platform says so.
        ShadowSettings.setCanDrawOverlays(true);
        // The screen is in front and the process is reported foreground before ligar, so the
        // service never creates the capsule and the field bolha stays null.
        ActivityController<Activity> jogo = Robolectric.buildActivity(Activity.class).setup();
        processoNaFrente(true);
        ServiceController<BolhaDaFila> s = ligarNaFila();
        assertNull(ReflectionHelpers.getField(s.get(), "bolha"));

        // Once that screen leaves the front, the capsule shows.
        jogo.pause();
        proximaSondagem();
        ate(() -> ReflectionHelpers.getField(s.get(), "bolha") != null);
        s.destroy();
    }

    @Test
    public void semChaveChaveRecusadaEServidorCheio() throws Exception {
        // With no saved key, ligar starts no service.
        BolhaDaFila.ligar("https://servidor.example");
        assertNull(shadowOf(app).getNextStartedService());

        // A busy server: the service stays and asks again later.
        ServiceController<BolhaDaFila> s = ligarNaFila();
        // The fila path is made busy for 60; after two polls the title still shows 4th, so a busy
        // answer keeps the last position; desligar then records a stop of BolhaDaFila.
        ServidorDoSite.sobrecarga(FILA, 60);
        proximaSondagem();
        proximaSondagem();
        assertEquals("Fila do CriCri: 4º", titulo(7101));
        BolhaDaFila.desligar();
        assertEquals(BolhaDaFila.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        s.destroy();

        // A key the server does not know stops it.
        ServidorDoSite.zerar();
        // After zerar the server knows no keys, so this one is unknown and the new service stops
        // itself.
        ChaveBr.salvarDoJogo("br-teste-desconhecida");
        BolhaDaFila.ligar("https://servidor.example");
        BolhaDaFila outra = Robolectric.buildService(BolhaDaFila.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 2).get();
        ate(() -> shadowOf(outra).isStoppedBySelf());
    }

    @Test
    public void permissaoDeSobrepor() {
        // permissao reports "0" or "1"; pedirPermissao opens the overlay settings screen only
        // while the permission is missing.
        assertEquals("0", BolhaDaFila.permissao());
        BolhaDaFila.pedirPermissao();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals("1", BolhaDaFila.permissao());
        BolhaDaFila.pedirPermissao();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
