/*
 * Tests Conta, which reads a shared text holding the account redirect address into a Login, saves
 * it and prepares the game with it. extrair is checked rule by rule through motivo, which turns
 * each Problema into its message resource, using tokens that jwt builds from chosen claims. Other
 * tests cover the fifteen-minute login request kept in SharedPreferences, how linkLogin chooses
 * between a login_hint from the remembered account and an account-choice prompt, deletion of
 * unreadable saved files, the refused-account note, and what prepararJogo does with expired logins
 * and the guest keychain file. limpar calls Conta.sair before each test, so no saved login carries
 * over.
 */
package dev.privinia.fusioncore.tools;

import android.app.Application;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dev.privinia.fusioncore.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules of Conta: reading the redirect and the token, the request window, the saved login. */
@RunWith(RobolectricTestRunner.class)
public class ContaTest {
    private Application app;

    /** A JWT-shaped token (header.payload.signature, Base64URL) with these claims. */
    public static String jwt(String claims) {
        // Header and claims are Base64URL without padding, and the third part is fixed, so only
        // the claims vary between tokens.
        Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
        return b.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".c2ln";
    }

    /** A Google token for this app, valid for the given seconds from now. */
    public static String jwt(String nome, String sub, long segundos) {
        // exp is in epoch seconds, now plus segundos, so a negative value gives a token that has
        // already expired.
        return jwt("{\"iss\":\"https://accounts.google.com\",\"aud\":\"" + Conta.CLIENTE_GOOGLE
                + "\",\"exp\":" + (System.currentTimeMillis() / 1000 + segundos)
                + ",\"name\":\"" + nome + "\",\"sub\":\"" + sub + "\"}");
    }

    public static String endereco(String token) {
        // The address shape extrair accepts: path /google, the token as a query parameter, and
        // store=google.
        return "https://accounts.innersloth.com/google?token=" + token + "&store=google";
    }

    @Before
    public void limpar() {
        app = RuntimeEnvironment.getApplication();
        Conta.sair(app);
    }

    /**
     * Returns 0 when extrair accepts the text, otherwise the Problema's message resource id.
     */
    private static int motivo(String texto) {
        try {
            Conta.extrair(texto);
            return 0;
        } catch (Conta.Problema p) {
            return p.mensagem;
        }
    }

    /**
     * exp comes as a ready JSON fragment, so passing an empty string leaves the claim out.
     */
    private static String claims(String iss, String aud, String exp) {
        return jwt("{\"iss\":\"" + iss + "\",\"aud\":\"" + aud + "\"" + exp + "}");
    }

    @Test
    public void extrairRecusaCadaEnderecoComSeuMotivo() throws Exception {
        String g = "accounts.google.com";
        String c = Conta.CLIENTE_GOOGLE;
        String exp = ",\"exp\":" + (System.currentTimeMillis() / 1000 + 3600);
        assertEquals(R.string.conta_erro_sem_endereco, motivo(null));
        // Each line targets one reason: the wrong host, a wrong path, a store other than google, a
        // missing or empty token, a token without three parts or with a non-Base64 payload, an
        // issuer that only starts with the Google host, another audience, or no exp.
        assertEquals(R.string.conta_erro_sem_endereco, motivo("https://example.com/?token=" + jwt("Ana", "1", 3600)));
        assertEquals(R.string.conta_erro_sem_among_us,
                motivo("https://accounts.innersloth.com/merge-error?token=" + jwt("Ana", "1", 3600)));
        assertEquals(R.string.conta_erro_nao_google,
                motivo("https://accounts.innersloth.com/google?token=" + jwt("Ana", "1", 3600) + "&store=apple"));
        assertEquals(R.string.conta_erro_sem_endereco, motivo("https://accounts.innersloth.com/google?store=google"));
        assertEquals(R.string.conta_erro_sem_endereco, motivo("https://accounts.innersloth.com/google?token=&store=google"));
        assertEquals(R.string.conta_erro_token, motivo(endereco("a.b")));
        assertEquals(R.string.conta_erro_token, motivo(endereco("a.!!!.c")));
        assertEquals(R.string.conta_erro_nao_google, motivo(endereco(claims("accounts.google.com.evil", c, exp))));
        assertEquals(R.string.conta_erro_token, motivo(endereco(claims(g, "outro.apps.googleusercontent.com", exp))));
        assertEquals(R.string.conta_erro_token, motivo(endereco(claims(g, c, ""))));
        // 90 s left is inside the two-minute margin; three minutes is outside it.
        assertEquals(R.string.conta_erro_vencido, motivo(endereco(jwt("Ana", "1", 90))));
        assertEquals(R.string.conta_erro_vencido, motivo(endereco(jwt("Ana", "1", -60))));
        assertEquals(0, motivo(endereco(jwt("Ana", "1", 180))));
        // Both issuer spellings, no store, and the address inside longer shared text.
        Conta.Login l = Conta.extrair("Pronto: https://accounts.innersloth.com/google?token="
                + claims(g, c, exp + ",\"name\":\"Bia\"") + " fim");
        assertEquals("Bia", l.nome);
        assertTrue(l.valido());
    }

