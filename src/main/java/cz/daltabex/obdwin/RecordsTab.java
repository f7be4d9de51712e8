/*
 * Builds the Swing tab that lists the CSV recordings in the configured records folder, newest
 * first, and lets the user replay, export, reveal or delete them. rebuild() fills the table model
 * and the parallel `files` list together, so table row r always maps to files.get(r), and
 * selected() relies on that to turn selected rows back into File objects. Actions go through the
 * owning MainWindow and its engine: openRecording for playback, exportSnapshot for Save as, and
 * deleteRecording for removal. The file the engine is currently writing is labelled in red and
 * cannot be deleted, and refresh() only updates the recording status line.
 */
package cz.daltabex.obdwin;

import cz.daltabex.obdmonitor.core.Metric;
import cz.daltabex.obdmonitor.core.Telemetry;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/** Záznamy jízd: přehled CSV, přehrání, export a mazání. */
final class RecordsTab implements MainWindow.Tab {

    /**
     * Owning window; supplies settings, the engine and message dialogs, and is the parent of the
     * save and confirm dialogs.
     */
    private final MainWindow w;
    private final JPanel root = new JPanel(new BorderLayout());
    /**
     * Model with columns type, file name, date and size; no cell is ever editable, so a double
     * click reaches the mouse listener and plays the file instead of opening a cell editor.
     */
    private final DefaultTableModel model = new DefaultTableModel(new String[]{"Typ", "Soubor", "Datum", "Velikost"}, 0) {
        @Override public boolean isCellEditable(int r, int c) { return false; }
    };
    private final JTable table = new JTable(model);
    /**
     * Files backing the table rows, in the same order; cleared and refilled together with the
     * model in rebuild().
     */
    private final java.util.List<File> files = new ArrayList<>();
    private final JLabel info = Theme.label(" ", 13, Theme.ACCENT);
    private final JLabel summary = Theme.label(" ", 12, Theme.MUTED);
    /**
     * Buttons whose enabled state follows the selection; they are assigned in the constructor
     * before the selection listener or rebuild() can call buttons().
     */
    private JButton bPlay, bSave, bDel;

