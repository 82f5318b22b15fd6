/*
 * BroadcastReceiver that periodically asks the server for live streams with an open queue and
 * posts at most one notification per run. agendar sets an inexact repeating alarm aimed at this
 * receiver, and after boot the receiver only reschedules. Every other firing runs perguntar on a
 * background thread under goAsync. perguntar reads the saved account key, fetches the JSON with a
 * bearer token, picks the first eligible live not yet announced today and hands it to avisar.
 * avisar builds the notification with open, join and optional watch actions, while per-live daily
 * markers stay in private SharedPreferences.
 */
package dev.privinia.fusioncore.tools;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import dev.privinia.fusioncore.R;
import dev.privinia.fusioncore.SelectorActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Avisa no celular quando uma live ao vivo abre a fila. Consulta
 * /api/mod/fila/aovivo a cada 15 minutos, quando a chave da conta esta salva.
 */
public final class AvisoDeLive extends BroadcastReceiver {

    private static final String TAG = "CriCriMods";
    private static final String CANAL = "cricri_lives";
    /**
     * Fixed notification id, so a new notice replaces the previous one and fechar always cancels
     * the current one.
     */
    private static final int ID = 7201;
    private static final String PREFS = "aviso_de_live";

    // 15 minutos, com alarme inexato.
    private static final long INTERVALO_MS = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    /** Liga o aviso (idempotente). */
    public static void agendar(Context c) {
        // Repeat calls stay single because pendente builds an equal PendingIntent each time, and
        // AlarmManager replaces an alarm with a matching one.
        try {
            c = c.getApplicationContext();
            AlarmManager alarmes = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if (alarmes == null) return;
            // ELAPSED_REALTIME does not wake the device; the first firing comes one interval after
            // scheduling. Any error here is only logged.
            alarmes.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + INTERVALO_MS,
                    INTERVALO_MS, pendente(c));
        } catch (Throwable erro) {
            Log.w(TAG, "aviso de live: agendar: " + erro.getClass().getSimpleName());
        }
    }

    /** Remove o aviso aberto. */
    public static void fechar(Context c) {
        NotificationManager notificador =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificador != null) notificador.cancel(ID);
    }

    /**
     * Explicit intent to this class with a fixed action and request code 0; the same shape on
     * every call is what keeps one alarm.
     */
    private static PendingIntent pendente(Context c) {
        return PendingIntent.getBroadcast(c, 0,
                new Intent(c, AvisoDeLive.class).setAction("dev.privinia.fusioncore.AVISO_DE_LIVE"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Context app = context.getApplicationContext();
        // Religa o alarme depois do boot.
        if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            agendar(app);
            return;
        }
        // A consulta de rede roda numa thread, com goAsync, fora do onReceive.
        final PendingResult pendente = goAsync();
        new Thread(() -> {
            try {
                perguntar(app);
            } catch (Throwable erro) {
                Log.w(TAG, "aviso de live: " + erro.getClass().getSimpleName());
            } finally {
                pendente.finish();
            }
        }, "CriCriAvisoDeLive").start();
    }

    private static void perguntar(Context c) throws Exception {
        // Sem chave salva nao ha consulta.
        String chave = ChaveBr.ler(c);
        // ChaveBr.ler returning null means no key is saved, and no request is made.
        if (chave == null) return;

        HttpURLConnection conexao = (HttpURLConnection)
                new URL("https://updates.example/api/mod/fila/aovivo").openConnection();
        try {
            conexao.setConnectTimeout(8000);
            conexao.setReadTimeout(8000);
            conexao.setRequestProperty("Authorization", "Bearer " + chave);
            conexao.setRequestProperty("Accept", "application/json");
            // Any non-200 response ends the run silently with nothing shown.
            if (conexao.getResponseCode() != HttpURLConnection.HTTP_OK) return;
            byte[] corpo;
            try (InputStream entrada = conexao.getInputStream()) {
                corpo = ler(entrada);
            }
            // A missing or non-array lives field gives null and nothing is shown; malformed JSON
            // throws and is logged by onReceive.
            JSONArray lives = new JSONObject(new String(corpo, StandardCharsets.UTF_8))
                    .optJSONArray("lives");
            if (lives == null) return;

            SharedPreferences sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Local date, so the daily marker changes at local midnight.
            String hoje = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
            // Avisa no maximo UMA live por rodada.
            for (int i = 0; i < lives.length(); i++) {
                JSONObject live = lives.optJSONObject(i);
                if (live == null || !live.optBoolean("aoVivo") || !live.optBoolean("filaAberta")) continue;
                // Quem ja esta na fila nao e avisado.
                if (live.optBoolean("euNaFila")) continue;
                String id = live.optString("id", "");
                // Um aviso por live por dia.
                String marca = id + ":" + hoje;
                // The stored value carries the date, so yesterday's marker no longer matches and
                // the live can be announced again; entries without an id are skipped.
                if (id.isEmpty() || marca.equals(sp.getString("avisou:" + id, ""))) continue;
                // The marker is saved before posting, so a live whose notice fails or is denied is
                // not retried the same day.
                sp.edit().putString("avisou:" + id, marca).apply();
                String nick = limpo(live.optString("nick", "O CriCri"), 24);
                String url = live.optString("url", "");
                // So mostra o botao de assistir para links da Twitch.
                if (!url.startsWith("https://www.twitch.tv/")) url = null;
                avisar(c, nick, live.optInt("naFila", 0), id, url);
                return;
            }
        } finally {
            conexao.disconnect();
        }
    }

    private static void avisar(Context c, String nick, int naFila, String id, String url) {
        NotificationManager notificador =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificador == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && notificador.getNotificationChannel(CANAL) == null)
            notificador.createNotificationChannel(
                    new NotificationChannel(CANAL, "Lives ao vivo", NotificationManager.IMPORTANCE_DEFAULT));
        // O botao "entrar" leva o id da live ao SelectorActivity como extra.
        Intent abrir = new Intent(c, SelectorActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Distinct request codes 1, 2 and 3 keep the PendingIntents apart; with one code,
        // FLAG_UPDATE_CURRENT would merge intents that differ only in extras.
        PendingIntent aoToque = PendingIntent.getActivity(c, 1, abrir,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent aoEntrar = PendingIntent.getActivity(c, 2,
                new Intent(abrir).putExtra("dev.privinia.fusioncore.ENTRAR_NA_FILA", id),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        @SuppressWarnings("deprecation")
        Notification.Builder aviso = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(c, CANAL) : new Notification.Builder(c);
        aviso.setSmallIcon(R.drawable.ic_notificacao)
                .setColor(c.getColor(R.color.cricri_accent))
                .setContentTitle(nick + " está ao vivo!")
                .setContentText(naFila > 0
                        ? "A fila está aberta (" + naFila + " na fila)." : "A fila está aberta.")
                .setAutoCancel(true)
                .setContentIntent(aoToque);
        aviso.addAction(new Notification.Action.Builder(null,
                c.getString(R.string.live_entrar), aoEntrar).build());
        if (url != null) {
            // A URL vem remota; so links da Twitch chegam aqui.
            Intent assistir = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            aviso.addAction(new Notification.Action.Builder(null,
                    c.getString(R.string.live_assistir),
                    PendingIntent.getActivity(c, 3, assistir,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build());
        }
        try {
            notificador.notify(ID, aviso.build());
        } catch (SecurityException semPermissao) {
            // Sem permissao de notificacao: o aviso nao e mostrado.
            Log.w(TAG, "aviso de live: sem permissão de notificação");
        }
    }

    private static byte[] ler(InputStream entrada) throws java.io.IOException {
        // Le no maximo 64 KiB; o que passar disso e descartado.
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        byte[] bloco = new byte[4096];
        int n;
        int total = 0;
        // Stops when read returns 0 or -1. The block that crosses 65,536 bytes is dropped whole:
        // 16 reads of 4096 fill 65,536 and the 17th is discarded, and truncated JSON then fails to
        // parse.
        while ((n = entrada.read(bloco)) > 0) {
            total += n;
            if (total > 65536) break;
            saida.write(bloco, 0, n);
        }
        return saida.toByteArray();
    }

    /** So texto visivel, cortado: o nick chega de fora e vai a uma notificacao. */
    private static String limpo(String s, int max) {
        StringBuilder saida = new StringBuilder();
        // Stops once max chars are collected; control chars become spaces before the trim, so a
        // nick made only of newlines ends up empty.
        for (int i = 0; s != null && i < s.length() && saida.length() < max; i++) {
            char c = s.charAt(i);
            saida.append(Character.isISOControl(c) ? ' ' : c);
        }
        return saida.toString().trim();
    }
}
