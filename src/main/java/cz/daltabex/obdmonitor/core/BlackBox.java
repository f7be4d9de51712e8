/*
 * Keeps a rolling window of samples and, once an event is triggered, writes the samples from
 * BEFORE_MS before it up to a chosen after-period into a new CSV file. add() feeds and trims the
 * ring, trigger() arms a single pending event, and poll() must be called repeatedly until the
 * deadline passes, when it writes the file and links it to the event. Every method locks the
 * instance, so feeding and polling may run on different threads.
 */
package cz.daltabex.obdmonitor.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Černá skřínka: drží poslední vzorky jako kruhový buffer a při události uloží
 * do CSV 5 minut před ní a volitelně 30 s po ní.
 */
public final class BlackBox {
    public static final long BEFORE_MS = 5 * 60 * 1000L;
    public static final long AFTER_MS = 30 * 1000L;

    /**
     * Samples in arrival order; trimming looks only at the oldest end, so it assumes epochMs does
     * not decrease.
     */
    private final ArrayDeque<CsvRecorder.Sample> ring = new ArrayDeque<>();
    private Events.Event pending;
    private long pendingAt;
    private long deadline;

    public synchronized void add(CsvRecorder.Sample s) {
        ring.addLast(s);
        // Retains 335,000 ms (300,000 + 30,000 + a 5,000 margin) behind the newest sample, so both
        // windows are still covered when poll() runs slightly late.
        long keep = BEFORE_MS + AFTER_MS + 5_000;
        while (!ring.isEmpty() && s.epochMs - ring.peekFirst().epochMs > keep) ring.removeFirst();
    }

    public synchronized int size() { return ring.size(); }

    public synchronized long coveredMs() {
        return ring.isEmpty() ? 0 : ring.peekLast().epochMs - ring.peekFirst().epochMs;
    }

    /** Zahodí buffer i případné čekající nahrávání. */
    public synchronized void clear() {
        ring.clear();
        pending = null;
    }

    public synchronized boolean pending() { return pending != null; }

    /**
     * Poznamená událost; s {@code demo} se nahrává ještě {@link #AFTER_MS} po ní.
     * @return false, pokud už jiná událost čeká na uložení
     */
    public synchronized boolean trigger(Events.Event e, long now, boolean demo) {
        return trigger(e, now, demo ? AFTER_MS : 0L);
    }

    /**
     * Poznamená událost a nahrává ještě {@code afterMs} po ní.
     * @return false, pokud už jiná událost čeká na uložení
     */
    public synchronized boolean trigger(Events.Event e, long now, long afterMs) {
        // Only one event can wait at a time; a second trigger is refused rather than replacing the
        // first.
        if (pending != null) return false;
        pending = e;
        pendingAt = now;
        // Negative periods are clamped, so afterMs = 0 lets poll() write on its first call at or
        // after now.
        deadline = now + Math.max(0L, afterMs);
        return true;
    }

    /** Je-li čas, uloží CSV z bufferu a vrátí soubor (jinak null). */
    public synchronized File poll(long now, File dir) throws IOException {
        if (pending == null || now < deadline) return null;
        Events.Event e = pending;
        // Cleared before any output, so the event is consumed even when no rows match or writing
        // throws.
        pending = null;
        List<CsvRecorder.Sample> rows = new ArrayList<>();
        for (CsvRecorder.Sample s : ring)
            if (s.epochMs >= pendingAt - BEFORE_MS && s.epochMs <= deadline) rows.add(s);
        if (rows.isEmpty()) return null;
        String tag = rows.get(0).demo ? "DEMO_" : "";
        File f = CsvRecorder.newFile(dir,
                tag + "CERNA_SKRINKA_" + CsvRecorder.stamp(pendingAt) + "_" + e.type.name());
        try (Writer w = new OutputStreamWriter(
                new FileOutputStream(f), StandardCharsets.UTF_8)) {
            w.write(CsvRecorder.header());
            // The time column restarts at zero on the first written row.
            long t0 = rows.get(0).elapsedMs;
            boolean marked = false;
            for (CsvRecorder.Sample s : rows) {
                // značku dostane jen první vzorek v okamžiku události nebo po něm
                int mark = !marked && s.epochMs >= pendingAt ? 1 : 0;
                if (mark == 1) marked = true;
                w.write(CsvRecorder.line(s, s.elapsedMs - t0, mark));
            }
        }
        // The event keeps only the file name, not its directory.
        e.blackBox = f.getName();
        return f;
    }
}
