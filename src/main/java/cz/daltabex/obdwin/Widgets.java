/*
 * Builds the Swing widgets that show OBD telemetry: a value card, an arc dial, a 60-second
 * sparkline, a multi-series time chart, and a panel where the user picks up to four chart series.
 * Every widget keeps only the state its last update or data call pushed in, then repaints, and
 * painting reads that state. SeriesPanel.update pulls points, current values and notes from a
 * Source, fills its legend, and forwards parallel metric/point lists to its Chart. Clicks and
 * drags on the Chart go back to the caller through CursorListener. encode/decode store the four
 * slot choices as one comma-separated string.
 */
package cz.daltabex.obdwin;

import cz.daltabex.obdmonitor.core.Metric;
import cz.daltabex.obdmonitor.core.Telemetry;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/** Grafické prvky UI: dlaždice hodnot, gauge, sparkline, časový graf. */
final class Widgets {

    /**
     * Only holds static nested widget classes and the aa helper, so it is never instantiated.
     */
    private Widgets() {
    }

    /** Vyhlazené kreslení (text i tvary). */
    static void aa(Graphics2D g) {
        // Every paintComponent here calls this on its own copy of the Graphics, so these hints
        // never reach other components' painting.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    /** Karta s velkou hodnotou veličiny, jednotkou a řádkem stavu pod ní. */
    static final class Tile extends Theme.RoundPanel {
        /**
         * Package-visible so callers can tell which metric a tile shows.
         */
        final Metric metric;
        private final JLabel value;
        private final JLabel unit;
        private final JLabel detail;
        private final boolean stats;

        Tile(Metric metric, boolean stats) {
            super(Theme.CARD, 16);
            this.metric = metric;
            this.stats = stats;
            setBorder(new EmptyBorder(12, 14, 12, 14));
            // The HTML wrapper lets a long label wrap inside the fixed 180x38 preferred size
            // instead of being cut off.
            JLabel name = Theme.label("<html>" + metric.label + "</html>", 12f, Theme.MUTED);
            name.setPreferredSize(new Dimension(180, 38));
            add(Theme.left(name));
            JPanel stack = Theme.column();
            value = new JLabel("—");
            // FUEL_SYSTEM gets a 17 pt value font and every other metric 27 pt, which keeps its
            // text inside the 250 px card.
            value.setFont(Theme.bold(metric == Metric.FUEL_SYSTEM ? 17f : 27f));
            value.setForeground(Theme.TEXT);
            stack.add(value);
            unit = Theme.label(metric.unit.isEmpty() ? "" : metric.unit, 12f, Theme.MUTED);
            stack.add(unit);
            add(Theme.left(stack));
            add(Theme.gap(10));
            detail = Theme.label("Připraveno", 12f, Theme.MUTED);
            add(Theme.left(detail));
            setPreferredSize(new Dimension(250, 164));
        }

        /** Aktualizace ze snapshotu telemetrie. */
        void update(Telemetry.Snapshot snapshot, long now) {
            // current is null when the snapshot holds no value for this metric yet.
            Telemetry.Value current = snapshot.values.get(metric);
            boolean live = snapshot.active();
            // A number is shown only while the snapshot is active and holds a value, so after a
            // stop the tile falls back to the dash.
            if (live && current != null) {
                boolean fresh = current.fresh(now);
                value.setText(metric.format(current.number));
                value.setForeground(fresh ? Theme.TEXT : Theme.MUTED);
                // Detail text order: a stale value always says so first, then per-metric stats if
                // the tile was built with stats, then a demo label, and the ECU label otherwise.
                detail.setText(!fresh ? "Starší údaj"
                        : stats ? Theme.stats(metric, snapshot.stats.get(metric))
                        : snapshot.state == Telemetry.State.DEMO ? "Simulovaný údaj"
                        : "Údaj řídicí jednotky");
            } else {
                value.setText("—");
                value.setForeground(Theme.MUTED);
                // "Not provided" is shown only for a live session whose supported set lacks the
                // metric. An inactive session always shows "waiting", even for unsupported
                // metrics.
                detail.setText(live && !snapshot.supported.contains(metric) ? "Auto neposkytuje" : "Čekám na údaj");
            }
        }
    }

    /** Ciferník veličiny s oblouky a číselnou hodnotou uprostřed. */
    static final class Gauge extends JComponent {
        private final Metric metric;
        /**
         * NaN means no reading: only the grey track and a dash are drawn.
         */
        private double value = Double.NaN;

        Gauge(Metric metric) {
            this.metric = metric;
            setPreferredSize(new Dimension(220, 170));
        }

        void value(double v) {
            // Double.compare treats NaN as equal to NaN (unlike ==), so repeated NaN or identical
            // readings skip the repaint.
            if (Double.compare(v, value) != 0) {
                value = v;
                repaint();
            }
        }

        @Override
        protected void paintComponent(Graphics g0) {
            // Works on a copy so stroke, font and hints do not leak back to Swing. Every return
            // path disposes it.
            Graphics2D g = (Graphics2D) g0.create();
            aa(g);
            float w = getWidth(), h = getHeight();
            // d is the dial diameter with a 24 px margin. The centre sits 6 px low to make room
            // for the unit line under the number.
            float d = Math.min(w, h) - 24;
            float cx = w / 2f, cy = h / 2f + 6;
            // A component too small for a positive diameter paints nothing.
            if (d <= 0) {
                g.dispose();
                return;
            }
            g.setStroke(new BasicStroke(9f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(Theme.BORDER);
            // Arc2D angles run counter-clockwise from 3 o'clock, so starting at 220° and sweeping
            // -260° goes clockwise over the top to -40°, leaving a 100° gap at the bottom.
            g.draw(new Arc2D.Float(cx - d / 2, cy - d / 2, d, d, 220, -260, Arc2D.OPEN));
            if (!Double.isNaN(value)) {
                // Position within the metric range, clamped to 0..1. For min 0, max 8000 and value
                // 6000 this gives 0.75, and the value arc sweeps -195°. Values outside the range
                // pin the arc to an end.
                double fraction = Math.max(0, Math.min(1, (value - metric.min) / (metric.max - metric.min)));
                // horní část rozsahu dostane výstražnou barvu
                g.setColor(fraction > 0.85 ? Theme.AMBER : Theme.ACCENT);
                g.draw(new Arc2D.Float(cx - d / 2, cy - d / 2, d, d, 220, (float) (-260 * fraction), Arc2D.OPEN));
            }
            String text = Double.isNaN(value) ? "—" : metric.format(value);
            // Text over six characters drops to 20 pt whatever the size. Otherwise dials over 150
            // px get 32 pt and smaller ones 26 pt.
            g.setFont(Theme.bold(text.length() > 6 ? 20f : (d > 150 ? 32f : 26f)));
            g.setColor(Theme.TEXT);
            // Centred horizontally by measured width, with the baseline 8 px below the centre.
            g.drawString(text, cx - g.getFontMetrics().stringWidth(text) / 2f, cy + 8);
            g.setFont(Theme.font(11f));
            g.setColor(Theme.MUTED);
            FontMetrics fm = g.getFontMetrics();
            // Upper-cased with Theme.CS so case mapping follows that locale, not the JVM default.
            String unit = metric.unit.toUpperCase(Theme.CS);
            g.drawString(unit, cx - fm.stringWidth(unit) / 2f, cy + 26);
            String lo = metric.format(metric.min), hi = metric.format(metric.max);
            // Range labels sit 0.36·d left and right of centre and 0.42·d below it, near the two
            // open ends of the arc.
            g.drawString(lo, cx - d * 0.36f - fm.stringWidth(lo) / 2f, cy + d * 0.42f);
            g.drawString(hi, cx + d * 0.36f - fm.stringWidth(hi) / 2f, cy + d * 0.42f);
            g.dispose();
        }
    }

    /** Drobný sparkline posledních 60 s. */
    static final class Spark extends JComponent {
        /**
         * The caller's list is kept by reference, and paintComponent filters it on every repaint.
         */
        private List<Telemetry.Point> points = new ArrayList<>();
        /**
         * Right edge of the 60 s window. It comes from the caller, not from the clock, so the line
         * only moves when data is called.
         */
        private long now;

        Spark() {
            setPreferredSize(new Dimension(200, 52));
        }

        void data(List<Telemetry.Point> points, long now) {
            this.points = points;
            this.now = now;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            aa(g);
            // Only the lower bound is filtered: points older than 60 s before now are dropped.
            long from = now - 60_000L;
            List<Telemetry.Point> window = new ArrayList<>();
            for (Telemetry.Point p : points)
                if (p.time >= from) window.add(p);
            // dolní linie
            g.setColor(Theme.BORDER);
            // The baseline is drawn even with no data, so an empty sparkline still shows its
            // position.
            g.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1);
            // A path needs at least two points.
            if (window.size() < 2) {
                g.dispose();
                return;
            }
            double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
            for (Telemetry.Point p : window) {
                min = Math.min(min, p.value);
                max = Math.max(max, p.value);
            }
            // A flat series would divide by zero. Widening by ±1 puts the line in the middle: all
            // values 90 give 89..91, so y lands halfway.
            if (max - min < 1e-9) {
                max += 1;
                min -= 1;
            }
            Path2D.Float path = new Path2D.Float();
            boolean first = true;
            for (Telemetry.Point p : window) {
                // A point 30 s old lands at half the width, and one exactly 60 s old at x = 0.
                float x = (p.time - from) / 60_000f * getWidth();
                // 3 px padding above and below. y is inverted, so larger values are drawn higher.
                float y = getHeight() - 3 - (float) ((p.value - min) / (max - min)) * (getHeight() - 6);
                if (first) {
                    path.moveTo(x, y);
                    first = false;
                } else path.lineTo(x, y);
            }
            g.setColor(Theme.ACCENT);
            g.setStroke(new BasicStroke(2f));
            g.draw(path);
            g.dispose();
        }
    }

    /** Časový graf: více řad v jednom okně, sdílený čas (osa X), kurzor, značky. */
    static final class Chart extends JComponent {
        /**
         * Parallel to data by index. A null entry is a placeholder that keeps later series on
         * their slot's colour.
         */
        private List<Metric> metrics = new ArrayList<>();
        private List<List<Telemetry.Point>> data = new ArrayList<>();
        /**
         * from/to are the visible time span in ms. The defaults give a 1 s span before the first
         * data call.
         */
        private long from, to = 1000;
        /**
         * The cursor is drawn only when it lies inside from..to, so the initial -1 normally hides
         * it. origin is the zero point for absolute time labels.
         */
        private long cursor = -1, origin;
        private boolean relative = true;
        private List<Telemetry.Marker> markers = new ArrayList<>();
        /**
         * Null until listener is called. Until then mouse input is ignored.
         */
        private CursorListener listener;

        interface CursorListener {
            void cursor(long time);
        }

        Chart() {
            setPreferredSize(new Dimension(800, 360));
            // One adapter is registered both as mouse and motion listener, so a press and a drag
            // both move the cursor.
            MouseAdapter drag = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    move(e);
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                    move(e);
                }

                void move(MouseEvent e) {
                    if (listener == null) return;
                    // These 56 px margins must match left/right in paintComponent, or clicks would
                    // not line up with the drawn plot. With width 912 the plot runs 56..856, and x
                    // = 456 maps to fraction 0.5, the middle of the span.
                    double left = 56, right = getWidth() - 56;
                    double fraction = Math.max(0, Math.min(1, (e.getX() - left) / (right - left)));
                    // Clicks in the margins are clamped, so they report from or to exactly.
                    listener.cursor(from + (long) (fraction * (to - from)));
                }
            };
            addMouseListener(drag);
            addMouseMotionListener(drag);
        }

        /** Klik/tažení v grafu přesune kurzor časové osy. */
        void listener(CursorListener listener) {
            this.listener = listener;
            // The crosshair appears only once something listens for cursor moves.
            setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        }

        void data(List<Metric> metrics, List<List<Telemetry.Point>> data, long from, long to,
                  List<Telemetry.Marker> markers, long cursor, boolean relative, long origin) {
            // Metric and point lists are copied, so later changes to the caller's lists do not
            // change the drawn set. The markers list is stored as given.
            this.metrics = new ArrayList<>(metrics);
            this.data = new ArrayList<>(data);
            this.from = from;
            // Forces a span of at least 1000 ms, so no scale divides by zero. from = 5000, to =
            // 5200 becomes to = 6000.
            this.to = Math.max(from + 1000, to);
            this.markers = markers == null ? new ArrayList<>() : markers;
            this.cursor = cursor;
            this.relative = relative;
            this.origin = origin;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            aa(g);
            g.setColor(Theme.CARD);
            // Fills its own rounded card background, because a JComponent is not opaque by
            // default.
            g.fillRoundRect(0, 0, getWidth(), getHeight(), 16, 16);
            // Plot area inside fixed margins: 56 px each side for axis labels, 16 px top, 30 px
            // bottom for time labels.
            float left = 56, right = getWidth() - 56, top = 16, bottom = getHeight() - 30;
            if (right <= left || bottom <= top) {
                g.dispose();
                return;
            }
            g.setFont(Theme.font(11f));
            // vodorovná mřížka
            int gridLines = 4;
            // Five lines divide the height into quarters, at 0, 25, 50, 75 and 100 %.
            for (int i = 0; i <= gridLines; i++) {
                float y = top + (bottom - top) * i / gridLines;
                g.setColor(Theme.BORDER);
                g.draw(new Line2D.Float(left, y, right, y));
            }
            // řady — autoscale má každá vlastní
            boolean hasAny = false, hasLine = false;
            // The index s, not the count of drawn series, picks colour, axis side and stroke
            // width. That is why null placeholders are kept in the list.
            for (int s = 0; s < metrics.size(); s++) {
                Metric metric = metrics.get(s);
                if (metric == null) continue;
                hasAny = true;
                // Expects data to be the same size as metrics.
                List<Telemetry.Point> points = data.get(s);
                double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
                for (Telemetry.Point p : points) {
                    min = Math.min(min, p.value);
                    max = Math.max(max, p.value);
                }
                // With no points, min/max are still ±infinity, so the metric's expected range is
                // used instead.
                if (points.isEmpty()) { // prázdné okno → očekávaný rozsah veličiny
                    min = metric.min;
                    max = metric.max;
                }
                // 12 % headroom on each side, but at least 0.05 for metrics with decimals or 1 for
                // whole-number ones. Range 700..900 becomes 676..924, and a flat integer series at
                // 90 becomes 89..91.
                double pad = Math.max((max - min) * 0.12, metric.decimals > 0 ? 0.05 : 1);
                min -= pad;
                max += pad;
                Color color = Theme.SERIES[s % Theme.SERIES.length];
                if (s < 2) { // popisky os jen pro první dvě řady (levá a pravá osa)
                    g.setColor(color);
                    FontMetrics fm = g.getFontMetrics();
                    for (int i = 0; i <= gridLines; i += 2) {
                        float y = top + (bottom - top) * i / gridLines;
                        // Top line shows max and bottom line min: for 676..924 the labels are 924,
                        // 800 and 676.
                        String label = metric.format(max - (max - min) * i / gridLines);
                        g.drawString(label, s == 0 ? left - 6 - fm.stringWidth(label) : right + 6, y + 4);
                    }
                }
                // Axis labels are drawn even for series with fewer than two points, so an empty
                // series still shows its scale.
                if (points.size() < 2) continue;
                hasLine = true;
                Path2D.Float path = new Path2D.Float();
                // The sentinel makes the first visible point start a new subpath.
                long prev = Long.MIN_VALUE;
                double span = to - from;
                for (Telemetry.Point p : points) {
                    // Points outside the span are skipped without resetting prev, so a later gap
                    // still breaks the line.
                    if (p.time < from || p.time > to) continue;
                    float x = left + (float) ((p.time - from) / span) * (right - left);
                    float y = bottom - (float) ((p.value - min) / (max - min)) * (bottom - top);
                    // mezera delší než 15 s linii přeruší
                    if (prev == Long.MIN_VALUE || p.time - prev > 15_000) path.moveTo(x, y);
                    else path.lineTo(x, y);
                    // prev tracks the last drawn point's time, which the 15 s gap test above
                    // compares against.
                    prev = p.time;
                }
                g.setColor(color);
                // The first series gets a thicker stroke to mark it as the primary one.
                g.setStroke(new BasicStroke(s == 0 ? 2.6f : 2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.draw(path);
            }
            // značky
            g.setStroke(new BasicStroke(1.5f));
            // Markers are drawn after all series, so their lines overlay the data.
            for (Telemetry.Marker marker : markers) {
                if (marker.time < from || marker.time > to) continue;
                // The cast to double comes before dividing, so the long subtraction does not fall
                // to integer division.
                float x = left + (float) ((double) (marker.time - from) / (to - from)) * (right - left);
                g.setColor(Theme.AMBER);
                g.draw(new Line2D.Float(x, top, x, bottom));
                g.drawString("⚑" + marker.number, x + 3, top + 11);
            }
            // kurzor
            if (cursor >= from && cursor <= to) {
                float x = left + (float) ((double) (cursor - from) / (to - from)) * (right - left);
                g.setColor(Theme.TEXT);
                g.draw(new Line2D.Float(x, top, x, bottom));
            }
            // časové popisky
            g.setColor(Theme.MUTED);
            FontMetrics fm = g.getFontMetrics();
            // Relative mode labels the ends as "−span" and "now". Absolute mode shows offsets from
            // origin: from = 10 000, to = 70 000, origin = 0 gives the times for 10 s and 70 s.
            String timeL = relative ? "−" + Theme.time(to - from) : Theme.time(from - origin);
            String timeR = relative ? "teď" : Theme.time(to - origin);
            g.drawString(timeL, left, bottom + 20);
            g.drawString(timeR, right - fm.stringWidth(timeR), bottom + 20);
            // hláška, když graf nic nekreslí
            String hint = !hasAny ? "Vyber alespoň jednu veličinu"
                    : (!hasLine ? "Graf se naplní během měření" : null);
            // "Pick a metric" wins when every slot is null. Otherwise the hint shows while no
            // series has two points.
            if (hint != null) {
                g.setFont(Theme.font(14f));
                g.drawString(hint, (left + right) / 2 - g.getFontMetrics().stringWidth(hint) / 2f, (top + bottom) / 2);
            }
            g.dispose();
        }
    }

    /** Výběr až čtyř řad grafu s předvolbami, pod ním graf a legenda řad. */
    static final class SeriesPanel extends JPanel {
        /**
         * The data provider for update. note, when not null, replaces that series' stats line in
         * the legend.
         */
        interface Source {
            List<Telemetry.Point> points(Metric metric, long from, long to);

            double current(Metric metric);

            String note(Metric metric);
        }

        /**
         * Index-aligned with PRESETS: name i labels group i.
         */
        static final String[] PRESET_NAMES = {"Turbo", "Směs", "Teploty", "DPF", "Motor", "Palivo"};
        /**
         * Each group fills at most four slots, in order. Unavailable metrics are skipped when
         * applied.
         */
        static final Metric[][] PRESETS = {
                {Metric.RPM, Metric.BOOST_CMD_A, Metric.BOOST_ACT_A, Metric.MAF},
                {Metric.SHORT_TRIM, Metric.LONG_TRIM, Metric.O2, Metric.LAMBDA},
                {Metric.COOLANT, Metric.OIL_TEMP, Metric.INTAKE_TEMP, Metric.CHARGE_AIR_TEMP},
                {Metric.DPF_DELTA_P, Metric.DPF_INLET_T, Metric.EGT_B1S1, Metric.SPEED},
                {Metric.RPM, Metric.SPEED, Metric.LOAD, Metric.THROTTLE},
                {Metric.FUEL_RATE, Metric.RAIL_PRESSURE, Metric.MAF, Metric.SPEED},
        };

        /**
         * The order of options defines the combo indices: combo index = option index + 1, with 0
         * meaning no series.
         */
        private final List<Metric> options;
        /**
         * Slot i always uses colour Theme.SERIES[i] in the swatch, legend and chart. Null is an
         * empty slot.
         */
        private final Metric[] series = new Metric[4];
        private final JComboBox<String>[] combos = new JComboBox[4];
        private final JLabel[] legend = new JLabel[4];
        private final JLabel[] legendStats = new JLabel[4];
        private final JPanel[] legendRows = new JPanel[4];
        final Chart chart = new Chart();
        private final Runnable onChange;
        /**
         * Set while applyPreset changes the combos, so their listeners do not write slots or call
         * onChange.
         */
        private boolean updating;

        @SuppressWarnings("unchecked")
        SeriesPanel(List<Metric> options, Metric[] restored, Runnable onChange) {
            this.options = new ArrayList<>(options);
            this.onChange = onChange;
            setOpaque(false);
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            // A restored slot is kept only if its metric is still offered. Anything else,
            // including extra entries, becomes empty.
            for (int i = 0; i < 4; i++) series[i] = restored != null && i < restored.length
                    && restored[i] != null && options.contains(restored[i]) ? restored[i] : null;
            boolean any = false;
            for (Metric metric : series) any |= metric != null;
            // With nothing restored, RPM is preselected if offered, otherwise the first option.
            if (!any && !options.isEmpty()) series[0] = options.contains(Metric.RPM) ? Metric.RPM : options.get(0);

            // přednastavené skupiny
            JPanel presets = Theme.row(8);
            presets.add(Theme.label("Předvolby:", 12f, Theme.MUTED));
            // A preset chip is shown only if at least one of its metrics is offered.
            for (int i = 0; i < PRESETS.length; i++) {
                int present = 0;
                for (Metric metric : PRESETS[i]) if (options.contains(metric)) present++;
                if (present == 0) continue;
                final Metric[] group = PRESETS[i];
                JButton chip = Theme.chip(PRESET_NAMES[i], false);
                chip.addActionListener(e -> applyPreset(group));
                presets.add(chip);
            }
            add(Theme.left(presets));
            add(Theme.gap(10));

            // tabulka řad
            String[] choices = new String[options.size() + 1];
            // A "none" entry at index 0 shifts every metric by one.
            choices[0] = "—  (nic)";
            for (int i = 0; i < options.size(); i++) {
                Metric metric = options.get(i);
                choices[i + 1] = metric.label + (metric.unit.isEmpty() ? "" : " (" + metric.unit + ")");
            }
            JPanel table = new JPanel(new GridLayout(2, 2, 10, 8));
            table.setOpaque(false);
            for (int row = 0; row < 4; row++) {
                final int slot = row;
                JPanel line = new JPanel(new BorderLayout(8, 0));
                line.setOpaque(false);
                JPanel swatch = new JPanel();
                swatch.setBackground(Theme.SERIES[row]);
                swatch.setPreferredSize(new Dimension(8, 28));
                line.add(swatch, BorderLayout.WEST);
                JComboBox<String> combo = new JComboBox<>(choices);
                Theme.style(combo);
                combo.setMaximumRowCount(20);
                // Reflects the restored slots in the combo, using the same +1 mapping.
                combo.setSelectedIndex(series[row] == null ? 0 : options.indexOf(series[row]) + 1);
                // Only records the slot and calls onChange. The chart redraws when the owner calls
                // update.
                combo.addActionListener(e -> {
                    if (updating) return;
                    int index = combo.getSelectedIndex();
                    series[slot] = index <= 0 ? null : this.options.get(index - 1);
                    if (onChange != null) onChange.run();
                });
                combos[row] = combo;
                line.add(combo, BorderLayout.CENTER);
                table.add(line);
            }
            // Caps the height, so BoxLayout does not stretch the table and leaves the extra space
            // to the chart.
            table.setMaximumSize(new Dimension(Integer.MAX_VALUE, 80));
            add(Theme.left(table));
            add(Theme.gap(10));

            // graf
            chart.setAlignmentX(LEFT_ALIGNMENT);
            chart.setMaximumSize(new Dimension(Integer.MAX_VALUE, 420));
            add(chart);
            add(Theme.gap(10));

            // legenda řad pod grafem
            JPanel legendGrid = new JPanel(new GridLayout(2, 2, 10, 8));
            legendGrid.setOpaque(false);
            for (int row = 0; row < 4; row++) {
                // One legend card per slot. update hides it while the slot is empty.
                JPanel item = new Theme.RoundPanel(Theme.CARD, 12);
                item.setBorder(new EmptyBorder(8, 12, 8, 12));
                legend[row] = Theme.label("", 13f, Theme.SERIES[row]);
                legendStats[row] = Theme.label("", 11f, Theme.MUTED);
                item.add(Theme.left(legend[row]));
                item.add(Theme.left(legendStats[row]));
                legendRows[row] = item;
                legendGrid.add(item);
            }
            legendGrid.setMaximumSize(new Dimension(Integer.MAX_VALUE, 120));
            add(Theme.left(legendGrid));
        }

        /**
         * Compacts the non-null slots, so positions and colours are lost. Use slots() when they
         * matter.
         */
        List<Metric> selected() {
            List<Metric> result = new ArrayList<>();
            for (Metric metric : series) if (metric != null) result.add(metric);
            return result;
        }

        Metric[] slots() {
            // Returns a copy, so callers cannot change slots behind the combos.
            return series.clone();
        }

        private void applyPreset(Metric[] preset) {
            // A preset replaces the whole selection.
            Arrays.fill(series, null);
            int slot = 0;
            for (Metric metric : preset) {
                // Offered metrics fill slots from 0 upward. If Turbo lacks BOOST_CMD_A, slots
                // become RPM, BOOST_ACT_A, MAF and empty.
                if (!options.contains(metric) || slot >= 4) continue;
                series[slot++] = metric;
            }
            // Suppresses the four combo events, so onChange runs once after all slots are set.
            updating = true;
            for (int i = 0; i < 4; i++)
                combos[i].setSelectedIndex(series[i] == null ? 0 : options.indexOf(series[i]) + 1);
            updating = false;
            if (onChange != null) onChange.run();
        }

        void update(Source source, long from, long to, List<Telemetry.Marker> markers,
                    long cursor, boolean relative, long origin) {
            List<Metric> metrics = new ArrayList<>();
            List<List<Telemetry.Point>> data = new ArrayList<>();
            int last = -1;
            // last is the highest filled slot, or -1 when all are empty.
            for (int i = 0; i < 4; i++) if (series[i] != null) last = i;
            for (int i = 0; i < 4; i++) {
                Metric metric = series[i];
                legendRows[i].setVisible(metric != null);
                if (metric == null) {
                    legend[i].setText(" ");
                    legendStats[i].setText(" ");
                    // Empty slots before the last filled one become null placeholders, and
                    // trailing ones are dropped. Slots [RPM, null, MAF, null] send [RPM, null,
                    // MAF], so MAF is still drawn in SERIES[2], matching its swatch.
                    if (i <= last) {
                        // prázdný slot před poslední řadou drží pořadí barev
                        metrics.add(null);
                        data.add(new ArrayList<>());
                    }
                    continue;
                }
                // Points are fetched for the chart's own span, so the legend stats and the plot
                // cover the same data.
                List<Telemetry.Point> points = source.points(metric, from, to);
                metrics.add(metric);
                data.add(points);
                String note = source.note(metric); // poznámka má přednost před statistikou
                // The headline shows the source's current value, not the last point in the window.
                legend[i].setText(metric.label + "   " + Theme.value(metric, source.current(metric)));
                legendStats[i].setText(note != null ? note
                        : Theme.stats(metric, Telemetry.Stat.of(points, from, to))
                        + (metric.unit.isEmpty() ? "" : " " + metric.unit));
            }
            // Always called, even with nothing selected, so the chart can show its "pick a metric"
            // hint.
            chart.data(metrics, data, from, to, markers, cursor, relative, origin);
        }

        /** Zakódování výběru do jednoho řetězce (prázdný slot = prázdná položka). */
        static String encode(Metric[] slots) {
            // One entry per slot, comma-joined. An empty slot leaves an empty entry, so [a, null,
            // b, null] becomes "a,,b," with each metric's key.
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < slots.length; i++) {
                if (i > 0) text.append(',');
                text.append(slots[i] == null ? "" : slots[i].key);
            }
            return text.toString();
        }

        static Metric[] decode(String config) {
            Metric[] result = new Metric[4];
            if (config == null) return result;
            // The -1 limit keeps trailing empty entries. Entries past four are ignored, missing
            // ones stay null, and unknown keys become null through byKeyOrNull.
            String[] parts = config.split(",", -1);
            for (int i = 0; i < 4 && i < parts.length; i++)
                result[i] = parts[i].isEmpty() ? null : Metric.byKeyOrNull(parts[i]);
            return result;
        }
    }
}