    @Test
    public void pedidoDeLoginValeQuinzeMinutos() {
        // The request time is stored under "em": 14 minutes ago counts, 16 minutes ago does not,
        // one minute in the future is refused, and esquecerPedidoDeLogin clears a fresh one.
        android.content.SharedPreferences p = app.getSharedPreferences("cricri_login_pedido", Context.MODE_PRIVATE);
        long agora = System.currentTimeMillis();
        assertFalse(Conta.loginFoiPedido(app));
        p.edit().putLong("em", agora - 14 * 60_000L).commit();
        assertTrue(Conta.loginFoiPedido(app));
        p.edit().putLong("em", agora - 16 * 60_000L).commit();
        assertFalse(Conta.loginFoiPedido(app));
        p.edit().putLong("em", agora + 60_000L).commit();
        assertFalse(Conta.loginFoiPedido(app));
        p.edit().putLong("em", agora).commit();
        Conta.esquecerPedidoDeLogin(app);
        assertFalse(Conta.loginFoiPedido(app));
    }

    @Test
    public void salvarLembraAContaEOLinkPedeEla() throws Exception {
        assertNull(Conta.nomeLembrado(app));
        // With no remembered account, the link asks for account choice.
        assertTrue(Conta.linkLogin(app).endsWith("&prompt=select_account"));
        // sub "a b/1" shows the encoding of the hint: the space becomes %20 and the slash %2F, and
        // no prompt parameter is added.
        Conta.salvar(app, Conta.extrair(endereco(jwt("Ana", "a b/1", 3600))));
        assertEquals("Ana", Conta.carregar(app).nome);
        assertEquals("Ana", Conta.nomeLembrado(app));
        String link = Conta.linkLogin(app);
        assertTrue(link, link.endsWith("&login_hint=a%20b%2F1"));
        assertFalse(link.contains("prompt="));
        // A login without sub keeps the remembered account for the hint.
        Conta.salvar(app, Conta.extrair(endereco(jwt("Sem", "", 3600))));
        assertTrue(Conta.linkLogin(app).endsWith("login_hint=a%20b%2F1"));
        // With no prefs, the hint comes from the saved file and is remembered again.
        Conta.salvar(app, Conta.extrair(endereco(jwt("Caio", "c9", 3600))));
        app.getSharedPreferences("cricri_conta", Context.MODE_PRIVATE).edit().clear().commit();
        // With the cricri_conta prefs cleared, the hint comes from the saved file; after the file
        // is deleted, the name is still found.
        assertTrue(Conta.linkLogin(app).endsWith("login_hint=c9"));
        Conta.arquivo(app).delete();
        assertEquals("Caio", Conta.nomeLembrado(app));
    }

    @Test
    public void arquivoIlegivelRecusaESairEsquecem() throws Exception {
        File arq = Conta.arquivo(app);
        // Non-JSON, or JSON whose token lacks three parts, makes carregar return null and delete
        // the file.
        Files.write(arq.toPath(), "{nao e json".getBytes(StandardCharsets.UTF_8));
        assertNull(Conta.carregar(app));
        assertFalse(arq.exists());
        Files.write(arq.toPath(), "{\"token\":\"a.b\",\"nome\":\"X\"}".getBytes(StandardCharsets.UTF_8));
        assertNull(Conta.carregar(app));
        assertFalse(arq.exists());

        // The refusal note sits in the no-backup files directory; recusado returns its name and
        // reason, an empty name for unreadable content, and null after a new login is saved.
        File nota = new File(app.getNoBackupFilesDir(), "cricri-conta.recusado");
        assertNull(Conta.recusado(app));
        Files.write(nota.toPath(), "{\"nome\":\"Ana\",\"motivo\":\"banida\"}".getBytes(StandardCharsets.UTF_8));
        String[] r = Conta.recusado(app);
        assertEquals("Ana", r[0]);
        assertEquals("banida", r[1]);
        Files.write(nota.toPath(), "lixo".getBytes(StandardCharsets.UTF_8));
        assertEquals("", Conta.recusado(app)[0]);
        Conta.salvar(app, Conta.extrair(endereco(jwt("Ana", "s1", 3600))));
        assertNull(Conta.recusado(app));

        // sair clears the login, an existing note and the remembered name, so the link asks for
        // account choice again.
        Files.write(nota.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        Conta.sair(app);
        assertNull(Conta.carregar(app));
        assertNull(Conta.recusado(app));
        assertNull(Conta.nomeLembrado(app));
        assertTrue(Conta.linkLogin(app).endsWith("&prompt=select_account"));
    }

    @Test
    public void prepararJogoApagaVencidoEDescartaConvidado() throws Exception {
        // Writing through SharedPreferences creates the guest keychain file at its usual path on
        // disk.
        File convidado = new File(app.getApplicationInfo().dataDir,
                "shared_prefs/EOS_KeychainPreferences.xml");
        app.getSharedPreferences("EOS_KeychainPreferences", Context.MODE_PRIVATE).edit()
                .putString("convidado", "g1").commit();
        assertTrue(convidado.exists());

        // No login: the guest stays. (Os.setenv is a no-op under Robolectric, so the exported
        // variable can't be read back here.)
        Conta.prepararJogo(app);
        assertTrue(convidado.exists());

        // An expired login (carregar accepts it) is deleted; the account stays remembered.
        Files.write(Conta.arquivo(app).toPath(), ("{\"token\":\"" + jwt("Ana", "s1", 60)
                + "\",\"nome\":\"Ana\"}").getBytes(StandardCharsets.UTF_8));
        assertNotNull(Conta.carregar(app));
        Conta.prepararJogo(app);
        assertFalse(Conta.arquivo(app).exists());
        assertTrue(convidado.exists());

        // With a valid saved login, prepararJogo keeps the login file and deletes the guest
        // keychain file.
        Conta.salvar(app, Conta.extrair(endereco(jwt("Ana", "s1", 3600))));
        Conta.prepararJogo(app);
        assertTrue(Conta.arquivo(app).exists());
        assertFalse(convidado.exists());
    }
}
