/*
 * The demo: it runs from the start without a licence, "Odpojit" stops it and leaves the tab with
 * its hint, and Settings › "Spustit demo" starts it again and fills the tab with simulated values.
 */
package cz.daltabex.obdwin;

import cz.daltabex.obdmonitor.core.Metric;
import cz.daltabex.obdmonitor.core.Telemetry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import javax.swing.JLabel;

import static org.junit.jupiter.api.Assertions.*;

class DemoTest {

    @Test
    void settingsStartsDemoAgain(@TempDir Path home) throws Exception {
        MainWindow w = Gui.open(home);
        try {
            Gui.waitFor("demo", () -> w.engine.snapshot().state == Telemetry.State.DEMO);
            Gui.click(w, "Údaje");
            Gui.click(w, "Odpojit");
            Gui.waitFor("hint", () -> w.engine.snapshot().state == Telemetry.State.DISCONNECTED
                    && Gui.find(w, Widgets.Tile.class).stream().noneMatch(Widgets.Tile::isShowing) && !banner(w).isShowing());
            Gui.press(w, "Nastavení");
            Gui.click(Gui.dialog("Nastavení · CarsLog Diagnostika"), "Spustit demo");
            Gui.waitFor("simulated values", () -> banner(w).isShowing() && Gui.find(w, Widgets.Tile.class).stream()
                    .filter(t -> t.metric == Metric.SPEED).anyMatch(t -> Gui.find(t, JLabel.class).stream()
                            .anyMatch(l -> l.getText().matches("\\d+"))));
            assertEquals(Telemetry.State.DEMO, w.engine.snapshot().state);
        } finally {
            Gui.close(w);
        }
    }

    private static JLabel banner(MainWindow w) {
        return Gui.find(w, JLabel.class).stream().filter(l -> l.getText().startsWith("DEMO · všechny")).findFirst().orElseThrow();
    }
}
