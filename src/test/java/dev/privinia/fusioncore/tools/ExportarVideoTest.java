/*
 * Drives ExportarVideo under Robolectric the way the game's mod does, with each call made from a
 * thread of its own and the main looper then drained. ExportarVideo keeps its state in static
 * fields, so every test resets them first and then walks the state machine: pedir, the microphone
 * and capture prompts, the ExportarVideoService started with the returned Intent, comecar, and
 * parar. consentir and servico chain so a test can reach PRONTA in two calls. esperar polls the
 * state while the service's own threads finish. The assertions read recado, the MediaRecorder set
 * up through the ProjecaoDoAparelho shadows, MediaStore inserts and the share Intent.
 */
package dev.privinia.fusioncore.tools;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The video export as the game's mod drives it, and the state machine it rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ProjecaoDoAparelho.Gerente.class, ProjecaoDoAparelho.Projecao.class})
public class ExportarVideoTest {
    private Application app;
    // Kept so tests can pause, stop and destroy the game's screen while a prompt is still open.
    private ActivityController<Activity> controle;
    private Activity jogo;

    @Before
    public void antes() {
        // estado and servico are static and outlive each test; without this reset a FALHOU or a
        // registered service left by one test would change the next one's path.
        ReflectionHelpers.setStaticField(ExportarVideo.class, "estado", ExportarVideo.NADA);
        ReflectionHelpers.setStaticField(ExportarVideo.class, "servico", null);
        app = RuntimeEnvironment.getApplication();
        abrirJogo();
    }

    private void abrirJogo() {
        // setup() takes the activity to resumed, so it can start activities for a result as the
        // prompts need.
        controle = Robolectric.buildActivity(Activity.class).setup();
        jogo = controle.get();
    }

    /** The engine calls from a thread of its own; the main thread then runs what it posted. */
    private static void peloJogo(Runnable chamada) throws InterruptedException {
        Thread t = new Thread(chamada);
        t.start();
        t.join();
        // Idled after join so anything the call posted to the main thread has run before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void esperar(int estado) throws InterruptedException {
        // Up to 300 rounds of 10 ms, about 3 s. The looper is idled each round because the
        // service's threads post their state changes back to the main thread.
        for (int i = 0; i < 300 && ExportarVideo.estadoAgora() != estado; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // recado is the failure message, so a wrong state reports the text ExportarVideo set.
        assertEquals(ExportarVideo.recado(), estado, ExportarVideo.estadoAgora());
    }

    /** pedir, then the prompts answered; returns the service start the app asked for. */
    private Intent consentir(float segundos) throws InterruptedException {
        peloJogo(() -> ExportarVideo.pedir(jogo, 720, 1280, segundos, "partida.mp4"));
        ShadowActivity.IntentForResult tela = shadowOf(jogo).getNextStartedActivityForResult();
        // The microphone request only appears when RECORD_AUDIO is not granted; it is accepted,
        // and the next prompt is the screen capture.
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(tela.intent.getAction())) {
            shadowOf(jogo).receiveResult(tela.intent, Activity.RESULT_OK, new Intent());
            tela = shadowOf(jogo).getNextStartedActivityForResult();
        }
        shadowOf(jogo).receiveResult(tela.intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        // Null if the consent started no service.
        return shadowOf(app).getNextStartedService();
    }

    private ServiceController<ExportarVideoService> servico(Intent inicio) {
        // Flags 0 and startId 1; creating the service with the consent Intent is what hands it the
        // projection data.
        return Robolectric.buildService(ExportarVideoService.class, inicio).create().startCommand(0, 1);
    }

    @Test
    public void exportaSalvaECompartilha() throws Exception {
        // Granted so the recorder is given a MIC audio source, checked below.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ServiceController<ExportarVideoService> s = servico(consentir(5));
        esperar(ExportarVideo.PRONTA);
        // The projection shadow recorded the 720×1280 size passed to pedir.
        assertEquals(720, ProjecaoDoAparelho.largura);
        assertEquals(1280, ProjecaoDoAparelho.altura);
        MediaRecorder gravador = ReflectionHelpers.getField(s.get(), "gravador");
        // The recorder's input surface is the one the projection draws into.
        assertSame(gravador.getSurface(), ProjecaoDoAparelho.superficie);
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, shadowOf(gravador).getOutputFormat());
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(gravador).getAudioSource());
        peloJogo(ExportarVideo::comecar);
        esperar(ExportarVideo.GRAVANDO);
        // false means save, not discard.
        peloJogo(() -> ExportarVideo.parar(false));
        esperar(ExportarVideo.SALVO);
        assertTrue(ExportarVideo.recado().startsWith("Vídeo salvo em Movies/"));
        // After saving, the service stops itself.
        assertTrue(shadowOf(s.get()).isStoppedBySelf());
        // The first MediaStore insert carries the file name given to pedir.
        ContentValues salvo = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("partida.mp4", salvo.getAsString(MediaStore.Video.Media.DISPLAY_NAME));

