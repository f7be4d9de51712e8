/*
 * Helpers for the window tests: a main window in its own temporary home folder, waiting for a
 * condition while the window's timer runs, finding components and pressing buttons or dialog
 * options on the event thread, as a user would, choosing a file, reading the texts shown.
 */
package cz.daltabex.obdwin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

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

    /** The first showing button whose text contains {@code text}, or null. */
    static AbstractButton button(Container root, String text) {
        return find(root, AbstractButton.class).stream()
                .filter(b -> b.isShowing() && b.getText() != null && b.getText().contains(text)).findFirst().orElse(null);
    }

    /** Clicks the first showing button whose text contains {@code text}. */
    static void click(Container root, String text) throws Exception {
        onEdt(() -> {
            AbstractButton b = button(root, text);
            if (b == null) throw new AssertionError("no button " + text);
            b.doClick();
            return null;
        });
    }

    /** Presses a button whose action opens a modal dialog, without waiting for it to return. */
    static void press(Container root, String text) throws Exception {
        AbstractButton b = onEdt(() -> button(root, text));
        if (b == null) throw new AssertionError("no button " + text);
        later(b::doClick);
    }

    /** Waits for a showing dialog with that title and closes it, so the call that opened it returns. */
    static void dismiss(String title) throws Exception {
        JDialog d = dialog(title);
        onEdt(() -> { d.dispose(); return null; });
    }

    /** Picks the file in the file chooser that is showing and approves it. */
    static void choose(File file) throws Exception {
        AtomicReference<JFileChooser> chooser = new AtomicReference<>();
        waitFor("file chooser", () -> {
            for (Window x : Window.getWindows())
                if (x.isShowing()) find(x, JFileChooser.class).stream().findFirst().ifPresent(chooser::set);
            return chooser.get() != null;
        });
        onEdt(() -> { chooser.get().setSelectedFiles(new File[]{file}); chooser.get().approveSelection(); return null; });
    }

    /** Picks an item in a JOptionPane input dialog and confirms it. */
    static void pick(String title, String item) throws Exception {
        JDialog d = dialog(title);
        onEdt(() -> { find(d, JComboBox.class).get(0).setSelectedItem(item); return null; });
        click(d, "OK");
    }

    /** Opens Slovník vozu… and presses one of its options. */
    static void dictionary(MainWindow w, String option) throws Exception {
        later(w::dictionaryDialog);
        click(dialog("Slovník vozu"), option);
    }

    /** Texts of the showing labels and text components, one per line, in tree order. */
    static String text(Container root) {
        StringBuilder all = new StringBuilder();
        for (JLabel l : find(root, JLabel.class)) if (l.isShowing()) all.append(l.getText()).append('\n');
        for (JTextComponent t : find(root, JTextComponent.class)) if (t.isShowing()) all.append(t.getText()).append('\n');
        return all.toString();
    }

    /** A private field's value, for what the window keeps to itself. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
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
