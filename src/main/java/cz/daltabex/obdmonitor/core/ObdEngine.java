/*
 * Runs one vehicle-data session at a time on a background worker thread: a live OBD session over
 * an adapter reached through a Connector, a demo loop with simulated values, or a phone-only loop
 * fed by GPS fixes. connect(), startDemo() and startPhone() stop the previous worker and then
 * capture the generation counter; every worker checks that counter through active() and ensure(),
 * so a superseded thread stops writing as soon as another session starts. The live loop polls
 * request units every 500 ms, serves diagnostics, Mode 06 and scan requests flagged by UI calls,
 * steps the PID dictionary, watches DTCs and MIL, sniffs CAN and grades link quality. Every loop
 * ends its cycle in recordSample(), which feeds the fuel model, trip computer, CSV recorder, black
 * box, driving-style scoring and alarms. Telemetry is shared with caller threads and serves as the
 * lock for all status and value writes.
 */
package cz.daltabex.obdmonitor.core;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class ObdEngine {
    /**
     * A connected byte-stream pair; session() wraps input() and output() in one PromptChannel per
     * attempt and logs description() once when the transport opens.
     */
    public interface Transport {
        InputStream input() throws IOException;
        OutputStream output() throws IOException;
        String description();
    }

    /** Opens transports for a session. close() stops the connector for good.
     * dropTransport() lets go of the broken transport so the next open()
     * can create a fresh one. Connectors that do not support it return false. */
    public interface Connector extends Closeable {
        /**
         * Called once per session() attempt, so after a failed attempt runSession() reaches open()
         * again only when dropTransport() returned true and the reconnect limits allow it.
         */
        Transport open() throws IOException;
        @Override void close();
        default boolean dropTransport() { return false; }
    }

    /** Services that must be available to ObdEngine but do not belong in it. */
    public interface Host {
        /**
         * host.now() drives all session timing here (poll cycles, value freshness, quality
         * windows, reconnect history, recording cap), while event labels, GPS freshness and black
         * box timestamps use System.currentTimeMillis().
         */
        long now();
        String vehicleName();
        FuelModel.Profile fuelProfile();

        /** Adapter protocol saved for the device key. */
        String savedProtocol(String deviceKey);
        /**
         * session() reads the saved protocol before initAdapter() so ATSPA can try it first, and
         * stores whatever ATDPN reports after a successful 0100; establish() drops the saved
         * number if 0100 fails with it.
         */
        void saveProtocol(String deviceKey, String protocol);

        /** Directory for recordings. The engine itself does not choose its location. */
        File recordingsDirectory();

        /** Called when a recording (or a black box) is complete and on disk. */
        default void recordingFinished(File file) {}

        /** CSV column this metric is currently bound to in the active dictionary. */
        default String dictionaryBinding(Metric metric) { return ""; }

        /** The session failed. */
        void sessionFailed(Exception cause);

        /** Alarm rules. */
        default java.util.List<Events.Rule> alarmRules() { return Events.defaultRules(); }

        /** Whether a feature is available. */
        default boolean feature(Entitlement.Feature feature) { return true; }

        /** Whether DTC and MIL monitoring is enabled. Trip-history saving goes
         * through feature(HISTORY), not this hook. */
        default boolean monitoring() { return true; }

        /** Latest GPS and G-sensor data for CSV recording. */
        default Gps location() { return null; }
        /**
         * recordSample() asks location() only when this returns true; the phone loop in
         * startPhone() reads location() regardless, because it derives speed from the fix.
         */
        default boolean recordLocation() { return true; }
        /**
         * Passed unchanged into every CSV sample; NaN means no reading.
         */
        default double sensorG() { return Double.NaN; }

        /** Called only for a newly generated event. */
        default void onEvent(Events.Event event) {}

        /** A trip ended and is worth saving. */
        default void tripFinished(TripLog.Trip trip) {}

        /** The session read the VIN. */
        default void vinDetected(String vin) {}

        /** Stable identity of the vehicle for trip history. */
        default String vehicleId() { return ""; }

        /** How often the engine checks DTCs and MIL. */
        default long monitorIntervalMs() { return MONITOR_INTERVAL_MS; }

        /** How much of the trip to write to the black box AFTER the event. */
        default long blackBoxAfterMs() { return BlackBox.AFTER_MS; }

        /** Every recorded sample goes to the host here as well. */
        default void sample(CsvRecorder.Sample sample, Telemetry.Snapshot snap) {}

        /** A drive with some time or distance ended, in all modes (DEMO included). */
        default void driveEnded(EcoStyle.Result result, boolean demo) {}

        /** Directory for vehicle scan reports. */
        default java.io.File scanDirectory() {
            // The scan folder is a sibling of the recordings folder; when the recordings folder
            // has no parent, the scan folder is created inside it instead.
            java.io.File rec = recordingsDirectory();
            java.io.File parent = rec.getParentFile() == null ? rec : rec.getParentFile();
            return new java.io.File(parent, "pruzkum");
        }
    }

    /**
     * Host callbacks that run at the end of a drive, on an event, for a sample or for a finished
     * file are wrapped in catch blocks, so a RuntimeException from the host does not end the
     * session.
     */
    private final Host host;
    public ObdEngine(Host host) { this.host = host; }

    /**
     * Telemetry doubles as the session lock: workers write values and status inside synchronized
     * (telemetry) after ensure(), so a status from a superseded session cannot land after the new
     * session has reset it.
     */
    private final Telemetry telemetry = new Telemetry();
    private final TripComputer trip = new TripComputer();
    private final CsvRecorder recorder = new CsvRecorder();

    /**
     * Session token. stopWorker() increments it and each worker keeps the value it saw at start;
     * active() fails as soon as the two differ, which retires old workers even when an interrupt
     * is lost inside blocking I/O.
     */
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * Request flags are set by UI threads and consumed with getAndSet(false) by the live loop, so
     * a request made twice before the next cycle runs only once.
     */
    private final AtomicBoolean readDiagnostics = new AtomicBoolean();
    private final AtomicBoolean readMode06 = new AtomicBoolean();
    private final AtomicBoolean readScan = new AtomicBoolean();
    /**
     * setDictionary() swaps the reference and then bumps dictionaryVersion; the loop compares that
     * version with Session.dictVersion and rebuilds the probe plan on a mismatch.
     */
    private volatile PidDictionary dictionary = UniversalDictionary.get();
    private final AtomicInteger dictionaryVersion = new AtomicInteger();
    /** One dictionary value with a timestamp - staleness must be known. */
    public static final class ExtValue {
        public final PidDictionary.Entry entry;
        public final String text;
        public final double value;
        public final String raw;
        public final long time;
        ExtValue(PidDictionary.Entry entry, String text, double value, String raw, long time) {
            this.entry = entry; this.text = text; this.value = value; this.raw = raw; this.time = time;
        }
        /** Text and hex values do not go stale; changing ones get an age limit. */
        public boolean fresh(long now) {
            // Example: a numeric value read at 10 000 ms is fresh until 25 000 ms and stale at 25
            // 001 ms; text and hex entries stay fresh however old they are.
            return entry.isText() || entry.isHex() || now - time <= 15_000L;
        }
    }
    /** Dictionary values keyed by PidDictionary.Entry.key(). */
    private final Map<String, ExtValue> extended = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Published by runScan() or demoScan() and read by the UI; scanBusy is raised by requestScan()
     * and lowered when runScan() returns or throws, or when the session ends.
     */
    private volatile VehicleScan.Result scanResult;
    private volatile boolean scanBusy;
    private volatile Connector connector;
    private volatile Thread worker;

    /**
     * Last fuel rate written by recordSample(); connect() and stopWorker() put it back to NaN so a
     * rate from an old session is not shown for a new one.
     */
    private volatile double lph = Double.NaN;
    /** Where the fuel estimate came from. */
    private volatile String fuelSource = "NEDOSTUPNE";

    private volatile String fuelText = "";
    /**
     * Always replaced as a whole, never modified in place, so the loop can iterate it without a
     * lock; watchedVersion tells rebuildUnits() that the fast set must change.
     */
    private volatile Set<Metric> watched = EnumSet.noneOf(Metric.class);
    private final AtomicInteger watchedVersion = new AtomicInteger();
    private volatile boolean diagnosticsBusy;

    private final Events.AlarmMonitor alarms = new Events.AlarmMonitor();
    /**
     * Receives every recorded sample; blackBox.poll() at the end of recordSample() hands back a
     * file whenever one has been written, and that file is reported like a finished recording.
     */
    private final BlackBox blackBox = new BlackBox();
    private final TripLog.Stats tripStats = new TripLog.Stats();
    private volatile DrivingStyle style = new DrivingStyle(FuelModel.Fuel.UNKNOWN);
    private volatile EcoStyle eco = new EcoStyle(FuelModel.Fuel.UNKNOWN);
    private volatile EcoStyle.Hint ecoHint;
    /** When the current recording started - the time cap of 10 min (Light).
     * -1 = nothing is being recorded. */
    private volatile long recordingStartedAt = -1;
    /** Live CAN bus monitoring state. */
    private final CanBus.Live can = new CanBus.Live();
    /**
     * Set by setCanMonitor(); the live and demo loops sniff or generate frames only while it is
     * true, and canStop() clears it when monitoring cannot continue.
     */
    private volatile boolean canWanted;
    /** Parsed once and shared by all demo frames. */
    private static final Dbc DEMO_DBC = Dbc.parse("demo.dbc", CanBus.DEMO_DBC);

    /** How long one sniff cycle listens to the bus. */
    static final long CAN_WINDOW_MS = 700;

    /**
     * Many calls below branch on snapshot().state (DEMO, LIVE or others), so they behave according
     * to whichever status was written last.
     */
    public Telemetry.Snapshot snapshot() {
        return telemetry.snapshot();
    }

    public List<Telemetry.Point> history(Metric metric) {
        return telemetry.history(metric);
    }

    /**
     * Returns the live TripComputer itself, which recordSample() keeps updating from the worker
     * thread.
     */
    public TripComputer trip() {
        return trip;
    }

    /** Computed fuel consumption in l/h. NaN if it cannot be computed - the
     * reason lies in {@link #fuelText()}. */
    public double fuelRate() {
        return lph;
    }

    /** Communication quality measured in the last quality window. Empty until
     * the first window completes. */
    private volatile String linkQuality = "";

    /** The session runs on the phone's GPS and motion sensors without OBD. */
    private volatile boolean phoneMode;

    public String linkQuality() {
        return linkQuality;
    }

    public String fuelSource() {
        return fuelSource;
    }

    public String fuelText() {
        return fuelText;
    }

    public String log() {
        return telemetry.logText();
    }

    public boolean recording() {
        return recorder.active();
    }

    public long recordedRows() {
        return recorder.rows();
    }

    public String recordingName() {
        return recorder.filename();
    }

    /** File of the current (or last) recording, null if nothing has been recorded. */
    public File recordingFile() {
        return recorder.file();
    }

    /** Exports a copy of the recording - see CsvRecorder.snapshot(). */
    public File exportSnapshot(File dir, File to) throws IOException {
        return recorder.snapshot(dir, to);
    }

    public boolean diagnosticsBusy() {
        return diagnosticsBusy;
    }

    /**
     * Reads worker once into a local, so a concurrent stopWorker() setting the field to null
     * cannot cause a null dereference between the check and isAlive().
     */
    public boolean running() {
        Thread thread = worker;
        return thread != null && thread.isAlive();
    }

    /**
     * finishTrip() runs first, so the trip being reset is still reported to the host before its
     * counters are cleared.
     */
    public void resetTrip() {
        finishTrip();
        trip.reset();
        telemetry.resetStats();
    }

    public EcoStyle.Result drivingStyle() {
        // Phone mode has only GPS - see EcoStyle.phoneResult().
        return phoneMode ? eco.phoneResult() : eco.result();
    }

    /** Install a dictionary. The session picks it up on the next cycle. */
    public void setDictionary(PidDictionary dict) {
        // A null dictionary falls back to the universal one; the version bump happens even when
        // the same dictionary is installed again, which still rebuilds the probe plan.
        this.dictionary = dict == null ? UniversalDictionary.get() : dict;
        dictionaryVersion.incrementAndGet();
    }

    public PidDictionary dictionary() {
        return dictionary;
    }

    /**
     * Iterating a Collections.synchronizedMap needs a manual lock on the map, so the values are
     * copied under that lock before the caller sees them.
     */
    public List<ExtValue> extendedValues() {
        synchronized (extended) { return new ArrayList<>(extended.values()); }
    }

    /** Start full vehicle reconnaissance. Executed on the session thread. */
    public void requestScan() {
        // In DEMO the scan is built at once on the caller's thread; in LIVE it only sets flags for
        // the loop; phone mode and any other state do nothing and scanBusy stays false.
        Telemetry.State state = snapshot().state;
        if (state == Telemetry.State.DEMO) { scanResult = demoScan(); return; }
        if (state == Telemetry.State.LIVE && !phoneMode) { scanBusy = true; readScan.set(true); }
    }

    public boolean scanBusy() { return scanBusy; }
    public VehicleScan.Result scanResult() { return scanResult; }

    public EcoStyle.Hint drivingHint() { return ecoHint; }
    public long blackBoxCoverageMs() { return blackBox.coveredMs(); }
    public boolean blackBoxPending() { return blackBox.pending(); }

    public CanBus.State canState() { return can.state(); }
    public Dbc canDbc() { return can.dbc(); }
    public void setCanDbc(Dbc dbc) { can.dbc(dbc); }
    public boolean canMonitoring() { return canWanted; }

    /** Turn CAN monitoring on or off. */
    public void setCanMonitor(boolean on) {
        // Without the entitlement the request leaves canWanted unchanged and only reports the
        // reason through the CAN state.
        if (on && !host.feature(Entitlement.Feature.CAN_SIGNALS)) {
            can.active(false, "Signály vozu jsou v edici Profi 2.");
            return;
        }
        // Turning on resets the collected CAN state first, so frames and statistics from an
        // earlier run do not mix into the new one.
        canWanted = on;
        if (on) {
            can.reset();
            can.active(true, "Poslouchám sběrnici…");
        }
        else can.active(false, "Vypnuto");
    }

    /** Stops CAN monitoring and shows the reason. */
    private void canStop(String reason) {
        canWanted = false;
        can.active(false, reason);
    }

    /** One slot of CAN sniffing: listen to the bus for a short window, then
     * restore CAN formatting (ATCAF1). */
    private void sniff(Session s) throws Exception {
        // Checked on every slot, not only in setCanMonitor(), so losing the feature in the middle
        // of a session stops monitoring at the next cycle.
        if (!host.feature(Entitlement.Feature.CAN_SIGNALS)) {
            canStop("Signály vozu jsou v edici Profi 2.");
            return;
        }

        // Uses Session.can(), which also accepts a protocol description containing CAN when the
        // ECU address alone does not show it.
        if (!s.can()) {
            // Bus monitoring only works on CAN.
            canStop("Vůz nekomunikuje přes CAN – signály vozu nejdou číst "
                    + "(jen u CAN, většinou vozy od roku 2008).");
            return;
        }

        // ATCAF0 switches CAN auto-formatting off so the adapter prints raw frames for
        // CanBus.parse(); the finally block switches it back on on every path, including the
        // exceptions, so later OBD requests run with the formatting they had before.
        query(s.channel, "ATCAF0", 2000);

        try {
            // The generation read before listening is passed with every frame and with the window
            // result, and the status text is only replaced if the generation is unchanged after
            // the window.
            int gen = can.generation();
            PromptChannel.MonitorResult result = s.channel.monitor(
                    CAN_WINDOW_MS, 600,
                    line -> {
                        CanBus.Frame f = CanBus.parse(line);
                        if (f != null) can.add(f, host.now(), gen);
                    });
            // bufferFull from the monitor result is handed to the CAN state together with the
            // generation, so the window statistics know whether frames were lost.
            can.window(result.bufferFull, gen);
            if (result.unsupported)
                canStop("Adaptér neumí sledovat sběrnici (příkaz ATMA) – " +
                        "je potřeba originální ELM327 nebo OBDLink.");
            else if (gen == can.generation())
                can.status(can.describe(false));
        } catch (TimeoutException e) {
            // The adapter choked on the traffic: resync, re-initialize if it
            // restarted, and stop sniffing.
            telemetry.log("CAN monitor: " + e.getMessage());
            // resync() returning 0 means the adapter gave no answer, which ends the session with
            // an IOException; 2 means it restarted, so its settings are restored before monitoring
            // is switched off.
            int resync = s.channel.resync(300, 3000);
            if (resync == 0)
                throw new IOException("Adaptér po sledování sběrnice neodpovídá");
            if (resync == 2) reinitialize(s);
            canStop("Adaptér se při sledování sběrnice zahltil – "
                    + "sledování vypnuto.");
        } finally {
            // Restore CAN auto-formatting.
            try { query(s.channel, "ATCAF1", 2000); }
            catch (TimeoutException e) { s.channel.resync(300, 3000); }
        }
    }

    /** Saves the black box manually. */
    public boolean saveBlackBox() {
        // A manual save needs a running live or demo session and at least one buffered sample. The
        // event passes recordEvent=false, so the black box is triggered with an after-event span
        // of 0. The minutes text uses whole minutes with a floor of one: 90 000 ms of coverage
        // shows 1 min, and so do 30 000 ms.
        Telemetry.State state = snapshot().state;
        if (state != Telemetry.State.LIVE && state != Telemetry.State.DEMO) return false;
        if (blackBox.size() == 0) return false;
        event(Events.Type.MANUAL, "Černá skříňka uložena ručně",
                "Posledních " + Math.max(1, blackBox.coveredMs()/60_000) + " min jízdy", true, false);
        return true;
    }

    /** Closes the current trip and reports it to the host. */
    private void finishTrip() {
        // The eco result and the DEMO flag are read before eco.reset() and the other resets,
        // because after them the drive would appear empty.
        EcoStyle.Result eco = phoneMode ? this.eco.phoneResult() : this.eco.result();
        // tripStats.finish() may give null; only a non-null trip that reports worthSaving() can
        // reach history.
        TripLog.Trip t = tripStats.finish(host.vehicleId(), trip, eco.score);
        boolean wasDemo = snapshot().state == Telemetry.State.DEMO;
        tripStats.reset();
        style.reset();
        EcoStyle.Result drive = eco;
        this.eco.reset();
        ecoHint = null;
        // An empty drive is not reported.
        if (drive.minutes > 0 || drive.km > 0)
            try { host.driveEnded(drive, wasDemo); } catch (RuntimeException ignored) {}
        if (t != null && t.worthSaving() && !wasDemo
                && host.feature(Entitlement.Feature.HISTORY))
            host.tripFinished(t);
    }

    /** Records an event: log, markers, optional black box trigger and host notification. */
    private void event(Events.Type type, String title, String detail,
                       boolean blackBox, boolean recordEvent) {
        // Two clocks are used: wall time labels the event and positions the black box trigger,
        // host.now() places the chart marker.
        long wall = System.currentTimeMillis();
        Events.Event ev = new Events.Event(wall, host.now(), type, title, detail);
        telemetry.event(ev);
        tripStats.event();
        // Non-info events also mark the chart and the recording.
        if (type != Events.Type.INFO) {
            // INFO events only enter the event list; any other type also adds a chart marker and a
            // marker row in the CSV recording.
            telemetry.marker(host.now());
            recorder.mark();
        }
        // With recordEvent the black box keeps recording for host.blackBoxAfterMs() after the
        // event; without it the after-event span passed is 0. No trigger happens without the
        // BLACK_BOX feature, but the event is still logged.
        if (blackBox && host.feature(Entitlement.Feature.BLACK_BOX))
            this.blackBox.trigger(ev, wall, recordEvent ? host.blackBoxAfterMs() : 0);

        // A failing host listener is ignored so that alarm evaluation and sample recording
        // continue.
        try { host.onEvent(ev); } catch (RuntimeException ignored) {}
    }

    /** Metrics shown on the dashboard; they are polled with priority. */
    public void setWatched(Collection<Metric> metrics) {
        // Comparing with the current set means a UI that resends the same selection on every frame
        // does not force rebuildUnits() on every cycle.
        EnumSet<Metric> fresh = EnumSet.noneOf(Metric.class);
        fresh.addAll(metrics);
        if (!fresh.equals(watched)) {
            watched = fresh;
            watchedVersion.incrementAndGet();
        }
    }

    /** The car profile has changed. If the fuel type changed and little has
     * been driven yet, the driving score starts over. */
    public void profileChanged() {
        // Bumping watchedVersion makes the loop rebuild its request units even when the watched
        // set is unchanged, because rebuildUnits() adds the fuel model inputs of the current
        // profile to the fast set.
        watchedVersion.incrementAndGet();
        FuelModel.Fuel fuel = host.fuelProfile().fuel;
        // Example: switching from petrol to diesel after 3 minutes of driving starts a fresh
        // EcoStyle with the new fuel; after 5 minutes or more, the old score and its fuel type
        // stay. DEMO never swaps.
        if (snapshot().state != Telemetry.State.DEMO
                && eco.fuel() != fuel && eco.result().minutes < 5)
            eco = new EcoStyle(fuel);
    }

    public void requestDiagnostics() {
        Telemetry.State state = snapshot().state;
        // DEMO fills the report at once from DemoData; LIVE only flags the loop; phone mode and
        // other states leave diagnosticsBusy false and do nothing.
        if (state == Telemetry.State.DEMO) {
            telemetry.diagnostics(DemoData.report(host.vehicleName()));
            return;
        }
        // Phone mode has no OBD.
        if (state == Telemetry.State.LIVE && !phoneMode) {
            diagnosticsBusy = true;
            readDiagnostics.set(true);
        }
    }

    public void requestMode06() {
        Telemetry.State state = snapshot().state;
        if (state == Telemetry.State.DEMO) {
            // In DEMO the Mode 06 results are added to a copy of the current report, so the DTCs
            // already shown stay; a fresh demo report is used when none exists.
            DiagnosticReport base = snapshot().diagnostics;
            DiagnosticReport report = base == null ? DemoData.report(host.vehicleName()) : base.copy();
            DemoData.mode06(report);
            telemetry.diagnostics(report);
            return;
        }
        if (state == Telemetry.State.LIVE && !phoneMode) {
            diagnosticsBusy = true;
            readMode06.set(true);
        }
    }

    /**
     * Returns 0 when no live or demo session runs; otherwise the index from the telemetry marker,
     * with a matching marker row in the recording.
     */
    public int addMarker() {
        Telemetry.State state = snapshot().state;
        if (state != Telemetry.State.LIVE && state != Telemetry.State.DEMO) return 0;
        int index = telemetry.marker(host.now());
        recorder.mark();
        return index;
    }

    /** Delete the finished recording, but not the one that is currently being written. */
    public boolean deleteRecording(File file) {
        // Refuses the file currently being written and any file that is not directly inside the
        // recordings directory; both checks compare absolute paths.
        File open = recorder.file();
        if (open != null && open.getAbsolutePath().equals(file.getAbsolutePath())) return false;
        File dir = host.recordingsDirectory();
        if (file.getParentFile() == null ||
                !file.getParentFile().getAbsolutePath().equals(dir.getAbsolutePath()))
            return false;
        return file.delete();
    }

    /**
     * Synchronized with the session starters, so a recording cannot start while a session is being
     * torn down. The second call stops and reports the file instead of starting a new one.
     */
    public synchronized void toggleRecording() throws IOException {
        if (recorder.active()) { finishRecording(); return; }
        Telemetry.State state = snapshot().state;
        if (state != Telemetry.State.LIVE && state != Telemetry.State.DEMO)
            throw new IOException("Nejdřív připoj auto nebo spusť demo");
        // DEMO recordings are marked as such.
        recorder.start(host.recordingsDirectory(), state == Telemetry.State.DEMO, host.now());
        // Start time for the recording cap checked in recordSample() when the RECORDING feature is
        // missing.
        recordingStartedAt = host.now();
    }

    /**
     * finishTrip() runs before stopWorker(), while the snapshot still shows whether the old
     * session was DEMO; afterwards all per-session state is cleared so nothing from the previous
     * vehicle carries over.
     */
    public synchronized void connect(Connector connector, String deviceKey) {
        finishTrip();
        stopWorker();
        blackBox.clear();
        style = new DrivingStyle(host.fuelProfile().fuel);
        eco = new EcoStyle(host.fuelProfile().fuel);
        telemetry.reset();
        trip.reset();
        lph = Double.NaN;
        fuelSource = "NEDOSTUPNE";
        readDiagnostics.set(false);
        readMode06.set(false);
        readScan.set(false);
        diagnosticsBusy = false;
        telemetry.status(Telemetry.State.CONNECTING, "Připojuji adaptér…");
        // Read after stopWorker() has incremented the generation, so the new worker's token
        // differs from every earlier worker's.
        int session = generation.get();
        this.connector = connector;
        // Daemon, so an open session does not keep the JVM alive; the thread ends when
        // runSession() returns.
        worker = new Thread(() -> runSession(session, connector, deviceKey), "kp-obd-session");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Replaced on every startPhone(), so speed estimates never use fixes from an earlier phone
     * session.
     */
    private volatile PhoneMotion phoneMotion = new PhoneMotion();

    /** Whether the session runs on the phone sensors without OBD. */
    public boolean phoneMode() { return phoneMode; }

    /** Current acceleration from the phone, or NaN. */
    public double phoneAcceleration() { return phoneMotion.acceleration(host.now()); }

    /**
     * The phone as a GPS trip logger without OBD. Telemetry, trip counters
     * and the CSV recording work as with a car.
     */
    public synchronized void startPhone() {
        // Runs the same teardown as connect(), then sets phoneMode after stopWorker(), which
        // clears it. Only SPEED is declared supported, and the state is LIVE, so
        // requestDiagnostics(), requestMode06() and requestScan() skip OBD work because of
        // phoneMode.
        finishTrip();
        stopWorker();
        phoneMode = true;
        phoneMotion = new PhoneMotion();
        blackBox.clear();
        style = new DrivingStyle(FuelModel.Fuel.UNKNOWN);
        eco = new EcoStyle(FuelModel.Fuel.UNKNOWN);
        telemetry.reset();
        trip.reset();
        telemetry.supported(Collections.singletonList(Metric.SPEED));
        telemetry.identity("Telefon · GPS a pohybové senzory", "PHONE", "");
        telemetry.status(Telemetry.State.LIVE,
                "Telefon bez OBD · čekám na přesnou GPS polohu");

        final int session = generation.get();
        worker = new Thread(() -> {
            try {
                // One cycle every 500 ms plus processing time; the loop ends when another session
                // bumps the generation or the thread is interrupted.
                while (active(session)) {
                    long now = host.now();
                    Gps fix = host.location();
                    // Only fresh fixes are fed to the motion model.
                    if (fix != null && fix.fresh(System.currentTimeMillis()))
                        phoneMotion.add(fix, now);
                    double speed = phoneMotion.speed(now);
                    // ensure() inside the lock guarantees that a stopped phone session cannot
                    // write SPEED or a status after the next session has reset telemetry.
                    synchronized (telemetry) {
                        ensure(session);
                        telemetry.put(Metric.SPEED, speed, now);
                        telemetry.status(Telemetry.State.LIVE,
                                Double.isFinite(speed)
                                        ? "Telefon bez OBD · GPS a pohybové senzory"
                                        : "Telefon bez OBD · chybí přesná GPS poloha");
                    }
                    recordSample(session);
                    Thread.sleep(500);
                }
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }, "carslog-phone");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Uses a petrol profile for style and eco scoring and declares every Metric supported, so the
     * dashboard shows all demo values.
     */
    public synchronized void startDemo() {
        finishTrip();
        stopWorker();
        blackBox.clear();
        style = new DrivingStyle(FuelModel.Fuel.PETROL);
        eco = new EcoStyle(FuelModel.Fuel.PETROL);
        telemetry.reset();
        trip.reset();
        readDiagnostics.set(false);
        readMode06.set(false);
        diagnosticsBusy = false;
        telemetry.supported(Arrays.asList(Metric.values()));
        telemetry.identity("Simulovaná data", "DEMO · bez připojení k autu", "");
        telemetry.status(Telemetry.State.DEMO, "DEMO · všechny hodnoty jsou simulované");

        final int session = generation.get();
        worker = new Thread(() -> {
            // Start time of the demo; DemoData.values() and CanBus.demoFrames() are driven by
            // seconds since this point, e.g. 1500 ms elapsed gives 1.5.
            long started = host.now();
            try {
                while (active(session)) {
                    long now = host.now();
                    double elapsed = (now - started) / 1000.0;
                    Map<Metric, Double> values = DemoData.values(elapsed);
                    synchronized (telemetry) {
                        ensure(session);
                        for (Map.Entry<Metric, Double> entry : values.entrySet())
                            telemetry.put(entry.getKey(), entry.getValue(), now);
                    }
                    // Simulated CAN frames decoded with the demo DBC.
                    if (canWanted) {
                        // Demo frames are decoded with the shared demo DBC, and each loop cycle is
                        // closed as one CAN window without a buffer overflow.
                        for (CanBus.Frame frame : CanBus.demoFrames(elapsed))
                            can.add(frame, now, DEMO_DBC);
                        can.window(false);
                        can.status(can.describe(true));
                    }
                    recordSample(session);
                    Thread.sleep(500);
                }
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }, "kp-obd-demo");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Ends the trip and the session and shows the disconnected state; unlike error(), it stops the
     * worker.
     */
    public synchronized void disconnect() {
        finishTrip();
        stopWorker();
        telemetry.status(Telemetry.State.DISCONNECTED, "Odpojeno · vyber adaptér nebo spusť demo");
    }

    /**
     * Only changes the status and log; it does not stop a running worker, which can overwrite this
     * status on its next write.
     */
    public void error(String message) {
        telemetry.status(Telemetry.State.ERROR, message);
        telemetry.log("CHYBA: " + message);
    }

    /**
     * Order matters: the generation is bumped before the connector is closed and the thread
     * interrupted, so when the blocked I/O fails, runSession()'s ownership check sees a foreign
     * generation and does not report a failure or call sessionFailed().
     */
    private synchronized void stopWorker() {
        phoneMode = false;
        generation.incrementAndGet();
        Thread thread = worker;
        worker = null;
        Connector current = connector;
        connector = null;
        if (current != null) current.close();
        if (thread != null) thread.interrupt();
        // Any open recording ends with its session, and the host is told that the file is
        // finished.
        closeRecording();
        lph = Double.NaN;
        linkQuality = "";
        fuelSource = "NEDOSTUPNE";
        diagnosticsBusy = false;
    }

    /**
     * The file is taken before stop(), so the host is notified about the file that was just
     * closed; nothing is reported when nothing was recorded.
     */
    private void finishRecording() throws IOException {
        File file = recorder.file();
        recorder.stop();
        if (file != null) notifyRecordingFinished(file);
    }

    /** Host failures must not break the session: the file is complete. */
    private void notifyRecordingFinished(File file) {
        try { host.recordingFinished(file); }
        catch (RuntimeException e) { telemetry.log("Sdílení záznamu: " + e.getMessage()); }
    }

    private void closeRecording() {
        try { finishRecording(); } catch (IOException e) {
            telemetry.log("Uzavření záznamu: " + e.getMessage());
        }
    }

    /**
     * Also true only on the thread that has not been interrupted, so an interrupt alone retires a
     * worker even before the generation changes.
     */
    private boolean active(int session) {
        return generation.get() == session && !Thread.currentThread().isInterrupted();
    }

    /**
     * Turns a stale session into InterruptedException, so it unwinds through runSession()'s
     * interrupt path without reporting an error or reconnecting.
     */
    private void ensure(int session) throws InterruptedException {
        if (!active(session)) throw new InterruptedException();
    }

    /**
     * Per-transport state of one live connection. A new Session is created on every session()
     * attempt, so after a reconnect the protocol, header, units, monitor baseline and quality
     * counters are discovered again; only Link survives reconnects.
     */
    private static final class Session {
        final int token;
        final PromptChannel channel;
        /**
         * header is null while functional addressing is in use; otherwise it is the ATSH command
         * for the physical address chosen by configurePhysicalAddressing().
         */
        String ecu = "", protocol = "", protocolNumber, adapterName = "",
                header, lastError;
        /**
         * cp18 marks a 29-bit physical header, responseCount means requests carry the
         * response-count suffix, multiPid means several PIDs go in one request.
         */
        boolean cp18, responseCount, multiPid;
        /**
         * Smoothed duration of short Mode 01 requests in ms, NaN until the first one; it feeds
         * PollPlan and the quality line.
         */
        double queryMs = Double.NaN;
        int consecutiveTimeouts, recentResets, silentCycles, supportedCount;
        // Far in the past, but not MIN_VALUE: that would overflow in the difference.
        long lastResetAt = Long.MIN_VALUE / 2;

        final Set<Integer> supportedPids = new TreeSet<>();

        /** Supported metrics grouped by PID. */
        final Map<Integer, List<Metric>> byPid = new TreeMap<>();
        /** Request units: fast ones every cycle, slow ones take turns. */
        List<int[]> fastUnits = new ArrayList<>(), slowUnits = new ArrayList<>();
        /**
         * -1 never matches watchedVersion, so units are built on the first cycle even if
         * unitsDirty were false.
         */
        int unitsVersion = -1;
        /** Set right after connecting so the units are built on the first cycle. */
        boolean unitsDirty = true;

        /** Live-monitoring state: vehicle identity, DTCs and MIL status seen so
         * far - a difference in them is an event while driving. */
        DiagnosticReport info;
        /**
         * -1 makes monitor() run on the first cycle; milBefore and codesBefore stay null until the
         * first verified read sets the baseline.
         */
        long lastMonitor = -1;
        Boolean milBefore;
        Set<String> codesBefore;

        /** Some support maps (0x20–0xC0) could not be read; they are retried once later. */
        boolean mapsMissing, rediscovered;
        /**
         * Time the session went live; used for the rediscover delay and for resetting
         * Link.attempts after a long stable run.
         */
        long liveSince;
        /** Answer-rate counters of the current quality window. */
        int qAsked, qAnswered, goodWindows;
        /** 1 = one ATWS already done in this session, 2 = safe mode on. */
        int recoveryStage;
        /**
         * qWindowStart 0 means no quality window has started yet. quietUntil blocks recovery steps
         * until that time, and lastRecoveryAt starts far in the past so the first step is not
         * delayed.
         */
        long qWindowStart, lastRecoveryAt = Long.MIN_VALUE / 2, quietUntil;
        /** Last measured answer ratio. */
        double quality = Double.NaN;
        /** Error types in the current quality window. */
        final Map<String, Integer> errors = new TreeMap<>();
        /** Dictionary state: the loaded version, entries still to probe and
         * entries polled regularly. */
        int dictVersion = -1, extIndex;
        /**
         * Entries still to try once, in plan order; numeric ones that answer move into extPoll for
         * regular polling.
         */
        final java.util.ArrayDeque<PidDictionary.Entry> probe = new java.util.ArrayDeque<>();
        final List<PidDictionary.Entry> extPoll = new ArrayList<>();

        Session(int token, PromptChannel channel) {
            this.token = token;
            this.channel = channel;
        }

        /** @see ObdParser#isCanEcu */
        boolean can() {
            // True if the responding address is a CAN address or the ATDP description contains
            // CAN, matched in upper case.
            return ObdParser.isCanEcu(ecu)
                || protocol.toUpperCase(Locale.US).contains("CAN");
        }
    }

    /** Length of one link quality window. */
    static long QUALITY_WINDOW_MS = 15_000;
    /** How long the connection must have been alive for the retry counter to reset. */
    static long STABLE_MS = 120_000;
    /** A broken connection is retried a few times. */
    static final int MAX_RECONNECTS = 3;
    /**
     * Delay before reconnect attempt n (counting from 0): 2 s, 5 s, then 10 s; any index past the
     * end uses the last value.
     */
    static final long[] RECONNECT_DELAY_MS = {2_000, 5_000, 10_000};
    /** Window in which adapter restarts are counted. */
    private static final long RESET_WINDOW_MS = 120_000;
    /** Default interval of the MIL and DTC check. */
    private static final long MONITOR_INTERVAL_MS = 60_000;

    /** The link stayed bad after all recovery steps; the session is reconnected. */
    static final class LinkDegraded extends IOException {
        /**
         * An IOException, so it takes runSession()'s reconnect path rather than the
         * RuntimeException path that ends the session at once.
         */
        LinkDegraded(String message) { super(message); }
    }

    /** Carries the connection state across reconnects within one connect. */
    private static final class Link {
        /**
         * wasLive becomes true only after a session reached LIVE, so a connection that never came
         * up is not retried.
         */
        boolean wasLive;
        boolean safeMode;
        int attempts;
        /**
         * Times of past reconnects; only those within the last 30 minutes count towards the limit
         * of MAX_RECONNECTS * 2.
         */
        final java.util.ArrayDeque<Long> history = new java.util.ArrayDeque<>();

        /**
         * Example: with reconnects at 0, 10, 20, 25, 28 and 29 minutes, at minute 35 the one at 0
         * is dropped, five remain and another is allowed if attempts is below 3; six within 30
         * minutes refuse it.
         */
        boolean canReconnect(long now) {
            // Reconnects older than 30 minutes no longer count.
            while (!history.isEmpty() && now - history.peekFirst() > 30 * 60_000) history.removeFirst();
            return wasLive && attempts < MAX_RECONNECTS && history.size() < MAX_RECONNECTS * 2;
        }
    }

    /**
     * Outer loop of one connect(): session() is retried after link failures, while interrupts,
     * runtime exceptions and failures that cannot be retried end the loop. The connector is always
     * closed when the loop ends.
     */
    private void runSession(int session, Connector connector, String deviceKey) {
        Link link = new Link();
        try {
            for (;;) {
                try {
                    // session() returns normally only after active() turned false, i.e. another
                    // session took over or the worker was interrupted.
                    session(session, connector, deviceKey, link);
                    return;
                } catch (InterruptedException e) {
                    // The user disconnected. Not a reconnect case.
                    throw e;
                } catch (Exception e) {
                    // Runtime exceptions are bugs, not link failures: they are not retried.
                    if (e instanceof RuntimeException) throw (RuntimeException) e;
                    // A failure after the session was superseded is not retried, and neither is a
                    // failure before the link was ever live or past the reconnect limits.
                    if (!active(session) || !link.canReconnect(host.now()))
                        throw e;
                    // Only a connector that can drop the broken transport can reconnect.
                    if (!connector.dropTransport())
                        throw e;
                    // Example: the first reconnect waits RECONNECT_DELAY_MS[0] = 2 s, the second 5
                    // s, the third 10 s; the attempt is counted and timestamped before the wait.
                    long wait = RECONNECT_DELAY_MS[
                        Math.min(link.attempts, RECONNECT_DELAY_MS.length - 1)];
                    link.attempts++;
                    link.history.addLast(host.now());
                    String cause = e.getMessage() == null
                            ? e.getClass().getSimpleName() : e.getMessage();
                    telemetry.log("Spojení přerušeno: " + cause
                            + " – obnovuji (pokus " + link.attempts + "/" + MAX_RECONNECTS + ")");
                    // The CONNECTING status is written under the lock after ensure(), so a
                    // disconnect during the delay is not overwritten by this text.
                    synchronized (telemetry) {
                        ensure(session);
                        telemetry.status(Telemetry.State.CONNECTING,
                                "Spojení přerušeno – znovu připojuji adaptér (pokus "
                                + link.attempts + "/" + MAX_RECONNECTS
                                + ") · údaje jízdy zůstávají");
                    }
                    // An interrupt during the wait leaves through the InterruptedException handler
                    // without an error report.
                    Thread.sleep(wait);
                    ensure(session);
                }
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            boolean own;
            // The check holds the engine monitor, which stopWorker() also holds, so a failure
            // caused by a concurrent disconnect is recognised as foreign and not reported.
            synchronized (this) { own = generation.get() == session; }
            if (own) {
                String message = e.getMessage();
                if (message == null || message.trim().isEmpty())
                    message = e.getClass().getSimpleName();
                telemetry.status(Telemetry.State.ERROR, "Spojení se nezdařilo: " + message);
                telemetry.log("CHYBA: " + message);
                // Close the recording and the trip so a failed connection does not lose them.
                closeRecording();
                // A failed connection still closes the recording and reports the trip, so neither
                // is lost with the session.
                finishTrip();
                host.sessionFailed(e);
            }
        } finally {
            // Busy flags are cleared on every exit so the UI cannot stay waiting for a diagnostics
            // or scan result that will never come.
            diagnosticsBusy = false;
            scanBusy = false;
            connector.close();
        }
    }

    /**
     * Opens a transport and builds the live state in a fixed order: adapter init, 0100 protocol
     * search, protocol details, physical addressing, support maps, metrics, PID batching test and
     * VIN, then the 500 ms polling loop. Each step needs the state set by the steps before it.
     */
    private void session(int session, Connector connector, String deviceKey, Link link) throws Exception {
        Transport transport = connector.open();
        ensure(session);
        telemetry.log("Spojení: " + transport.description());
        Session state = new Session(session, new PromptChannel(transport.input(), transport.output()));
        // After a reconnect, recovery from poor quality waits two windows, e.g. 30 s with the
        // default 15 s window.
        if (link.wasLive)
            // After a reconnect, quality recovery waits two windows.
            state.quietUntil = host.now() + 2 * QUALITY_WINDOW_MS;

        synchronized (telemetry) {
            ensure(session);
            telemetry.status(Telemetry.State.INITIALIZING, "Hledám protokol a podporované údaje…");
        }
        // May be null; initAdapter() then selects automatic protocol search.
        state.protocolNumber = host.savedProtocol(deviceKey);
        initAdapter(state, true);
        ObdParser.Packet ok = establish(state);
        ensure(session);
        state.ecu = ok.ecu;
        // The 0100 payload holds the mode and PID bytes followed by the four bitmap bytes of PIDs
        // 01 to 20, hence bytes 2 to 5.
        state.supportedPids.addAll(ObdParser.supported(Arrays.copyOfRange(ok.payload, 2, 6), 0x00));
        // Line breaks in the ATDP reply are flattened so the protocol fits on one status line.
        state.protocol = query(state.channel, "ATDP", 2000).replace('\r', ' ').replace('\n', ' ').trim();
        String detected = Elm.protocolNumber(query(state.channel, "ATDPN", 2000));
        if (detected != null) {
            state.protocolNumber = detected;
            host.saveProtocol(deviceKey, detected);
        }
        // Only CAN ECUs are moved to physical addressing; other protocols keep the header set by
        // the adapter.
        if (ObdParser.isCanEcu(state.ecu)) configurePhysicalAddressing(state);

        // Must run before availableMetrics(), which only offers metrics whose PID ended up in
        // supportedPids.
        loadSupportMaps(state);

        List<Metric> supported = availableMetrics(state);
        // A link that answers 0100 but supports none of the metrics ends the attempt with an
        // IOException.
        if (supported.isEmpty())
            throw new IOException("ECU nehlásí podporu sledovaných provozních údajů");
        // With safeMode from an earlier attempt the multi-PID test is skipped as well, so multiPid
        // stays false and every unit carries one PID.
        if (link.safeMode) {
            // Safe mode from an earlier connection: one value per request.
            state.responseCount = false;
            telemetry.log("Bezpečný režim: jeden údaj v dotazu");
        } else if (ObdParser.isCanEcu(state.ecu))
            testMultiPid(state);
        // IOException means the link failed and must reach the reconnect logic; any other failure
        // while reading the VIN is only logged.
        try {
            DiagnosticReport info = new DiagnosticReport();
            vehicleInfo(state, info, state.can());
            if (info.vin != null) {
                telemetry.log("VIN " + info.vin);
                host.vinDetected(info.vin);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // A VIN that cannot be read does not stop the session.
            telemetry.log("VIN nelze přečíst: " + e.getMessage());
        }

        state.supportedCount = supported.size();
        state.liveSince = host.now();

        if (link.wasLive)
            telemetry.log("Spojení obnoveno – měření pokračuje");
        // Set only here, so a failure at any earlier step of the first attempt is not retried.
        link.wasLive = true;

        synchronized (telemetry) {
            ensure(session);
            telemetry.identity(state.adapterName, state.protocol, state.ecu);
            telemetry.supported(supported);
            telemetry.status(Telemetry.State.LIVE, liveMessage(state));
        }
        telemetry.log("ECU " + state.ecu
                + (state.header != null ? " · " + state.header : "")
                + (state.responseCount ? " · rychlý režim" : "")
                + (state.multiPid ? " · více PID v dotazu" : ""));

        // Kept across cycles, so slow units are polled round-robin; e.g. with 5 slow units and 2
        // per cycle, cycles poll units 0 and 1, then 2 and 3, then 4 and 0.
        int slowIndex = 0;
        while (active(session)) {
            long cycleStarted = host.now();
            // Rebuild the request units when the watched metrics or the supported PIDs changed.
            if (state.unitsDirty || state.unitsVersion != watchedVersion.get())
                rebuildUnits(state);
            // PollPlan chooses how many slow units fit in a cycle and how long their values stay
            // valid, from the unit counts and the smoothed query time.
            PollPlan schedule = PollPlan.compute(state.fastUnits.size(),
                    state.slowUnits.size(), state.queryMs);
            int received = 0;
            for (int[] unit : new ArrayList<>(state.fastUnits)) {
                ensure(session);
                received += pollUnit(state, unit, Telemetry.Value.DEFAULT_MAX_AGE_MS);
            }
            List<int[]> slow = new ArrayList<>(state.slowUnits);
            for (int i = 0; i < schedule.slowPerCycle && !slow.isEmpty(); i++) {
                ensure(session);
                int[] unit = slow.get(slowIndex++ % slow.size());
                received += pollUnit(state, unit, schedule.slowMaxAgeMs);
            }

            // diagnosticsBusy stays true if Mode 06 was also requested, so the UI keeps waiting
            // until that read ends too.
            if (readDiagnostics.getAndSet(false)) {
                try { runDiagnostics(state); }
                finally { diagnosticsBusy = readMode06.get(); }
            }
            if (readMode06.getAndSet(false)) {
                try { runMode06(state); }
                finally { diagnosticsBusy = false; }
            }
            if (readScan.getAndSet(false)) {
                try { runScan(state); } finally { scanBusy = false; }
            }
            // A new dictionary rebuilds the probe plan.
            if (state.dictVersion != dictionaryVersion.get()) setupDictionary(state);
            // Exactly one dictionary request at most per cycle, after the fixed polling, so
            // dictionary work cannot starve the dashboard metrics.
            dictionaryStep(state);
            // Runs on the first cycle (lastMonitor < 0) and then every monitorIntervalMs(), only
            // while monitoring and the ALARMS feature are both enabled.
            if (host.monitoring() && host.feature(Entitlement.Feature.ALARMS)
                    && (state.lastMonitor < 0
                        || host.now() - state.lastMonitor >= host.monitorIntervalMs()))
                monitor(state);
            // ensure() first, so a superseded session does not switch CAN formatting on a shared
            // adapter.
            if (canWanted) { ensure(session); sniff(state); }
            // A single retry of the support maps, at the earliest 15 s after going live and only
            // if a map was missing.
            if (state.mapsMissing && !state.rediscovered && host.now() - state.liveSince >= 15_000)
                rediscover(state);

            // The adapter may have restarted between the requests.
            if (Elm.isResetBanner(state.channel.takeNoise()))
                reinitialize(state);
            trackSilence(state, received);
            checkQuality(state, link);
            // A long stable connection resets the reconnect counter.
            if (link.attempts > 0 && host.now() - state.liveSince >= STABLE_MS)
                link.attempts = 0;

            ensure(session);
            recordSample(session);
            // Example: a cycle that took 320 ms sleeps 180 ms; one that took 700 ms starts the
            // next cycle at once.
            long remaining = PollPlan.MIN_CYCLE_MS - (host.now() - cycleStarted);
            if (remaining > 0) Thread.sleep(remaining);
        }
    }

    /** Reads the support maps of PIDs 0x20–0xC0 as far as the ECU announces them. */
    private void loadSupportMaps(Session state) throws Exception {
        // The maps form a chain: each block is read only if the previous map announced its PID,
        // e.g. 0120 only if 0100 listed 0x20, 0140 only if 0120 listed 0x40.
        state.mapsMissing = false;
        for (int block = 0x20; block <= 0xC0; block += 0x20) {
            if (!state.supportedPids.contains(block)) return;
            byte[] map = null;
            // Up to three attempts per block with 250 ms between them; request() returns null on
            // timeouts and echoes, which counts as no map.
            for (int attempt = 0; attempt < 3 && map == null; attempt++) {
                if (attempt > 0) Thread.sleep(250);
                String response = request(state,
                        String.format(Locale.US, "01%02X", block), 3000);
                map = response == null
                        ? null
                        : ObdParser.pidData(response, block, state.ecu);
            }
            if (map == null) {
                // A missing map means missing PIDs - at least the log must show it.
                state.mapsMissing = true;
                telemetry.log("Mapa podporovaných PID " + String.format(Locale.US, "%02X", block)
                        + " nepřišla");
                return;
            }
            state.supportedPids.addAll(ObdParser.supported(map, block));
        }
    }

    /**
     * Also rebuilds byPid, so several metrics decoded from the same PID share one request.
     */
    private List<Metric> availableMetrics(Session state) {
        List<Metric> supported = new ArrayList<>();
        state.byPid.clear();
        for (Metric metric : Metric.values()) {
            if (!state.supportedPids.contains(metric.pid)) continue;
            supported.add(metric);
            state.byPid.computeIfAbsent(metric.pid, key -> new ArrayList<>()).add(metric);
        }
        return supported;
    }

    /** Retries reading the support maps once; metrics found later are added to the session. */
    private void rediscover(Session state) throws Exception {
        // Set first, so a failure inside does not cause another retry later.
        state.rediscovered = true;
        int before = state.supportedCount;
        loadSupportMaps(state);
        List<Metric> grown = availableMetrics(state);
        // Only a larger metric count is treated as new support; otherwise supportedCount, the
        // units and the screen stay as they were.
        if (grown.size() <= before) return;
        state.supportedCount = grown.size();
        state.unitsDirty = true;
        // Tell the screen about the new metrics.
        synchronized (telemetry) {
            ensure(state.token);
            telemetry.supported(grown);
            telemetry.status(Telemetry.State.LIVE, liveMessage(state));
        }
        telemetry.log("Dodatečně nalezeno " + (grown.size() - before) + " dalších údajů");
    }

    /** Builds the probe plan for the current dictionary. */
    private void setupDictionary(Session state) {
        // Clears the extended values too, so values read with an older dictionary do not survive
        // under the new one.
        state.dictVersion = dictionaryVersion.get();
        state.probe.clear();
        state.extPoll.clear();
        state.extIndex = 0;
        extended.clear();
        Set<Integer> universal = new HashSet<>();
        for (Metric metric : Metric.values()) universal.add(metric.pid);
        for (PidDictionary.Entry entry : dictionary.entries()) {
            // Mode 01 entries are probed only without a header, for PIDs the ECU declares, that no
            // Metric already reads, and that are not support-map PIDs (multiples of 0x20); entries
            // of other modes are always probed.
            if (entry.mode == 0x01) {
                int pid = entry.pidByte();
                // Mode 01 entries with their own header are not probed
                if (!entry.header.isEmpty()) continue;
                // This PID the core dashboard knows
                if (universal.contains(pid)) continue;
                // The ECU does not declare the PID
                if (!state.supportedPids.contains(pid)) continue;
                // Support maps are not values
                if (pid % 0x20 == 0) continue;
            }
            state.probe.add(entry);
        }
        // Values bound to the dashboard first - so that what is shown is live
        java.util.List<PidDictionary.Entry> order = new java.util.ArrayList<>(state.probe);
        // List.sort is stable, so bound entries move to the front while keeping dictionary order,
        // and the rest keep theirs.
        order.sort((a, b) -> Boolean.compare(isBound(b), isBound(a)));
        state.probe.clear();
        state.probe.addAll(order);
    }

    /** Whether the entry is bound to a metric in the active dictionary. */
    private boolean isBound(PidDictionary.Entry entry) {
        // An entry counts as bound when the host maps one of the dictionary input metrics to its
        // key and DictionaryInputs accepts the pairing.
        for (Metric metric : DictionaryInputs.METRICS)
            if (entry.key().equals(host.dictionaryBinding(metric))
                    && DictionaryInputs.compatible(metric, entry)) return true;
        return false;
    }

    /**
     * Turn counter for dictionaryStep(); it lives on the engine, not the Session, so its phase
     * continues across sessions.
     */
    private int dictionaryTurn;

    /** One dictionary request per cycle: a bound value that is due, a probe, or the next extended value. */
    private void dictionaryStep(Session state) throws Exception {
        // Bound values get two turns out of three.
        boolean probing = !state.probe.isEmpty();
        PidDictionary.Entry chosen = null;
        // On turns 1 and 2 of every 3 a due bound value may take the slot; a bound value is due
        // after 1500 ms without a new reading. On turn 3 probing or round-robin polling gets it.
        if (++dictionaryTurn % 3 != 0) {
            for (PidDictionary.Entry e : state.extPoll) {
                ExtValue v = extended.get(e.key());
                // Only values bound to a metric get priority; the oldest one wins.
                if (!isBound(e)) continue;
                if (v == null || host.now() - v.time >= 1500)
                    if (chosen == null || v.time < extended.get(chosen.key()).time) chosen = e;
            }
        }
        // A bound value wins the slot; otherwise the next probe, otherwise the next regularly
        // polled entry, otherwise the step does nothing.
        if (chosen != null) probing = false;
        else if (probing) chosen = state.probe.poll();
        else if (!state.extPoll.isEmpty())
            chosen = state.extPoll.get((state.extIndex++) % state.extPoll.size());
        else return;
        Probe hit = readEntry(state, chosen);
        // A failed read leaves the old extended value in place; a probed entry that does not
        // answer is not retried in this plan.
        if (hit.status != VehicleScan.Status.OK) return;
        ExtValue value = new ExtValue(chosen,
            chosen.text(hit.data), chosen.value(hit.data),
            PidDictionary.hex(hit.data), host.now());
        extended.put(chosen.key(), value);
        // A value bound to a metric the ECU does not support feeds the telemetry as that metric.
        // ensure() under the telemetry lock keeps an old session's value out of a new session.
        if (Double.isFinite(value.value)) synchronized (telemetry) {
            ensure(state.token);
            for (Metric metric : DictionaryInputs.METRICS) {
                // Only metrics the ECU lacks are filled from the dictionary; a native PID keeps
                // its own value. Each value stays valid for 15 s and the metric is added to the
                // supported set.
                if (state.supportedPids.contains(metric.pid)) continue;
                if (!chosen.key().equals(host.dictionaryBinding(metric))) continue;
                if (!DictionaryInputs.compatible(metric, chosen)) continue;
                telemetry.put(metric, value.value, value.time, 15_000L);
                java.util.Set<Metric> supported = new java.util.HashSet<>(snapshot().supported);
                supported.add(metric);
                telemetry.supported(supported);
            }
        }
        // Numeric values found by probing are polled regularly.
        if (probing && !chosen.isText() && !chosen.isHex())
            state.extPoll.add(chosen);
    }

    private static final class Probe {
        final VehicleScan.Status status;
        final byte[] data;
        final String note;
        Probe(VehicleScan.Status status, byte[] data, String note) {
            this.status = status;
            this.data = data;
            this.note = note;
        }
    }

    /**
     * Switches to the entry's header for one request and restores the previous header afterwards;
     * non-CAN links skip header entries.
     */
    private Probe readEntry(Session s, PidDictionary.Entry entry) throws Exception {
        boolean routed = false;
        if (!entry.header.isEmpty()) {
            if (!s.can())
                return new Probe(VehicleScan.Status.SKIPPED, null, "hlavička jen pro CAN");
            String header = "ATSH" + entry.header;
            // No ATSH is sent if the current header already equals the entry's, and then no
            // restore is needed either.
            if (!header.equals(s.header)) {
                String echo = query(s.channel, header, 2000).toUpperCase(Locale.US);
                if (!echo.contains("OK"))
                    return new Probe(VehicleScan.Status.SKIPPED, null,
                            "adaptér odmítl hlavičku");
                routed = true;
            }
        }
        try {
            String response = request(s, entry.request(), 3000);
            if (response == null)
                return new Probe(VehicleScan.Status.NO_ANSWER, null, "bez odpovědi");
            // Positive responses carry the request mode plus 0x40, e.g. 0x22 answers as 0x62 and
            // 0x01 as 0x41.
            int answer = entry.mode + 0x40;
            // The identifier is read as hex byte pairs, e.g. pid "F190" gives two bytes 0xF1 and
            // 0x90, and packets must repeat them right after the mode byte.
            int idLen = entry.pid.length() / 2;
            byte[] expectPid = new byte[idLen];
            for (int i = 0; i < idLen; i++)
                expectPid[i] = (byte) Integer.parseInt(
                        entry.pid.substring(2 * i, 2 * i + 2), 16);
            // A request to 7E0–7E7 is answered from the address + 8. The first
            // matching packet is kept unless the expected ECU answers as well.
            String reply = entry.header.matches("7E[0-7]")
                    ? "7E" + Integer.toHexString(Integer.parseInt(entry.header.substring(2), 16) + 8).toUpperCase(Locale.US)
                    : null;
            // reply is derived from the header: 7E0 expects 7E8 and 7E5 expects 7ED; other headers
            // expect the session ECU.
            byte[] data = null;
            for (ObdParser.Packet packet : ObdParser.packets(response, answer)) {
                if (packet.payload.length < 1 + idLen) continue;
                boolean match = true;
                for (int i = 0; i < idLen; i++)
                    if (packet.payload[1 + i] != expectPid[i]) match = false;
                if (!match) continue;
                byte[] candidate = Arrays.copyOfRange(packet.payload, 1 + idLen, packet.payload.length);
                if (data != null && !packet.ecu.equals(reply != null ? reply : s.ecu)) continue;
                data = candidate;
            }
            if (data != null)
                return new Probe(VehicleScan.Status.OK, data, "");
            // A negative response names the rejected mode in byte 1 and the reason code in byte 2,
            // and only one for this entry's mode counts.
            for (ObdParser.Packet packet : ObdParser.packets(response, 0x7F))
                if (packet.payload.length >= 3 && (packet.payload[1] & 0xFF) == entry.mode)
                    return new Probe(VehicleScan.Status.NEGATIVE, null,
                            "odmítnuto (kód " + String.format(Locale.US, "%02X", packet.payload[2] & 0xFF)
                            + " – " + nrc(packet.payload[2] & 0xFF) + ")");
            String err = Elm.error(response);
            return new Probe(VehicleScan.Status.NO_ANSWER, null, err != null ? err : "bez odpovědi");
        } finally {
            // Restores the session's physical header, or the functional header for the address
            // width in use when none is set.
            if (routed) {
                String back = s.header != null ? s.header
                        : (s.cp18 ? "ATSHDB33F1" : "ATSH7DF");
                query(s.channel, back, 2000);
            }
        }
    }

    /** Meaning of a negative response code. */
    private static String nrc(int code) {
        // Unknown codes map to a generic text rather than failing.
        switch (code) {
            case 0x11: return "služba nepodporována";
            case 0x12: return "funkce nepodporována";
            case 0x13: return "chybná délka";
            case 0x22: return "teď nelze (podmínky)";
            case 0x31: return "údaj neexistuje";
            case 0x33: return "zabezpečený přístup";
            case 0x7E: case 0x7F: return "v tomto režimu ne";
            default:   return "jiný důvod";
        }
    }

    /**
     * Complete vehicle reconnaissance: standard Mode 01 and Mode 09 items,
     * dictionary entries and the other ECUs. The result is saved as a report.
     */
    private void runScan(Session state) throws Exception {
        // Reads Mode 01 values for every supported PID, the announced Mode 09 items, every
        // manufacturer or header dictionary entry, then lists other responding ECUs; progress
        // updates the LIVE status as the steps go.
        VehicleScan.Result result = new VehicleScan.Result();
        result.info.add("Vozidlo: " + (host.vehicleName().isEmpty() ? "—" : host.vehicleName()));
        result.info.add("Adaptér: " + state.adapterName + " · protokol: " + state.protocol
                + " · řídicí jednotka: " + state.ecu
                + (state.multiPid ? " · víc PID v dotazu" : " · jeden PID v dotazu"));
        result.info.add("Slovník: " + dictionary.name + " (" + dictionary.size() + " položek)");

        // Mode 01 inventory + all standardized Mode 09 items.
        List<Integer> pids = new ArrayList<>(state.supportedPids);
        Collections.sort(pids);
        List<PidDictionary.Entry> manufacturer = new ArrayList<>();
        for (PidDictionary.Entry entry : dictionary.entries())
            if (entry.mode != 0x01 || !entry.header.isEmpty()) manufacturer.add(entry);
        int total = pids.size() + manufacturer.size() + 8;
        int processed = 0;

        for (int pid : pids) {
            processed++;
            progress(state, processed, total);
            // Support-map PIDs are counted for progress but produce no row.
            if (pid % 0x20 == 0) continue; // support map
            String request = String.format(Locale.US, "01%02X", pid);
            PidDictionary.Entry known = dictionary.mode01(pid);
            String name = known != null ? known.name : metricName(pid);
            // Monitor status and freeze frame are read in Diagnostics
            if (pid == 0x01 || pid == 0x02 || pid == 0x41) {
                result.rows.add(VehicleScan.row("Standardní údaje (Mode 01)",
                        request, name.isEmpty() ? "Stav monitorů / freeze frame" : name,
                        "", "", VehicleScan.Status.OK, "čte se v Diagnostice", null));
                continue;
            }
            String response = request(state, request, 3000);
            byte[] data = response == null ? null
                    : ObdParser.pidData(response, pid, state.ecu);
            if (data == null)
                result.rows.add(VehicleScan.row("Standardní údaje (Mode 01)",
                        request, name.isEmpty() ? "PID " + String.format(Locale.US, "%02X", pid) : name,
                        "", "", VehicleScan.Status.NO_ANSWER,
                        response == null ? "bez odpovědi" : String.valueOf(Elm.error(response)), known));
            else
                result.rows.add(VehicleScan.row("Standardní údaje (Mode 01)",
                        request, name.isEmpty() ? "PID " + String.format(Locale.US, "%02X", pid) + " (neznámý)" : name,
                        PidDictionary.hex(data),
                        known != null ? known.text(data) : "(význam není ve slovníku)",
                        VehicleScan.Status.OK, "", known));
        }

        // Mode 09: which items the ECU itself announces, then only those.
        byte[] mask09 = null;
        // Mode 09 item 00 returns the bitmap of the items the ECU supports; without it every item
        // row is SKIPPED.
        String response = request(state, "0900", 3000);
        processed++;
        progress(state, processed, total);
        if (response != null) {
            ObdParser.Packet packet = ObdParser.select(response, 0x49, 0x00, state.ecu);
            if (packet != null && packet.payload.length >= 6)
                mask09 = Arrays.copyOfRange(packet.payload, 2, 6);
        }
        Set<Integer> supported09 = mask09 == null ? new HashSet<>() : ObdParser.supported(mask09, 0x00);
        String[] titles09 = {"", "Počet zpráv VIN", "VIN", "Počet zpráv CALID", "Kalibrace (CALID)",
                "Počet zpráv CVN", "Kontrolní součty (CVN)", "",
                "Čítače průběhu monitorů", "", "Název řídicí jednotky", "Čítače (vznětový)"};
        // Only the data items are read; the odd items are message counts and are covered by the
        // titles only.
        for (int item : new int[]{2, 4, 6, 8, 10, 11}) {
            processed++;
            progress(state, processed, total);
            String request = String.format(Locale.US, "09%02X", item);
            String title = item < titles09.length ? titles09[item] : "";
            if (!supported09.contains(item)) {
                result.rows.add(VehicleScan.row("Informace o vozidle (Mode 09)",
                        request, title, "", "", VehicleScan.Status.SKIPPED,
                        "jednotka nehlásí podporu", null));
                continue;
            }
            String resp = request(state, request, 5000);
            ObdParser.Packet packet = resp == null ? null
                    : ObdParser.select(resp, 0x49, item, state.ecu);
            if (packet == null) {
                result.rows.add(VehicleScan.row("Informace o vozidle (Mode 09)",
                        request, title, "", "", VehicleScan.Status.NO_ANSWER, "bez odpovědi", null));
                continue;
            }
            // The first three bytes are the mode, the item and the message count.
            byte[] data = Arrays.copyOfRange(packet.payload,
                    Math.min(packet.payload.length, 3), packet.payload.length);
            StringBuilder text = new StringBuilder();
            for (byte b : data) {
                int c = b & 0xFF;
                if (c >= 0x20 && c < 0x7F) text.append((char) c);
            }
            // CVN, monitor counters and the diesel counters are binary and shown as hex; the other
            // items are shown as their printable ASCII characters.
            result.rows.add(VehicleScan.row("Informace o vozidle (Mode 09)", request, title,
                    PidDictionary.hex(data), item == 6 || item == 8 || item == 0x0B
                        ? PidDictionary.hex(data) : text.toString().trim(),
                    VehicleScan.Status.OK, "", null));
        }

        // Manufacturer items; successful reads also update the extended values.
        for (PidDictionary.Entry entry : manufacturer) {
            processed++;
            progress(state, processed, total);
            // Each dictionary read also refreshes the extended values, so the dashboard gains data
            // found during the scan.
            Probe probe = readEntry(state, entry);
            result.rows.add(VehicleScan.row("Slovník (údaje výrobce, identifikace)",
                    (entry.header.isEmpty() ? "" : entry.header + " ") + entry.request(),
                    entry.name, probe.data == null ? "" : PidDictionary.hex(probe.data),
                    probe.data == null ? "" : entry.text(probe.data),
                    probe.status, probe.note, entry));
            if (probe.status == VehicleScan.Status.OK)
                extended.put(entry.key(), new ExtValue(entry, entry.text(probe.data),
                    entry.value(probe.data), PidDictionary.hex(probe.data), host.now()));
        }

        // Other ECUs answer a functional 0100 request.
        boolean routed = false;
        try {
            // The functional header is needed so that every ECU answers 0100; with a physical
            // header only one would.
            if (state.header != null) {
                requireOk(query(state.channel,
                        state.cp18 ? "ATSHDB33F1" : "ATSH7DF", 2000));
                routed = true;
            }
            response = request(state, "0100", 4000);
            if (response != null)
                for (ObdParser.Packet packet : ObdParser.packets(response, 0x41)) {
                    String entry = packet.ecu + " – " + ecuName(packet.ecu);
                    if (packet.ecu.isEmpty() || result.otherEcus.contains(entry)
                            || packet.ecu.equals(state.ecu)) continue;
                    result.otherEcus.add(entry);
                }
        } finally {
            // The physical header is put back even if the request failed, and a rejection of that
            // is thrown.
            if (routed) requireOk(query(state.channel, state.header, 2000));
        }

        // A save failure is only logged; the result is published and the status updated either
        // way.
        saveScan(result);
        scanResult = result;
        synchronized (telemetry) {
            ensure(state.token);
            telemetry.status(Telemetry.State.LIVE, "Průzkum hotový · " + result.summary());
        }
    }

    /**
     * Example: 37 of 74 steps shows 50 %; a total of 0 is treated as 1.
     */
    private void progress(Session state, int done, int total) throws InterruptedException {
        synchronized (telemetry) {
            ensure(state.token);
            telemetry.status(Telemetry.State.LIVE, "Průzkum vozu… " + (done * 100 / Math.max(1, total)) + " %");
        }
    }

    /**
     * Returns an empty string for a PID no Metric reads, and callers then show the hex PID.
     */
    private static String metricName(int pid) {
        for (Metric metric : Metric.values()) if (metric.pid == pid) return metric.label;
        return "";
    }

    /** Writes the report and the dictionary. A save failure must not end the live session. */
    private void saveScan(VehicleScan.Result result) {
        try {
            File dir = host.scanDirectory();
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Nelze vytvořit složku " + dir);
            // Named by the scan time.
            String stamp = CsvRecorder.stamp(result.time);
            String base = result.demo ? "DEMO_" : "";
            // Report and dictionary share one time stamp, and demo results get a DEMO_ prefix, so
            // a pair of files always belongs together.
            result.report = new File(dir, base + "PRUZKUM_" + stamp + ".txt");
            VehicleScan.writeReport(result, result.report);
            result.dictionary = new File(dir, base + "SLOVNIK_" + stamp + ".csv");
            VehicleScan.writeDictionary(result, result.dictionary);
        } catch (IOException e) {
            telemetry.log("Průzkum nelze uložit: " + e.getMessage());
        }
    }

    /** Simulated scan for DEMO mode - there is no ECU. */
    private VehicleScan.Result demoScan() {
        // Built without any adapter traffic: each Metric with a PID becomes an OK row with a demo
        // value, and every non-Mode-01 dictionary entry becomes a NO_ANSWER row.
        VehicleScan.Result result = new VehicleScan.Result();
        result.demo = true;
        result.info.add("DEMO – simulovaný vůz");
        result.info.add("Slovník: " + dictionary.name + " (" + dictionary.size() + " položek)");
        for (Metric metric : Metric.values()) {
            if (metric.pid == 0) continue;
            PidDictionary.Entry entry = dictionary.mode01(metric.pid);
            result.rows.add(VehicleScan.row("Standardní údaje (Mode 01)",
                    String.format(Locale.US, "01%02X", metric.pid),
                    entry != null ? entry.name : metric.label, "", "(demo)",
                    VehicleScan.Status.OK, "", entry));
        }
        for (PidDictionary.Entry entry : dictionary.entries())
            if (entry.mode != 0x01)
                result.rows.add(VehicleScan.row("Slovník (údaje výrobce, identifikace)",
                        entry.request(), entry.name, "", "",
                        VehicleScan.Status.NO_ANSWER, "demo – bez auta", entry));
        saveScan(result);
        return result;
    }

    /**
     * Brings the adapter to the settings the parser relies on: echo off, spaces and headers on,
     * linefeeds off, a chosen protocol, adaptive timing and a timeout. With reset=false, as called
     * by restore(), ATZ is skipped.
     */
    private void initAdapter(Session state, boolean reset) throws Exception {
        if (reset) {
            try {
                // A timeout on ATZ is tolerated as long as a resync gets any answer; only total
                // silence ends the attempt.
                query(state.channel, "ATZ", 5000);
            } catch (TimeoutException e) {
                if (state.channel.resync(300, 3000) == 0)
                    throw new IOException("Adaptér neodpovídá na ATZ – je to ELM327 a je zapojený v autě?");
            }
        }
        // Echo must be off: request() treats an echoed command as a sign that the adapter lost its
        // settings.
        requireOk(query(state.channel, "ATE0", 2000));
        state.adapterName = cleanLine(query(state.channel, "ATI", 2000));
        query(state.channel, "ATL0", 2000);
        query(state.channel, "ATS1", 2000);
        // Headers on: the answers show which ECU sent them.
        requireOk(query(state.channel, "ATH1", 2000));
        // ATSPA tries the saved protocol first and keeps automatic search as fallback; ATSP0
        // searches from the start.
        requireOk(query(state.channel, state.protocolNumber == null ? "ATSP0"
                : "ATSPA" + state.protocolNumber, 2000));
        query(state.channel, "ATAT1", 2000);
        query(state.channel, "ATST64", 2000);
    }

    /**
     * Tries 0100 with up to 15 s; on failure it drops a saved protocol, switches to automatic
     * search and tries once more.
     */
    private ObdParser.Packet establish(Session state) throws Exception {
        String response = request(state, "0100", 15_000);
        ObdParser.Packet packet = response == null
                ? null : ObdParser.select(response, 0x41, 0x00, null);
        if (packet == null) {
            String error = Elm.error(response);
            telemetry.log("0100 neúspěšné" + (error != null ? ": " + error : "")
                    + " – opakuji automatické hledání protokolu");
            if (state.protocolNumber != null) {
                state.protocolNumber = null;
                requireOk(query(state.channel, "ATSP0", 2000));
            }
            response = request(state, "0100", 15_000);
            packet = response == null
                    ? null : ObdParser.select(response, 0x41, 0x00, null);
        }
        // A packet shorter than six bytes has no complete support bitmap, so it is rejected like
        // no answer.
        if (packet == null || packet.payload.length < 6) {
            String error = Elm.error(response);
            throw new IOException(error != null ? error
                    : "ECU neposkytla standardní OBD-II data (0100)");
        }
        return packet;
    }

    /**
     * Switches from functional to physical addressing of the responding ECU
     * (answer address - 8 for 11-bit, DA xx F1 for 29-bit), if the ECU answers there.
     */
    private void configurePhysicalAddressing(Session state) throws Exception {
        // Examples: ECU 7E8 gives ATSH7E0 and 7EA gives ATSH7E2; ECU 18DAF118 gives ATSHDA18F1
        // with cp18 set. Other addresses keep functional addressing.
        String address = null;
        boolean cp18 = false;
        if (state.ecu.matches("7E[89A-F]")) {
            int module = Integer.parseInt(state.ecu.substring(2), 16);
            address = "ATSH7E" + Integer.toHexString(module - 8).toUpperCase(Locale.US);
        } else if (state.ecu.matches("18DAF1[0-9A-F]{2}")) {
            address = "ATSHDA" + state.ecu.substring(6) + "F1";
            cp18 = true;
        }
        if (address == null) return;

        try {
            // For 29-bit headers ATCP18 sets the header's leading byte before the remaining bytes
            // are set by ATSH.
            if (cp18) requireOk(query(state.channel, "ATCP18", 2000));
            requireOk(query(state.channel, address, 2000));
            String response = request(state, "0100", 3000);
            if (response == null || ObdParser.select(response, 0x41, 0x00, state.ecu) == null)
                throw new IOException("ECU neodpovídá na přímou adresu");
            state.header = address;
            state.cp18 = cp18;
        } catch (IOException rejected) {
            telemetry.log("Přímé adresování nepoužito: " + rejected.getMessage());
            query(state.channel, cp18 ? "ATSHDB33F1" : "ATSH7DF", 2000);
            return;
        }

        // Check whether the adapter accepts the response count suffix,
        // so it need not wait for further answers.
        String probe = request(state, "01001", 3000);
        // 01001 is 0100 with the response-count suffix 1; if the ECU's answer parses, later
        // requests add this suffix so the adapter stops after the first reply.
        state.responseCount = probe != null && Elm.error(probe) == null
                && ObdParser.select(probe, 0x41, 0x00, state.ecu) != null;
    }

    /**
     * Tested only with RPM and speed both supported; the pair is asked in one request and batching
     * is enabled only if both values come back.
     */
    private void testMultiPid(Session state) throws Exception {
        if (!state.supportedPids.contains(0x0C) || !state.supportedPids.contains(0x0D))
            return;
        int[] pair = {0x0C, 0x0D};
        String response = request(state, Pids.command(pair)
                + (state.responseCount ? "1" : ""), 3000);
        state.multiPid = response != null
                && ObdParser.multiPidData(response, pair, state.ecu).size() == 2;
    }

    /**
     * Fast units hold RPM, speed, fuel rate or air flow, the fuel model inputs and the watched
     * metrics; every other supported PID goes into the slow units.
     */
    private void rebuildUnits(Session state) {
        state.unitsVersion = watchedVersion.get();
        state.unitsDirty = false;
        Set<Integer> supported = state.byPid.keySet();
        // RPM, speed, fuel inputs and the watched metrics are polled every
        // cycle; the rest take turns.
        LinkedHashSet<Integer> fast = new LinkedHashSet<>();
        // A LinkedHashSet keeps insertion order, so RPM and speed are packed first and no PID
        // appears twice.
        for (int pid : new int[]{0x0C, 0x0D})
            if (supported.contains(pid)) fast.add(pid);
        // Fuel rate, or the air flow to estimate it from.
        if (supported.contains(0x5E)) fast.add(0x5E);
        else if (supported.contains(0x10)) fast.add(0x10);
        for (Metric metric : FuelModel.inputs(host.fuelProfile()))
            if (supported.contains(metric.pid)) fast.add(metric.pid);
        for (Metric requested : watched)
            if (supported.contains(requested.pid)) fast.add(requested.pid);
        List<Integer> slow = new ArrayList<>();
        for (int pid : supported) if (!fast.contains(pid)) slow.add(pid);
        // Pids.units() splits the PID lists into request units, with several PIDs per unit only
        // when multiPid is true.
        state.fastUnits = Pids.units(new ArrayList<>(fast), state.multiPid);
        state.slowUnits = Pids.units(slow, state.multiPid);
    }

    /** Sends one request unit and stores the values received; they stay valid
     * for {@code maxAgeMs}. Returns the number of delivered values. */
    private int pollUnit(Session state, int[] unit, long maxAgeMs) throws Exception {
        // Counts PIDs asked, not requests, so a three-PID unit that returns two values scores 2 of
        // 3 in the quality window.
        state.qAsked += unit.length;
        // With responseCount the suffix 1 is appended so the adapter returns after the first
        // answer.
        String response = request(state, Pids.command(unit)
                + (state.responseCount ? "1" : ""), 2500);
        if (response == null) return 0;
        Map<Integer, byte[]> data;
        if (unit.length == 1) {
            byte[] direct = ObdParser.pidData(response, unit[0], state.ecu);
            data = new HashMap<>();
            if (direct != null) data.put(unit[0], direct);
        } else
            data = ObdParser.multiPidData(response, unit, state.ecu);
        // Nothing parsable: the ELM error text is kept for the silence notice and the reply is
        // counted by kind.
        if (data.isEmpty()) {
            String error = Elm.error(response);
            if (error != null) state.lastError = error;
            countError(state, response);
            return 0;
        }
        state.qAnswered += data.size();
        if (data.size() < unit.length) countError(state, "neúplná odpověď");

        long timestamp = host.now();
        synchronized (telemetry) {
            ensure(state.token);
            for (Map.Entry<Integer, byte[]> entry : data.entrySet()) {
                List<Metric> metrics = state.byPid.get(entry.getKey());
                if (metrics == null) continue;
                for (Metric metric : new ArrayList<>(metrics)) {
                    byte[] payload = entry.getValue();
                    // A payload shorter than the metric needs decodes as NaN instead of reading
                    // past the end.
                    double value = payload.length >= metric.length
                            ? metric.decode(payload) : Double.NaN;
                    if (Double.isNaN(value)) {
                        // An impossible value drops the metric, if the metric allows it.
                        if (metric.masked())
                            markUnsupported(state, metric);
                        continue;
                    }
                    telemetry.put(metric, value, timestamp, maxAgeMs);
                }
            }
        }
        return data.size();
    }

    /** The ECU returned an impossible value for this metric
     * (see {@link Metric#masked}); it is removed from polling. */
    private void markUnsupported(Session state, Metric metric) {
        // Removes only this metric; other metrics sharing the PID keep it polled, and the PID
        // entry is dropped only when its list becomes empty.
        List<Metric> metrics = state.byPid.get(metric.pid);
        if (metrics == null || !metrics.remove(metric)) return;
        if (metrics.isEmpty()) state.byPid.remove(metric.pid);
        state.supportedCount = Math.max(0, state.supportedCount - 1);
        telemetry.unsupported(metric);
        state.unitsDirty = true;
    }

    /**
     * Returns null when the adapter times out or echoed the command; four timeouts in a row end
     * the attempt with an IOException, which leads to a reconnect if allowed.
     */
    private String request(Session state, String command, long timeoutMs) throws Exception {
        long started = host.now();
        try {
            String response = query(state.channel, command, timeoutMs);
            state.consecutiveTimeouts = 0;
            // An echoed command means the adapter lost its settings.
            if (Elm.isEcho(response, command)) {
                // Settings are restored, and null is returned because the echoed reply holds no
                // usable data.
                reinitialize(state);
                return null;
            }
            // Only short Mode 01 requests shape queryMs, as an exponential average: 100 ms before
            // and a 200 ms request give 100 × 0.8 + 200 × 0.2 = 120 ms.
            if (command.startsWith("01") && timeoutMs <= 3000) {
                double took = host.now() - started;
                state.queryMs = Double.isNaN(state.queryMs) ? took
                        : state.queryMs * 0.8 + took * 0.2;
            }
            return response;
        } catch (TimeoutException e) {
            state.consecutiveTimeouts++;
            state.errors.merge("TIMEOUT", 1, Integer::sum);
            telemetry.log("TIMEOUT " + command + " (" + state.consecutiveTimeouts + "×)");
            if (state.consecutiveTimeouts >= 4)
                throw new IOException("Adaptér opakovaně neodpovídá ("
                        + state.consecutiveTimeouts + "× timeout)");
            // Resynchronize the channel before the next request.
            int resynced = state.channel.resync(250, 3000);
            // A resync that gets no answer counts as one more timeout; e.g. the third timeout
            // followed by a silent resync reaches 4 and ends the attempt.
            if (resynced == 0 && ++state.consecutiveTimeouts >= 4)
                throw new IOException("Adaptér přestal odpovídat");
            // The adapter restarted meanwhile.
            if (resynced == 2) reinitialize(state);
            return null;
        }
    }

    /** The adapter restarted by itself and forgot its settings: restore them
     * and check the ECU still answers. More than 5 restarts within the reset
     * window point to power or connector trouble and end the session. */
    private void reinitialize(Session state) throws Exception {
        // Restarts further apart than the 120 s window start a new count; the sixth restart within
        // the window throws, the first five restore settings.
        long now = host.now();
        if (now - state.lastResetAt > RESET_WINDOW_MS) state.recentResets = 0;
        state.lastResetAt = now;
        if (++state.recentResets > 5)
            throw new IOException("Adaptér se opakovaně restartuje – zkontroluj napájení a zasunutí v OBD zásuvce");
        telemetry.log("Adaptér se restartoval – obnovuji nastavení");
        synchronized (telemetry) {
            ensure(state.token);
            telemetry.status(Telemetry.State.LIVE,
                    "Adaptér se restartoval (pokles napětí při startu?) – obnovuji spojení…");
        }
        restore(state);
        synchronized (telemetry) {
            ensure(state.token);
            telemetry.status(Telemetry.State.LIVE, liveMessage(state));
        }
    }

    /**
     * Re-applies adapter settings and the physical header, then requires the same ECU to answer
     * 0100; another ECU or no answer ends the attempt.
     */
    private void restore(Session state) throws Exception {
        initAdapter(state, false);
        if (state.cp18) requireOk(query(state.channel, "ATCP18", 2000));
        if (state.header != null) requireOk(query(state.channel, state.header, 2000));
        String response = query(state.channel, "0100", 15_000);
        boolean samePeer = ObdParser.select(response, 0x41, 0x00,
                state.ecu.isEmpty() ? null : state.ecu) != null;
        if (!samePeer) {
            String error = Elm.error(response);
            throw new IOException("Po restartu adaptéru neodpovídá stejná řídicí jednotka"
                    + (error != null ? ": " + error : ""));
        }
    }

    /** After 6 cycles without any answer, shows a notice instead of stale values. */
    private void trackSilence(Session state, int received) throws InterruptedException {
        // Any received value clears the silence counter; after a notice was shown (6 or more
        // silent cycles) the normal LIVE status is restored.
        if (received > 0) {
            if (state.silentCycles >= 6)
                synchronized (telemetry) {
                    ensure(state.token);
                    telemetry.status(Telemetry.State.LIVE, liveMessage(state));
                }
            state.silentCycles = 0;
            state.lastError = null;
            return;
        }
        // The notice is written exactly once, on the sixth silent cycle in a row, rather than on
        // every cycle.
        if (++state.silentCycles != 6) return;
        synchronized (telemetry) {
            ensure(state.token);
            telemetry.status(Telemetry.State.LIVE, "Řídicí jednotka neodpovídá"
                    + (state.lastError != null ? " · " + state.lastError
                        : " – je zapnuté zapalování?"));
        }
    }

    /** Counts the kind of a failed answer for the quality log. */
    private static void countError(Session state, String line) {
        // The checks run in order and the first match wins; "neúplná odpověď" from pollUnit() is
        // upper-cased too, so it is matched through its upper-case form.
        String text = line.toUpperCase(Locale.US);
        String kind =
            text.contains("BUFFER FULL") ? "BUFFER FULL" :
            text.contains("CAN ERROR")   ? "CAN ERROR" :
            text.contains("STOPPED")     ? "STOPPED" :
            text.contains("NO DATA")     ? "NO DATA" :
            text.contains("BUS")         ? "BUS ERROR" :
            text.contains("?")           ? "?" :
            text.contains("NEÚPLNÁ")   ? "neúplná odpověď" : "jiná odpověď";
        state.errors.merge(kind, 1, Integer::sum);
    }

    /** Evaluates the answer rate of each completed quality window. A rate
     * between 0 and 70 % escalates recovery: ATWS restart, then safe mode
     * (one value per request), then a reconnect or a notice. Eight good
     * windows reset the escalation. */
    private void checkQuality(Session state, Link link) throws Exception {
        // Runs every cycle but acts only when a full window has passed, and then starts the next
        // window at once.
        long now = host.now();
        // The first call only opens the first window.
        if (state.qWindowStart == 0) { state.qWindowStart = now; return; }
        if (now - state.qWindowStart < QUALITY_WINDOW_MS) return;

        // Example: 12 answered of 18 asked gives 0.667, which lies between 0 and 0.7 and may
        // trigger a recovery step; a window with nothing asked gives NaN and no step.
        double quality = state.qAsked == 0 ? Double.NaN
                : (double) state.qAnswered / state.qAsked;
        state.quality = quality;
        StringBuilder causes = new StringBuilder();
        for (Map.Entry<String, Integer> e : state.errors.entrySet())
            causes.append(causes.length() == 0 ? "" : ", ")
                    .append(e.getKey()).append(' ').append(e.getValue()).append('×');
        String rendered = Double.isNaN(quality) ? ""
                : "Odpovědi " + Math.round(quality * 100) + " % ("
                + state.qAnswered + "/" + state.qAsked + ")"
                + (Double.isNaN(state.queryMs) ? ""
                    : " · dotaz " + Math.round(state.queryMs) + " ms")
                + (state.multiPid ? " · víc údajů v dotazu"
                    : " · jeden údaj v dotazu")
                + (causes.length() == 0 ? "" : " · chyby: " + causes);
        linkQuality = rendered;
        if (!rendered.isEmpty()) telemetry.log("Kvalita spojení: " + rendered);
        state.qAnswered = 0;
        state.qAsked = 0;
        state.errors.clear();
        state.qWindowStart = now;
        if (Double.isNaN(quality)) return;
        // No recovery during the quiet period.
        if (now < state.quietUntil) return;

        // 90 % or more counts as a good window; eight of them return recovery to stage 0.
        if (quality >= 0.9) {
            state.goodWindows++;
            if (state.goodWindows >= 8) state.recoveryStage = 0;
            return;
        }
        // Exactly 0 % is left to trackSilence(); 70 % to below 90 % is neither good nor bad and
        // changes nothing.
        if (quality <= 0.0 || quality >= 0.7) return;
        // No recovery before the link has ever been good.
        if (state.goodWindows == 0 && state.recoveryStage == 0) return;
        // At most one recovery action per window.
        if (now - state.lastRecoveryAt < QUALITY_WINDOW_MS) return;
        state.lastRecoveryAt = now;
        state.goodWindows = 0;
        String percent = Math.round(quality * 100) + " %";
        // Steps go ATWS, then one value per request, then reconnect or warn. If stage 1 has
        // nothing to switch off (neither multiPid nor responseCount), the second step is skipped
        // and the last step follows.
        if (state.recoveryStage == 0) {
            // First step: a warm restart of the adapter.
            state.recoveryStage = 1;
            telemetry.log("Vypadávají údaje (odpovědi " + percent + ") – restart adaptéru ATWS");
            synchronized (telemetry) {
                ensure(state.token);
                telemetry.status(Telemetry.State.LIVE,
                        "Část údajů vypadává (" + percent + ") – restartuji adaptér…");
            }
            warmRestart(state);
        } else if (state.recoveryStage == 1 && (state.multiPid || state.responseCount)) {
            // Second step: one value per request, slower but more reliable.
            state.recoveryStage = 2;
            state.multiPid = false;
            state.responseCount = false;
            state.unitsDirty = true;
            // Kept across reconnects.
            link.safeMode = true;
            telemetry.log("Údaje dál vypadávají (" + percent + ") – bezpečný režim: jeden údaj v dotazu");
            synchronized (telemetry) {
                ensure(state.token);
                telemetry.status(Telemetry.State.LIVE,
                        liveMessage(state) + " · bezpečný režim (pomalejší, spolehlivější)");
            }
        } else {
            // Last step: reconnect if allowed, otherwise warn and stay quiet for five minutes.
            if (link.canReconnect(now))
                throw new LinkDegraded("údaje dál vypadávají (" + percent + ")");
            // Without an allowed reconnect, recovery pauses for five minutes and the status asks
            // the user to replug or change the adapter.
            state.quietUntil = now + 300_000L;
            synchronized (telemetry) {
                ensure(state.token);
                telemetry.status(Telemetry.State.LIVE,
                        "Adaptér nestíhá – část údajů chybí (" + percent
                        + "). Zkus adaptér přepojit, případně jiný adaptér.");
            }
        }
    }

    /** Restarts the adapter (ATWS) without dropping the connection and restores its settings. */
    private void warmRestart(Session state) throws Exception {
        // A timeout on ATWS is expected if the adapter restarts silently; only a resync with no
        // answer at all gives up.
        try {
            query(state.channel, "ATWS", 3000);
        } catch (TimeoutException silentWarmReset) {
            if (state.channel.resync(300, 3000) == 0)
                throw new LinkDegraded("adaptér po restartu neodpovídá");
        }
        // The pause and takeNoise() discard the restart banner so it is not misread as noise on
        // the next cycle.
        Thread.sleep(200);
        state.channel.takeNoise();
        restore(state);
        synchronized (telemetry) {
            ensure(state.token);
            telemetry.status(Telemetry.State.LIVE, liveMessage(state));
        }
    }

    /** Periodic check of the MIL and DTCs; new ones become events. A failed
     * read produces no event. */
    private void monitor(Session state) throws Exception {
        // Stamped at the start, so a failing check waits a full interval before the next try.
        state.lastMonitor = host.now();
        Boolean mil = null;
        if (state.supportedPids.contains(0x01)) {
            byte[] data = pid(state, 0x01);
            if (data != null && data.length >= 4) mil = Diagnostics.readiness(data).mil;
        }
        boolean can = state.can();
        DiagnosticReport.DtcGroup confirmed = dtcGroup(request(state, "03", 5000),
                state.ecu, 0x43, "", can);
        DiagnosticReport.DtcGroup pending = dtcGroup(request(state, "07", 5000),
                state.ecu, 0x47, "", can);

        Set<String> codes = new LinkedHashSet<>();
        if (confirmed.verified) codes.addAll(confirmed.codes);
        if (pending.verified) codes.addAll(pending.codes);
        // With neither DTC list verified nothing changes: no baseline, no events.
        if (!confirmed.verified && !pending.verified) return;

        // The first verified read becomes the baseline; a MIL already on at that point gives only
        // an INFO event without a black box trigger.
        if (state.codesBefore == null) {
            state.codesBefore = codes;
            state.milBefore = mil;
            if (Boolean.TRUE.equals(mil))
                event(Events.Type.INFO, "Kontrolka motoru svítí už při připojení",
                        codes.isEmpty() ? "" : String.join(", ", codes), false, true);
            return;
        }

        for (String code : codes) {
            if (state.codesBefore.contains(code)) continue;
            DtcDatabase.Description description = DtcDatabase.describe(code);
            event(Events.Type.DTC_NEW, "Nová závada " + code, description.text
                    + (confirmed.codes.contains(code) ? " (potvrzená)" : " (čekající)"), true, true);
        }
        // MIL_ON fires only on a change to on; a null MIL reading keeps the previous state.
        if (Boolean.TRUE.equals(mil) && !Boolean.TRUE.equals(state.milBefore))
            event(Events.Type.MIL_ON, "Rozsvítila se kontrolka motoru",
                    codes.isEmpty() ? "" : String.join(", ", codes), true, true);
        // The baseline only grows, so a code that clears and comes back later does not raise a
        // second event in this session.
        state.codesBefore.addAll(codes);
        if (mil != null) state.milBefore = mil;
    }

    /**
     * Builds a full report from readiness, OBD standard, fuel type, DTCs of all three kinds, other
     * ECUs, freeze frame, history counters and Mode 09 info, then publishes it and restores the
     * LIVE status.
     */
    private void runDiagnostics(Session state) throws Exception {
        synchronized (telemetry) {
            ensure(state.token);
            telemetry.status(Telemetry.State.LIVE, "Načítám diagnostiku…");
        }

        DiagnosticReport report = new DiagnosticReport();
        report.vehicle = host.vehicleName();
        report.adapter = state.adapterName;
        report.protocol = state.protocol;
        report.ecu = state.ecu;
        boolean can = state.can();

        if (state.supportedPids.contains(0x01)) {
            byte[] monitors = pid(state, 0x01);
            if (monitors != null && monitors.length >= 4) report.readiness = Diagnostics.readiness(monitors);
            else                     report.readinessStatus = "ECU neposkytla stav kontrolky a readiness (PID 01).";
        } else report.readinessStatus = "ECU nehlásí podporu PID 01 (kontrolka a readiness).";
        if (state.supportedPids.contains(0x41)) {
            byte[] cycle = pid(state, 0x41);
            if (cycle != null && cycle.length >= 4) report.readinessCycle = Diagnostics.readiness(cycle);
        }
        if (state.supportedPids.contains(0x1C)) {
            byte[] data = pid(state, 0x1C);
            if (data != null && data.length >= 1)
                report.obdStandard = Diagnostics.obdStandard(data[0] & 0xFF);
        }
        if (state.supportedPids.contains(0x51)) {
            byte[] data = pid(state, 0x51);
            if (data != null && data.length >= 1)
                report.fuelType = Diagnostics.fuelType(data[0] & 0xFF);
        }

        // The raw replies are kept so that otherEcus() can reuse them when no physical header is
        // in use.
        String confirmedResponse = request(state, "03", 5000);
        String pendingResponse = request(state, "07", 5000);
        // Mode 0A is asked only on CAN; on other links the permanent group is built as not
        // verified.
        String permanentResponse = can ? request(state, "0A", 5000) : null;

        report.confirmed = dtcGroup(confirmedResponse, state.ecu, 0x43, "Potvrzené závady (Mode 03)", can);
        report.pending = dtcGroup(pendingResponse, state.ecu, 0x47, "Čekající závady (Mode 07)", can);
        if (!can) {
            report.permanent = new DiagnosticReport.DtcGroup("Trvalé závady (Mode 0A)", Collections.emptyList(),
                    "Definováno jen pro CAN (vozidla zhruba od roku 2010).", false);
        } else {
            report.permanent = dtcGroup(permanentResponse, state.ecu, 0x4A, "Trvalé závady (Mode 0A)", true);
        }

        if (host.feature(Entitlement.Feature.ALL_ECUS))
            otherEcus(state, report, can, confirmedResponse, pendingResponse, permanentResponse);
        freezeFrame(state, report);

        // Each history counter is read only if supported and long enough, and NaN results are left
        // out.
        for (Metric history : new Metric[]{Metric.RUNTIME, Metric.DIST_MIL,
                Metric.TIME_MIL, Metric.WARMUPS, Metric.DIST_CLEARED, Metric.TIME_CLEARED,
                Metric.ODOMETER}) {
            if (!state.supportedPids.contains(history.pid)) continue;
            byte[] payload = pid(state, history.pid);
            if (payload == null || payload.length < history.length) continue;
            double value = history.decode(payload);
            if (!Double.isNaN(value))
                report.history.add(new Diagnostics.FreezeValue(history, value));
        }
        vehicleInfo(state, report, can);

        report.notes.add("Údaje pocházejí z motorové řídicí jednotky " + state.ecu
                + ". Ostatní jednotky (převodovka, ABS, airbagy) standardní OBD-II nepokrývá.");

        // Keep Mode 06 results read earlier.
        DiagnosticReport previous = snapshot().diagnostics;
        // A new diagnostics read would otherwise drop Mode 06 results read earlier.
        if (previous != null && !previous.mode06.isEmpty()) {
            report.mode06 = previous.mode06;
            report.mode06Status = previous.mode06Status;
        }

        synchronized (telemetry) {
            ensure(state.token);
            telemetry.diagnostics(report);
            telemetry.status(Telemetry.State.LIVE, liveMessage(state));
        }
    }

    /**
     * Returns the payload of one Mode 01 PID from the session ECU, or null on no answer or an
     * unparsable reply.
     */
    private byte[] pid(Session state, int pid) throws Exception {
        String response = request(state, String.format(Locale.US, "01%02X", pid), 3000);
        return response == null ? null
                : ObdParser.pidData(response, pid, state.ecu);
    }

    /**
     * verified is true only when the given ECU answered; the summary uses Czech plural forms: 1
     * kód, 2 to 4 kódy, 5 or more kódů, and "žádné" for none.
     */
    private static DiagnosticReport.DtcGroup dtcGroup(String response, String ecu, int mode, String title, boolean can) {
        if (response == null) return new DiagnosticReport.DtcGroup(title, Collections.emptyList(),
                "Adaptér neodpověděl. Stav není ověřený.", false);
        Set<String> codes = new LinkedHashSet<>();
        boolean answered = false;
        try {
            for (ObdParser.Packet packet : ObdParser.packets(response, mode)) {
                // Only packets from the given address count, so one reply can be split per ECU by
                // calling this once per address.
                if (!packet.ecu.equals(ecu)) continue;
                answered = true;
                codes.addAll(ObdParser.dtcs(packet.payload, can, mode));
            }
        } catch (IllegalArgumentException e) {
            return new DiagnosticReport.DtcGroup(title, new ArrayList<>(codes),
                    e.getMessage() + ". Stav není ověřený.", false);
        }
        if (!answered) {
            String error = Elm.error(response);
            return new DiagnosticReport.DtcGroup(title, Collections.emptyList(),
                    "ECU neposkytla platnou odpověď" + (error == null ? "." : " (" + error + ").") +
                            " Stav není ověřený.", false);
        }
        return new DiagnosticReport.DtcGroup(title, new ArrayList<>(codes),
                codes.isEmpty() ? "žádné" : codes.size() + (codes.size() == 1 ? " kód"
                        : codes.size() < 5 ? " kódy" : " kódů"), true);
    }

    /** DTCs of the other ECUs, read with the functional header so that all ECUs answer. */
    private void otherEcus(Session s, DiagnosticReport report, boolean can,
                           String confirmed, String pending, String permanent) throws Exception {
        // With a physical header in place the three DTC requests are repeated with the functional
        // header, so that all ECUs answer, and the physical header is restored afterwards.
        boolean switched = false;
        if (s.header != null) {
            try {
                requireOk(query(s.channel, s.cp18 ? "ATSHDB33F1" : "ATSH7DF", 2000));
                switched = true;
                confirmed = request(s, "03", 5000);
                pending = request(s, "07", 5000);
                permanent = can ? request(s, "0A", 5000) : null;
            } finally {
                if (switched)
                    requireOk(query(s.channel, s.header, 2000));
            }
        }
        // Every address other than the session ECU that answered any DTC mode gets its own group,
        // in the order first seen.
        LinkedHashSet<String> addresses = new LinkedHashSet<>();
        for (String response : new String[]{confirmed, pending, permanent})
            if (response != null)
                for (int mode : new int[]{0x43, 0x47, 0x4A})
                    for (ObdParser.Packet packet : ObdParser.packets(response, mode))
                        if (!packet.ecu.equals(s.ecu) && !packet.ecu.isEmpty())
                            addresses.add(packet.ecu);
        for (String ecu : addresses) {
            DiagnosticReport.EcuDtcs group = new DiagnosticReport.EcuDtcs(ecu, ecuName(ecu));
            group.confirmed = dtcGroup(confirmed, ecu, 0x43, "Potvrzené", can);
            group.pending = dtcGroup(pending, ecu, 0x47, "Čekající", can);
            group.permanent = can ? dtcGroup(permanent, ecu, 0x4A, "Trvalé", true) : null;
            report.otherEcus.add(group);
        }
        report.otherEcusChecked = true;
    }

    /** Usual names of ECU addresses - just a hint. */
    public static String ecuName(String ecu) {
        // Unknown addresses fall back to a generic label with the address.
        switch (ecu) {
            case "7E8": case "18DAF110": case "18DAF111": case "L10": case "L11":
                return "Motor";
            case "7E9": case "18DAF118": case "L18":
                return "Převodovka";
            case "7EA":
                return "Další jednotka (7EA – často hybridní pohon nebo ABS)";
            case "L28":
                return "ABS";
            default:
                return "Jednotka " + ecu;
        }
    }

    /**
     * Reads PID 02 of frame 0 to learn which DTC stored the freeze frame, then the frame's own
     * support maps, then up to 40 values the engine can decode.
     */
    private void freezeFrame(Session state, DiagnosticReport report) throws Exception {
        String response = request(state, "020200", 3000);
        byte[] dtcPayload = Diagnostics.freezeData(
                response == null ? null : ObdParser.select(response, 0x42, 0x02, state.ecu), 0x02);
        if (dtcPayload == null || dtcPayload.length < 2) {
            String error = Elm.error(response);
            report.freezeStatus = "Freeze Frame není uložen nebo ho ECU neposkytuje"
                    + (error == null ? "." : " (" + error + ").");
            return;
        }
        // A null code is taken as no stored frame.
        String code = ObdParser.dtc(dtcPayload[0] & 0xFF, dtcPayload[1] & 0xFF);
        if (code == null) {
            report.freezeStatus = "ECU nemá uložený Freeze Frame (žádná závada ho nevyvolala).";
            return;
        }
        report.freezeDtc = code;

        Set<Integer> frameSupport = new TreeSet<>();
        // The frame's support maps are chained like the Mode 01 ones; a missing or short map ends
        // the chain.
        for (int block = 0x00; block <= 0xA0; block += 0x20) {
            String mapResponse = request(state,
                    String.format(Locale.US, "02%02X00", block), 3000);
            byte[] map = Diagnostics.freezeData(
                    mapResponse == null ? null
                            : ObdParser.select(mapResponse, 0x42, block, state.ecu),
                    block);
            if (map == null || map.length < 4) break;
            frameSupport.addAll(ObdParser.supported(map, block));
            if (!frameSupport.contains(block + 0x20)) break;
        }
        // Without frame maps, a fixed list of common freeze-frame PIDs is tried where the live ECU
        // supports them.
        if (frameSupport.isEmpty())
            for (int pid : new int[]{0x03, 0x04, 0x05, 0x06, 0x07, 0x0B, 0x0C,
                    0x0D, 0x0E, 0x0F, 0x10, 0x11})
                if (state.supportedPids.contains(pid)) frameSupport.add(pid);

        int values = 0;
        for (int requested : frameSupport) {
            if (Diagnostics.isSupportMap(requested)) continue;
            // PID 02 is the DTC read above.
            if (requested == 0x02) continue;
            if (Metric.forPid(requested).isEmpty()) continue;
            // values++ counts before the check, so at most 40 values are requested.
            if (values++ >= 40) break;
            String frameResponse = request(state,
                    String.format(Locale.US, "02%02X00", requested), 3000);
            byte[] frame = Diagnostics.freezeData(
                    frameResponse == null ? null
                            : ObdParser.select(frameResponse, 0x42, requested, state.ecu),
                    requested);
            report.freeze.addAll(Diagnostics.freezeValues(requested, frame));
        }
        if (report.freeze.isEmpty())
            report.freezeStatus = "Kód závady je uložen, ale ECU neposkytla hodnoty Freeze Frame.";
    }

    private void vehicleInfo(Session state, DiagnosticReport report, boolean can) throws Exception {
        // Mode 09 is read once per Session and cached in state.info; later reports get copies of
        // its lists.
        if (state.info == null) {
            DiagnosticReport info = new DiagnosticReport();
            String supportedText = request(state, "0900", 3000);
            ObdParser.Packet supported = supportedText == null
                    ? null : ObdParser.select(supportedText, 0x49, 0x00, state.ecu);
            if (supported == null || supported.payload.length < 6) {
                info.infoStatus = "ECU nepodporuje identifikaci vozidla (Mode 09).";
            } else {
                // The support bitmap is taken from the last four payload bytes.
                Set<Integer> items = ObdParser.supported(Arrays.copyOfRange(supported.payload,
                        supported.payload.length - 4, supported.payload.length), 0x00);
                if (items.contains(0x02)) {
                    String response = request(state, "0902", 5000);
                    info.vin = Diagnostics.vin(Diagnostics.infoData(ecuPackets(response, state.ecu), 0x02, can));
                }
                if (items.contains(0x04)) {
                    String response = request(state, "0904", 5000);
                    info.calIds = Diagnostics.textItems(Diagnostics.infoData(ecuPackets(response, state.ecu), 0x04, can), 16);
                }
                if (items.contains(0x06)) {
                    String response = request(state, "0906", 5000);
                    info.cvns = Diagnostics.cvns(Diagnostics.infoData(ecuPackets(response, state.ecu), 0x06, can));
                }
                if (items.contains(0x0A)) {
                    String response = request(state, "090A", 5000);
                    info.ecuName = Diagnostics.ecuName(Diagnostics.infoData(ecuPackets(response, state.ecu), 0x0A, can));
                }
                if (info.vin == null && items.contains(0x02)) info.infoStatus = "VIN se nepodařilo přečíst.";
            }
            state.info = info;
        }
        report.vin = state.info.vin;
        report.calIds = new ArrayList<>(state.info.calIds);
        report.cvns = new ArrayList<>(state.info.cvns);
        report.ecuName = state.info.ecuName;
        report.infoStatus = state.info.infoStatus;
    }

    /**
     * Keeps only Mode 09 packets from the given ECU, and a null response gives an empty list.
     */
    private static List<ObdParser.Packet> ecuPackets(String response, String ecu) {
        List<ObdParser.Packet> result = new ArrayList<>();
        if (response == null) return result;
        for (ObdParser.Packet packet : ObdParser.packets(response, 0x49))
            if (packet.ecu.equals(ecu)) result.add(packet);
        return result;
    }

    /**
     * Starts from a copy of the current report so DTCs and freeze frame stay, then replaces only
     * the Mode 06 list and status.
     */
    private void runMode06(Session state) throws Exception {
        // Start from the current report so that DTCs and the freeze frame stay.
        DiagnosticReport prior = snapshot().diagnostics;
        DiagnosticReport report = prior == null ? new DiagnosticReport() : prior.copy();
        if (prior == null) {
            report.adapter = state.adapterName;
            report.protocol = state.protocol;
            report.ecu = state.ecu;
            report.vehicle = host.vehicleName();
        }
        report.mode06 = new ArrayList<>();

        // Non-CAN ECUs get only an explanatory status and no requests are sent.
        if (!ObdParser.isCanEcu(state.ecu)) {
            report.mode06Status = "Mode 06 je podporován jen pro CAN (ISO 15765-4). "
                    + "Starší protokoly používají formát definovaný výrobcem.";
            synchronized (telemetry) { ensure(state.token); telemetry.diagnostics(report); }
            return;
        }

        synchronized (telemetry) {
            ensure(state.token);
            telemetry.status(Telemetry.State.LIVE, "Načítám výsledky interních testů (Mode 06)…");
        }
        Set<Integer> groups = new TreeSet<>();
        // MID support maps are chained in steps of 0x20 up to 0xE0, each read only if the previous
        // one announced it.
        for (int group = 0x00; group <= 0xE0; group += 0x20) {
            String response = request(state, String.format(Locale.US, "06%02X", group), 3000);
            ObdParser.Packet packet = response == null ? null
                    : ObdParser.select(response, 0x46, group, state.ecu);
            if (packet == null || packet.payload.length < 6) break;
            groups.addAll(ObdParser.supported(Arrays.copyOfRange(packet.payload, 2, 6), group));
            if (!groups.contains(group + 0x20)) break;
        }

        int monitors = 0;
        for (int mid : groups) {
            if (Diagnostics.isSupportMap(mid)) continue;
            monitors++;
            String response = request(state, String.format(Locale.US, "06%02X", mid), 4000);
            ObdParser.Packet packet = response == null ? null
                    : ObdParser.select(response, 0x46, mid, state.ecu);
            // A MID that does not answer is skipped, and an invalid payload is only logged, so one
            // bad monitor does not lose the rest.
            if (packet == null) continue;
            try {
                report.mode06.addAll(Diagnostics.mode06(packet.payload));
            } catch (IllegalArgumentException invalid) {
                telemetry.log("Mode 06 MID " + Integer.toHexString(mid) + ": neplatná odpověď");
            }
        }

        int failed = 0;
        for (Diagnostics.TestResult result : report.mode06)
            if (!result.pass) failed++;
        // The summary counts all results and monitors, e.g. "12 výsledků z 4 monitorů · 1 mimo
        // limit".
        report.mode06Status = groups.isEmpty()
                ? "ECU nepodporuje Mode 06 nebo neodpověděla."
                : report.mode06.size() + " výsledků z " + monitors + " monitorů"
                + (failed > 0 ? " · " + failed + " mimo limit" : " · všechny v limitu");
        synchronized (telemetry) {
            ensure(state.token);
            telemetry.diagnostics(report);
            telemetry.status(Telemetry.State.LIVE, liveMessage(state));
        }
    }

    /**
     * Shared LIVE status text, rebuilt from supportedCount, so it reflects metrics added by
     * rediscover() or dropped by markUnsupported().
     */
    private static String liveMessage(Session state) {
        return "Živá data · " + state.supportedCount + " podporovaných údajů";
    }

    /**
     * Joins multi-line adapter replies into one line with single spaces.
     */
    private static String cleanLine(String value) {
        return value.replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ").trim();
    }

    /**
     * Accepts any reply that contains OK anywhere, in any case; anything else ends the step with
     * an IOException.
     */
    private static void requireOk(String response) throws IOException {
        if (!response.toUpperCase(Locale.US).contains("OK"))
            throw new IOException("Adaptér nepotvrdil inicializaci: " + response.trim());
    }

    /**
     * Every command and reply goes to the telemetry log.
     */
    private String query(PromptChannel channel, String command, long timeoutMs) throws Exception {
        telemetry.log("> " + command);
        String response = channel.command(command, timeoutMs);
        telemetry.log(response.trim());
        return response;
    }

    /**
     * Holds the telemetry lock while computing fuel, trip and the CSV row, so they all see one
     * snapshot; the black box, host, style, eco and alarm work runs after the lock is released.
     */
    private void recordSample(int session) throws InterruptedException {
        long now = host.now();
        Telemetry.Snapshot snap;
        CsvRecorder.Sample sample;
        synchronized (telemetry) {
            ensure(session);
            snap = snapshot();
            double rate;
            String source;
            boolean estimated;
            // Phone mode has no fuel data; DEMO takes the simulated fuel rate; a live ECU goes
            // through FuelModel, which may estimate from other metrics.
            if (phoneMode) {
                rate = Double.NaN;
                source = "PHONE";
                estimated = false;
                fuelText = "Telefon · spotřeba a údaje motoru nejsou dostupné bez OBD.";
            } else if (snap.state == Telemetry.State.DEMO) {
                // DEMO uses the simulated fuel rate.
                rate = snap.fresh(Metric.FUEL_RATE, now);
                source = "DEMO";
                estimated = false;
                fuelText = "DEMO · hodnoty jsou simulované, nepocházejí z auta.";
            } else {
                FuelModel.Result fuel = FuelModel.compute(host.fuelProfile(),
                        metric -> snap.fresh(metric, now));
                rate = fuel.lph;
                source = fuel.source;
                estimated = fuel.estimated;
                fuelText = fuel.description;
            }
            lph = rate;
            fuelSource = source;
            // The trip computer gets a NaN speed when the speed value is stale; the estimated flag
            // comes from FuelModel only.
            trip.sample(now, snap.fresh(Metric.SPEED, now), rate, estimated);
            Gps location = host.recordLocation() ? host.location() : null;
            sample = new CsvRecorder.Sample(
                    snap.state == Telemetry.State.DEMO, System.currentTimeMillis(), now, CsvRecorder.Sample.values(snap, now),
                    rate, source, trip.distanceKm(), trip.fuelLitres(), trip.averageL100(),
                    location, phoneMode ? phoneMotion.acceleration(now) : Double.NaN, host.sensorG());
            // Dictionary values are captured with the sample; extendedValues() takes the map lock
            // inside the telemetry lock.
            sample.parameters = RecordedParameters.capture(snap, extendedValues(), now);
            // A failed write closes the recording and says so in the status, but the session keeps
            // running.
            try { recorder.row(sample, now); }
            catch (IOException e) {
                // A failed write ends the recording, not the session.
                telemetry.log("ZÁZNAM: " + e.getMessage());
                closeRecording();
                telemetry.status(snap.state, "Ukládání záznamu selhalo: " + e.getMessage());
            }
            // The Light time cap: after 10 minutes, the recording is closed.
            if (recorder.active() && !host.feature(Entitlement.Feature.RECORDING)
                    && recordingStartedAt >= 0
                    && now - recordingStartedAt > 10*60_000L) {
                // Example: with a recording started at 0 and no RECORDING feature, the first
                // sample after 600 000 ms closes it.
                closeRecording();
                telemetry.status(snap.state,
                        "Záznam ukončen po 10 minutách (edice Light). "
                        + "Neomezené záznamy jsou v edici Profi.");
            }
        }
        // The black box gets every sample, even when nothing is being recorded to CSV.
        blackBox.add(sample);
        try { host.sample(sample, snap); } catch (RuntimeException e) {
            telemetry.log("Vzorek: " + e.getMessage());
        }
        tripStats.add(sample.epochMs, snap, now);
        // Speed falls back to GPS, the pedal to the throttle.
        double speed = snap.fresh(Metric.SPEED, now);
        // GPS speed is used only if it is fresh at the sample's wall time.
        if (Double.isNaN(speed) && sample.gps != null && sample.gps.fresh(sample.epochMs))
            speed = sample.gps.speedKmh;
        double pedal = snap.fresh(Metric.PEDAL_D, now);
        if (Double.isNaN(pedal)) pedal = snap.fresh(Metric.THROTTLE, now);
        // The eco hint is replaced on every sample and may be null.
        ecoHint = eco.add(now, snap, lph);

        // style.add() reports a hard braking event, which triggers the black box with the
        // after-event span.
        if (style.add(now, speed, snap.fresh(Metric.RPM, now), pedal,
                snap.fresh(Metric.LOAD, now), lph, snap.fresh(Metric.COOLANT, now)))
            event(Events.Type.HARSH_BRAKE, "Prudké brzdění",
                        "Zpomalení přes 6 m/s² při " + Metric.SPEED.format(speed) + " km/h", true, true);

        // Alarms are not evaluated in DEMO, so simulated values never raise them.
        if (host.feature(Entitlement.Feature.ALARMS) && snap.state != Telemetry.State.DEMO)
        for (String alarm : alarms.evaluate(host.alarmRules(), snap, now))
            event(Events.Type.ALARM, "Alarm", alarm, true, true);
        try {
            // A black box file is reported to the host and logged, and the note also goes straight
            // into the event list, without markers or host onEvent.
            File blackBoxFile = blackBox.poll(sample.epochMs, host.recordingsDirectory());
            if (blackBoxFile != null) {
                notifyRecordingFinished(blackBoxFile);
                telemetry.log("Černá skříňka: " + blackBoxFile.getName());
                // Also in the event list.
                telemetry.event(new Events.Event(System.currentTimeMillis(), now, Events.Type.INFO,
                        "Černá skříňka uložena", blackBoxFile.getName()));
            }
        } catch (IOException e) {
            telemetry.log("Černá skříňka: " + e.getMessage());
        }
    }
}
