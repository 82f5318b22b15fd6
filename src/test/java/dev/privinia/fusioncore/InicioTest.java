/*
 * Robolectric tests that start the launcher activity, follow the intent it fires into
 * SelectorActivity and check the main screen's status text and button visibility. Each test first
 * prepares the device with or without the game, then goes through abrirPeloLauncher, so the screen
 * is always reached the way a launcher tap reaches it. The Android 13 case also grants the app the
 * permissions it both defines and requests, and lowers Build.VERSION.SDK_INT to 25 for the launch
 * only, putting the real value back in a finally block.
 */
package dev.privinia.fusioncore;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import stubs.Dispositivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The launcher opens the main screen, with and without the game, and below Android 13. */
@RunWith(RobolectricTestRunner.class)
public class InicioTest {

    /**
     * Sets up StubActivity, asserts that it started SelectorActivity, and then builds
     * SelectorActivity from that same intent, so the screen receives exactly what the launcher
     * sent, extras included.
     */
    private SelectorActivity abrirPeloLauncher() {
        StubActivity stub = Robolectric.buildActivity(StubActivity.class).setup().get();
        Intent proxima = shadowOf(stub).getNextStartedActivity();
        assertNotNull(proxima);
        assertEquals(SelectorActivity.class.getName(), proxima.getComponent().getClassName());
        return Robolectric.buildActivity(SelectorActivity.class, proxima).setup().get();
    }

    @Test
    public void comOJogoMostraStatusEJogar() throws Exception {
        // Must run before abrirPeloLauncher, so the screen is built with the game present; the
        // false case below expects the opposite status.
        Dispositivo.preparar(true);
        SelectorActivity tela = abrirPeloLauncher();
        assertEquals(tela.getString(R.string.jogo_pronto),
                ((TextView) tela.findViewById(R.id.game_status)).getText().toString());
        assertEquals(View.VISIBLE, tela.findViewById(R.id.play_button).getVisibility());
        assertEquals(View.GONE, tela.findViewById(R.id.install_game_button).getVisibility());
        // The summary beside JOGAR is checked only here, because without the game the test expects
        // the install button in its place.
        assertEquals(View.VISIBLE, tela.findViewById(R.id.jogar_resumo).getVisibility());
    }

    @Test
    public void semOJogoOfereceInstalar() throws Exception {
        Dispositivo.preparar(false);
        SelectorActivity tela = abrirPeloLauncher();
        assertEquals(tela.getString(R.string.game_not_installed),
                ((TextView) tela.findViewById(R.id.game_status)).getText().toString());
        assertEquals(View.GONE, tela.findViewById(R.id.play_button).getVisibility());
        assertEquals(View.VISIBLE, tela.findViewById(R.id.install_game_button).getVisibility());
    }

    @Test
    public void abaixoDoAndroid13TambemAbre() throws Exception {
        Dispositivo.preparar(true);
        // As the platform does at install: the app is granted the signature permissions it defines.
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo pacote = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS);
        // permissions is null when the manifest defines no permissions of its own, and then there
        // is nothing to grant.
        if (pacote.permissions != null) {
            for (PermissionInfo propria : pacote.permissions) {
                // A permission is granted only if the app both defines it and lists it among its
                // requested permissions.
                if (Arrays.asList(pacote.requestedPermissions).contains(propria.name)) {
                    shadowOf(app).grantPermissions(propria.name);
                }
            }
        }
        // Keeps the real level, because a static field changed by reflection stays changed for
        // every later test in the same JVM unless it is restored.
        int sdk = Build.VERSION.SDK_INT;
        // 25 is well below API 33 (Android 13), so SelectorActivity takes its pre-13 code path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            SelectorActivity tela = abrirPeloLauncher();
            assertEquals(View.VISIBLE, tela.findViewById(R.id.play_button).getVisibility());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
