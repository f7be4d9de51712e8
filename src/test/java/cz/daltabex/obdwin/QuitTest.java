/*
 * Closing the window during a recording asks first: "No" keeps the window and the recording;
 * "Yes" closes the recording, disconnects, disposes the window and exits with status 0. The exit
 * is caught by a security manager for the length of the test, so the test JVM lives on.
 */
package cz.daltabex.obdwin;

import cz.daltabex.obdmonitor.core.Telemetry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.security.Permission;
import java.util.concurrent.atomic.AtomicInteger;
import javax.swing.AbstractButton;
import javax.swing.UIManager;

import static org.junit.jupiter.api.Assertions.*;

class QuitTest {

    @Test
    @SuppressWarnings("removal")
    void asksDuringRecordingThenDisconnectsAndExits(@TempDir Path home) throws Exception {
        MainWindow w = Gui.open(home);
        AtomicInteger status = new AtomicInteger(-1);
        try {
            // The record button is enabled by the window's timer once the demo runs.
            Gui.waitFor("record button", () -> Gui.find(w, AbstractButton.class).stream()
                    .anyMatch(b -> b.getText().contains("Zahájit záznam") && b.isEnabled()));
            Gui.click(w, "Zahájit záznam");
            assertTrue(w.engine.recording());
            Gui.later(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
            Gui.click(Gui.dialog("Ukončit"), UIManager.getString("OptionPane.noButtonText"));
            assertTrue(Gui.onEdt(() -> w.isDisplayable() && w.engine.recording()));

            System.setSecurityManager(new SecurityManager() {
                @Override public void checkPermission(Permission permission) { }
                @Override public void checkExit(int code) { status.set(code); throw new SecurityException(); }
            });
            Gui.later(() -> {
                try { w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)); } catch (SecurityException exited) { }
            });
            Gui.click(Gui.dialog("Ukončit"), UIManager.getString("OptionPane.yesButtonText"));
            Gui.waitFor("exit", () -> status.get() == 0);
            assertFalse(w.isDisplayable());
            assertFalse(w.engine.recording());
            assertEquals(Telemetry.State.DISCONNECTED, w.engine.snapshot().state);
        } finally {
            System.setSecurityManager(null);
            Gui.close(w);
        }
    }
}
