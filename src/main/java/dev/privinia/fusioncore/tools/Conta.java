/*
 * Handles the Google sign-in the game uses. It builds the OAuth link, with a login_hint taken from
 * the last remembered account, and opens it in a Custom Tab whose "use this login" action returns
 * to ContaActivity. extrair and lerToken turn the returned redirect text into a checked Login.
 * salvar writes the token and name as JSON to a file in no-backup storage and remembers the
 * account's sub and name in prefs, and carregar reads the file back and checks it again.
 * prepararJogo is meant to run before the game starts: it exports the file path in an environment
 * variable, deletes an expired login and, when the login is valid, removes the guest the game
 * saved.
 */
package dev.privinia.fusioncore.tools;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.system.Os;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;

import dev.privinia.fusioncore.ContaActivity;
import dev.privinia.fusioncore.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Login do Google para o Among Us deste app: tira o token do endereco de
 * volta do login, confere, salva fora do backup e avisa o jogo, por uma
 * variavel de ambiente, onde o arquivo esta.
 */
public final class Conta {

    private static final String TAG = "CriCriConta";
    private static final String ARQUIVO = "cricri-conta.json";
    /** Variavel de ambiente com o caminho do arquivo da conta, lida pelo jogo. */
    public static final String VARIAVEL = "CRICRI_MODS_CONTA";
    // Chave, nas prefs de login, da hora em que o login foi pedido.
    private static final String PEDIDO_EM = "em";
    /** Margem antes do vencimento em que o token ja nao e considerado valido. */
    private static final long FOLGA_MS = 2 * 60_000L;
    /** Endereco do login do Google, com volta para accounts.innersloth.com. */
    private static final String LINK_BASE =
            "https://accounts.google.com/o/oauth2/v2/auth"
            + "?client_id=YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com"
            + "&redirect_uri=https%3A%2F%2Faccounts.innersloth.com%2Fgoogle"
            + "&response_type=code&scope=openid%20profile";
    /**
     * With no remembered account, select_account makes Google show the account chooser; with one,
     * linkLogin uses LINK_BASE plus login_hint instead.
     */
    private static final String LINK_LOGIN = LINK_BASE + "&prompt=select_account";

    /** Prefs com o "sub" e o nome da ultima conta conectada neste aparelho. */
    private static final String PREFS_ULTIMA_CONTA = "cricri_conta";
    /** Prefs com a hora do ultimo pedido de login. */
    private static final String PREFS_LOGIN = "cricri_login_pedido";
    /** Prefs em que o jogo guarda o convidado. */
    private static final String PREFS_DO_CONVIDADO = "EOS_KeychainPreferences";
    /** Por quanto tempo um pedido de login continua valendo. */
    private static final long VALIDADE_DO_PEDIDO_MS = 15 * 60_000L;

    /** Cliente OAuth do Google esperado no "aud" do token. */
    public static final String CLIENTE_GOOGLE =
            "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";

    /** Falha ao ler o login; mensagem e o recurso de texto que a explica. */
    public static final class Problema extends Exception {
        /** ID do recurso de texto com o motivo. */
        public final int mensagem;
        /**
         * The exception message carries only the resource id number; callers get the readable text
         * through mensagem.
         */
        Problema(int mensagem) {
            super("conta: " + mensagem);
            this.mensagem = mensagem;
        }
    }

    /** Acao da ContaActivity para usar o login aberto na Custom Tab. */
    public static final String ACAO_USAR =
            "br.com.cricribr.mods.USAR_ESTE_LOGIN";

    private Conta() {
    }

    /** Conta do Google, ja conferida: nome para a tela, expiracao do token. */
    public static final class Login {
        public final String token;
        public final String nome;
        /** Quando o token deixa de valer (ms epoch), pelo "exp" do JWT. */
        public final long expiraEmMs;
        /** ID estavel da conta no Google, usado como login_hint. */
        final String sub;

