/*
 * Shows the diagnostics tab: a button bar that asks the engine for a diagnostic read, Mode 06
 * tests or a vehicle scan, plus cards that draw the latest report and scan result. rebuild()
 * creates the widgets, and refresh() is then called with each telemetry snapshot. refresh()
 * enables buttons according to connection and busy state. It redraws the report panel only when
 * the snapshot holds a different report object, and redraws the scan card only when the engine
 * returns a different scan result. The open, save and print actions each fetch the report again
 * from a fresh engine snapshot and turn it into HTML.
 */
package cz.daltabex.obdwin;

import cz.daltabex.obdmonitor.core.DiagnosticReport;
import cz.daltabex.obdmonitor.core.Diagnostics;
import cz.daltabex.obdmonitor.core.DtcDatabase;
import cz.daltabex.obdmonitor.core.Metric;
import cz.daltabex.obdmonitor.core.Telemetry;
import cz.daltabex.obdmonitor.core.VehicleScan;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Tab whose widget tree is rebuilt by rebuild() and kept current by refresh(); the report and scan
 * areas are redrawn by reference comparison, not on every tick.
 */
final class DiagTab implements MainWindow.Tab {

    private final MainWindow w;
    /**
     * Holds all content. rebuild() clears and refills it, so the scroll pane built around it in
     * the constructor stays valid.
     */
    private final JPanel root = Theme.column();
    private final JScrollPane view;
    /**
     * Target of render(); only this panel is cleared when a new report arrives, so the buttons
     * above it are kept.
     */
    private final JPanel report = Theme.column();
    /**
     * Starts as a single space rather than an empty string, so the label keeps one line of height
     * and the layout does not jump when the busy text appears.
     */
    private final JLabel busy = Theme.label(" ", 13, Theme.AMBER);

    /**
     * The buttons are null until the first rebuild(); refresh() checks readButton and scanButton
     * before touching them.
     */
    private JButton readButton;
    private JButton mode06Button;
    private JButton openButton;
    private JButton saveButton;
    private JButton printButton;
    private JButton scanButton;
    private final JPanel scanPanel = Theme.column();
    /**
     * Scan result currently drawn in scanPanel. Setting it to null forces the next refresh() to
     * rebuild the card from whatever the engine returns.
     */
    private VehicleScan.Result shownScan;

    /**
     * Last report passed to render(), compared by identity. shownSet tells a rendered null report
     * apart from "nothing rendered yet".
     */
    private DiagnosticReport shown;
    private boolean shownSet;

    DiagTab(MainWindow w) {
        this.w = w;
        root.setBorder(new EmptyBorder(8, 16, 24, 16));
        // The scroll pane is created once here; later rebuilds only replace root's children.
        view = Theme.scroll(root);
    }

    @Override public JComponent view() {
        return view;
    }

    @Override public List<Metric> watched() {
        // This tab asks for no metrics through watched().
        return Collections.emptyList();
    }

    @Override public void rebuild() {
        root.removeAll();
        // Clearing the flag makes the next refresh() render into the new report panel, even when
        // the report is still null or is the same object as before.
        shownSet = false;

        root.add(Theme.left(Theme.title("Diagnostika", 22)));
        root.add(Theme.left(Theme.label("Kontrolka, všechny stavy závad, freeze frame, readiness, identifikace a interní testy. Aplikace závady nemaže.", 12, Theme.MUTED)));
        root.add(Theme.gap(12));

        JPanel bar = Theme.row(8);
        readButton = Theme.button("Načíst diagnostiku", true);
        readButton.addActionListener(e -> w.engine.requestDiagnostics());
        bar.add(readButton);
        mode06Button = Theme.button("Interní testy (Mode 06)", false);
        mode06Button.addActionListener(e -> w.engine.requestMode06());
        bar.add(mode06Button);
        openButton = Theme.button("Otevřít report v prohlížeči", false);
        openButton.addActionListener(e -> openReport());
        bar.add(openButton);
        saveButton = Theme.button("Uložit report…", false);
        saveButton.addActionListener(e -> saveReport());
        bar.add(saveButton);
        printButton = Theme.button("Tisk / PDF…", false);
        printButton.addActionListener(e -> printReport());
        bar.add(printButton);
        JButton log = Theme.button("Komunikace s adaptérem", false);
        log.addActionListener(e -> w.showLog());
        bar.add(log);
        scanButton = Theme.button("Průzkum vozu", false);
        scanButton.setToolTipText("Přečte vše, co auto poskytuje, a uloží report + slovník vozu");
        // Clearing shownScan after the request makes the next refresh() rebuild the card, even if
        // scanResult() still returns the same object.
        scanButton.addActionListener(e -> {
            w.engine.requestScan();
            shownScan = null;
        });
        bar.add(scanButton);
        root.add(Theme.left(bar));
        root.add(Theme.gap(8));
        root.add(Theme.left(busy));
        root.add(Theme.gap(8));

        scanPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        root.add(scanPanel);
        // The scan panel is emptied and shownScan reset, so the next refresh() adds the card again
        // if a result exists.
        shownScan = null;
        scanPanel.removeAll();

        report.setAlignmentX(Component.LEFT_ALIGNMENT);
        root.add(report);

        root.revalidate();
        root.repaint();
    }

