/*
 * Checks the reasons the licence activation gives for bad input, with user.home pointed at a
 * temporary folder for the whole class. The property is swapped once before any test and put back
 * after all of them.
 */
package cz.daltabex.obdwin;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** The licence dialog's jobs through Licensing, with the settings folder in a temporary home. */
class LicensingTest {

    @TempDir static Path home;
    static String oldHome;

    @BeforeAll
    static void redirectHome() {
        // When APPDATA is set, the tests are skipped rather than run, because redirecting
        // user.home would not keep settings away from the folder it names.
        assumeTrue(System.getenv("APPDATA") == null, "APPDATA would point at real settings");
        oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
    }

    @AfterAll
    static void restoreHome() {
        // A null old value is not written back, because System.setProperty rejects null.
        if (oldHome != null) System.setProperty("user.home", oldHome);
    }

    @Test
    void emptyTextAndShortCodeGiveTheirReasons() {
        Licensing licensing = new Licensing();
        assertEquals("Licence je prázdná.", licensing.activate("  \n"));
        // Five groups of five characters are still turned down, with a reason that starts with
        // "Krátké kódy".
        assertTrue(licensing.activate("abcde-fghjk-lmnpq-rstuv-wxyz2").startsWith("Krátké kódy"));
    }
}
