/*
 * Build step run by Maven (exec-maven-plugin, generate-sources) with `java build/PrepararAndroid.java
 * <aapt> <framework-res.apk>`: puts the AARs' classes on the class paths, links the app's and the
 * libraries' resources with Debian's aapt (1), writes the R classes and tells Robolectric where the
 * linked resources are. There is no Android SDK or Gradle on these machines; see README.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Reads two AAR lists left in target, extracts their classes and resources, rebuilds assets, runs
 * aapt and writes library R classes plus a Robolectric config; every path is relative to the
 * working directory, so it must run from the project root.
 */
public class PrepararAndroid {
    static final Path ALVO = Paths.get("target");
    static final String PACOTE_R = "dev.privinia.fusioncore";

    public static void main(String[] args) throws Exception {
        // Both arguments are required; with fewer than two, main stops with
        // ArrayIndexOutOfBoundsException before touching anything.
        String aapt = args[0], framework = args[1];
        List<Path> principais = lista(ALVO.resolve("aars-main.txt"));
        List<Path> deTeste = lista(ALVO.resolve("aars-test.txt"));
        // An AAR on both lists stays only in principais, so its classes land in target/classes and
        // are not unpacked again into test-classes.
        deTeste.removeAll(principais);

        Path classes = ALVO.resolve("classes"), classesDeTeste = ALVO.resolve("test-classes");
        Path resDasLibs = ALVO.resolve("aar-res");
        Map<String, Path> rTxtDasLibs = new TreeMap<>();
        List<Path> pastasRes = new ArrayList<>();
        // Extraction runs only when target/aar-res is absent; otherwise the loop just gathers res
        // folders and R.txt files already on disk, so deleting that folder forces a fresh unpack.
        boolean jaExtraido = Files.isDirectory(resDasLibs);
        for (Path aar : principais) {
            // The folder name is the file name without a trailing .aar, e.g. core.aar gives
            // target/aar-res/core.
            String nome = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path destino = resDasLibs.resolve(nome);
            if (!jaExtraido) extrairAar(aar, classes, destino);
            if (Files.isDirectory(destino.resolve("res"))) pastasRes.add(destino.resolve("res"));
            Path rTxt = destino.resolve("R.txt");
            String pacote = pacoteDoManifesto(destino.resolve("AndroidManifest.xml"));
            // Libraries are keyed by manifest package in a TreeMap; an AAR with no package, no
            // R.txt or an empty one gets no R class, and a second AAR with the same package
            // replaces the first.
            if (pacote != null && Files.exists(rTxt) && Files.size(rTxt) > 0) rTxtDasLibs.put(pacote, rTxt);
        }
        if (!jaExtraido) {
            // Test AARs pass null as the resource folder, so only their jars are unpacked.
            for (Path aar : deTeste) extrairAar(aar, classesDeTeste, null);
        }

        Path assets = ALVO.resolve("assets");
        // Assets are rebuilt on each run; stubs/arquivos must exist, and each of its subfolders
        // becomes one zip named after it.
        apagar(assets);
        copiarArvore(Paths.get("src/main/assets"), assets);
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(Paths.get("stubs/arquivos"))) {
            for (Path pasta : ds) {
                if (Files.isDirectory(pasta)) zipar(pasta, assets.resolve(pasta.getFileName() + ".zip"));
            }
        }

