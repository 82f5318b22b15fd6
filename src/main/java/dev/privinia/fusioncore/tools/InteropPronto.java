/*
 * Installs ready-made interop assemblies from a remote source instead of letting BepInEx generate
 * them on the device. preparar first checks an offline marker in the no-backup directory, then
 * fetches a signed manifest through a Fonte and verifies it in conferir. It then downloads the zip
 * with retries, checks its size and SHA-256, extracts it into interop.novo/ and renames that
 * folder to interop/. The BepInEx UpdateInteropAssemblies option is switched on before any risky
 * step and only switched off once the marker and the new folder are in place, so every failure
 * path leaves generation enabled.
 */
package dev.privinia.fusioncore.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * Interop assemblies prontos, baixados do site de mods em vez de gerados
 * pelo BepInEx no aparelho.
 *
 * So entram se o manifesto tiver assinatura conferida com a chave do app
 * e bater com o jogo, a versao do jogo, o processador e o BepInEx embutido.
 * O zip e extraido numa pasta a parte (interop.novo/) e so depois de
 * conferido inteiro (contagem, tamanhos, arquivos obrigatorios) troca de
 * nome para interop/.
 *
 * Sem manifesto, ou se algo falhar, fica UpdateInteropAssemblies=true e o
 * BepInEx gera o interop como sempre.
 */
public final class InteropPronto {

  private static final String TAG = "InteropPronto";

  /** Site de onde vem o manifesto, a assinatura e o zip. */
  static final String BASE = "https://mods.example/mods/";

  /** Opcao do BepInEx que manda regenerar o interop. */
  static final String OPCAO = "UpdateInteropAssemblies";
  /** Marca sem rede: codigo do jogo, SHA-256 do BepInEx e SHA-256 do zip que fizeram este interop. */
  static final String MARCA = "interop-pronto.txt";
  /** Arquivo obrigatorio do interop; a data dele diz quando o interop foi posto. */
  static final String HASH = "assembly-hash.txt";

  /** O zip do BepInEx embutido nos assets. */
  static final String ZIP_DO_BEPINEX = "BepInEx-arm64.zip";

  /** Limites do zip e do manifesto aceitos. */
  static final long LIMITE_ZIP = 64L * 1024 * 1024;
  /**
   * The manifest limit also bounds what Site.ler accepts. conferir checks it again, because a
   * Fonte can return any bytes.
   */
  static final int LIMITE_MANIFESTO = 16 * 1024;
  /** Limites do conteudo extraido. */
  static final long LIMITE_DESCOMPACTADO = 160L * 1024 * 1024;
  static final int MAX_ARQUIVOS = 400;

  private static final int CONNECT_TIMEOUT_MS = 10_000;
  private static final int READ_TIMEOUT_MS = 30_000;
  /** Tentativas de download do zip. */
  static final int TENTATIVAS = 3;