    /**
     * Runs for each telemetry snapshot. It updates the busy text and button states, re-renders the
     * report when the snapshot's report object changes, and rebuilds the scan card when the
     * engine's scan result changes.
     */
    @Override public void refresh(Telemetry.Snapshot s, long now) {
        boolean active = s.active();
        boolean busyNow = w.engine.diagnosticsBusy();
        busy.setText(busyNow
                ? "Načítám z řídicí jednotky… (několik sekund, živá data se krátce zastaví)"
                : " ");
        // All five buttons are created together in rebuild(), so one null check covers all of
        // them. The read and Mode 06 buttons need an active connection and no running diagnostic
        // request. Open, save and print need only a report in the snapshot.
        if (readButton != null) {
            readButton.setEnabled(active && !busyNow);
            mode06Button.setEnabled(active && !busyNow);
            openButton.setEnabled(s.diagnostics != null);
            saveButton.setEnabled(s.diagnostics != null);
            printButton.setEnabled(s.diagnostics != null);
        }

        // The comparison is by reference. A new report object triggers a full redraw, and an
        // unchanged one costs nothing per tick. Example: right after rebuild(), shownSet is false,
        // so a null report still draws the hint card once.
        if (!shownSet || shown != s.diagnostics) {
            shown = s.diagnostics;
            shownSet = true;
            render(s.diagnostics, s);
        }

        if (scanButton != null) {
            boolean scanning = w.engine.scanBusy();
            scanButton.setEnabled(active && !scanning);
            scanButton.setText(scanning ? "Průzkum běží…" : "Průzkum vozu");
        }
        VehicleScan.Result scan = w.engine.scanResult();
        // Reference comparison again: the card is rebuilt only when the engine hands back a
        // different result object, or after shownScan was cleared.
        if (scan != shownScan) {
            shownScan = scan;
            scanPanel.removeAll();
            if (scan != null) {
                JPanel card = Theme.card();
                card.setAlignmentX(Component.LEFT_ALIGNMENT);
                card.add(Theme.left(Theme.label("PRŮZKUM VOZU – CO AUTO POSKYTUJE", 11, Theme.MUTED)));
                card.add(Theme.left(Theme.label((scan.demo ? "DEMO · " : "") + scan.summary(), 13, Theme.ACCENT)));
                if (!scan.otherEcus.isEmpty()) {
                    card.add(Theme.left(Theme.label(
                            "Další jednotky: " + String.join(", ", scan.otherEcus), 12, Theme.MUTED)));
                }
                JPanel buttons = Theme.row(8);
                JButton open = Theme.button("Otevřít report", true);
                open.addActionListener(e -> {
                    // Any failure while opening the file, including a null report file, lands in
                    // the catch. The user then sees either the file path or a note that the report
                    // could not be saved.
                    try { Desktop.getDesktop().open(scan.report); }
                    catch (Exception ex) {
                        w.message("Report", scan.report == null ? "Report se nepodařilo uložit."
                                : scan.report.getAbsolutePath());
                    }
                });
                buttons.add(open);
                JButton folder = Theme.button("Otevřít složku", false);
                folder.addActionListener(e -> {
                    try { Desktop.getDesktop().open(scan.report.getParentFile()); }
                    catch (Exception ex) { w.message("Složka", String.valueOf(scan.report)); }
                });
                buttons.add(folder);
                JButton useDict = Theme.button("Použít jako slovník vozu", false);
                // Passes the scan's dictionary to the main window with the source tag "průzkum".
                useDict.addActionListener(e -> w.installDictionary(scan.dictionary, "průzkum"));
                buttons.add(useDict);
                card.add(Theme.gap(6));
                card.add(Theme.left(buttons));
                scanPanel.add(card);
                scanPanel.add(Theme.gap(12));
            }
            scanPanel.revalidate();
            scanPanel.repaint();
        }
    }

