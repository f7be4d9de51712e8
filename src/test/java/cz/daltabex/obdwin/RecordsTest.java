/*
 * Runs the main window in the demo with a temporary home folder: a recording with a marker made
 * by the header buttons is read back, the Záznamy tab lists, plays, saves, reloads, takes a drop
 * and deletes the demos, and the playback window moves its cursor, plays, compares and exports GPX.
 */
package cz.daltabex.obdwin;

import cz.daltabex.obdmonitor.core.CsvReader;
import cz.daltabex.obdmonitor.core.CsvRecorder;
import cz.daltabex.obdmonitor.core.Gps;
import cz.daltabex.obdmonitor.core.Metric;
import cz.daltabex.obdmonitor.core.Telemetry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.UIManager;

import static org.junit.jupiter.api.Assertions.*;

class RecordsTest {

    @Test
    void recordingWithMarkerIsReadBack(@TempDir Path home) throws Exception {
        MainWindow w = Gui.open(home);
        try {
            // Both the demo state and an enabled record button are awaited in one check, so the
            // click below does not hit a disabled button.
            Gui.waitFor("record button", () -> w.engine.snapshot().state == Telemetry.State.DEMO
                    && Gui.button(w, "Zahájit záznam").isEnabled());
            Gui.click(w, "Zahájit záznam");
            Gui.waitFor("rows", () -> w.engine.recordedRows() >= 2);
            // Rows are counted right after the marker click. Waiting for two more rows makes sure
            // a row written after the marker is in the file before recording stops.
            Gui.click(w, "Značka");
            long marked = w.engine.recordedRows();
            Gui.waitFor("row after marker", () -> w.engine.recordedRows() > marked + 1);
            File file = w.engine.recordingFile();
            Gui.click(w, "Ukončit záznam");
            assertFalse(w.engine.recording());
            CsvReader.Recording rec = CsvReader.read(file);
            // The recording must land in the settings' records folder and carry the DEMO_CarsLog_
            // prefix. The reader must also flag it as a demo.
            assertEquals(w.settings.recordsDir(), file.getParentFile());
            assertTrue(file.getName().startsWith("DEMO_CarsLog_") && rec.demo);
            assertFalse(rec.markers.isEmpty());
            assertTrue(rec.metrics().containsAll(Arrays.asList(Metric.RPM, Metric.SPEED)));
            // The second element of both consumption and tripKm must hold numbers, not NaN.
            assertFalse(Double.isNaN(rec.consumption[1]) || Double.isNaN(rec.tripKm[1]));
        } finally {
            Gui.close(w);
        }
    }

    @Test
    void recordsTabPlaysSavesDropsAndDeletesDemos(@TempDir Path home) throws Exception {
        MainWindow w = Gui.open(home);
        try {
            File dir = w.settings.recordsDir();
            File demo = write(new File(dir, "DEMO_a.csv"), 4, 1, false);
            File car = write(new File(dir, "car.csv"), 4, 1, false);
            Gui.onEdt(() -> { w.show(MainWindow.TAB_RECORDS); return null; });
            JTable table = Gui.onEdt(() -> Gui.find(w.getContentPane(), JTable.class).stream()
                    .filter(JTable::isShowing).findFirst().get());
            // This third file is written after the tab was built. The ↻ reload must pick it up,
            // giving three rows.
            write(new File(dir, "DEMO_b.csv"), 4, 1, false);
            Gui.click(w, "↻");
            assertEquals(3, table.getRowCount());
            // The row is found by the file name in column 1, so the test does not depend on the
            // table's sort order.
            Gui.onEdt(() -> { int r = 0;
                while (!table.getValueAt(r, 1).equals("DEMO_a.csv")) r++;
                table.setRowSelectionInterval(r, r); return null; });
            Gui.click(w, "Přehrát");
            Gui.waitFor("playback", () -> playbacks() == 1);
            File copy = home.resolve("copy.csv").toFile();
            // Uložit jako opens a modal chooser, so it is pressed without waiting. The Uloženo
            // message is then closed so the action returns, and the copy must match the demo byte
            // for byte.
            Gui.press(w, "Uložit jako");
            Gui.choose(copy);
            Gui.dismiss("Uloženo");
            assertArrayEquals(Files.readAllBytes(demo.toPath()), Files.readAllBytes(copy.toPath()));

            // A dropped car recording needs the licence; a demo one opens from the chooser or a drop.
            Gui.later(() -> drop(w, car));
            Gui.dismiss("Licence CarsLog Diagnostika");
            Gui.press(w, "Otevřít soubor");
            Gui.choose(demo);
            Gui.waitFor("second playback", () -> playbacks() == 2);
            // A demo drop opens directly without a modal dialog, so it can run and finish inside
            // onEdt, raising the count to three.
            Gui.onEdt(() -> drop(w, demo));
            assertEquals(3, playbacks());

            // After the Yes confirmation, every DEMO_ file in the records folder is deleted.
            // copy.csv lives in home, so car.csv is the only file left.
            Gui.press(w, "Smazat dema");
            Gui.click(Gui.dialog("Smazat záznamy"), UIManager.getString("OptionPane.yesButtonText"));
            Gui.dismiss("Smazáno");
            assertEquals(Collections.singletonList(car), Arrays.asList(dir.listFiles()));
        } finally {
            closePlaybacks();
            Gui.close(w);
        }
    }

