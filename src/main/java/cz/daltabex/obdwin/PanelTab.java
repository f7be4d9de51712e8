/*
 * Shows a user-arranged dashboard whose layout is a comma-separated list of metric-key and
 * widget-type pairs kept under the "panel" setting. load parses that string and save writes it
 * back. rebuild lays the entries out two per row, and slotView records one Slot per entry, in list
 * order. refresh then pushes each telemetry snapshot into those slots. In edit mode every change
 * reloads the list, changes it, saves it and asks the window to rebuild, so the setting, not the
 * widgets, is the source of truth.
 */
package cz.daltabex.obdwin;

import cz.daltabex.obdmonitor.core.Metric;
import cz.daltabex.obdmonitor.core.Telemetry;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Vlastní přístrojová deska: libovolné sady widgetů, uložené v nastavení. */
final class PanelTab implements MainWindow.Tab {
    /**
     * Each entry is key:type, where G makes a gauge card, S makes a sparkline card, and any other
     * letter falls through to a plain tile.
     */
    static final String DEFAULT = "rpm:G,speed:G,coolant:G,boostActA:G,voltage:N,load:N,"
            + "fuelRate:N,maf:S,intakeTemp:N,oilTemp:N,throttle:S,shortTrim:N";

    private final MainWindow w;
    private final JPanel root = Theme.column();
    private final JScrollPane view;
    /**
     * Edit mode changes the header text and buttons and attaches click menus to cards, so toggling
     * it only takes effect after a rebuild.
     */
    private boolean edit;

    private static final class Item { Metric metric; char type; Item(Metric metric, char type) { this.metric = metric; this.type = type; } }
    /**
     * Only the widget fields matching item.type are set; the others stay null, and refresh tests
     * them to decide what to update.
     */
    private static final class Slot {
        Item item; Widgets.Tile tile; Widgets.Gauge gauge; Widgets.Spark spark; JLabel sparkValue;
    }
    /**
     * Receives the metric confirmed in the pick dialog; it is never called on cancel or when
     * nothing is selected.
     */
    interface Choice { void chosen(Metric metric); }

    /**
     * Cleared and refilled on every rebuild, in the same order as load returns entries.
     */
    private final List<Slot> slots = new ArrayList<>();
    private MainWindow.FuelCard fuel;
    private MainWindow.TripCard trip;

    PanelTab(MainWindow w) {
        this.w = w;
        root.setBorder(new EmptyBorder(8, 16, 24, 16));
        view = Theme.scroll(root);
    }

    @Override public JComponent view() { return view; }

    /**
     * Duplicates are kept, so a metric shown twice appears twice.
     */
    @Override public List<Metric> watched() {
        List<Metric> list = new ArrayList<>();
        for (Slot slot : slots) list.add(slot.item.metric);
        return list;
    }

    /**
     * Malformed pieces and unknown keys are skipped, so positions count only valid entries:
     * "rpm:G,bad,speed:Sx" yields rpm as G at 0 and speed as S at 1, since only the first type
     * letter is kept.
     */
    private List<Item> load() {
        List<Item> list = new ArrayList<>();
        String spec = w.settings.get("panel", DEFAULT);
        for (String piece : spec.split(",")) {
            String[] parts = piece.split(":");
            if (parts.length != 2 || parts[1].isEmpty()) continue;
            Metric metric = Metric.byKeyOrNull(parts[0]);
            if (metric != null) list.add(new Item(metric, parts[1].charAt(0)));
        }
        return list;
    }

    /**
     * Rewriting from parsed items drops any entries load skipped, which normalizes the stored
     * string to what is displayed.
     */
    private void save(List<Item> list) {
        StringBuilder sb = new StringBuilder();
        for (Item item : list) {
            if (sb.length() > 0) sb.append(',');
            sb.append(item.metric.key).append(':').append(item.type);
        }
        w.settings.put("panel", sb.toString());
    }

