/*
 * Shows one CSV recording for playback: the constructor reads the file on a background thread,
 * then loaded builds the chart, slider, controls, marker chips, optional GPS map and value readout
 * on the Swing event thread. Every control only moves the shared cursor timestamp or changes
 * windowIndex and then calls render, which clamps the cursor, works out the visible time range and
 * pushes the result to the chart, track map, time label, slider and text area. A 100 ms Swing
 * Timer advances the cursor while playing. Comparison with a second recording and GPX export work
 * on the loaded recording, and TrackPanel draws the GPS fixes as a speed-coloured line.
 */
package cz.daltabex.obdwin;

import cz.daltabex.obdmonitor.core.CsvReader;
import cz.daltabex.obdmonitor.core.Metric;
import cz.daltabex.obdmonitor.core.Telemetry;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.DefaultCaret;

/**
 * Okno přehrání CSV záznamu: výběr okna, série, hodnoty v místě kurzoru, posuvník,
 * přehrávání, porovnání dvou záznamů a trasa GPS.
 */
final class PlaybackWindow extends JFrame {
    /**
     * Window lengths in milliseconds, matched by index to WINDOW_LABELS; 0 means the whole
     * recording.
     */
    private static final long[] WINDOWS = {0, 5 * 60_000, 60_000, 20_000};
    private static final String[] WINDOW_LABELS = {"Celý", "5 min", "1 min", "20 s"};
    /**
     * Playback multipliers; each 100 ms timer tick moves the cursor by 100 × the selected value in
     * milliseconds.
     */
    private static final int[] SPEEDS = {1, 5, 20};

    private final MainWindow mainWindow;
    private final File file;
    private final JPanel root = Theme.column();
    private final JPanel windowRow = Theme.row(6);

    /**
     * Stays null until loading finishes; togglePlay, tick and render return early while it is
     * null.
     */
    private CsvReader.Recording rec;
    private Widgets.SeriesPanel series;
    private JSlider slider;
    private JLabel time;
    private JTextArea values;
    private JButton playButton;
    private JButton speedButton;

    private final List<Telemetry.Marker> markers = new ArrayList<>();
    private List<Metric> present = new ArrayList<>();
    /**
     * Absolute timestamp in the same time base as rec.time, not an offset from the start; the
     * slider holds the offset instead.
     */
    private long cursor;
    private int windowIndex;
    private int speedIndex;
    private boolean playing;
    /**
     * Set while render moves the slider itself, so the slider's change listener does not treat
     * that as user input and re-enter render.
     */
    private boolean sliderUpdate;
    private final Timer player;

    PlaybackWindow(MainWindow main, File file) {
        super("Přehrání záznamu · " + file.getName());
        this.mainWindow = main;
        this.file = file;
        try {
            // Icon loading failures are swallowed so the window still opens without icons.
            setIconImages(Icons.appIcons());
        } catch (Exception ignored) {
        }
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        root.setBorder(new EmptyBorder(14, 16, 16, 16));
        JPanel content = new JPanel(new BorderLayout());
        content.setBackground(Theme.BG);

        content.add(Theme.scroll(root));
        setContentPane(content);
        root.add(Theme.left(Theme.title("Přehrání záznamu", 22)));
        root.add(Theme.left(Theme.label(file.getAbsolutePath(), 12, Theme.TEXT)));
        JLabel loading = Theme.label("Načítám…", 13, Theme.MUTED);
        root.add(Theme.left(loading));
        root.add(Theme.gap(10));

        // Fires on the event thread; it is started and stopped only by togglePlay, tick and the
        // close listener.
        player = new Timer(100, event -> tick());

        setSize(1200, 900);
        setLocationRelativeTo(main);

        // Parsing runs off the event thread to keep the window responsive, and both the result and
        // any error message are handed back through invokeLater because Swing components may only
        // be touched on the event thread.
        new Thread(() -> {
            try {
                CsvReader.Recording recording = CsvReader.read(file);
                SwingUtilities.invokeLater(() -> loaded(recording, loading));
            } catch (Exception ex) {
                SwingUtilities.invokeLater(() ->
                        loading.setText("Záznam nelze přečíst: " + ex.getMessage()));
            }
        }, "kp-obd-playback").start();

        addWindowListener(new WindowAdapter() {
            @Override public void windowClosed(WindowEvent event) {
                // Stops further ticks once the window has been disposed.
                player.stop();
            }
        });
    }

