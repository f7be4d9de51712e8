/*
 * Builds the "Jízda" tab as one scrolling column: a row of section chips followed by one of five
 * sections (events and black box, driving style, guided tests, trip history, CAN signals).
 * rebuild() clears the column and builds the static widgets of the chosen section. It keeps the
 * labels and panels that later updates change. refresh(snap, now) switches on the same saved
 * section index and calls the matching refresh method. Each of those returns at once when its
 * anchor widget is null, meaning that section is not built or is locked. Otherwise it builds a
 * signature string and redraws its list only when the signature differs from the matching shown*
 * field. The guided test object outlives rebuilds, and while it runs its metrics are reported
 * through watched().
 */
package cz.daltabex.obdwin;

import cz.daltabex.obdmonitor.core.BlackBox;
import cz.daltabex.obdmonitor.core.CanBus;
import cz.daltabex.obdmonitor.core.Dbc;
import cz.daltabex.obdmonitor.core.DrivingStyle;
import cz.daltabex.obdmonitor.core.EcoStyle;
import cz.daltabex.obdmonitor.core.Entitlement;
import cz.daltabex.obdmonitor.core.Events;
import cz.daltabex.obdmonitor.core.GuidedTests;
import cz.daltabex.obdmonitor.core.GuidedTests.Kind;
import cz.daltabex.obdmonitor.core.GuidedTests.Level;
import cz.daltabex.obdmonitor.core.GuidedTests.Verdict;
import cz.daltabex.obdmonitor.core.Metric;
import cz.daltabex.obdmonitor.core.Telemetry;
import cz.daltabex.obdmonitor.core.TripLog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Karta Jizda: udalosti (cerna skrinka), styl jizdy, pruvodci, historie jizd a signaly CAN.
 */
final class DriveTab implements MainWindow.Tab
{
    /**
     * Chip labels; their order is the index used by the switches in rebuild() and refresh() and
     * the upper bound of the clamp in section().
     */
    private static final String[] SECTIONS = { "Události", "Styl jízdy", "Průvodci", "Historie",
                                               "Signály vozu" };

    /**
     * Owning window, the source of settings, engine, licensing, dialogs and the current vehicle.
     */
    private final MainWindow w;
    /**
     * The one column every section is appended to; emptied at the start of each rebuild.
     */
    private final JPanel root = Theme.column();
    /**
     * Created once around root and returned by view(), so the installed component stays the same
     * while root's content is replaced.
     */
    private final JScrollPane view;

    /**
     * Widgets of the built section. rebuild() nulls boxText, canStatus, styleScore and
     * testInstruction, and the refresh methods check these anchors before touching their sibling
     * fields, which may still point at widgets of an earlier layout.
     */
    private JLabel boxText;
    private JButton boxSave;
    private JPanel eventList;
    private JLabel styleScore, styleVerdict;
    private JPanel styleBody;
    /**
     * Guided test chosen by the user; rebuild() does not clear it, so it survives switching chips.
     * Only the finish button clears it, and start() replaces it.
     */
    private GuidedTests.Test test;
    private JLabel testInstruction;
    private JProgressBar testProgress;
    private JPanel testResults;
    private JLabel canStatus;
    private JButton canToggle;
    private JPanel signalList, idList;
    /**
     * Time the statistics text was last accepted in refreshStyle(), and that frozen text; together
     * they let the statistics change the style signature at most once per 5 s.
     */
    private long styleAt;
    private String styleStats = "";

    /**
     * Signatures of what is drawn now. -1 can never equal a list size and "" marks "nothing
     * drawn" (null for the signals, whose signature is "" while the bus is silent), so the first
     * refresh after a rebuild always fills the new widgets.
     */
    private int shownEvents = -1;
    private String shownStyle = "";
    private String shownResults = "";
    private String shownSignals = null;

    DriveTab(MainWindow w)
    {
        this.w = w;
        // Border is set once here, because rebuild() only replaces root's children.
        root.setBorder(new EmptyBorder(8, 16, 24, 16));
        view = Theme.scroll(root);
    }

    @Override
    public JComponent view()
    {
        return view;
    }

    @Override
    public List<Metric> watched()
    {
        // Only while the guided-tests section is selected and a test is unfinished does the tab
        // name metrics (those the test asks for); otherwise it watches none.
        if (section() == 2 && test != null && !test.done()) return test.metrics();
        return Collections.emptyList();
    }

    private int section()
    {
        // Clamps the saved index into 0..4, so an out-of-range setting still picks a section: 7
        // gives 4, -2 gives 0.
        return Math.max(0, Math.min(SECTIONS.length - 1, w.settings.getInt("driveSection", 0)));
    }

