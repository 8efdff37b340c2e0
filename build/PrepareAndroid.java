/*
 * Takes the target directory as its single argument and keeps it in the static target field, which
 * every later step resolves its paths against. main chooses the AAR sets, unpacks their class
 * files once, and always calls link. link pulls each library's manifest package, R.txt and res
 * files out of its AAR, rewrites the XML, and inlines macros across all libraries. It then runs
 * aapt once and passes aapt's text symbols to writeR, so each library's R carries ids from that
 * single linked table.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by exec-maven-plugin in generate-sources (java build/PrepareAndroid.java TARGET).
 * 1. Unzips each AAR's classes.jar and libs/*.jar onto the class paths (test-only AARs onto the test one).
 * 2. Rewrites the AARs' aapt2-only resource syntax, links the app's and the AARs' res with Debian's aapt v1
 *    into TARGET/res.ap_ (for Robolectric), and writes R for the app and for each library package.
 */
public class PrepareAndroid {
    static Path target;

    public static void main(String[] args) throws Exception {
        target = Paths.get(args[0]);
        Path aars = target.resolve("aar");
        Map<String, Path> main = list(aars.resolve("main")), test = list(aars.resolve("test"));
        // An AAR with the same file name in both folders is dropped from the test set, so it is
        // unpacked once, into classes only.
        test.keySet().removeAll(main.keySet());
        // The stamp makes unpacking happen once per target directory; deleting it, or the target,
        // unpacks again.
        Path stamp = target.resolve("aar/unpacked.stamp");
        if (!Files.exists(stamp)) {
            for (Path aar : main.values()) unpackClasses(aar, target.resolve("classes"));
            for (Path aar : test.values()) unpackClasses(aar, target.resolve("test-classes"));
            Files.writeString(stamp, "");
        }
        // Linking runs on every build, and only main AARs take part.
        link(main.values());
    }

    /**
     * A missing folder yields an empty map, and the TreeMap keeps AARs in file-name order, so runs
     * are repeatable.
     */
    static Map<String, Path> list(Path dir) throws IOException {
        Map<String, Path> m = new TreeMap<>();
        if (Files.isDirectory(dir)) try (Stream<Path> s = Files.list(dir)) {
            s.filter(p -> p.toString().endsWith(".aar")).forEach(p -> m.put(p.getFileName().toString(), p));
        }
        return m;
    }

    static void unpackClasses(Path aar, Path into) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                        for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                            String cn = c.getName();
                            if (c.isDirectory() || cn.equals("module-info.class")) continue;
                            // META-INF is skipped except Kotlin module metadata, which Kotlin
                            // reflection reads from the class path.
                            if (cn.startsWith("META-INF/") && !cn.endsWith(".kotlin_module")) continue;
                            Path d = into.resolve(cn);
                            Files.createDirectories(d.getParent());
                            // Files.copy reads only the current entry from the ZipInputStream, and
                            // when two AARs hold the same class the one unpacked later (later file
                            // name) wins.
                            Files.copy(jar, d, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }

    /** One library: its package, its R.txt and its rewritten res folder. */
    record Lib(String pkg, List<String> rtxt, Path res) {}

