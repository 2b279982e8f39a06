/*
 * Makes Android library archives usable by a Maven build in two modes, picked by the first
 * argument. The classes mode unzips each .aar's jars straight into the compile output folder. The
 * resources mode first gathers every .aar's res/ files, macros and R.txt lines. It then rewrites
 * the XML, copies the app's res folders with public.xml ids shifted, and runs one aapt package.
 * Types 1 and 3 are swapped back in the produced R.txt, resources.arsc and binary XML, and
 * per-library R classes are generated from the merged ids. The resource steps must run in this
 * order, because each one reads the files, sets or maps an earlier step filled.
 */
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.Stream;
import java.util.zip.*;

/**
 * Build step (run by Maven through antrun, as a single-file Java program): puts the classes of
 * every AAR that maven-dependency-plugin copied onto the class path, by expanding each AAR's
 * classes.jar and libs/*.jar into the build's output folder, which kotlinc and javac read.
 *
 * resources mode: rewrites every AAR's res/ for Debian's aapt 1 (API 29 framework), runs one aapt
 * over the app's res and the libraries' into OUT/resources.ap_ and OUT/R.txt, and writes one R class
 * per library package from its own R.txt with the merged ids into OUT/generated-sources/library-r.
 *
 * Usage: java build/AndroidLibraries.java classes AARS_DIR CLASSES_DIR
 *        java build/AndroidLibraries.java resources AARS_DIR OUT MANIFEST FRAMEWORK_APK ANDROID_ALL_JAR APP_RES...
 */
public class AndroidLibraries {
    /**
     * Exits with status 2 on an unknown mode or too few arguments: classes needs three arguments,
     * and resources needs at least seven, so at least one app res folder.
     */
    public static void main(String[] args) throws Exception {
        if (args.length >= 3 && args[0].equals("classes")) {
            expandClasses(Paths.get(args[1]), Paths.get(args[2]));
            return;
        }
        if (args.length >= 7 && args[0].equals("resources")) {
            resources(args);
            return;
        }
        System.err.println("usage: classes AARS_DIR CLASSES_DIR | resources AARS_DIR OUT MANIFEST FRAMEWORK_APK ANDROID_ALL_JAR APP_RES...");
        System.exit(2);
    }