    /**
     * Runs on the event thread. If it returns early, series stays null and render never does
     * anything.
     */
    private void loaded(CsvReader.Recording recording, JLabel loading) {
        this.rec = recording;
        if (recording.rows() < 2) {
            loading.setText("Záznam neobsahuje dost dat k přehrání.");
            return;
        }
        long t0 = recording.time[0];
        // The markers map goes from row index to marker number; each entry becomes a Marker
        // stamped with that row's time.
        for (Map.Entry<Integer, Integer> entry : recording.markers.entrySet())
            markers.add(new Telemetry.Marker(entry.getValue(), recording.time[entry.getKey()]));
        present = recording.metrics();

        loading.setText((recording.demo ? "DEMO · simulovaný záznam · " : "") + "Délka "
                + Theme.time(recording.durationMs()) + " · " + recording.rows() + " řádků · "
                + markers.size() + " značek");
        loading.setForeground(recording.demo ? Theme.AMBER : Theme.MUTED);

        if (present.isEmpty()) {
            root.add(Theme.left(Theme.label("V záznamu nejsou žádné hodnoty.", 14, Theme.MUTED)));
            root.revalidate();
            return;
        }

        root.add(Theme.left(windowRow));
        buildWindows();
        root.add(Theme.gap(10));

        // The slot choice is read from the "playbackSlots" setting with a default. The callback
        // saves the new choice and re-renders; it reads the series field, which is already
        // assigned by the time the user can change a slot.
        series = new Widgets.SeriesPanel(present,
                Widgets.SeriesPanel.decode(mainWindow.settings.get("playbackSlots", "rpm,speed,,")), () -> {
                    mainWindow.settings.put("playbackSlots", Widgets.SeriesPanel.encode(series.slots()));
                    render();
                });
        // Clicking in the chart moves the cursor to that position.
        series.chart.listener(position -> {
            cursor = position;
            render();
        });
        series.setAlignmentX(LEFT_ALIGNMENT);
        root.add(series);
        root.add(Theme.gap(8));

        time = Theme.title("0:00", 18);
        root.add(Theme.left(time));
        // JSlider takes int values, so the range is the duration in milliseconds, capped at
        // Integer.MAX_VALUE; the value is the offset from t0.
        slider = new JSlider(0, (int) Math.min(Integer.MAX_VALUE, recording.durationMs()), 0);
        slider.setBackground(Theme.BG);
        slider.setAlignmentX(LEFT_ALIGNMENT);
        slider.addChangeListener(event -> {
            if (sliderUpdate) return;
            cursor = t0 + slider.getValue();
            render();
        });
        root.add(slider);
        root.add(Theme.gap(6));

        JPanel controls = Theme.row(8);
        playButton = Theme.button("▶  Přehrát", true);
        playButton.addActionListener(event -> togglePlay());
        controls.add(playButton);

        speedButton = Theme.button("Rychlost 1×", false);
        speedButton.addActionListener(event -> {
            // Cycles 1× → 5× → 20× → 1×; this takes effect on the next tick.
            speedIndex = (speedIndex + 1) % SPEEDS.length;
            speedButton.setText("Rychlost " + SPEEDS[speedIndex] + "×");
        });
        controls.add(speedButton);

        JButton compare = Theme.button("Porovnat s jiným záznamem…", false);
        compare.addActionListener(event -> compare());
        controls.add(compare);

        if (recording.hasGps()) {
            JButton gpx = Theme.button("Export trasy GPX…", false);
            gpx.addActionListener(event -> exportGpx());
            controls.add(gpx);
        }
        root.add(Theme.left(controls));
        root.add(Theme.gap(10));

        if (recording.hasGps()) {
            root.add(Theme.left(Theme.label("TRASA GPS · zelená start, červená konec, bílá kurzor · barva = rychlost",
                    11, Theme.MUTED)));
            root.add(Theme.gap(4));
            // Assigned only when the recording has GPS; render checks it for null.
            track = new TrackPanel(recording);
            track.setAlignmentX(LEFT_ALIGNMENT);
            track.setPreferredSize(new Dimension(1100, 320));
            track.setMaximumSize(new Dimension(Integer.MAX_VALUE, 320));
            root.add(track);
            root.add(Theme.gap(10));
        }

        if (!markers.isEmpty()) {
            JPanel markersRow = Theme.row(6);
            markersRow.add(Theme.label("Značky:", 12, Theme.MUTED));
            for (Telemetry.Marker marker : markers) {
                // The label shows the offset from the start, while a click jumps the cursor to the
                // marker's absolute time.
                JButton chip = Theme.chip("⚑" + marker.number + " · " + Theme.time(marker.time - t0), false);
                chip.addActionListener(event -> {
                    cursor = marker.time;
                    render();
                });
                markersRow.add(chip);
            }
            root.add(Theme.left(markersRow));
            root.add(Theme.gap(10));
        }

        JPanel info = Theme.card();
        info.setAlignmentX(LEFT_ALIGNMENT);
        info.add(Theme.left(Theme.label("HODNOTY V MÍSTĚ KURZORU", 11, Theme.MUTED)));
        values = new JTextArea();
        values.setEditable(false);
        ((DefaultCaret) values.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        values.setOpaque(false);
        values.setForeground(Theme.TEXT);
        values.setFont(Theme.mono(13));
        values.setAlignmentX(LEFT_ALIGNMENT);
        info.add(values);
        root.add(info);

        // Playback starts at the first marker if there is one, otherwise at the first row.
        cursor = markers.isEmpty() ? t0 : markers.get(0).time;
        root.revalidate();
        render();
    }

    /**
     * Rebuilds all chips so that only the one at windowIndex is highlighted; it is called from a
     * chip's own listener, which replaces that chip.
     */
    private void buildWindows() {
        windowRow.removeAll();
        windowRow.add(Theme.label("Okno:", 12, Theme.MUTED));
        for (int index = 0; index < WINDOWS.length; index++) {
            int current = index;
            JButton chip = Theme.chip(WINDOW_LABELS[index], index == windowIndex);
            chip.addActionListener(event -> {
                windowIndex = current;
                buildWindows();
                render();
            });
            windowRow.add(chip);
        }
        windowRow.revalidate();
        windowRow.repaint();
    }

    private void togglePlay() {
        if (rec == null) return;
        playing = !playing;
        playButton.setText(playing ? "❚❚  Pozastavit" : "▶  Přehrát");
        if (playing) {
            // Pressing play at the end of the recording restarts from the first row.
            if (cursor >= rec.time[rec.rows() - 1]) cursor = rec.time[0];
            player.start();
        } else player.stop();
    }

    private void tick() {
        if (!playing || rec == null) return;
        long last = rec.time[rec.rows() - 1];
        // Example at 5×: each tick adds 500 ms, and the cursor is capped at the last timestamp;
        // reaching it stops playback and resets the button.
        cursor = Math.min(last, cursor + 100L * SPEEDS[speedIndex]);
        if (cursor >= last) {
            playing = false;
            player.stop();
            playButton.setText("▶  Přehrát");
        }
        render();
    }

    private TrackPanel track;

    /**
     * Central refresh called after every cursor, window or slot change; it does nothing until both
     * the recording and the chart exist.
     */
    private void render() {
        if (rec == null || series == null) return;
        long t0 = rec.time[0];
        long last = rec.time[rec.rows() - 1];
        // Keeps the cursor inside [first, last] however it was set.
        cursor = Math.max(t0, Math.min(last, cursor));
        long from = t0;
        long to = last;
        long window = WINDOWS[windowIndex];
        // The window is centred on the cursor and then pushed back inside the recording. Example:
        // t0=0, last=600000, 1-minute window, cursor=590000 gives to=min(600000,
        // 560000+60000)=600000 and from=540000. A window at least as long as the recording shows
        // everything.
        if (window > 0 && window < (last - t0)) {
            to = Math.min(last, Math.max(t0, cursor - window / 2) + window);
            from = Math.max(t0, to - window);
        }
        // Row used for all current values below; later code treats a negative result as "no row".
        int index = rec.indexAt(cursor);

        // Adapts the recording to the chart: ranges come from rec.points, current values from the
        // cursor row, and no per-metric notes are given.
        series.update(new Widgets.SeriesPanel.Source() {
            @Override public List<Telemetry.Point> points(Metric metric, long f, long e) {
                return rec.points(metric, f, e);
            }
            @Override public double current(Metric metric) {
                return rec.valueAt(metric, index);
            }
            @Override public String note(Metric metric) {
                return null;
            }
        }, from, to, markers, cursor, false, t0);

        if (track != null) track.cursor(index);

        // Long.MIN_VALUE means the row has no wall-clock time, so the date suffix is left out.
        long epochCursor = rec.clockAt(index);
        String clock = epochCursor == Long.MIN_VALUE ? ""
                : "   ·   " + DateTimeFormatter.ofPattern("d. M. yyyy  HH:mm:ss")
                .withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(epochCursor));
        time.setText(Theme.time(cursor - t0) + "  /  " + Theme.time(last - t0) + clock
                + (rec.markers.containsKey(index) ? "   ⚑" + rec.markers.get(index) : ""));
        // The flag brackets setValue so the listener ignores this programmatic change.
        sliderUpdate = true;
        slider.setValue((int) (cursor - t0));
        sliderUpdate = false;

        // Lists every metric with a value at the cursor row, padded to 46 characters, two per
        // line; NaN values are skipped.
        StringBuilder text = new StringBuilder();
        int printed = 0;
        for (Metric metric : present) {
            double value = rec.valueAt(metric, index);
            if (Double.isNaN(value)) continue;
            text.append(String.format("%-46s", metric.label + ": " + Theme.value(metric, value)));
            printed++;
            if (printed % 2 == 0) text.append('\n');
        }
        // Trip distance and fuel come from the cursor row. The trip line appears only when
        // distance is known, and fuel is added only when it is known as well.
        double trip = index >= 0 ? rec.tripKm[index] : Double.NaN;
        double fuel = index >= 0 ? rec.tripFuel[index] : Double.NaN;
        if (!Double.isNaN(trip))
            text.append("\n\nJízda: ").append(Theme.format(trip, 2)).append(" km")
                    .append(Double.isNaN(fuel) ? "" : " · " + Theme.format(fuel, 2) + " l");
        // An em dash replaces an empty readout.
        values.setText(text.length() == 0 ? "—" : text.toString());
    }

