/*
 * Runs a live session the way the main window starts one once its licence check has passed:
 * engine.connect(new SerialConnector(port, 38400), port), here against the ELM327 stand-in in
 * stubs/elm327 on a pseudo-terminal made by socat. The stand-in stores a new fault code P0301
 * eight seconds in, so one session shows live values, the VIN, diagnostics of both ECUs, Mode 06,
 * a scan, CAN frames and a new-fault event; after it, SerialConnector.probe finds the adapter on
 * the freed port. The alarm from a held value is tested through the window's Alarmy dialog
 * (SettingsDialogsTest).
 */
package cz.daltabex.obdwin;

import cz.daltabex.obdmonitor.core.DiagnosticReport;
import cz.daltabex.obdmonitor.core.Events;
import cz.daltabex.obdmonitor.core.FuelModel;
import cz.daltabex.obdmonitor.core.Metric;
import cz.daltabex.obdmonitor.core.ObdEngine;
import cz.daltabex.obdmonitor.core.Telemetry;
import cz.daltabex.obdmonitor.core.VehicleScan;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

class LiveSessionTest {

    @Test
    void liveSessionThroughSerialConnector(@TempDir Path dir) throws Exception {
        String port = dir.resolve("ttyUSB7").toString();
        Process socat = StandIn.start(dir, port, " --dtc P0301@8");
        AtomicReference<String> vin = new AtomicReference<>();
        // The host as MainWindow's: its clock, settings-free values, a short DTC check interval.
        ObdEngine engine = new ObdEngine(new ObdEngine.Host() {
            @Override public long now() { return System.nanoTime() / 1_000_000L; }
            @Override public String vehicleName() { return ""; }
            @Override public FuelModel.Profile fuelProfile() {
                return new FuelModel.Profile(FuelModel.Fuel.UNKNOWN, true, 4, 0);
            }
            @Override public String savedProtocol(String deviceKey) { return null; }
            @Override public void saveProtocol(String deviceKey, String protocol) { }
            @Override public File recordingsDirectory() { return dir.resolve("rec").toFile(); }
            @Override public void sessionFailed(Exception cause) { }
            @Override public void vinDetected(String v) { vin.set(v); }
            @Override public long monitorIntervalMs() { return 1_000L; }
        });
        try {
            engine.connect(new SerialConnector(port, 38400), port);
            Gui.waitFor("LIVE", () -> engine.snapshot().state == Telemetry.State.LIVE);
            assertTrue(engine.snapshot().supported.containsAll(EnumSet.of(Metric.RPM, Metric.SPEED,
                    Metric.COOLANT, Metric.LOAD, Metric.MAF, Metric.FUEL_LEVEL, Metric.VOLTAGE)));
            assertEquals("XSTUB327CAR000001", vin.get());
            Gui.waitFor("RPM moving", () -> engine.history(Metric.RPM).stream().mapToDouble(p -> p.value)
                    .distinct().count() > 2);

            engine.requestDiagnostics();
            Gui.waitFor("diagnostics", () -> !engine.diagnosticsBusy());
            DiagnosticReport report = engine.snapshot().diagnostics;
            assertTrue(report.confirmed.codes.contains("P0420"));
            assertEquals("P0171", report.pending.codes.get(0));
            assertEquals("P0420", report.freezeDtc);
            assertEquals("7E9", report.otherEcus.get(0).ecu);
            assertEquals("P0715", report.otherEcus.get(0).confirmed.codes.get(0));

            engine.requestMode06();
            Gui.waitFor("Mode 06", () -> !engine.diagnosticsBusy());
            assertEquals(4, engine.snapshot().diagnostics.mode06.size());
            assertEquals(1, engine.snapshot().diagnostics.mode06.stream().filter(t -> !t.pass).count());

            engine.requestScan();
            Gui.waitFor("scan", () -> !engine.scanBusy());
            VehicleScan.Result scan = engine.scanResult();
            assertTrue(scan.otherEcus.contains("7E9 – Převodovka"));
            assertTrue(scan.rows.stream().anyMatch(r -> r.request.equals("22F190")
                    && r.status == VehicleScan.Status.OK));
            assertTrue(scan.report.isFile());

            engine.setCanMonitor(true);
            Gui.waitFor("CAN frames", () -> engine.canState().frames > 0);
            engine.setCanMonitor(false);

            Gui.waitFor("a new-fault event", () -> engine.snapshot().events.stream()
                    .anyMatch(e -> e.type == Events.Type.DTC_NEW && e.title.contains("P0301")));

            // "Najít adaptér" probes the port once the session has let it go.
            engine.disconnect();
            assertEquals("ELM327 v1.5", SerialConnector.probe(port, 38400, 4000L));
        } finally {
            engine.disconnect();
            socat.destroy();
            socat.waitFor();
        }
    }
}
