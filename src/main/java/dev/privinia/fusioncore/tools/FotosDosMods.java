/*
 * Loads drawable resources into ImageViews as downsampled bitmaps. carregar checks a shared LRU
 * cache on the calling thread and shows a sized placeholder on a miss. It then decodes on one
 * background thread, stores the bitmap and posts it back only if the view still wants the same
 * key.
 */
package dev.privinia.fusioncore.tools;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import dev.privinia.fusioncore.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * As fotos dos mods, decodificadas reduzidas numa thread só e guardadas num
 * cache de até 8 MB.
 */
public final class FotosDosMods {
    private static final ExecutorService FILA = Executors.newSingleThreadExecutor();
    private static final Handler TELA = new Handler(Looper.getMainLooper());
    /**
     * sizeOf counts bytes, so the 8 MiB budget measures pixel memory rather than the number of
     * entries.
     */
    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>(8 * 1024 * 1024) {
                @Override
                protected int sizeOf(String chave, Bitmap fotoBr) {
                    return fotoBr.getAllocationByteCount();
                }
            };

    private FotosDosMods() {
    }

    /** Bota a foto nela quando estiver pronta, nunca na thread de tela. */
    public static void carregar(ImageView alvo, int foto, int larguraMaxima) {
        // The key pairs the resource id with the target width, so the same image at two widths is
        // cached twice.
        String chave = foto + ":" + larguraMaxima;
        // The tag marks the latest request for this view. A recycled view gets a new tag, so an
        // older decode that finishes later is ignored.
        alvo.setTag(chave);
        Bitmap fotoBr = CACHE.get(chave);
        if (fotoBr != null) {
            alvo.setImageBitmap(fotoBr);
            return;
        }
        // Cor de fundo em 640x360 enquanto carrega, em vez de piscar transparente.
        alvo.setImageDrawable(new ColorDrawable(alvo.getContext().getColor(R.color.cricri_tile)) {
            @Override
            public int getIntrinsicWidth() {
                return 640;
            }

            @Override
            public int getIntrinsicHeight() {
                return 360;
            }
        });
        // A weak reference keeps a queued decode from holding a destroyed view alive.
        WeakReference<ImageView> alvoFraco = new WeakReference<>(alvo);
        Resources recursos = alvo.getResources();
        FILA.execute(() -> {
            // Checked again on the worker, because an earlier queued task for the same key may
            // have filled the cache by now.
            Bitmap pronta = CACHE.get(chave);
            if (pronta == null) {
                BitmapFactory.Options medida = new BitmapFactory.Options();
                // The first pass reads only the dimensions and allocates no pixels.
                medida.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(recursos, foto, medida);
                medida.inSampleSize = amostra(medida.outWidth, larguraMaxima);
                medida.inJustDecodeBounds = false;
                // Sem isso o recurso entra já ampliado na densidade do sistema
                // e o inSampleSize deixa de acertar a meta.
                medida.inScaled = false;
                pronta = BitmapFactory.decodeResource(recursos, foto, medida);
                if (pronta != null) {
                    CACHE.put(chave, pronta);
                }
            }
            Bitmap bitmap = pronta;
            TELA.post(() -> {
                ImageView ainda = alvoFraco.get();
                // The bitmap is applied only if the view still exists, still carries this key and
                // decoding succeeded; a null decode leaves the placeholder.
                if (ainda != null && chave.equals(ainda.getTag()) && bitmap != null) {
                    ainda.setImageBitmap(bitmap);
                }
            });
        });
    }

    /** Maior potência de dois, até 128, que ainda deixa pelo menos a largura pedida. */
    static int amostra(int largura, int alvo) {
        int dobro = 1;
        // For example, with width 2000 and target 500, 1000 >= 500 gives 2, 500 >= 500 gives 4,
        // and 250 < 500 stops, so it returns 4 and the bitmap is 500 wide. A target of 0 or less
        // returns 1, and the factor never goes past 128.
        while (alvo > 0 && largura / (dobro * 2) >= alvo && dobro < 128) {
            dobro *= 2;
        }
        return dobro;
    }
}