        Path gerado = ALVO.resolve("generated-sources/r"), simbolos = ALVO.resolve("r-txt");
        // Clearing the output drops R.java files of libraries no longer listed.
        apagar(gerado);
        Files.createDirectories(gerado);
        Files.createDirectories(simbolos);
        // aapt 1 knows API 29's attribute values only: the specialUse service type (API 34) is
        // left out of the copy it links; Robolectric reads the manifest itself.
        Path manifesto = ALVO.resolve("AndroidManifest.xml");
        Files.writeString(manifesto, Files.readString(Paths.get("src/main/AndroidManifest.xml"))
                .replace("android:foregroundServiceType=\"specialUse\"", ""));
        // -m writes R.java under package folders in -J; --auto-add-overlay lets the library
        // folders add resources the app's res does not declare.
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", manifesto.toString(), "-I", framework,
                "--custom-package", PACOTE_R, "-S", "src/main/res"));
        for (Path p : pastasRes) { cmd.add("-S"); cmd.add(p.toString()); }
        cmd.addAll(List.of("-A", assets.toString(), "-J", gerado.toString(),
                "--output-text-symbols", simbolos.toString(), "-F", ALVO.resolve("resources.ap_").toString()));
        // Stderr is merged and the output read to the end before waitFor, so aapt cannot block on
        // a full pipe; lines with Invalid ID 0x00000000 are not echoed.
        Process aaptProc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String saida = new String(aaptProc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        for (String linha : saida.split("\n")) {
            if (!linha.isBlank() && !linha.contains("Invalid ID 0x00000000")) System.out.println("aapt: " + linha);
        }
        // An exception here makes main end abnormally, so no R classes or config are written for a
        // failed link.
        if (aaptProc.waitFor() != 0) throw new IllegalStateException("aapt falhou");

        // The app's link decides the final ids; library R.txt values are only fallbacks.
        Map<String, String> finais = lerSimbolos(simbolos.resolve("R.txt"));
        for (Map.Entry<String, Path> lib : rTxtDasLibs.entrySet()) {
            // The app package's R comes from aapt's -J output and must not be overwritten here.
            if (lib.getKey().equals(PACOTE_R)) continue;
            escreverR(lib.getKey(), lib.getValue(), finais, gerado);
        }

        // Robolectric finds this file on the test class path; it points at the original manifest,
        // not the edited copy aapt linked.
        Path config = classesDeTeste.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + ALVO.resolve("resources.ap_").toAbsolutePath()
                + "\nandroid_merged_manifest=" + Paths.get("src/main/AndroidManifest.xml").toAbsolutePath()
                + "\nandroid_custom_package=" + PACOTE_R + "\n");
    }

    /**
     * The file holds paths joined by the platform path separator; a missing file or blank entries
     * yield nothing.
     */
    static List<Path> lista(Path arquivo) throws IOException {
        List<Path> r = new ArrayList<>();
        if (!Files.exists(arquivo)) return r;
        for (String p : Files.readString(arquivo).trim().split(File.pathSeparator)) {
            if (!p.isBlank()) r.add(Paths.get(p.trim()));
        }
        return r;
    }

    /** Unpacks classes.jar and libs/*.jar into classes; res/, R.txt and the manifest into res (edited). */
    static void extrairAar(Path aar, Path classes, Path res) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                // Every jar's entries go into the same classes folder, so a later jar overwrites a
                // class an earlier one wrote.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) { desempacotarJar(in, classes); }
                } else if (res != null && (n.startsWith("res/") || n.equals("R.txt") || n.equals("AndroidManifest.xml"))) {
                    // Folders with a version qualifier above 29 are skipped: values-v31 gives 31
                    // and is dropped, drawable-v24 and plain values are kept.
                    if (n.startsWith("res/") && versaoDaPasta(n.split("/")[1]) > 29) continue;
                    Path destino = res.resolve(n);
                    Files.createDirectories(destino.getParent());
                    byte[] dados = zip.getInputStream(e).readAllBytes();
                    // Only XML under res is rewritten; binary resources, R.txt and the manifest
                    // are copied as they are.
                    if (n.startsWith("res/") && n.endsWith(".xml")) {
                        dados = editar(n, new String(dados, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                    }
                    Files.write(destino, dados);
                }
            }
        }
        // Macros run after the whole archive is written, because a macro defined in one file may
        // be used in another.
        if (res != null && Files.isDirectory(res.resolve("res"))) expandirMacros(res.resolve("res"));
    }

    static int versaoDaPasta(String pasta) {
        // Only a -vN at the end counts, e.g. values-night-v29 gives 29; no match gives 0.
        Matcher m = Pattern.compile("-v(\\d+)$").matcher(pasta);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    static void desempacotarJar(InputStream in, Path classes) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            // META-INF entries are not copied; the stream stays open because closing it would
            // close the caller's entry stream.
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path destino = classes.resolve(e.getName());
            Files.createDirectories(destino.getParent());
            Files.copy(zin, destino, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * The edits aapt 1 needs: {@code <id>} tags and percent dimens as typed items, no format on
     * redeclared android: attrs, lStar (newer than framework-res) renamed or dropped, and @+id
     * where a layout names an id before it is declared.
     */
    static String editar(String nome, String xml) {
        // The second path segment picks the case: res/values-pt/strings.xml gives values-pt, a
        // values file.
        boolean valores = nome.split("/")[1].startsWith("values");
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
        // Example: <dimen name="a">50%</dimen> becomes <item type="dimen" format="fraction"
        // name="a">50%</item>.
        xml = xml.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
        // Each attr tag naming an android: attribute loses its format, e.g. <attr
        // name="android:color" format="color"/> becomes <attr name="android:color"/>;
        // quoteReplacement keeps any $ or backslash literal.
        Matcher m = Pattern.compile("<attr ([^>]*?)name=\"android:([^\"]+)\"([^>]*)>").matcher(xml);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String tag = m.group(0).replaceAll("\\s*format=\"[^\"]*\"", "");
            m.appendReplacement(sb, Matcher.quoteReplacement(tag));
        }
        m.appendTail(sb);
        xml = sb.toString();
        // This exact text exists only after the format strip above; the declaration becomes a
        // local float attr, and the next line drops every android:lStar attribute.
        xml = xml.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
        xml = xml.replaceAll("\\s*android:lStar=\"[^\"]*\"", "");
        // Outside values, each "@id/ reference becomes "@+id/, so aapt creates an id a layout uses
        // before its declaring file.
        if (!valores) xml = xml.replace("\"@id/", "\"@+id/");
        return xml;
    }

    static void expandirMacros(Path res) throws IOException {
        Map<String, String> macros = new HashMap<>();
        // Definitions are first collected from every XML under res, then removed from their files
        // and substituted.
        Pattern def = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
        List<Path> xmls = new ArrayList<>();
        try (var s = Files.walk(res)) { s.filter(p -> p.toString().endsWith(".xml")).forEach(xmls::add); }
        for (Path p : xmls) {
            Matcher m = def.matcher(Files.readString(p));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        if (macros.isEmpty()) return;
        Pattern uso = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
        for (Path p : xmls) {
            String xml = Files.readString(p), novo = def.matcher(xml).replaceAll("");
            // Up to five rounds resolve macros that use other macros; an unknown name is put back
            // unchanged, so the loop still ends after five.
            for (int i = 0; i < 5 && novo.contains("@macro/"); i++) {
                Matcher m = uso.matcher(novo);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group(0))));
                m.appendTail(sb);
                novo = sb.toString();
            }
            if (!novo.equals(xml)) Files.writeString(p, novo);
        }
    }

    static String pacoteDoManifesto(Path manifesto) throws IOException {
        if (!Files.exists(manifesto)) return null;
        // Takes the first package attribute anywhere in the text; null when the file or the
        // attribute is missing.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifesto));
        return m.find() ? m.group(1) : null;
    }

    /** "type name" -> value text, from an R.txt. */
    static Map<String, String> lerSimbolos(Path rTxt) throws IOException {
        Map<String, String> r = new HashMap<>();
        for (String linha : Files.readAllLines(rTxt)) {
            // A line such as int id foo 0x7f0a0001 keys id foo to 0x7f0a0001; the limit of 4 keeps
            // a styleable's spaced brace list whole, and shorter lines are ignored.
            String[] p = linha.split(" ", 4);
            if (p.length == 4) r.put(p[1] + " " + p[2], p[3]);
        }
        return r;
    }

    /** A library's R with the ids the app's link gave; symbols only its dropped v31+ folders define keep theirs. */
    static void escreverR(String pacote, Path rTxt, Map<String, String> finais, Path gerado) throws IOException {
        Map<String, StringBuilder> tipos = new TreeMap<>();
        for (String linha : Files.readAllLines(rTxt)) {
            String[] p = linha.split(" ", 4);
            if (p.length < 4) continue;
            // Ids the app's link assigned win; a symbol only in a dropped v31+ folder keeps the
            // library's own value.
            String valor = finais.getOrDefault(p[1] + " " + p[2], p[3]);
            // int[] values come as a brace list and get new int[] in front; fields are static but
            // not final.
            tipos.computeIfAbsent(p[1], k -> new StringBuilder())
                    .append("        public static ").append(p[0]).append(' ').append(p[2])
                    .append(" = ").append(p[0].equals("int[]") ? "new int[] " + valor : valor).append(";\n");
        }
        StringBuilder java = new StringBuilder("package " + pacote + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : tipos.entrySet()) {
            java.append("    public static final class ").append(t.getKey()).append(" {\n")
                    .append(t.getValue()).append("    }\n");
        }
        java.append("}\n");
        Path destino = gerado.resolve(pacote.replace('.', '/')).resolve("R.java");
        Files.createDirectories(destino.getParent());
        Files.writeString(destino, java);
    }

    static void zipar(Path pasta, Path zip) throws IOException {
        Files.createDirectories(zip.getParent());
        List<Path> arquivos = new ArrayList<>();
        // Sorting fixes the entry order, so the same files give the same entries on each run;
        // empty folders add nothing.
        try (var s = Files.walk(pasta)) { s.filter(Files::isRegularFile).sorted().forEach(arquivos::add); }
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (Path a : arquivos) {
                out.putNextEntry(new ZipEntry(pasta.relativize(a).toString().replace(File.separatorChar, '/')));
                Files.copy(a, out);
                out.closeEntry();
            }
        }
    }

    static void copiarArvore(Path de, Path para) throws IOException {
        // A missing source still leaves an empty destination, so aapt's -A always gets a folder.
        if (!Files.isDirectory(de)) { Files.createDirectories(para); return; }
        try (var s = Files.walk(de)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                // Files.walk visits a folder before its contents, so each parent exists before its
                // files are copied; the root relativizes to "" and maps to para itself.
                Path destino = para.resolve(de.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(destino);
                else Files.copy(p, destino, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void apagar(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (var s = Files.walk(p)) {
            // Reverse order puts each child before its parent, so every folder is empty when it is
            // deleted.
            for (Path q : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(q);
        }
    }
}