    /** Porovnání se druhým záznamem: společné veličiny, průměr a rozsah v obou záznamech. */
    private void compare() {
        // The recording is read synchronously here on the event thread, unlike the constructor's
        // background load.
        JFileChooser chooser = new JFileChooser(file.getParentFile());
        chooser.setFileFilter(new FileNameExtensionFilter("Záznamy CarsLog (*.csv)", "csv"));
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File second = chooser.getSelectedFile();
        try {
            CsvReader.Recording other = CsvReader.read(second);
            List<Object[]> rows = new ArrayList<>();
            List<String> columns = Arrays.asList("Veličina", "A průměr", "A min – max", "B průměr", "B min – max", "Rozdíl B − A");
            for (Metric metric : present) {
                // Only metrics present in both recordings are compared.
                if (!other.values.containsKey(metric)) continue;
                // Passing Long.MIN_VALUE and Long.MAX_VALUE as bounds takes statistics over the
                // whole recording.
                Telemetry.Stat a = Telemetry.Stat.of(rec.points(metric, Long.MIN_VALUE, Long.MAX_VALUE), Long.MIN_VALUE, Long.MAX_VALUE);
                Telemetry.Stat b = Telemetry.Stat.of(other.points(metric, Long.MIN_VALUE, Long.MAX_VALUE), Long.MIN_VALUE, Long.MAX_VALUE);
                // A metric with no samples in either recording is left out of the table.
                if (a.count == 0 || b.count == 0) continue;
                // Positive differences get an explicit "+"; zero and negative values are shown as
                // metric.format prints them.
                double diff = b.average() - a.average();
                rows.add(new Object[]{metric.label + (metric.unit.isEmpty() ? "" : " (" + metric.unit + ")"),
                        metric.format(a.average()), metric.format(a.min) + " – " + metric.format(a.max),
                        metric.format(b.average()), metric.format(b.min) + " – " + metric.format(b.max),
                        (diff > 0 ? "+" : "") + metric.format(diff)});
            }
            if (rows.isEmpty()) {
                mainWindow.message("Porovnání", "Záznamy nemají společné hodnoty.");
                return;
            }
            // Cells are read-only; the table only displays results.
            JTable table = new JTable(rows.toArray(new Object[0][]), columns.toArray()) {
                @Override public boolean isCellEditable(int row, int col) {
                    return false;
                }
            };
            table.setFont(Theme.font(13));
            table.setRowHeight(24);
            JPanel panel = new JPanel(new BorderLayout(0, 8));
            panel.add(new JLabel("<html>A = " + file.getName() + " (" + Theme.time(rec.durationMs())
                    + ")<br>B = " + second.getName() + " (" + Theme.time(other.durationMs()) + ")</html>"), BorderLayout.NORTH);
            JScrollPane scroll = new JScrollPane(table);
            // Height is 40 px plus 24 px per row, capped at 520; for example, 10 rows give 280 px.
            scroll.setPreferredSize(new Dimension(900, Math.min(520, 40 + 24 * rows.size())));
            panel.add(scroll);
            JOptionPane.showMessageDialog(this, panel, "Porovnání záznamů", JOptionPane.PLAIN_MESSAGE);
        } catch (Exception ex) {
            mainWindow.message("Porovnání", "Záznam nelze přečíst: " + ex.getMessage());
        }
    }

