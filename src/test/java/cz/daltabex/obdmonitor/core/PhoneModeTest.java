/*
 * Runs ObdEngine in phone mode against a host whose location() returns a synthetic accelerating
 * GPS track. It checks the live snapshot, that diagnostics and scan requests leave no job busy,
 * the recorded CSV rows and the running speed statistics after disconnect. The test thread polls
 * the engine while the engine pulls fixes and reports the finished file through recordingFinished.
 */
package cz.daltabex.obdmonitor.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J19: ObdEngine.startPhone() s GPS fixy z Host.location() (PhoneMotion). */
class PhoneModeTest {
    @TempDir Path tmp;
    /**
     * This is the start of the synthetic track; every fix's time is measured from here.
     */
    private final long t0 = System.currentTimeMillis();
    /**
     * Set by the engine's callback and read later by the test thread, hence volatile.
     */
    private volatile File finished;

    /** Telefon první sekundu nemá fix, pak zrychluje 2 m/s² z 36 km/h. */
    private Gps fix() {
        long now = System.currentTimeMillis();
        double s = (now - t0) / 1000.0;
        if (s < 1) return null;
        // Latitude grows by 10s + s² metres (about 111 km per degree), which is a speed of 10 + 2s
        // m/s. The reported 36 + 7.2s km/h is the same speed, since 2 m/s² equals 7.2 km/h per
        // second.
        return new Gps(50 + (10 * s + s * s) / 111_000, 14.4, 200, 36 + 7.2 * s, 5, now);
    }

    @Test
    void phoneSessionRecordsGpsSpeedAndAcceleration() throws Exception {
        ObdEngine engine = new ObdEngine(new ObdEngine.Host() {
            public long now() { return System.currentTimeMillis(); }
            public String vehicleName() { return "Telefon"; }
            public FuelModel.Profile fuelProfile() { return new FuelModel.Profile(FuelModel.Fuel.PETROL, false, 4, 1.4); }
            public String savedProtocol(String key) { return ""; }
            public void saveProtocol(String key, String protocol) {}
            public File recordingsDirectory() { return tmp.toFile(); }
            public void recordingFinished(File file) { finished = file; }
            public void sessionFailed(Exception cause) { fail(cause); }
            public Gps location() { return fix(); }
        });
        engine.startPhone();
        Telemetry.Snapshot snap = engine.snapshot();
        assertEquals(Telemetry.State.LIVE, snap.state);
        assertEquals(Set.of(Metric.SPEED), snap.supported);
        engine.requestDiagnostics();
        assertFalse(engine.diagnosticsBusy());
        engine.requestScan();   // no OBD: the phone loop would never take the scan
        assertFalse(engine.scanBusy());
        engine.toggleRecording();
        while (engine.recordedRows() < 5) Thread.sleep(50);
        double speed = engine.snapshot().fresh(Metric.SPEED, System.currentTimeMillis());
        // The upper bound is the track speed now, since no fix can be newer than the current time.
        assertTrue(speed > 36 && speed <= 36 + 7.2 * (System.currentTimeMillis() - t0) / 1000.0, "" + speed);
        engine.disconnect();
        assertFalse(engine.recording());
        assertEquals(Telemetry.State.DISCONNECTED, engine.snapshot().state);
        // The running min, max and average are those of the fixes, not spoilt by the NaN before.
        Telemetry.Stat stat = engine.snapshot().stats.get(Metric.SPEED);
        // Recomputes the statistics from the stored history to compare with the engine's running
        // ones.
        Telemetry.Stat fixes = Telemetry.Stat.of(engine.history(Metric.SPEED), 0, Long.MAX_VALUE);
        assertTrue(fixes.count >= 3 && fixes.min > 36, "" + fixes.min);
        assertEquals(fixes.min, stat.min);
        assertEquals(fixes.max, stat.max);
        assertEquals(fixes.average(), stat.average(), 1e-9);
        CsvReader.Recording rec = CsvReader.read(finished);
        int last = rec.rows() - 1;
        assertTrue(last >= 2);
        // The track's constant 2 m/s² must show up in the last row's acceleration.
        assertEquals(2.0, rec.context.get("acceleration_m_s2")[last], 1e-3);
        assertTrue(rec.values.get(Metric.SPEED)[last] > 36);
        assertTrue(rec.hasGps());
    }
}