    private static JLabel html(String text, float size, Color color)
    {
        // The fixed-width div makes Swing wrap long text at 820px instead of widening the column.
        return Theme.label("<html><div style='width:820px'>" + text + "</div></html>", size, color);
    }

    private void card(JPanel panel)
    {
        // Left alignment keeps the card in line with root's other children; every card is followed
        // by a gap of 12.
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        root.add(panel);
        root.add(Theme.gap(12));
    }

    @Override
    public void rebuild()
    {
        // Anchors are nulled so refresh() leaves the old widgets alone until the new section sets
        // its own. Signatures are reset so the new widgets get content on the next refresh.
        root.removeAll();
        boxText = null;
        canStatus = null;
        styleScore = null;
        testInstruction = null;
        shownEvents = -1;
        shownStyle = "";
        shownResults = "";
        shownSignals = null;

        root.add(Theme.left(Theme.title("Jízda", 22)));
        root.add(Theme.gap(10));

        JPanel chips = Theme.row(6);
        // Read once, so the highlighted chip and the built section always agree.
        int current = section();
        for (int i = 0; i < SECTIONS.length; i++)
        {
            // Copy of the loop index for the lambda; a click saves it as driveSection and asks the
            // window to rebuild the current tab, which calls rebuild() again.
            final int index = i;
            JButton chip = Theme.chip(SECTIONS[i], i == current);
            chip.addActionListener(e -> {
                w.settings.put("driveSection", index);
                w.rebuildCurrent();
            });
            chips.add(chip);
        }
        root.add(Theme.left(chips));
        root.add(Theme.gap(12));

        // No default case is needed because section() never returns anything outside 0..4.
        switch (current)
        {
            case 0: events();      break;
            case 1: style();       break;
            case 2: assistants();  break;
            case 3: history();     break;
            case 4: signals();     break;
        }

        // Revalidate after removeAll/add so the layout is recomputed for the new children.
        root.revalidate();
        root.repaint();
    }

    /**
     * Placeholder card for a feature the licence lacks, showing the edition the feature belongs to
     * next to the licence's current edition.
     */
    static JPanel lock(MainWindow w, Entitlement.Feature feature)
    {
        JPanel panel = Theme.card();
        panel.add(Theme.left(Theme.label("\uD83D\uDD12  EDICE "
            + feature.edition.label.toUpperCase(Theme.CS), 11, Theme.AMBER)));
        panel.add(Theme.left(Theme.label(feature.label, 14, Theme.TEXT)));
        panel.add(Theme.left(html("Tvoje licence je " + w.licensing.edition().label
            + ". O rozšíření požádej dodavatele.", 12, Theme.MUTED)));
        return panel;
    }

    // ---------- Udalosti ----------

    private void events()
    {
        root.add(Theme.left(html("Alarmy podle limitů (Nastavení → Alarmy), nové závady a "
            + "rozsvícení kontrolky během jízdy (kontrola každou minutu) a prudká brzdění. Při "
            + "události se uloží černá skříňka: 5 minut před ní a 30 s po ní. GPS poloha je v "
            + "souborech z telefonu.", 12, Theme.MUTED)));
        root.add(Theme.gap(10));

        JPanel box = Theme.card();
        box.add(Theme.left(Theme.label("ČERNÁ SKŘÍŇKA", 11, Theme.MUTED)));
        // Dash placeholder until the first refreshEvents() call sets the status.
        boxText = Theme.label("—", 16, Theme.TEXT);
        box.add(Theme.left(boxText));
        box.add(Theme.gap(8));
        boxSave = Theme.button("Uložit posledních 5 minut", true);
        boxSave.addActionListener(e -> {
            // saveBlackBox() returns false when there is nothing to save yet, and the message
            // tells the user to connect or start the demo.
            boolean saved = w.engine.saveBlackBox();
            if (saved)
                w.message("Černá skříňka", "Ukládá se – soubor najdeš v Záznamech.");
            else
                w.message("Černá skříňka", "Zatím nejsou data – připoj auto nebo spusť demo.");
        });
        box.add(Theme.left(boxSave));
        card(box);

        root.add(Theme.left(Theme.label("UDÁLOSTI TÉTO JÍZDY", 11, Theme.MUTED)));
        root.add(Theme.gap(6));
        // Filled by refreshEvents(), not here.
        eventList = Theme.column();
        eventList.setAlignmentX(Component.LEFT_ALIGNMENT);
        root.add(eventList);
    }

