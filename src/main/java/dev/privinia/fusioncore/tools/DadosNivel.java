/*
 * Parses a level/account JSON payload once, in the constructor, into immutable nullable Long
 * fields, then derives progress within the current level from them. Every read goes through the
 * static validators, which return null for any missing, mistyped or out-of-range value rather than
 * throwing, so callers only need null checks. The progress methods all share the same temProgresso
 * gate and return 0 when it fails. The text helpers sanitize strings for display with fixed size
 * caps.
 */
package dev.privinia.fusioncore.tools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DadosNivel {

  /**
   * Kept so callers can read fields not copied here; a malformed payload makes the constructor
   * throw JSONException before any field is set.
   */
  public final JSONObject conta;
  /** Nível positivo; zero ou ausente vira null. */
  public final Long nivel;
  /**
   * These three come from inteiro, so zero is kept but negatives, fractions and strings become
   * null.
   */
  public final Long xp;
  public final Long xpDoNivel;
  public final Long xpDoProximo;
  /**
   * Both are null when "ranking" is missing or is not an object, because optJSONObject then yields
   * null and inteiro treats a null object as absent.
   */
  public final Long rankingGeral;
  public final Long rankingDoMes;

  public DadosNivel(String json) throws JSONException {
    conta = new JSONObject(json);
    nivel = positivo(conta, "nivel");
    xp = inteiro(conta, "xp");
    xpDoNivel = inteiro(conta, "xpDoNivel");
    xpDoProximo = inteiro(conta, "xpDoProximo");
    JSONObject ranks = conta.optJSONObject("ranking");
    rankingGeral = positivo(ranks, "deSempre");
    rankingDoMes = positivo(ranks, "doMes");
  }

  /**
   * Requires a non-empty level span and xp already past its start; xp above xpDoProximo is still
   * accepted and clamped later.
   */
  public boolean temProgresso() {
    return xp != null && xpDoNivel != null && xpDoProximo != null
        && xpDoProximo > xpDoNivel && xp >= xpDoNivel;
  }

  public long xpNesteNivel() {
    if (!temProgresso()) return 0;
    long neste = xp - xpDoNivel;
    long tamanho = xpDoProximo - xpDoNivel;
    // Clamps so progress never exceeds the level size, e.g. start 100, next 300, xp 400 gives
    // min(300, 200) = 200.
    return Math.min(neste, tamanho);
  }

  public long tamanhoDoNivel() {
    return temProgresso() ? xpDoProximo - xpDoNivel : 0;
  }

  public int progresso() {
    if (!temProgresso()) return 0;
    long tamanho = tamanhoDoNivel();
    // Per-mille progress from 0 to 1000, e.g. start 100, next 300, xp 250 gives 150 * 1000 / 200 =
    // 750; tamanho is never zero here because temProgresso demands next > start.
    return (int) Math.round(xpNesteNivel() * 1000d / tamanho);
  }

  /** Inteiro exato não negativo; recusa strings, fração, NaN/Infinity e valores acima de 2^53 - 1. */
  public static Long inteiro(JSONObject o, String chave) {
    Object bruto = o == null ? null : o.opt(chave);
    // Only JSON numbers pass; numeric strings such as "12" return null.
    if (!(bruto instanceof Number)) return null;
    Number numero = (Number) bruto;
    double valor = numero.doubleValue();
    // The comparison with floor rejects fractions such as 3.5, while 3.0 passes and becomes 3.
    if (!Double.isFinite(valor) || valor < 0 || valor > 9007199254740991d
        || valor != Math.floor(valor)) return null;
    return numero.longValue();
  }

  public static Long positivo(JSONObject o, String chave) {
    Long valor = inteiro(o, chave);
    return valor != null && valor > 0 ? valor : null;
  }

  /** Número finito não negativo. */
  public static Double numero(JSONObject o, String chave) {
    // Unlike inteiro, fractions are kept.
    Object bruto = o == null ? null : o.opt(chave);
    if (!(bruto instanceof Number)) return null;
    double valor = ((Number) bruto).doubleValue();
    return Double.isFinite(valor) && valor >= 0 ? valor : null;
  }

  /** Texto exibível: sem controle/bidi e com tamanho máximo fixo contra payload enorme. */
  public static String texto(JSONObject o, String chave) {
    Object texto = o == null ? null : o.opt(chave);
    return texto instanceof String ? limpo((String) texto) : "";
  }

  public static String limpo(String entrada) {
    StringBuilder limpo = new StringBuilder();
    // Stops after 300 kept characters, before trimming, so a huge input is never fully scanned.
    for (int i = 0; i < entrada.length() && limpo.length() < 300; i++) {
      char ch = entrada.charAt(i);
      int tipo = Character.getType(ch);
      // Control and format characters become spaces instead of being dropped, so words around them
      // stay apart; trim then removes any at the ends.
      if (Character.isISOControl(ch) || tipo == Character.FORMAT) ch = ' ';
      limpo.append(ch);
    }
    return limpo.toString().trim();
  }

  public static String textos(JSONArray valores) {
    StringBuilder limpo = new StringBuilder();
    // Looks at no more than the first 20 entries; a null array yields an empty string.
    for (int i = 0; valores != null && i < Math.min(20, valores.length()); i++) {
      Object valor = valores.opt(i);
      // Non-string entries and entries that are blank after cleaning are skipped, so no empty
      // items or doubled separators appear.
      if (!(valor instanceof String)) continue;
      String item = limpo((String) valor);
      if (item.isEmpty()) continue;
      if (limpo.length() > 0) limpo.append(", ");
      limpo.append(item);
    }
    return limpo.toString();
  }
}