    private void exportGpx() {
        JFileChooser chooser = new JFileChooser(file.getParentFile());
        // Suggests the same name with a trailing ".csv" replaced by ".gpx", so "trip.csv" becomes
        // "trip.gpx"; other names just get ".gpx" appended.
        chooser.setSelectedFile(new File(file.getParentFile(), file.getName().replaceAll("\\.csv$", "") + ".gpx"));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        // Written as UTF-8; try-with-resources closes the stream even when writing fails.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(chooser.getSelectedFile()), StandardCharsets.UTF_8)) {
            CsvReader.writeGpx(rec, out, "CarsLog · " + file.getName());
            out.close(); // the message waits for the user, so the file must be complete before it
            mainWindow.message("GPX", "Uloženo: " + chooser.getSelectedFile().getAbsolutePath()
                    + "\n\nSoubor otevřeš např. v Mapy.cz, Google Earth nebo Garmin BaseCamp.");
        } catch (Exception ex) {
            mainWindow.message("GPX", "Export se nezdařil: " + ex.getMessage());
        }
    }

    /** Mapka trasy: zelená start, červená konec, bílý kurzor, barva segmentu podle rychlosti. */
    static final class TrackPanel extends JPanel {
        private final CsvReader.Recording recording;
        /**
         * Row index of the cursor; -1 means no cursor dot is drawn.
         */
        private int cursor = -1;

        TrackPanel(CsvReader.Recording recording) {
            this.recording = recording;
            setBackground(Theme.CARD);
        }

        void cursor(int row) {
            // Repaints only when the row actually changes, which avoids a full redraw on every
            // render.
            if (row == cursor) return;
            cursor = row;
            repaint();
        }

        @Override protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            Graphics2D g = (Graphics2D) graphics;
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Bounds start inverted so the first valid fix replaces them; if no row has both
            // coordinates, minLat stays above maxLat and nothing is drawn.
            double minLat = 90;
            double maxLat = -90;
            double minLon = 180;
            double maxLon = -180;
            for (int i = 0; i < recording.rows(); i++) {
                if (Double.isNaN(recording.lat[i]) || Double.isNaN(recording.lon[i])) continue;
                minLat = Math.min(minLat, recording.lat[i]);
                maxLat = Math.max(maxLat, recording.lat[i]);
                minLon = Math.min(minLon, recording.lon[i]);
                maxLon = Math.max(maxLon, recording.lon[i]);
            }
            if (minLat > maxLat) return;
            int pad = 18;
            double width = getWidth() - 2 * pad;
            double height = getHeight() - 2 * pad;
            // Longitude is scaled by the cosine of the mid latitude so east–west and north–south
            // distances share a scale; for example, at 50° one degree of longitude counts as about
            // 0.64 of a degree of latitude.
            double cos = Math.cos(Math.toRadians((minLat + maxLat) / 2));
            // The 1e-6 floor avoids division by zero when all fixes lie on one line or one point.
            double spanX = Math.max(1e-6, (maxLon - minLon) * cos);
            double spanY = Math.max(1e-6, maxLat - minLat);
            // One scale for both axes keeps the aspect ratio; x0 and y0 centre the shape inside
            // the padding.
            double scale = Math.min(width / spanX, height / spanY);
            double x0 = pad + (width - spanX * scale) / 2;
            double y0 = pad + (height - spanY * scale) / 2;

            g.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // Integer.MIN_VALUE marks "no previous point", so the first fix starts the line
            // without drawing. Rows without a fix are skipped, so the line bridges gaps directly.
            int lastX = Integer.MIN_VALUE;
            int lastY = 0;
            int firstRow = -1;
            int lastRow = -1;
            for (int i = 0; i < recording.rows(); i++) {
                if (Double.isNaN(recording.lat[i]) || Double.isNaN(recording.lon[i])) continue;
                if (firstRow < 0) firstRow = i;
                lastRow = i;
                int x = (int) Math.round(x0 + (recording.lon[i] - minLon) * cos * scale);
                // Screen y grows downward, so latitude is measured from maxLat to put north at the
                // top.
                int y = (int) Math.round(y0 + (maxLat - recording.lat[i]) * scale);
                if (lastX != Integer.MIN_VALUE) {
                    // Each segment is coloured by the speed at its end row, with bands below 30,
                    // below 80, below 110 and above; a missing speed uses the accent colour.
                    double speed = recording.gpsSpeed[i];
                    g.setColor(Double.isNaN(speed) ? Theme.ACCENT
                            : speed < 30 ? Theme.GREEN : speed < 80 ? Theme.ACCENT : speed < 110 ? Theme.AMBER : Theme.RED);
                    g.drawLine(lastX, lastY, x, y);
                }
                lastX = x;
                lastY = y;
            }
            dot(g, firstRow, x0, y0, minLon, maxLat, cos, scale, Theme.GREEN, 6);
            dot(g, lastRow, x0, y0, minLon, maxLat, cos, scale, Theme.RED, 6);

            int current = cursor;
            while (current > 0 && current < recording.rows() && Double.isNaN(recording.lat[current])) current--;
            // No dot is drawn when the cursor is -1 or no earlier row has a fix.
            if (current >= 0 && current < recording.rows() && !Double.isNaN(recording.lat[current]))
                dot(g, current, x0, y0, minLon, maxLat, cos, scale, Color.WHITE, 8);

            g.setColor(Theme.MUTED);
            g.setFont(Theme.font(11));
            // spanX is already in latitude-equivalent degrees, so multiplying by 111320 metres per
            // degree gives the map width in metres. For example, 0.05 gives about 5566 m, shown as
            // "šířka 5.6 km"; widths up to 2000 m are shown in whole metres.
            double distX = spanX * 111_320;
            g.drawString(distX > 2000 ? String.format(Theme.CS, "šířka %.1f km", distX / 1000)
                    : String.format(Theme.CS, "šířka %.0f m", distX), pad, getHeight() - 6);
        }

        /**
         * Uses the same projection as the track line so dots sit exactly on it; a negative row
         * draws nothing.
         */
        private void dot(Graphics2D g, int row, double x0, double y0, double minLon, double maxLat,
                         double cos, double scale, Color color, int radius) {
            if (row < 0) return;
            g.setColor(color);
            g.fillOval((int) Math.round(x0 + (recording.lon[row] - minLon) * cos * scale) - radius,
                    (int) Math.round(y0 + (maxLat - recording.lat[row]) * scale) - radius,
                    2 * radius, 2 * radius);
        }
    }
}
