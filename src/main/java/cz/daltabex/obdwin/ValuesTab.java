/*
 * Shows live car data: fuel, trip and connection cards, then a grid of tiles for each group of
 * supported standard metrics, then a card of extended values from the vehicle dictionary.
 * rebuild() recreates the structure from the engine's current snapshot. refresh() then updates the
 * tiles and cards for each new snapshot. The extended grid is rebuilt only when the number of
 * values changes; otherwise existing labels are updated in place by entry key. watched() is empty,
 * so this tab asks for no particular metrics.
 */
package cz.daltabex.obdwin;

import cz.daltabex.obdmonitor.core.Metric;
import cz.daltabex.obdmonitor.core.ObdEngine;
import cz.daltabex.obdmonitor.core.Telemetry;

import java.awt.Component;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/** Záložka s údaji z auta: standardní OBD-II hodnoty po skupinách a rozšířené údaje ze slovníku. */
final class ValuesTab implements MainWindow.Tab {

    private final MainWindow window;
    private final JPanel root = Theme.column();
    private final JScrollPane view;
    /**
     * Filled by rebuild and updated by refresh; cleared on each rebuild so old tiles are no longer
     * updated.
     */
    private final List<Widgets.Tile> tiles = new ArrayList<>();
    private MainWindow.FuelCard fuel;
    private MainWindow.TripCard trip;
    private MainWindow.ConnectionCard connection;
    /**
     * Assigned only when rebuild reaches the active-snapshot path; refresh returns early while it
     * is null.
     */
    private JPanel ext;

    ValuesTab(MainWindow window) {
        this.window = window;
        root.setBorder(new EmptyBorder(8, 16, 24, 16));
        // The scroll pane wraps root once; rebuild only replaces root's children, so the view
        // returned stays the same.
        view = Theme.scroll(root);
    }

    @Override public JComponent view() {
        return view;
    }

    @Override public List<Metric> watched() {
        return Collections.emptyList();
    }

    /** Staví obsah znovu; dlaždice jen pro metriky, které auto podporuje. */
    @Override public void rebuild() {
        root.removeAll();
        tiles.clear();
        root.add(Theme.left(Theme.title("Údaje z auta", 22f)));
        root.add(Theme.left(Theme.label("Standardní OBD-II hodnoty podle skupin, s minimem, "
                        + "průměrem a maximem od začátku jízdy.",
                12f, Theme.MUTED)));
        root.add(Theme.gap(12));
        // Inner-class instances bound to window; each rebuild creates fresh cards and drops the
        // old ones.
        fuel = window.new FuelCard();
        root.add(fuel);
        root.add(Theme.gap(16));
        trip = window.new TripCard();
        root.add(trip);
        root.add(Theme.gap(16));
        connection = window.new ConnectionCard();
        root.add(connection);
        root.add(Theme.gap(20));

        Telemetry.Snapshot snapshot = window.engine.snapshot();
        // With no active session only a hint is shown, and the method returns before adding the
        // metric groups and the extended card.
        if (!snapshot.active()) {
            root.add(Theme.left(
                    Theme.label("Připoj auto nebo spusť demo. Zobrazí se jen údaje, které "
                                    + "tvoje auto skutečně poskytuje.",
                            14f, Theme.MUTED)));
            root.revalidate();
            root.repaint();
            return;
        }

        // Groups follow the enum order and metrics follow Metric order; unsupported metrics are
        // skipped, and a group with none gets no header.
        for (Metric.Group group : Metric.Group.values()) {
            List<Metric> metrics = new ArrayList<>();
            for (Metric metric : Metric.values()) {
                if (metric.group == group && snapshot.supported.contains(metric)) {
                    metrics.add(metric);
                }
            }
            if (metrics.isEmpty()) continue;
            root.add(Theme.left(
                    Theme.label(group.label.toUpperCase(Theme.CS), 12f, Theme.ACCENT)));
            root.add(Theme.gap(8));
            // Zero rows means as many as needed over 4 columns, e.g. 6 metrics give 2 rows.
            JPanel grid = new JPanel(new GridLayout(0, 4, 12, 12));
            grid.setOpaque(false);
            grid.setAlignmentX(Component.LEFT_ALIGNMENT);
            for (Metric metric : metrics) {
                Widgets.Tile tile = new Widgets.Tile(metric, true);
                tiles.add(tile);
                grid.add(tile);
            }
            root.add(grid);
            root.add(Theme.gap(16));
        }
        root.add(Theme.left(
                Theme.label("ROZŠÍŘENÉ ÚDAJE ZE SLOVNÍKU", 12f, Theme.ACCENT)));
        root.add(Theme.left(Theme.label("Údaje výrobce a identifikace jednotky podle slovníku"
                        + " vozu (Nastavení → Slovník vozu). Zobrazí se jen ty, na které auto"
                        + " odpoví.",
                11f, Theme.MUTED)));
        root.add(Theme.gap(6));
        ext = Theme.card();
        ext.setAlignmentX(Component.LEFT_ALIGNMENT);
        root.add(ext);
        root.add(Theme.gap(16));
        // -1 never equals a list size, so the next refresh always fills the new ext card, even
        // when the list is empty.
        shownExt = -1;
        root.revalidate();
        root.repaint();
    }

    private int shownExt = -1;
    private final Map<String, JLabel> extLabels = new HashMap<>();

    @Override public void refresh(Telemetry.Snapshot snapshot, long now) {
        for (Widgets.Tile tile : tiles) {
            tile.update(snapshot, now);
        }
        if (fuel != null) fuel.refresh(snapshot, now);
        if (trip != null) trip.refresh();
        if (connection != null) connection.refresh(snapshot);
        // Nothing below can run before rebuild has created ext.
        if (ext == null) return;
        List<ObdEngine.ExtValue> values = window.engine.extendedValues();
        // With an equal count the existing labels are kept and found by key in the loop below.
        if (values.size() != shownExt) {
            shownExt = values.size();
            ext.removeAll();
            extLabels.clear();
            // When empty, only the placeholder is added; the empty grid built next is not
            // attached.
            if (values.isEmpty()) {
                ext.add(Theme.left(Theme.label("Zatím žádné (zkouším položky slovníku…)",
                        12f, Theme.MUTED)));
            }
            // Two columns: the entry name, then its value label.
            JPanel grid = new JPanel(new GridLayout(0, 2, 16, 4));
            grid.setOpaque(false);
            grid.setAlignmentX(Component.LEFT_ALIGNMENT);
            for (ObdEngine.ExtValue value : values) {
                grid.add(Theme.label(value.entry.name, 13f, Theme.MUTED));
                // Starts blank; the update loop below fills it during this same call.
                JLabel text = Theme.label("", 13f, Theme.TEXT);
                grid.add(text);
                extLabels.put(value.entry.key(), text);
            }
            if (!values.isEmpty()) ext.add(grid);
            ext.revalidate();
            ext.repaint();
        }
        for (ObdEngine.ExtValue value : values) {
            JLabel text = extLabels.get(value.entry.key());
            if (text != null) {
                text.setText(value.text);
                // Values that are no longer fresh at now are dimmed to the muted colour.
                text.setForeground(value.fresh(now) ? Theme.TEXT : Theme.MUTED);
            }
        }
    }
}
