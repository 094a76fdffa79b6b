/*
 * Walks the .aar files in name order, copies the selected entries of each into a folder named
 * after the archive, and passes each copied jar to extract when a classes folder is given. Since
 * archives and entries are handled in that order and extract never overwrites, the first jar to
 * supply a path decides its content.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * Unpacks each AAR of a folder (AndroidManifest.xml, R.txt, res/, assets/, classes.jar, libs/) into
 * out/&lt;name&gt;/. With a third argument, also extracts every classes.jar and libs/*.jar into that folder
 * (the first writer wins; signatures and manifests are skipped).
 * usage: java UnpackAars.java aar-dir out-dir [classes-dir]
 */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path in = Paths.get(args[0]), out = Paths.get(args[1]);
        Path classes = args.length > 2 ? Paths.get(args[2]) : null;
        File[] aars = in.toFile().listFiles((d, n) -> n.endsWith(".aar"));
        // listFiles returns null when the input is not a readable folder, and then nothing is
        // unpacked.
        if (aars == null) return;
        Arrays.sort(aars);
        for (File aar : aars) {
            // Only a trailing ".aar" is removed, so "core.aar" unpacks into out/core.
            Path dir = out.resolve(aar.getName().replaceAll("\\.aar$", ""));
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory() || !(n.equals("AndroidManifest.xml") || n.equals("R.txt") || n.startsWith("res/")
                            || n.startsWith("assets/") || n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar")))) continue;
                    Path target = dir.resolve(n);
                    Files.createDirectories(target.getParent());
                    try (InputStream s = zip.getInputStream(e)) { Files.copy(s, target, StandardCopyOption.REPLACE_EXISTING); }
                    if (classes != null && n.endsWith(".jar")) extract(target, classes);
                }
            }
        }
    }

    static void extract(Path jar, Path classes) throws IOException {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                // The signature pattern matches only files directly inside META-INF.
                if (e.isDirectory() || n.startsWith("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) continue;
                Path target = classes.resolve(n).normalize();
                // Entries whose normalized path leaves the classes folder are skipped, and an
                // existing file is left as it is.
                if (!target.startsWith(classes) || Files.exists(target)) continue;
                Files.createDirectories(target.getParent());
                try (InputStream s = zip.getInputStream(e)) { Files.copy(s, target); }
            }
        }
    }
}
