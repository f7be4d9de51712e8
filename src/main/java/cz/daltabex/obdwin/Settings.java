/*
 * Loads the application's key/value settings from a UTF-8 properties file in the per-user
 * application data folder when constructed, serves typed reads with defaults, and rewrites the
 * whole file after every put. Static helpers resolve the application data and documents folders.
 * On first use they copy a folder with the older name into the new name, once. Records and reports
 * live under the documents folder unless a stored recordsDir points elsewhere. Reads and writes
 * are synchronized on the instance, so a put and its save never interleave with another access.
 */
package cz.daltabex.obdwin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

/** Perzistentní nastavení aplikace a složky dat (APPDATA / Dokumenty). */
final class Settings {

    /**
     * Fixed in the constructor; every save overwrites this same file.
     */
    private final File file;
    private final Properties props = new Properties();

    Settings() {
        // appDataDir() has already migrated and created the folder, so the later save can write
        // here; if the file is missing, FileInputStream throws and props simply stays empty.
        this.file = new File(appDataDir(), "nastaveni.properties");
        try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            props.load(r);
        } catch (IOException ignored) {
            // první spuštění – výchozí hodnoty
        }
    }

    /** %APPDATA%\CarsLog Diagnostika – nastavení aplikace. */
    static File appDataDir() {
        String appData = System.getenv("APPDATA");
        File base = appData != null ? new File(appData)
                : new File(System.getProperty("user.home"), ".config"); // bez APPDATA: ~/.config
        File dir = new File(base, "CarsLog Diagnostika");
        // Must run before mkdirs: migrate returns early when the target exists, so creating the
        // folder first would skip the copy.
        migrate(new File(base, "KP OBD Monitor"), dir);
        dir.mkdirs();
        return dir;
    }

    /** Dokumenty/CarsLog Diagnostika, případně složka z vlastnosti kpobd.documents. */
    static File documentsDir() {
        // An explicit override is used as given, without the migration step.
        String override = System.getProperty("kpobd.documents");
        if (override != null) {
            File d = new File(override);
            d.mkdirs();
            return d;
        }
        File home = new File(System.getProperty("user.home"));
        File docs = new File(home, "Documents");
        // Falls back from Documents to Dokumenty and finally to the home folder itself.
        if (!docs.isDirectory()) docs = new File(home, "Dokumenty");
        if (!docs.isDirectory()) docs = home;
        File d = new File(docs, "CarsLog Diagnostika");
        migrate(new File(docs, "KP OBD Monitor"), d);
        d.mkdirs();
        return d;
    }

    /** Starý adresář zkopíruje přes dočasný adresář do nového bez mazání původních dat. */
    private static void migrate(File source, File target) {
        // Runs at most once: it skips when the new folder already exists or there is no old
        // folder, and the old folder is never deleted.
        if (target.exists() || !source.isDirectory()) return;
        Path tmp = null;
        try {
            Files.createDirectories(target.toPath().toAbsolutePath().getParent());
            // The temporary folder sits beside the target, so the final move only renames it; the
            // target never appears half-filled.
            tmp = Files.createTempDirectory(target.toPath().toAbsolutePath().getParent(),
                    "carslog-migration-");
            try (Stream<Path> paths = Files.walk(source.toPath())) {
                // Files.walk returns a directory before its contents, so each parent is created
                // before files are copied into it.
                for (Path from : (Iterable<Path>) paths::iterator) {
                    Path to = tmp.resolve(source.toPath().relativize(from));
                    if (Files.isDirectory(from)) Files.createDirectories(to);
                    else Files.copy(from, to);
                }
            }
            // After this the target exists, so every later call skips migration.
            Files.move(tmp, target.toPath());
        } catch (IOException e) {
            if (tmp != null) {
                try (Stream<Path> partial = Files.walk(tmp)) {
                    // Reverse path order puts children before their parent, so files are removed
                    // before their folder becomes empty and can be deleted.
                    for (Path p : (Iterable<Path>) partial.sorted(
                            Comparator.reverseOrder())::iterator) {
                        Files.deleteIfExists(p);
                    }
                } catch (IOException ignored) {}
            }
            // Thrown as unchecked, so it propagates out of appDataDir, documentsDir and the
            // constructor.
            throw new IllegalStateException("Přenos původních dat se nezdařil; původní data zůstávají zachovaná.", e);
        }
    }

    /** Adresář záznamů – props "recordsDir", výchozí documentsDir()/Záznamy. */
    File recordsDir() {
        // An empty stored value means the same as no value: the default documents subfolder.
        String custom = get("recordsDir", "");
        File dir = custom.isEmpty() ? new File(documentsDir(), "Záznamy") : new File(custom);
        dir.mkdirs();
        return dir;
    }

    /** Adresář reportů v documentsDir(). */
    File reportsDir() {
        File dir = new File(documentsDir(), "Reporty");
        dir.mkdirs();
        return dir;
    }

    synchronized String get(String key, String def) {
        return props.getProperty(key, def);
    }

    synchronized int getInt(String key, int def) {
        try {
            // The default goes through parsing as text; a stored non-numeric value such as "abc"
            // returns def.
            return Integer.parseInt(props.getProperty(key, "" + def));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    synchronized boolean getBool(String key, boolean def) {
        String v = props.getProperty(key);
        // Only a missing key gives def; any stored text other than "true" (any case) reads as
        // false.
        return v == null ? def : Boolean.parseBoolean(v);
    }

    synchronized void put(String key, String value) {
        // Null removes the key, so later reads return their default.
        if (value == null) props.remove(key);
        else props.setProperty(key, value);
        // Every put writes the whole file, so a loop of puts writes it once per call.
        save();
    }

    synchronized void put(String key, int value) {
        put(key, Integer.toString(value));
    }

    synchronized void put(String key, boolean value) {
        put(key, Boolean.toString(value));
    }

    private void save() {
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            props.store(w, "CarsLog Diagnostika");
        } catch (IOException ignored) {
            // chyba zápisu se ignoruje
        }
    }
}
