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

import java.io.File;
import java.nio.file.Files;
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

    /**
     * The stand-in's engine ECU lacks PID 5E; its fuel flow (DID 1610), loaded from a vehicle
     * dictionary and bound to "Průtok paliva z ECU", feeds the fuel card as the ECU's rate.
     */
    @Test
    void liveShowsDictionaryValues(@TempDir Path home) throws Exception {
        String port = home.resolve("ttyUSB7").toString();
        Process socat = StandIn.start(home, port, "");
        File csv = home.resolve("vuz.csv").toFile();
        Files.writeString(csv.toPath(), "Name,ShortName,ModeAndPID,Equation,Min,Max,Units,Header\n"
                + "Průtok paliva,FuelFlow,221610,((A*256)+B)/100,0,40,l/h,7E0\n");
        MainWindow w = Gui.open(home);
        try {
            Gui.waitFor("demo", () -> w.engine.snapshot().state == Telemetry.State.DEMO);
            Gui.click(w, "Údaje");
            Gui.onEdt(() -> { w.engine.connect(new SerialConnector(port, 38400), port); return null; });
            Gui.waitFor("a dictionary value", () -> Gui.text(w).contains("OBD norma vozidla\n6\n"));
            assertTrue(Gui.text(w).contains("ELM327 v1.5 · AUTO, ISO 15765-4 (CAN 11/500) · ECU 7E8"), Gui.text(w));

            // The dictionary goes to the profile that the VIN has chosen, with the car disconnected;
            // the binding holds from the next connection.
            Gui.waitFor("VIN profile", () -> w.currentVehicle() != null);
            Gui.onEdt(() -> { w.engine.disconnect(); return null; });
            Gui.dictionary(w, "Načíst soubor");
            Gui.choose(csv);
            Gui.click(Gui.dialog("Slovník vozu načten"), "OK");
            Gui.dictionary(w, "Přiřadit pro výpočty");
            Gui.pick("Náhradní zdroj pro výpočty", "Průtok paliva z ECU (l/h)");
            Gui.pick("Přiřadit hodnotu", "Průtok paliva · 7E0:221610 · l/h");
            Gui.click(Gui.dialog("Slovník vozu"), "OK");
            Gui.onEdt(() -> { w.engine.connect(new SerialConnector(port, 38400), port); return null; });
            Gui.waitFor("the ECU's fuel rate", () -> Gui.text(w).contains("(PID 5E)"));
            assertTrue(w.engine.snapshot().supported.contains(Metric.FUEL_RATE));
            assertTrue(w.engine.fuelRate() > 0.5, "" + w.engine.fuelRate());   // 0.72 l/h at idle
        } finally {
            Gui.close(w);
            socat.destroy();
            socat.waitFor();
        }
    }
}