    static void link(Collection<Path> aars) throws Exception {
        Path work = target.resolve("aar/res");
        List<Lib> libs = new ArrayList<>();
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path res = work.resolve(name);
            String pkg = null;
            List<String> rtxt = List.of();
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    String text = e.isDirectory() ? null : null;
                    if (n.equals("AndroidManifest.xml")) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip, e));
                        if (m.find()) pkg = m.group(1);
                    } else if (n.equals("R.txt")) {
                        rtxt = Arrays.asList(read(zip, e).split("\n"));
                    } else if (n.startsWith("res/") && !e.isDirectory() && !Files.exists(res.resolve(n))) {
                        Path d = res.resolve(n);
                        Files.createDirectories(d.getParent());
                        if (n.endsWith(".xml")) Files.writeString(d, rewrite(n, read(zip, e)));
                        else try (InputStream in = zip.getInputStream(e)) { Files.copy(in, d); }
                    }
                }
            }
            // An AAR whose manifest has no package attribute is left out, and its res is not
            // linked.
            if (pkg != null) libs.add(new Lib(pkg, rtxt, res.resolve("res")));
        }
        // Macros are collected from every library before any are replaced, so one library can use
        // a macro another library defines.
        inlineMacros(work);
        Path gen = target.resolve("generated-sources/r"), symbols = target.resolve("aar/symbols");
        Files.createDirectories(gen);
        Files.createDirectories(symbols);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "-J", gen.toString(),
                "-M", "src/main/AndroidManifest.xml", "--auto-add-overlay", "--no-version-vectors",
                "-I", target.resolve("aar/android-all-res.jar").toString(),
                "-F", target.resolve("res.ap_").toString(), "--output-text-symbols", symbols.toString()));
        // Relative paths resolve against the working directory, and the app's res goes first
        // because aapt v1 lets the leftmost -S win.
        if (Files.isDirectory(Paths.get("src/main/res"))) { cmd.add("-S"); cmd.add("src/main/res"); }
        if (Files.isDirectory(Paths.get("src/main/assets"))) { cmd.add("-A"); cmd.add("src/main/assets"); }
        for (Lib l : libs) if (Files.isDirectory(l.res)) { cmd.add("-S"); cmd.add(l.res.toString()); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // Any non-zero exit fails the build before stale symbols could be read.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        Map<String, String> values = new HashMap<>();
        for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
            // A symbols line such as "int attr foo 0x7f010000" gives the key "attr foo". The limit
            // of 4 keeps an int[] value like "{ 0x7f010000, 0x7f010001 }" whole.
            String[] f = line.split(" ", 4);
            if (f.length == 4) values.put(f[1] + " " + f[2], line);
        }
        Map<String, Set<String>> byPkg = new TreeMap<>();
        // AARs that share a package are merged into one R, and the TreeSet drops identical lines.
        for (Lib l : libs) byPkg.computeIfAbsent(l.pkg, k -> new TreeSet<>()).addAll(l.rtxt);
        for (Map.Entry<String, Set<String>> e : byPkg.entrySet()) writeR(gen, e.getKey(), e.getValue(), values);
    }

    static String read(ZipFile zip, ZipEntry e) throws IOException {
        try (InputStream in = zip.getInputStream(e)) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    /** aapt2-only syntax that aapt v1 refuses, rewritten to what it reads. */
    static String rewrite(String name, String xml) {
        // aapt v1 declares an id only through @+id/, so every plain reference in a layout is made
        // declaring.
        if (name.startsWith("res/layout")) xml = xml.replace("\"@id/", "\"@+id/");
        if (!name.startsWith("res/values")) return xml;
        xml = xml.replaceAll("<id name=(\"[^\"]*\")\\s*/>", "<item type=\"id\" name=$1/>");
        xml = xml.replaceAll("<id name=(\"[^\"]*\")\\s*>\\s*</id>", "<item type=\"id\" name=$1/>");
        // A dimen ending in % is an aapt2 fraction. For example, <dimen name="w">50%</dimen>
        // becomes <item type="dimen" format="fraction" name="w">50%</item>.
        xml = xml.replaceAll("<dimen name=(\"[^\"]*\")>([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=$1>$2</item>");
        Matcher a = Pattern.compile("<attr [^>]*name=\"android:[^>]*>").matcher(xml);
        // A format on an android: attribute reference is removed, and quoteReplacement keeps any $
        // or backslash in the tag literal.
        xml = a.replaceAll(r -> Matcher.quoteReplacement(r.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
        StringBuilder sb = new StringBuilder();
        Set<String> seen = null;
        // The -1 limit keeps a trailing empty line. Removing the last appended newline then gives
        // back the input's exact line structure.
        for (String line : xml.split("\n", -1)) {
            if (line.contains("<declare-styleable")) seen = new HashSet<>();
            else if (line.contains("</declare-styleable>")) seen = null;
            else if (seen != null && line.trim().startsWith("<attr ") && line.trim().endsWith("/>") && !seen.add(line.trim())) continue;
            sb.append(line).append('\n');
        }
        return sb.substring(0, sb.length() - 1);
    }

    /** Removes every <macro> and puts its value where @macro/ names it. */
    static void inlineMacros(Path work) throws IOException {
        // The pattern matches only plain-text macro bodies and also consumes the whitespace after
        // each definition.
        Pattern def = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
        Map<String, String> macros = new HashMap<>();
        List<Path> files;
        try (Stream<Path> s = Files.walk(work)) { files = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList()); }
        for (Path f : files) {
            String x = Files.readString(f);
            if (!x.contains("<macro")) continue;
            Matcher m = def.matcher(x);
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
            Files.writeString(f, def.matcher(x).replaceAll(""));
        }
        if (macros.isEmpty()) return;
        for (Path f : files) {
            String x = Files.readString(f);
            if (!x.contains("@macro/")) continue;
            // References are replaced as plain text in every XML file under the work folder.
            for (Map.Entry<String, String> e : macros.entrySet()) x = x.replace("@macro/" + e.getKey(), e.getValue());
            Files.writeString(f, x);
        }
    }

    /** R of one library package: the names from its R.txt, the values from the linked symbols. */
    static void writeR(Path gen, String pkg, Set<String> names, Map<String, String> values) throws IOException {
        Map<String, StringBuilder> classes = new TreeMap<>();
        for (String line : names) {
            String[] f = line.trim().split(" ", 4);
            // Blank or malformed R.txt lines have fewer than three fields and are skipped, and
            // trim removes any carriage return left by the split on newlines.
            if (f.length < 3) continue;
            String v = values.get(f[1] + " " + f[2]);
            // A name that the linked table does not hold is left out of the library's R.
            if (v == null) continue;
            String[] g = v.split(" ", 4);
            // The type and value come from the linked line. The braces of an int[] are stripped
            // and then put back as a Java array initializer, for example { 0x7f010000, 0x7f010001
            // }.
            String value = g[0].equals("int[]") ? "{ " + g[3].replaceAll("[{}]", "").trim() + " }" : g[3];
            classes.computeIfAbsent(f[1], k -> new StringBuilder())
                    .append("    public static final ").append(g[0]).append(' ').append(f[2]).append(" = ").append(value).append(";\n");
        }
        Path dir = gen.resolve(pkg.replace('.', '/'));
        Files.createDirectories(dir);
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> c : classes.entrySet())
            sb.append("  public static final class ").append(c.getKey()).append(" {\n").append(c.getValue()).append("  }\n");
        // Each nested class is written in name order because classes is a TreeMap.
        Files.writeString(dir.resolve("R.java"), sb.append("}\n").toString());
    }
}
