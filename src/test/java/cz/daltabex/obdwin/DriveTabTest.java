/*
 * The Jízda tab in the demo, as a user runs it: save the black box and play the file, the
 * driving-style statistics, the emissions guide, CAN listening with the demo DBC, and the trip
 * history with its trends. The DBC decoding, the lambda guide's sampling and the trend rules
 * it rests on are checked below.
 */
package cz.daltabex.obdwin;

import cz.daltabex.obdmonitor.core.Dbc;
import cz.daltabex.obdmonitor.core.GuidedTests;
import cz.daltabex.obdmonitor.core.Metric;
import cz.daltabex.obdmonitor.core.Telemetry;
import cz.daltabex.obdmonitor.core.TripLog;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Frame;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JTable;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The first test drives the demo window on a fresh home directory; the other two call core classes
 * directly, without a window.
 */
class DriveTabTest {

    @Test
    void demoBlackBoxStyleGuideSignalsAndHistory(@TempDir Path home) throws Exception {
        MainWindow w = Gui.open(home);
        try {
            // The trips are written before the demo starts, so the history tab has three rows to
            // show and trend.
            for (int i = 0; i < 3; i++)   // 10 km each, idle trims 2, 6 and 10 %
                TripLog.append(w.tripsFile(), new TripLog.Trip("", i * 3_600_000L, i * 3_600_000L + 600_000,
                        10, 1, 7, 90, 95, 13.8, 80, 2 + i * 4, 1, 70, 0));
            Gui.waitFor("demo", () -> w.engine.snapshot().state == Telemetry.State.DEMO);
            Gui.onEdt(() -> { w.show(MainWindow.TAB_DRIVE); return null; });

            Gui.press(w, "Uložit posledních 5 minut");
            Gui.dismiss("Černá skříňka");
            // The play button appears only once the save has finished, so the test waits for it
            // before clicking.
            Gui.waitFor("play button", () -> !buttons(w, "▶  Přehrát černou skříňku").isEmpty());
            Gui.click(w, "Přehrát černou skříňku");
            // Playback opens in its own top-level Frame whose title carries the saved file name;
            // it is looked up on the EDT.
            Frame playback = Gui.onEdt(() -> Arrays.stream(Frame.getFrames())
                    .filter(f -> f.isShowing() && f.getTitle().matches("Přehrání záznamu · DEMO_CERNA_SKRINKA_.*_MANUAL\\.csv"))
                    .findFirst().orElse(null));
            assertNotNull(playback);
            Gui.onEdt(() -> { playback.dispose(); return null; });

            Gui.click(w, "Styl jízdy");
            Gui.waitFor("style stats", () -> Gui.text(w).contains("Doba jízdy:"));

            Gui.click(w, "Průvodci");
            Gui.onEdt(() -> { buttons(w, "Spustit").get(4).doClick(); return null; });   // emise / STK
            Gui.waitFor("emissions verdicts", () -> Gui.text(w).contains("✗ Svítí kontrolka motoru")
                    && Gui.text(w).contains("Jak dokončit: Lambda sondy"));
            Gui.click(w, "Ukončit");

            Gui.click(w, "Signály vozu");
            // Before listening starts, the dash shows only — under SIGNÁLY.
            Gui.waitFor("no-signal dash", () -> Gui.text(w).contains("SIGNÁLY\n—\n"));
            Gui.click(w, "Spustit poslech");
            Gui.waitFor("demo signals", () -> Gui.text(w).contains("UhelVolantu") && Gui.text(w).contains("PotkavaciSvetla"));
            Gui.click(w, "Zastavit poslech");
            // Stopping the listener must also end CAN monitoring in the engine.
            assertFalse(w.engine.canMonitoring());

            Gui.click(w, "Historie");
            JTable trips = Gui.onEdt(() -> Gui.find(w, JTable.class).get(0));
            assertEquals(3, trips.getRowCount());
            assertTrue(Gui.text(w).contains("2,0 → 10,0 % · Roste o 400,0 % na 1000 km"), Gui.text(w));
        } finally {
            Gui.close(w);
        }
    }