    /**
     * Clears the report panel and draws either a hint card, when there is no report, or a demo
     * banner followed by a two-column grid. The left column holds MIL, DTCs, other ECUs, freeze
     * frame and history. The right column holds identification, readiness and Mode 06. Report
     * notes are added below the grid.
     */
    private void render(DiagnosticReport r, Telemetry.Snapshot s) {
        report.removeAll();
        if (r == null) {
            JPanel card = card();
            // The hint depends on the connection: when active it tells the user to press the read
            // button, otherwise to connect the car or start demo mode.
            card.add(Theme.left(Theme.label(s.active()
                    ? "Klikni na „Načíst diagnostiku“. Načtení trvá několik sekund."
                    : "Připoj auto (zapalování zapnuté) nebo spusť demo.", 14, Theme.TEXT)));
            add(card);
            report.revalidate();
            report.repaint();
            // Returning early skips the grid, so an empty report shows only the hint card.
            return;
        }
        if (r.demo) {
            JPanel demo = card();
            demo.add(Theme.left(Theme.label("DEMO · simulovaný report, údaje nepocházejí z vozidla.", 13, Theme.AMBER)));
            add(demo);
        }

        // One row and two columns, with a 14-pixel gap between them. GridLayout gives both columns
        // the same width.
        JPanel columns = new JPanel(new GridLayout(1, 2, 14, 0));
        columns.setOpaque(false);
        columns.setAlignmentX(Component.LEFT_ALIGNMENT);
        JPanel left = Theme.column();
        JPanel right = Theme.column();
        columns.add(left);
        columns.add(right);

        // ---- status MIL -------------------------------------------------
        JPanel mil = card();
        mil.add(Theme.left(Theme.label("KONTROLKA MOTORU (MIL)", 11, Theme.MUTED)));
        // The MIL state, confirmed count and engine type all come from readiness. Without
        // readiness, readinessStatus is shown, or a fixed fallback text when that is null too.
        if (r.readiness != null) {
            JLabel state = Theme.title(r.readiness.mil ? "SVÍTÍ" : "Nesvítí", 26);
            state.setForeground(r.readiness.mil ? Theme.RED : Theme.GREEN);
            mil.add(Theme.left(state));
            mil.add(Theme.left(Theme.label("Potvrzených závad podle ECU: " + r.readiness.dtcCount
                    + " · " + (r.readiness.compression ? "vznětový motor" : "zážehový motor"), 13, Theme.MUTED)));
        } else {
            mil.add(Theme.left(Theme.label(r.readinessStatus != null ? r.readinessStatus : "Stav kontrolky není k dispozici.", 13, Theme.MUTED)));
        }
        mil.add(Theme.left(Theme.label("Načteno " + r.timeText(), 11, Theme.MUTED)));
        put(left, mil);

        // ---- DTC list ---------------------------------------------------
        JPanel dtcs = card();
        dtcs.add(Theme.left(Theme.label("ZÁVADY · " + (r.ecuName != null ? r.ecuName : "motor"), 11, Theme.MUTED)));
        // Groups are listed in a fixed order: confirmed, pending, permanent. group() skips null
        // entries.
        for (DiagnosticReport.DtcGroup group : new DiagnosticReport.DtcGroup[] {
                r.confirmed, r.pending, r.permanent }) {
            group(dtcs, group);
        }
        dtcs.add(Theme.gap(8));
        dtcs.add(Theme.left(Theme.label("<html><div style='width:390px'>Čekající = zjištěno, zatím nepotvrzeno. Trvalé = zůstávají, dokud ECU sama neověří opravu. "
                + "Popisy jsou obecné podle SAE J2012; u kódů výrobce se význam liší podle značky.</div></html>", 11, Theme.MUTED)));
        put(left, dtcs);

        // ---- ostatní jednotky – závady i mimo motor -----------------
        if (r.otherEcusChecked) {
            JPanel others = card();
            others.add(Theme.left(Theme.label("OSTATNÍ ŘÍDICÍ JEDNOTKY", 11, Theme.MUTED)));
            if (r.otherEcus.isEmpty()) {
                others.add(Theme.left(Theme.label(
                        "<html><div style='width:390px'>Na hromadný dotaz neodpověděla žádná další jednotka s emisními závadami. "
                                + "Závady ABS, airbagů nebo karoserie norma OBD-II nezpřístupňuje.</div></html>",
                        12, Theme.MUTED)));
            }
            for (DiagnosticReport.EcuDtcs ecu : r.otherEcus) {
                others.add(Theme.gap(8));
                JLabel head = Theme.label(ecu.name + " · " + ecu.ecu, 15, Theme.TEXT);
                head.setFont(Theme.bold(15));
                others.add(Theme.left(head));
                // An ECU with zero codes gets a green "no faults" line. Its groups are then
                // skipped by the empty check below, unlike the engine groups, which always show
                // their status.
                if (ecu.count() == 0) {
                    others.add(Theme.left(Theme.label("Bez závad", 12, Theme.GREEN)));
                }
                for (DiagnosticReport.DtcGroup group : new DiagnosticReport.DtcGroup[] {
                        ecu.confirmed, ecu.pending, ecu.permanent }) {
                    if (group != null && !group.codes.isEmpty()) group(others, group);
                }
            }
            put(left, others);
        }

        // ---- freeze frame ------------------------------------------------
        JPanel freeze = card();
        freeze.add(Theme.left(Theme.label("FREEZE FRAME", 11, Theme.MUTED)));
        if (r.freezeDtc != null) {
            freeze.add(Theme.left(Theme.label("Uloženo při závadě " + r.freezeDtc, 15, Theme.TEXT)));
        }
        if (r.freezeStatus != null) {
            freeze.add(Theme.left(Theme.label("<html>" + r.freezeStatus + "</html>", 12, Theme.MUTED)));
        }
        // Each freeze-frame value becomes a label/value row. history is drawn the same way, and
        // its card appears only when it has entries.
        for (Diagnostics.FreezeValue v : r.freeze) {
            freeze.add(line(v.metric.label, v.text()));
        }
        put(left, freeze);

        if (!r.history.isEmpty()) {
            JPanel history = card();
            history.add(Theme.left(Theme.label("PROVOZNÍ HISTORIE", 11, Theme.MUTED)));
            for (Diagnostics.FreezeValue v : r.history) {
                history.add(line(v.metric.label, v.text()));
            }
            put(left, history);
        }

        // ---- identifikace vozidla ---------------------------------------
        JPanel ident = card();
        ident.add(Theme.left(Theme.label("IDENTIFIKACE", 11, Theme.MUTED)));
        ident.add(line("VIN", r.vin));
        ident.add(line("Řídicí jednotka", r.ecuName));
        ident.add(line("Adresa ECU", r.ecu));
        // Empty CALID or CVN lists are passed as null, so line() shows a dash instead of a blank
        // value.
        ident.add(line("Kalibrace (CALID)", r.calIds.isEmpty() ? null : String.join(", ", r.calIds)));
        ident.add(line("Kontrolní součty (CVN)", r.cvns.isEmpty() ? null : String.join(", ", r.cvns)));
        ident.add(line("OBD norma", r.obdStandard));
        ident.add(line("Palivo (ECU)", r.fuelType));
        ident.add(line("Protokol", r.protocol));
        if (r.infoStatus != null) {
            ident.add(Theme.left(Theme.label(r.infoStatus, 12, Theme.MUTED)));
        }
        put(right, ident);

        // ---- readiness ----------------------------------------------------
        JPanel readiness = card();
        readiness.add(Theme.left(Theme.label("PŘIPRAVENOST EMISNÍCH TESTŮ (READINESS)", 11, Theme.MUTED)));
        readiness(readiness, "Od posledního smazání závad", r.readiness);
        readiness(readiness, "Tato jízda", r.readinessCycle);
        // The fallback text appears only when both readiness sets are missing. If either one
        // exists, its own block is drawn instead.
        if (r.readiness == null && r.readinessCycle == null) {
            readiness.add(Theme.left(Theme.label("Není k dispozici.", 12, Theme.MUTED)));
        }
        readiness.add(Theme.gap(6));
        readiness.add(Theme.left(Theme.label("<html>Readiness ukazuje, zda ECU dokončila samotesty. Sama o sobě nepotvrzuje technickou bezvadnost vozidla.</html>", 11, Theme.MUTED)));
        put(right, readiness);

        // ---- Mode 06 ------------------------------------------------------
        if (!r.mode06.isEmpty() || r.mode06Status != null) {
            JPanel tests = card();
            tests.add(Theme.left(Theme.label("INTERNÍ TESTY (MODE 06)", 11, Theme.MUTED)));
            if (r.mode06Status != null) {
                tests.add(Theme.left(Theme.label(r.mode06Status, 12, Theme.MUTED)));
            }
            for (Diagnostics.TestResult t : r.mode06) {
                tests.add(Theme.gap(6));
                // The TID is printed as two uppercase hex digits; for example, tid 10 gives "TID
                // 0A".
                tests.add(Theme.left(Theme.label(t.midName() + String.format(Locale.US,
                        " · TID %02X", t.tid), 13, Theme.TEXT)));
                tests.add(Theme.left(Theme.label(num(t.value) + " " + t.unit
                        + "   (limit " + num(t.min) + " – " + num(t.max) + ")   "
                        + (t.pass ? "✓ v limitu" : "✗ MIMO LIMIT"), 12,
                        t.pass ? Theme.GREEN : Theme.RED)));
            }
            put(right, tests);
        }

        // Vertical glue in each column absorbs spare height, so the cards stay at the top.
        left.add(Box.createVerticalGlue());
        right.add(Box.createVerticalGlue());
        report.add(columns);
        for (String note : r.notes) {
            report.add(Theme.gap(6));
            report.add(Theme.left(Theme.label("<html>" + note + "</html>", 11, Theme.MUTED)));
        }

        report.revalidate();
        report.repaint();
    }