  /** Nomes aceitos para arquivos remotos e entradas do zip: sem barras nem caminho. */
  static final Pattern NOME_SEGURO = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9._-]{0,95}");

  /** Fonte usada no lugar do site, quando definida. */
  static Fonte fonteParaTeste;

  private InteropPronto() {}

  /** Progresso do download do zip. Callbacks vem na thread que chamou preparar. */
  public interface Andamento {
    /**
     * Receives the manifest's declared zip size before the download starts.
     */
    void comecou(long bytes);
    /**
     * The second argument is the download limit passed to Fonte.baixar, which equals the manifest
     * size.
     */
    void andou(long lidos, long bytes);
  }

  /**
   * Poe no lugar um interop/ pronto e assinado, se o manifesto deste
   * jogo/processador/BepInEx existir e conferir. Devolve true quando o
   * interop/ pronto esta no lugar (UpdateInteropAssemblies=false). Faz
   * rede: chamar fora da UI thread.
   */
  public static boolean preparar(
      Context contexto,
      File pastaDoJogo,
      String pacote,
      Andamento andamento) {
    // A base that is not HTTPS is never contacted. Generation is turned on and the method reports
    // that no ready interop is in place.
    if (!BASE.startsWith("https://")) {
      opcao(pastaDoJogo, true);
      return false;
    }
    Fonte fonte = fonteParaTeste;
    return preparar(
        contexto,
        pastaDoJogo,
        pacote,
        fonte == null ? new Site(BASE) : fonte,
        andamento);
  }

  static boolean preparar(
      Context contexto,
      File pastaDoJogo,
      String pacote,
      Fonte fonte,
      Andamento andamento) {

    File interop = new File(pastaDoJogo, "interop");
    File novo = new File(pastaDoJogo, "interop.novo");
    // The marker lives outside backups and the cache. The zip goes to the cache and the finally
    // block always deletes it.
    File marca = new File(contexto.getNoBackupFilesDir(), MARCA);
    File zip = new File(contexto.getCacheDir(), "interop-pronto.zip");
    try {
      PackageInfo jogo = contexto.getPackageManager().getPackageInfo(pacote, 0);
      long codigo = codigoDe(jogo);
      // sha256 closes the asset stream it is given. This hash ties the marker and the manifest
      // name to the exact BepInEx zip shipped in the assets.
      String hashBepInEx =
          sha256(contexto.getAssets().open(ZIP_DO_BEPINEX));

      // Marca do mesmo jogo e do mesmo BepInEx, e interop completo: nada a baixar.
      String prefixo = codigo + "|" + hashBepInEx + "|";
      String marcaAtual = lerTexto(marca);
      if (marcaAtual != null && marcaAtual.startsWith(prefixo) && completo(interop)) {
        opcao(pastaDoJogo, false);
        return true;
      }

      // Sem marca valida: o BepInEx gera, a menos que o pronto chegue.
      opcao(pastaDoJogo, true);
      marca.delete();

      // Um interop completo posto depois da ultima atualizacao do jogo e do app fica como esta.
      PackageInfo app =
          contexto.getPackageManager().getPackageInfo(contexto.getPackageName(), 0);
      if (completo(interop)) {
        long posto = new File(interop, HASH).lastModified();
        // HASH's modification time is refreshed at the end of extrair. An interop installed or
        // generated after both the game's and this app's last update is kept as it is. Since the
        // option stays true, the method returns false. For example, a time of 2000 against updates
        // at 1500 and 1800 keeps it.
        if (posto > Math.max(jogo.lastUpdateTime, app.lastUpdateTime)) {
          return false;
        }
      }

      Manifesto manifesto;
      try {
        manifesto =
            buscar(
                fonte,
                pacote,
                codigo,
                hashBepInEx);
      } catch (Recusado recusado) {
        // A rejected manifest returns directly. The option is already true and the marker already
        // deleted.
        Log.w(TAG, "Pacote do interop recusado: " + recusado.getMessage());
        return false;
      }
      if (manifesto == null) {
        Log.i(
            TAG,
            "Sem interop pronto no site para o jogo "
                + codigo
                + ": o BepInEx gera");
        return false;
      }

      if (andamento != null) andamento.comecou(manifesto.tamanho);
      long baixado = baixarComTentativas(fonte, manifesto, zip, andamento);
      // Both the byte count and the hash must match the manifest. A short download with a valid
      // prefix is rejected without being hashed.
      if (baixado != manifesto.tamanho
          || !manifesto.sha256.equals(sha256(new FileInputStream(zip)))) {
        Log.w(TAG, "O zip do interop nao confere (" + baixado + " bytes)");
        return false;
      }

      // O interop/ so troca de nome depois de extraido e conferido inteiro.
      Integridade.apagar(novo);
      extrair(zip, novo, manifesto);
      // The old interop/ is removed only after the new one has been fully extracted and checked.
      // If it cannot be removed, nothing is replaced.
      if (interop.exists() && !Integridade.apagar(interop)) {
        Log.w(TAG, "Nao consegui tirar o interop velho");
        return false;
      }
      if (!novo.renameTo(interop)) {
        Log.w(TAG, "Nao consegui por o interop no lugar");
        // At this point the old interop/ is already gone. Any partial result is cleared so BepInEx
        // regenerates from scratch.
        Integridade.apagar(interop);
        return false;
      }
      Integridade.lembrarInterop(contexto, interop, pacote);

      String novaMarca = prefixo + manifesto.sha256;
      // The marker is written before the option is turned off. If writing throws, the catch below
      // turns generation back on and deletes the marker.
      escrever(marca, novaMarca);
      opcao(pastaDoJogo, false);
      Log.i(TAG, "Interop pronto do jogo " + codigo + " no lugar ("
          + manifesto.arquivos + " arquivos)");
      return true;
    } catch (Exception erro) {
      // Qualquer falha cai no mesmo caminho: o BepInEx gera o interop.
      Log.w(TAG, "Interop pronto nao deu, o BepInEx gera: "
          + erro.getClass().getSimpleName() + ": " + erro.getMessage());
      opcao(pastaDoJogo, true);
      marca.delete();
      return false;
    } finally {
      // Nao deve sobrar interop.novo/ nem o zip acumulando no cache.
      zip.delete();
      if (novo.exists()) Integridade.apagar(novo);
    }
  }

  /** Le o manifesto e a assinatura dele; null se o site nao tem manifesto. */
  static Manifesto buscar(
      Fonte fonte,
      String pacote,
      long codigo,
      String hashBepInEx)
      throws IOException, Recusado {
    // For example, code 412 with a hash starting "abcdef01" gives "interop-412-abcdef01.json".
    // That name fits NOME_SEGURO, which Site.abrir requires.
    String nome =
        nomeDoManifesto(codigo, hashBepInEx);
    byte[] dados = fonte.ler(nome, LIMITE_MANIFESTO);
    if (dados == null) return null;
    // The signature is small text, so it is capped at 1024 bytes. A manifest whose signature is
    // missing is refused rather than treated as absent.
    byte[] assinatura = fonte.ler(nome + ".sig", 1024);
    if (assinatura == null) throw new Recusado("manifesto sem assinatura");
    return conferir(dados, assinatura, pacote, codigo, hashBepInEx);
  }

  static String nomeDoManifesto(long codigo, String hashBepInEx) {
    return "interop-" + codigo + "-" + hashBepInEx.substring(0, 8) + ".json";
  }

  static Manifesto conferir(
      byte[] dados,
      byte[] assinatura,
      String pacote,
      long codigo,
      String hashBepInEx)
      throws Recusado {
    if (dados == null || dados.length == 0 || dados.length > LIMITE_MANIFESTO) {
      throw new Recusado("manifesto vazio ou grande demais");
    }
    // A assinatura vem em Base64 e e conferida contra a chave do app antes de ler o JSON.
    byte[] assinaturaCrua;
    try {
      // Base64 text is decoded as ASCII. Any decoding error becomes a rejection.
      assinaturaCrua = Base64.decode(textoAscii(assinatura).trim(), Base64.DEFAULT);
    } catch (Exception erro) {
      throw new Recusado("assinatura ilegivel");
    }
    // The signature covers the raw manifest bytes, so nothing from the JSON is read until it has
    // been verified.
    if (!ModsRemotos.assinaturaValida(dados, assinaturaCrua)) {
      throw new Recusado("assinatura nao confere com a chave do app");
    }
    try {
      JSONObject json = new JSONObject(textoUtf8(dados));
      // A missing "formato" reads as 0 and is refused. A missing required key makes the get calls
      // throw, which is reported below as malformed.
      if (json.optInt("formato", 0) != 1) throw new Recusado("formato desconhecido");
      if (!pacote.equals(json.getString("jogo"))) throw new Recusado("outro jogo");
      if (json.getLong("codigoDoJogo") != codigo) throw new Recusado("outra versao do jogo");
      if (!"arm64-v8a".equals(json.getString("abi"))) throw new Recusado("outro processador");
      if (!hashBepInEx.equals(json.getString("bepinex"))) throw new Recusado("feito com outro BepInEx");

      String arquivo = json.getString("arquivo");
      String sha256 = json.getString("sha256");
      if (!NOME_SEGURO.matcher(arquivo).matches() || !arquivo.endsWith(".zip")) {
        throw new Recusado("nome do zip invalido");
      }
      // Only lowercase hex is accepted, which matches the format that sha256() produces, so the
      // equals check in preparar can compare directly.
      if (!sha256.matches("[0-9a-f]{64}")) throw new Recusado("sha256 invalido");

      long tamanho = json.getLong("tamanho");
      long descompactado = json.getLong("descompactado");
      int arquivos = json.getInt("arquivos");
      // Zero, negative or oversized values are all refused, so the download and extraction limits
      // below are always positive and within the class limits.
      if (tamanho <= 0 || tamanho > LIMITE_ZIP
          || descompactado <= 0 || descompactado > LIMITE_DESCOMPACTADO
          || arquivos <= 0 || arquivos > MAX_ARQUIVOS) {
        throw new Recusado("tamanhos fora do limite");
      }
      return new Manifesto(
          codigo, hashBepInEx, arquivo, sha256, tamanho, arquivos, descompactado);
    } catch (Recusado recusado) {
      // Rejections pass through with their own message, and every other exception is wrapped as
      // malformed.
      throw recusado;
    } catch (Exception erro) {
      throw new Recusado("manifesto mal formado: " + erro.getMessage());
    }
  }

  /**
   * Extrai o zip na pasta, entrada por entrada: so nomes seguros e sem
   * repeticao, no maximo {@value #MAX_ARQUIVOS} arquivos e nada alem do
   * tamanho do manifesto. No fim a contagem, o total e os obrigatorios
   * precisam bater.
   */
  static void extrair(File zip, File pasta, Manifesto manifesto) throws IOException, Recusado {
    // mkdirs returns false when the folder already exists, so only a path that is still not a
    // directory is an error.
    if (!pasta.mkdirs() && !pasta.isDirectory()) throw new IOException("sem " + pasta);
    Set<String> vistos = new HashSet<>();
    long total = 0;
    byte[] buffer = new byte[64 * 1024];
    try (ZipFile arquivo = new ZipFile(zip)) {
      Enumeration<? extends ZipEntry> itens = arquivo.entries();
      while (itens.hasMoreElements()) {
        ZipEntry item = itens.nextElement();
        String nome = item.getName();
        // Directory entries and any name with a path separator are refused, so each entry becomes
        // a file directly in the folder.
        if (item.isDirectory() || !NOME_SEGURO.matcher(nome).matches()) {
          throw new Recusado("nome invalido no zip: " + nome);
        }
        // Names that differ only in case count as duplicates.
        if (!vistos.add(nome.toLowerCase(java.util.Locale.ROOT))) {
          throw new Recusado("nome repetido no zip: " + nome);
        }
        // Checked before writing, so at most MAX_ARQUIVOS files are ever created.
        if (vistos.size() > MAX_ARQUIVOS) throw new Recusado("arquivos demais");
        try (InputStream entrada = arquivo.getInputStream(item);
            FileOutputStream saida = new FileOutputStream(new File(pasta, nome))) {
          int lidos;
          while ((lidos = entrada.read(buffer)) != -1) {
            total += lidos;
            // The running total is checked before each chunk is written, so the extracted bytes
            // never go past the manifest's declared size or the class limit.
            if (total > manifesto.descompactado || total > LIMITE_DESCOMPACTADO) {
              throw new Recusado("maior que o manifesto");
            }
            saida.write(buffer, 0, lidos);
          }
        }
      }
    }
    // Exact equality is needed, so a zip with fewer files or fewer bytes than declared is refused
    // too.
    if (vistos.size() != manifesto.arquivos || total != manifesto.descompactado) {
      throw new Recusado("contagem ou tamanho diferente do manifesto");
    }
    for (String obrigatorio : OBRIGATORIOS) {
      if (!new File(pasta, obrigatorio).isFile()) {
        throw new Recusado("faltou " + obrigatorio);
      }
    }
    // Regrava o hash aparado; a data nova dele marca quando este interop chegou.
    File hash = new File(pasta, HASH);
    // lerTexto trims whitespace. Rewriting the file stores the trimmed content and gives it a new
    // modification time, which preparar compares against update times.
    String conteudo = lerTexto(hash);
    if (conteudo == null) throw new IOException("nao li " + HASH);
    escrever(hash, conteudo);
  }

  /** Baixa o zip, tentando de novo ate {@value #TENTATIVAS} vezes em erro de E/S. */
  static long baixarComTentativas(
      Fonte fonte,
      Manifesto manifesto,
      File zip,
      Andamento andamento)
      throws IOException {
    // The loop ends only by returning a byte count or by rethrowing the third IOException. Each
    // attempt overwrites the destination file from the start.
    for (int tentativa = 1; ; tentativa++) {
      try {
        // conferir already limits tamanho to LIMITE_ZIP, so the min is an extra cap on what the
        // Fonte may write.
        return fonte.baixar(
            manifesto.arquivo,
            zip,
            Math.min(manifesto.tamanho, LIMITE_ZIP),
            andamento);
      } catch (IOException erro) {
        if (tentativa >= TENTATIVAS) throw erro;
        Log.w(TAG, "Download do interop, tentativa " + tentativa + ": "
            + erro.getClass().getSimpleName() + ": " + erro.getMessage());
      }
    }
  }

  /** Sem estes arquivos o interop nao conta como completo. */
  static final String[] OBRIGATORIOS = {
    HASH,
    "UnityEngine.CoreModule.dll",
    "Assembly-CSharp.dll",
  };

  /**
   * This checks only that the required files exist, not their content or the total number of
   * files.
   */
  static boolean completo(File pasta) {
    for (String obrigatorio : OBRIGATORIOS) {
      if (!new File(pasta, obrigatorio).isFile()) return false;
    }
    return true;
  }

  static void opcao(File pastaDoJogo, boolean ligar) {
    Utilities.setBepInExOption(pastaDoJogo, OPCAO, ligar ? "true" : "false");
  }

  static long codigoDe(PackageInfo info) {
    // From API 28 the long version code is used. Older versions return the int versionCode.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return info.getLongVersionCode();
    return info.versionCode;
  }

  /**
   * Consumes and closes the stream. Returns 64 lowercase hex characters, two per digest byte.
   */
  static String sha256(InputStream fonte) throws IOException {
    java.security.MessageDigest sha;
    try {
      sha = java.security.MessageDigest.getInstance("SHA-256");
    } catch (Exception erro) {
      throw new IOException(erro);
    }
    try (InputStream entrada = fonte) {
      byte[] buffer = new byte[64 * 1024];
      int lidos;
      while ((lidos = entrada.read(buffer)) != -1) sha.update(buffer, 0, lidos);
    }
    StringBuilder hex = new StringBuilder();
    for (byte byteCru : sha.digest()) {
      hex.append(String.format(java.util.Locale.ROOT, "%02x", byteCru));
    }
    return hex.toString();
  }

  /**
   * Returns null both for a missing file and for a read error, so callers treat both as having no
   * content.
   */
  private static String lerTexto(File arquivo) {
    if (!arquivo.isFile()) return null;
    try (InputStream entrada = new FileInputStream(arquivo)) {
      java.io.ByteArrayOutputStream bruto = new java.io.ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int lidos;
      while ((lidos = entrada.read(buffer)) != -1) bruto.write(buffer, 0, lidos);
      return textoUtf8(bruto.toByteArray()).trim();
    } catch (IOException ignorado) {
      return null;
    }
  }

  /**
   * Truncates and replaces any existing content.
   */
  private static void escrever(File arquivo, String texto) throws IOException {
    try (FileOutputStream saida =
        new FileOutputStream(arquivo, false)) {
      saida.write(texto.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
  }

  private static String textoUtf8(byte[] dados) {
    return new String(dados, java.nio.charset.StandardCharsets.UTF_8);
  }

  private static String textoAscii(byte[] dados) {
    return new String(dados, java.nio.charset.StandardCharsets.US_ASCII);
  }

  /**
   * codigo and bepinex are copied from the caller's values, which conferir has already required
   * the JSON to match.
   */
  static final class Manifesto {
    final long codigo;
    final String bepinex;
    final String arquivo;
    final String sha256;
    final long tamanho;
    final int arquivos;
    final long descompactado;

    Manifesto(long codigo, String bepinex, String arquivo, String sha256, long tamanho, int arquivos, long descompactado) {
      this.codigo = codigo;
      this.bepinex = bepinex;
      this.arquivo = arquivo;
      this.sha256 = sha256;
      this.tamanho = tamanho;
      this.arquivos = arquivos;
      this.descompactado = descompactado;
    }
  }

  /**
   * A checked exception used for content that was received but refused, as distinct from
   * IOException for transfer failures.
   */
  static final class Recusado extends Exception {
    Recusado(String razao) {
      super(razao);
    }
  }

  interface Fonte {
    /**
     * Returns null when the name does not exist at the source and throws when the data exceeds
     * limite.
     */
    byte[] ler(String nome, int limite) throws IOException;
    /**
     * Returns the number of bytes written to destino.
     */
    long baixar(String nome, File destino, long limite, Andamento andamento) throws IOException;
  }

  static final class Site implements Fonte {
    private final String base;
    Site(String base) {
      // A trailing slash is added when missing, so base plus name always forms a path under the
      // base.
      this.base = base.endsWith("/") ? base : base + "/";
    }
    @Override public byte[] ler(String nome, int limite) throws IOException {
      HttpURLConnection conexao = abrir(nome);
      try {
        int status = conexao.getResponseCode();
        // Only a 404 response counts as absent. Any other status except 200 is an error, which
        // preparar's catch turns into generation.
        if (status == HttpURLConnection.HTTP_NOT_FOUND) return null;
        if (status != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + status + " em " + nome);
        try (InputStream entrada = conexao.getInputStream()) {
          java.io.ByteArrayOutputStream saida = new java.io.ByteArrayOutputStream();
          byte[] buffer = new byte[8192];
          int lidos;
          while ((lidos = entrada.read(buffer)) != -1) {
            // The size is checked before appending, so the buffer never holds more than limite
            // bytes.
            if (saida.size() + lidos > limite) throw new IOException(nome + " grande demais");
            saida.write(buffer, 0, lidos);
          }
          return saida.toByteArray();
        }
      } finally {
        conexao.disconnect();
      }
    }
    @Override public long baixar(String nome, File destino, long limite, Andamento andamento) throws IOException {
      HttpURLConnection conexao = abrir(nome);
      try {
        int status = conexao.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + status + " em " + nome);
        // An unknown length returns -1 and passes this check. The byte count in the loop still
        // enforces the limit.
        if (conexao.getContentLengthLong() > limite) throw new IOException(nome + " grande demais");
        long baixado = 0;
        long visto = 0;
        try (InputStream entrada = conexao.getInputStream();
            FileOutputStream saida = new FileOutputStream(destino, false)) {
          byte[] buffer = new byte[64 * 1024];
          int lidos;
          while ((lidos = entrada.read(buffer)) != -1) {
            baixado += lidos;
            if (baixado > limite) throw new IOException(nome + " maior que o manifesto");
            saida.write(buffer, 0, lidos);
            // Progress is reported at most once per 256 KiB, plus a final report after the stream
            // ends.
            if (andamento != null && baixado - visto >= 256 * 1024) {
              visto = baixado;
              andamento.andou(baixado, limite);
            }
          }
        }
        if (andamento != null) andamento.andou(baixado, limite);
        return baixado;
      } finally {
        conexao.disconnect();
      }
    }
    private HttpURLConnection abrir(String nome) throws IOException {
      if (!NOME_SEGURO.matcher(nome).matches()) throw new IOException("nome invalido: " + nome);
      HttpURLConnection conexao =
          (HttpURLConnection) new URL(base + nome).openConnection();
      conexao.setConnectTimeout(CONNECT_TIMEOUT_MS);
      conexao.setReadTimeout(READ_TIMEOUT_MS);
      // Redirects are not followed, so a 3xx response fails the status check instead of reaching
      // another host.
      conexao.setInstanceFollowRedirects(false);
      conexao.setRequestProperty("User-Agent", "ExampleClient/0.3.7");
      return conexao;
    }
  }
}
