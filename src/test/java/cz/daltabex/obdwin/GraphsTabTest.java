/*
 * Runs the main window in the demo with a temporary home folder and checks the Grafy tab: the
 * chart receives points for the stored default slots, and changing a slot saves the setting and
 * gives the engine the new watched metrics.
 */
package cz.daltabex.obdwin;

import cz.daltabex.obdmonitor.core.Metric;
import cz.daltabex.obdmonitor.core.Telemetry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class GraphsTabTest {

    @Test
    void demoChartsChosenMetricsAndWatchesChangedSlot(@TempDir Path home) throws Exception {
        // Settings sit in APPDATA when it is set; the test only redirects the home folder.
        assumeTrue(System.getenv("APPDATA") == null);
        String oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        System.setProperty("kpobd.documents", home.resolve("docs").toString());
        AtomicReference<MainWindow> window = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                window.set(new MainWindow());
                window.get().show(2);
            });
            MainWindow w = window.get();
            // The window's 500 ms timer rebuilds the tab once the demo runs, then refreshes it.
            AtomicReference<Widgets.SeriesPanel> series = new AtomicReference<>();
            List<List<Telemetry.Point>> data = null;
            for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
                SwingUtilities.invokeAndWait(() -> series.set(find(w.getContentPane(), Widgets.SeriesPanel.class).get(0)));
                data = field(series.get().chart, "data");
                if (w.engine.snapshot().state == Telemetry.State.DEMO && data.size() == 2 && data.get(1).size() >= 2) break;
            }
            assertEquals(Arrays.asList(Metric.RPM, Metric.SPEED), field(series.get().chart, "metrics"));
            assertTrue(data.get(0).size() >= 2 && data.get(1).size() >= 2, "no points charted");

            // Demo offers every metric, so the combo index is the metric's ordinal plus "(nic)".
            SwingUtilities.invokeAndWait(() -> find(series.get(), JComboBox.class).get(1)
                    .setSelectedIndex(Metric.COOLANT.ordinal() + 1));
            assertEquals("rpm," + Metric.COOLANT.key + ",,", new Settings().get("graphSlots", null));
            assertEquals(EnumSet.of(Metric.RPM, Metric.COOLANT), field(w.engine, "watched"));
        } finally {
            SwingUtilities.invokeAndWait(() -> {
                if (window.get() != null) { window.get().engine.disconnect(); window.get().dispose(); }
            });
            System.setProperty("user.home", oldHome);
            System.clearProperty("kpobd.documents");
        }
    }

    @Test
    void slotsWithEmptyFirstKeepTheirPlaces() {
        Metric[] slots = {null, Metric.RPM, null, Metric.SPEED};
        assertArrayEquals(slots, Widgets.SeriesPanel.decode(Widgets.SeriesPanel.encode(slots)));
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /** Components of the type in tree order. */
    private static <T> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            if (c instanceof Container) found.addAll(find((Container) c, type));
        }
        return found;
    }
}