    private void refreshEvents(Telemetry.Snapshot snap)
    {
        // boxText is null whenever the events section is not the one built.
        if (boxText == null) return;

        // Coverage in milliseconds, shown capped at 300000 ms (5:00): 420000 ms still reads as the
        // full 5:00.
        long buffered = w.engine.blackBoxCoverageMs();
        boxText.setText(snap.active()
            ? "V paměti " + Theme.time(Math.min(buffered, BlackBox.BEFORE_MS)) + " z 5:00"
                + (w.engine.blackBoxPending() ? " · zapisuji soubor…" : "")
                + (w.settings.getBool("monitoring", true)
                    ? " · hlídání závad zapnuto"
                    : " · hlídání závad vypnuto")
            : "Neaktivní – připoj auto nebo spusť demo");
        // Manual save is allowed only while the connection or demo is active.
        boxSave.setEnabled(snap.active());

        // The status line above updates on every call, but the event cards are rebuilt only when
        // the number of events changes.
        if (snap.events.size() == shownEvents) return;
        shownEvents = snap.events.size();

        eventList.removeAll();
        // An empty list gets a placeholder, and the loop below then adds nothing.
        if (snap.events.isEmpty())
            eventList.add(Theme.left(Theme.label("Zatím žádné události.", 13, Theme.MUTED)));

        // Works on a copy, so reversing leaves the snapshot's list untouched and puts its last
        // entry on top.
        List<Events.Event> order = new ArrayList<>(snap.events);
        Collections.reverse(order);
        for (Events.Event event : order)
        {
            JPanel card = Theme.card();
            card.setAlignmentX(Component.LEFT_ALIGNMENT);
            // INFO is muted, MANUAL accent, HARSH_BRAKE amber, and every other type red.
            Color color = event.type == Events.Type.INFO   ? Theme.MUTED
                        : event.type == Events.Type.MANUAL ? Theme.ACCENT
                        : event.type == Events.Type.HARSH_BRAKE ? Theme.AMBER : Theme.RED;
            card.add(Theme.left(Theme.label(event.timeText() + " · " + event.type.label.toUpperCase(Theme.CS),
                                            11, color)));
            JLabel title = Theme.label(event.title, 15, Theme.TEXT);
            title.setFont(Theme.bold(15));
            card.add(Theme.left(title));
            if (!event.detail.isEmpty())
                card.add(Theme.left(Theme.label(event.detail, 13, Theme.MUTED)));
            if (event.blackBox != null)
            {
                JButton play = Theme.button("▶  Přehrát černou skříňku", false);
                // The file name is copied for the lambda; the full path is resolved against the
                // records directory when the button is clicked.
                String name = event.blackBox;
                play.addActionListener(e -> w.openRecording(new File(w.settings.recordsDir(), name)));
                card.add(Theme.gap(6));
                card.add(Theme.left(play));
            }
            eventList.add(card);
            eventList.add(Theme.gap(8));
        }
        eventList.revalidate();
        eventList.repaint();
    }

    // ---------- Styl jizdy ----------

    private void style()
    {
        root.add(Theme.left(html("Hodnocení z hodnot motoru: otáčky, zátěž, plyn, teplota, "
            + "spotřeba a změny rychlosti – plynulost, úspornost, šetrnost k motoru a předvídavost, "
            + "stejně jako v aplikaci CarsLog Styl jízdy. Počítá se od začátku jízdy.", 12, Theme.MUTED)));
        root.add(Theme.gap(10));

        // Locked: only the lock card is shown and styleScore stays null, so refreshStyle() does
        // nothing.
        if (!w.has(Entitlement.Feature.DRIVING_STYLE))
        {
            card(lock(w, Entitlement.Feature.DRIVING_STYLE));
            return;
        }

        JPanel score = Theme.card();
        score.add(Theme.left(Theme.label("HODNOCENÍ JÍZDY", 11, Theme.MUTED)));
        // Dash until refreshStyle() has a result.
        styleScore = Theme.title("—", 44);
        score.add(Theme.left(styleScore));
        styleVerdict = Theme.label(" ", 15, Theme.TEXT);
        score.add(Theme.left(styleVerdict));
        card(score);

        // Holds the category, tips and statistics cards; refreshStyle() empties and refills it.
        styleBody = Theme.column();
        styleBody.setAlignmentX(Component.LEFT_ALIGNMENT);
        root.add(styleBody);
    }

