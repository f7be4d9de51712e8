/*
 * Checks that RollingLog resumes its segment files after a crash, caps gaps in time and exports
 * all segments into one readable CSV. Also checks that DownloadsFiles.copy picks a free file name
 * and leaves only finished copies behind.
 */
package cz.daltabex.obdmonitor.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** RollingLog a DownloadsFiles.copy (J20). */
class RollingLogTest {
    @TempDir Path tmp;

    private static CsvRecorder.Sample sample(long epoch) {
        double[] values = new double[Metric.values().length];
        Arrays.fill(values, Double.NaN);
        // Only speed is set, to time/100, so every row can be traced back to its sample.
        values[Metric.SPEED.ordinal()] = epoch / 100.0;
        return new CsvRecorder.Sample(false, epoch, 0, values, Double.NaN, "OBD",
                Double.NaN, Double.NaN, Double.NaN, null);
    }

    @Test
    void segmentsResumeAfterCrashAndExportReadsBack() throws IOException {
        File dir = tmp.resolve("log").toFile();
        RollingLog crashed = new RollingLog(dir, 3_600_000, 1000);
        for (long t = 0; t <= 1500; t += 500) crashed.add(sample(t), 0);
        crashed.flush();   // bez close(): segment zůstane „_open“
        // A new log on the same directory continues after the leftover open segment, so its times
        // carry on from 1500.
        RollingLog log = new RollingLog(dir, 3_600_000, 1000);
        log.add(sample(9000), 0);
        // Sample 9000 lands at 1500, and the 5000 ms jump to 14000 is cut to 2000, giving time
        // 3500.
        log.add(sample(9000 + 5000), 2);   // mezera omezena na 2 s
        assertArrayEquals(new String[]{"seg_000000000000_000000001000.csv",
                "seg_000000001000_000000001500.csv", "seg_000000001500_000000003500.csv",
                "seg_000000003500_open.csv"},
                Arrays.stream(dir.list()).sorted().toArray());
        assertEquals(3500, log.coveredMs());
        File out = log.export(tmp.toFile(), "jizda");
        CsvReader.Recording rec = CsvReader.read(out);
        assertArrayEquals(new long[]{0, 500, 1000, 1500, 1500, 3500}, rec.time);
        // Row 5 still carries its own speed, 14000 / 100 = 140, and its marker 2.
        assertEquals(140, rec.values.get(Metric.SPEED)[5], 1e-9);
        assertEquals(2, rec.markers.get(5));
        log.close();
    }

    @Test
    void downloadsCopyTakesFreeNameAndLeavesNoPending() throws IOException {
        File source = tmp.resolve("CarsLog_1.csv").toFile(), target = tmp.resolve("Download/CarsLog").toFile();
        Files.writeString(source.toPath(), "a;b\n");
        // The first copy keeps the source name, in a target folder that did not exist beforehand.
        assertEquals("CarsLog_1.csv", DownloadsFiles.copy(source, target).getName());
        File second = DownloadsFiles.copy(source, target);
        // A name that is already taken gets _2 before the extension.
        assertEquals("CarsLog_1_2.csv", second.getName());
        assertEquals("a;b\n", Files.readString(second.toPath()));
        assertEquals(2, target.list().length);
        // A missing source throws an IOException.
        assertThrows(IOException.class, () -> DownloadsFiles.copy(tmp.resolve("x.txt").toFile(), target));
    }
}
