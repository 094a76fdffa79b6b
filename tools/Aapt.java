/*
 * Builds one aapt package call. main clears the work and R output folders, sends each resource
 * folder through copyRewritten into the work folder, collects library package names from AAR
 * manifests, then assembles the arguments and runs aapt with inherited I/O. copyRewritten makes
 * two passes over a folder: it first gathers macro definitions from all of its XML files, then
 * writes each file with macros inlined and tags rewritten, using rewriteStyleables for
 * declare-styleable blocks. A non-zero aapt exit raises an exception that points to the saved
 * command line.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/**
 * Runs Debian's aapt (v1) once over the app's res/ and every unpacked AAR's res/, writing R.java for the
 * app and for each library package (--extra-packages) and the resource apk that Robolectric reads.
 * aapt v1 refuses some aapt2-era syntax, so each res dir is copied and rewritten first:
 * &lt;id&gt; tags, &lt;macro&gt; elements, format= on android: attrs in styleables, forward "@id/" references,
 * fraction dimens, &lt;font&gt; values.
 * usage: java Aapt.java aapt manifest app-res aars-dir android-jar gen-r-dir out.ap_ work-dir [aapt args...]
 */
public class Aapt {
    public static void main(String[] args) throws Exception {
        String aapt = args[0];
        Path manifest = Paths.get(args[1]), appRes = Paths.get(args[2]), aars = Paths.get(args[3]);
        String androidJar = args[4];
        Path genR = Paths.get(args[5]), apOut = Paths.get(args[6]), work = Paths.get(args[7]);
        // Both output folders are removed first, so files from an earlier run, such as R.java for
        // a library that is gone, do not linger.
        deleteTree(work);
        deleteTree(genR);
        Files.createDirectories(genR);
        List<String> resDirs = new ArrayList<>(), assetDirs = new ArrayList<>();
        if (Files.isDirectory(appRes)) resDirs.add(copyRewritten(appRes, work.resolve("_app/res")).toString());
        Set<String> packages = new TreeSet<>();
        String own = packageOf(manifest);
        File[] libs = aars.toFile().listFiles(File::isDirectory);
        if (libs != null) {
            // Sorting keeps the order of -S folders, and so the whole command, the same from run
            // to run.
            Arrays.sort(libs);
            for (File lib : libs) {
                Path res = lib.toPath().resolve("res"), rtxt = lib.toPath().resolve("R.txt");
                // A res folder that holds only empty subfolders counts as having no resources and
                // is not passed to aapt.
                boolean hasRes = Files.isDirectory(res) && hasFiles(res);
                boolean hasRtxt = Files.exists(rtxt) && Files.size(rtxt) > 0;
                if (hasRes) resDirs.add(copyRewritten(res, work.resolve(lib.getName()).resolve("res")).toString());
                if (Files.isDirectory(lib.toPath().resolve("assets"))) assetDirs.add(lib.toPath().resolve("assets").toString());
                Path m = lib.toPath().resolve("AndroidManifest.xml");
                // A library package is added only when the AAR has resources or a non-empty R.txt
                // plus a manifest; a package equal to the app's own is skipped because -M already
                // yields that R.java.
                if ((hasRes || hasRtxt) && Files.exists(m)) {
                    String p = packageOf(m);
                    if (p != null && !p.equals(own)) packages.add(p);
                }
            }
        }
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
                "-M", manifest.toString(), "-I", androidJar, "-J", genR.toString(), "-F", apOut.toString()));
        // Arguments from index 8 on go to aapt unchanged, after the fixed options and before the
        // -S and -A lists.
        cmd.addAll(Arrays.asList(args).subList(8, args.length));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        for (String a : assetDirs) { cmd.add("-A"); cmd.add(a); }
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        Files.createDirectories(work);
        // The command is saved before aapt runs, so the failure message can point to it.
        Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        int rc = p.waitFor();
        if (rc != 0) throw new IllegalStateException("aapt failed (" + rc + "); command in " + work.resolve("aapt-command.txt"));
    }

    static String packageOf(Path manifest) throws IOException {
        // Takes the first package="..." found anywhere in the manifest text and returns null when
        // there is none.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest, StandardCharsets.UTF_8));
        return m.find() ? m.group(1) : null;
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
    }

    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>([^<]*)</macro>");
    static final Pattern STYLEABLE = Pattern.compile("<declare-styleable[^>]*>.*?</declare-styleable>", Pattern.DOTALL);
    /**
     * Group 1 is the attr name; the reluctant body stops at the first closing </attr>, so the
     * pattern covers both self-closing attrs and attrs with enum or flag children.
     */
    static final Pattern ATTR = Pattern.compile("<attr\\s[^>]*?name=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)", Pattern.DOTALL);
    static final Pattern FONT = Pattern.compile("<font\\s+name=\"([^\"]+)\"\\s*>([^<]*)</font>");
    static final Pattern FRACTION = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>([^<]*%)</dimen>");

    static Path copyRewritten(Path from, Path to) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.walk(from)) { files = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
        // Reverse key order replaces longer names that share a prefix first: "@macro/foo_bar" is
        // handled before "@macro/foo", which would otherwise turn it into foo's value followed by
        // "_bar".
        Map<String, String> macros = new TreeMap<>(Comparator.reverseOrder());
        for (Path f : files) {
            if (!f.toString().endsWith(".xml")) continue;
            Matcher m = MACRO.matcher(Files.readString(f, StandardCharsets.UTF_8));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Path f : files) {
            Path target = to.resolve(from.relativize(f).toString());
            Files.createDirectories(target.getParent());
            if (!f.toString().endsWith(".xml")) { Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING); continue; }
            String text = Files.readString(f, StandardCharsets.UTF_8);
            // Matches qualified folders too, such as values-v21 or values-night.
            boolean values = f.getParent().getFileName().toString().startsWith("values");
            text = MACRO.matcher(text).replaceAll("");
            for (Map.Entry<String, String> e : macros.entrySet())
                text = text.replace("@macro/" + e.getKey(), e.getValue());
            if (values) {
                text = ID_TAG.matcher(text).replaceAll("<item type=\"id\" name=\"$1\"/>");
                text = FONT.matcher(text).replaceAll("<item type=\"font\" name=\"$1\">$2</item>");
                text = FRACTION.matcher(text).replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
                text = rewriteStyleables(text);
            } else {
                // Outside values files, a quoted "@id/x" becomes "@+id/x", so a reference that
                // comes before its definition still creates the id.
                text = text.replace("\"@id/", "\"@+id/");
            }
            Files.writeString(target, text, StandardCharsets.UTF_8);
        }
        return to;
    }

    /** In each styleable: android: attrs lose their format=, and an attr named twice keeps its first entry. */
    static String rewriteStyleables(String text) {
        Matcher s = STYLEABLE.matcher(text);
        StringBuilder out = new StringBuilder();
        while (s.find()) {
            Matcher a = ATTR.matcher(s.group());
            StringBuilder body = new StringBuilder();
            Set<String> seen = new HashSet<>();
            while (a.find()) {
                String attr = a.group();
                // A repeated name gets an empty replacement, so only its first entry stays in the
                // styleable.
                if (!seen.add(a.group(1))) attr = "";
                else if (a.group(1).startsWith("android:")) attr = attr.replaceAll("\\sformat=\"[^\"]*\"", "");
                a.appendReplacement(body, Matcher.quoteReplacement(attr));
            }
            a.appendTail(body);
            // quoteReplacement is needed because attribute text may contain $ or \, which
            // appendReplacement would otherwise read as group references.
            s.appendReplacement(out, Matcher.quoteReplacement(body.toString()));
        }
        s.appendTail(out);
        return out.toString();
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse path order puts children before their parent, so each folder is empty by the
            // time it is deleted.
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }
}
