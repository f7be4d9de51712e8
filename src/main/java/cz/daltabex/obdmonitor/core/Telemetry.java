/*
 * Holds the live state of a connection behind one lock: status, identity, latest metric values,
 * running statistics, bounded per-metric histories, trouble codes, markers, events and a text log.
 * Producers call put, status, event and the other setters. Readers take snapshot(), which copies
 * the collections so they can be read without the lock, or history() for one metric's points. Most
 * mutators bump revision, so a reader can compare snapshots to see whether anything changed.
 * reset() clears the vehicle data but keeps state, message and the log.
 */
package cz.daltabex.obdmonitor.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sdílený stav telemetrie. Všechny metody jsou synchronizované.
 */
public final class Telemetry {
    public enum State { DISCONNECTED, CONNECTING, INITIALIZING, LIVE, DEMO, ERROR }

    public static final class Value {
        /**
         * Also the floor for maxAgeMs: a shorter requested age is raised to 6000 ms.
         */
        public static final long DEFAULT_MAX_AGE_MS = 6_000L;

        public final double number;
        public final long timeMs;
        public final long maxAgeMs;

        public Value(double number, long timeMs) {
            this(number, timeMs, DEFAULT_MAX_AGE_MS);
        }

        public Value(double number, long timeMs, long maxAgeMs) {
            this.number = number;
            this.timeMs = timeMs;
            this.maxAgeMs = Math.max(DEFAULT_MAX_AGE_MS, maxAgeMs);
        }

        public boolean fresh(long nowMs) {
            // A timestamp in the future counts as stale, as does one older than maxAgeMs; time
            // 10000 with the default age is fresh from 10000 to 16000.
            return nowMs >= timeMs && nowMs - timeMs <= maxAgeMs;
        }
    }

    public static final class Point {
        public final long time;
        public final double value;

        public Point(long time, double value) {
            this.time = time;
            this.value = value;
        }
    }

    /**
     * Immutable; add returns a new instance. min and max stay NaN while count is 0, and average()
     * then gives NaN.
     */
    public static final class Stat {
        public final int count;
        public final double min;
        public final double max;
        public final double sum;

        Stat(int count, double min, double max, double sum) {
            this.count = count;
            this.min = min;
            this.max = max;
            this.sum = sum;
        }

        public double average() {
            return count == 0 ? Double.NaN : sum / count;
        }

        Stat add(double value) {
            return count == 0 ? new Stat(1, value, value, value)
                    : new Stat(count + 1, Math.min(min, value), Math.max(max, value), sum + value);
        }

        /**
         * Counts points with time in [from, to], both ends inclusive, and skips NaN values.
         */
        public static Stat of(List<Point> points, long from, long to) {
            Stat stat = new Stat(0, Double.NaN, Double.NaN, 0);
            for (Point p : points) {
                if (p.time >= from && p.time <= to && !Double.isNaN(p.value)) stat = stat.add(p.value);
            }
            return stat;
        }
    }

    public static final class Marker {
        public final int number;
        public final long time;

        public Marker(int number, long time) {
            this.number = number;
            this.time = time;
        }
    }

    /**
     * Per-metric cap; put drops the oldest points beyond it.
     */
    public static final int HISTORY_POINTS = 1200;

    public static final class Snapshot {
        public final State state;
        public final String message;
        public final String adapter;
        public final String protocol;
        public final String ecu;
        public final Map<Metric, Value> values;
        public final Map<Metric, Stat> stats;
        public final Set<Metric> supported;
        public final List<String> dtcs;
        public final String dtcStatus;
        public final DiagnosticReport diagnostics;
        public final List<Marker> markers;
        public final List<Events.Event> events;
        public final long revision;

        /**
         * Runs inside synchronized snapshot(), so every field comes from one moment. Collections
         * are copied; diagnostics is shared as the same object.
         */
        Snapshot(Telemetry t) {
            state = t.state;
            message = t.message;
            adapter = t.adapter;
            protocol = t.protocol;
            ecu = t.ecu;
            values = new EnumMap<>(t.values);
            stats = new EnumMap<>(t.stats);
            supported = EnumSet.noneOf(Metric.class);
            supported.addAll(t.supported);
            dtcs = new ArrayList<>(t.dtcs);
            dtcStatus = t.dtcStatus;
            diagnostics = t.diagnostics;
            markers = new ArrayList<>(t.markers);
            events = new ArrayList<>(t.events);
            revision = t.revision;
        }

        public double fresh(Metric metric, long nowMs) {
            Value value = values.get(metric);
            // NaN both when the metric was never set and when its value is stale.
            return value == null || !value.fresh(nowMs) ? Double.NaN : value.number;
        }