        Login(String token, String nome, long expiraEmMs, String sub) {
            this.token = token;
            this.nome = nome;
            this.expiraEmMs = expiraEmMs;
            this.sub = sub;
        }

        /** O token ainda vale por mais que a folga? */
        public boolean valido() {
            // A token expiring in 90 s is already invalid, because the margin is 120000 ms; an
            // expired token gives a negative difference.
            return expiraEmMs - System.currentTimeMillis() > FOLGA_MS;
        }
    }

    /**
     * Acha o endereco de volta em accounts.innersloth.com no texto, extrai o
     * token e confere. Lanca {@link Problema} com o motivo.
     */
    public static Login extrair(String uri) throws Problema {
        if (uri == null) throw new Problema(R.string.conta_erro_sem_endereco);
        // The error page is checked before any token search so it gets its own message.
        if (uri.contains("accounts.innersloth.com/merge-error")) {
            throw new Problema(R.string.conta_erro_sem_among_us);
        }
        // The redirect may be embedded in longer pasted text; the match runs from the first such
        // address up to the next whitespace.
        Matcher m = Pattern.compile("https://accounts\\.innersloth\\.com/\\S*").matcher(uri);
        if (!m.find()) throw new Problema(R.string.conta_erro_sem_endereco);
        Uri u = Uri.parse(m.group());
        String loja = u.getQueryParameter("store");
        String jwt = u.getQueryParameter("token");
        // A missing or empty token is reported as "no address", the same as finding no redirect.
        if (jwt == null || jwt.isEmpty()) {
            throw new Problema(R.string.conta_erro_sem_endereco);
        }
        // So aceita login de loja "google" (ou sem loja informada).
        if (loja != null && !"google".equals(loja)) {
            throw new Problema(R.string.conta_erro_nao_google);
        }
        Login login = lerToken(jwt);
        // extrair only returns logins with more than the two-minute margin left.
        if (!login.valido()) throw new Problema(R.string.conta_erro_vencido);
        return login;
    }

