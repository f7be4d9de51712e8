/*
 * Parses a semicolon-separated recording into column arrays, one slot per data row, with NaN
 * wherever a cell is missing, empty or not a finite number. The header line is read first to map
 * column names to indexes, and the method fails unless it finds an elapsed_ms column and at least
 * one Metric column. Data rows then fill arrays that double in size as needed, and the arrays are
 * trimmed to the real row count at the end. Recording holds the result and answers lookups by row
 * or by elapsed time. writeGpx turns its GPS columns into a track.
 */
package cz.daltabex.obdmonitor.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** Reads CarsLog CSV recordings back into memory, limited to MAX_ROWS rows and MAX_LINE characters per line. */
public final class CsvReader {
    public static final int MAX_ROWS = 50_000;
    public static final int MAX_LINE = 256 * 1024;
    private CsvReader() {}

    /**
     * Every array holds one entry per accepted data row, so the same index means the same row in
     * all of them. Missing values are NaN, and a clock value that could not be parsed is
     * Long.MIN_VALUE.
     */
    public static final class Recording {
        public final boolean demo;
        public final long[] time;
        public final long[] clock;
        public final Map<Metric, double[]> values;
        public final double[] consumption, tripKm, tripFuel;
        public final Map<String, double[]> context = new LinkedHashMap<>();
        /**
         * These arrays and parameters are assigned after construction, so they are left non-final.
         * The reader always fills them, even when the file has no GPS columns, and then they are
         * all NaN.
         */
        public double[] lat, lon, alt, gpsSpeed;
        public String[] parameters;
        public final TreeMap<Integer, Integer> markers;
        Recording(boolean demo, long[] time, long[] clock, Map<Metric, double[]> values,
                  double[] consumption, double[] tripKm, double[] tripFuel, TreeMap<Integer, Integer> markers) {
            this.demo = demo; this.time = time; this.clock = clock; this.values = values;
            this.consumption = consumption; this.tripKm = tripKm; this.tripFuel = tripFuel; this.markers = markers;
        }
        public int rows() { return time.length; }
        /**
         * Returns Long.MIN_VALUE both for a row out of range and for a row whose timestamp_utc was
         * empty or could not be parsed.
         */
        public long clockAt(int row) { return row >= 0 && row < clock.length ? clock[row] : Long.MIN_VALUE; }
        public long durationMs() { return time.length == 0 ? 0 : time[time.length - 1] - time[0]; }
        /**
         * True as soon as any row has a latitude, even if every other row lacks one.
         */
        public boolean hasGps() {
            if (lat == null) return false;
            for (double v : lat) if (!Double.isNaN(v)) return true;
            return false;
        }
        /**
         * Lists only metrics that have at least one real value, in the order Metric.values()
         * gives, not in the order of the file's columns.
         */
        public List<Metric> metrics() {
            List<Metric> result = new ArrayList<>();
            for (Metric metric : Metric.values()) {
                double[] series = values.get(metric);
                if (series == null) continue;
                for (double value : series) if (!Double.isNaN(value)) { result.add(metric); break; }
            }
            return result;
        }
        /**
         * Returns the row nearest in time, and a tie goes to the earlier row. For time [0, 500,
         * 1000] and query 750, binarySearch gives -3, so upper is 2, and 750-500 equals 1000-750,
         * which returns row 1. Queries before the start or past the end clamp to the first or last
         * row. Binary search is valid because the reader never lets time decrease.
         */
        public int indexAt(long timeMs) {
            if (time.length == 0) return -1;
            int raw = Arrays.binarySearch(time, timeMs);
            if (raw >= 0) return raw;
            int upper = -raw - 1;
            if (upper <= 0) return 0;
            if (upper >= time.length) return time.length - 1;
            return timeMs - time[upper - 1] <= time[upper] - timeMs ? upper - 1 : upper;
        }
        /**
         * Both ends of the range are inclusive, and rows where this metric is NaN are left out.
         */
        public List<Telemetry.Point> points(Metric metric, long startMs, long endMs) {
            List<Telemetry.Point> result = new ArrayList<>();
            double[] series = values.get(metric);
            if (series == null) return result;
            for (int row = 0; row < time.length; row++) {
                if (time[row] >= startMs && time[row] <= endMs && !Double.isNaN(series[row]))
                    result.add(new Telemetry.Point(time[row], series[row]));
            }
            return result;
        }
        /**
         * Falls back to the nearest earlier real value, looking back at most 29 rows before the
         * requested one. A row past the end is clamped to the last row before the search.
         */
        public double valueAt(Metric metric, int row) {
            double[] series = values.get(metric);
            if (series == null || row < 0) return Double.NaN;
            for (int i = Math.min(row, series.length - 1); i >= 0 && i > row - 30; i--)
                if (!Double.isNaN(series[i])) return series[i];
            return Double.NaN;
        }
    }

