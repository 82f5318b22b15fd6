/*
 * Robolectric tests that drive Google login, the quick entry and the tutorial through the
 * activities, dialogs and menus a player uses. A login starts in SelectorActivity, which opens a
 * Custom Tab; the tab's action button sends the page address back, ContaActivity stores the
 * account through Conta, and then restarts SelectorActivity. EntradaRapidaActivity chooses between
 * playing at once, asking for a new login, and bringing the app forward while the game is open.
 * The helpers move the main looper on by one second after every action, read the newest
 * AlertDialog, and search the visible views for a text. GameRuntime's static aberto flag is reset
 * before and after each test, because it outlives a single test.
 */
package dev.privinia.fusioncore;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import dev.privinia.fusioncore.hooks.GameRuntime;
import dev.privinia.fusioncore.tools.Conta;
import dev.privinia.fusioncore.tools.Guia;

import java.time.Duration;
import java.util.List;

import stubs.Dispositivo;

import static dev.privinia.fusioncore.tools.ContaTest.endereco;
import static dev.privinia.fusioncore.tools.ContaTest.jwt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Google login, quick entry and the tutorial, through the screens as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Application app;

    @Before
    public void preparar() throws Exception {
        // Every test here starts with the game present.
        Dispositivo.preparar(true);
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(GameRuntime.class, "aberto", false);
    }

    @After
    public void fechar() {
        ReflectionHelpers.setStaticField(GameRuntime.class, "aberto", false);
    }

    /**
     * idleFor also runs tasks delayed up to one second, not only those due now.
     */
    private static void esperar() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static <T extends Activity> T abrir(Class<T> classe, Intent intent) {
        T tela = Robolectric.buildActivity(classe, intent).setup().get();
        esperar();
        return tela;
    }

    /**
     * The assertion makes a test fail if the latest dialog has already been dismissed.
     */
    private static AlertDialog dialogo() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    private static void apertar(int botao) {
        dialogo().getButton(botao).performClick();
        esperar();
    }

    /**
     * Opens the account overflow menu and runs the item with this id; performIdentifierAction
     * returns false when no item has the id, so a wrong id fails here.
     */
    private static void menuDaConta(SelectorActivity tela, int item) {
        tela.findViewById(R.id.conta_mais).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(menu.getMenu().performIdentifierAction(item, 0));
        esperar();
    }

    private static String texto(Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    /** The visible text view showing this text under raiz, or null. */
    private static View achar(View raiz, String texto) {
        // A hidden view hides its whole subtree, so text under it is never found.
        if (raiz.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares against any CharSequence, so styled text in the view still
        // matches.
        if (raiz instanceof TextView && texto.contentEquals(((TextView) raiz).getText())) return raiz;
        // A depth-first search, where the first match in child order wins; views that are not
        // groups have no children to visit.
        for (int i = 0; raiz instanceof ViewGroup && i < ((ViewGroup) raiz).getChildCount(); i++) {
            View v = achar(((ViewGroup) raiz).getChildAt(i), texto);
            if (v != null) return v;
        }
        return null;
    }

    private static void tocar(View raiz, String texto) {
        // If achar finds nothing, this call fails with a NullPointerException instead of an
        // assertion.
        achar(raiz, texto).performClick();
        esperar();
    }

    @Test
    public void entrarUsarEsteLoginCompartilharColarRenovarESair() throws Exception {
        SelectorActivity tela = abrir(SelectorActivity.class, new Intent(app, SelectorActivity.class));
        tela.findViewById(R.id.conta_entrar).performClick();
        // Tapping Entrar shows a dialog with the login explanation before any page opens.
        assertNotNull(achar(dialogo().getWindow().getDecorView(), tela.getString(R.string.login_como_texto)));
        apertar(DialogInterface.BUTTON_POSITIVE);
        Intent aba = shadowOf(tela).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, aba.getAction());
        // A fresh login asks Google to show the account picker; the renewal below hints the
        // remembered account instead.
        assertTrue(aba.getDataString().endsWith("&prompt=select_account"));

        // The Custom Tab's "use this login" button sends its intent with the page's address.
        PendingIntent usar = aba.getBundleExtra("android.support.customtabs.extra.ACTION_BUTTON_BUNDLE")
                .getParcelable("android.support.customtabs.customaction.PENDING_INTENT");
        // The fill-in intent supplies the page's address as data, as the tab does when its button
        // is tapped; the token's third argument is 3600 here and 60 in the expired case below.
        usar.send(app, 0, new Intent().setData(Uri.parse(endereco(jwt("Ana", "s1", 3600)))));
        // The PendingIntent was sent from the application, so the started activity is recorded on
        // the application.
        Intent volta = shadowOf(app).getNextStartedActivity();
        ContaActivity conta = abrir(ContaActivity.class, volta);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Entrou como Ana. Login válido até"));
        // ContaActivity finishes after storing the account and opens the main screen again.
        assertTrue(conta.isFinishing());
        Intent inicio = shadowOf(conta).getNextStartedActivity();
        assertEquals(SelectorActivity.class.getName(), inicio.getComponent().getClassName());
        // This login did not come from the quick entry, so the main screen must not start the
        // game.
        assertFalse(inicio.getBooleanExtra(SelectorActivity.EXTRA_JOGAR_AGORA, false));

        tela = abrir(SelectorActivity.class, inicio);
        // The account data is checked on the Conta tab, where the Entrar button is now hidden.
        tela.findViewById(R.id.nav_conta).performClick();
        assertEquals("Ana", texto(tela, R.id.conta_nome));
        assertTrue(texto(tela, R.id.conta_status).startsWith("Login válido até"));
        assertEquals(View.GONE, tela.findViewById(R.id.conta_entrar).getVisibility());

        // Renew: the link now names the remembered account.
        menuDaConta(tela, 4);
        assertTrue(shadowOf(tela).getNextStartedActivity().getDataString().endsWith("&login_hint=s1"));

        // Shared text reaches ContaActivity through the manifest.
        Intent envio = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_TEXT, "Pronto: " + endereco(jwt("Bia", "s2", 3600)));
        // queryIntentActivities resolves against the manifest's intent filters, so this checks the
        // declared filters, not the activity's code.
        List<ResolveInfo> quem = app.getPackageManager().queryIntentActivities(envio, 0);
        assertEquals(ContaActivity.class.getName(), quem.get(0).activityInfo.name);
        Intent pagina = new Intent(Conta.ACAO_USAR, Uri.parse(endereco("x"))).setPackage(app.getPackageName());
        assertEquals(ContaActivity.class.getName(),
                app.getPackageManager().queryIntentActivities(pagina, 0).get(0).activityInfo.name);
        abrir(ContaActivity.class, envio);
        // The shared address replaces Ana with Bia.
        assertEquals("Bia", Conta.carregar(app).nome);

        // "Colar endereço" saves the address on the clipboard.
        app.getSystemService(ClipboardManager.class).setPrimaryClip(
                ClipData.newPlainText("", endereco(jwt("Caio", "s3", 3600))));
        menuDaConta(tela, 2);
        assertEquals("Caio", texto(tela, R.id.conta_nome));

        // "Sair" forgets the account.
        menuDaConta(tela, 3);
        assertNull(Conta.carregar(app));
        assertNull(Conta.nomeLembrado(app));
        assertEquals(tela.getString(R.string.conta_convidado_nome), texto(tela, R.id.conta_nome));
    }

    @Test
    public void loginRecusadoMostraOMotivoENadaGuarda() throws Exception {
        // Nothing recorded that a login was requested, so the address is refused.
        Intent volta = new Intent(Conta.ACAO_USAR, Uri.parse(endereco(jwt("Ana", "s1", 3600))));
        // Nobody asked for a login.
        abrir(ContaActivity.class, volta);
        assertEquals(app.getString(R.string.conta_erro_nao_pedido),
                ((TextView) dialogo().findViewById(android.R.id.message)).getText().toString());
        assertNull(Conta.carregar(app));

        // Asked for, but expired: its own message, and the request stays open for a retry.
        app.getSharedPreferences("cricri_login_pedido", Context.MODE_PRIVATE).edit()
                .putLong("em", System.currentTimeMillis()).commit();
        ContaActivity conta = abrir(ContaActivity.class,
                new Intent(Conta.ACAO_USAR, Uri.parse(endereco(jwt("Ana", "s1", 60)))));
        assertEquals(app.getString(R.string.conta_erro_vencido),
                ((TextView) dialogo().findViewById(android.R.id.message)).getText().toString());
        assertNull(Conta.carregar(app));
        assertTrue(Conta.loginFoiPedido(app));
        // Confirming the error dialog finishes ContaActivity.
        apertar(DialogInterface.BUTTON_POSITIVE);
        assertTrue(conta.isFinishing());
    }

    @Test
    public void atalhoEntradaRapidaPedeLoginEJogaDepois() throws Exception {
        // With the tutorial marked as seen, the shortcut offer appears instead of the tutorial.
        Guia.marcarVisto(app);
        SelectorActivity tela = abrir(SelectorActivity.class, new Intent(app, SelectorActivity.class));
        // The shortcut offer, after the tutorial was seen: "Pôr atalho" pins it.
        assertEquals(app.getString(R.string.atalho_dica_texto),
                ((TextView) dialogo().findViewById(android.R.id.message)).getText().toString());
        apertar(DialogInterface.BUTTON_POSITIVE);
        // The shortcut that "Pôr atalho" pinned is the only one, so it is read at index 0.
        ShortcutInfo atalho = app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        Intent rapido = atalho.getIntent();
        assertEquals(EntradaRapidaActivity.class.getName(), rapido.getComponent().getClassName());

        // A remembered account whose login is gone: log in again or play as guest.
        Conta.salvar(app, Conta.extrair(endereco(jwt("Ana", "s1", 3600))));
        // The account stays remembered, but its stored login is deleted, so the quick entry must
        // ask again.
        Conta.arquivo(app).delete();
        EntradaRapidaActivity entrada = abrir(EntradaRapidaActivity.class, rapido);
        assertEquals(app.getString(R.string.entrada_login_format, "Ana"),
                ((TextView) dialogo().findViewById(android.R.id.message)).getText().toString());
        // The positive button asks for a new login for the remembered account.
        apertar(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(entrada).getNextStartedActivity().getDataString().endsWith("&login_hint=s1"));

        // The login comes back: the selector restarts into play and the game is launched.
        ContaActivity conta = abrir(ContaActivity.class,
                new Intent(Conta.ACAO_USAR, Uri.parse(endereco(jwt("Ana", "s1", 3600)))));
        Intent inicio = shadowOf(conta).getNextStartedActivity();
        assertTrue(inicio.getBooleanExtra(SelectorActivity.EXTRA_JOGAR_AGORA, false));
        tela = abrir(SelectorActivity.class, inicio);
        // With EXTRA_JOGAR_AGORA, the main screen starts the bootstrap without a tap on JOGAR.
        assertEquals(BootstrapActivity.class.getName(),
                shadowOf(tela).getNextStartedActivity().getComponent().getClassName());

        // Without the game, the quick entry opens the selector without playing.
        shadowOf(app.getPackageManager()).removePackage(BuildConfig.TARGET_PACKAGE);
        entrada = abrir(EntradaRapidaActivity.class, rapido);
        Intent semJogo = shadowOf(entrada).getNextStartedActivity();
        assertEquals(SelectorActivity.class.getName(), semJogo.getComponent().getClassName());
        assertFalse(semJogo.hasExtra(SelectorActivity.EXTRA_JOGAR_AGORA));
    }

    @Test
    public void entradaRapidaDecideEJogarDepoisDoLoginValeQuinzeMinutos() throws Exception {
        Intent rapido = new Intent(app, EntradaRapidaActivity.class);
        // Nobody remembered: straight to play; a valid login: the same.
        Intent i = shadowOf(abrir(EntradaRapidaActivity.class, rapido)).getNextStartedActivity();
        assertTrue(i.getBooleanExtra(SelectorActivity.EXTRA_JOGAR_AGORA, false));
        Conta.salvar(app, Conta.extrair(endereco(jwt("Ana", "s1", 3600))));
        i = shadowOf(abrir(EntradaRapidaActivity.class, rapido)).getNextStartedActivity();
        assertTrue(i.getBooleanExtra(SelectorActivity.EXTRA_JOGAR_AGORA, false));
        // Expired login: "play as guest" plays.
        Conta.arquivo(app).delete();
        EntradaRapidaActivity e = abrir(EntradaRapidaActivity.class, rapido);
        // The negative button is "play as guest" and still asks for play at once.
        apertar(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(e).getNextStartedActivity().getBooleanExtra(SelectorActivity.EXTRA_JOGAR_AGORA, false));
        // The game already open: the app's task is brought forward.
        ReflectionHelpers.setStaticField(GameRuntime.class, "aberto", true);
        // The intent must target the app's own launcher component.
        i = shadowOf(abrir(EntradaRapidaActivity.class, rapido)).getNextStartedActivity();
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(),
                i.getComponent());

        // The play-after-login flag counts once, and only for 15 minutes.
        EntradaRapidaActivity.marcarJogarDepoisDoLogin(app, true);
        // The flag is consumed by the first read, so the second read is false.
        assertTrue(EntradaRapidaActivity.consumirJogarDepoisDoLogin(app));
        assertFalse(EntradaRapidaActivity.consumirJogarDepoisDoLogin(app));
        // Written 14 minutes in the past, the flag still counts; at 16 minutes below it does not,
        // which puts the limit between those two.
        app.getSharedPreferences("cricri_entrada_rapida", Context.MODE_PRIVATE).edit()
                .putBoolean("jogar_depois_do_login", true)
                .putLong("quando", System.currentTimeMillis() - 14 * 60_000L).commit();
        assertTrue(EntradaRapidaActivity.consumirJogarDepoisDoLogin(app));
        app.getSharedPreferences("cricri_entrada_rapida", Context.MODE_PRIVATE).edit()
                .putBoolean("jogar_depois_do_login", true)
                .putLong("quando", System.currentTimeMillis() - 16 * 60_000L).commit();
        assertFalse(EntradaRapidaActivity.consumirJogarDepoisDoLogin(app));
        // Clearing the flag makes the next read false, even though it is recent.
        EntradaRapidaActivity.marcarJogarDepoisDoLogin(app, false);
        assertFalse(EntradaRapidaActivity.consumirJogarDepoisDoLogin(app));
    }

    @Test
    public void tutorialNaPrimeiraVezEDepoisPeloLink() throws Exception {
        SelectorActivity tela = abrir(SelectorActivity.class, new Intent(app, SelectorActivity.class));
        // First open: the tutorial shows by itself.
        assertTrue(Guia.aberto(tela));
        // The tutorial is found by its tag, and each step's title is then searched for in it.
        View guia = tela.getWindow().getDecorView().findViewWithTag("cricri_guia");
        // Over the Conta, Twitch and queue blocks, one step each.
        assertNotNull(achar(guia, app.getString(R.string.guia_google_titulo)));
        tocar(guia, app.getString(R.string.guia_proximo));
        assertNotNull(achar(guia, app.getString(R.string.guia_twitch_titulo)));
        tocar(guia, app.getString(R.string.guia_proximo));
        assertNotNull(achar(guia, app.getString(R.string.guia_fila_titulo)));
        // The last step's button closes the tutorial and marks it seen, so the next open below
        // does not show it.
        tocar(guia, app.getString(R.string.guia_entendi));
        assertFalse(Guia.aberto(tela));

        tela = abrir(SelectorActivity.class, new Intent(app, SelectorActivity.class));
        assertFalse(Guia.aberto(tela));
        // The tutorial link opens it again on demand.
        tela.findViewById(R.id.tutorial_link).performClick();
        assertTrue(Guia.aberto(tela));
    }
}
