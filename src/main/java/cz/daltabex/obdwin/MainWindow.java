/*
 * Builds and drives the main desktop window of an OBD diagnostics tool: a header with connect,
 * record and marker buttons, a side menu that switches six tab views, and the settings, licence,
 * dictionary, vehicle and alarm dialogs. A single ObdEngine holds the live state, and a 500 ms
 * Swing timer pulls its snapshot into the header and the visible tab. The nested Host feeds stored
 * settings to the engine and passes its callbacks back onto the Swing thread. Settings is shared
 * by everything here, so the dialogs change engine behaviour only by writing settings and then
 * calling profileChanged, setDictionary, reloadDictionary or a reconnect.
 */
package cz.daltabex.obdwin;

import cz.daltabex.obdmonitor.core.Dbc;
import cz.daltabex.obdmonitor.core.DictionaryInputs;
import cz.daltabex.obdmonitor.core.Entitlement;
import cz.daltabex.obdmonitor.core.Events;
import cz.daltabex.obdmonitor.core.FuelModel;
import cz.daltabex.obdmonitor.core.Metric;
import cz.daltabex.obdmonitor.core.ObdEngine;
import cz.daltabex.obdmonitor.core.PidDictionary;
import cz.daltabex.obdmonitor.core.Telemetry;
import cz.daltabex.obdmonitor.core.TripComputer;
import cz.daltabex.obdmonitor.core.TripLog;
import cz.daltabex.obdmonitor.core.UniversalDictionary;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.border.EmptyBorder;

/** Hlavní okno. Postranní menu vlevo, horní lišta s akcemi, obsah podle zvolené záložky. */
final class MainWindow extends JFrame {

    /**
     * Appears in the window title, the side menu label and the licence section of the settings
     * dialog, so one change updates all three.
     */
    static final String VERSION = "2.4";

    /**
     * Persistent key/value store that every dialog writes and the Host reads. Values reach the
     * engine only when the engine asks the Host again or when profileChanged or setDictionary is
     * called.
     */
    final Settings settings = new Settings();
    /**
     * Licence state. licensed() decides between demo mode and a real connection, and the feature
     * checks in has and requireFeature also depend on it.
     */
    final Licensing licensing = new Licensing();
    /**
     * Its text is kept in step with the licence state by updateLicenseUi.
     */
    private final JButton licenseButton = Theme.button("Licence", false);
    /**
     * Assigned while the side menu is built in the constructor, so code that can run earlier must
     * check it for null, as updateLicenseUi does.
     */
    private JLabel versionLabel;

    /**
     * Created while the fields are initialised, before the constructor body runs. Its Host is the
     * inner class below, so the engine can call back into this window's settings from its first
     * use.
     */
    final ObdEngine engine = new ObdEngine(new Host());

    /** Indexy záložek Jízda a Záznamy. */
    static final int TAB_DRIVE = 4, TAB_RECORDS = 5;

    /**
     * Contract each tab view meets. rebuild recreates its widgets for the current engine state,
     * refresh repaints values from a snapshot every timer tick, and watched names the metrics the
     * engine should poll while that tab is visible.
     */
    interface Tab {
        JComponent view();
        void rebuild();
        void refresh(Telemetry.Snapshot snapshot, long now);
        List<Metric> watched();
    }

    // ---- horní lišta
    private final JComboBox<String> portBox = new JComboBox<>();
    /**
     * Maps a port name to its system friendly name. It starts empty and is filled from background
     * lookups, so the port list first shows bare port names and gains descriptions later.
     */
    private final Map<String, String> friendly = new HashMap<>();
    private final JLabel stateLabel = Theme.label("PŘIPRAVENO", 13f, Theme.MUTED);
    private final JLabel identityLabel = Theme.label(" ", 12f, Theme.MUTED);
    private final JButton connectButton = Theme.button("Připojit", true);
    private final JButton recordButton = Theme.button("●  Zahájit záznam", false);
    private final JButton markerButton = Theme.button("⚑ Značka", false);

    // ---- obrazovka
    private final CardLayout cards = new CardLayout();
    /**
     * Holds one card per tab, registered under the keys "t0" to "t5" so that show() can switch
     * cards by index.
     */
    private final JPanel content = new JPanel(cards);
    /**
     * Same order as tabs, so the index of a button equals the index of its tab and card.
     */
    private final List<JButton> navButtons = new ArrayList<>();
    /**
     * Array order fixes the indices that TAB_DRIVE and TAB_RECORDS refer to, so reordering it
     * would break those constants.
     */
    private final Tab[] tabs;
    /**
     * Index of the visible tab. refresh, rebuildCurrent and the records checks all use it.
     */
    private int selected;
    /**
     * Fingerprint of the engine state for which the current tab was last rebuilt. refresh compares
     * it with a fresh value to detect when the layout must change. An empty string forces a
     * rebuild on the next tick.
     */
    private String layoutKey = "";
    /**
     * Last error text already shown in a dialog, so a persistent ERROR state does not open the
     * same message every 500 ms tick.
     */
    private String lastError = "";
    /**
     * Shown only while the engine is in DEMO state, as set in refresh.
     */
    private final JLabel demoBanner = Theme.label("DEMO · všechny hodnoty jsou simulované", 13f, Theme.AMBER);
    /**
     * Created lazily by the first notifyEvent and then reused, so only one tray icon is ever
     * added.
     */
    private TrayIcon tray;

