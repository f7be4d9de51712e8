/*
 * Writes samples into a chain of CSV segment files in one directory, each covering a stretch of
 * drive time rather than wall-clock time. Drive time (elapsed) grows by the gap between sample
 * timestamps, capped at MAX_GAP_MS, and stops across pause(). Each file name holds the segment's
 * start and, once the segment is closed, its end, as zero-padded 12-digit numbers, so range()
 * reads the bounds without opening the file and sorting by name orders segments by start. The
 * constructor first renames leftover "_open" files and then resumes elapsed from the newest
 * segment's end. On each new segment, rotate() closes the old one, opens the next and prunes by
 * retention.
 */
package cz.daltabex.obdmonitor.core;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Kruhový segmentovaný záznam jízdy. Soubor = segment jízdního času.
 */
public final class RollingLog implements Closeable {
    /**
     * Largest gap counted per sample: for samples at epoch 1000, 1500 and 9000 ms, elapsed grows
     * by 0, 500 and then only 2000.
     */
    private static final long MAX_GAP_MS = 2000;

    private final File dir;
    private final long segmentMs;
    /**
     * Volatile because retention(long) writes it without the lock the synchronized methods take.
     */
    private volatile long retentionMs;

    private long currentStart = -1;
    /**
     * -1 means no drive time yet (empty directory or after clear()); the first add then starts
     * elapsed at 0.
     */
    private long elapsed = -1;
    /**
     * -1 after pause() or clear(), so the first sample afterwards adds no gap.
     */
    private long lastEpoch = -1;
    private BufferedWriter writer;
    private File current;
    private int rows;

    public RollingLog(File dir, long retentionMs, long segmentMs) {
        this.dir = dir;
        this.retentionMs = retentionMs;
        this.segmentMs = segmentMs;
        dir.mkdirs();
        closeLeftovers();
        elapsed = lastElapsed();
    }

    public void retention(long retentionMs) { this.retentionMs = retentionMs; }
    public long retention() { return retentionMs; }

    /** Připíše vzorek; odstup od minulého vzorku je omezen, stání se nepočítá. */
    public synchronized void add(CsvRecorder.Sample sample, int marker) throws IOException {
        // Clamped to 0..MAX_GAP_MS, so a clock stepping backwards adds nothing and a long stop
        // adds at most two seconds.
        long delta = lastEpoch < 0 ? 0 : Math.max(0, Math.min(MAX_GAP_MS, sample.epochMs - lastEpoch));
        elapsed = elapsed < 0 ? 0 : elapsed + delta;
        lastEpoch = sample.epochMs;
        // A new segment starts when none is open (first sample, after pause or clear) or when the
        // open one spans segmentMs; with segmentMs 300000 and currentStart 600000, rotation
        // happens once elapsed reaches 900000.
        if (writer == null || elapsed - currentStart >= segmentMs) {
            rotate();
        }
        writer.write(CsvRecorder.line(sample, elapsed, marker));
        rows++;
        // Flushes every fourth row, and at once for marked rows, so a crash loses at most a few
        // unmarked samples.
        if (rows % 4 == 0 || marker > 0) {
            writer.flush();
        }
    }

    /** Zastaví běh jízdního času a uzavře aktuální segment. */
    public synchronized void pause() {
        // Dropping lastEpoch keeps the standing time until the next add out of drive time.
        lastEpoch = -1;
        try {
            finishSegment();
        } catch (IOException ignored) {
        }
    }

    public synchronized void flush() throws IOException {
        if (writer != null) writer.flush();
    }

    @Override
    public synchronized void close() throws IOException {
        finishSegment();
    }

    /** Rozsah uloženého záznamu v milisekundách jízdního času. */
    public synchronized long coveredMs() {
        List<long[]> list = segments();
        if (list.isEmpty()) return 0;
        // An open segment's name has no end yet, so the live elapsed is used; segments 0–300000
        // plus an open one from 300000 with elapsed 420000 give 420000.
        long end = writer != null ? elapsed : list.get(list.size() - 1)[1];
        return Math.max(0, end - list.get(0)[0]);
    }