    private static Login lerToken(String jwt) throws Problema {
        try {
            // Needs exactly three dot-separated segments; the claims come from the middle one,
            // decoded as unpadded URL-safe Base64.
            String[] partes = jwt.split("\\.");
            if (partes.length != 3) throw new Problema(R.string.conta_erro_token);
            byte[] corpo = Base64.decode(partes[1],
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            JSONObject claims = new JSONObject(new String(corpo, StandardCharsets.UTF_8));
            // So aceita token emitido pelo Google para este cliente.
            String iss = claims.optString("iss");
            if (!"accounts.google.com".equals(iss)
                    && !"https://accounts.google.com".equals(iss)) {
                throw new Problema(R.string.conta_erro_nao_google);
            }
            if (!CLIENTE_GOOGLE.equals(claims.optString("aud"))) {
                throw new Problema(R.string.conta_erro_token);
            }
            long exp = claims.optLong("exp", 0);
            // exp is in seconds. A missing or zero value is rejected, and a valid one is scaled to
            // milliseconds, so exp 100 becomes 100000.
            if (exp <= 0) throw new Problema(R.string.conta_erro_token);
            // name and sub become empty strings when absent, and lembrarConta skips an empty sub.
            return new Login(jwt, claims.optString("name", ""), exp * 1000L,
                    claims.optString("sub", ""));
        } catch (Problema e) {
            // Rethrown unchanged so the specific reason survives; any other failure, such as bad
            // Base64 or bad JSON, becomes the generic token error.
            throw e;
        } catch (Exception e) {
            throw new Problema(R.string.conta_erro_token);
        }
    }

    /** Houve um pedido de login nos ultimos minutos? */
    public static boolean loginFoiPedido(Context ctx) {
        long em = ctx.getSharedPreferences(PREFS_LOGIN, Context.MODE_PRIVATE).getLong(PEDIDO_EM, 0);
        long h = System.currentTimeMillis() - em;
        // h >= 0 rejects a stored time later than now; the request counts only while under 15
        // minutes (900000 ms) old.
        return em > 0 && h >= 0 && h < VALIDADE_DO_PEDIDO_MS;
    }

    /**
     * Name of the refusal note file read by recusado; salvar and sair delete it.
     */
    private static final String NOTA_RECUSADO = "cricri-conta.recusado";

    /**
     * Clears the request time, so loginFoiPedido returns false afterwards.
     */
    public static void esquecerPedidoDeLogin(Context ctx) {
        ctx.getSharedPreferences(PREFS_LOGIN, Context.MODE_PRIVATE).edit()
                .remove(PEDIDO_EM).apply();
    }

    public static File arquivo(Context ctx) {
        // getNoBackupFilesDir keeps the token out of Android backups; prepararJogo exports this
        // same path to the game.
        return new File(ctx.getNoBackupFilesDir(), ARQUIVO);
    }

    /** Grava o login de forma atomica (arquivo temporario + rename). */
    public static void salvar(Context ctx, Login login) throws IOException {
        JSONObject o = new JSONObject();
        try {
            o.put("token", login.token);
            o.put("nome", login.nome);
        } catch (Exception erro) {
            throw new IOException(erro);
        }
        File alvo = arquivo(ctx);
        // Writing a sibling temp file and then renaming it means a reader sees either the old file
        // or the complete new one.
        File tmp = new File(alvo.getPath() + ".tmp");
        try (FileOutputStream f = new FileOutputStream(tmp)) {
            f.write(o.toString().getBytes(StandardCharsets.UTF_8));
            f.getFD().sync(); // grava no disco antes de renomear
        }
        if (!tmp.renameTo(alvo)) {
            // On a failed rename the temp file is removed and the previous login file is left as
            // it was.
            tmp.delete();
            throw new IOException("rename " + tmp + " -> " + alvo);
        }
        // Um login novo apaga a nota de recusa anterior.
        new File(ctx.getNoBackupFilesDir(), NOTA_RECUSADO).delete();
        lembrarConta(ctx, login);
        Log.i(TAG, "login do Google salvo (vale ate " + new Date(login.expiraEmMs) + ")");
    }

    /** Guarda o "sub" e o nome da conta; nada faz sem "sub". */
    private static void lembrarConta(Context ctx, Login login) {
        // Without a sub there is no hint to offer, so the previously remembered account is kept.
        if (login.sub == null || login.sub.isEmpty()) return;
        ctx.getSharedPreferences(PREFS_ULTIMA_CONTA, Context.MODE_PRIVATE).edit()
                .putString("sub", login.sub)
                .putString("nome", login.nome)
                .apply();
    }

    /** Endereco de login: aponta para a ultima conta conhecida, ou abre a escolha de conta. */
    public static String linkLogin(Context ctx) {
        String sub = ctx.getSharedPreferences(PREFS_ULTIMA_CONTA, Context.MODE_PRIVATE)
                .getString("sub", null);
        // Runs only when prefs hold no sub at all; a login present in the file but missing from
        // the prefs is copied into them for next time.
        if (sub == null) {
            // Sem prefs: tenta o "sub" do login salvo em arquivo.
            Login l = carregar(ctx);
            // l.sub is never null here, because lerToken defaults it to an empty string.
            if (l != null && !l.sub.isEmpty()) {
                lembrarConta(ctx, l);
                sub = l.sub;
            }
        }
        // The sub is URL-encoded, and the hint variant leaves out prompt=select_account.
        return sub == null ? LINK_LOGIN : LINK_BASE + "&login_hint=" + Uri.encode(sub);
    }

    /** Abre o login do Google numa Custom Tab. false quando nao ha navegador. */
    public static boolean abrirLogin(Activity ctx) {
        // Anota o pedido antes de abrir o navegador.
        ctx.getSharedPreferences(PREFS_LOGIN, Context.MODE_PRIVATE)
                .edit().putLong(PEDIDO_EM, System.currentTimeMillis()).apply();
        // The BROWSABLE category limits resolution to activities that accept browser links.
        Intent tab = new Intent(Intent.ACTION_VIEW, Uri.parse(linkLogin(ctx)))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Sessao nula: pede uma Custom Tab sem sessao ligada.
        Bundle sessao = new Bundle();
        // Putting the SESSION key, even with a null binder, is what marks the intent as a Custom
        // Tab request for browsers that support them.
        sessao.putBinder("android.support.customtabs.extra.SESSION", null);
        tab.putExtras(sessao);
        // From Android 12 (S) a PendingIntent needs an explicit mutability flag; older versions
        // get 0.
        int flagMutavel =
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_MUTABLE : 0;
        int pend = PendingIntent.FLAG_UPDATE_CURRENT | flagMutavel;
        // Botao e item de menu "usar este login" voltam para a ContaActivity.
        Intent usar = new Intent(ctx, ContaActivity.class)
                .setAction(ACAO_USAR);
        // Request code 7 with FLAG_UPDATE_CURRENT makes each call reuse the same PendingIntent
        // instead of adding another; the button and the menu item share it.
        PendingIntent usarConta = PendingIntent.getActivity(ctx, 7, usar, pend);
        String rotuloAcao = ctx.getString(R.string.login_usar_este);
        Bundle topo = new Bundle();                     // botao da barra de cima
        Bitmap icone = icone(ctx, R.drawable.ic_usar_login);
        // If the drawable cannot be loaded, the button bundle still carries the description and
        // the intent.
        if (icone != null) {
            topo.putParcelable("android.support.customtabs.customaction.ICON", icone);
        }
        topo.putString("android.support.customtabs.customaction.DESCRIPTION", rotuloAcao);
        topo.putParcelable("android.support.customtabs.customaction.PENDING_INTENT", usarConta);
        tab.putExtra("android.support.customtabs.extra.ACTION_BUTTON_BUNDLE", topo);
        tab.putExtra("android.support.customtabs.extra.TINT_ACTION_BUTTON", true);
        Bundle menu = new Bundle();                     // item do menu
        menu.putString("android.support.customtabs.customaction.MENU_ITEM_TITLE", rotuloAcao);
        menu.putParcelable("android.support.customtabs.customaction.PENDING_INTENT", usarConta);
        ArrayList<Bundle> itens = new ArrayList<>();
        itens.add(menu);
        tab.putParcelableArrayListExtra("android.support.customtabs.extra.MENU_ITEMS", itens);
        // 1 = mostra o titulo da pagina.
        tab.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1);
        tab.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR",
                ctx.getColor(R.color.cricri_barra));
        try {
            // Returns false instead of crashing when no app can open the link.
            ctx.startActivity(tab);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Desenha o drawable num bitmap de 24dp para a barra da Custom Tab. */
    private static Bitmap icone(Context ctx, int id) {
        Drawable d = ContextCompat.getDrawable(ctx, id);
        if (d == null) return null;
        // Converts 24dp to pixels; density 2.75 gives round(66.0) = 66 px per side.
        int lado = Math.round(24f * ctx.getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(lado, lado, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, lado, lado);
        d.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Nome da ultima conta conectada. null = nunca logou. */
    public static String nomeLembrado(Context ctx) {
        SharedPreferences prefs =
                ctx.getSharedPreferences(PREFS_ULTIMA_CONTA, Context.MODE_PRIVATE);
        // While a sub is stored, the remembered name wins even if the login file is gone;
        // otherwise the file's name is returned, or null when there is no file.
        if (prefs.contains("sub")) return prefs.getString("nome", "");
        Login l = carregar(ctx);
        return l != null ? l.nome : null;
    }

    /** Le o login salvo, ja conferindo o token. null = sem conta. Arquivo
     *  ilegivel e apagado. */
    public static Login carregar(Context ctx) {
        File arq = arquivo(ctx);
        if (!arq.isFile()) return null;
        try {
            JSONObject o = new JSONObject(lerTexto(arq));
            // Rele o token e usa o nome salvo, se houver.
            Login atual = lerToken(o.optString("token"));
            // The saved name overrides the token's name claim and falls back to it when the key is
            // absent.
            String nome = o.optString("nome", atual.nome);
            return new Login(atual.token, nome, atual.expiraEmMs, atual.sub);
        } catch (Exception e) {
            Log.w(TAG, "login salvo ilegivel; apagando");
            // Any read, parse or token failure deletes the file, so later calls return null at the
            // isFile check.
            arq.delete();
            return null;
        }
    }

    private static String lerTexto(File arq) throws IOException {
        try (FileInputStream in = new FileInputStream(arq);
                ByteArrayOutputStream saida = new ByteArrayOutputStream()) {
            byte[] buf = new byte[4096];
            // Reads 4 KB chunks until the stream ends, with no size cap, unlike
            // ConectarBr.lerTudo.
            for (int n; (n = in.read(buf)) > 0; ) saida.write(buf, 0, n);
            return saida.toString("UTF-8");
        }
    }

    /** Esquece o login, a nota de recusa e a ultima conta lembrada. */
    public static void sair(Context ctx) {
        // Logs only when a file was actually removed; the prefs are then cleared entirely, so
        // linkLogin goes back to the account chooser.
        if (arquivo(ctx).delete()) Log.i(TAG, "login do Google apagado");
        new File(ctx.getNoBackupFilesDir(), NOTA_RECUSADO).delete();
        ctx.getSharedPreferences(PREFS_ULTIMA_CONTA, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /** Nota de login recusado: {nome, motivo}, ou null quando nao ha nota. */
    public static String[] recusado(Context ctx) {
        File nota = new File(ctx.getNoBackupFilesDir(), NOTA_RECUSADO);
        if (!nota.isFile()) return null;
        try {
            JSONObject o = new JSONObject(lerTexto(nota));
            // Missing fields come back as empty strings.
            return new String[]{o.optString("nome", ""), o.optString("motivo", "")};
        } catch (Exception e) {
            // An unreadable note still counts as a refusal, just without a name or reason.
            return new String[]{"", ""};
        }
    }

    /** Prepara o jogo: aponta a variavel para o arquivo da conta, apaga login
     *  vencido e, com login valido, descarta o convidado salvo pelo jogo. */
    public static void prepararJogo(Context ctx) {
        try {
            // The overwrite flag replaces any earlier value, and the variable is set before any
            // login check, so it is exported even when no login exists.
            Os.setenv(Conta.VARIAVEL, arquivo(ctx).getAbsolutePath(), true);
        } catch (Exception e) {
            Log.w(TAG, "setenv " + Conta.VARIAVEL + ": " + e);
        }
        Login login = carregar(ctx);
        if (login == null) return;
        if (!login.valido()) {
            // Login vencido: apaga e o jogo entra como convidado.
            Log.i(TAG, "login do Google vencido; o jogo vai entrar como convidado");
            // Deleted here because carregar accepts expired tokens; the prefs keep the sub, so the
            // next login still gets the hint.
            arquivo(ctx).delete();
            return;
        }
        // Checks the game's prefs XML directly, so deleteSharedPreferences runs only when a guest
        // has been stored.
        File convidado = new File(ctx.getApplicationInfo().dataDir, "shared_prefs/" + PREFS_DO_CONVIDADO + ".xml");
        if (convidado.exists()) {
            // The log shows the boolean returned by deleteSharedPreferences.
            Log.i(TAG, "convidado deste app descartado antes do login do Google: "
                    + ctx.deleteSharedPreferences(PREFS_DO_CONVIDADO));
        }
    }
}
