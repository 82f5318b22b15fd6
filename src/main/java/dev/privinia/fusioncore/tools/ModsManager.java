/*
 * The mod list the screens show and the launch installs. catalog merges the bundled catalog (asset
 * mods/catalogo.json, each .dll beside it in mods/) with the entries of the accepted remote
 * catalog (ModsRemotos.atual) whose file ModsRemotos.baixado finds: a remote entry takes a bundled
 * id only when ModsRemotos.compararVersoes says it is newer, and "retirado" removes the id. Both
 * catalogs use the same keys. The player's on/off choices and the versions already seen (for the
 * "new" badge) live in private SharedPreferences. instalar copies the enabled mods' .dll files
 * into BepInEx/plugins for the launch.
 */
package dev.privinia.fusioncore.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Os mods do app e do site: lista, escolhas do jogador, novidades e instalação. */
public final class ModsManager {
    private static final String TAG = "CriCriMods";
    private static final String PASTA_DOS_ASSETS = "mods/";
    private static final String CATALOGO = PASTA_DOS_ASSETS + "catalogo.json";
    private static final String PREFS_LIGADOS = "cricri_mods_ligados";
    private static final String PREFS_VISTOS = "cricri_mods_vistos";
    /** Marca de que conhecer já rodou uma vez. */
    private static final String CONHECIDOS = "conhecidos";
    private static final Pattern DATA = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})");
    private static final long DIA_MS = 24L * 60 * 60 * 1000;

    private ModsManager() {
    }

    /** Um mod do catálogo, com os campos que as telas mostram. */
    public static final class Mod {
        public final String id;
        public final String name;
        public final String description;
        public final String author;
        public final String version;
        /** Chave do ícone (SelectorActivity.icone). */
        public final String icon;
        /** Chave da foto; vazia usa a chave derivada do id. */
        public final String imagem;
        /** Parte do app: sempre ligado, sem chave. */
        public final boolean hidden;
        public final boolean listed;
        /** Veio do catálogo do site. */
        public final boolean remoto;
        /** Dia da atualização, yyyy-MM-dd, ou vazio. */
        public final String atualizado;
        public final List<String> novidades;
        public final List<String> details;
        public final String where;
        /** Versões do jogo conferidas; vazia vale para todas. */
        public final List<String> gameVersions;
        /** Nome do .dll na pasta plugins. */
        final String file;
        /** Ligado enquanto o jogador não escolher. */
        final boolean enabledPorPadrao;
        /** O .dll baixado de um mod do site; null para os do app. */
        final File baixado;

        Mod(JSONObject item, boolean remoto, File baixado) {
            id = item.optString("id", "");
            name = item.optString("name", id);
            description = item.optString("description", "");
            author = item.optString("author", "");
            version = item.optString("version", "");
            icon = item.optString("icon", "");
            imagem = item.optString("imagem", "");
            hidden = item.optBoolean("hidden", false);
            listed = item.optBoolean("listed", !hidden);
            this.remoto = remoto;
            atualizado = item.optString("atualizado", "");
            novidades = textos(item.optJSONArray("novidades"));
            details = textos(item.optJSONArray("details"));
            where = item.optString("where", "");
            gameVersions = textos(item.optJSONArray("gameVersions"));
            file = item.optString("file", "");
            enabledPorPadrao = item.optBoolean("enabled", true);
            this.baixado = baixado;
        }

        /** Sem lista de versões vale para qualquer uma; senão a versão do jogo tem de estar nela. */
        public boolean supportsGame(String versaoDoJogo) {
            return gameVersions.isEmpty() || gameVersions.contains(versaoDoJogo);
        }
    }

    private static List<String> textos(JSONArray lista) {
        if (lista == null) return Collections.emptyList();
        List<String> saida = new ArrayList<>();
        for (int i = 0; i < lista.length(); i++) saida.add(lista.optString(i, ""));
        return Collections.unmodifiableList(saida);
    }

    /**
     * Os mods do app somados aos do site já baixados. Um mod do site troca o do app de mesmo id
     * só quando é mais novo; um id retirado sai da lista.
     */
    public static List<Mod> catalog(Context context) {
        Map<String, Mod> mods = new LinkedHashMap<>();
        try (InputStream in = context.getAssets().open(CATALOGO)) {
            JSONArray lista = new JSONObject(Utilities.lerTexto(in)).getJSONArray("mods");
            for (int i = 0; i < lista.length(); i++) {
                Mod mod = new Mod(lista.getJSONObject(i), false, null);
                mods.put(mod.id, mod);
            }
        } catch (Exception erro) {
            Log.w(TAG, "catalogo do app ilegivel: " + erro);
        }

        ModsRemotos.Catalogo remoto = ModsRemotos.atual(context);
        if (remoto != null) {
            for (JSONObject item : remoto.mods) {
                String id = item.optString("id", "");
                if (item.optBoolean("retirado", false)) {
                    mods.remove(id);
                    continue;
                }
                File baixado = ModsRemotos.baixado(context,
                        item.optString("url", null), item.optString("sha256", ""));
                if (baixado == null) continue;
                Mod doSite = new Mod(item, true, baixado);
                Mod atual = mods.get(id);
                if (atual == null || ModsRemotos.compararVersoes(doSite.version, atual.version) > 0) {
                    mods.put(id, doSite);
                }
            }
        }
        return new ArrayList<>(mods.values());
    }

    /** Mods que fazem parte do app estão sempre ligados; os outros seguem a escolha do jogador. */
    public static boolean isEnabled(Context context, Mod mod) {
        if (mod.hidden) return true;
        return context.getSharedPreferences(PREFS_LIGADOS, Context.MODE_PRIVATE)
                .getBoolean(mod.id, mod.enabledPorPadrao);
    }

    public static void setEnabled(Context context, Mod mod, boolean ligado) {
        context.getSharedPreferences(PREFS_LIGADOS, Context.MODE_PRIVATE).edit()
                .putBoolean(mod.id, ligado).apply();
    }

    /** Na primeira vez, a versão atual de cada mod conta como vista: nada aparece como novo. */
    public static void conhecer(Context context, List<Mod> mods) {
        SharedPreferences vistos = context.getSharedPreferences(PREFS_VISTOS, Context.MODE_PRIVATE);
        if (mods.isEmpty() || vistos.getBoolean(CONHECIDOS, false)) return;
        SharedPreferences.Editor editor = vistos.edit();
        for (Mod mod : mods) editor.putString(mod.id, mod.version);
        editor.putBoolean(CONHECIDOS, true).apply();
    }

    /** Se a versão do mod difere da última vista (um mod nunca visto também é novidade). */
    public static boolean temNovidade(Context context, Mod mod) {
        String vista = context.getSharedPreferences(PREFS_VISTOS, Context.MODE_PRIVATE)
                .getString(mod.id, null);
        return !mod.version.equals(vista);
    }

    public static void marcarVisto(Context context, Mod mod) {
        context.getSharedPreferences(PREFS_VISTOS, Context.MODE_PRIVATE).edit()
                .putString(mod.id, mod.version).apply();
    }

    /**
     * Dias de calendário inteiros de {@code dataIso} (yyyy-MM-dd) até o dia de {@code agora};
     * null sem data ou com uma data que não existe.
     */
    public static Integer diasDesde(String dataIso, Calendar agora) {
        if (dataIso == null) return null;
        Matcher m = DATA.matcher(dataIso);
        if (!m.matches()) return null;
        Calendar dia = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        dia.clear();
        dia.setLenient(false);
        dia.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1,
                Integer.parseInt(m.group(3)));
        long desde;
        try {
            desde = dia.getTimeInMillis();
        } catch (IllegalArgumentException dataQueNaoExiste) {
            return null;
        }
        Calendar hoje = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        hoje.clear();
        hoje.set(agora.get(Calendar.YEAR), agora.get(Calendar.MONTH), agora.get(Calendar.DAY_OF_MONTH));
        return (int) ((hoje.getTimeInMillis() - desde) / DIA_MS);
    }

    /**
     * Copia o .dll de cada mod ligado para {@code plugins}, com o nome do campo "file", e devolve
     * esses nomes: o conjunto oficial da pasta.
     */
    public static List<String> instalar(Context context, File plugins) throws IOException {
        if (!plugins.isDirectory() && !plugins.mkdirs()) throw new IOException("sem pasta " + plugins);
        List<String> nomes = new ArrayList<>();
        for (Mod mod : catalog(context)) {
            if (!isEnabled(context, mod)) continue;
            try (InputStream in = mod.baixado != null
                    ? new FileInputStream(mod.baixado)
                    : context.getAssets().open(PASTA_DOS_ASSETS + mod.file);
                 OutputStream out = new FileOutputStream(new File(plugins, mod.file), false)) {
                byte[] pedaco = new byte[64 * 1024];
                int lido;
                while ((lido = in.read(pedaco)) != -1) out.write(pedaco, 0, lido);
            }
            nomes.add(mod.file);
        }
        return nomes;
    }
}