    /** Spojí všechny segmenty do běžného souboru CSV. */
    public synchronized File export(File targetDir, String name) throws IOException {
        // Flushes so that rows still buffered for the open segment are read below.
        if (writer != null) writer.flush();
        List<File> files = segmentFiles();
        if (files.isEmpty()) return null;
        File target = CsvRecorder.newFile(targetDir, name);
        boolean any = false;
        try (Writer out = new OutputStreamWriter(new FileOutputStream(target), StandardCharsets.UTF_8)) {
            out.write(CsvRecorder.header());
            for (File file : files) {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(
                        new FileInputStream(file), StandardCharsets.UTF_8))) {
                    // Each segment's own header line is discarded; only the single header written
                    // above appears in the export.
                    String line = in.readLine();
                    while ((line = in.readLine()) != null) {
                        // Prázdné a nekompletní řádky se přeskakují.
                        if (line.isEmpty() || line.split(";", 4).length < 4) continue;
                        out.write(line);
                        out.write('\n');
                        any = true;
                    }
                }
            }
        }
        // If no segment held a valid row, the empty export is removed and null is returned, as
        // when there are no segments at all.
        if (!any) {
            target.delete();
            return null;
        }
        return target;
    }

    public synchronized void clear() {
        try {
            finishSegment();
        } catch (IOException ignored) {
        }
        // finishSegment runs first, so the open file is closed and renamed before deletion.
        for (File file : segmentFiles()) file.delete();
        // With elapsed at -1, the next add restarts drive time at 0 and rotates into a fresh
        // segment.
        elapsed = -1;
        lastEpoch = -1;
    }

    private void rotate() throws IOException {
        finishSegment();
        currentStart = elapsed;
        // The open segment is named by its start only; finishSegment renames it once the end is
        // known.
        current = new File(dir, String.format(Locale.ROOT, "seg_%012d_open.csv", currentStart));
        // A segment closed at this same drive time (one row, then a pause) is reopened and
        // appended to, so closing this one cannot overwrite it under the same name.
        boolean reopened = new File(dir, String.format(Locale.ROOT, "seg_%012d_%012d.csv",
                currentStart, currentStart)).renameTo(current);
        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(current, reopened),
                StandardCharsets.UTF_8));
        if (!reopened) writer.write(CsvRecorder.header());
        // Pruning runs after the new file exists, so the new file is the newest entry and is never
        // deleted.
        enforceRetention();
    }

    private void finishSegment() throws IOException {
        if (writer == null) return;
        try {
            writer.close();
        } finally {
            // Cleared in finally, so a failed close still leaves no writer and the next add
            // rotates.
            writer = null;
        }
        // The end is the current elapsed, i.e. the drive time of the last row written.
        File closed = new File(dir, String.format(Locale.ROOT, "seg_%012d_%012d.csv",
                currentStart, elapsed));
        if (!current.renameTo(closed)) throw new IOException("Segment nelze uzavřít");
        current = null;
    }

    private void enforceRetention() {
        List<File> files = segmentFiles();
        // Mazat se smí jen zcela zastaralý segment; nejnovější zůstává vždy.
        while (files.size() > 1) {
            long[] range = range(files.get(0));
            // Files are sorted oldest first, so pruning stops at the first segment that still ends
            // within retention; with retention 3600000 and elapsed 4000000, a segment ending at
            // 300000 is deleted and one ending at 500000 stops the loop.
            if (elapsed - range[1] < retentionMs) break;
            files.get(0).delete();
            files.remove(0);
        }
    }

    /** Zbylé „_open“ segmenty uzavře podle posledního zapsaného času; prázdné smaže. */
    private void closeLeftovers() {
        File[] files = dir.listFiles((d, n) -> n.startsWith("seg_") && n.endsWith("_open.csv"));
        if (files == null) return;
        for (File file : files) {
            // Characters 4 to 16 hold the 12-digit start after the "seg_" prefix.
            long start = Long.parseLong(file.getName().substring(4, 16));
            // The end comes from the last row's elapsed column; a file with no parseable rows
            // gives -1 and is deleted.
            long end = lastElapsedIn(file);
            if (end < 0) {
                file.delete();
            } else {
                file.renameTo(new File(dir, String.format(Locale.ROOT, "seg_%012d_%012d.csv",
                        start, end)));
            }
        }
    }

    private long lastElapsed() {
        List<File> files = segmentFiles();
        // The end of the newest segment, or -1 when there is none, so drive time restarts at 0.
        return files.isEmpty() ? -1 : range(files.get(files.size() - 1))[1];
    }

    private static long lastElapsedIn(File file) {
        long last = -1;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            // Skips the header; cells[2] is the elapsed column and later rows overwrite earlier
            // ones. An I/O error returns what was read so far.
            String line = in.readLine();
            while ((line = in.readLine()) != null) {
                String[] cells = line.split(";", 4);
                if (cells.length < 4) continue;
                try {
                    last = Long.parseLong(cells[2]);
                } catch (NumberFormatException ignored) {
                }
            }
        } catch (IOException ignored) {
        }
        return last;
    }

    private List<File> segmentFiles() {
        File[] files = dir.listFiles((d, n) -> n.startsWith("seg_") && n.endsWith(".csv"));
        List<File> list = new ArrayList<>();
        if (files != null) list.addAll(Arrays.asList(files));
        // Zero padding makes name order equal start order; for equal starts an "_open" name sorts
        // after a closed one, because letters follow digits.
        list.sort(Comparator.comparing(File::getName));
        return list;
    }

    private List<long[]> segments() {
        List<long[]> list = new ArrayList<>();
        for (File file : segmentFiles()) list.add(range(file));
        return list;
    }

    private long[] range(File file) {
        String name = file.getName();
        long start = Long.parseLong(name.substring(4, 16));
        // An open file other than the current one counts as zero length; characters 17 to 29 hold
        // a closed segment's end.
        long end = name.endsWith("_open.csv") ? (file.equals(current) ? elapsed : start)
                : Long.parseLong(name.substring(17, 29));
        return new long[]{start, end};
    }
}
