/*
 * Shows live charts of up to four metrics chosen in a Widgets.SeriesPanel, with its preset chips
 * and legend. The slot choice is kept under the "graphSlots" setting in the same comma-separated
 * form as "playbackSlots". rebuild() creates a new panel from the metrics the window offers; a
 * change of a slot saves the choice and tells the window, so the engine polls the new metrics
 * first without a rebuild. refresh() feeds the chart the last two minutes of the engine's history
 * with relative time labels. Without the GRAPHS feature only a lock card is shown.
 */
package cz.daltabex.obdwin;

import cz.daltabex.obdmonitor.core.Entitlement;
import cz.daltabex.obdmonitor.core.Metric;
import cz.daltabex.obdmonitor.core.Telemetry;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/** Grafy až čtyř veličin v reálném čase s předvolbami. */
final class GraphsTab implements MainWindow.Tab {
    /**
     * Fixed chart span in ms. The engine keeps at most Telemetry.HISTORY_POINTS points per metric,
     * so a fast-polled metric may not fill the whole span.
     */
    private static final long SPAN = 2 * 60_000L;

    private final MainWindow w;
    private final JPanel root = Theme.column();
    private final JScrollPane view;
    /**
     * Replaced on every rebuild; null while the feature is locked, so refresh does nothing and
     * watched is empty.
     */
    private Widgets.SeriesPanel series;

    GraphsTab(MainWindow w) {
        this.w = w;
        root.setBorder(new EmptyBorder(8, 16, 24, 16));
        view = Theme.scroll(root);
    }

    @Override public JComponent view() {
        return view;
    }

    /** Vybrané veličiny grafu se čtou přednostně. */
    @Override public List<Metric> watched() {
        return series == null ? Collections.emptyList() : series.selected();
    }

    @Override public void rebuild() {
        root.removeAll();
        series = null;
        root.add(Theme.left(Theme.title("Grafy", 22)));
        root.add(Theme.left(Theme.label("Až čtyři veličiny za poslední 2 minuty. Zobrazené údaje "
                + "se čtou přednostně.", 12, Theme.MUTED)));
        root.add(Theme.gap(12));

        if (!w.has(Entitlement.Feature.GRAPHS)) {
            // Same lock card as the locked sections of the Jízda tab.
            JPanel lock = DriveTab.lock(w, Entitlement.Feature.GRAPHS);
            lock.setAlignmentX(Component.LEFT_ALIGNMENT);
            root.add(lock);
        } else {
            // The callback reads the series field, which is assigned before the user can change a
            // slot. The chart itself redraws on the window's next refresh. Without a saved choice
            // the four slots are rpm, speed and two empty ones.
            series = new Widgets.SeriesPanel(w.offered(),
                    Widgets.SeriesPanel.decode(w.settings.get("graphSlots", "rpm,speed,,")), () -> {
                        w.settings.put("graphSlots", Widgets.SeriesPanel.encode(series.slots()));
                        w.watchedChanged();
                    });
            series.setAlignmentX(Component.LEFT_ALIGNMENT);
            root.add(series);
        }
        root.revalidate();
        root.repaint();
    }

    @Override public void refresh(Telemetry.Snapshot snapshot, long now) {
        if (series == null) return;
        boolean live = snapshot.state == Telemetry.State.LIVE;
        // Relative labels ("−2:00" … "teď") and no cursor; the origin is unused in relative mode.
        series.update(new Widgets.SeriesPanel.Source() {
            @Override public List<Telemetry.Point> points(Metric metric, long from, long to) {
                // history() returns a copy, so it is filtered here without the telemetry lock;
                // both ends of the span are inclusive.
                List<Telemetry.Point> points = new ArrayList<>();
                for (Telemetry.Point point : w.engine.history(metric))
                    if (point.time >= from && point.time <= to) points.add(point);
                return points;
            }
            @Override public double current(Metric metric) {
                return snapshot.fresh(metric, now);
            }
            @Override public String note(Metric metric) {
                // A connected car that does not report the metric gets the same text as the tiles.
                return live && !snapshot.supported.contains(metric) ? "Auto neposkytuje" : null;
            }
        }, now - SPAN, now, snapshot.markers, -1, true, 0);
    }
}