    /**
     * Adds one DTC group to a card. The status color is amber while the group is unverified, green
     * when it is verified and empty, and red when it is verified and has codes. Each code is shown
     * in a large monospaced font, followed by its database text and a system/severity line colored
     * by severity (high red, medium amber, otherwise muted).
     */
    private void group(JPanel card, DiagnosticReport.DtcGroup section) {
        if (section == null) return;
        card.add(Theme.gap(8));
        card.add(Theme.left(Theme.label(section.title, 14, Theme.TEXT)));
        // The condition is checked before emptiness, so an unverified group is amber even when it
        // has no codes.
        card.add(Theme.left(Theme.label(section.status, 12,
                !section.verified ? Theme.AMBER : section.codes.isEmpty() ? Theme.GREEN : Theme.RED)));
        for (String code : section.codes) {
            DtcDatabase.Description d = DtcDatabase.describe(code);
            JLabel codeLabel = new JLabel(code);
            codeLabel.setFont(new Font(Font.MONOSPACED, Font.BOLD, 21));
            codeLabel.setForeground(Theme.TEXT);
            card.add(Theme.gap(4));
            card.add(Theme.left(codeLabel));
            card.add(wrap(d.text, 14, Theme.TEXT));
            Color color = d.severity == DtcDatabase.Severity.HIGH ? Theme.RED
                    : d.severity == DtcDatabase.Severity.MEDIUM ? Theme.AMBER : Theme.MUTED;
            card.add(wrap(d.system
                            + (d.manufacturer ? " · kód výrobce" : "") + " · " + d.severity.text,
                            12, color));
        }
    }

