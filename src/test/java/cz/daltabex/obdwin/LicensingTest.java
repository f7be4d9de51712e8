package cz.daltabex.obdwin;

import cz.daltabex.obdmonitor.core.License;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** The licence dialog's jobs through Licensing, with the settings folder in a temporary home. */
class LicensingTest {

    @TempDir static Path home;
    static String oldHome;

    @BeforeAll
    static void redirectHome() {
        assumeTrue(System.getenv("APPDATA") == null, "APPDATA would point at real settings");
        oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
    }

    @AfterAll
    static void restoreHome() {
        if (oldHome != null) System.setProperty("user.home", oldHome);
    }

    @Test
    void keySignedByAnotherKeyIsRefusedAndNotStored() throws Exception {
        Licensing licensing = new Licensing();
        String key = License.issue(License.newKeyPair().getPrivate(), "T1", "Test", License.WINDOWS,
                LocalDate.now(), null, licensing.machineId());
        assertTrue(licensing.activate(key).startsWith("Licence není platná (podpis nesouhlasí)."));
        assertFalse(licensing.licensed());
        assertNull(licensing.problem());
    }

    @Test
    void emptyTextAndShortCodeGiveTheirReasons() {
        Licensing licensing = new Licensing();
        assertEquals("Licence je prázdná.", licensing.activate("  \n"));
        assertTrue(licensing.activate("abcde-fghjk-lmnpq-rstuv-wxyz2").startsWith("Krátké kódy"));
    }

    @Test
    void storedBrokenLicenceShowsProblemAndCanBeRemoved() throws Exception {
        File stored = new File(Settings.appDataDir(), "licence.lic");
        Files.writeString(stored.toPath(), "KPOBD-abc");
        Licensing licensing = new Licensing();
        assertFalse(licensing.licensed());
        assertEquals("Licenční klíč je neúplný – zkopíruj ho celý.", licensing.problem());
        assertTrue(licensing.statusText().contains(licensing.problem()));
        licensing.remove();
        assertFalse(stored.exists());
        assertNull(licensing.problem());
        assertFalse(licensing.licensed());
    }

    @Test
    void machineIdKeepsFormAndIsStable() {
        String id = new Licensing().machineId();
        assertTrue(id.matches("[0-9A-F]{4}(-[0-9A-F]{4}){3}"), id);
        assertEquals(id, new Licensing().machineId());
    }
}
