/*
 * Runs the main window in the demo and checks the Grafy tab: the chart receives points for the
 * stored default slots, and changing a slot saves the setting and gives the engine the new
 * watched metrics.
 */
package cz.daltabex.obdwin;

import cz.daltabex.obdmonitor.core.Metric;
import cz.daltabex.obdmonitor.core.Telemetry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import javax.swing.JComboBox;

import static org.junit.jupiter.api.Assertions.*;

class GraphsTabTest {

    @Test
    void demoChartsChosenMetricsAndWatchesChangedSlot(@TempDir Path home) throws Exception {
        MainWindow w = Gui.open(home);
        try {
            Gui.onEdt(() -> { w.show(2); return null; });
            // The window's 500 ms timer rebuilds the tab once the demo runs, then refreshes it.
            Gui.waitFor("points charted", () -> {
                List<List<Telemetry.Point>> data = Gui.field(series(w).chart, "data");
                return w.engine.snapshot().state == Telemetry.State.DEMO
                        && data.size() == 2 && data.get(0).size() >= 2 && data.get(1).size() >= 2;
            });
            Widgets.SeriesPanel series = Gui.onEdt(() -> series(w));
            assertEquals(Arrays.asList(Metric.RPM, Metric.SPEED), Gui.field(series.chart, "metrics"));

            // Demo offers every metric, so the combo index is the metric's ordinal plus "(nic)".
            Gui.onEdt(() -> { Gui.find(series, JComboBox.class).get(1)
                    .setSelectedIndex(Metric.COOLANT.ordinal() + 1); return null; });
            assertEquals("rpm," + Metric.COOLANT.key + ",,", new Settings().get("graphSlots", null));
            assertEquals(EnumSet.of(Metric.RPM, Metric.COOLANT), Gui.field(w.engine, "watched"));
        } finally {
            Gui.close(w);
        }
    }

    @Test
    void slotsWithEmptyFirstKeepTheirPlaces() {
        Metric[] slots = {null, Metric.RPM, null, Metric.SPEED};
        assertArrayEquals(slots, Widgets.SeriesPanel.decode(Widgets.SeriesPanel.encode(slots)));
    }

    private static Widgets.SeriesPanel series(MainWindow w) {
        return Gui.find(w.getContentPane(), Widgets.SeriesPanel.class).get(0);
    }
}