    /**
     * Sorting fixes the expansion order, so when two jars hold the same path, the same one wins on
     * every run.
     */
    static List<Path> aars(Path dir) throws IOException {
        List<Path> out = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.aar")) {
            for (Path p : ds) out.add(p);
        }
        Collections.sort(out);
        return out;
    }

    /**
     * Only the top-level classes.jar and jars anywhere under libs/ are expanded, in archive entry
     * order; all other AAR entries are left alone here.
     */
    static void expandClasses(Path aarsDir, Path classesDir) throws IOException {
        Files.createDirectories(classesDir);
        for (Path aar : aars(aarsDir)) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) {
                            expandJar(in, classesDir);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the nested jar as a stream, since it sits inside the AAR zip, and copies each file
     * entry under dest. A path already written by an earlier jar is overwritten, so the last AAR
     * in sorted order wins.
     */
    static void expandJar(InputStream in, Path dest) throws IOException {
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in));
        ZipEntry e;
        while ((e = zin.getNextEntry()) != null) {
            String n = e.getName();
            // Manifests, signature files, multi-release version folders and module-info are
            // skipped, so these per-jar files from separate jars do not land in one shared class
            // folder.
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith(".SF")
                    || n.endsWith(".RSA") || n.endsWith(".DSA") || n.startsWith("META-INF/versions/")
                    || n.equals("module-info.class")) {
                continue;
            }
            // Normalizing and then checking the prefix drops any entry whose name, such as ../x,
            // would resolve outside dest.
            Path out = dest.resolve(n).normalize();
            if (!out.startsWith(dest)) continue;
            Files.createDirectories(out.getParent());
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Merges stderr into stdout and reads all of it before waiting, so the tool cannot stall on a
     * full pipe. A non-zero exit raises an IOException that names the first two words of the
     * command, like aapt package, and carries the whole output.
     */
    static String run(List<String> cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String text = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IOException(String.join(" ", cmd.subList(0, 2)) + " failed:\n" + text);
        return text;
    }

    /**
     * Finds the package attribute by regex in the manifest's raw text, which only matches when the
     * AAR stores it as plain XML. Returns null when the manifest has no such attribute.
     */
    static String pkg(ZipFile zip) throws IOException {
        ZipEntry e = zip.getEntry("AndroidManifest.xml");
        Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                .matcher(new String(zip.getInputStream(e).readAllBytes()));
        return m.find() ? m.group(1) : null;
    }

    /**
     * DOTALL lets . cross line breaks, which multi-line macro bodies need. The function's result
     * is used as a replacement string, so callers quote it when it may hold $ or a backslash.
     */
    static String replaceAll(String s, String regex, java.util.function.Function<MatchResult, String> f) {
        return Pattern.compile(regex, Pattern.DOTALL).matcher(s).replaceAll(f);
    }

    static void resources(String[] a) throws Exception {
        // library-res holds the rewritten copies that aapt reads, and gen receives the generated R
        // sources.
        Path out = Paths.get(a[2]), libRes = out.resolve("library-res"), gen = out.resolve("generated-sources/library-r");
        Set<String> fwAttrs = new HashSet<>();
        // Framework attribute names come from aapt's own dump of the framework APK, so pass 2
        // keeps only android: attributes that this framework defines.
        Matcher fm = Pattern.compile("android:attr/(\\w+)")
                .matcher(run(List.of("aapt", "dump", "resources", a[4])));
        while (fm.find()) fwAttrs.add(fm.group(1));
        // Pass 1: every AAR's res/ (less -v30 and higher), its package and R.txt; macros.
        Map<String, Map<String, byte[]>> files = new TreeMap<>();
        // Keyed by package, so two AARs that share a package have their R.txt lines joined into
        // one list; writeLibraryR then drops the repeated lines.
        Map<String, List<String>> rtxt = new TreeMap<>();
        // All libraries share one macro map, so a later library's macro with the same name
        // replaces an earlier one before pass 2 inlines them.
        Map<String, String> macros = new HashMap<>();
        for (Path aar : aars(Paths.get(a[1]))) {
            // The file name without .aar names this library's folder under library-res.
            String name = aar.getFileName().toString().replace(".aar", "");
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                Map<String, byte[]> res = new TreeMap<>();
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory() || !n.startsWith("res/") || n.split("/").length != 3) continue;
                    // For res/values-night-v31 the qualifier split gives night and v31, and 31 >=
                    // 30 drops the folder; values-v21 is kept.
                    if (Arrays.stream(n.split("/")[1].split("-")).anyMatch(q -> q.matches("v\\d+") && Integer.parseInt(q.substring(1)) >= 30)) continue;
                    byte[] b = zip.getInputStream(e).readAllBytes();
                    if (n.endsWith(".xml")) {
                        Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">(.*?)</macro>").matcher(new String(b));
                        while (m.find()) macros.put(m.group(1), m.group(2).trim());
                    }
                    res.put(n, b);
                }
                // A library with no kept res files gets no folder and no -S argument.
                if (!res.isEmpty()) files.put(name, res);
                ZipEntry r = zip.getEntry("R.txt");
                String p = pkg(zip);
                // Only an AAR that carries both R.txt and a package attribute feeds an R class.
                if (r != null && p != null) {
                    rtxt.computeIfAbsent(p, k -> new ArrayList<>()).addAll(new String(zip.getInputStream(r).readAllBytes()).lines().toList());
                }
            }
        }
        // Pass 2: the rewrites aapt 1 needs; ids used anywhere are declared up front.
        deleteTree(libRes);
        // A sorted set, so ids.xml comes out identical on each run and declares each id once,
        // however many files use it.
        Set<String> ids = new TreeSet<>();
        // The first library attr found with format before a plain name. It is later pinned to
        // 0x7f010000 in the app's public.xml so that aapt places attr at type 1.
        String anchor = null;
        List<String> libDirs = new ArrayList<>();
        for (Map.Entry<String, Map<String, byte[]>> lib : files.entrySet()) {
            Path dir = libRes.resolve(lib.getKey());
            // The library folders are collected now but appended to the aapt command only after
            // the app and ids folders.
            libDirs.addAll(List.of("-S", dir.resolve("res").toString()));
            for (Map.Entry<String, byte[]> f : lib.getValue().entrySet()) {
                Path dest = dir.resolve(f.getKey());
                Files.createDirectories(dest.getParent());
                byte[] b = f.getValue();
                if (f.getKey().endsWith(".xml")) {
                    String s = new String(b);
                    // Macro definitions are deleted, and each @macro/name reference is replaced by
                    // the stored body text.
                    s = replaceAll(s, "<macro name=\"[^\"]+\">.*?</macro>", m -> "");
                    s = replaceAll(s, "@macro/([\\w.]+)", m -> Matcher.quoteReplacement(macros.get(m.group(1))));
                    // Drops any android: item, attr declaration or XML attribute whose name is
                    // missing from the framework dump; names the dump lists are kept as written.
                    s = replaceAll(s, "<item name=\"android:(\\w+)\"[^>]*>[^<]*</item>|<attr name=\"android:(\\w+)\"[^>]*/>|\\sandroid:(\\w+)=\"[^\"]*\"", m -> {
                        // Exactly one of the three alternatives matched, so the first non-null
                        // group holds the attribute name.
                        String attr = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
                        return Matcher.quoteReplacement(fwAttrs.contains(attr) ? m.group() : "");
                    });
                    // <id name="x"/> becomes <item type="id" name="x"/>.
                    s = replaceAll(s, "<id name=\"([^\"]+)\"\\s*/>", m -> "<item type=\"id\" name=\"" + m.group(1) + "\"/>");
                    // Removes format from an attr that redeclares an android: attribute, in either
                    // attribute order. For <attr name="android:textSize" format="dimension">, the
                    // second branch cuts the leading "<attr " from group 2 and yields <attr
                    // name="android:textSize">.
                    s = replaceAll(s, "<attr format=\"[^\"]*\" (name=\"android:)|(<attr name=\"android:[^\"]+\") format=\"[^\"]*\"", m -> "<attr " + (m.group(1) != null ? m.group(1) : m.group(2).substring(6)));
                    // A dimen holding a percentage, like 50%, becomes a dimen item with fraction
                    // format.
                    s = replaceAll(s, "<dimen name=\"([^\"]+)\">\\s*(-?[\\d.]+%)\\s*</dimen>",
                            m -> "<item name=\"" + m.group(1) + "\" type=\"dimen\" format=\"fraction\">" + m.group(2) + "</item>");
                    // Ids are gathered after the rewrites, from both @id and @+id references.
                    Matcher m = Pattern.compile("@\\+?id/([\\w.]+)").matcher(s);
                    while (m.find()) ids.add(m.group(1));
                    // Only an attr written format-first with a plain name qualifies as the anchor.
                    // The first match wins, with libraries taken in name order and files in path
                    // order.
                    m = Pattern.compile("<attr format=\"\\w+\" name=\"(\\w+)\"").matcher(s);
                    if (anchor == null && m.find()) anchor = m.group(1);
                    b = s.getBytes();
                }
                Files.write(dest, b);
            }
        }
        // aapt 1 wants attr as type 1, where the app's R has anim: anim goes to type 3 and an attr
        // to type 1, and the two are swapped back in the package and R.txt after aapt.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--no-crunch", "--auto-add-overlay", "-M", a[3], "-I", a[4],
                "-F", out.resolve("resources.ap_").toString(), "-J", out.resolve("aapt-gen").toString(), "--output-text-symbols", out.toString()));
        // An assets folder beside the manifest is packaged when it exists.
        Path assets = Paths.get(a[3]).toAbsolutePath().getParent().resolve("assets");
        if (Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));
        // Each app res folder is copied to library-res/app<i>, where i starts at 6 like the
        // argument index, so public.xml can be edited without touching the sources.
        for (int i = 6; i < a.length; i++) {
            Path src = Paths.get(a[i]), dst = libRes.resolve("app" + i);
            cmd.addAll(List.of("-S", dst.toString()));
            try (Stream<Path> w = Files.walk(src)) {
                for (Path f : w.filter(Files::isRegularFile).toList()) {
                    Path dest = dst.resolve(src.relativize(f).toString());
                    Files.createDirectories(dest.getParent());
                    // ISO-8859-1 decodes any byte sequence without failing, so even binary files
                    // under res are scanned for @+id.
                    Matcher m = Pattern.compile("@\\+id/(\\w+)").matcher(Files.readString(f, StandardCharsets.ISO_8859_1));
                    while (m.find()) ids.add(m.group(1));
                    // Only public.xml is edited. A fixed anim id such as 0x7f010002 becomes
                    // 0x7f030002, and the anchor attr is added at 0x7f010000 just before the
                    // closing tag.
                    if (!f.getFileName().toString().equals("public.xml")) { Files.copy(f, dest); continue; }
                    Files.writeString(dest, Files.readString(f).replace("id=\"0x7f01", "id=\"0x7f03")
                            .replace("</resources>", "<public type=\"attr\" name=\"" + anchor + "\" id=\"0x7f010000\"/>\n</resources>"));
                }
            }
        }
        // The collected ids go into their own res folder, ids, which is added after the app
        // folders.
        StringBuilder idXml = new StringBuilder("<resources>\n");
        for (String id : ids) idXml.append("<item type=\"id\" name=\"").append(id).append("\"/>\n");
        Files.createDirectories(libRes.resolve("ids/values"));
        Files.writeString(libRes.resolve("ids/values/ids.xml"), idXml.append("</resources>\n"));
        cmd.addAll(List.of("-S", libRes.resolve("ids").toString()));
        // aapt gives precedence to the first -S folder that holds a resource, so the app's
        // folders, passed first, win over the libraries'.
        cmd.addAll(libDirs);
        Files.createDirectories(out.resolve("aapt-gen"));
        run(cmd);
        Path rtxtFile = out.resolve("R.txt"), ap = out.resolve("resources.ap_"), tmp = out.resolve("resources.tmp");
        // Swaps the type byte back in one regex pass, so a value just swapped is not swapped
        // again. The attr 0x7f010000 is written as 0x7f030000, and an anim at 0x7f030002 goes back
        // to 0x7f010002.
        Files.writeString(rtxtFile, replaceAll(Files.readString(rtxtFile), "0x7f0([13])", m -> m.group(1).equals("1") ? "0x7f03" : "0x7f01"));
        // The package is copied entry by entry into a temporary zip with edited bytes, which then
        // replaces the original.
        try (ZipFile in = new ZipFile(ap.toFile()); ZipOutputStream zout = new ZipOutputStream(Files.newOutputStream(tmp))) {
            for (ZipEntry e : Collections.list(in.entries())) {
                byte[] d = in.getInputStream(e).readAllBytes();
                ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
                // resources.arsc gets the table swap. Other .xml entries whose first 16-bit word
                // is 3, the binary XML chunk type, get the XML swap, and everything else passes
                // through unchanged.
                if (e.getName().equals("resources.arsc")) swapArsc(b);
                else if (e.getName().endsWith(".xml") && d.length > 8 && b.getShort(0) == 3) swapXml(b);
                ZipEntry n = new ZipEntry(e.getName());
                // A stored entry must have its size and CRC set before writing; other entries are
                // written with the stream's default compression.
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(d);
                    n.setMethod(ZipEntry.STORED);
                    n.setSize(d.length);
                    n.setCrc(crc.getValue());
                }
                zout.putNextEntry(n);
                zout.write(d);
            }
        }
        Files.move(tmp, ap, StandardCopyOption.REPLACE_EXISTING);
        // The R classes are built from the R.txt already swapped back, so their ids match the
        // rewritten package.
        writeLibraryR(out.resolve("R.txt"), rtxt, gen, a[5]);
    }

    /**
     * Only ids of the app package (top byte 0x7f) with type 1 or 3 change, and their type byte
     * becomes 4 - t. So 0x7f010005 becomes 0x7f030005 and back again, while framework ids like
     * 0x01010000 are left as they are.
     */
    static int swapType(int v) {
        int t = (v >> 16) & 0xff;
        return (v >>> 24) != 0x7f || (t != 1 && t != 3) ? v : (v & 0xff00ffff) | ((4 - t) << 16);
    }

    /**
     * at points at a Res_value, whose byte 3 is the data type and whose 32-bit data sits at at +
     * 4. Only types 1, 2, 7 and 8 (reference, attribute and their dynamic forms) hold resource
     * ids.
     */
    static void swapValue(ByteBuffer b, int at) {
        int type = b.get(at + 3);
        if (type == 1 || type == 2 || type == 7 || type == 8) b.putInt(at + 4, swapType(b.getInt(at + 4)));
    }

    /**
     * getShort is signed, so the value is masked to read offsets and sizes above 32767 correctly.
     */
    static int u16(ByteBuffer b, int at) {
        return b.getShort(at) & 0xffff;
    }

    /**
     * Walks the chunks that follow the file header, whose size is at offset 2, stepping by each
     * chunk's total size at offset 4.
     */
    static void swapXml(ByteBuffer b) {
        for (int c = u16(b, 2); c < b.limit(); c += b.getInt(c + 4)) {
            int type = u16(b, c), ext = c + u16(b, c + 2);
            // 0x0180 is the resource map, an array of 32-bit attribute ids after an 8-byte header;
            // each id is swapped.
            if (type == 0x0180) for (int i = c + 8; i < c + b.getInt(c + 4); i += 4) b.putInt(i, swapType(b.getInt(i)));
            // 0x0104 is a CDATA node, and its typed value sits 4 bytes into its extension.
            if (type == 0x0104) swapValue(b, ext + 4);
            // 0x0102 is a start tag. Its extension holds the attribute start at +8, the attribute
            // size at +10 and the count at +12, and each attribute's typed value sits 12 bytes
            // into it.
            if (type == 0x0102) for (int i = 0; i < u16(b, ext + 12); i++) swapValue(b, ext + u16(b, ext + 8) + i * u16(b, ext + 10) + 12);
        }
    }

    static void swapArsc(ByteBuffer b) {
        for (int c = u16(b, 2); c < b.limit(); c += b.getInt(c + 4)) {
            // Only package chunks (0x0200) whose package id is 0x7f are changed.
            if (u16(b, c) != 0x0200 || b.getInt(c + 8) != 0x7f) continue;
            // The type-string-pool offset sits at 268, after the 8-byte header, the 4-byte id and
            // the 256-byte name. Skipping the pool's own header then reaches its array of string
            // offsets.
            int offs = c + b.getInt(c + 268), first;
            offs += u16(b, offs + 2);
            // Type id n is named by string n - 1, so swapping offsets 0 and 2 swaps the names of
            // types 1 and 3.
            first = b.getInt(offs);
            b.putInt(offs, b.getInt(offs + 8));
            b.putInt(offs + 8, first);
            // Walks the package's child chunks, starting just after the package header.
            for (int k = c + u16(b, c + 2); k < c + b.getInt(c + 4); k += b.getInt(k + 4)) {
                int type = u16(b, k), id = b.get(k + 8);
                // Type (0x0201) and type-spec (0x0202) chunks hold their type id at offset 8, and
                // ids 1 and 3 trade places.
                if ((type == 0x0201 || type == 0x0202) && (id == 1 || id == 3)) b.put(k + 8, (byte) (4 - id));
                if (type != 0x0201) continue;
                // In a type chunk the entry count is at 12 and the entry data starts at the offset
                // stored at 16. The 32-bit offset array follows the chunk header.
                for (int i = 0, entries = k + b.getInt(k + 16); i < b.getInt(k + 12); i++) {
                    int off = b.getInt(k + u16(b, k + 2) + 4 * i), e = entries + off;
                    // An offset of -1 marks an entry absent in this configuration.
                    if (off == -1) continue;
                    // Flag bit 1 at offset 2 marks a map entry; a simple entry holds one Res_value
                    // right after its header.
                    if ((b.getShort(e + 2) & 1) == 0) {
                        swapValue(b, e + u16(b, e));
                        continue;
                    }
                    // A map entry has its parent reference at 8 and its item count at 12. Each
                    // 12-byte map item is a 32-bit name id followed by a Res_value.
                    b.putInt(e + 8, swapType(b.getInt(e + 8)));
                    for (int m = 0; m < b.getInt(e + 12); m++) {
                        b.putInt(e + u16(b, e) + 12 * m, swapType(b.getInt(e + u16(b, e) + 12 * m)));
                        swapValue(b, e + u16(b, e) + 12 * m + 4);
                    }
                }
            }
        }
    }

    /**
     * Deletes children before parents by walking the paths in reverse order; a missing folder is
     * left alone.
     */
    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    static void writeLibraryR(Path merged, Map<String, List<String>> rtxt, Path gen, String androidAll) throws Exception {
        Map<String, String> values = new HashMap<>();
        // Maps "type name" to its value text, for example "string title" to 0x7f0b0001. int[]
        // lines fail the int test and are skipped.
        for (String l : Files.readAllLines(merged)) {
            String[] f = l.split(" ", 4);
            if (f[0].equals("int")) values.put(f[1] + " " + f[2], f[3]);
        }
        // Loads android.R$attr from the android-all jar with no parent class loader, and reads
        // framework attribute ids from its fields.
        Class<?> androidAttr = new java.net.URLClassLoader(new java.net.URL[]{Paths.get(androidAll).toUri().toURL()}, null).loadClass("android.R$attr");
        deleteTree(gen);
        int missing = 0, written = 0;
        for (Map.Entry<String, List<String>> e : rtxt.entrySet()) {
            // A package whose R.txt lines are all blank gets no class.
            if (e.getValue().stream().allMatch(String::isBlank)) continue;
            Map<String, StringBuilder> types = new TreeMap<>();
            Map<String, List<String>> styleables = new LinkedHashMap<>();
            Set<String> seen = new HashSet<>();
            String current = null;
            for (String l : e.getValue()) {
                String[] f = l.split(" ", 4);
                if (f.length < 4) continue;
                // An int[] line opens a styleable, and the styleable lines after it are added to
                // that one through current.
                if (f[0].equals("int[]")) current = f[2];
                // A repeated line, as when two AARs share a package, is dropped; lines are
                // compared by their first three fields.
                if (!seen.add(f[0] + " " + f[1] + " " + f[2])) continue;
                if (f[0].equals("int[]")) styleables.put(current, new ArrayList<>());
                else if (f[1].equals("styleable")) styleables.get(current).add(f[2]);
                else {
                    String v = values.get(f[1] + " " + f[2]);
                    // A name missing from the merged table is written as 0 and counted.
                    if (v == null) { v = "0"; missing++; }
                    // Fields are chained as ",\n    name=value", and the leading comma is cut off
                    // when the class is written.
                    types.computeIfAbsent(f[1], k -> new StringBuilder()).append(",\n    ").append(f[2]).append('=').append(v);
                }
            }
            StringBuilder st = new StringBuilder();
            for (Map.Entry<String, List<String>> s : styleables.entrySet()) {
                Map<String, Integer> idOf = new LinkedHashMap<>();
                for (String child : s.getValue()) {
                    // A child is named <styleable>_<attr>, so cutting the styleable name and the
                    // underscore leaves the attr; the android_ prefix marks a framework attr.
                    String attr = child.substring(s.getKey().length() + 1);
                    Integer id = null;
                    if (attr.startsWith("android_")) {
                        try { id = androidAttr.getField(attr.substring(8)).getInt(null); } catch (NoSuchFieldException x) { }
                    } else if (values.containsKey("attr " + attr)) {
                        id = Integer.decode(values.get("attr " + attr));
                    }
                    if (id == null) { id = 0; missing++; }
                    idOf.put(child, id);
                }
                // The array holds the distinct ids in ascending order, and each child's constant
                // is its id's position in it. With ids 0x7f030002 and 0x01010000, the array is
                // {0x01010000,0x7f030002} and the indexes are 1 and 0. Children that share an id,
                // including unknown ones at 0, share an index.
                List<Integer> sorted = new ArrayList<>(new TreeSet<>(idOf.values()));
                st.append("  public static final int[] ").append(s.getKey()).append(" = {");
                st.append(String.join(",", sorted.stream().map(i -> String.format("0x%08x", i)).toList())).append("};\n");
                for (Map.Entry<String, Integer> c : idOf.entrySet()) {
                    st.append("  public static final int ").append(c.getKey()).append(" = ").append(sorted.indexOf(c.getValue())).append(";\n");
                }
            }
            // Type classes come out in name order, and the styleable class appears only when some
            // styleable exists.
            StringBuilder java = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> t : types.entrySet()) {
                java.append(" public static final class ").append(t.getKey()).append(" {\n  public static final int")
                        .append(t.getValue().substring(1)).append(";\n }\n");
            }
            if (st.length() > 0) java.append(" public static final class styleable {\n").append(st).append(" }\n");
            // The package maps to a folder path, so a.b is written to a/b/R.java.
            Path file = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, java.append("}\n"));
            written++;
        }
        System.out.println("library R classes: " + written + ", " + missing + " names absent from the merged resources");
    }
}
