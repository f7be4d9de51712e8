/*
 * The recovery paths of a live session, run as the main window runs one: engine.connect(new
 * SerialConnector(port, 38400), port) against the ELM327 stand-in on a socat pseudo-terminal. The
 * stand-in restarts by itself at 4 s and drops commands for a second at 5 s; the engine restores
 * the adapter once, rides out the timeout with a resync and counts it in the link quality. Then the
 * port goes away and comes back on the same path: the engine reconnects, opens it again with the
 * protocol the first attempt saved and is LIVE again, and disconnect ends the session. The test
 * sits in the core package to shorten the quality window from 15 s to 2 s.
 */
package cz.daltabex.obdmonitor.core;

import cz.daltabex.obdwin.SerialConnector;
import cz.daltabex.obdwin.StandIn;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

class ReconnectTest {

    @Test
    void restartTimeoutAndLostPort(@TempDir Path dir) throws Exception {
        String port = dir.resolve("ttyUSB7").toString();
        Map<String, String> saved = new ConcurrentHashMap<>();
        ObdEngine engine = new ObdEngine(new ObdEngine.Host() {
            @Override public long now() { return System.nanoTime() / 1_000_000L; }
            @Override public String vehicleName() { return ""; }
            @Override public FuelModel.Profile fuelProfile() {
                return new FuelModel.Profile(FuelModel.Fuel.UNKNOWN, true, 4, 0);
            }
            @Override public String savedProtocol(String key) { return saved.get(key); }
            @Override public void saveProtocol(String key, String protocol) { saved.put(key, protocol); }
            @Override public File recordingsDirectory() { return dir.toFile(); }
            @Override public void sessionFailed(Exception cause) { }
        });
        long window = ObdEngine.QUALITY_WINDOW_MS;
        ObdEngine.QUALITY_WINDOW_MS = 2_000;
        Process socat = StandIn.start(dir, port, " --restart 4 --mute 5@1");
        try {
            engine.connect(new SerialConnector(port, 38400), port);
            await(() -> engine.snapshot().state == Telemetry.State.LIVE, "not LIVE");
            assertEquals("6", saved.get(port));
            await(() -> engine.log().contains("Adaptér se restartoval"), "restart not seen");
            Thread.sleep(1_000);
            assertEquals(1, engine.log().split("Adaptér se restartoval", -1).length - 1);
            await(() -> engine.log().contains("TIMEOUT 1×"), "no timeout in the link quality");
            assertTrue(engine.linkQuality().startsWith("Odpovědi "));

            // The port goes away while no reply is on its way: jssc's readBytes spins for good on
            // a pseudo-terminal that hangs up under a read, so the stand-in is stopped first.
            ProcessHandle elm = socat.children().findFirst().orElseThrow();
            new ProcessBuilder("kill", "-STOP", "" + elm.pid()).start().waitFor();
            Thread.sleep(300);
            socat.destroy();
            socat.waitFor();
            elm.destroyForcibly();
            await(() -> engine.snapshot().state == Telemetry.State.CONNECTING, "no reconnect");
            socat = StandIn.start(dir, port, "");
            await(() -> engine.log().contains("Spojení obnoveno")
                    && engine.snapshot().state == Telemetry.State.LIVE, "not LIVE again");
            String log = engine.log();
            assertTrue(log.substring(log.lastIndexOf("Spojení přerušeno")).contains("> ATSPA6"));

            engine.disconnect();
            await(() -> !engine.running(), "worker still running");
            assertEquals(Telemetry.State.DISCONNECTED, engine.snapshot().state);
            assertEquals("", engine.linkQuality());
        } finally {
            ObdEngine.QUALITY_WINDOW_MS = window;
            engine.disconnect();
            socat.destroy();
            socat.waitFor();
        }
    }

    private static void await(BooleanSupplier condition, String message) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15_000; !condition.getAsBoolean(); Thread.sleep(50))
            if (System.currentTimeMillis() > end) fail(message);
    }
}