        public boolean active() {
            return state == State.LIVE || state == State.DEMO;
        }
    }

    private State state = State.DISCONNECTED;
    private String message = "Vyber adaptér nebo spusť demo";
    private String adapter = "";
    private String protocol = "";
    private String ecu = "";
    private String dtcStatus = "Závady zatím nebyly načteny.";
    private final EnumMap<Metric, Value> values = new EnumMap<>(Metric.class);
    private final EnumMap<Metric, Stat> stats = new EnumMap<>(Metric.class);
    private final EnumMap<Metric, ArrayDeque<Point>> histories = new EnumMap<>(Metric.class);
    private final Set<Metric> supported = EnumSet.noneOf(Metric.class);
    private final List<String> dtcs = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Events.Event> events = new ArrayList<>();

    private DiagnosticReport diagnostics;

    /** Posledních 200 řádků logu. */
    private final ArrayDeque<String> log = new ArrayDeque<>();
    /**
     * Incremented by most mutators; identity() and log() leave it unchanged.
     */
    private long revision;

    /**
     * state, message and the log survive, so the current status line stays visible after a reset.
     */
    public synchronized void reset() {
        values.clear();
        histories.clear();
        stats.clear();
        supported.clear();
        dtcs.clear();
        markers.clear();
        events.clear();
        diagnostics = null;
        adapter = "";
        protocol = "";
        ecu = "";
        dtcStatus = "Závady zatím nebyly načteny.";
        revision++;
    }

    public synchronized void resetStats() {
        stats.clear();
        revision++;
    }

    public synchronized void status(State state, String message) {
        this.state = state;
        this.message = message;
        revision++;
    }

    public synchronized void identity(String adapter, String protocol, String ecu) {
        this.adapter = adapter;
        this.protocol = protocol;
        this.ecu = ecu;
    }

    public synchronized void supported(Collection<Metric> metrics) {
        supported.clear();
        supported.addAll(metrics);
        revision++;
    }

    public synchronized void unsupported(Metric metric) {
        if (supported.remove(metric)) {
            // Only the current value is dropped; the metric's stats and history remain until
            // reset.
            values.remove(metric);
            revision++;
        }
    }

    public synchronized void put(Metric metric, double value, long nowMs) {
        put(metric, value, nowMs, Value.DEFAULT_MAX_AGE_MS);
    }

    public synchronized void put(Metric metric, double value, long nowMs, long maxAgeMs) {
        values.put(metric, new Value(value, nowMs, maxAgeMs));
        Stat old = stats.get(metric);
        // The first value starts from an empty Stat, so count becomes 1 and min, max and sum all
        // equal the value. NaN (no reading, e.g. no GPS fix) is skipped, as in Stat.of.
        if (!Double.isNaN(value)) stats.put(metric, old == null
                ? new Stat(0, Double.NaN, Double.NaN, 0).add(value) : old.add(value));

        ArrayDeque<Point> history = histories.get(metric);
        if (history == null) {
            history = new ArrayDeque<>();
            histories.put(metric, history);
        }
        // After appending, the oldest points are removed until at most HISTORY_POINTS remain.
        history.add(new Point(nowMs, value));
        while (history.size() > HISTORY_POINTS) history.removeFirst();
        revision++;
    }

    public synchronized int marker(long nowMs) {
        // Numbers run 1, 2, 3 in creation order and restart at 1 after reset() empties the list.
        int number = markers.size() + 1;
        markers.add(new Marker(number, nowMs));
        revision++;
        return number;
    }

    public synchronized void event(Events.Event event) {
        // Capped at 200 entries, oldest removed first.
        events.add(event);
        while (events.size() > 200) events.remove(0);
        revision++;
    }

    public synchronized Snapshot snapshot() {
        return new Snapshot(this);
    }

    public synchronized List<Point> history(Metric metric) {
        ArrayDeque<Point> h = histories.get(metric);
        // Returns a copy, so the caller can iterate while put keeps appending.
        return h == null ? new ArrayList<>() : new ArrayList<>(h);
    }

    public synchronized void dtcs(List<String> codes, String status) {
        dtcs.clear();
        dtcs.addAll(codes);
        dtcStatus = status;
        revision++;
    }

    public synchronized void diagnostics(DiagnosticReport report) {
        diagnostics = report;
        revision++;
    }

    public synchronized void log(String line) {
        // Keeps the latest 200 lines. The log is not part of Snapshot and is read through logText.
        log.add(line);
        while (log.size() > 200) log.removeFirst();
    }

    public synchronized String logText() {
        StringBuilder sb = new StringBuilder();
        // Every line ends with a newline, including the last.
        for (String line : log) sb.append(line).append('\n');
        return sb.toString();
    }
}
