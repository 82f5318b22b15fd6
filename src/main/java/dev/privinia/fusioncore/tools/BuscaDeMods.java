/*
 * The text form the Mods tab search compares: both each row's tag and the typed query go through
 * normalizar, so case, accents and repeated spaces do not matter.
 */
package dev.privinia.fusioncore.tools;

import java.text.Normalizer;
import java.util.Locale;

/** Normaliza textos para a busca de mods. */
public final class BuscaDeMods {
    private BuscaDeMods() {
    }

    /** Minúsculas, sem acentos, espaços seguidos viram um só, sem espaços nas pontas. */
    public static String normalizar(String texto) {
        String semAcento = Normalizer.normalize(texto.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        return semAcento.replaceAll("\\s+", " ").trim();
    }
}