    /**
     * Prints the current snapshot's report rather than the rendered one; nothing happens when
     * there is none.
     */
    private void printReport() {
        DiagnosticReport report = w.engine.snapshot().diagnostics;
        if (report == null) return;
        try {
            // The regex (?s) flag lets the dot cross line breaks. The lazy .*? removes each style
            // block separately, not everything from the first opening tag to the last closing tag.
            String html = report.html().replaceAll("(?s)<style.*?</style>", "");
            JEditorPane pane = new JEditorPane("text/html", html);
            // Gives the pane a width so it can lay out the HTML before printing; the height of 10
            // is only a starting value.
            pane.setSize(760, 10);
            // Header and footer are printed on each page, and {0} in the footer becomes the page
            // number. A print dialog is shown, with the default print service and no preset
            // attributes.
            pane.print(new MessageFormat("CarsLog Diagnostika · diagnostický report"),
                    new MessageFormat("strana {0}"), true, null, null, true);
        } catch (Exception e) {
            w.message("Tisk", "Tisk se nezdařil: " + e.getMessage());
        }
    }

    private JPanel card() {
        JPanel p = Theme.card();
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        return p;
    }

    /**
     * Adds a full-width card to the report panel, outside the two columns, with a 12-pixel gap
     * below it.
     */
    private void add(JPanel card) {
        report.add(card);
        report.add(Theme.gap(12));
    }

    /**
     * Adds a card to one of the two columns, with a 12-pixel gap, and left-aligns it so it lines
     * up with the rest of that column.
     */
    private void put(JPanel column, JPanel card) {
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        column.add(card);
        column.add(Theme.gap(12));
    }

