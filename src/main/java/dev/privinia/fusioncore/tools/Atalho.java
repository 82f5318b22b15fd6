/*
 * Builds a home-screen shortcut that opens EntradaRapidaActivity. pedir builds the launch intent
 * and a shortcut with a fixed id and a generated icon. It records in shared preferences that the
 * shortcut was offered and then asks the launcher to pin it. jaOferecido reads that flag back, so
 * callers can avoid asking twice. icone draws the game's icon, or the app's own, with a rounded
 * "MOD" label on top.
 */
package dev.privinia.fusioncore.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import dev.privinia.fusioncore.EntradaRapidaActivity;
import dev.privinia.fusioncore.R;

/**
 * Atalho na tela inicial que abre a entrada rápida.
 * Só é criado a pedido.
 */
public final class Atalho {
    private static final String PREFS = "cricri_atalho";
    /**
     * A fixed id, so every request describes the same shortcut.
     */
    public static final String ID = "among_us_mods";

    private Atalho() {}

    /** O lançador aceita fixar atalhos? */
    public static boolean suportado(Context contexto) {
        return ShortcutManagerCompat.isRequestPinShortcutSupported(contexto);
    }

    /** Pede ao lançador para fixar o atalho. */
    public static boolean pedir(Context contexto) {
        // NEW_TASK because the shortcut starts the activity from the launcher, outside any
        // existing task.
        Intent abrir = new Intent(contexto, EntradaRapidaActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ShortcutInfoCompat atalho = new ShortcutInfoCompat.Builder(contexto, ID)
                .setShortLabel(contexto.getString(R.string.atalho_nome))
                .setLongLabel(contexto.getString(R.string.atalho_nome_longo))
                .setIcon(IconCompat.createWithBitmap(icone(contexto)))
                .setIntent(abrir)
                .build();

        // Marca como oferecido antes de pedir.
        marcarOferecido(contexto);

        try {
            // Any exception becomes false; true means the pin request was handed to the launcher,
            // not that the user accepted it.
            return ShortcutManagerCompat.requestPinShortcut(contexto, atalho, null);
        } catch (Exception e) {
            return false;
        }
    }

    /** Ícone do jogo com uma etiqueta "MOD" no canto de baixo. */
    static Bitmap icone(Context contexto) {
        // A 192 px square with an alpha channel; areas left undrawn stay transparent.
        final int tamanho = 192;
        Bitmap quadro = Bitmap.createBitmap(tamanho, tamanho, Bitmap.Config.ARGB_8888);
        Canvas tela = new Canvas(quadro);

        // Ícone do Among Us; sem ele, o do próprio app.
        Drawable deles;
        try {
            deles = contexto.getPackageManager()
                    .getApplicationIcon("com.innersloth.spacemafia");
        } catch (PackageManager.NameNotFoundException e) {
            deles = ContextCompat.getDrawable(contexto, R.mipmap.jogar_icon);
        }
        // A null drawable leaves the base transparent and only the label is drawn.
        if (deles != null) {
            deles.setBounds(0, 0, tamanho, tamanho);
            deles.draw(tela);
        }

        Paint pincel = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Etiqueta com borda na cor de fundo.
        RectF etiqueta = new RectF(tamanho * 0.36f, tamanho * 0.66f,
                tamanho * 0.98f, tamanho * 0.94f);
        float arredondado = etiqueta.height() / 2f;

        pincel.setColor(contexto.getColor(R.color.cricri_fundo));
        // Grown by 5 px on each side, with a radius 5 larger, so the outline keeps an even width
        // around the curves.
        RectF borda = new RectF(
                etiqueta.left - 5f, etiqueta.top - 5f,
                etiqueta.right + 5f, etiqueta.bottom + 5f);
        tela.drawRoundRect(borda, arredondado + 5f, arredondado + 5f, pincel);

        pincel.setColor(contexto.getColor(R.color.cricri_accent));
        tela.drawRoundRect(etiqueta, arredondado, arredondado, pincel);

        pincel.setColor(contexto.getColor(R.color.cricri_sobre_accent));
        pincel.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        pincel.setTextSize(etiqueta.height() * 0.62f);
        pincel.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics medida = pincel.getFontMetrics();
        // ascent is negative and descent positive, so subtracting their mean from centerY puts the
        // glyphs' vertical middle on the label's centre.
        float linha = etiqueta.centerY() - (medida.ascent + medida.descent) / 2f;
        tela.drawText("MOD", etiqueta.centerX(), linha, pincel);
        return quadro;
    }

    /**
     * False until marcarOferecido has run, even if the shortcut was never actually pinned.
     */
    public static boolean jaOferecido(Context contexto) {
        return contexto.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("oferecido", false);
    }

    public static void marcarOferecido(Context contexto) {
        contexto.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean("oferecido", true).apply();
    }
}