    private void refreshStyle()
    {
        // Null when the style section is not built or is locked.
        if (styleScore == null) return;
        EcoStyle.Result result = w.engine.drivingStyle();
        EcoStyle.Hint hint = w.engine.drivingHint();

        // statistiky se meni casto – aby nepreblikavaly, jejich zmena se propousti nejvyse
        // jednou za 5 s (pri prvnim vykresleni hned)
        StringBuilder key = new StringBuilder().append(result.score).append(result.tips).append(hint);
        // The signature includes every category score, so a change in any one area redraws the
        // body.
        for (EcoStyle.Category c : result.categories) key.append(c.score);
        long nowStamp = System.currentTimeMillis();
        // The statistics text is refreshed once 5000 ms have passed since styleAt, or right away
        // after a rebuild when shownStyle is empty. With styleAt = 10 s, a change at 12 s waits
        // until a call at 15 s or later.
        if (nowStamp - styleAt >= 5000 || shownStyle.isEmpty())
        {
            styleAt = nowStamp;
            styleStats = String.valueOf(result.stats);
        }
        key.append(styleStats);
        String signature = key.toString();
        // When another part of the signature changes, the statistics card below is drawn from the
        // current result.stats, not from the frozen text.
        if (signature.equals(shownStyle)) return;
        shownStyle = signature;

        // A negative score means no rating yet and shows a muted dash. Otherwise 85 and up is
        // green, 50–84 amber and below 50 red: 72 shows "72 / 100" in amber.
        styleScore.setText(result.score < 0 ? "—" : result.score + " / 100");
        styleScore.setForeground(result.score < 0 ? Theme.MUTED
                               : result.score >= 85 ? Theme.GREEN
                               : result.score >= 50 ? Theme.AMBER : Theme.RED);
        // Verdict, then the hint after a blank line if one exists, marked with a tick when
        // positive and "!" otherwise.
        styleVerdict.setText("<html>" + result.verdict
            + (hint != null ? "<br><br>" + (hint.positive() ? "✓ " : "! ") + hint.text : "")
            + "</html>");

        styleBody.removeAll();

        // oblasti hodnoceni – stejna pravidla jako v aplikaci
        if (!result.categories.isEmpty())
        {
            JPanel categories = Theme.card();
            categories.setAlignmentX(Component.LEFT_ALIGNMENT);
            categories.add(Theme.left(Theme.label("OBLASTI (stejná pravidla jako v aplikaci "
                + "CarsLog Styl jízdy)", 11, Theme.MUTED)));
            for (EcoStyle.Category category : result.categories)
            {
                // Categories have an extra accent band from 70 to 84: 72 is accent, 60 amber, 40
                // red.
                Color color = category.score >= 85 ? Theme.GREEN
                            : category.score >= 70 ? Theme.ACCENT
                            : category.score >= 50 ? Theme.AMBER : Theme.RED;
                categories.add(Theme.gap(6));
                categories.add(Theme.left(Theme.label(category.name + "   " + category.score
                    + " · " + category.verdict, 14, color)));
                // jednoduchy pruh hodnoty
                JProgressBar bar = new JProgressBar(0, 100);
                bar.setValue(category.score);
                bar.setForeground(color);
                // Caps the bar at 600 wide and 10 high so the column layout does not stretch it.
                bar.setMaximumSize(new Dimension(600, 10));
                bar.setAlignmentX(Component.LEFT_ALIGNMENT);
                categories.add(bar);
            }
            styleBody.add(categories);
            styleBody.add(Theme.gap(12));
        }

        // Two equal columns with a 14 gap: tips on the left, statistics on the right.
        JPanel row = new JPanel(new GridLayout(1, 2, 14, 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel tips = Theme.card();
        tips.add(Theme.left(Theme.label("DOPORUČENÍ", 11, Theme.MUTED)));
        if (result.tips.isEmpty())
            tips.add(Theme.left(Theme.label("Zobrazí se po minutě jízdy.", 13, Theme.MUTED)));
        for (String line : result.tips)
        {
            tips.add(Theme.gap(6));
            // Narrower 380px wrap because each card gets half the row.
            tips.add(Theme.left(Theme.label("<html><div style='width:380px'>•  " + line + "</div></html>",
                                            13, Theme.TEXT)));
        }

        JPanel stats = Theme.card();
        stats.add(Theme.left(Theme.label("STATISTIKA", 11, Theme.MUTED)));
        for (Map.Entry<String, String> entry : result.stats.entrySet())
            stats.add(Theme.left(Theme.label(entry.getKey() + ":  " + entry.getValue(), 13, Theme.TEXT)));

        row.add(tips);
        row.add(stats);
        styleBody.add(row);
        styleBody.revalidate();
        styleBody.repaint();
    }

    // ---------- Pruvodci (testy) ----------

    private void assistants()
    {
        root.add(Theme.left(html("Průvodci vedou krok za krokem a vyhodnotí naměřené hodnoty. "
            + "Výsledek je orientační. Nic se do auta nezapisuje.", 12, Theme.MUTED)));
        root.add(Theme.gap(10));

        if (!w.has(Entitlement.Feature.ASSISTANTS))
        {
            card(lock(w, Entitlement.Feature.ASSISTANTS));
            return;
        }

        // While a test exists, its control card replaces the list of test kinds.
        if (test != null)
        {
            JPanel active = Theme.card();
            active.add(Theme.left(Theme.label(test.kind.label.toUpperCase(Theme.CS), 11, Theme.ACCENT)));
            testInstruction = html("", 16, Theme.TEXT);
            active.add(Theme.left(testInstruction));
            active.add(Theme.gap(8));

            testProgress = new JProgressBar(0, 100);
            testProgress.setAlignmentX(Component.LEFT_ALIGNMENT);
            testProgress.setMaximumSize(new Dimension(600, 12));
            active.add(testProgress);
            active.add(Theme.gap(10));

            JPanel buttons = Theme.row(8);
            // The label reflects done() at build time. Both labels clear the test and rebuild,
            // which brings back the list of kinds.
            JButton finish = Theme.button(test.done() ? "Zavřít" : "Ukončit", false);
            finish.addActionListener(e -> { test = null; w.rebuildCurrent(); });
            buttons.add(finish);
            // Kind is captured so "Znovu" starts a fresh test of the same kind through start().
            Kind kind = test.kind;
            JButton again = Theme.button("Znovu", false);
            again.addActionListener(e -> start(kind));
            buttons.add(again);
            active.add(Theme.left(buttons));
            card(active);

            // Filled with verdict cards by refreshTest().
            testResults = Theme.column();
            testResults.setAlignmentX(Component.LEFT_ALIGNMENT);
            root.add(testResults);
            return;
        }

        // One card per test kind, each with its own start button.
        for (Kind kind : Kind.values())
        {
            JPanel card = Theme.card();
            JLabel name = Theme.label(kind.label, 16, Theme.TEXT);
            name.setFont(Theme.bold(16));
            card.add(Theme.left(name));
            card.add(Theme.left(Theme.label(kind.description, 13, Theme.MUTED)));
            card.add(Theme.gap(8));
            JButton start = Theme.button("Spustit", true);
            start.addActionListener(e -> start(kind));
            card.add(Theme.left(start));
            card(card);
        }
    }

    private void start(Kind kind)
    {
        // A test needs an active connection or demo; otherwise only a message is shown and the
        // current test is kept.
        Telemetry.Snapshot snap = w.engine.snapshot();
        if (!snap.active())
        {
            w.message(kind.label, "Nejdřív připoj auto (nebo spusť demo).");
            return;
        }
        // Created before the check because the test itself reports which inputs it lacks.
        GuidedTests.Test created = GuidedTests.create(kind);
        // Support is checked only in LIVE state; any other active state (such as the demo) skips
        // the check. A non-null text from missing() aborts the start and is shown.
        if (snap.state == Telemetry.State.LIVE)
        {
            String missing = created.missing(snap.supported);
            if (missing != null)
            {
                w.message(kind.label, missing);
                return;
            }
        }
        // Emissions asks the engine for fresh diagnostics first; refreshTest() withholds
        // diagnostics from it while that request is busy.
        if (kind == Kind.EMISSIONS) w.engine.requestDiagnostics();
        test = created;
        // Rebuild so assistants() builds the control card for the new test.
        w.rebuildCurrent();
    }

    private void refreshTest(Telemetry.Snapshot snap, long now)
    {
        // testInstruction is null unless the assistants section was built with a test present.
        if (testInstruction == null || test == null) return;
        // Only unfinished tests on an active connection are updated. For EMISSIONS the diagnostics
        // argument is null while the engine is still busy, so the test gets no diagnostics until
        // the requested read ends.
        if (!test.done() && snap.active())
            test.update(snap, now, test.kind == Kind.EMISSIONS && w.engine.diagnosticsBusy()
                                   ? null : snap.diagnostics);

        // A lost connection replaces the instruction only for unfinished tests; a finished test
        // keeps its last instruction.
        testInstruction.setText("<html><div style='width:820px'>"
            + (!snap.active() && !test.done() ? "Spojení s autem není aktivní." : test.instruction())
            + "</div></html>");
        testProgress.setValue(test.progress());

        List<Verdict> results = test.results();
        // The key joins the title and text of every verdict, and the cards are rebuilt only when
        // that key changes.
        StringBuilder key = new StringBuilder();
        for (Verdict verdict : results) key.append(verdict.title).append(verdict.text);
        if (key.toString().equals(shownResults)) return;
        shownResults = key.toString();

        testResults.removeAll();
        for (Verdict verdict : results)
        {
            JPanel card = Theme.card();
            card.setAlignmentX(Component.LEFT_ALIGNMENT);
            // OK is green with a tick, WARN amber with "!", FAIL red with a cross, and any other
            // level muted with "i".
            Color color = verdict.level == Level.OK    ? Theme.GREEN
                        : verdict.level == Level.WARN  ? Theme.AMBER
                        : verdict.level == Level.FAIL  ? Theme.RED : Theme.MUTED;
            String mark = verdict.level == Level.OK ? "✓ "
                        : verdict.level == Level.WARN ? "! "
                        : verdict.level == Level.FAIL ? "✗ " : "i ";
            JLabel title = Theme.label(mark + verdict.title, 15, color);
            title.setFont(Theme.bold(15));
            card.add(Theme.left(title));
            if (!verdict.text.isEmpty())
                card.add(Theme.left(html(verdict.text, 13, Theme.TEXT)));
            testResults.add(card);
            testResults.add(Theme.gap(8));
        }
        testResults.revalidate();
        testResults.repaint();
    }

    // ---------- Historie jizd a trendy ----------

    private void history()
    {
        root.add(Theme.left(html("Každá jízda delší než 2 minuty se uloží jako souhrn. Trendy "
            + "ukážou pomalé změny – např. rostoucí korekce paliva (podsávání, slábnoucí sonda) "
            + "nebo klesající napětí.", 12, Theme.MUTED)));
        root.add(Theme.gap(10));

        // aktivni vozidlo, jehoz jizdy se zobrazuji
        TripLog.Vehicle vehicle = w.currentVehicle();
        JPanel vrow = Theme.row(10);
        vrow.add(Theme.label("Vozidlo: " + (vehicle == null ? "—" : vehicle.name), 15, Theme.TEXT));
        JButton manage = Theme.button("Vozidla…", false);
        manage.addActionListener(e -> w.vehiclesDialog());
        vrow.add(manage);
        root.add(Theme.left(vrow));
        root.add(Theme.gap(10));

        // Trips of the current vehicle; with no vehicle, an empty id is passed.
        List<TripLog.Trip> trips = TripLog.read(w.tripsFile(), vehicle == null ? "" : vehicle.id);

        // The trends card depends on the licence, but the trip table below is shown either way.
        if (w.has(Entitlement.Feature.TRENDS))
        {
            JPanel trends = Theme.card();
            trends.add(Theme.left(Theme.label("DLOUHODOBÉ TRENDY", 11, Theme.MUTED)));
            for (TripLog.Trend trend : TripLog.trends(trips))
            {
                trends.add(Theme.gap(8));
                trends.add(Theme.left(Theme.label(trend.label, 14, Theme.TEXT)));
                // Amber marks trends whose verdict text starts with "Roste" or "Klesá"; all others
                // stay muted.
                boolean warning = trend.verdict.startsWith("Roste") || trend.verdict.startsWith("Klesá");
                // A NaN first value drops the "first → last unit ·" prefix, leaving only the
                // verdict.
                String values = Double.isNaN(trend.first) ? ""
                              : DrivingStyle.fmt(trend.first, 1) + " → "
                                + DrivingStyle.fmt(trend.last, 1) + " " + trend.unit + " · ";
                trends.add(Theme.left(Theme.label(values + trend.verdict, 12,
                    warning ? Theme.AMBER : Theme.MUTED)));
            }
            card(trends);
        }
        else card(lock(w, Entitlement.Feature.TRENDS));

        root.add(Theme.left(Theme.label("JÍZDY (" + trips.size() + ")", 11, Theme.MUTED)));
        root.add(Theme.gap(6));

        // With no trips a note is shown and the method returns before any table is built.
        if (trips.isEmpty())
        {
            root.add(Theme.left(Theme.label("Zatím žádné uložené jízdy tohoto vozidla. Souhrn se "
                + "uloží po odpojení nebo při Nové jízdě.", 13, Theme.MUTED)));
            return;
        }

        String[] columns = { "Začátek", "Doba", "km", "l/100 km", "Max. teplota", "Min. napětí",
                             "Korekce volnoběh", "Korekce jízda", "Body", "Události" };
        // Reversed copy, so the last trip read becomes the first row.
        List<TripLog.Trip> reversed = new ArrayList<>(trips);
        Collections.reverse(reversed);
        Object[][] rows = new Object[reversed.size()][];
        for (int i = 0; i < reversed.size(); i++)
        {
            TripLog.Trip t = reversed.get(i);
            // A negative score is shown as a dash, like the style rating.
            rows[i] = new Object[] { t.dateText(), Theme.time(t.durationMs()),
                                     Theme.format(t.km, 1), Theme.format(t.avg, 1),
                                     Theme.format(t.maxCoolant, 0), Theme.format(t.minVoltage, 1),
                                     Theme.format(t.trimIdle, 1), Theme.format(t.trimCruise, 1),
                                     t.score < 0 ? "—" : String.valueOf(t.score), String.valueOf(t.events) };
        }
        // The anonymous subclass makes every cell read-only.
        JTable table = new JTable(rows, columns) {
            @Override public boolean isCellEditable(int r, int c) { return false; }
        };
        table.setFont(Theme.font(13));
        table.setRowHeight(24);
        table.setBackground(Theme.CARD);
        table.setForeground(Theme.TEXT);
        table.setGridColor(Theme.BORDER);
        table.getTableHeader().setFont(Theme.bold(12));
        JScrollPane scroll = new JScrollPane(table);
        scroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Height is 30 plus 24 per row (matching the row height), capped at 420: 5 trips give 150,
        // 20 trips would give 510 but get 420 and scroll.
        scroll.setPreferredSize(new Dimension(900, Math.min(420, 30 + 24 * reversed.size())));
        // The maximum height stops the column from stretching the table; width is left unbounded.
        scroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 440));
        root.add(scroll);
    }

