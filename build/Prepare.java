// Build step run by Maven at generate-sources (see pom.xml): puts each AAR's classes where javac and
// surefire see them (support-library AARs jetified first), compiles the app's and the AARs'
// resources with aapt into R classes and a resources apk, and writes Robolectric's test config.
// Arguments: the project folder, framework-res.apk.

import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class Prepare {
    /**
     * Group and artifact ids, in the form main builds as id, of the AARs that pass through jetify
     * before they are unpacked. All other AARs are unpacked as they were downloaded.
     */
    static final Set<String> JETIFY = new HashSet<>(Arrays.asList(
            "com.afollestad.material-dialogs:core", "com.afollestad.material-dialogs:commons",
            "com.kbeanie:multipicker", "com.yalantis:ucrop", "me.zhanghai.android.materialprogressbar:library"));

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath(), target = base.resolve("target");
        String frameworkRes = args[1];
        Path aarDir = target.resolve("aars"), classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Files.createDirectories(aarDir);
        List<String> resDirs = new ArrayList<>(), packages = new ArrayList<>();
        // Each line the pattern matches is one AAR, and other lines are skipped. Every res folder
        // and package is gathered in this loop because the single aapt run below needs all of them
        // at once.
        for (String line : Files.readAllLines(target.resolve("aars.txt"))) {
            // For "  g:lib:aar:1.2:test:/repo/lib.aar", group 1 is g, 2 is lib, 3 is 1.2, 4 is
            // test and 5 is the absolute path. An optional part between aar and the version is
            // passed over. So id becomes g:lib and name becomes g-lib-1.2.
            Matcher m = Pattern.compile("^\\s*([^:\\s]+):([^:]+):aar:(?:[^:]+:)?([^:]+):(\\w+):(/[^ ]+\\.aar)").matcher(line);
            if (!m.find()) continue;
            String id = m.group(1) + ":" + m.group(2), name = m.group(1) + "-" + m.group(2) + "-" + m.group(3);
            Path aar = Paths.get(m.group(5)), out = aarDir.resolve(name);
            // The marker is created only after unzip returns, so an AAR unpacks once across runs.
            // A run that failed midway unpacks it again.
            if (!Files.exists(out.resolve("done"))) {
                if (JETIFY.contains(id)) aar = jetify(aar, aarDir.resolve(name + "-jetified.aar"));
                unzip(aar, out);
                Files.createFile(out.resolve("done"));
            }
            // Jars unpack on every run, whether or not the marker exists. Test-scope AARs go into
            // test-classes and every other scope goes into classes, and files already there are
            // replaced.
            Path dest = m.group(4).equals("test") ? testClasses : classes;
            if (Files.exists(out.resolve("classes.jar"))) unzip(out.resolve("classes.jar"), dest);
            if (Files.isDirectory(out.resolve("libs")))
                try (DirectoryStream<Path> libs = Files.newDirectoryStream(out.resolve("libs"), "*.jar")) {
                    for (Path lib : libs) unzip(lib, dest);
                }
            if (Files.isDirectory(out.resolve("res"))) resDirs.add(out.resolve("res").toString());
            Path rTxt = out.resolve("R.txt");
            // Only an AAR with a non-empty R.txt adds its manifest package, and only once, to the
            // list aapt gets as --extra-packages. aapt writes an R class into each of those
            // packages as well.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                Matcher p = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(Files.readAllBytes(out.resolve("AndroidManifest.xml")), "UTF-8"));
                if (p.find() && !packages.contains(p.group(1))) packages.add(p.group(1));
            }
        }
        Path rDir = target.resolve("generated-sources/r"), apk = target.resolve("resources.ap_");
        Files.createDirectories(rDir);
        // -m puts the R sources in package folders under -J. The app's res is the first -S folder,
        // and aapt takes the first match from left to right, so the app's resources win.
        // --auto-add-overlay lets the AAR folders add resources the app lacks.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", frameworkRes,
                "-A", base.resolve("src/main/assets").toString(), "-S", base.resolve("src/main/res").toString()));
        for (String res : resDirs) { cmd.add("-S"); cmd.add(res); }
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        cmd.addAll(Arrays.asList("-J", rDir.toString(), "-F", apk.toString()));
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO sends aapt's output to the build console. A non-zero exit stops the step
        // before the config is written.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Robolectric reads this file from the test classpath to find the manifest, the resources
        // apk aapt just wrote, and the package of R.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.write(config, Arrays.asList(
                "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml"),
                "android_resource_apk=" + apk,
                "android_custom_package=com.telrarel.www.queskrandroidapp"));
    }

    static Path jetify(Path aar, Path out) throws Exception {
        Processor processor = Processor.Companion.createProcessor3(
                ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null);
        processor.transform2(Collections.singleton(new FileMapping(aar.toFile(), out.toFile())), true, false);
        return out;
    }

    /**
     * Entries whose normalized path leaves dest, such as one named ../x, are skipped, and so is
     * everything under META-INF/. Parent folders are created for each file because a zip may hold
     * no directory entries.
     */
    static void unzip(Path zip, Path dest) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path to = dest.resolve(e.getName()).normalize();
                if (!to.startsWith(dest) || e.getName().startsWith("META-INF/")) continue;
                if (e.isDirectory()) { Files.createDirectories(to); continue; }
                Files.createDirectories(to.getParent());
                Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
