/*
 * Starts the real launcher and polls for up to 20 s for a showing MainWindow whose engine is in
 * the demo state. It then checks that state and the title suffix, and disconnects and disposes the
 * window so its engine stops.
 */
package cz.daltabex.obdwin;

import cz.daltabex.obdmonitor.core.Telemetry;
import org.junit.jupiter.api.Test;

import java.awt.Frame;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;

/** The launcher opens the main window and, with no licence stored, the demo runs. */
class MainTest {

    @Test
    void startsInDemoWithoutLicence() throws Exception {
        Main.main(new String[0]);
        AtomicReference<MainWindow> window = new AtomicReference<>();
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            // Frames are read on the event thread. A window found on an earlier pass is simply
            // replaced by the same one.
            SwingUtilities.invokeAndWait(() -> Arrays.stream(Frame.getFrames())
                    .filter(f -> f instanceof MainWindow && f.isShowing())
                    .findFirst().ifPresent(f -> window.set((MainWindow) f)));
            // The loop ends early only when both the window exists and the demo runs. Otherwise
            // the checks below report whichever is missing.
            if (window.get() != null && window.get().engine.snapshot().state == Telemetry.State.DEMO) break;
            Thread.sleep(100);
        }
        MainWindow w = window.get();
        assertNotNull(w, "main window did not open");
        assertEquals(Telemetry.State.DEMO, w.engine.snapshot().state);
        assertTrue(w.getTitle().endsWith(" · DEMO"), w.getTitle());
        SwingUtilities.invokeAndWait(() -> { w.engine.disconnect(); w.dispose(); });
    }
}
