/*
 * The Údaje tab: in the demo a tile with min/avg/max for every supported metric, the connection,
 * fuel and trip cards, "Nová jízda" clearing the trip and the statistics, a view that stays where
 * it was scrolled; in a live session (the engine on the ELM327 stand-in) the dictionary values.
 */
package cz.daltabex.obdwin;

import cz.daltabex.obdmonitor.core.Metric;
import cz.daltabex.obdmonitor.core.Telemetry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

import static org.junit.jupiter.api.Assertions.*;

class ValuesTabTest {

    @Test
    void demoShowsEveryMetricWithStatsAndNewTripClearsThem(@TempDir Path home) throws Exception {
        MainWindow w = Gui.open(home);
        try {
            Gui.click(w, "Údaje");
            Gui.waitFor("a tile with stats per metric", () -> Gui.find(w, Widgets.Tile.class).stream()
                    .filter(t -> t.isShowing() && Gui.text(t).contains("Průměr")).count() == Metric.values().length);
            Gui.waitFor("cards", () -> Gui.text(w).matches("(?s)(?=.*DEMO · simulovaná data)(?=.*\\d l/h)(?=.*\\d km ).*"));
            Gui.waitFor("a driven trip", () -> w.engine.trip().distanceKm() > 0.02
                    && w.engine.snapshot().stats.get(Metric.RPM).count > 3);
            Gui.press(w, "Nová jízda");
            Gui.click(Gui.dialog("Nová jízda"), UIManager.getString("OptionPane.yesButtonText"));
            // Both only grow until a reset.
            Gui.waitFor("trip and stats cleared", () -> {
                Telemetry.Stat rpm = w.engine.snapshot().stats.get(Metric.RPM);
                return w.engine.trip().distanceKm() < 0.02 && (rpm == null || rpm.count <= 2);
            });
        } finally {
            Gui.close(w);
        }
    }

    @Test
    void staysWhereScrolled(@TempDir Path home) throws Exception {
        MainWindow w = Gui.open(home);
        try {
            Gui.click(w, "Údaje");
            Gui.waitFor("tiles", () -> Gui.find(w, Widgets.Tile.class).size() > 20);
            JScrollBar bar = Gui.onEdt(() -> Gui.find(w, JScrollPane.class).stream()
                    .filter(JScrollPane::isShowing).findFirst().orElseThrow().getVerticalScrollBar());
            int end = Gui.onEdt(() -> { bar.setValue(bar.getMaximum()); return bar.getValue(); });
            Thread.sleep(1200);
            assertEquals(end, Gui.onEdt(bar::getValue));
        } finally {
            Gui.close(w);
        }
    }

    @Test
    void liveShowsDictionaryValues(@TempDir Path home) throws Exception {
        String port = home.resolve("ttyUSB7").toString();
        Process socat = StandIn.start(home, port, "");
        MainWindow w = Gui.open(home);
        try {
            Gui.waitFor("demo", () -> w.engine.snapshot().state == Telemetry.State.DEMO);
            Gui.click(w, "Údaje");
            Gui.onEdt(() -> { w.engine.connect(new SerialConnector(port, 38400), port); return null; });
            Gui.waitFor("a dictionary value", () -> Gui.text(w).contains("OBD norma vozidla\n6\n"));
            assertTrue(Gui.text(w).contains("ELM327 v1.5 · AUTO, ISO 15765-4 (CAN 11/500) · ECU 7E8"), Gui.text(w));
        } finally {
            Gui.close(w);
            socat.destroy();
            socat.waitFor();
        }
    }
}