    public static Recording read(File file) throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            return read(reader);
        }
    }

    /**
     * The method keeps no state of its own and throws IOException for an empty input, an unknown
     * header, too many rows, a line longer than MAX_LINE, more than 256 cells or oversized
     * parameter text.
     */
    public static Recording read(BufferedReader reader) throws IOException {
        String first = boundedLine(reader);
        if (first == null) throw new IOException("Soubor je prázdný");
        // Strips a leading byte-order mark so that the first column name matches.
        if (first.startsWith("\uFEFF")) first = first.substring(1);
        // The limit of -1 keeps trailing empty cells, so column indexes stay aligned even when the
        // last cells are blank.
        String[] head = first.split(";", -1);
        int latCol = -1, lonCol = -1, altCol = -1, speedCol = -1, parametersCol = -1;
        List<String> parameterValues = new ArrayList<>();
        long parameterChars = 0;
        Map<String, Integer> contextColumns = new LinkedHashMap<>();
        Map<String, List<Double>> contextValues = new LinkedHashMap<>();
        int elapsedCol = -1, utcCol = -1, sourceCol = -1, consumptionCol = -1, tripCol = -1,
            fuelCol = -1, markerCol = -1;
        Map<Integer, Metric> metricByColumn = new HashMap<>();
        for (int i = 0; i < head.length; i++) {
            String name = head[i].trim();
            // These context columns are also stored as generic per-row series in
            // Recording.context, keyed by header name.
            if (Arrays.asList("gps_accuracy_m", "acceleration_m_s2", "sensor_g", "average_l_100km").contains(name)) {
                contextColumns.put(name, i); contextValues.put(name, new ArrayList<>());
            }
            switch (name) {
                case "parameters_v1": parametersCol = i; break;
                case "elapsed_ms": elapsedCol = i; break;
                case "timestamp_utc": utcCol = i; break;
                case "lat": latCol = i; break;
                case "lon": lonCol = i; break;
                case "alt_m": altCol = i; break;
                case "gps_speed_km_h": speedCol = i; break;
                case "source": sourceCol = i; break;
                case "consumption_lph": consumptionCol = i; break;
                case "trip_km": tripCol = i; break;
                case "trip_fuel_l": fuelCol = i; break;
                case "marker": markerCol = i; break;
                // Any header name not matched above is looked up among Metric csvColumn names, and
                // names that match nothing are ignored.
                default:
                    for (Metric metric : Metric.values())
                        if (metric.csvColumn().equals(name)) { metricByColumn.put(i, metric); break; }
            }
        }
        if (elapsedCol < 0 || metricByColumn.isEmpty())
            throw new IOException("Neznámý formát CSV – nejde o záznam CarsLog");

        // The arrays start at 2048 rows and grow by doubling, so 2048 becomes 4096 and so on up to
        // 32768, and the next step is capped at MAX_ROWS, 50000.
        int capacity = 2048, row = 0; boolean demo = false;
        long[] time = new long[capacity], clock = new long[capacity];
        Map<Metric, double[]> values = new EnumMap<>(Metric.class);
        for (Metric metric : metricByColumn.values()) values.put(metric, nanArray(capacity));
        double[] consumption = nanArray(capacity), tripKm = nanArray(capacity), tripFuel = nanArray(capacity);
        double[] lat = nanArray(capacity), lon = nanArray(capacity), alt = nanArray(capacity), gpsSpeed = nanArray(capacity);
        TreeMap<Integer, Integer> markers = new TreeMap<>();
        long previousTime = Long.MIN_VALUE;
        String line;
        while ((line = boundedLine(reader)) != null) {
            // Blank lines are skipped and do not count toward MAX_ROWS.
            if (line.trim().isEmpty()) continue;
            if (row >= MAX_ROWS) throw new IOException("Záznam překročil limit " + MAX_ROWS + " řádků. Rozděl jej na kratší úseky.");
            String[] cells = line.split(";", -1);
            // A row too short to reach elapsed_ms is dropped silently, so it adds nothing to the
            // parameter and context lists either.
            if (cells.length <= elapsedCol) continue;
            if (cells.length > 256) throw new IOException("Příliš mnoho sloupců CSV");
            if (row == capacity) {
                int previous = capacity;
                capacity = Math.min(MAX_ROWS, capacity * 2);
                time = Arrays.copyOf(time, capacity); clock = Arrays.copyOf(clock, capacity);
                for (Map.Entry<Metric, double[]> entry : values.entrySet())
                    values.put(entry.getKey(), grow(entry.getValue(), capacity, previous));
                consumption = grow(consumption, capacity, previous); tripKm = grow(tripKm, capacity, previous);
                tripFuel = grow(tripFuel, capacity, previous); lat = grow(lat, capacity, previous);
                lon = grow(lon, capacity, previous); alt = grow(alt, capacity, previous);
                gpsSpeed = grow(gpsSpeed, capacity, previous);
            }
            String parameterValue = parametersCol >= 0 && parametersCol < cells.length ? cells[parametersCol] : "";
            // Counts two bytes per char, so the 64 MiB limit allows about 32 million characters of
            // parameter text across all rows.
            parameterChars += parameterValue.length() * 2L;
            if (parameterChars > 64L * 1024 * 1024) throw new IOException("Záznam parametrů je příliš velký. Rozděl jej na kratší úseky.");
            parameterValues.add(parameterValue);
            for (Map.Entry<String, Integer> entry : contextColumns.entrySet())
                contextValues.get(entry.getKey()).add(entry.getValue() < cells.length ? parse(cells[entry.getValue()]) : Double.NaN);
            row++;
            double elapsed = parse(cells[elapsedCol]);
            // Missing elapsed time continues 500 ms after the previous row; time never goes backwards
            long value = Double.isFinite(elapsed) ? (long) elapsed
                    : (previousTime == Long.MIN_VALUE ? 0 : previousTime + 500);
            // Clamps backward jumps to the previous time, so elapsed values 1000, blank, 900
            // become 1000, 1500, 1500.
            if (value < previousTime) value = previousTime;
            time[row - 1] = previousTime = value;
            clock[row - 1] = Long.MIN_VALUE;
            // The recording counts as demo if any row has the source cell exactly DEMO.
            if (sourceCol >= 0 && sourceCol < cells.length && cells[sourceCol].equals("DEMO")) demo = true;
            if (utcCol >= 0 && utcCol < cells.length && !cells[utcCol].trim().isEmpty()) {
                // A timestamp that Instant.parse rejects leaves the clock at Long.MIN_VALUE, and
                // reading goes on.
                try { clock[row - 1] = Instant.parse(cells[utcCol].trim()).toEpochMilli(); }
                catch (RuntimeException ignored) {}
            }
            for (Map.Entry<Integer, Metric> entry : metricByColumn.entrySet())
                if (entry.getKey() < cells.length) values.get(entry.getValue())[row - 1] = parse(cells[entry.getKey()]);
            if (consumptionCol >= 0 && consumptionCol < cells.length) consumption[row - 1] = parse(cells[consumptionCol]);
            if (tripCol >= 0 && tripCol < cells.length) tripKm[row - 1] = parse(cells[tripCol]);
            if (fuelCol >= 0 && fuelCol < cells.length) tripFuel[row - 1] = parse(cells[fuelCol]);
            // Latitude and longitude are read only as a pair, so a row never gets one without the
            // other.
            if (latCol >= 0 && lonCol >= 0 && latCol < cells.length && lonCol < cells.length) {
                lat[row - 1] = parse(cells[latCol]); lon[row - 1] = parse(cells[lonCol]);
            }
            if (altCol >= 0 && altCol < cells.length) alt[row - 1] = parse(cells[altCol]);
            if (speedCol >= 0 && speedCol < cells.length) gpsSpeed[row - 1] = parse(cells[speedCol]);
            if (markerCol >= 0 && markerCol < cells.length) {
                double marker = parse(cells[markerCol]);
                // Only finite, positive markers are kept, keyed by zero-based row index. The value
                // is truncated to int, so 2.9 becomes 2.
                if (Double.isFinite(marker) && marker > 0) markers.put(row - 1, (int) marker);
            }
        }
        // Trims every array from its grown capacity down to the number of accepted rows.
        time = Arrays.copyOf(time, row); clock = Arrays.copyOf(clock, row);
        for (Map.Entry<Metric, double[]> entry : values.entrySet())
            values.put(entry.getKey(), Arrays.copyOf(entry.getValue(), row));
        consumption = Arrays.copyOf(consumption, row); tripKm = Arrays.copyOf(tripKm, row);
        tripFuel = Arrays.copyOf(tripFuel, row); lat = Arrays.copyOf(lat, row);
        lon = Arrays.copyOf(lon, row); alt = Arrays.copyOf(alt, row); gpsSpeed = Arrays.copyOf(gpsSpeed, row);
        Recording recording = new Recording(demo, time, clock, values, consumption, tripKm, tripFuel, markers);
        for (Map.Entry<String, List<Double>> entry : contextValues.entrySet()) {
            double[] data = new double[row];
            for (int i = 0; i < row; i++) data[i] = entry.getValue().get(i);
            recording.context.put(entry.getKey(), data);
        }
        recording.parameters = parameterValues.toArray(new String[0]);
        recording.lat = lat; recording.lon = lon; recording.alt = alt; recording.gpsSpeed = gpsSpeed;
        return recording;
    }

    /** Writes recorded GPS points as a GPX track. */
    public static void writeGpx(Recording recording, Writer writer, String name) throws IOException {
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" creator=\"CarsLog Diagnostika\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
                + "<trk><name>" + name.replace("&", "&amp;").replace("<", "&lt;") + "</name><trkseg>\n");
        for (int row = 0; row < recording.rows(); row++) {
            if (recording.lat == null || Double.isNaN(recording.lat[row])
                    || Double.isNaN(recording.lon[row])) continue;
            writer.write(String.format(Locale.US, "<trkpt lat=\"%.6f\" lon=\"%.6f\">",
                    recording.lat[row], recording.lon[row]));
            if (!Double.isNaN(recording.alt[row]))
                writer.write(String.format(Locale.US, "<ele>%.1f</ele>", recording.alt[row]));
            if (recording.clock[row] != Long.MIN_VALUE)
                writer.write("<time>" + Instant.ofEpochMilli(recording.clock[row]) + "</time>");
            writer.write("</trkpt>\n");
        }
        writer.write("</trkseg></trk>\n</gpx>\n");
    }

    /**
     * Copies source into an array of the given size and sets indexes from valid up to size to NaN.
     */
    private static double[] grow(double[] source, int size, int valid) {
        double[] bigger = Arrays.copyOf(source, size);
        Arrays.fill(bigger, valid, size, Double.NaN);
        return bigger;
    }

    /**
     * Reads char by char, so the MAX_LINE check can stop an endless line before it is built in
     * full. Carriage returns are dropped and a newline ends the line. It returns null only at end
     * of input with nothing read, so a last line with no trailing newline is still returned.
     */
    private static String boundedLine(BufferedReader reader) throws IOException {
        StringBuilder line = new StringBuilder();
        int value;
        while ((value = reader.read()) != -1) {
            if (value == '\n') break;
            if (value != '\r') line.append((char) value);
            if (line.length() > MAX_LINE) throw new IOException("Příliš dlouhý řádek CSV");
        }
        return value == -1 && line.length() == 0 ? null : line.toString();
    }

    private static double[] nanArray(int size) { double[] values = new double[size]; Arrays.fill(values, Double.NaN); return values; }
    /**
     * Maps null, blank, unparseable, infinite and NaN input to NaN, so callers only ever see
     * finite numbers or NaN.
     */
    private static double parse(String value) {
        if (value == null) return Double.NaN;
        value = value.trim();
        if (value.isEmpty()) return Double.NaN;
        try { double result = Double.parseDouble(value); return Double.isFinite(result) ? result : Double.NaN; }
        catch (NumberFormatException e) { return Double.NaN; }
    }
}