    RecordsTab(MainWindow w) {
        this.w = w;
        root.setBackground(Theme.BG);
        root.setBorder(new EmptyBorder(8, 16, 16, 16));

        JPanel head = Theme.column();
        head.add(Theme.left(Theme.title("Záznamy jízd", 22)));
        head.add(Theme.left(Theme.label(
                "CSV ve složce Dokumenty\\CarsLog Diagnostika\\Záznamy"
                        + " (lze změnit v Nastavení). Dvojklik = přehrát. Záznam z telefonu otevřeš tlačítkem Otevřít"
                        + " soubor… nebo přetažením do okna.", 12, Theme.MUTED)));
        head.add(Theme.gap(8));
        head.add(Theme.left(info));
        head.add(Theme.gap(8));
        JPanel tools = Theme.row(8);
        bPlay = Theme.button("Přehrát", true);
        bPlay.addActionListener(e -> play());
        tools.add(bPlay);
        bSave = Theme.button("Uložit jako…", false);
        bSave.addActionListener(e -> saveAs());
        tools.add(bSave);
        JButton bOpen = Theme.button("Otevřít soubor…", false);
        bOpen.setToolTipText("Přehrát libovolný záznam CarsLog, např. CSV z telefonu. Soubor lze také přetáhnout do okna.");
        bOpen.addActionListener(e -> w.chooseRecording());
        tools.add(bOpen);
        JButton bFolder = Theme.button("Otevřít složku", false);
        // Opening the folder through the desktop can fail, for example where desktop actions are
        // unsupported; the fallback shows the folder's absolute path in a message.
        bFolder.addActionListener(e -> { try { Desktop.getDesktop().open(w.settings.recordsDir()); } catch (Exception ex) { w.message("Složka", w.settings.recordsDir().getAbsolutePath()); } });
        tools.add(bFolder);
        bDel = Theme.button("Smazat vybrané", false);
        bDel.addActionListener(e -> deleteSelected());
        tools.add(bDel);
        JButton bDemos = Theme.button("Smazat dema", false);
        bDemos.addActionListener(e -> deleteDemos());
        tools.add(bDemos);
        JButton bReload = Theme.button("↻", false);
        bReload.addActionListener(e -> rebuild());
        tools.add(bReload);
        head.add(Theme.left(tools));
        head.add(Theme.gap(10));
        head.add(Theme.left(summary));
        head.add(Theme.gap(6));
        root.add(head, BorderLayout.NORTH);

        table.setRowHeight(28);
        table.setFillsViewportHeight(true);
        table.setShowVerticalLines(false);
        table.getTableHeader().setReorderingAllowed(false);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.getColumnModel().getColumn(0).setPreferredWidth(170);
        table.getColumnModel().getColumn(1).setPreferredWidth(420);
        table.getColumnModel().getColumn(2).setPreferredWidth(170);
        table.getColumnModel().getColumn(3).setPreferredWidth(90);
        // Colours only the type column, based on the label text written in rebuild(): red for
        // labels starting with "●" (active recording), amber for "DEMO", accent otherwise; other
        // columns use the normal text colour, and selected rows keep the selection colours.
        // Passing false for focus avoids the focus look.
        table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable t, Object v, boolean sel, boolean f, int r, int c) {
                Component cmp = super.getTableCellRendererComponent(t, v, sel, false, r, c);
                String kind = String.valueOf(t.getValueAt(r, 0));
                if (!sel) cmp.setForeground(c == 0
                        ? (kind.startsWith("●") ? Theme.RED : kind.startsWith("DEMO") ? Theme.AMBER : Theme.ACCENT)
                        : Theme.TEXT);
                // Set after the super call, which assigns its own border, so every cell gets 8 px
                // horizontal padding.
                setBorder(new EmptyBorder(0, 8, 0, 8));
                return cmp;
            }
        });
        table.addMouseListener(new java.awt.event.MouseAdapter() {
            // A double click plays the selection; play() itself ignores anything other than
            // exactly one selected row.
            @Override public void mouseClicked(java.awt.event.MouseEvent e) { if (e.getClickCount() == 2) play(); }
        });
        table.getSelectionModel().addListSelectionListener(e -> buttons());
        JScrollPane scroll = new JScrollPane(table);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(Theme.CARD);
        root.add(scroll, BorderLayout.CENTER);
    }

    @Override public JComponent view() { return root; }

    @Override public java.util.List<Metric> watched() { return java.util.Collections.emptyList(); }

    /**
     * Compares absolute paths, so a different File instance for the same path still matches; false
     * whenever the engine reports no recording file.
     */
    private boolean isActive(File f) {
        File act = w.engine.recordingFile();
        return act != null && act.getAbsolutePath().equals(f.getAbsolutePath());
    }

    @Override public void rebuild() {
        // Model and list are cleared together to keep row indices aligned.
        model.setRowCount(0);
        files.clear();
        // The extension test is case-insensitive, so "trip.CSV" is listed; listFiles returns null
        // for a missing or unreadable folder, which leaves the list empty.
        java.io.File[] listed = w.settings.recordsDir().listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".csv"));
        if (listed != null) {
            // Comparing b before a orders by modification time descending, newest first.
            Arrays.sort(listed, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            files.addAll(Arrays.asList(listed));
        }
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Theme.CS);
        long total = 0;
        for (File f : files) {
            total += f.length();
            // The active file always wins; otherwise a DEMO_ prefix adds "DEMO · ", followed by
            // "černá skříňka" if the name contains CERNA_SKRINKA, "simulace" for other demos, else
            // "OBD · z auta". E.g. DEMO_CERNA_SKRINKA_1.csv → "DEMO · černá skříňka".
            String kind = isActive(f) ? "● PRÁVĚ SE NAHRÁVÁ"
                    : (f.getName().startsWith("DEMO_") ? "DEMO · " : "")
                    + (f.getName().contains("CERNA_SKRINKA") ? "černá skříňka"
                    : f.getName().startsWith("DEMO_") ? "simulace" : "OBD · z auta");
            // The size is in kB with one decimal, formatted with the app locale; e.g. 2560 bytes →
            // 2.5 kB.
            model.addRow(new Object[]{kind, f.getName(), df.format(new Date(f.lastModified())),
                    String.format(Theme.CS, "%.1f kB", f.length() / 1024.0)});
        }
        // The total uses 1048576 bytes per MB; e.g. three files with 5242880 bytes in all show "3
        // záznamů · 5.0 MB", with the locale's decimal separator.
        summary.setText(files.isEmpty()
                ? "Zatím tu nejsou žádné záznamy. Po připojení klikni na Zahájit záznam (nebo vyzkoušej demo)."
                : files.size() + " záznamů · " + String.format(Theme.CS, "%.1f MB", total / 1048576.0));
        // Clearing the model drops the selection, so the button states are re-evaluated.
        buttons();
    }

    /**
     * Play and Save as need exactly one row; delete works on one or more rows and shows the count
     * for several, e.g. "Smazat vybrané (3)".
     */
    private void buttons() {
        int n = table.getSelectedRowCount();
        bPlay.setEnabled(n == 1);
        bSave.setEnabled(n == 1);
        bDel.setEnabled(n > 0);
        bDel.setText(n > 1 ? "Smazat vybrané (" + n + ")" : "Smazat vybrané");
    }

    /**
     * The snapshot and time are not used; only the engine's recording state is shown.
     */
    @Override public void refresh(Telemetry.Snapshot snap, long nowMs) {
        info.setText(w.engine.recording()
                ? "Nahrávám: " + w.engine.recordingName() + " · " + w.engine.recordedRows() + " vzorků"
                : "Záznam je vypnutý.");
    }

    private java.util.List<File> selected() {
        java.util.List<File> out = new ArrayList<>();
        // Skips row indices that have no backing file.
        for (int r : table.getSelectedRows()) if (r < files.size()) out.add(files.get(r));
        return out;
    }

    private void play() {
        java.util.List<File> sel = selected();
        if (sel.size() != 1) return;
        w.openRecording(sel.get(0));
    }

    private void saveAs() {
        java.util.List<File> sel = selected();
        if (sel.size() != 1) return;
        File src = sel.get(0);
        javax.swing.JFileChooser fc = new javax.swing.JFileChooser();
        fc.setSelectedFile(new File(src.getName()));
        // Cancelling the dialog stops before anything is exported.
        if (fc.showSaveDialog(w) != javax.swing.JFileChooser.APPROVE_OPTION) return;
        try {
            // The engine first writes an export copy into the app-data "export" folder; that
            // temporary file is then copied onto the chosen target, replacing any existing file,
            // and deleted.
            File temp = w.engine.exportSnapshot(src, new File(Settings.appDataDir(), "export"));
            java.nio.file.Files.copy(temp.toPath(), fc.getSelectedFile().toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            temp.delete();
            w.message("Uloženo", fc.getSelectedFile().getAbsolutePath());
        } catch (IOException e) {
            // Failures from either the export or the copy are reported in a message instead of
            // being thrown.
            w.message("Uložení selhalo", e.getMessage());
        }
    }

    private void deleteSelected() { confirmDelete(selected()); }

    private void deleteDemos() {
        java.util.List<File> demos = new ArrayList<>();
        // Scans only the current listing from the last rebuild().
        for (File f : files) if (f.getName().startsWith("DEMO_")) demos.add(f);
        if (demos.isEmpty()) { w.message("Smazat dema", "Žádné demo záznamy."); return; }
        confirmDelete(demos);
    }

    /**
     * Shared by the delete-selected and delete-demos actions.
     */
    private void confirmDelete(java.util.List<File> sel) {
        java.util.List<File> toDelete = new ArrayList<>();
        // The active recording is dropped from the set; if nothing else remains, the user is told
        // to stop recording first.
        for (File f : sel) if (!isActive(f)) toDelete.add(f);
        if (toDelete.isEmpty()) { w.message("Smazat", "Právě nahrávaný záznam nejde smazat. Nejdřív ukonči záznam."); return; }
        // The dialog names the file when there is only one, otherwise it shows the count, e.g.
        // "Smazat 4 záznamů?".
        String label = toDelete.size() == 1 ? toDelete.get(0).getName() : toDelete.size() + " záznamů";
        if (javax.swing.JOptionPane.showConfirmDialog(w, "Smazat " + label + "?\nSmazání nejde vrátit.",
                "Smazat záznamy", javax.swing.JOptionPane.YES_NO_OPTION, javax.swing.JOptionPane.WARNING_MESSAGE)
                != javax.swing.JOptionPane.YES_OPTION) return;
        int n = 0;
        // Counts only deletions the engine reports as successful, so n can be smaller than
        // toDelete.size().
        for (File f : toDelete) if (w.engine.deleteRecording(f)) n++;
        // The table is rebuilt before the message, so it already reflects the removals.
        rebuild();
        w.message("Smazáno", "Smazáno záznamů: " + n);
    }
}
