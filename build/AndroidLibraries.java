import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * Build step (run by Maven through antrun, as a single-file Java program): puts the classes of
 * every AAR that maven-dependency-plugin copied onto the class path, by expanding each AAR's
 * classes.jar and libs/*.jar into the build's output folder, which kotlinc and javac read.
 *
 * Usage: java build/AndroidLibraries.java classes AARS_DIR CLASSES_DIR
 */
public class AndroidLibraries {
    public static void main(String[] args) throws IOException {
        if (args.length >= 3 && args[0].equals("classes")) {
            expandClasses(Paths.get(args[1]), Paths.get(args[2]));
            return;
        }
        System.err.println("usage: classes AARS_DIR CLASSES_DIR");
        System.exit(2);
    }

    static List<Path> aars(Path dir) throws IOException {
        List<Path> out = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.aar")) {
            for (Path p : ds) out.add(p);
        }
        Collections.sort(out);
        return out;
    }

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

    static void expandJar(InputStream in, Path dest) throws IOException {
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in));
        ZipEntry e;
        while ((e = zin.getNextEntry()) != null) {
            String n = e.getName();
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith(".SF")
                    || n.endsWith(".RSA") || n.endsWith(".DSA") || n.startsWith("META-INF/versions/")
                    || n.equals("module-info.class")) {
                continue;
            }
            Path out = dest.resolve(n).normalize();
            if (!out.startsWith(dest)) continue;
            Files.createDirectories(out.getParent());
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