    /** Read-only label/value row; the value can be selected and copied. */
    private JComponent line(String label, String value) {
        JPanel row = new JPanel(new GridLayout(1, 2, 10, 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setBorder(new EmptyBorder(3, 0, 3, 0));
        row.add(Theme.label(label, 13, Theme.MUTED));
        // Null or empty values are shown as an em dash, so missing data is visible rather than
        // blank.
        JTextField field = new JTextField(value == null || value.isEmpty() ? "—" : value);
        field.setEditable(false);
        field.setBorder(null);
        field.setOpaque(false);
        field.setForeground(Theme.TEXT);
        field.setFont(Theme.font(13));
        row.add(field);
        // Caps the row height at 28 while letting the width stretch, so the row does not grow when
        // the parent layout hands out extra vertical space.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
        return row;
    }

    /**
     * Draws one readiness block: a title with the count of incomplete monitors, then one line per
     * monitor, green with a check mark when complete and amber with a cross otherwise. A null
     * readiness set adds nothing.
     */
    private void readiness(JPanel card, String title, Diagnostics.Readiness r) {
        if (r == null) {
            return;
        }
        card.add(Theme.gap(8));
        card.add(Theme.left(Theme.label(title + " · nedokončeno: " + r.incomplete(), 14, Theme.TEXT)));
        for (Diagnostics.Monitor m : r.monitors) {
            card.add(Theme.left(Theme.label((m.complete ? "✓  " : "✗  ") + m.name
                    + (m.complete ? "" : " · nedokončeno"), 13, m.complete ? Theme.GREEN : Theme.AMBER)));
        }
    }

    /**
     * Wrapping the text in an HTML div fixed at 390px makes the label break long descriptions into
     * lines instead of widening the column.
     */
    private JComponent wrap(String text, int size, Color color) {
        return Theme.left(Theme.label("<html><div style='width:390px'>" + text + "</div></html>",
                size, color));
    }

    /**
     * NaN is shown as a dash. A value within 1e-9 of a whole number is printed without decimals,
     * for example 12.0000000001 gives "12". Anything else gets three decimals, for example 0.12345
     * gives 0.123, formatted with Theme.CS.
     */
    private static String num(double value) {
        return Double.isNaN(value) ? "—"
                : Math.abs(value - Math.rint(value)) < 1e-9
                ? String.format(Theme.CS, "%.0f", value)
                : String.format(Theme.CS, "%.3f", value);
    }

    /** Writes the HTML report to the given file. */
    private File writeReport(File file) throws IOException {
        // Reads the report again from a fresh snapshot; a missing report becomes an IOException
        // with a user-facing message, which callers show.
        DiagnosticReport report = w.engine.snapshot().diagnostics;
        if (report == null) throw new IOException("Nejdřív načti diagnostiku");
        // The file is written in UTF-8 so the Czech text survives. FileOutputStream overwrites an
        // existing file, and try-with-resources closes the writer even if the write fails.
        try (Writer out = new OutputStreamWriter(
                new FileOutputStream(file), StandardCharsets.UTF_8)) {
            out.write(report.html());
        }
        return file;
    }

    /**
     * Writes the report under the reports directory with the report's own file name, replacing any
     * earlier file of that name, and opens it in the system browser. Every failure, including an
     * unsupported desktop action, is reported through a message dialog.
     */
    private void openReport() {
        DiagnosticReport report = w.engine.snapshot().diagnostics;
        if (report == null) return;
        try {
            File file = writeReport(new File(w.settings.reportsDir(), report.fileName()));
            Desktop.getDesktop().browse(file.toURI());
        } catch (Exception e) {
            w.message("Report", "Report se nepodařilo otevřít: " + e.getMessage());
        }
    }

    /**
     * Offers a save dialog that starts in the reports directory with the report's file name
     * already filled in. Cancelling does nothing. Only IOException is caught here, and it is shown
     * with the path that failed.
     */
    private void saveReport() {
        DiagnosticReport report = w.engine.snapshot().diagnostics;
        if (report == null) return;
        JFileChooser chooser = new JFileChooser(w.settings.reportsDir());
        chooser.setSelectedFile(new File(w.settings.reportsDir(), report.fileName()));
        if (chooser.showSaveDialog(w) != JFileChooser.APPROVE_OPTION) return;
        try {
            writeReport(chooser.getSelectedFile());
            w.message("Report", "Uloženo: " + chooser.getSelectedFile().getAbsolutePath());
        } catch (IOException e) {
            w.message("Report", "Uložení selhalo: " + e.getMessage());
        }
    }
}