    /**
     * The build order matters: the header must exist before the tabs, every tab view must be
     * registered in the card layout before the first show(), and the engine gets its dictionary
     * and stored DBC before any connection. Closing the window goes through quit(), which can
     * refuse while a recording is running.
     */
    MainWindow() {
        super("CarsLog Diagnostika " + VERSION);
        updateTitle();
        // Leaving the close to the window listener lets quit() ask for confirmation and disconnect
        // the engine before the process exits.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override public void windowClosing(java.awt.event.WindowEvent event) { quit(); }
        });
        // A missing or unreadable icon must not stop the window from opening, so any failure is
        // ignored and the default icon stays.
        try { setIconImages(Icons.appIcons()); } catch (Exception ignored) {}

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(Theme.BG);
        setContentPane(root);
        root.add(header(), BorderLayout.NORTH);

        // Each tab receives this window so it can read the engine and settings and call back into
        // show, rebuildCurrent or watchedChanged.
        tabs = new Tab[]{
                new PanelTab(this), new ValuesTab(this), new GraphsTab(this),
                new DiagTab(this), new DriveTab(this), new RecordsTab(this)};
        String[] navTitles = {"Panel", "Údaje", "Grafy", "Závady", "Jízda", "Záznamy"};

        JPanel nav = new JPanel();
        nav.setLayout(new BoxLayout(nav, BoxLayout.Y_AXIS));
        nav.setBackground(Theme.CARD);
        nav.setBorder(new EmptyBorder(12, 10, 12, 10));
        // The loop creates one menu button per tab and registers that tab's view as card "t" + i.
        // The index is copied into a final local so each click listener remembers its own tab.
        for (int i = 0; i < tabs.length; i++) {
            final int index = i;
            JButton button = Theme.button(navTitles[i], false);
            button.setFont(Theme.font(14));
            button.setHorizontalAlignment(SwingConstants.LEFT);
            button.setMaximumSize(new Dimension(150, 44));
            button.setPreferredSize(new Dimension(150, 44));
            button.setAlignmentX(LEFT_ALIGNMENT);
            button.addActionListener(click -> show(index));
            navButtons.add(button);
            nav.add(button);
            nav.add(Theme.gap(6));
            // view() is called once here, so a tab must return the same component every time.
            // rebuild() changes its contents later but never swaps the card.
            content.add(tabs[i].view(), "t" + i);
        }
        nav.add(Box.createVerticalGlue());
        versionLabel = Theme.label("verze " + VERSION, 11f, Theme.MUTED);
        versionLabel.setAlignmentX(LEFT_ALIGNMENT);
        nav.add(versionLabel);
        root.add(nav, BorderLayout.WEST);

        content.setBackground(Theme.BG);
        JPanel middle = new JPanel(new BorderLayout());
        middle.setOpaque(false);
        demoBanner.setBorder(new EmptyBorder(8, 16, 8, 16));
        middle.add(demoBanner, BorderLayout.NORTH);
        middle.add(content, BorderLayout.CENTER);
        root.add(middle, BorderLayout.CENTER);

        setMinimumSize(new Dimension(1080, 720));
        setSize(1280, 860);
        setLocationRelativeTo(null);

        // At this point the friendly-name map is still empty, so the list holds bare port names
        // until the background lookup at the end of the constructor fills it again.
        refreshPorts(false);
        reloadDictionary();
        // A DBC file remembered from earlier use is loaded into the engine. If it has gone missing
        // or cannot be read, the start continues without it and no message is shown.
        String dbc = settings.get("dbcFile", "");
        if (!dbc.isEmpty()) {
            try { engine.setCanDbc(Dbc.read(new java.io.File(dbc))); } catch (java.io.IOException ignored) {}
        }
        // The stored tab index is clamped into the valid range, so a stored 9 becomes 5 and -1
        // becomes 0, and show() can never index past the array.
        int startTab = Math.max(0, Math.min(tabs.length - 1, settings.getInt("tab", 0)));
        show(startTab);
        updateLicenseUi();
        // Without a licence the app starts in demo mode. The start is queued on the event thread,
        // so it runs after the constructor has finished. A licence that exists but has a problem
        // is reported once, right after demo mode begins.
        if (!licensing.licensed()) {
            SwingUtilities.invokeLater(() -> {
                engine.startDemo();
                if (licensing.problem() != null) {
                    message("Licence", licensing.statusText());
                }
            });
        }
        // This timer drives all live display. Every 500 ms refresh() reads a new snapshot, so
        // engine changes appear within half a second without the engine touching Swing itself.
        new Timer(500, event -> refresh()).start();

        // záznamy lze vhodit do okna myší
        setTransferHandler(new TransferHandler() {
            // Only a drag that carries a file list is accepted. Text and other data are refused
            // before a drop happens.
            @Override public boolean canImport(TransferSupport support) {
                return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
            }

            @Override @SuppressWarnings("unchecked")
            public boolean importData(TransferSupport support) {
                try {
                    // Each dropped file goes through openRecording, which checks the extension and
                    // the licence itself. Any failure while reading the transfer only refuses the
                    // drop, with no message.
                    List<File> files = (List<File>) support.getTransferable()
                            .getTransferData(DataFlavor.javaFileListFlavor);
                    for (File file : files) {
                        openRecording(file);
                    }
                    return true;
                } catch (Exception error) {
                    return false;
                }
            }
        });

        // názvy portů se zjišťují na pozadí, aby start okna nečekal
        new Thread(() -> {
            // Friendly names can take a while to look up, so the query runs off the event thread.
            // Its result is merged into the map and the list is rebuilt on the Swing thread.
            Map<String, String> items = SerialConnector.friendlyNames();
            SwingUtilities.invokeLater(() -> {
                friendly.putAll(items);
                refreshPorts(false);
            });
        }, "kp-obd-ports").start();
    }

    /**
     * Builds the top area with two rows: the title with the connect and settings buttons, then the
     * state label with the record and marker buttons. The listeners are attached here because the
     * buttons are fields and this method runs only once, from the constructor.
     */
    private JComponent header() {
        JPanel header = new JPanel();
        header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
        header.setBackground(Theme.BG);
        header.setBorder(new EmptyBorder(12, 16, 10, 16));

        JPanel titleLine = new JPanel(new BorderLayout(12, 0));
        titleLine.setOpaque(false);
        titleLine.add(Theme.title("CarsLog Diagnostika", 24f), BorderLayout.WEST);
        JPanel actions = Theme.row(10);
        // The same button connects and disconnects. connectOrDisconnect decides which from the
        // engine state, and refresh keeps the caption in step.
        connectButton.addActionListener(event -> connectOrDisconnect());
        actions.add(connectButton);
        JButton settingsButton = Theme.button("Nastavení", false);
        settingsButton.addActionListener(event -> settingsDialog());
        actions.add(settingsButton);
        titleLine.add(actions, BorderLayout.EAST);
        header.add(titleLine);

        header.add(Theme.gap(14));
        JPanel stateLine = new JPanel(new BorderLayout(16, 0));
        stateLine.setOpaque(false);
        stateLine.add(stateLabel, BorderLayout.CENTER);
        JPanel recording = new JPanel(new GridLayout(1, 2, 12, 0));
        recording.setOpaque(false);
        recording.setPreferredSize(new Dimension(420, 48));
        recordButton.addActionListener(event -> toggleRecording());
        markerButton.addActionListener(event -> addMarker());
        recording.add(recordButton);
        recording.add(markerButton);
        stateLine.add(recording, BorderLayout.EAST);
        header.add(stateLine);
        return header;
    }

    /**
     * Switches the visible tab and remembers it for the next start. The tab is rebuilt before its
     * card is shown so it never appears with stale widgets. layoutKey is stored right after the
     * rebuild so the refresh() at the end does not detect a change and rebuild a second time.
     */
    void show(int index) {
        selected = index;
        settings.put("tab", index);
        for (int i = 0; i < navButtons.size(); i++) {
            JButton button = navButtons.get(i);
            button.setForeground(i == index ? Theme.ACCENT : Theme.TEXT);
            button.setFont(i == index ? Theme.bold(14) : Theme.font(14));
        }
        // Rebuilding before watched() is read lets a tab derive its watched metrics from the
        // widgets it has just created.
        tabs[index].rebuild();
        // Without this update the very next refresh would compare against the old tab's key and
        // could rebuild this tab again.
        layoutKey = layoutKey();
        cards.show(content, "t" + index);
        // Polling follows the visible tab, so the engine reads only the metrics that tab displays.
        engine.setWatched(tabs[index].watched());
        refresh();
    }

    /**
     * Rebuilds the visible tab for a new engine state or new settings. It also updates the watched
     * metrics and repaints. revalidate is needed because rebuild may add or remove components in a
     * card that is already shown.
     */
    void rebuildCurrent() {
        tabs[selected].rebuild();
        engine.setWatched(tabs[selected].watched());
        refresh();
        content.revalidate();
        content.repaint();
    }

    /**
     * For tabs that change their metric selection without a full rebuild. Only the polling list is
     * updated and nothing is repainted.
     */
    void watchedChanged() {
        engine.setWatched(tabs[selected].watched());
    }

    /**
     * The fingerprint is the state name, plus the hash of the supported metric set while LIVE. For
     * example a demo gives "DEMO:0", while a live car gives "LIVE:" followed by the hash, so
     * connecting to a car that supports other metrics changes the key and triggers a rebuild.
     */
    private String layoutKey() {
        Telemetry.Snapshot snapshot = engine.snapshot();
        return snapshot.state.name() + ":" + (snapshot.state == Telemetry.State.LIVE ? snapshot.supported.hashCode() : 0);
    }

    /**
     * Runs on every timer tick and after each tab change. When the state fingerprint has changed
     * it rebuilds the tab instead of updating it; rebuildCurrent ends by calling refresh again, so
     * this call returns early. Otherwise it updates the header from the snapshot and then lets the
     * visible tab update its values.
     */
    private void refresh() {
        Telemetry.Snapshot snapshot = engine.snapshot();
        long now = now();
        String key = layoutKey();
        // The key is taken up front so a change is seen even while the records tab is visible.
        // That tab is not rebuilt on connection changes, so its file list and selection are left
        // as they are.
        if (!key.equals(layoutKey)) {
            layoutKey = key;
            if (selected != TAB_RECORDS) {
                rebuildCurrent();
                return;
            }
        }

        boolean live = snapshot.state == Telemetry.State.LIVE;
        boolean demo = snapshot.state == Telemetry.State.DEMO;
        boolean busy = snapshot.state == Telemetry.State.CONNECTING || snapshot.state == Telemetry.State.INITIALIZING;
        boolean working = live || demo;

        // The label shows connected only for LIVE. Demo, connecting and error all show
        // disconnected, and the demo banner marks demo mode instead.
        stateLabel.setText(live ? "● Připojeno" : "● Odpojeno");
        stateLabel.setForeground(live ? Theme.ACCENT : Theme.MUTED);
        demoBanner.setVisible(demo);
        // An error message is shown once per distinct text. Leaving the ERROR state clears the
        // memory, so the same error occurring again later is reported again.
        if (snapshot.state == Telemetry.State.ERROR && !snapshot.message.equals(lastError)) {
            lastError = snapshot.message;
            message("Připojení", snapshot.message);
        } else if (snapshot.state != Telemetry.State.ERROR) {
            lastError = "";
        }
        // Any state the engine can be stopped from captions the button as disconnect. This matches
        // the set of states that connectOrDisconnect treats as running.
        connectButton.setText(live || busy || demo ? "Odpojit" : "Připojit");
        recordButton.setEnabled(working);
        markerButton.setEnabled(working);
        recordButton.setText(engine.recording() ? "■ Ukončit záznam" : "● Zahájit záznam");
        recordButton.setForeground(engine.recording() ? Theme.RED : Theme.TEXT);
        // The port cannot be changed while a connection is live or being set up, because that
        // connection already uses the port.
        portBox.setEnabled(!live && !busy);

        tabs[selected].refresh(snapshot, now);
    }

    // ============================================================ připojení

    String selectedPort() {
        // Combo items look like "COM3  ·  friendly name", and only the text before the first space
        // is returned, here "COM3". The placeholder item starts with "(", so callers test for that
        // prefix to tell "no port" from a real one. The method returns null only when the combo
        // has no selected item.
        Object item = portBox.getSelectedItem();
        if (item == null) {
            return null;
        }
        String text = item.toString();
        // Port names contain no spaces, so the first space separates the name from the decoration
        // that fillPorts appends.
        int space = text.indexOf(' ');
        return space < 0 ? text : text.substring(0, space);
    }

    /**
     * With blockingLookup the friendly names are fetched again on a worker thread and the map is
     * replaced, not merged, so names of removed devices disappear. The list is refilled at once
     * from the current map and refilled again when the lookup finishes.
     */
    private void refreshPorts(boolean blockingLookup) {
        if (blockingLookup) {
            new Thread(() -> {
                Map<String, String> items = SerialConnector.friendlyNames();
                SwingUtilities.invokeLater(() -> {
                    friendly.clear();
                    friendly.putAll(items);
                    fillPorts();
                });
            }, "kp-obd-ports").start();
        }
        // This immediate refill makes newly attached ports appear even before their friendly names
        // arrive.
        fillPorts();
    }

    private void fillPorts() {
        // The current selection is read before the items are cleared, so a refill keeps the user's
        // port. When the combo is empty, the port stored in settings is used instead.
        String selected = selectedPort();
        if (selected == null) {
            selected = settings.get("port", "");
        }
        portBox.removeAllItems();
        for (String port : SerialConnector.ports()) {
            String name = friendly.get(port);
            // The port name in brackets is removed from the friendly name, so "Serial link (COM5)"
            // becomes the item "COM5  ·  Serial link" and the port does not appear twice.
            portBox.addItem(name == null ? port : port + "  ·  " + name.replace("(" + port + ")", "").trim());
        }
        for (int i = 0; i < portBox.getItemCount(); i++) {
            // Comparing with selected + " " prevents a prefix match: a remembered "COM1" matches
            // "COM1  ·  …" but not "COM10  ·  …". If several items match, the last one stays
            // selected.
            if (portBox.getItemAt(i).startsWith(selected + " ") || portBox.getItemAt(i).equals(selected)) {
                portBox.setSelectedIndex(i);
            }
        }
        // The placeholder is added only when no real port exists. Its leading "(" is what
        // connectOrDisconnect and the settings save use to recognise it.
        if (portBox.getItemCount() == 0) {
            portBox.addItem("(žádný COM port – spáruj adaptér ve Windows)");
        }
    }

    /**
     * Toggles the connection. Any running state, including demo, is stopped first and nothing else
     * happens in the same click. Only from a stopped or error state does it check the licence and
     * the port and then start a real connection.
     */
    private void connectOrDisconnect() {
        Telemetry.State state = engine.snapshot().state;
        // This set of states must stay the same as the one refresh uses for the disconnect
        // caption, or the button would show one action and perform the other.
        if (state == Telemetry.State.LIVE || state == Telemetry.State.CONNECTING
                || state == Telemetry.State.INITIALIZING || state == Telemetry.State.DEMO) {
            engine.disconnect();
            return;
        }
        // requireLicense may open the activation dialog. If activation succeeds there, the
        // connection goes ahead in the same click.
        if (!requireLicense("Připojení k autu")) {
            return;
        }
        String port = selectedPort();
        // Null means nothing is selected, and "(" means the placeholder item, so in both cases the
        // user is told how to pair an adapter instead of opening an invalid port.
        if (port == null || port.startsWith("(")) {
            message("Není vybraný COM port", "Spáruj ELM327 v Nastavení Windows → Bluetooth a zařízení. "
                    + "Windows pro něj vytvoří COM port (obvykle dva – použij ten „odchozí“). "
                    + "Potom otevři Nastavení → Připojení a adaptér a zvol „Obnovit porty“ nebo „Najít adaptér“.");
            return;
        }
        // The port is saved before connecting so it is chosen again on the next start even if this
        // attempt fails. The baud rate comes from settings, with 38400 when none is stored.
        settings.put("port", port);
        engine.connect(new SerialConnector(port, settings.getInt("baud", 38400)), port);
    }

    /**
     * Probes every serial port in turn on a worker thread and stops at the first one whose probe
     * returns a version string. It refuses to run while the engine holds a port, because probing
     * needs each port free.
     */
    private void findAdapter() {
        if (!requireLicense("Hledání adaptéru")) {
            return;
        }
        List<String> ports = SerialConnector.ports();
        if (ports.isEmpty()) {
            message("Žádný COM port", "Windows zatím nehlásí žádný sériový port. Spáruj adaptér a zkus to znovu.");
            return;
        }
        // This check runs before the progress dialog opens, so a refusal leaves no dialog behind.
        if (engine.running()) {
            message("Nejdřív se odpoj", "Hledání adaptéru potřebuje volné porty.");
            return;
        }
        // The progress dialog is not modal, so the event thread stays free to apply the label
        // updates the worker posts for each port.
        JDialog progress = new JDialog(this, "Hledám ELM327…", false);
        JLabel label = Theme.label("Zkouším porty…", 13f, Theme.TEXT);
        label.setBorder(new EmptyBorder(20, 24, 20, 24));
        progress.add(label);
        progress.pack();
        progress.setSize(440, 110);
        progress.setLocationRelativeTo(this);
        progress.setVisible(true);
        // Ports are tried one after another with a fixed timeout of 4000 passed to each probe, so
        // the total wait grows with the number of ports. All results are handed back through
        // invokeLater because the worker must not touch Swing.
        new Thread(() -> {
            String found = null;
            String info = null;
            for (String port : ports) {
                SwingUtilities.invokeLater(() -> label.setText("Zkouším " + port + " … (Bluetooth port se může připojovat i 10 s)"));
                // A non-null result is the adapter's version text and ends the search. Ports after
                // it are not tried.
                String version = SerialConnector.probe(port, settings.getInt("baud", 38400), 4000L);
                if (version != null) {
                    found = port;
                    info = version;
                    break;
                }
            }
            // The results are copied into effectively final locals so the lambda below may capture
            // them.
            String foundPort = found;
            String foundInfo = info;
            SwingUtilities.invokeLater(() -> {
                progress.dispose();
                if (foundPort == null) {
                    message("Adaptér nenalezen",
                            "Na žádném COM portu neodpověděl ELM327. Zkontroluj, že je adaptér v OBD zásuvce "
                                    + "(zapalování zapnuté) a spárovaný. U Bluetooth zkus oba porty, které Windows vytvořil.");
                    return;
                }
                // The found port is stored in settings and the selection is cleared, so the refill
                // selects the stored port instead of keeping the combo's previous one.
                settings.put("port", foundPort);
                portBox.setSelectedIndex(-1);
                fillPorts();
                message("Adaptér nalezen", foundPort + ": " + foundInfo
                        + "\n\nPort je vybraný, můžeš kliknout na Připojit.");
            });
        }, "kp-obd-find").start();
    }

    // ============================================================ záznam

    private void toggleRecording() {
        // An IOException from opening or closing the recording file is shown to the user, and the
        // button state is left to the next timer refresh.
        try {
            engine.toggleRecording();
            rebuildIfRecords();
        } catch (java.io.IOException error) {
            message("Záznam", error.getMessage());
        }
    }

    /**
     * Only the records tab lists recordings, so only that tab needs rebuilding after a recording
     * starts, stops, or the settings change.
     */
    private void rebuildIfRecords() {
        if (selected == TAB_RECORDS) {
            rebuildCurrent();
        }
    }

    /**
     * addMarker returns the marker number, and only a positive number is reported. The text also
     * says whether the marker goes into a file, because a marker set without an active recording
     * is not written to CSV.
     */
    private void addMarker() {
        int number = engine.addMarker();
        if (number > 0) {
            stateLabel.setText("⚑ Značka " + number + (engine.recording() ? " uložena do záznamu" : " (pro uložení do CSV zapni záznam)"));
        }
    }

    /**
     * Checks a recording before playback in this order: the file must exist, its name must end in
     * .csv, and a licence is needed unless the name starts with DEMO_. Every failure ends with a
     * message. Both the file chooser and drag and drop use this method.
     */
    void openRecording(File file) {
        if (file == null || !file.isFile()) {
            message("Otevřít záznam", "Soubor nebyl nalezen.");
            return;
        }
        // The extension is lower-cased with the root locale, so "TRIP.CSV" is accepted whatever
        // the system language. The DEMO_ prefix check below is case-sensitive.
        String name = file.getName().toLowerCase(java.util.Locale.ROOT);
        if (!name.endsWith(".csv")) {
            message("Otevřít záznam", "Přehrát lze záznam CarsLog ve formátu CSV.");
            return;
        }
        // ukázkové záznamy DEMO_ lze přehrát i bez licence
        if (!file.getName().startsWith("DEMO_") && !requireLicense("Přehrání záznamu z auta")) {
            return;
        }
        // Each file opens in its own playback window, so dropping three files opens three windows.
        new PlaybackWindow(this, file).setVisible(true);
    }

    // ============================================================ režim a dodavatel

    boolean requireLicense(String action) {
        // The licence is reloaded from storage first, so one installed since the app started
        // counts without a restart. When none is found, the activation dialog opens with a reason.
        // The state is checked again afterwards, so an activation done in that dialog lets the
        // caller go ahead at once.
        licensing.reload();
        if (licensing.licensed()) {
            return true;
        }
        updateLicenseUi();
        licenseDialog(action + " je dostupné s licencí Profi. V demu si můžeš vyzkoušet všechny funkce se simulovanými daty.");
        // Returns true only when the dialog ended with a valid licence. Closing the dialog keeps
        // the caller's action blocked.
        return licensing.licensed();
    }

    private void updateTitle() {
        setTitle("CarsLog Diagnostika " + VERSION + (licensing.licensed() ? " · " + licensing.edition().label : " · DEMO"));
    }

    /**
     * Returns true for every feature while unlicensed, so demo mode exposes every function with
     * simulated data. A licensed user gets a feature only if their edition includes the edition
     * the feature needs.
     */
    boolean has(Entitlement.Feature feature) {
        return !licensing.licensed() || licensing.edition().includes(feature.edition);
    }

    /** Vrací true, pokud je funkce dostupná; jinak vysvětlí, jak ji lze zpřístupnit. */
    boolean requireFeature(Entitlement.Feature feature) {
        // Reuses has(), so with no licence the check always passes. The message is shown only to a
        // licensed user whose edition lacks the feature, and it names both the required edition
        // and the current one.
        if (has(feature)) return true;
        message(feature.label, "Tato funkce je v edici " + feature.edition.label
                + ". Tvoje licence: " + licensing.edition().label + ".\n\n"
                + "O rozšíření licence požádej dodavatele (při nákupu Profi 2 v Google Play je licence pro Windows zdarma).");
        return false;
    }

    private void updateLicenseUi() {
        // The title, the licence button and the side menu label are updated together so they never
        // show different licence states.
        updateTitle();
        licenseButton.setText(licensing.licensed() ? "Licence ✓" : "Aktivovat licenci");
        // versionLabel is assigned only during menu construction, so this guard keeps the method
        // usable whenever it is called.
        if (versionLabel != null) {
            versionLabel.setText("<html>verze " + VERSION + "<br>"
                    + (licensing.licensed() ? licensing.edition().label : "DEMO") + "</html>");
            versionLabel.setForeground(licensing.licensed() ? Theme.MUTED : Theme.AMBER);
        }
    }

    /**
     * Shows the machine ID, a code input and file loading, and loops until the user closes the
     * dialog or an activation succeeds. The same panel object is shown again on each pass, so text
     * typed in the input survives a failed attempt. A null reason hides the explanation line.
     */
    void licenseDialog(String reason) {
        JPanel panel = new JPanel(new BorderLayout(0, 10));
        panel.setBackground(Theme.CARD);
        panel.setBorder(new EmptyBorder(6, 6, 6, 6));

        JPanel info = Theme.column();
        if (reason != null) {
            // The HTML div fixes the width at 520 px, so long texts wrap instead of widening the
            // dialog.
            info.add(Theme.left(Theme.label("<html><div style='width:520px'>" + reason + "</div></html>", 13f, Theme.AMBER)));
            info.add(Theme.gap(10));
        }
        info.add(Theme.left(Theme.label("<html><div style='width:520px'>" + licensing.statusText() + "</div></html>",
                13f, licensing.licensed() ? Theme.GREEN : Theme.TEXT)));
        info.add(Theme.gap(10));

        JPanel idRow = Theme.row(8);
        idRow.add(Theme.label("ID tohoto počítače:", 13f, Theme.MUTED));
        // The field is read-only so the ID can be selected and copied but not changed by mistake.
        JTextField id = new JTextField(licensing.machineId(), 20);
        id.setEditable(false);
        id.setFont(Theme.mono(14));
        idRow.add(id);
        JButton copy = Theme.button("Kopírovat", false);
        copy.addActionListener(event -> {
            Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(licensing.machineId()), null);
            copy.setText("Zkopírováno");
        });
        idRow.add(copy);
        info.add(Theme.left(idRow));
        info.add(Theme.gap(4));
        info.add(Theme.left(Theme.label("<html><div style='width:520px'>Pošli ID dodavateli – obdržíš aktivační kód ve tvaru "
                + "XXXXX-XXXXX-XXXXX-XXXXX-XXXXX. Opiš ho nebo vlož níže (pomlčky a malá písmena nevadí). "
                + "Funguje i dlouhý licenční klíč nebo soubor .lic. Při Aktivovat se provede jednorázové ověření "
                + "na licence.example; další používání je offline. Krátký kód musí být zaregistrován u dodavatele.</div></html>",
                11f, Theme.MUTED)));
        panel.add(info, BorderLayout.NORTH);

        JTextArea input = new JTextArea(3, 40);
        input.setLineWrap(true);
        input.setFont(Theme.mono(20));
        input.setBackground(Theme.CARD2);
        input.setForeground(Theme.TEXT);
        input.setCaretColor(Theme.TEXT);
        panel.add(new JScrollPane(input), BorderLayout.CENTER);

        JPanel buttons = Theme.row(8);
        JButton loadFile = Theme.button("Načíst soubor .lic…", false);
        // A chosen .lic or .txt file is read as UTF-8 into the input area and is not activated
        // yet. The user still has to press Activate, so both the file and a typed code go through
        // the same path below.
        loadFile.addActionListener(event -> {
            javax.swing.JFileChooser chooser = new javax.swing.JFileChooser();
            chooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(
                    "Licence CarsLog (*.lic, *.txt)", "lic", "txt"));
            if (chooser.showOpenDialog(this) == javax.swing.JFileChooser.APPROVE_OPTION) {
                try {
                    byte[] bytes = Files.readAllBytes(chooser.getSelectedFile().toPath());
                    input.setText(new String(bytes, StandardCharsets.UTF_8));
                } catch (java.io.IOException error) {
                    message("Licence", "Soubor nelze přečíst.");
                }
            }
        });
        buttons.add(loadFile);
        // The remove button is offered when a licence exists or when one is stored but has a
        // problem, so a broken licence can also be cleared.
        if (licensing.licensed() || licensing.problem() != null) {
            JButton remove = Theme.button("Odebrat licenci", false);
            remove.addActionListener(event -> {
                if (JOptionPane.showConfirmDialog(this, "Odebrat licenci z tohoto počítače? "
                        + "Aplikace přejde do dema.", "Licence", JOptionPane.YES_NO_OPTION)
                        == JOptionPane.YES_OPTION) {
                    // After removal any connection is stopped and demo mode restarts, so no real
                    // session keeps running without a licence. The option dialog is then closed
                    // through its window ancestor.
                    licensing.remove();
                    engine.disconnect();
                    engine.startDemo();
                    updateLicenseUi();
                    SwingUtilities.getWindowAncestor(remove).dispose();
                }
            });
            buttons.add(remove);
        }
        panel.add(buttons, BorderLayout.SOUTH);

        Object[] options = {"Aktivovat", "Zavřít"};
        // Each pass shows the option dialog. Any choice other than Activate, including closing the
        // window (-1), leaves the method. An empty input is rejected and the loop repeats.
        while (true) {
            int choice = JOptionPane.showOptionDialog(this, panel, "Licence CarsLog Diagnostika",
                    JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
            if (choice != 0) {
                return;
            }
            if (input.getText().trim().isEmpty()) {
                message("Licence", "Vlož aktivační kód (XXXXX-XXXXX-XXXXX-XXXXX-XXXXX).");
                continue;
            }
            // ověření běží na pozadí, modální okno drží uživatele do jeho konce
            String value = input.getText();
            // The one-element array is a mutable holder. done() writes the result into it, and the
            // code after the modal wait reads it.
            String[] outcome = {null};
            JDialog waiting = new JDialog(this, "Ověření licence", true);
            waiting.add(new JLabel("  Ověřuji žádost na licence.example…  "));
            waiting.setSize(420, 100);
            waiting.setLocationRelativeTo(this);
            // The waiting dialog cannot be closed by the user. Only done() disposes it, so
            // setVisible(true) below returns only after activate has finished.
            waiting.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            new SwingWorker<String, Void>() {
                @Override protected String doInBackground() {
                    return licensing.activate(value);
                }

                // done() runs on the event thread. An exception from the task becomes a generic
                // failure text, so outcome is null only when activate itself returned null.
                @Override protected void done() {
                    try {
                        outcome[0] = get();
                    } catch (Exception error) {
                        outcome[0] = "Ověření se nezdařilo.";
                    }
                    waiting.dispose();
                }
            }.execute();
            waiting.setVisible(true);
            // A null result means success, and any other string is the reason for failure, shown
            // before the loop asks again.
            String result = outcome[0];
            if (result == null) {
                // A running demo is stopped after activation so the next connect can open a real
                // car. A live session is left alone.
                if (engine.snapshot().state == Telemetry.State.DEMO) {
                    engine.disconnect();
                }
                updateLicenseUi();
                rebuildCurrent();
                message("Licence aktivována", "Děkujeme! " + licensing.license().summary()
                        + "\n\nNyní se můžeš připojit k autu.");
                return;
            }
            message("Licenci nelze aktivovat", result);
        }
    }

    /**
     * The chooser opens in the last used folder, or in the records folder the first time. Multiple
     * selection is allowed, and every chosen file goes through openRecording with its own checks.
     */
    void chooseRecording() {
        javax.swing.JFileChooser chooser = new javax.swing.JFileChooser(
                settings.get("lastOpenDir", settings.recordsDir().getAbsolutePath()));
        chooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("Záznamy CarsLog (*.csv)", "csv"));
        chooser.setMultiSelectionEnabled(true);
        if (chooser.showOpenDialog(this) != javax.swing.JFileChooser.APPROVE_OPTION) {
            return;
        }
        // The folder is remembered from the first selected file only, so the next chooser opens
        // where the user last was.
        if (chooser.getSelectedFile() != null && chooser.getSelectedFile().getParentFile() != null) {
            settings.put("lastOpenDir", chooser.getSelectedFile().getParentFile().getAbsolutePath());
        }
        File[] files = chooser.getSelectedFiles();
        for (File file : files) {
            openRecording(file);
        }
    }

    /**
     * Every user-facing message in this window goes through this modal information dialog. It
     * blocks the calling code until the user closes it.
     */
    void message(String title, String text) {
        JOptionPane.showMessageDialog(this, text, title, JOptionPane.INFORMATION_MESSAGE);
    }

    void showLog() {
        // The engine's communication log is taken once as text. The dialog shows a fixed copy that
        // does not update while it is open.
        JTextArea area = new JTextArea(engine.log(), 30, 90);
        area.setFont(Theme.mono(12));
        area.setEditable(false);
        area.setBackground(Theme.CARD);
        area.setForeground(Theme.TEXT);
        JOptionPane.showMessageDialog(this, new JScrollPane(area), "Poslední komunikace ELM327", JOptionPane.PLAIN_MESSAGE);
    }

    // ============================================================ nastavení

    private JPanel settingsSection(JPanel parent, String number, String title, String description) {
        // Adds a numbered card to parent and returns it so the caller can fill it. A fixed gap
        // follows each card, so sections stay evenly spaced however many there are.
        JPanel section = Theme.card();
        section.setAlignmentX(LEFT_ALIGNMENT);
        section.add(Theme.left(Theme.label(number + "  /  " + title.toUpperCase(Theme.CS), 13f, Theme.ACCENT)));
        section.add(Theme.gap(6));
        section.add(Theme.left(Theme.label(description, 12f, Theme.MUTED)));
        section.add(Theme.gap(16));
        parent.add(section);
        parent.add(Theme.gap(16));
        return section;
    }

    /**
     * Adds a label and a field to a section. The field may stretch to any width, but its height
     * stays at its preferred height, at least 38 px, so BoxLayout does not make it tall.
     */
    private void settingsField(JPanel section, String label, JComponent field) {
        section.add(Theme.left(Theme.label(label, 13f, Theme.MUTED)));
        section.add(Theme.gap(6));
        field.setAlignmentX(LEFT_ALIGNMENT);
        field.setMaximumSize(new Dimension(Integer.MAX_VALUE, Math.max(38, field.getPreferredSize().height)));
        section.add(field);
        section.add(Theme.gap(14));
    }

    /**
     * Modal settings dialog. All controls start from stored settings, and nothing is written until
     * Save succeeds, except that the port combo, the helper dialogs, vehicle switches and the demo
     * button act at once. Save validates the displacement and the records folder first. It then
     * writes all values, notifies the engine and syncs the vehicle profile.
     */
    private void settingsDialog() {
        JDialog dialog = new JDialog(this, "Nastavení · CarsLog Diagnostika", true);
        JPanel root = new JPanel(new BorderLayout(0, 12));
        root.setBackground(Theme.BG);
        root.setBorder(new EmptyBorder(16, 20, 16, 20));
        root.add(Theme.title("Nastavení", 24f), BorderLayout.NORTH);
        JPanel sections = Theme.column();
        sections.setBorder(new EmptyBorder(0, 0, 0, 12));

        JTextField car = new JTextField(settings.get("car", ""), 24);
        FuelModel.Fuel[] fuels = FuelModel.Fuel.values();
        String[] fuelNames = new String[fuels.length];
        for (int i = 0; i < fuels.length; i++) {
            fuelNames[i] = fuels[i].label;
        }
        JComboBox<String> fuel = new JComboBox<>(fuelNames);
        Theme.style(fuel);
        // Fuel.of maps the stored key to an enum constant, and its ordinal is used as the combo
        // index. This works because fuelNames is built in values() order.
        fuel.setSelectedIndex(FuelModel.Fuel.of(settings.get("fuel", "unknown")).ordinal());
        JComboBox<Integer> cylinders = new JComboBox<>(new Integer[]{2, 3, 4, 5, 6, 8, 10, 12});
        Theme.style(cylinders);
        cylinders.setSelectedItem(settings.getInt("cylinders", 4));
        String storedDisplacement = settings.get("displacement", "0");
        // A stored "0" means no displacement and is shown as an empty field. Other values use a
        // decimal comma, so "1.6" is shown as "1,6".
        JTextField displacement = new JTextField(
                storedDisplacement.equals("0") ? "" : storedDisplacement.replace('.', ','), 6);
        JCheckBox estimate = new JCheckBox("Odhadovat spotřebu, když ji ECU neposílá",
                settings.getBool("estimate", true));
        estimate.setBackground(Theme.CARD);
        estimate.setForeground(Theme.TEXT);
        JLabel fuelNote = Theme.label("", 11f, Theme.MUTED);
        fuelNote.setPreferredSize(new Dimension(600, 72));
        // The help text follows the fuel selection. It runs once here and then on every change,
        // reading fuels by the same index as the combo.
        Runnable updateFuelNote = () -> fuelNote.setText("<html>" + fuelHelp(fuels[fuel.getSelectedIndex()]) + "</html>");
        updateFuelNote.run();
        fuel.addActionListener(event -> updateFuelNote.run());
        JComboBox<Integer> baud = new JComboBox<>(new Integer[]{9600, 38400, 57600, 115200, 230400, 500000});
        Theme.style(baud);
        baud.setSelectedItem(settings.getInt("baud", 38400));
        JTextField recordsDir = new JTextField(settings.recordsDir().getAbsolutePath(), 30);
        JCheckBox monitoring = new JCheckBox("Během jízdy každou minutu kontrolovat nové závady a kontrolku",
                settings.getBool("monitoring", true));
        monitoring.setBackground(Theme.CARD);
        monitoring.setForeground(Theme.TEXT);
        JCheckBox alertNotify = new JCheckBox("Upozornit zvukem a oznámením Windows",
                settings.getBool("alertNotify", true));
        alertNotify.setBackground(Theme.CARD);
        alertNotify.setForeground(Theme.TEXT);
        JButton alarms = Theme.button("Alarmy…", false);
        alarms.addActionListener(event -> alarmsDialog());
        JButton vehiclesButton = Theme.button("Vozidla…", false);
        JButton dictionaryButton = Theme.button("Slovník vozu…", false);
        JButton demoButton = Theme.button("Spustit demo", false);
        JButton chooseDir = Theme.button("Vybrat…", false);
        chooseDir.addActionListener(event -> {
            JFileChooser chooser = new JFileChooser(recordsDir.getText());
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                recordsDir.setText(chooser.getSelectedFile().getAbsolutePath());
            }
        });

        JPanel connection = settingsSection(sections, "01", "Připojení a adaptér",
                "Bluetooth nebo USB adaptér přes COM port.");
        // The window's single portBox is placed into this dialog each time it opens. Its selection
        // therefore stays the one selectedPort() reads for connecting, and it is not a copy.
        Theme.style(portBox);
        settingsField(connection, "Vybraný port", portBox);
        JPanel portButtons = Theme.row(10);
        JButton refreshButton = Theme.button("Obnovit porty", false);
        refreshButton.addActionListener(event -> refreshPorts(true));
        JButton findButton = Theme.button("Najít adaptér", false);
        // Searching for the adapter is disabled while the engine is running, matching the check
        // inside findAdapter. The state is read only when the dialog opens.
        findButton.setEnabled(!engine.running());
        findButton.addActionListener(event -> findAdapter());
        portButtons.add(refreshButton);
        portButtons.add(findButton);
        connection.add(Theme.left(portButtons));
        connection.add(Theme.gap(16));
        settingsField(connection, "Rychlost portu", baud);
        connection.add(Theme.left(Theme.label("Bluetooth COM rychlost ignoruje; nastavení se použije při příštím připojení.",
                12f, Theme.MUTED)));

        JPanel vehicle = settingsSection(sections, "02", "Moje vozidlo", "Parametry pro spotřebu a diagnostiku.");
        settingsField(vehicle, "Název vozidla", car);
        settingsField(vehicle, "Palivo", fuel);
        vehicle.add(Theme.left(fuelNote));
        vehicle.add(Theme.gap(14));
        settingsField(vehicle, "Počet válců", cylinders);
        settingsField(vehicle, "Objem motoru (l, pouze bez MAF)", displacement);
        vehicle.add(Theme.left(estimate));
        vehicle.add(Theme.gap(14));
        JPanel vehicleButtons = Theme.row(10);
        vehicleButtons.add(vehiclesButton);
        vehicleButtons.add(dictionaryButton);
        vehicle.add(Theme.left(vehicleButtons));

        JPanel watching = settingsSection(sections, "03", "Hlídání při jízdě", "Původní alarmy a upozornění.");
        watching.add(Theme.left(monitoring));
        watching.add(Theme.gap(10));
        watching.add(Theme.left(alertNotify));
        watching.add(Theme.gap(14));
        watching.add(Theme.left(alarms));

        JPanel files = settingsSection(sections, "04", "Soubory a sdílení",
                "Společný formát CSV pro telefon i Windows.");
        settingsField(files, "Složka záznamů", recordsDir);
        // The records folder cannot be changed during a recording. Save also skips the folder
        // check and the write in that case, so the open file stays in its folder.
        chooseDir.setEnabled(!engine.recording());
        recordsDir.setEnabled(!engine.recording());
        files.add(Theme.left(chooseDir));

        JPanel licence = settingsSection(sections, "05", "Licence a demo",
                "Licence zůstává vázaná na tento počítač.");
        JButton licenceButton = Theme.button("Licence a aktivace…", false);
        licenceButton.addActionListener(event -> licenseDialog(null));
        licence.add(Theme.left(licenceButton));
        licence.add(Theme.gap(12));
        licence.add(Theme.left(demoButton));
        licence.add(Theme.gap(12));
        licence.add(Theme.left(Theme.label("CarsLog Diagnostika " + VERSION, 12f, Theme.MUTED)));

        // Each helper dialog closes this modal dialog first and then opens itself through
        // invokeLater, so it runs after this dialog's modal loop has finished instead of being
        // nested in it.
        dictionaryButton.addActionListener(event -> {
            dialog.dispose();
            SwingUtilities.invokeLater(this::dictionaryDialog);
        });
        vehiclesButton.addActionListener(event -> {
            dialog.dispose();
            SwingUtilities.invokeLater(this::vehiclesDialog);
        });
        // Starting the demo empties layoutKey, so the next timer tick rebuilds the visible tab for
        // the demo state.
        demoButton.addActionListener(event -> {
            dialog.dispose();
            engine.startDemo();
            layoutKey = "";
        });
        root.add(Theme.scroll(sections), BorderLayout.CENTER);

        JPanel bottom = new JPanel(new GridLayout(1, 2, 12, 0));
        bottom.setOpaque(false);
        JButton back = Theme.button("Zpět", false);
        JButton save = Theme.button("Uložit nastavení", true);
        back.addActionListener(event -> dialog.dispose());
        bottom.add(back);
        bottom.add(save);
        root.add(bottom, BorderLayout.SOUTH);

        // Displacement must be empty or 0, or a value from 0.3 to 10 litres, written with a comma
        // or a point. "1,6" passes as 1.6, "0,2" is rejected as too small, and text that does not
        // parse is rejected, in each case before anything is saved.
        save.addActionListener(event -> {
            double litres;
            try {
                String text = displacement.getText().trim().replace(',', '.');
                litres = text.isEmpty() ? 0.0 : Double.parseDouble(text);
            } catch (NumberFormatException e) {
                message("Objem motoru", "Zadej 0 nebo 0,3 až 10 l.");
                return;
            }
            // Double.parseDouble accepts "NaN" and "Infinity", so the isFinite test is needed next
            // to the range checks.
            if (!Double.isFinite(litres) || litres < 0.0 || litres > 10.0 || (litres > 0.0 && litres < 0.3)) {
                message("Objem motoru", "Zadej 0 nebo 0,3 až 10 l.");
                return;
            }
            File dir = new File(recordsDir.getText().trim());
            // The folder is created if it is missing. During a recording the check is skipped,
            // because the folder setting will not be changed then.
            if (!engine.recording() && !dir.isDirectory() && !dir.mkdirs()) {
                message("Složka záznamů", "Složku nelze vytvořit. Vyber jinou.");
                return;
            }
            settings.put("car", car.getText().trim());
            settings.put("fuel", fuels[fuel.getSelectedIndex()].key);
            settings.put("estimate", estimate.isSelected());
            settings.put("cylinders", ((Integer) cylinders.getSelectedItem()).intValue());
            // A displacement of 0 is stored as "0", the same marker the dialog checks when it
            // fills the field.
            settings.put("displacement", litres == 0.0 ? "0" : String.valueOf(litres));
            // Called right after the fuel-related values are written, so the engine reads a
            // complete new profile through Host.fuelProfile.
            engine.profileChanged();
            settings.put("baud", ((Integer) baud.getSelectedItem()).intValue());
            settings.put("monitoring", monitoring.isSelected());
            settings.put("alertNotify", alertNotify.isSelected());
            // The placeholder item starts with "(" and is never stored as the port.
            String port = selectedPort();
            if (port != null && !port.startsWith("(")) {
                settings.put("port", port);
            }
            // The saved name, fuel and engine values are copied into the current vehicle profile,
            // and a profile is created if none is selected, so the vehicle list matches these
            // settings.
            syncVehicle();
            if (!engine.recording()) {
                settings.put("recordsDir", dir.getAbsolutePath());
            }
            dialog.dispose();
            rebuildIfRecords();
        });

        dialog.setContentPane(root);
        dialog.setMinimumSize(new Dimension(720, 560));
        // The dialog height follows the main window minus 40 px, kept between 560 and 820 px.
        dialog.setSize(820, Math.min(820, Math.max(560, getHeight() - 40)));
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }

    /**
     * Returns the help text shown under the fuel choice in settings. Each supported fuel has its
     * own text, and every other value, including the unknown fuel, gets the text saying only the
     * ECU-reported flow is shown.
     */
    static String fuelHelp(FuelModel.Fuel fuel) {
        switch (fuel) {
            case PETROL:
                return "Benzín: průtok z ECU, jinak vstřik × otáčky, jinak vzduch (MAF) ÷ 14,7 se skutečnou nebo "
                        + "požadovanou lambdou a korekcemi. Bez MAF z tlaku v sání a objemu motoru.";
            case DIESEL:
                return "Nafta: průtok z ECU, jinak množství vstřiku (PID A2) × otáčky × válce, jinak vzduch ÷ "
                        + "(14,5 × skutečná lambda). Bez lambdy nebo vstřiku se nafta neodhaduje.";
            case LPG:
                return "LPG: vzduch ÷ 15,5 s lambdou a korekcemi, hustota 540 g/l. Benzínový průtok z ECU se jen "
                        + "přepočítá, když jiný údaj chybí.";
            case E85:
                return "E85: jako benzín, poměr 9,8 : 1 a hustota 785 g/l; hlásí-li ECU podíl etanolu, použije se skutečný.";
            default:
                return "Bez zvoleného paliva se zobrazí jen průtok, který posílá přímo ECU.";
        }
    }

    private void quit() {
        // The confirmation is asked only during a recording. Refusing it cancels the close and the
        // app keeps running. Otherwise the engine is disconnected before the process exits, so the
        // session is closed first.
        if (engine.recording() && JOptionPane.showConfirmDialog(this,
                "Probíhá záznam. Ukončit aplikaci a záznam uzavřít?", "Ukončit",
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        engine.disconnect();
        dispose();
        System.exit(0);
    }

    long now() {
        // Milliseconds from the monotonic nanoTime clock. The values are only good for measuring
        // intervals between snapshot times, not as wall-clock time, and the Host gives the engine
        // this same clock.
        return System.nanoTime() / 1_000_000L;
    }

    // ============================================================ host
    private final class Host implements ObdEngine.Host {
        /**
         * Connects the engine to this window. The engine reads vehicle parameters, saved
         * protocols, folders and alarm rules from settings on demand, and its callbacks are moved
         * onto the Swing thread when they touch the UI.
         */
        @Override public long now() { return MainWindow.this.now(); }
        @Override public String vehicleName() { return settings.get("car", ""); }
        @Override public FuelModel.Profile fuelProfile() {
            double displacement;
            try {
                // Accepts both a decimal comma and a decimal point. An unparseable value becomes
                // 0, which the profile takes as no displacement.
                displacement = Double.parseDouble(settings.get("displacement", "0").replace(',', '.'));
            } catch (NumberFormatException e) {
                displacement = 0.0;
            }
            return new FuelModel.Profile(FuelModel.Fuel.of(settings.get("fuel", "unknown")),
                    settings.getBool("estimate", true), settings.getInt("cylinders", 4), displacement);
        }
        @Override public String savedProtocol(String signature) {
            // Protocols are stored per adapter or vehicle signature under "proto_" + signature. An
            // empty or missing value is returned as null so the engine knows there is nothing to
            // reuse.
            String p = settings.get("proto_" + signature, "");
            return p.isEmpty() ? null : p;
        }
        @Override public void saveProtocol(String signature, String protocol) {
            settings.put("proto_" + signature, protocol);
        }
        @Override public File recordingsDirectory() { return settings.recordsDir(); }
        @Override public String dictionaryBinding(Metric metric) {
            // Builds the same key as dictionaryBindingKey, so a binding belongs to one dictionary
            // file and one metric. An empty string means no substitute source.
            return settings.get("dictionaryInput_" + dictionaryFile().getName() + "_" + metric.key, "");
        }
        @Override public void sessionFailed(Exception cause) {}
        @Override public File scanDirectory() {
            return new File(Settings.documentsDir(), "Průzkum vozu");
        }
        @Override public boolean feature(Entitlement.Feature feature) { return has(feature); }

        @Override public List<Events.Rule> alarmRules() {
            return Events.decode(settings.get("alarms", ""));
        }

        @Override public boolean monitoring() {
            return settings.getBool("monitoring", true);
        }

        @Override public String vehicleId() { return settings.get("vehicle", ""); }

        @Override public void tripFinished(TripLog.Trip trip) {
            // Each finished trip is appended to the trip history file. A write failure is ignored
            // and does not stop the session.
            try { TripLog.append(tripsFile(), trip); } catch (java.io.IOException ignored) {}
        }

        @Override public void onEvent(Events.Event event) {
            // INFO events never notify. Other events notify only when the setting allows it, and
            // the notification is posted to the Swing thread because the engine may call this from
            // another thread.
            if (event.type != Events.Type.INFO && settings.getBool("alertNotify", true)) {
                SwingUtilities.invokeLater(() -> notifyEvent(event));
            }
        }

        @Override public void vinDetected(String vin) {
            // Choosing a vehicle can open dialogs and changes Swing labels, so the work is moved
            // to the event thread.
            SwingUtilities.invokeLater(() -> vehicleForVin(vin));
        }
    }

    /**
     * Always beeps, then shows a system tray message where a tray exists. Harsh braking uses the
     * info style and every other event the warning style. The tray icon is created only on first
     * use, and any tray failure is ignored.
     */
    private void notifyEvent(Events.Event event) {
        Toolkit.getDefaultToolkit().beep();
        try {
            if (!java.awt.SystemTray.isSupported()) return;
            if (tray == null) {
                tray = new TrayIcon(Icons.appIcons().get(0), "CarsLog Diagnostika");
                tray.setImageAutoSize(true);
                java.awt.SystemTray.getSystemTray().add(tray);
            }
            tray.displayMessage(event.title, event.detail, event.type == Events.Type.HARSH_BRAKE
                    ? TrayIcon.MessageType.INFO : TrayIcon.MessageType.WARNING);
        } catch (Exception ignored) {
            // bez systémových upozornění aplikace dál běží
        }
    }

    // ============================================================ slovník PID vozu
    /** Soubor slovníku pro aktuální vozidlo. */
    File dictionaryFile() {
        // The file is named after the selected vehicle id, with "vychozi" when none is selected.
        // Its folder is created as a side effect, so callers can write into it without checking.
        String id = settings.get("vehicle", "");
        File dir = new File(Settings.appDataDir(), "slovniky");
        dir.mkdirs();
        return new File(dir, (id.isEmpty() ? "vychozi" : id) + ".csv");
    }

    /** Načte vestavěný slovník a k němu soubor uložený pro aktuální vozidlo. */
    void reloadDictionary() {
        // When the vehicle file cannot be read, the universal dictionary is still passed to the
        // engine. A read error therefore drops only the vehicle entries and leaves the standard
        // ones.
        PidDictionary loaded = UniversalDictionary.get();
        File file = dictionaryFile();
        if (file.isFile()) {
            try {
                loaded = loaded.merge(PidDictionary.read(file));
            } catch (java.io.IOException error) {
                message("Slovník vozu", "Slovník nelze načíst: " + error.getMessage());
            }
        }
        engine.setDictionary(loaded);
    }

    /** Nainstaluje soubor se slovníkem vozu, pokud obsahuje použitelné položky. */
    void installDictionary(File source, String label) {
        // The file is parsed before copying, so a file with no usable entries never replaces the
        // current one. After the copy, the old metric bindings are cleared because they name
        // entries of the replaced dictionary, the display label is stored, and the engine is
        // reloaded.
        if (source == null || !source.isFile()) {
            message("Slovník vozu", "Soubor není k dispozici.");
            return;
        }
        try {
            PidDictionary loaded = PidDictionary.read(source);
            if (loaded.size() == 0) {
                message("Slovník vozu", "V souboru nejsou žádné použitelné položky.\n"
                        + String.join("\n", loaded.warnings));
                return;
            }
            // REPLACE_EXISTING overwrites the current vehicle's dictionary. Loading a new file
            // therefore replaces the vehicle's entries and does not add to them.
            java.nio.file.Files.copy(source.toPath(), dictionaryFile().toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            clearDictionaryBindings();
            settings.put("dictName_" + dictionaryFile().getName(), label);
            reloadDictionary();
            message("Slovník vozu načten", label + "\n" + loaded.size() + " položek"
                    + (loaded.warnings.isEmpty() ? "" : "\n\nPřeskočeno:\n" + String.join("\n", loaded.warnings))
                    + "\n\nHodnoty uvidíš v Údajích (Rozšířené údaje) po připojení auta.");
        } catch (java.io.IOException error) {
            message("Slovník vozu", "Soubor nelze načíst: " + error.getMessage());
        }
    }

    void dictionaryDialog() {
        File file = dictionaryFile();
        boolean have = file.isFile();
        // The stored label is looked up by file name. If none is stored, an existing file is
        // described as custom and a missing file as none.
        String note = settings.get("dictName_" + file.getName(), have ? "vlastní" : "");
        String text = "<html><div style='width:520px'>Slovník říká, které údaje se dají z auta číst "
                + "a jak je přepočítat. Vestavěný univerzální slovník obsahuje standardní údaje OBD-II a identifikaci "
                + "jednotky. Pro konkrétní vůz lze doplnit údaje výrobce (DPF, saze, převodovka…).<br><br>"
                + "<b>Vozidlo:</b> " + settings.get("car", "—") + "<br>"
                + "<b>" + (have ? "Slovník vozu: " + note : "Slovník vozu: žádný") + "</b>"
                + " · celkem " + engine.dictionary().size() + " položek<br><br>"
                + "Formát CSV „Torque Pro custom PIDs“: Name,ShortName,ModeAndPID,Equation,Min,Max,Units,Header. "
                + "Vytvoří ho i Průzkum vozu (Závady). Povolené jsou jen čtecí služby 01, 21 a 22.</div></html>";
        Object[] options = {"Načíst soubor…", "Přiřadit pro výpočty…", "Odebrat", "Zavřít"};
        int choice = JOptionPane.showOptionDialog(this, new JLabel(text), "Slovník vozu",
                JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
        // Load, assign and remove all need the car disconnected. Close (3) and closing the window
        // (-1) are let through.
        if (choice >= 0 && choice < 3 && engine.running()) {
            message("Slovník vozu", "Nejdřív odpoj auto.");
            return;
        }
        if (choice == 0) {
            javax.swing.JFileChooser chooser = new javax.swing.JFileChooser(
                    settings.get("dictDir", new File("Katalogy/vozy").getAbsolutePath()));
            chooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("Slovník (*.csv)", "csv"));
            if (chooser.showOpenDialog(this) == javax.swing.JFileChooser.APPROVE_OPTION) {
                settings.put("dictDir", chooser.getSelectedFile().getParent());
                installDictionary(chooser.getSelectedFile(), chooser.getSelectedFile().getName());
            }
        } else if (choice == 1) {
            dictionaryBindings();
        } else if (choice == 2 && have) {
            // Removal happens only if the vehicle file exists. The bindings are cleared because
            // they named the removed entries, and the engine falls back to the universal
            // dictionary.
            if (!file.delete()) {
                message("Slovník vozu", "Soubor nelze odebrat.");
                return;
            }
            clearDictionaryBindings();
            reloadDictionary();
            message("Slovník vozu", "Slovník vozu odebrán.");
        }
    }

    /**
     * The key ties a binding to both the dictionary file name and the metric, so each vehicle's
     * dictionary keeps its own bindings.
     */
    private String dictionaryBindingKey(Metric metric) {
        return "dictionaryInput_" + dictionaryFile().getName() + "_" + metric.key;
    }

    /**
     * Selects a profile just made from the settings while none was selected. It is the same car,
     * so the dictionary installed meanwhile moves to the profile's file with its label and
     * bindings, and the engine reloads it.
     */
    private void adoptDictionary(String id) {
        File file = dictionaryFile();
        String label = settings.get("dictName_" + file.getName(), "");
        Map<Metric, String> bindings = new HashMap<>();
        for (Metric metric : DictionaryInputs.METRICS) {
            bindings.put(metric, settings.get(dictionaryBindingKey(metric), ""));
        }
        settings.put("vehicle", id);
        if (!file.renameTo(dictionaryFile())) return;
        settings.put("dictName_" + dictionaryFile().getName(), label);
        for (Metric metric : DictionaryInputs.METRICS) {
            settings.put(dictionaryBindingKey(metric), bindings.get(metric));
        }
        reloadDictionary();
    }

    private void clearDictionaryBindings() {
        // An empty value is written for every bindable metric, and empty means no substitute.
        for (Metric metric : DictionaryInputs.METRICS) {
            settings.put(dictionaryBindingKey(metric), "");
        }
    }

    /**
     * Two-step choice: first the metric, then one dictionary entry that can stand in for it. Index
     * 0 of the second list is the no-substitute option, so list index n maps to matches.get(n -
     * 1); choosing index 2, for example, stores the key of matches.get(1).
     */
    private void dictionaryBindings() {
        String[] labels = new String[DictionaryInputs.METRICS.length];
        for (int i = 0; i < labels.length; i++) {
            Metric metric = DictionaryInputs.METRICS[i];
            labels[i] = metric.label + " (" + metric.unit + ")";
        }
        String selected = (String) JOptionPane.showInputDialog(this,
                "Standardní OBD má přednost. Přiřaď jen údaj se stejným významem a jednotkou.",
                "Náhradní zdroj pro výpočty", JOptionPane.PLAIN_MESSAGE, null, labels, labels[0]);
        if (selected == null) return;
        // The chosen label is mapped back to its index. This relies on the labels being unique,
        // since indexOf returns the first match.
        int target = java.util.Arrays.asList(labels).indexOf(selected);
        Metric metric = DictionaryInputs.METRICS[target];
        java.util.List<PidDictionary.Entry> matches = new java.util.ArrayList<>();
        java.util.List<String> names = new java.util.ArrayList<>();
        names.add("Pouze standardní OBD · bez náhrady");
        for (PidDictionary.Entry entry : engine.dictionary().entries()) {
            // Mode 0x01 entries are left out, so only non-standard entries that DictionaryInputs
            // accepts for this metric are offered.
            if (entry.mode != 0x01 && DictionaryInputs.compatible(metric, entry)) {
                matches.add(entry);
                names.add(entry.name + " · " + entry.key() + " · " + entry.unit);
            }
        }
        String source = (String) JOptionPane.showInputDialog(this, metric.label,
                "Přiřadit hodnotu", JOptionPane.PLAIN_MESSAGE, null, names.toArray(), names.get(0));
        if (source == null) return;
        int choice = names.indexOf(source);
        settings.put(dictionaryBindingKey(metric), choice == 0 ? "" : matches.get(choice - 1).key());
        message("Slovník vozu", "Přiřazení platí po novém připojení. Všechny ostatní parametry se dále zaznamenávají.");
    }

    // ============================================================ vozidla a jízdy
    /** Soubor s historií jízd v datové složce aplikace. */
    File tripsFile() {
        // One history file is shared by all vehicles and lives in the application data folder, not
        // in the records folder.
        return new File(Settings.appDataDir(), "jizdy.csv");
    }

    java.util.List<TripLog.Vehicle> vehicles() {
        // The profiles are decoded from settings on every call. Callers get a new list to change
        // and must pass it to saveVehicles for the change to last.
        return TripLog.decodeVehicles(settings.get("vehicles", ""));
    }

    void saveVehicles(java.util.List<TripLog.Vehicle> values) {
        settings.put("vehicles", TripLog.encodeVehicles(values));
    }

    TripLog.Vehicle currentVehicle() {
        // Returns null when no profile has the stored id, which includes the case of no stored id
        // at all.
        String id = settings.get("vehicle", "");
        for (TripLog.Vehicle vehicle : vehicles()) {
            if (vehicle.id.equals(id)) return vehicle;
        }
        return null;
    }

    /** Zvolí profil vozidla; jeho hodnoty se propíšou do nastavení použitého pro výpočty. */
    void selectVehicle(TripLog.Vehicle vehicle) {
        // The id is stored first, so that reloadDictionary, queued to run afterwards, resolves the
        // new vehicle's dictionary file. The profile values are then copied into the calculation
        // settings, and profileChanged makes the engine read them.
        settings.put("vehicle", vehicle.id);
        SwingUtilities.invokeLater(this::reloadDictionary);
        settings.put("car", vehicle.name);
        settings.put("fuel", vehicle.fuel.key);
        settings.put("cylinders", vehicle.cylinders);
        settings.put("displacement", vehicle.displacement == 0 ? "0" : String.valueOf(vehicle.displacement));
        engine.profileChanged();
    }

    /**
     * Builds a profile from the current settings with the given id and VIN. An empty car name
     * becomes the default name, and an unparseable displacement becomes 0.
     */
    private TripLog.Vehicle fromSettings(String id, String vin) {
        double displacement;
        try {
            displacement = Double.parseDouble(settings.get("displacement", "0"));
        } catch (NumberFormatException e) {
            displacement = 0;
        }
        String name = settings.get("car", "");
        return new TripLog.Vehicle(id, name.isEmpty() ? "Moje auto" : name,
                FuelModel.Fuel.of(settings.get("fuel", "unknown")),
                settings.getInt("cylinders", 4), displacement, vin);
    }

    /** Zajistí profil pro aktuální nastavení a propíše do něj název a parametry motoru. */
    private void syncVehicle() {
        // Creates a profile from the settings when none is selected and selects it. Otherwise it
        // copies name, fuel, cylinders and displacement into the selected profile while keeping
        // its id and VIN. In both cases the whole list is saved again.
        java.util.List<TripLog.Vehicle> list = vehicles();
        TripLog.Vehicle current = null;
        String id = settings.get("vehicle", "");
        for (TripLog.Vehicle vehicle : list) {
            if (vehicle.id.equals(id)) current = vehicle;
        }
        if (current == null) {
            TripLog.Vehicle created = fromSettings(TripLog.newId(), "");
            list.add(created);
            adoptDictionary(created.id);
        } else {
            TripLog.Vehicle refreshed = fromSettings(current.id, current.vin);
            current.name = refreshed.name;
            current.fuel = refreshed.fuel;
            current.cylinders = refreshed.cylinders;
            current.displacement = refreshed.displacement;
        }
        saveVehicles(list);
    }

    /** Podle načteného VIN zvolí nebo založí profil vozidla. */
    private void vehicleForVin(String vin) {
        // Matches the VIN read from the car against the profiles. A known VIN selects its profile.
        // A selected profile without a VIN takes this one. With nothing selected a profile is
        // created from the settings. If the selected profile has a different VIN, a new profile is
        // created and selected, and the user is asked to fill it in.
        java.util.List<TripLog.Vehicle> list = vehicles();
        TripLog.Vehicle known = TripLog.byVin(list, vin);
        TripLog.Vehicle selected = currentVehicle();
        // A known VIN that is already selected changes nothing, so reconnecting the same car shows
        // no message.
        if (known != null) {
            if (selected == null || !selected.id.equals(known.id)) {
                selectVehicle(known);
                stateLabel.setText("Vozidlo podle VIN: " + known.name);
            }
            return;
        }
        // The VIN is written into the matching element of the decoded list, because changing
        // selected would not be saved.
        if (selected != null && selected.vin.isEmpty()) {
            for (TripLog.Vehicle vehicle : list) {
                if (vehicle.id.equals(selected.id)) vehicle.vin = vin;
            }
            saveVehicles(list);
            return;
        }
        if (selected == null) {
            TripLog.Vehicle created = fromSettings(TripLog.newId(), vin);
            list.add(created);
            saveVehicles(list);
            adoptDictionary(created.id);
            return;
        }
        // zvolené vozidlo má jiný VIN: založí se nový profil
        TripLog.Vehicle created = new TripLog.Vehicle(TripLog.newId(),
                "Vozidlo " + vin.substring(Math.max(0, vin.length() - 6)), FuelModel.Fuel.UNKNOWN, 4, 0, vin);
        list.add(created);
        saveVehicles(list);
        selectVehicle(created);
        message("Nové vozidlo", "Připojené auto má jiný VIN (" + vin
                + "). Vytvořil jsem nový profil – v Nastavení mu doplň název a palivo.");
    }

    void vehiclesDialog() {
        // With no profiles at all, one is created from the current settings first, so the list
        // always has an entry to show.
        java.util.List<TripLog.Vehicle> list = vehicles();
        if (list.isEmpty()) {
            syncVehicle();
            list = vehicles();
        }
        TripLog.Vehicle selected = currentVehicle();
        DefaultListModel<String> model = new DefaultListModel<>();
        // The model rows follow the list order, so the list index of the picker matches the index
        // into list. The selected profile is marked with a bullet.
        for (TripLog.Vehicle vehicle : list) {
            model.addElement((selected != null && selected.id.equals(vehicle.id) ? "● " : "   ")
                    + vehicle.name + " · " + vehicle.fuel.label
                    + (vehicle.vin.isEmpty() ? "" : " · VIN " + vehicle.vin));
        }
        JList<String> picker = new JList<>(model);
        picker.setVisibleRowCount(8);
        picker.setFont(Theme.font(13));
        Object[] options = {"Používat", "Nové vozidlo", "Smazat", "Zavřít"};
        int choice = JOptionPane.showOptionDialog(this, new JScrollPane(picker),
                "Vozidla", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
        // The picked row is read after the dialog closes. Use and Delete do nothing when no row is
        // picked.
        int index = picker.getSelectedIndex();
        if (choice == 0 && index >= 0) {
            selectVehicle(list.get(index));
            rebuildCurrent();
        } else if (choice == 1) {
            // A new profile is named after the list size, so with two profiles it becomes "Vozidlo
            // 3". It is then selected and the settings dialog opens so the user can enter its
            // details.
            TripLog.Vehicle created = new TripLog.Vehicle(TripLog.newId(),
                    "Vozidlo " + (list.size() + 1), FuelModel.Fuel.UNKNOWN, 4, 0, "");
            list.add(created);
            saveVehicles(list);
            selectVehicle(created);
            settingsDialog();
        } else if (choice == 2 && index >= 0) {
            TripLog.Vehicle removed = list.remove(index);
            saveVehicles(list);
            // Deleting the selected profile clears the stored vehicle id, so currentVehicle
            // returns null until another profile is chosen.
            if (selected != null && selected.id.equals(removed.id)) {
                settings.put("vehicle", null);
            }
        }
    }

    // ============================================================ alarmy
    private void alarmsDialog() {
        // Needs the alarm feature. Each rule becomes a row with an enable box and min and max
        // fields, and on Save the rules are rebuilt in the same order from those rows. Default
        // removes the stored alarms, and Cancel or closing the dialog keeps them unchanged.
        if (!requireFeature(Entitlement.Feature.ALARMS)) return;
        java.util.List<Events.Rule> rules = Events.decode(settings.get("alarms", ""));
        JPanel panel = new JPanel(new java.awt.GridBagLayout());
        panel.setBackground(Theme.CARD);
        java.awt.GridBagConstraints c = new java.awt.GridBagConstraints();
        c.insets = new java.awt.Insets(4, 6, 4, 6);
        c.anchor = java.awt.GridBagConstraints.WEST;
        c.gridx = 0; c.gridy = 0; c.gridwidth = 4;
        panel.add(Theme.label("<html><div style='width:460px'>Alarm se spustí, když hodnota zůstane mimo limit 3 sekundy. "
                + "Napětí se hlídá jen při běžícím motoru. Prázdné pole = bez limitu.</div></html>",
                12f, Theme.MUTED), c);
        c.gridwidth = 1;
        java.util.List<JCheckBox> enabled = new java.util.ArrayList<>();
        java.util.List<JTextField> min = new java.util.ArrayList<>();
        java.util.List<JTextField> max = new java.util.ArrayList<>();
        int row = 1;
        for (Events.Rule rule : rules) {
            c.gridy = row++;
            c.gridx = 0;
            JCheckBox check = new JCheckBox(rule.metric.label
                    + (rule.metric.unit.isEmpty() ? "" : " (" + rule.metric.unit + ")"), rule.enabled);
            check.setBackground(Theme.CARD);
            check.setForeground(Theme.TEXT);
            panel.add(check, c);
            enabled.add(check);
            c.gridx = 1;
            panel.add(Theme.label("min", 12f, Theme.MUTED), c);
            c.gridx = 2;
            // A whole limit is shown without decimals and any other limit with one, so 14.0
            // appears as "14" and 13.5 with one decimal. NaN means no limit and is shown as an
            // empty field.
            JTextField minField = new JTextField(Double.isNaN(rule.min) ? "" : Theme.format(rule.min, rule.min == Math.rint(rule.min) ? 0 : 1), 6);
            panel.add(minField, c);
            min.add(minField);
            c.gridx = 3;
            JTextField maxField = new JTextField(Double.isNaN(rule.max) ? "" : Theme.format(rule.max, rule.max == Math.rint(rule.max) ? 0 : 1), 6);
            JPanel maxRow = Theme.row(4);
            maxRow.add(Theme.label("max", 12f, Theme.MUTED));
            maxRow.add(maxField);
            panel.add(maxRow, c);
            max.add(maxField);
        }
        Object[] options = {"Uložit", "Výchozí", "Zrušit"};
        int choice = JOptionPane.showOptionDialog(this, panel, "Alarmy", JOptionPane.DEFAULT_OPTION,
                JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
        if (choice == 1) {
            settings.put("alarms", null);
            return;
        }
        if (choice != 0) {
            return;
        }
        java.util.List<Events.Rule> result = new java.util.ArrayList<>();
        // The three widget lists were filled in the same loop as rules, so index i refers to the
        // same rule in all of them.
        for (int i = 0; i < rules.size(); i++) {
            result.add(new Events.Rule(rules.get(i).metric,
                    number(min.get(i)), number(max.get(i)), enabled.get(i).isSelected()));
        }
        settings.put("alarms", Events.encode(result));
    }

    private static double number(JTextField field) {
        // Accepts a decimal comma. Empty or unparseable text becomes NaN, which means no limit for
        // that side, so a typo quietly removes the limit.
        String text = field.getText().trim().replace(',', '.');
        if (text.isEmpty()) {
            return Double.NaN;
        }
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    // ============================================================ výběr parametrů
    /** Veličiny k výběru: při připojení jen podporované autem, jinak všechny. */
    List<Metric> offered() {
        // While LIVE it returns only the metrics the car reports as supported, in enum order. In
        // any other state all metrics are offered, so a selection can be prepared before
        // connecting.
        Telemetry.Snapshot snapshot = engine.snapshot();
        if (snapshot.state == Telemetry.State.LIVE) {
            List<Metric> supported = new ArrayList<>();
            for (Metric metric : Metric.values()) {
                if (snapshot.supported.contains(metric)) {
                    supported.add(metric);
                }
            }
            return supported;
        }
        return Arrays.asList(Metric.values());
    }

    final class ConnectionCard extends JPanel {
        private final JTextArea details = new JTextArea();

        /**
         * A card whose fixed maximum height keeps it from growing in a vertical layout. The text
         * area is read-only and wraps words, so it shows the connection text set by refresh.
         */
        ConnectionCard() {
            setOpaque(false);
            setLayout(new BorderLayout());
            JPanel card = Theme.card();
            card.add(Theme.left(Theme.label("PŘIPOJENÍ A ČTENÍ DAT", 12f, Theme.ACCENT)));
            card.add(Theme.gap(12));
            details.setEditable(false);
            // refresh sets the text every tick; a caret following it would scroll the tab back here.
            ((javax.swing.text.DefaultCaret) details.getCaret()).setUpdatePolicy(javax.swing.text.DefaultCaret.NEVER_UPDATE);
            details.setLineWrap(true);
            details.setWrapStyleWord(true);
            details.setRows(4);
            details.setFont(Theme.font(13));
            details.setBackground(Theme.CARD);
            details.setForeground(Theme.MUTED);
            details.setAlignmentX(LEFT_ALIGNMENT);
            card.add(details);
            add(card);
            setAlignmentX(LEFT_ALIGNMENT);
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 170));
        }

        void refresh(Telemetry.Snapshot snapshot) {
            String car = settings.get("car", "");
            // The link line depends on the state: a demo note, the adapter and protocol with the
            // ECU when LIVE, or the selected port in every other state.
            String link = snapshot.state == Telemetry.State.DEMO
                    ? "DEMO · simulovaná data"
                    : snapshot.state == Telemetry.State.LIVE
                    ? snapshot.adapter + " · " + snapshot.protocol + (snapshot.ecu.isEmpty() ? "" : " · ECU " + snapshot.ecu)
                    : "Vybraný port: " + selectedPort();
            String quality = engine.linkQuality();
            // The text is the car name if set, the link line, the engine's status message and the
            // link quality if the engine reports one. Empty parts are left out instead of leaving
            // blank lines.
            details.setText((car.isEmpty() ? "" : car + "\n") + link + "\n" + snapshot.message
                    + (quality.isEmpty() ? "" : "\n" + quality));
        }
    }

    final class FuelCard extends JPanel {
        private final JLabel rate = Theme.label("— l/h", 28f, Theme.ACCENT);
        private final JLabel instant = Theme.label("— l/100 km", 18f, Theme.TEXT);
        private final JLabel source = Theme.label(" ", 12f, Theme.MUTED);

        FuelCard() {
            setOpaque(false);
            setLayout(new BorderLayout());
            JPanel card = Theme.card();
            card.add(Theme.left(Theme.label("SPOTŘEBA PALIVA", 11f, Theme.MUTED)));
            JPanel values = Theme.row(24);
            rate.setFont(Theme.bold(28));
            values.add(rate);
            values.add(instant);
            card.add(Theme.left(values));
            card.add(Theme.left(source));
            add(card);
            setAlignmentX(LEFT_ALIGNMENT);
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 150));
        }

        /**
         * Shows the fuel rate only while the snapshot is active. Otherwise NaN is passed, which
         * Theme.format turns into the displayed value. The consumption per 100 km comes from the
         * current speed and that rate, so it is also blank when either is missing.
         */
        void refresh(Telemetry.Snapshot snapshot, long now) {
            boolean active = snapshot.active();
            double litresPerHour = active ? engine.fuelRate() : Double.NaN;
            rate.setText(Theme.format(litresPerHour, 2) + " l/h");
            instant.setText(Theme.format(TripComputer.instantaneous(snapshot.fresh(Metric.SPEED, now), litresPerHour), 1)
                    + " l/100 km");
            String fuelSource = engine.fuelSource();
            source.setText("<html>" + (active ? engine.fuelText() : "Připoj auto nebo spusť demo.") + "</html>");
            // The source text turns amber in demo mode and when the engine's source starts with
            // "ODHAD", marking values that are simulated or computed instead of sent by the ECU.
            source.setForeground(snapshot.state != Telemetry.State.DEMO && !fuelSource.startsWith("ODHAD")
                    ? Theme.MUTED : Theme.AMBER);
        }
    }

    final class TripCard extends JPanel {
        private final JLabel text = Theme.label("— km · — l", 17f, Theme.TEXT);

        TripCard() {
            setOpaque(false);
            setLayout(new BorderLayout());
            JPanel card = Theme.card();
            JPanel titleLine = new JPanel(new BorderLayout());
            titleLine.setOpaque(false);
            titleLine.add(Theme.label("AKTUÁLNÍ JÍZDA", 11f, Theme.MUTED), BorderLayout.WEST);
            JButton reset = Theme.button("Nová jízda", false);
            // The reset asks first, then clears only the engine's trip totals and statistics.
            // Saved recordings are not touched.
            reset.addActionListener(event -> {
                if (JOptionPane.showConfirmDialog(MainWindow.this,
                        "Vynulovat součty jízdy a minimum/průměr/maximum? Uložené záznamy zůstanou.",
                        "Nová jízda", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    engine.resetTrip();
                }
            });
            titleLine.add(reset, BorderLayout.EAST);
            titleLine.setAlignmentX(LEFT_ALIGNMENT);
            card.add(titleLine);
            card.add(Theme.left(text));
            add(card);
            setAlignmentX(LEFT_ALIGNMENT);
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 110));
        }

        void refresh() {
            // The trip computer is fetched again on every refresh, so the card always shows the
            // engine's current trip even after a reset, with an estimate marker when the totals
            // are partly computed.
            TripComputer trip = engine.trip();
            text.setText(Theme.format(trip.distanceKm(), 2) + " km   ·   "
                    + Theme.format(trip.fuelLitres(), 2) + " l   ·   průměr "
                    + Theme.format(trip.averageL100(), 1) + " l/100 km"
                    + (trip.isEstimated() ? "  ·  ODHAD" : ""));
        }
    }
}
