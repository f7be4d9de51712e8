/*
 * The Panel tab in the demo: in edit mode a tile is added through the pick dialog, its type is
 * changed, a card is moved, its metric changed and removed through the card menu, and the default
 * layout comes back; each step lands in the "panel" setting the tab is rebuilt from.
 */
package cz.daltabex.obdwin;

import cz.daltabex.obdmonitor.core.Telemetry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Container;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.UIManager;

import static org.junit.jupiter.api.Assertions.*;

class PanelTabTest {

    @Test
    void editsLayoutStoredInPanelSetting(@TempDir Path home) throws Exception {
        MainWindow w = Gui.open(home);
        try {
            Gui.waitFor("demo", () -> w.engine.snapshot().state == Telemetry.State.DEMO);
            Gui.click(w, "Upravit panel");
            Gui.press(w, "Přidat dlaždici");
            pick("Přidat dlaždici", "olej");
            expect(w, PanelTab.DEFAULT + ",oilTemp:N");
            menu(w, 12, "Typ: budík");
            expect(w, PanelTab.DEFAULT + ",oilTemp:G");
            assertEquals(5, Gui.onEdt(() -> Gui.find(w, Widgets.Gauge.class).size()));
            menu(w, 0, "Posunout dozadu");
            expect(w, "speed:G,rpm:G," + PanelTab.DEFAULT.substring(14) + ",oilTemp:G");
            menu(w, 1, "Změnit údaj");
            pick("Změnit údaj", "olej");
            expect(w, "speed:G,oilTemp:G," + PanelTab.DEFAULT.substring(14) + ",oilTemp:G");
            menu(w, 0, "Odebrat");
            expect(w, "oilTemp:G," + PanelTab.DEFAULT.substring(14) + ",oilTemp:G");
            Gui.click(w, "Výchozí rozložení");
            expect(w, null);
            assertEquals(4, Gui.onEdt(() -> Gui.find(w, Widgets.Gauge.class).size()));
        } finally {
            Gui.close(w);
        }
    }

    /** Filters the pick dialog by the query and confirms its first metric. */
    private static void pick(String title, String query) throws Exception {
        JDialog dialog = Gui.dialog(title);
        Gui.onEdt(() -> {
            Gui.find(dialog, JTextField.class).get(0).setText(query);
            Gui.find(dialog, JList.class).get(0).setSelectedIndex(0);
            return null;
        });
        Gui.click(dialog, UIManager.getString("OptionPane.okButtonText"));
    }

    /** Clicks the index-th card in edit mode and picks the item from its menu, as the mouse does. */
    private static void menu(MainWindow w, int index, String item) throws Exception {
        JMenuItem chosen = Gui.onEdt(() -> {
            Theme.RoundPanel card = Gui.find(w, Theme.RoundPanel.class).stream()
                    .filter(c -> c.isShowing() && c.getMouseListeners().length > 0).skip(index).findFirst().orElseThrow();
            card.dispatchEvent(new MouseEvent(card, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
            Container popup = (Container) MenuSelectionManager.defaultManager().getSelectedPath()[0];
            return Gui.find(popup, JMenuItem.class).stream().filter(m -> m.getText().startsWith(item)).findFirst().orElseThrow();
        });
        Gui.later(() -> { MenuSelectionManager.defaultManager().clearSelectedPath(); chosen.doClick(); });
    }

    private static void expect(MainWindow w, String panel) throws Exception {
        Gui.waitFor("panel " + panel, () -> java.util.Objects.equals(panel, w.settings.get("panel", null)));
    }
}