    @Test
    void dbcDecodesIntelMotorolaSignMultiplexAndValueTables() {
        // Rpm is Motorola (@0) from bit 7, scaled by 0.25, and Temp is Intel and signed. Page is
        // the multiplexer, with Gear shown when it is 1 and Oil when it is 2. Bad has an
        // unreadable start bit. 2566844913 has bit 31 set, marking the 29-bit ID 0x18FEF1F1.
        Dbc dbc = Dbc.parse("t.dbc", String.join("\n",
                "BO_ 192 Engine: 8 ECM",
                " SG_ Rpm : 7|16@0+ (0.25,0) [0|16000] \"rpm\" X",
                " SG_ Temp : 16|8@1- (1,0) [-128|127] \"C\" X",
                " SG_ Page M : 24|4@1+ (1,0) [0|15] \"\" X",
                " SG_ Gear m1 : 32|8@1+ (1,0) [0|8] \"\" X",
                " SG_ Oil m2 : 32|8@1+ (1,-40) [0|8] \"C\" X",
                " SG_ Bad : x|8@1+ (1,0) [0|0] \"\" X",
                "BO_ 2566844913 Ext: 8 ECM",
                " SG_ Volt : 0|16@1+ (0.001,0) [0|65] \"V\" X",
                "VAL_ 192 Gear 0 \"N\" 1 \"1.\" ;"));
        assertEquals(2, dbc.messages().size());
        assertEquals(Arrays.asList("Řádek 7: signál nelze přečíst"), dbc.warnings);
        List<Dbc.Decoded> d = dbc.decode(192, new byte[]{0x0C, (byte) 0x80, (byte) 0xF6, 0x01, 0x01});
        // 0x0C80 = 3200 × 0.25 gives 800 rpm, and 0xF6 signed gives −10. Page 1 selects Gear,
        // whose raw 1 is shown through its value table as 1., while Oil is left out.
        assertEquals(Arrays.asList("Rpm=800,00 rpm", "Temp=-10 C", "Page=1", "Gear=1."),
                Arrays.asList(d.stream().map(x -> x.signal.name + "=" + x.text).toArray()));
        // Page 2 swaps in Oil: raw 40 with offset −40 gives 0.
        Dbc.Decoded oil = dbc.decode(192, new byte[]{0, 0, 0, 2, 40}).get(3);
        assertEquals("Oil=0 C", oil.signal.name + "=" + oil.text);
        // Intel 0x30D4 = 12500 × 0.001 gives 12.5 V. The frame is found by the 29-bit ID without
        // the extended flag.
        assertEquals(12.5, dbc.decode(0x18FEF1F1L, new byte[]{(byte) 0xD4, 0x30}).get(0).value, 1e-9);
        assertTrue(dbc.decode(192, new byte[]{0x0C}).isEmpty());   // no signal fits one byte
    }

    /** A narrowband sonda switching 0.1/0.8 V each second is judged OK despite one stale reading. */
    @Test
    void lambdaGuideSkipsAStaleUpstreamReading() {
        GuidedTests.Test lambda = GuidedTests.create(GuidedTests.Kind.LAMBDA);
        Telemetry telemetry = new Telemetry();
        // Samples every 500 ms for up to 40 s, stopping early once the guide is done.
        for (long now = 0; !lambda.done() && now < 40_000; now += 500) {
            telemetry.put(Metric.RPM, 2500, now);
            telemetry.put(Metric.COOLANT, 90, now);
            // The sensor reads 0.1 V on whole seconds and 0.8 V in between. At 10 s it reads NaN,
            // which is the stale reading.
            telemetry.put(Metric.O2, now == 10_000 ? Double.NaN : now % 1000 == 0 ? 0.1 : 0.8, now);
            lambda.update(telemetry.snapshot(), now, null);
        }
        assertTrue(lambda.results().stream().anyMatch(v -> v.level == GuidedTests.Level.OK
                && v.title.equals("Sonda kmitá")), lambda.results().get(1).title);
    }

    /**
     * Only showing buttons whose text equals the label exactly are returned, so a label with a
     * prefix such as ▶ must be given in full.
     */
    private static List<AbstractButton> buttons(MainWindow w, String label) {
        return Arrays.asList(Gui.find(w, AbstractButton.class).stream()
                .filter(b -> b.isShowing() && label.equals(b.getText())).toArray(AbstractButton[]::new));
    }
}