    @Override public void rebuild() {
        root.removeAll();
        slots.clear();

        JPanel head = new JPanel(new BorderLayout());
        head.setOpaque(false);
        head.setAlignmentX(Component.LEFT_ALIGNMENT);
        head.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
        JPanel text = Theme.column();
        text.add(Theme.left(Theme.title("Panel", 22)));
        text.add(Theme.left(Theme.label(edit ? "Klikni na dlaždici pro změnu údaje, typu nebo pořadí."
                : "Vlastní přístrojová deska. Zobrazené údaje se čtou přednostně.", 12, Theme.MUTED)));
        head.add(text, BorderLayout.WEST);

        JPanel right = Theme.row(8);
        if (edit) {
            JButton add = Theme.button("+ Přidat dlaždici", true);
            // The new metric is appended as a plain tile to a freshly loaded list, so earlier
            // edits saved in the meantime are not lost.
            add.addActionListener(e -> pick("Přidat dlaždici", metric -> {
                List<Item> list = load();
                list.add(new Item(metric, 'N'));
                save(list);
                w.rebuildCurrent();
            }));
            right.add(add);
            JButton reset = Theme.button("Výchozí rozložení", false);
            // Stores null under the panel key; what is shown next comes from load's reading of the
            // setting.
            reset.addActionListener(e -> { w.settings.put("panel", null); w.rebuildCurrent(); });
            right.add(reset);
        }
        JButton toggle = Theme.button(edit ? "Hotovo" : "Upravit panel", edit);
        toggle.addActionListener(e -> { edit = !edit; w.rebuildCurrent(); });
        right.add(toggle);
        head.add(right, BorderLayout.EAST);
        root.add(head);
        root.add(Theme.gap(12));

        List<Item> list = load();
        // Five entries give rows (0,1), (2,3) and (4, filler); the empty filler panel keeps the
        // last tile at half width instead of stretching across the row.
        int columns = 2;
        for (int i = 0; i < list.size(); i += columns) {
            JPanel row = new JPanel(new GridLayout(1, columns, 16, 0));
            row.setOpaque(false);
            row.setAlignmentX(Component.LEFT_ALIGNMENT);
            for (int j = i; j < i + columns; j++) {
                // Passes the list position j, which menu later uses to find the same entry in a
                // reloaded list.
                if (j < list.size()) row.add(slotView(list.get(j), j));
                else {
                    JPanel empty = new JPanel();
                    empty.setOpaque(false);
                    row.add(empty);
                }
            }
            root.add(row);
            root.add(Theme.gap(12));
        }

        root.add(Theme.gap(2));
        // Fuel and trip cards are created anew on each rebuild, replacing the ones refresh updated
        // before.
        fuel = w.new FuelCard();
        trip = w.new TripCard();
        root.add(fuel);
        root.add(Theme.gap(12));
        root.add(trip);

        root.revalidate();
        root.repaint();
    }

