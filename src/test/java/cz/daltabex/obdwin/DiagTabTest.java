/*
 * The Závady tab in the demo, as a user runs it: read diagnostics, Mode 06, save the HTML report
 * through the file chooser, the adapter log, and the vehicle scan whose dictionary is then put to
 * use. The Diagnostics decoders the report rests on are checked on their own below.
 */
package cz.daltabex.obdwin;

import cz.daltabex.obdmonitor.core.Diagnostics;
import cz.daltabex.obdmonitor.core.Telemetry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DiagTabTest {

    @Test
    void demoDiagnosticsMode06ReportLogAndScan(@TempDir Path home) throws Exception {
        MainWindow w = Gui.open(home);
        try {
            Gui.waitFor("demo", () -> w.engine.snapshot().state == Telemetry.State.DEMO);
            Gui.onEdt(() -> { w.show(3); return null; });
            Gui.click(w, "Načíst diagnostiku");
            Gui.waitFor("DTC with description", () -> Gui.text(w).contains("P0420")
                    && Gui.text(w).contains("Účinnost katalyzátoru pod prahem (banka 1)")
                    && Gui.text(w).contains("DEMO0CARLOG000001") && Gui.text(w).contains("Převodovka · 7E9"));
            Gui.click(w, "Interní testy (Mode 06)");
            Gui.waitFor("Mode 06", () -> Gui.text(w).contains("✗ MIMO LIMIT"));

            Gui.press(w, "Uložit report…");
            File saved = home.resolve("report.html").toFile();
            Gui.choose(saved);
            Gui.dismiss("Report");
            String html = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
            assertTrue(html.contains("P0420") && html.contains("MIMO LIMIT"), html);

            Gui.press(w, "Komunikace s adaptérem");
            Gui.dismiss("Poslední komunikace ELM327");

            Gui.click(w, "Průzkum vozu");
            Gui.waitFor("scan card", () -> Gui.text(w).contains("PRŮZKUM VOZU – CO AUTO POSKYTUJE"));
            assertTrue(w.engine.scanResult().dictionary.isFile());
            Gui.press(w, "Použít jako slovník vozu");
            Gui.dismiss("Slovník vozu načten");
            assertTrue(w.dictionaryFile().isFile());
        } finally {
            Gui.close(w);
        }
    }

    @Test
    void readinessBitsAndSignedMode06Scaling() {
        // Spark engine, MIL on with 3 codes; misfire and components supported, misfire incomplete;
        // catalyst and EVAP supported, EVAP incomplete.
        Diagnostics.Readiness r = Diagnostics.readiness(new byte[]{(byte) 0x83, 0x15, 0x05, 0x04});
        assertTrue(r.mil);
        assertEquals(3, r.dtcCount);
        assertFalse(r.compression);
        assertEquals("Vynechávání zapalování Komponenty Katalyzátor Odvětrání nádrže (EVAP)",
                String.join(" ", r.monitors.stream().map(m -> m.name).toArray(String[]::new)));
        assertEquals(2, r.incomplete());
        assertFalse(r.monitors.get(0).complete);
        // Bit 3 picks the diesel labels: bit 1 of the third byte is NOx / SCR.
        assertEquals("NOx / SCR", Diagnostics.readiness(new byte[]{0, 0x08, 0x02, 0}).monitors.get(0).name);

        // MID 01 TID 81, signed mV (0x8A): −200 raw is −24.4 mV, inside −61..61; unknown unit 0x7F stays raw.
        List<Diagnostics.TestResult> t = Diagnostics.mode06(new byte[]{0x46,
                0x01, (byte) 0x81, (byte) 0x8A, (byte) 0xFF, 0x38, (byte) 0xFE, 0x0C, 0x01, (byte) 0xF4,
                0x21, (byte) 0x80, 0x7F, 0x00, 0x46, 0x00, 0x50, (byte) 0xFF, (byte) 0xFF});
        assertEquals(-24.4, t.get(0).value, 1e-9);
        assertEquals(-61.0, t.get(0).min, 1e-9);
        assertTrue(t.get(0).pass);
        assertEquals("Lambda sonda B1S1", t.get(0).midName());
        assertEquals("(jednotka 7F)", t.get(1).unit);
        assertFalse(t.get(1).pass);
        assertThrows(IllegalArgumentException.class, () -> Diagnostics.mode06(new byte[]{0x46, 1, 2}));
    }
}