    @Test
    void playbackMovesPlaysComparesAndExportsGpx(@TempDir Path home) throws Exception {
        MainWindow w = Gui.open(home);
        try {
            File dir = w.settings.recordsDir();
            // a has 200 rows with GPS and its marker on row 190. b has 10 rows, with the marker on
            // row 0.
            File a = write(new File(dir, "DEMO_gps.csv"), 200, 190, true);
            File b = write(new File(dir, "DEMO_b.csv"), 10, 0, false);
            Gui.onEdt(() -> { w.openRecording(a); return null; });
            Gui.waitFor("loaded", () -> playbacks() == 1 && !Gui.find(playback(), JSlider.class).isEmpty());
            PlaybackWindow p = playback();
            JSlider slider = Gui.find(p, JSlider.class).get(0);
            Widgets.Chart chart = Gui.find(p, Widgets.Chart.class).get(0);
            // The marker row 190 times 500 ms gives 95 000 ms, the slider's starting value.
            assertEquals(95_000, slider.getValue());                   // starts at marker 1
            assertFalse(Gui.find(p, PlaybackWindow.TrackPanel.class).isEmpty());
            Gui.click(p, "20 s");
            assertEquals(20_000, (long) Gui.field(chart, "to") - (long) Gui.field(chart, "from"));
            // Changing the third slot is stored at once. The saved text keeps rpm and speed in the
            // first two slots, rpm in the third and an empty fourth.
            Gui.onEdt(() -> { Gui.find(p, JComboBox.class).get(2).setSelectedIndex(1); return null; });
            assertEquals("rpm,speed,rpm,", w.settings.get("playbackSlots", null));
            Gui.onEdt(() -> { slider.setValue(0); return null; });
            // The slider was moved to 0, so ⚑1 must bring it back to the marker at 95 000.
            Gui.click(p, "⚑1");
            assertEquals(95_000, slider.getValue());
            Gui.click(p, "Rychlost");
            Gui.click(p, "Rychlost");
            Gui.click(p, "Přehrát");
            // The last row is 199 × 500 = 99 500 ms. Playback is over when the slider sits there
            // and a showing Přehrát button exists again.
            Gui.waitFor("end of playback", () -> slider.getValue() == 99_500 && Gui.button(p, "Přehrát") != null);

            Gui.press(p, "Porovnat");
            Gui.choose(b);
            JDialog compared = Gui.dialog("Porovnání záznamů");
            // Comparing with the 10-row b must give a first table of two rows.
            assertEquals(2, Gui.find(compared, JTable.class).get(0).getRowCount());
            compared.dispose();
            File gpx = home.resolve("t.gpx").toFile();
            Gui.press(p, "GPX");
            Gui.choose(gpx);
            JDialog saved = Gui.dialog("GPX");
            // The file is complete while the message says it is saved.
            String track = new String(Files.readAllBytes(gpx.toPath()), StandardCharsets.UTF_8);
            saved.dispose();
            // split with -1 keeps trailing pieces, so pieces minus one counts every "<trkpt ".
            // Each of the 200 GPS rows must yield one.
            assertEquals(200, track.split("<trkpt ", -1).length - 1);
        } finally {
            closePlaybacks();
            Gui.close(w);
        }
    }

    /** A recording of RPM and speed every 500 ms, written by the recorder's own line format. */
    private static File write(File file, int rows, int markerRow, boolean gps) throws Exception {
        try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            out.write(CsvRecorder.header());
            for (int i = 0; i < rows; i++) {
                // The array is indexed by metric ordinal. NaN leaves every metric except RPM and
                // speed without a value.
                double[] v = new double[Metric.values().length];
                Arrays.fill(v, Double.NaN);
                // RPM rises by 1 per row from 1000, while speed cycles through 50 to 56.
                v[Metric.RPM.ordinal()] = 1000 + i;
                v[Metric.SPEED.ordinal()] = 50 + i % 7;
                // Time steps are 500 ms from a fixed epoch. The same i * 500 is passed as the
                // elapsed time, and only markerRow gets marker flag 1.
                long epoch = 1_700_000_000_000L + i * 500L;
                out.write(CsvRecorder.line(new CsvRecorder.Sample(true, epoch, i * 500L, v, 5, "DEMO", i, i, 7,
                        gps ? new Gps(50 + i * 1e-4, 14, 200, 50, 5, epoch) : null), i * 500L, i == markerRow ? 1 : 0));
            }
        }
        return file;
    }

    /** Drops the file on the main window as a file manager would. */
    private static boolean drop(MainWindow w, File f) {
        // importData is called directly with a Transferable that offers only the file-list
        // flavour, holding the single file. The result is whether the window accepted it.
        return w.getTransferHandler().importData(new TransferHandler.TransferSupport(w, new Transferable() {
            @Override public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[]{DataFlavor.javaFileListFlavor}; }
            @Override public boolean isDataFlavorSupported(DataFlavor d) { return DataFlavor.javaFileListFlavor.equals(d); }
            @Override public Object getTransferData(DataFlavor d) { return Collections.singletonList(f); }
        }));
    }

    private static PlaybackWindow playback() {
        // Returns the first showing PlaybackWindow, or null when none is open.
        for (Window x : Window.getWindows()) if (x instanceof PlaybackWindow && x.isShowing()) return (PlaybackWindow) x;
        return null;
    }

    private static long playbacks() {
        // Counts only showing PlaybackWindow instances, so disposed ones are not counted.
        return Arrays.stream(Window.getWindows()).filter(x -> x instanceof PlaybackWindow && x.isShowing()).count();
    }

    private static void closePlaybacks() throws Exception {
        // Every PlaybackWindow is disposed, showing or not, so none carries over into another
        // test's window list.
        Gui.onEdt(() -> { for (Window x : Window.getWindows()) if (x instanceof PlaybackWindow) x.dispose(); return null; });
    }
}
