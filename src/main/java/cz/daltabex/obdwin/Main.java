/*
 * Starts the program: on the Swing event thread it installs the theme defaults, which reach only
 * components created afterwards, and then creates and shows the main window.
 */
package cz.daltabex.obdwin;

import javax.swing.SwingUtilities;

/** Spouštěč aplikace. */
public final class Main {

    private Main() { }

    /** Spustí aplikaci; argumenty příkazové řádky se nepoužívají. */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            Theme.install();
            new MainWindow().setVisible(true);
        });
    }
}
