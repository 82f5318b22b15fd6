/*
 * Per-game launch settings kept in private SharedPreferences, one key per package and switch, both
 * off by default. SelectorActivity reads them to build the extras JOGAR sends; GameSettingsActivity
 * is the only writer.
 */
package dev.privinia.fusioncore;

import android.content.Context;
import android.content.SharedPreferences;

/** Ajustes de cada jogo: a libunity sem cortes e o Il2Cpp2Mono. */
public final class FusionSettings {
    private static final String PREFS = "fusion_settings";
    private static final String LIBUNITY = "unstripped_libunity_";
    private static final String IL2CPP2MONO = "il2cpp2mono_";

    private FusionSettings() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Se o jogo deve usar a libunity sem cortes (baixada) em vez da que vem nele. */
    public static boolean getUseUnstrippedLibUnityForGame(Context context, String pacote) {
        return prefs(context).getBoolean(LIBUNITY + pacote, false);
    }

    static void setUseUnstrippedLibUnityForGame(Context context, String pacote, boolean usar) {
        prefs(context).edit().putBoolean(LIBUNITY + pacote, usar).apply();
    }

    /** Se o jogo deve rodar os mods pelo Il2Cpp2Mono. */
    public static boolean getUseIl2Cpp2Mono(Context context, String pacote) {
        return prefs(context).getBoolean(IL2CPP2MONO + pacote, false);
    }

    static void setUseIl2Cpp2Mono(Context context, String pacote, boolean usar) {
        prefs(context).edit().putBoolean(IL2CPP2MONO + pacote, usar).apply();
    }
}
