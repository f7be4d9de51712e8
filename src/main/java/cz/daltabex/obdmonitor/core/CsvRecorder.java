/*
 * Writes recordings in the column layout that the reader expects, built by header() and line(). An
 * instance holds at most one open file: start() creates a new file and writes the header, row()
 * appends one line with its elapsed time measured from the start() baseline, and stop() closes the
 * file. mark() sets a marker that only the next row carries. Every instance method is
 * synchronized, so recording, marking and snapshot copies made from different threads do not
 * interleave in the writer.
 */
package cz.daltabex.obdmonitor.core;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** Writes CSV recordings. Missing or invalid values are written as empty cells, never as zero. */
public final class CsvRecorder {
    /**
     * values holds one slot per Metric, indexed by ordinal, and line() writes them in that order,
     * so the array must have exactly Metric.values().length entries.
     */
    public static final class Sample {
        public final boolean demo; public final long epochMs, elapsedMs; public final double[] values;
        public final double lph, tripKm, tripFuel, average; public final String source; public final Gps gps;
        public final double acceleration, sensorG;
        /** Compact diagnostic parameters (without acceleration/g, stored in dedicated columns). */
        public String parameters = "";
        public Sample(boolean demo, long epochMs, long elapsedMs, double[] values, double lph,
                      String source, double tripKm, double tripFuel, double average, Gps gps) {
            this(demo, epochMs, elapsedMs, values, lph, source, tripKm, tripFuel, average, gps, Double.NaN, Double.NaN);
        }
        public Sample(boolean demo, long epochMs, long elapsedMs, double[] values, double lph,
                      String source, double tripKm, double tripFuel, double average, Gps gps,
                      double acceleration, double sensorG) {
            this.demo = demo; this.epochMs = epochMs; this.elapsedMs = elapsedMs; this.values = values;
            this.lph = lph; this.source = source; this.tripKm = tripKm; this.tripFuel = tripFuel;
            this.average = average; this.gps = gps; this.acceleration = acceleration; this.sensorG = sensorG;
        }
        public static double[] values(Telemetry.Snapshot snapshot, long now) {
            double[] result = new double[Metric.values().length];
            for (Metric metric : Metric.values()) result[metric.ordinal()] = snapshot.fresh(metric, now);
            return result;
        }
        public double get(Metric metric) { return values[metric.ordinal()]; }
    }
    /**
     * The column order here must match the cell order in line(): metrics in enum order, then
     * consumption, its source, trip, average, marker, five GPS cells, acceleration, g and
     * parameters.
     */
    public static String header() {
        StringBuilder builder = new StringBuilder("source;timestamp_utc;elapsed_ms");
        for (Metric metric : Metric.values()) builder.append(';').append(metric.csvColumn());
        builder.append(";consumption_lph;consumption_source;trip_km;trip_fuel_l;average_l_100km;marker;lat;lon;alt_m;gps_speed_km_h;gps_accuracy_m;acceleration_m_s2;sensor_g;parameters_v1\n");
        return builder.toString();
    }
    public static String line(Sample sample, long elapsed, int marker) {
        // The reader treats the recording as demo when any row carries DEMO in this first column.
        StringBuilder row = new StringBuilder(sample.demo ? "DEMO" : "LIVE");
        row.append(';').append(Instant.ofEpochMilli(sample.epochMs)).append(';')
                .append(elapsed);
        for (double value : sample.values) row.append(';').append(number(value));
        row.append(';').append(number(sample.lph)).append(';').append(sample.source).append(';')
                .append(number(sample.tripKm)).append(';').append(number(sample.tripFuel)).append(';')
                .append(number(sample.average)).append(';').append(marker > 0 ? Integer.toString(marker) : "");
        // GPS is written only when it is present and fresh at the sample's epoch time. Otherwise
        // five empty cells keep the later columns aligned.
        Gps gps = sample.gps == null || !sample.gps.fresh(sample.epochMs) ? null : sample.gps;
        if (gps != null) row.append(';').append(String.format(Locale.US, "%.6f;%.6f", gps.lat, gps.lon))
                .append(';').append(number(gps.altitude)).append(';').append(number(gps.speedKmh))
                .append(';').append(number(gps.accuracyM));
        else row.append(";;;;;");
        return row.append(';').append(number(sample.acceleration)).append(';')
                .append(number(sample.sensorG)).append(';')
                .append(sample.parameters).append('\n').toString();
    }
    /**
     * Picks the first free name among base.csv, base_2.csv, and so on up to base_99.csv.
     * createNewFile creates the file only if it does not exist, so an existing recording is never
     * reused. If base.csv and base_2.csv exist, the result is base_3.csv.
     */
    public static File newFile(File directory, String baseName) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Nelze vytvořit složku záznamů");
        File file = new File(directory, baseName + ".csv"); int i = 2;
        while (!file.createNewFile()) {
            if (i > 99) throw new IOException("Nelze vytvořit soubor záznamu");
            file = new File(directory, baseName + "_" + i++ + ".csv");
        }
        return file;
    }
    /**
     * Formats in UTC, not the device's zone, so file names do not depend on the local time zone.
     */
    public static String stamp(long epochMs) {
        return DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")
                .withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(epochMs));
    }
    private BufferedWriter writer; private File file; private long started, rows; private int markers, pendingMarker;
    /**
     * Any open recording is closed first. The header is flushed at once so that a new file is
     * readable even before its first row. elapsedMs becomes the zero point for the elapsed column.
     */
    public synchronized void start(File directory, boolean demo, long elapsedMs) throws IOException {
        stop();
        file = newFile(directory, (demo ? "DEMO_" : "") + "CarsLog_" + stamp(System.currentTimeMillis()));
        writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(file), StandardCharsets.UTF_8));
        writer.write(header()); writer.flush();
        rows = 0; started = elapsedMs; markers = 0; pendingMarker = 0;
    }
    public synchronized void row(Telemetry.Snapshot snapshot, long now, double lph, String source,
                                 TripComputer trip) throws IOException {
        // The wall clock fills the timestamp cell and now fills elapsed. GPS is always null here,
        // so these rows get empty GPS cells.
        row(new Sample(snapshot.state == Telemetry.State.DEMO, System.currentTimeMillis(), now,
                Sample.values(snapshot, now), lph, source, trip.distanceKm(), trip.fuelLitres(), trip.averageL100(), null), now);
    }
    /**
     * Does nothing unless start() has run. A pending marker is written once and then cleared, and
     * the writer is flushed every fourth row, after rows 4, 8 and so on.
     */
    public synchronized void row(Sample sample, long now) throws IOException {
        if (writer == null) return;
        writer.write(line(sample, now - started, pendingMarker));
        pendingMarker = 0; rows++; if (rows % 4 == 0) writer.flush();
    }
    public synchronized long startedAt() { return started; }
    /**
     * Clearing writer in finally ends the recording even if close throws. file is kept, so
     * filename() still names the last recording while file() returns null.
     */
    public synchronized void stop() throws IOException { if (writer != null) { try { writer.close(); } finally { writer = null; } } }
    public synchronized boolean active() { return writer != null; }
    /**
     * Returns 0 when not recording. Each call raises the counter, but if it is called twice before
     * the next row, only the later number reaches the file.
     */
    public synchronized int mark() { if (writer == null) return 0; pendingMarker = ++markers; return pendingMarker; }
    public synchronized File file() { return writer == null ? null : file; }
    public synchronized long rows() { return rows; }
    public synchronized String filename() { return file == null ? "" : file.getName(); }
    /** Copies a recording file into the given directory, flushing the active recording first. */
    public synchronized File snapshot(File sourceFile, File directory) throws IOException {
        if (writer != null) writer.flush();
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Nelze vytvořit export");
        // The copy keeps the source's file name, and FileOutputStream replaces any file of that
        // name already in the directory.
        File target = new File(directory, sourceFile.getName());
        try (InputStream in = new FileInputStream(sourceFile);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[16 * 1024]; int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
        }
        return target;
    }
    /**
     * Non-finite values become empty cells, which the reader turns back into NaN. Finite values
     * get five decimals with a dot, so 12.3 becomes 12.30000.
     */
    static String number(double value) {
        return Double.isNaN(value) || Double.isInfinite(value) ? "" : String.format(Locale.US, "%.5f", value);
    }
}
