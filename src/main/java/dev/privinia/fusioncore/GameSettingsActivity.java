/*
 * The "ajustes" screen for one game package, named by the extra "extra_package_name". It shows two
 * MaterialSwitch rows, the unstripped libunity and Il2Cpp2Mono, read from and written straight to
 * FusionSettings as they change.
 */
package dev.privinia.fusioncore;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.materialswitch.MaterialSwitch;

import dev.privinia.fusioncore.tools.Utilities;

public class GameSettingsActivity extends AppCompatActivity {
    private static final String EXTRA_PACKAGE_NAME = "extra_package_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_settings);
        Utilities.applyWindowInsets(findViewById(R.id.ajustes_jogo_root), 0);

        // Without the extra the screen edits the build's default target package.
        String extra = getIntent().getStringExtra(EXTRA_PACKAGE_NAME);
        final String pacote = extra != null ? extra : BuildConfig.TARGET_PACKAGE;

        MaterialToolbar barra = findViewById(R.id.ajustes_jogo_toolbar);
        barra.setSubtitle(pacote);
        // The navigation button only finishes; nothing needs saving, since each switch writes its
        // change at once.
        barra.setNavigationOnClickListener(v -> finish());

        MaterialSwitch libunity = findViewById(R.id.ajustes_jogo_libunity);
        // The stored value is set before the listener is attached, so showing the screen writes
        // nothing back.
        libunity.setChecked(FusionSettings.getUseUnstrippedLibUnityForGame(this, pacote));
        // Each toggle is saved asynchronously with apply under a key built from this package, so
        // every game keeps its own choice.
        libunity.setOnCheckedChangeListener((botao, ligado) ->
                FusionSettings.setUseUnstrippedLibUnityForGame(this, pacote, ligado));

        MaterialSwitch il2cpp2mono = findViewById(R.id.ajustes_jogo_il2cpp2mono);
        il2cpp2mono.setChecked(FusionSettings.getUseIl2Cpp2Mono(this, pacote));
        // Same pattern as the libunity switch, for the Il2Cpp2Mono key of this package.
        il2cpp2mono.setOnCheckedChangeListener((botao, ligado) ->
                FusionSettings.setUseIl2Cpp2Mono(this, pacote, ligado));
    }
}