    /**
     * The index must match the position in load's list for the popup menu's edits to hit the right
     * entry.
     */
    private JComponent slotView(Item item, final int index) {
        Slot slot = new Slot();
        slot.item = item;
        JComponent main;
        if (item.type == 'G') {
            Theme.RoundPanel card = new Theme.RoundPanel(Theme.CARD, 16);
            card.setBorder(new EmptyBorder(10, 12, 8, 12));
            // Wrapping the label in html lets long metric names wrap inside the card instead of
            // being cut off.
            card.add(Theme.left(Theme.label("<html>" + item.metric.label + "</html>", 12, Theme.MUTED)));
            slot.gauge = new Widgets.Gauge(item.metric);
            slot.gauge.setAlignmentX(Component.LEFT_ALIGNMENT);
            card.add(slot.gauge);
            main = card;
        } else if (item.type == 'S') {
            Theme.RoundPanel card = new Theme.RoundPanel(Theme.CARD, 16);
            card.setBorder(new EmptyBorder(12, 14, 12, 14));
            card.add(Theme.left(Theme.label("<html>" + item.metric.label + "</html>", 12, Theme.MUTED)));
            slot.sparkValue = Theme.title("—", 22);
            card.add(Theme.left(slot.sparkValue));
            card.add(Theme.gap(6));
            slot.spark = new Widgets.Spark();
            slot.spark.setAlignmentX(Component.LEFT_ALIGNMENT);
            card.add(slot.spark);
            main = card;
        } else {
            slot.tile = new Widgets.Tile(item.metric, true);
            main = slot.tile;
        }
        // G and S cards are always RoundPanels and get the outline and click menu; a tile gets
        // them only if Widgets.Tile is itself a RoundPanel.
        if (edit && main instanceof Theme.RoundPanel) {
            ((Theme.RoundPanel) main).outline = Theme.AMBER;
            main.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            final JComponent target = main;
            main.addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent event) { menu(index, target, event.getX(), event.getY()); }
            });
        }
        slots.add(slot);
        return main;
    }

    /**
     * The list is reloaded here rather than taken from the slots, and an index past its end, from
     * a setting changed since the last rebuild, closes nothing and shows no menu.
     */
    private void menu(final int index, JComponent anchor, int x, int y) {
        final List<Item> list = load();
        if (index >= list.size()) return;
        Item item = list.get(index);
        JPopupMenu popup = new JPopupMenu();
        popup.add(menuItem("Změnit údaj…", () -> pick("Změnit údaj", metric -> {
            // The dialog returns later, so the list is loaded once more before replacing the
            // metric, keeping the entry's type.
            List<Item> reread = load();
            reread.get(index).metric = metric;
            save(reread);
            w.rebuildCurrent();
        })));
        popup.addSeparator();
        // item is the same object held in list, so changing its type and saving list persists it.
        popup.add(menuItem("Typ: číslo s min/ø/max", () -> { item.type = 'N'; save(list); w.rebuildCurrent(); }));
        popup.add(menuItem("Typ: budík", () -> { item.type = 'G'; save(list); w.rebuildCurrent(); }));
        popup.add(menuItem("Typ: graf poslední minuty", () -> { item.type = 'S'; save(list); w.rebuildCurrent(); }));
        popup.addSeparator();
        popup.add(menuItem("Posunout dopředu", () -> {
            // Moving entry 3 forward swaps it with entry 2; the first entry cannot move forward
            // and the last cannot move back.
            if (index > 0) { Collections.swap(list, index, index - 1); save(list); w.rebuildCurrent(); }
        }));
        popup.add(menuItem("Posunout dozadu", () -> {
            if (index < list.size() - 1) { Collections.swap(list, index, index + 1); save(list); w.rebuildCurrent(); }
        }));
        popup.addSeparator();
        // remove with an int argument removes by position, not by matching an element.
        popup.add(menuItem("Odebrat", () -> { list.remove(index); save(list); w.rebuildCurrent(); }));
        popup.show(anchor, x, y);
    }

    private static JMenuItem menuItem(String text, final Runnable action) {
        JMenuItem item = new JMenuItem(text);
        item.addActionListener(e -> action.run());
        return item;
    }

    /** Výběr údaje s hledáním. */
    private void pick(String title, final Choice choice) {
        // The candidate list comes from the window once and is kept for every filter pass, so
        // typing only narrows this fixed set.
        final List<Metric> offered = w.offered();
        final DefaultListModel<Metric> model = new DefaultListModel<>();
        for (Metric metric : offered) model.addElement(metric);
        final JList<Metric> list = new JList<>(model);
        list.setFixedCellHeight(58);
        list.setBackground(Theme.CARD);
        list.setSelectionBackground(Theme.ACCENT);
        list.setSelectionForeground(Theme.BG);
        list.setCellRenderer(new ListCellRenderer<Metric>() {
            @Override public Component getListCellRendererComponent(JList<? extends Metric> jl, Metric metric, int i, boolean selected, boolean focus) {
                JPanel cell = new JPanel(new GridLayout(2, 1, 0, 4));
                cell.setBackground(selected ? Theme.ACCENT : Theme.CARD);
                cell.setBorder(new EmptyBorder(8, 12, 8, 12));
                cell.add(Theme.label(metric.label, 14, selected ? Theme.BG : Theme.TEXT));
                cell.add(Theme.label(metric.group.label + (metric.unit.isEmpty() ? "" : " · " + metric.unit), 12, selected ? Theme.BG : Theme.MUTED));
                return cell;
            }
        });
        final JTextField field = new JTextField();
        field.setToolTipText("Hledat údaj podle názvu, skupiny nebo jednotky");
        field.setPreferredSize(new Dimension(520, 38));
        field.getDocument().addDocumentListener(new DocumentListener() {
            // Runs on every edit of the search field: the model is emptied and refilled with
            // metrics whose folded label, key, group and unit contain the folded query; an empty
            // query matches all.
            private void filter() {
                String text = fold(field.getText());
                model.clear();
                for (Metric metric : offered)
                    if (fold(metric.label + " " + metric.key + " " + metric.group.label + " " + metric.unit).contains(text))
                        model.addElement(metric);
            }
            @Override public void insertUpdate(DocumentEvent event) { filter(); }
            @Override public void removeUpdate(DocumentEvent event) { filter(); }
            @Override public void changedUpdate(DocumentEvent event) { filter(); }
        });
        JPanel content = new JPanel(new BorderLayout(0, 12));
        content.setOpaque(false);
        content.add(field, BorderLayout.NORTH);
        JScrollPane scroll = new JScrollPane(list);
        scroll.setPreferredSize(new Dimension(580, 420));
        content.add(scroll, BorderLayout.CENTER);
        // The selected value is read after the modal dialog closes; OK without a selection does
        // nothing.
        if (JOptionPane.showConfirmDialog(w, content, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION
                && list.getSelectedValue() != null)
            choice.chosen(list.getSelectedValue());
    }

    /**
     * Decomposes accented letters, drops the combining marks and lowercases, so "Otáčky" and
     * "otacky" compare equal.
     */
    private static String fold(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Theme.CS);
    }

    @Override public void refresh(Telemetry.Snapshot snapshot, long now) {
        boolean active = snapshot.active();
        boolean live = snapshot.state == Telemetry.State.LIVE;
        for (Slot slot : slots) {
            if (slot.tile != null) slot.tile.update(snapshot, now);
            // While the snapshot is not active every gauge and spark value becomes NaN instead of
            // a stale reading.
            double v = active ? snapshot.fresh(slot.item.metric, now) : Double.NaN;
            if (slot.gauge != null) slot.gauge.value(v);
            if (slot.spark != null) {
                slot.spark.data(w.engine.history(slot.item.metric), now);
                // During a live connection a metric the car does not report shows a fixed message
                // instead of a formatted number.
                slot.sparkValue.setText(live && !snapshot.supported.contains(slot.item.metric)
                        ? "Auto neposkytuje" : Theme.value(slot.item.metric, v));
            }
        }
        // Both cards are null until the first rebuild, so a refresh arriving earlier skips them.
        if (fuel != null) fuel.refresh(snapshot, now);
        if (trip != null) trip.refresh();
    }
}