    // ---------- Signaly CAN (experimentalni) ----------

    private void signals()
    {
        JPanel warn = Theme.card();
        warn.add(Theme.left(Theme.label("EXPERIMENTÁLNÍ", 11, Theme.AMBER)));
        warn.add(Theme.left(html("Natočení volantu, plyn, brzda, světla nebo blinkry nejsou "
            + "součástí normy OBD-II. Auto je posílá po sběrnici CAN – aplikace ji umí jen tiše "
            + "poslouchat (adaptér nic neodesílá) a zprávy rozluštit podle souboru DBC pro "
            + "konkrétní vůz.", 13, Theme.TEXT)));
        warn.add(Theme.gap(6));
        warn.add(Theme.left(html("Omezení: většina aut zhruba od roku 2010 má bránu (gateway), "
            + "která tyto zprávy do OBD konektoru nepouští – pak uvidíš jen diagnostiku. Levné "
            + "klony ELM327 na rušné sběrnici hlásí BUFFER FULL; lepší je originální ELM327 nebo "
            + "OBDLink. Soubory DBC najdeš např. v open-source projektu opendbc. Během poslechu "
            + "se ostatní údaje obnovují pomaleji.", 12, Theme.MUTED)));
        card(warn);

        // The lock check comes after the warning card, so the explanation shows even without the
        // feature.
        if (!w.has(Entitlement.Feature.CAN_SIGNALS))
        {
            card(lock(w, Entitlement.Feature.CAN_SIGNALS));
            return;
        }

        JPanel controls = Theme.row(8);
        canToggle = Theme.button("Spustit poslech", true);
        // Flips the engine's monitoring and refreshes at once, so the button text changes without
        // waiting for the next refresh tick.
        canToggle.addActionListener(e -> {
            w.engine.setCanMonitor(!w.engine.canMonitoring());
            refreshSignals(w.engine.snapshot());
        });
        controls.add(canToggle);
        JButton load = Theme.button("Načíst DBC…", false);
        load.addActionListener(e -> loadDbc());
        controls.add(load);
        root.add(Theme.left(controls));
        root.add(Theme.gap(8));

        // Set only when the feature is licensed; refreshSignals() uses it as its anchor.
        canStatus = Theme.label(" ", 13, Theme.ACCENT);
        root.add(Theme.left(canStatus));
        root.add(Theme.gap(10));

        JPanel split = new JPanel(new GridLayout(1, 2, 14, 0));
        split.setOpaque(false);
        split.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel left = Theme.card();
        left.add(Theme.left(Theme.label("SIGNÁLY", 11, Theme.MUTED)));
        signalList = Theme.column();
        signalList.setAlignmentX(Component.LEFT_ALIGNMENT);
        left.add(signalList);

        JPanel right = Theme.card();
        right.add(Theme.left(Theme.label("VIDITELNÉ ZPRÁVY · ID · četnost · data · měnících se bajtů", 11, Theme.MUTED)));
        idList = Theme.column();
        idList.setAlignmentX(Component.LEFT_ALIGNMENT);
        right.add(idList);

        split.add(left);
        split.add(right);
        root.add(split);
    }

