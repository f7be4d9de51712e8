/*
 * Helpers for the window tests: a main window in its own temporary home folder, waiting for a
 * condition while the window's timer runs, finding components and pressing buttons or dialog
 * options on the event thread, as a user would.
 */
package cz.daltabex.obdwin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.fail;

final class Gui {
    private Gui() { }

    /** A main window whose settings, licence and records live under {@code home}. */
    static MainWindow open(Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        System.setProperty("kpobd.documents", home.resolve("docs").toString());
        return onEdt(() -> { MainWindow w = new MainWindow(); w.setVisible(true); return w; });
    }

    static void close(MainWindow w) throws Exception {
        if (w != null) onEdt(() -> { w.engine.disconnect(); w.dispose(); return null; });
    }

    static <T> T onEdt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try { result.set(task.call()); } catch (Exception e) { error.set(e); }
        });
        if (error.get() != null) throw error.get();
        return result.get();
    }

    /** Waits up to 15 s for the condition, checked on the event thread. */
    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (onEdt(condition::getAsBoolean)) return;
        }
        fail("timed out waiting for " + what);
    }

    /** Components of the type in tree order. */
    static <T> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            if (c instanceof Container) found.addAll(find((Container) c, type));
        }
        return found;
    }

    /** Clicks the first showing button whose text contains {@code text}. */
    static void click(Container root, String text) throws Exception {
        onEdt(() -> {
            for (AbstractButton b : find(root, AbstractButton.class)) {
                if (b.isShowing() && b.getText() != null && b.getText().contains(text)) { b.doClick(); return null; }
            }
            throw new AssertionError("no button " + text);
        });
    }

    /** Starts a call that opens a modal dialog, without waiting for it to return. */
    static void later(Runnable opensDialog) {
        SwingUtilities.invokeLater(opensDialog);
    }

    /** Waits for a showing dialog with that title and returns it. */
    static JDialog dialog(String title) throws Exception {
        AtomicReference<JDialog> found = new AtomicReference<>();
        waitFor("dialog " + title, () -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
                    found.set((JDialog) window);
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }
}