        // True only once a video is saved. It opens a chooser wrapping an ACTION_SEND of video/mp4
        // with a content Uri.
        assertTrue(ExportarVideo.compartilhar(jogo, "Mandar"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent escolha = shadowOf(jogo).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
        Intent enviar = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, enviar.getAction());
        assertEquals("video/mp4", enviar.getType());
        Uri video = enviar.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", video.getScheme());
    }

    @Test
    public void consentimentoRecusadoOuSemResposta() throws Exception {
        // Without the microphone it is asked first; a refusal still leads to the capture prompt.
        peloJogo(() -> ExportarVideo.pedir(jogo, 720, 1280, 5, "a.mp4"));
        ShadowActivity.IntentForResult som = shadowOf(jogo).getNextStartedActivityForResult();
        // No microphone grant in this test, so the first screen is the permission request.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, som.intent.getAction());
        // A second request while one is going is ignored; so is esquecer.
        peloJogo(() -> ExportarVideo.pedir(jogo, 1, 1, 1, "b.mp4"));
        peloJogo(ExportarVideo::esquecer);
        // The second pedir and esquecer changed nothing: the state is still PEDINDO, with the
        // first file name.
        assertEquals(ExportarVideo.PEDINDO, ExportarVideo.estado());
        assertEquals("a.mp4", ExportarVideo.nomeDoArquivo);
        shadowOf(jogo).receiveResult(som.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.RECORD_AUDIO})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_DENIED}));
        ShadowActivity.IntentForResult tela = shadowOf(jogo).getNextStartedActivityForResult();
        // Cancelling the capture prompt fails the export with the refusal message.
        shadowOf(jogo).receiveResult(tela.intent, Activity.RESULT_CANCELED, null);
        assertEquals(ExportarVideo.FALHOU, ExportarVideo.estado());
        assertEquals("Exportação cancelada: você não permitiu gravar a tela.", ExportarVideo.recado());
        // Nothing saved, so there is nothing to share.
        assertFalse(ExportarVideo.compartilhar(jogo, "Mandar"));
        peloJogo(ExportarVideo::esquecer);
        // esquecer clears a finished or failed export back to NADA.
        assertEquals(ExportarVideo.NADA, ExportarVideo.estado());

        // Cancelled by the game while the prompt is up: a late consent starts nothing, and the
        // prompt closing unanswered later is no failure.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        peloJogo(() -> ExportarVideo.pedir(jogo, 720, 1280, 5, "c.mp4"));
        peloJogo(() -> ExportarVideo.parar(false));
        tela = shadowOf(jogo).getNextStartedActivityForResult();
        shadowOf(jogo).receiveResult(tela.intent, Activity.RESULT_OK, new Intent());
        // parar during the prompt left nothing to start, so the late consent is ignored.
        assertNull(shadowOf(app).getNextStartedService());
        peloJogo(() -> ExportarVideo.pedir(jogo, 720, 1280, 5, "d.mp4"));
        peloJogo(() -> ExportarVideo.parar(false));
        // The screen closing on an already cancelled request leaves NADA, not FALHOU.
        controle.pause().stop().destroy();
        assertEquals(ExportarVideo.NADA, ExportarVideo.estado());

        // The game's screen gone before the prompt answers.
        abrirJogo();
        peloJogo(() -> ExportarVideo.pedir(jogo, 720, 1280, 5, "e.mp4"));
        // Here the request is still live when the screen goes, so it fails.
        controle.pause().stop().destroy();
        assertEquals(ExportarVideo.FALHOU, ExportarVideo.estado());
        assertEquals("A permissão de gravar a tela não respondeu.", ExportarVideo.recado());
        peloJogo(ExportarVideo::esquecer);
        // A null activity fails at once with its own message.
        peloJogo(() -> ExportarVideo.pedir(null, 720, 1280, 5, "d.mp4"));
        assertEquals("Não achei a tela do jogo.", ExportarVideo.recado());
    }

    @Test
    public void servicoCancelaDesisteEVigia() throws Exception {
        // Stopped before the service registers: back to NADA, and the late service stops itself.
        Intent inicio = consentir(5);
        // No service has registered yet, so parar just returns to NADA.
        peloJogo(() -> ExportarVideo.parar(false));
        assertEquals(ExportarVideo.NADA, ExportarVideo.estado());
        // The service started late finds nothing waiting and stops itself.
        assertTrue(shadowOf(servico(inicio).get()).isStoppedBySelf());

        // Microphone not granted: the recorder has no audio. Cancelling drops it.
        ServiceController<ExportarVideoService> s = servico(consentir(5));
        esperar(ExportarVideo.PRONTA);
        MediaRecorder gravador = ReflectionHelpers.getField(s.get(), "gravador");
        // The recorder was given no audio source (0 in the shadow), since the microphone is not
        // granted in this test.
        assertEquals(0, shadowOf(gravador).getAudioSource());
        // true discards: back to NADA, and the service stops itself.
        peloJogo(() -> ExportarVideo.parar(true));
        esperar(ExportarVideo.NADA);
        assertTrue(shadowOf(s.get()).isStoppedBySelf());

        // Saving before recording began.
        servico(consentir(5));
        esperar(ExportarVideo.PRONTA);
        // Saving from PRONTA, before comecar, fails because nothing was recorded.
        peloJogo(() -> ExportarVideo.parar(false));
        esperar(ExportarVideo.FALHOU);
        assertEquals("Nada foi gravado.", ExportarVideo.recado());

        // The system gives no projection.
        inicio = consentir(5).putExtra(ExportarVideo.EXTRA_CODIGO, Activity.RESULT_CANCELED);
        servico(inicio);
        esperar(ExportarVideo.FALHOU);
        assertEquals("O Android não liberou a gravação da tela.", ExportarVideo.recado());

        // The game stops polling.
        servico(consentir(5));
        esperar(ExportarVideo.PRONTA);
        peloJogo(ExportarVideo::comecar);
        esperar(ExportarVideo.GRAVANDO);
        // Seven seconds of main-looper time pass with no call from the game, which trips the
        // service's check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        esperar(ExportarVideo.FALHOU);
        assertEquals("O jogo parou de responder e a gravação foi descartada.", ExportarVideo.recado());

        // Polled, but past segundos plus the margin.
        servico(consentir(1));
        esperar(ExportarVideo.PRONTA);
        // With segundos at 1, the clock moves one second at a time, at most 40 times, while still
        // PRONTA. The sleep lets the service's threads run between steps.
        for (int i = 0; i < 40 && ExportarVideo.estado() == ExportarVideo.PRONTA; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        esperar(ExportarVideo.FALHOU);
        assertEquals("A gravação passou do tempo e foi descartada.", ExportarVideo.recado());

        // The service destroyed mid-recording: failure, and it is no longer registered.
        s = servico(consentir(5));
        esperar(ExportarVideo.PRONTA);
        peloJogo(ExportarVideo::comecar);
        esperar(ExportarVideo.GRAVANDO);
        // Destroying the service mid-recording fails the export.
        s.destroy();
        esperar(ExportarVideo.FALHOU);
        assertEquals("A gravação da tela foi interrompida.", ExportarVideo.recado());
        // Destroying also unregisters the service from ExportarVideo's static field.
        assertNull(ReflectionHelpers.getStaticField(ExportarVideo.class, "servico"));
    }
}