    private void loadDbc()
    {
        // Starts in the last used DBC directory, or the user's home directory the first time.
        JFileChooser chooser = new JFileChooser(w.settings.get("dbcDir", System.getProperty("user.home")));
        chooser.setFileFilter(new FileNameExtensionFilter("Definice signálů CAN (*.dbc)", "dbc"));
        if (chooser.showOpenDialog(w) != JFileChooser.APPROVE_OPTION) return;
        File file = chooser.getSelectedFile();
        // The directory is saved before parsing, so it is remembered even if the file fails to
        // load.
        w.settings.put("dbcDir", file.getParent());
        try
        {
            Dbc dbc = Dbc.read(file);
            // A file with no messages becomes an IOException so it goes through the same error
            // message as a parse failure.
            if (dbc.messages().isEmpty())
                throw new IOException("V souboru nejsou žádné zprávy se signály.");
            // The engine gets the DBC, and its path is saved, only after a successful read.
            w.engine.setCanDbc(dbc);
            w.settings.put("dbcFile", file.getAbsolutePath());
            w.message("DBC načten", dbc.messages().size() + " zpráv, " + dbc.signalCount() + " signálů"
                + (dbc.warnings.isEmpty() ? "" : "\n" + dbc.warnings.size() + " řádků přeskočeno (nepodporovaný zápis)."));
        }
        catch (Exception e)
        {
            w.message("DBC nelze načíst", e.getMessage());
        }
    }

    private void refreshSignals(Telemetry.Snapshot snap)
    {
        // Null when the signals section is not built or is locked.
        if (canStatus == null) return;
        CanBus.State state = w.engine.canState();
        Dbc dbc = w.engine.canDbc();

        canToggle.setText(w.engine.canMonitoring() ? "Zastavit poslech" : "Spustit poslech");
        // Listening can be switched only while a connection or demo is active.
        canToggle.setEnabled(snap.active());

        // First line by priority: the demo note, then the loaded DBC name and signal count, then
        // the "no DBC" note. Second line is the bus status when active.
        canStatus.setText("<html><div style='width:820px'>"
            + (snap.state == Telemetry.State.DEMO ? "DEMO · ukázkové signály z vestavěného souboru DBC<br>"
                : dbc != null ? "DBC: " + dbc.name + " (" + dbc.signalCount() + " signálů)<br>"
                : "Bez souboru DBC – zobrazí se jen viditelné zprávy.<br>")
            + (snap.active() ? state.status : "Připoj auto nebo spusť demo.") + "</div></html>");

        long now = w.now();
        // The key holds each signal's name, text and freshness, plus each id with count / 10. An
        // id's count therefore redraws the list only every tenth message: counts 40 to 49 all add
        // 4.
        StringBuilder key = new StringBuilder();
        for (CanBus.SignalValue signal : state.signals) key.append(signal.name).append(signal.text)
                                                          .append(signal.fresh(now));
        for (CanBus.IdInfo info : state.ids) key.append(info.id).append(info.count / 10);
        if (key.toString().equals(shownSignals)) return;
        shownSignals = key.toString();

        signalList.removeAll();
        // Placeholder when no signal has been decoded.
        if (state.signals.isEmpty())
            signalList.add(Theme.left(Theme.label("—", 13, Theme.MUTED)));
        for (CanBus.SignalValue signal : state.signals)
        {
            JPanel row = new JPanel(new BorderLayout());
            row.setOpaque(false);
            row.setAlignmentX(Component.LEFT_ALIGNMENT);
            row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 26));
            // Stale signals are muted in both name and value, using the same now as the key.
            row.add(Theme.label(signal.name, 13, signal.fresh(now) ? Theme.TEXT : Theme.MUTED), BorderLayout.WEST);
            JLabel value = Theme.label(signal.text, 14, signal.fresh(now) ? Theme.ACCENT : Theme.MUTED);
            value.setFont(Theme.bold(14));
            row.add(value, BorderLayout.EAST);
            signalList.add(row);
        }

        idList.removeAll();
        int count = 0;
        for (CanBus.IdInfo info : state.ids)
        {
            // Lists at most 60 ids. On reaching the 61st it adds one "… a další N" line with the
            // rest and stops: 75 ids give 60 lines and N = 15.
            if (count++ >= 60)
            {
                idList.add(Theme.left(Theme.label("… a další " + (state.ids.size() - 60), 12, Theme.MUTED)));
                break;
            }
            // Rate without decimals in Theme.CS format; ids with changing bytes use the text
            // colour, static ones are muted.
            JLabel line = Theme.label(info.id + "  ·  " + String.format(Theme.CS, "%.0f/s", info.perSecond)
                + "  ·  " + info.data + "  ·  " + info.changingBytes, 12,
                info.changingBytes > 0 ? Theme.TEXT : Theme.MUTED);
            line.setFont(Theme.mono(12));
            idList.add(Theme.left(line));
        }
        // Both lists are revalidated, then root is repainted once for both.
        signalList.revalidate();
        idList.revalidate();
        root.repaint();
    }

    @Override
    public void refresh(Telemetry.Snapshot snap, long now)
    {
        // Uses the same saved index as rebuild(); history (3) has no refresh and stays as built
        // until the next rebuild.
        switch (section())
        {
            case 0: refreshEvents(snap); break;
            case 1: refreshStyle();      break;
            case 2: refreshTest(snap, now); break;
            case 4: refreshSignals(snap); break;
            default: break;
        }
    }
}
