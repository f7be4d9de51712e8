/*
 * Runs short guided diagnostic tests as small state machines that are driven by repeated update
 * calls. Each call passes a telemetry snapshot, the current time in milliseconds and a diagnostic
 * report. The caller builds a test with create and can call missing to see whether the car
 * supplies the needed metrics. It then calls update until done() turns true, showing instruction()
 * and progress() along the way and reading results() at the end. Window gathers the average,
 * minimum and maximum of a value over time, and tests reset it when conditions leave the required
 * range. Each test ends by adding Verdicts and calling finish, after which every further update
 * returns at once.
 */
package cz.daltabex.obdmonitor.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Průvodce krátkými diagnostickými testy: baterie a alternátor, termostat,
 * lambda sonda, podsávání (palivové korekce) a připravenost na emise.
 *
 * Vyhodnocení běží na řídkém vzorku z ELM327, proto jsou výsledky jen
 * orientační.
 */
public final class GuidedTests {

    /**
     * The class only holds static members and nested types, so it has no instances.
     */
    private GuidedTests() { }

    /**
     * Each kind carries a label and a short description for display; create maps every constant to
     * its test class.
     */
    public enum Kind {
        BATTERY("Baterie a alternátor",
                "Napětí na volnoběh, pod zátěží a ve vyšších otáčkách."),
        THERMOSTAT("Termostat a chlazení",
                "Průběh zahřívání ze studeného motoru."),
        LAMBDA("Lambda sonda", "Kmitání sondy před katalyzátorem a klid sondy za ním."),
        VACUUM("Podsávání a palivové korekce",
                "Korekce na volnoběh a ve 2500 ot/min."),
        EMISSIONS("Připravenost na emise / STK",
                "Kontrolka, závady a dokončení samotestů.");

        public final String label;
        public final String description;

        Kind(String label, String description) {
            this.label = label;
            this.description = description;
        }
    }

    /**
     * INFO marks verdicts that report measured values rather than judging them.
     */
    public enum Level { OK, WARN, FAIL, INFO }

    /**
     * An immutable result line that a test adds to its results list.
     */
    public static final class Verdict {
        public final Level level;
        public final String title;
        public final String text;

        Verdict(Level level, String title, String text) {
            this.level = level;
            this.title = title;
            this.text = text;
        }
    }

    /**
     * Shared state for all tests: step counts the stage within a test, stepStart anchors the timer
     * read by inStep, progress runs from 0 to 100, and only finish sets done.
     */
    public abstract static class Test {
        public final Kind kind;
        protected final List<Verdict> results = new ArrayList<>();
        protected String instruction = "";
        protected int progress;
        protected boolean done;
        /**
         * A value of -1 means no step timer has started yet; inStep starts it on its first call.
         */
        protected long stepStart = -1;
        protected int step;

        Test(Kind kind) { this.kind = kind; }

        /** Metriky, které test čte. */
        public abstract List<Metric> metrics();

        /**
         * Proč test nemůže proběhnout ({@code null} = může): vypíše povinné
         * metriky, které auto neposkytuje.
         */
        public String missing(Set<Metric> supported) {
            // Collects the labels of required metrics that are not in the supported set, in the
            // order required() lists them. For example, Battery with only VOLTAGE supported gets a
            // message naming the label of RPM.
            List<String> gone = new ArrayList<>();
            for (Metric m : required()) {
                if (!supported.contains(m)) gone.add(m.label);
            }
            // Returns null when every required metric is present, which is the signal that the
            // test may run.
            if (gone.isEmpty()) return null;
            return "Test potřebuje údaje, které auto neposkytuje: "
                    + String.join(", ", gone) + ".";
        }

        /** Metriky, bez kterých test nemůže běžet; výchozí jsou všechny z {@link #metrics()}. */
        protected List<Metric> required() { return metrics(); }

        /** Jeden krok testu s aktuálním snímkem telemetrie a diagnostiky. */
        public abstract void update(Telemetry.Snapshot snapshot, long now,
                                    DiagnosticReport report);

        public String instruction() { return instruction; }
        public int progress() { return progress; }
        public boolean done() { return done; }
        /**
         * Returns a new ArrayList copy, so callers cannot change the test's internal list.
         */
        public List<Verdict> results() { return new ArrayList<>(results); }

        /**
         * Moves to the next stage and restarts the stage timer, so inStep counts from zero in the
         * new step.
         */
        protected void next(long now) {
            step++;
            stepStart = now;
        }

        /** Doba od začátku aktuálního kroku (první volání krok odstartuje). */
        protected long inStep(long now) {
            // Before the first next() call the timer is unset, so the first inStep call in step 0
            // starts it at that moment.
            if (stepStart < 0) stepStart = now;
            return now - stepStart;
        }

        /**
         * Sets progress to exactly 100; each test caps its own progress below that, so 100 appears
         * only here.
         */
        protected void finish() {
            done = true;
            progress = 100;
            instruction = "Hotovo. Výsledky jsou orientační – podezření ověř v servisu.";
        }

        // --- společné nástroje ---

        static double value(Telemetry.Snapshot s, Metric m, long now) {
            // Every test reads metrics through this helper and treats a NaN result as no usable
            // reading.
            return s.fresh(m, now);
        }

        /**
         * Formats a number with the given count of decimals by delegating to DrivingStyle.fmt.
         */
        static String fmt(double d, int dec) { return DrivingStyle.fmt(d, dec); }
    }

    /**
     * EMISSIONS shares the default branch, so any constant not listed above would also get an
     * Emissions test.
     */
    public static Test create(Kind kind) {
        switch (kind) {
            case BATTERY: return new Battery();
            case THERMOSTAT: return new Thermostat();
            case LAMBDA: return new Lambda();
            case VACUUM: return new Vacuum();
            case EMISSIONS: default: return new Emissions();
        }
    }

    // ---------------------------------------------------------------- sdílené

    /** Průměr, minimum a maximum okna v čase. */
    static final class Window {
        /**
         * min and max start at the infinities, so the first add sets both of them to that sample.
         */
        double sum, min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
        int n;
        /**
         * A value of -1 marks an empty window; the first add fixes the start time.
         */
        long since = -1;

        void reset() {
            sum = 0;
            n = 0;
            since = -1;
            min = Double.POSITIVE_INFINITY;
            max = Double.NEGATIVE_INFINITY;
        }

        /**
         * age is measured from the first sample added after a reset, not from the reset itself.
         */
        void add(double v, long now) {
            if (since < 0) since = now;
            sum += v;
            n++;
            min = Math.min(min, v);
            max = Math.max(max, v);
        }

        /**
         * An empty window has age 0 and a NaN average.
         */
        long age(long now) { return since < 0 ? 0 : now - since; }
        double avg() { return n == 0 ? Double.NaN : sum / n; }
    }

    // ---------------------------------------------------------------- baterie

    static final class Battery extends Test {

        /**
         * Each battery stage needs 10 s of qualifying samples before its average is taken.
         */
        private static final long HOLD_MS = 10_000;

        private final Window w = new Window();
        /**
         * Each value stays NaN until its stage has collected a full window.
         */
        private double idle = Double.NaN, loaded = Double.NaN, revs = Double.NaN;

        Battery() { super(Kind.BATTERY); }

        @Override
        public List<Metric> metrics() {
            return Arrays.asList(Metric.VOLTAGE, Metric.RPM);
        }

        @Override
        public void update(Telemetry.Snapshot s, long now, DiagnosticReport r) {
            // Once finish has run, further snapshots are ignored.
            if (done) return;
            double v = value(s, Metric.VOLTAGE, now);
            double rpm = value(s, Metric.RPM, now);
            // Bez napětí nebo otáček nejde vyhodnotit ani první krok.
            if (Double.isNaN(v) || Double.isNaN(rpm)) {
                instruction = "Čekám na napětí a otáčky…";
                return;
            }

            switch (step) {
                case 0:
                    instruction = "1/3 · Nastartuj, nech motor na volnoběh a vypni "
                            + "spotřebiče (světla, topení, rádio).";
                    // Idle means rpm strictly between 500 and 1200. Leaving that range clears the
                    // window, so the 10 s must be continuous.
                    if (rpm > 500 && rpm < 1200) {
                        w.add(v, now);
                        // HOLD_MS / 30 is 333 ms per percent with integer division, so after 5,000
                        // ms progress is 5000 / 333 = 15, and the value is capped at 30.
                        progress = (int) Math.min(30, w.age(now) / (HOLD_MS / 30));
                        if (w.age(now) >= HOLD_MS) {
                            idle = w.avg();
                            w.reset();
                            next(now);
                        }
                    } else {
                        w.reset();
                    }
                    break;
                case 1:
                    // The user gets 15 s to switch on the loads. For example, inStep 4,200 gives
                    // left 10,800, which is shown as "10 s", and Math.max keeps the countdown at 0
                    // after it runs out.
                    long left = 15_000 - inStep(now);
                    instruction = "2/3 · Zapni dálková světla, ventilátor topení na "
                            + "maximum a vyhřívání zadního okna. Měřím za "
                            + Math.max(0, left / 1000) + " s…";
                    // Sampling starts only after the 15 s pause, within a wider rpm range of 500
                    // to 1300. This step has no else branch, so the window keeps its first sample
                    // time across readings outside that range.
                    if (inStep(now) > 15_000 && rpm > 500 && rpm < 1300) {
                        w.add(v, now);
                        // This stage fills progress from 30 to 60 at the same rate as step 0.
                        progress = 30 + (int) Math.min(30, w.age(now) / (HOLD_MS / 30));
                        if (w.age(now) >= HOLD_MS) {
                            loaded = w.avg();
                            w.reset();
                            next(now);
                        }
                    }
                    break;
                case 2:
                    instruction = "3/3 · Spotřebiče nech zapnuté a drž otáčky kolem "
                            + "2000 ot/min (10 s).";
                    // Raised rpm means strictly between 1700 and 2600. Leaving that range clears
                    // the window, as in step 0.
                    if (rpm > 1700 && rpm < 2600) {
                        w.add(v, now);
                        // HOLD_MS / 39 is 256 ms per percent, so this stage fills progress from 60
                        // up to at most 99.
                        progress = 60 + (int) Math.min(39, w.age(now) / (HOLD_MS / 39));
                        if (w.age(now) >= HOLD_MS) {
                            revs = w.avg();
                            // step is not advanced here, because evaluate ends with finish and the
                            // done guard stops further updates.
                            evaluate();
                        }
                    } else {
                        w.reset();
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Grades the idle voltage from the top down: above 15.0 fails, from 13.2 is OK, from 12.6
         * warns, and anything lower fails. For example, 14.1 V gives OK, 12.9 V gives WARN and
         * 12.2 V gives FAIL.
         */
        private void evaluate() {
            results.add(new Verdict(Level.INFO, "Naměřeno",
                    "Volnoběh " + fmt(idle, 2) + " V · se zátěží " + fmt(loaded, 2)
                            + " V · 2000 ot/min se zátěží " + fmt(revs, 2)
                            + " V (napětí měří řídicí jednotka)."));

            if (idle > 15.0) {
                results.add(new Verdict(Level.FAIL, "Přebíjení",
                        "Napětí nad 15 V – možná vadný regulátor alternátoru. "
                                + "Hrozí poškození baterie a elektroniky."));
            } else if (idle >= 13.2) {
                results.add(new Verdict(Level.OK, "Nabíjení v pořádku",
                        "Alternátor na volnoběh nabíjí (" + fmt(idle, 2) + " V)."));
            } else if (idle >= 12.6) {
                results.add(new Verdict(Level.WARN, "Nízké nabíjecí napětí",
                        "Auta s inteligentním dobíjením (start-stop) někdy nabíjejí "
                                + "jen kolem 12,5–13 V. Jinak může jít o slabý "
                                + "alternátor nebo špatný kontakt."));
            } else {
                results.add(new Verdict(Level.FAIL, "Alternátor nenabíjí",
                        "Napětí za chodu pod 12,6 V – baterie se vybíjí. Zkontroluj "
                                + "alternátor, řemen a kabely."));
            }

            // Warns when the loads pulled the voltage down by more than 0.6 V and 2000 rpm did not
            // bring it back to 13 V. For example, idle 14.0, loaded 13.2 and revs 12.8 gives a
            // warning. A comparison with NaN is false, so a missing value falls through to the
            // next branch.
            if (!Double.isNaN(loaded) && idle - loaded > 0.6 && revs < 13.0) {
                results.add(new Verdict(Level.WARN, "Pokles pod zátěží",
                        "Se zapnutými spotřebiči napětí výrazně kleslo a ani "
                                + "ve vyšších otáčkách se nezvedlo – alternátor "
                                + "nestačí."));
            } else if (!Double.isNaN(revs) && revs >= 13.2) {
                results.add(new Verdict(Level.OK, "Výkon alternátoru",
                        "Ve 2000 ot/min alternátor zátěž pokryje."));
            }

            // Skutečný stav baterie (kapacitu) z OBD nelze měřit – řekneme to
            // přímo, ať uživatel nehledá něco, co tu není.
            results.add(new Verdict(Level.INFO, "Baterie",
                    "Stav samotné baterie (kapacitu) z OBD změřit nejde – při "
                            + "potížích se startováním ji nech otestovat testerem."));
            // finish marks the test done, so this evaluation runs only once.
            finish();
        }
    }

    // --------------------------------------------------------------- termostat

    static final class Thermostat extends Test {

        /**
         * startTemp and started are set once, on the first reading taken from a cold engine.
         */
        private double startTemp = Double.NaN;
        private double maxTemp = Double.NEGATIVE_INFINITY;
        private long started = -1;
        /**
         * The time of the first reading at or above 80 °C, which is used for the warm-up duration.
         */
        private long reached80 = -1;
        /**
         * The plateau starts at the first reading at or above 82 °C; plateauMin and plateauMax
         * track the spread from then on.
         */
        private long plateauSince = -1;
        private double plateauMin = Double.POSITIVE_INFINITY;
        private double plateauMax = Double.NEGATIVE_INFINITY;

        Thermostat() { super(Kind.THERMOSTAT); }

        @Override
        public List<Metric> metrics() {
            return Arrays.asList(Metric.COOLANT, Metric.RPM, Metric.SPEED);
        }

        /** Bez teploty ani otáček nejde test vůbec začít měřit. */
        @Override
        protected List<Metric> required() {
            // Only coolant and rpm block the test, so missing does not reject a car that lacks
            // SPEED.
            return Arrays.asList(Metric.COOLANT, Metric.RPM);
        }

        @Override
        public void update(Telemetry.Snapshot s, long now, DiagnosticReport r) {
            if (done) return;
            double coolant = value(s, Metric.COOLANT, now);
            double rpm = value(s, Metric.RPM, now);
            // Bez chladicí kapaliny nebo otáček není co vyhodnotit.
            if (Double.isNaN(coolant) || Double.isNaN(rpm)) {
                instruction = "Čekám na teplotu chladicí kapaliny…";
                return;
            }

            // The first valid reading decides whether the test can run. A reading above 45 °C ends
            // it at once with an INFO verdict, plus an OK between 80 and 105 °C or a FAIL above
            // 105 °C. For example, 60 °C gives only the INFO verdict.
            if (started < 0) {
                // Test má smysl jen od studeného motoru.
                if (coolant > 45) {
                    results.add(new Verdict(Level.INFO, "Motor je zahřátý",
                            "Test termostatu potřebuje studený motor (pod 45 °C). "
                                    + "Zopakuj ho po delším stání, ideálně ráno."));
                    if (coolant >= 80 && coolant <= 105) {
                        results.add(new Verdict(Level.OK, "Provozní teplota",
                                "Motor je na provozní teplotě " + fmt(coolant, 0)
                                        + " °C."));
                    } else if (coolant > 105) {
                        results.add(new Verdict(Level.FAIL, "Vysoká teplota",
                                fmt(coolant, 0) + " °C – zkontroluj chlazení."));
                    }
                    finish();
                    return;
                }
                started = now;
                startTemp = coolant;
            }
            maxTemp = Math.max(maxTemp, coolant);
            long elapsed = now - started;

            instruction = "Jezdi normálně, motor se zahřívá: " + fmt(coolant, 0)
                    + " °C (start " + fmt(startTemp, 0) + " °C, "
                    + elapsed / 60000 + " min).";
            // Progress scales the temperature rise toward 88 °C onto 0–90 and is clamped to 0–95.
            // For example, a start of 20 °C and a reading of 54 °C give 34 / 68 * 90 = 45. The
            // Math.max(1, …) keeps the divisor positive.
            progress = (int) Math.max(0, Math.min(95,
                    (coolant - startTemp) / Math.max(1, 88 - startTemp) * 90));

            // This check runs before the plateau check below, so reached80 is always set by the
            // time the plateau starts.
            if (reached80 < 0 && coolant >= 80) reached80 = now;

            // Od 82 °C sledujeme, jak se teplota ustálí.
            if (coolant >= 82) {
                // Readings below 82 °C after the plateau has started do not reset it; they only
                // leave min and max unchanged.
                if (plateauSince < 0) {
                    plateauSince = now;
                    plateauMin = coolant;
                    plateauMax = coolant;
                }
                plateauMin = Math.min(plateauMin, coolant);
                plateauMax = Math.max(plateauMax, coolant);
            }

            // The overheating check comes before the plateau evaluation, so a reading above 108 °C
            // ends the test at once with a FAIL.
            if (coolant > 108) {
                results.add(new Verdict(Level.FAIL, "Přehřívání",
                        "Teplota " + fmt(coolant, 0) + " °C – možný zaseknutý "
                                + "termostat (zavřený), vadný ventilátor, nízká "
                                + "hladina kapaliny nebo čerpadlo. Zastav a nech "
                                + "motor vychladnout."));
                finish();
                return;
            }

            // The plateau is judged 3 minutes after it began. The warm-up minutes are truncated,
            // so reaching 80 °C after 14.5 minutes reports 14.
            if (plateauSince >= 0 && now - plateauSince >= 3 * 60_000) {
                long mins = (reached80 - started) / 60000;
                results.add(new Verdict(Level.INFO, "Průběh",
                        "Z " + fmt(startTemp, 0) + " °C na 80 °C za " + mins
                                + " min, pak teplota " + fmt(plateauMin, 0)
                                + "–" + fmt(plateauMax, 0) + " °C."));
                // The plateau warns if its spread is over 12 °C or its peak is over 105 °C. For
                // example, 84–98 °C is a spread of 14 and gives a WARN.
                if (plateauMax - plateauMin > 12 || plateauMax > 105) {
                    results.add(new Verdict(Level.WARN, "Kolísání teploty",
                            "Teplota na provozní hodnotě výrazně kolísá ("
                                    + fmt(plateauMin, 0) + "–" + fmt(plateauMax, 0)
                                    + " °C) – termostat nebo ventilátor může "
                                    + "pracovat nepravidelně."));
                } else {
                    results.add(new Verdict(Level.OK, "Termostat pracuje",
                            "Teplota se ustálila – termostat reguluje."));
                }
                if (mins > 20) {
                    results.add(new Verdict(Level.WARN, "Pomalé zahřívání",
                            "Zahřátí trvalo přes 20 minut – termostat může zůstávat "
                                    + "pootevřený (v zimě a při pomalé jízdě je "
                                    + "to i normální)."));
                }
                finish();
                return;
            }

            // This time limit applies only while 80 °C has never been reached; maxTemp supplies
            // the highest temperature for the message.
            if (elapsed > 25 * 60_000 && reached80 < 0) {
                results.add(new Verdict(Level.FAIL, "Motor se nezahřeje",
                        "Po 25 minutách provozu má motor jen " + fmt(maxTemp, 0)
                                + " °C. Typicky termostat zaseknutý v otevřené "
                                + "poloze (spojeno s kódem P0128). Zvyšuje "
                                + "spotřebu a opotřebení."));
                finish();
            }
        }
    }

    // --------------------------------------------------------------- lambda

    static final class Lambda extends Test {

        /**
         * The upstream signal must be sampled for 30 s without interruption.
         */
        private static final long MIN_MS = 30_000;

        /**
         * w holds the upstream signal, either in volts or as λ, and down holds the downstream
         * sensor's voltage.
         */
        private final Window w = new Window();
        private final Window down = new Window();
        /**
         * crossings counts changes of side around 0.45 V. lastSide holds the last side that was
         * not zero and is NaN until the first sample.
         */
        private int crossings;
        private double lastSide = Double.NaN;
        private long first = -1;
        private boolean wideband;

        Lambda() { super(Kind.LAMBDA); }

        @Override
        public List<Metric> metrics() {
            return Arrays.asList(Metric.O2, Metric.O2_B1S2, Metric.LAMBDA,
                    Metric.RPM, Metric.COOLANT, Metric.FUEL_SYSTEM);
        }

        @Override
        public String missing(Set<Metric> supported) {
            // The test needs an upstream signal, either O2 or LAMBDA, plus rpm and coolant.
            // O2_B1S2 and FUEL_SYSTEM are optional and only add checks when present.
            if (!supported.contains(Metric.O2) && !supported.contains(Metric.LAMBDA)) {
                return "Auto neposkytuje signál lambda sondy před katalyzátorem (PID 14 ani 24).";
            }
            if (!supported.contains(Metric.RPM) || !supported.contains(Metric.COOLANT)) {
                return "Test potřebuje otáčky a teplotu chladicí kapaliny.";
            }
            return null;
        }

        @Override
        public void update(Telemetry.Snapshot s, long now, DiagnosticReport r) {
            if (done) return;
            double rpm = value(s, Metric.RPM, now);
            double coolant = value(s, Metric.COOLANT, now);
            double o2 = value(s, Metric.O2, now);
            double lambda = value(s, Metric.LAMBDA, now);
            double fuelSys = value(s, Metric.FUEL_SYSTEM, now);
            double down2 = value(s, Metric.O2_B1S2, now);

            // The sensor type is worked out again on every update: the test treats the signal as λ
            // only when O2 is missing and LAMBDA is present. Its value at evaluation time decides
            // how the samples are read.
            wideband = Double.isNaN(o2) && !Double.isNaN(lambda);

            // A cold or unknown coolant temperature returns before the ready check, so the
            // collected samples are kept.
            if (Double.isNaN(coolant) || coolant < 75) {
                instruction = "Zahřej motor na provozní teplotu (nyní "
                        + (Double.isNaN(coolant) ? "—" : fmt(coolant, 0)) + " °C).";
                return;
            }

            // Ready means rpm strictly between 1800 and 3200, and a fuel system value that is
            // either absent or 2. The value 2 is the state for which the instruction reports
            // active mixture regulation.
            boolean ready = !Double.isNaN(rpm) && rpm > 1800 && rpm < 3200
                    && (Double.isNaN(fuelSys) || fuelSys == 2);
            instruction = "Drž otáčky 2000–3000 ot/min na místě 30 s"
                    + (Double.isNaN(fuelSys) ? "" : (fuelSys == 2
                    ? " (regulace směsi aktivní)" : " – čekám na uzavřenou regulační smyčku"))
                    + ".";
            // Any update that is not ready throws away all collected data, so the 30 s window must
            // be unbroken.
            if (!ready) {
                w.reset();
                down.reset();
                crossings = 0;
                lastSide = Double.NaN;
                first = -1;
                progress = 0;
                return;
            }

            double sig = wideband ? lambda : o2;
            // A moment with neither upstream reading fresh is skipped, so no NaN enters the window.
            if (Double.isNaN(sig)) return;
            w.add(sig, now);
            // Downstream samples are added only when that sensor reports; its sample count decides
            // later whether the catalyst is judged.
            if (!Double.isNaN(down2)) down.add(down2, now);

            if (first < 0) first = now;

            // Kmitání: spočti přechody přes 0,45 V (střed úzkopásmové sondy).
            if (!wideband) {
                // signum gives 1 above 0.45, -1 below and 0 exactly at 0.45. A zero never counts
                // and never replaces lastSide, so the readings 0.2, 0.45 and 0.7 count as one
                // crossing.
                double side = Math.signum(sig - 0.45);
                if (!Double.isNaN(lastSide) && side != 0 && side != lastSide) {
                    crossings++;
                }
                if (side != 0) lastSide = side;
            }

            // MIN_MS / 100 is 300 ms per percent, capped at 99 until evaluation finishes the test.
            progress = (int) Math.min(99, (now - first) / (MIN_MS / 100));
            if (now - first >= MIN_MS) {
                // The elapsed time is passed in seconds; for example, 30,400 ms becomes 30.4.
                evaluate((now - first) / 1000.0);
            }
        }

        private void evaluate(double span) {
            if (wideband) {
                // Širokopásmová sonda měří složení směsi; hodnotí se regulace
                // na λ = 1.
                double avg = w.avg();
                results.add(new Verdict(Level.INFO, "Širokopásmová sonda",
                        "Průměrná λ " + fmt(avg, 3) + " (rozsah "
                                + fmt(w.min, 3) + "–" + fmt(w.max, 3) + ")."));
                // The average λ must lie strictly between 0.97 and 1.03 to count as regulated.
                if (avg > 0.97 && avg < 1.03) {
                    results.add(new Verdict(Level.OK, "Regulace směsi",
                            "Směs se drží kolem λ = 1 – sonda a regulace fungují."));
                } else {
                    results.add(new Verdict(Level.WARN, "Odchylka směsi",
                            "Průměr mimo 0,97–1,03 při regulaci – sonda, podsávání "
                                    + "nebo dávkování paliva."));
                }
            } else {
                // One full cycle crosses the midpoint twice. For example, 24 crossings over 30 s
                // give 24 / 2 / 30 = 0.4, which meets the 0.3 threshold for OK.
                double cyclesPerSec = crossings / 2.0 / span;
                results.add(new Verdict(Level.INFO, "Sonda před katalyzátorem",
                        "Napětí " + fmt(w.min, 2) + "–" + fmt(w.max, 2) + " V, přibližně "
                                + fmt(cyclesPerSec, 2) + " přepnutí za sekundu."));
                // The checks go in order: a maximum below 0.55 V fails as always lean, then a
                // minimum above 0.35 V fails as always rich. OK needs a minimum below 0.2, a
                // maximum above 0.7 and at least 0.3 cycles per second; anything else warns.
                if (w.max < 0.55) {
                    results.add(new Verdict(Level.FAIL, "Signál stále chudý",
                            "Sonda neukazuje bohatou směs – podsávání, nízký "
                                    + "tlak paliva nebo vadná sonda."));
                } else if (w.min > 0.35) {
                    results.add(new Verdict(Level.FAIL, "Signál stále bohatý",
                            "Sonda neukazuje chudou směs – bohatá směs nebo vadná "
                                    + "sonda."));
                } else if (w.min < 0.2 && w.max > 0.7 && cyclesPerSec >= 0.3) {
                    results.add(new Verdict(Level.OK, "Sonda kmitá",
                            "Rozsah i kmitání odpovídají funkční sondě."));
                } else {
                    results.add(new Verdict(Level.WARN, "Líná sonda",
                            "Malý rozsah nebo pomalé kmitání – sonda může stárnout. "
                                    + "Pozor: ELM327 vzorkuje pomalu, výsledek je "
                                    + "orientační."));
                }
            }

            // The catalyst is judged only with more than 10 downstream samples. For example,
            // 0.60–0.75 V has a range of 0.15 and an average above 0.45, which gives OK. A range
            // between 0.25 and 0.45 adds only the INFO line.
            if (down.n > 10) {
                double downRange = down.max - down.min;
                results.add(new Verdict(Level.INFO, "Sonda za katalyzátorem",
                        "Napětí " + fmt(down.min, 2) + "–" + fmt(down.max, 2) + " V."));
                if (downRange < 0.25 && down.avg() > 0.45) {
                    results.add(new Verdict(Level.OK, "Katalyzátor",
                            "Sonda za katalyzátorem je klidná – katalyzátor ukládá "
                                    + "kyslík."));
                } else if (downRange > 0.45) {
                    results.add(new Verdict(Level.WARN, "Katalyzátor",
                            "Sonda za katalyzátorem kmitá podobně jako přední – "
                                    + "účinnost katalyzátoru může být nízká "
                                    + "(kód P0420)."));
                }
            }
            finish();
        }
    }

    // --------------------------------------------------------------- podtlak

    static final class Vacuum extends Test {

        private final Window w = new Window();
        /**
         * Averages of the combined fuel trim at idle and at 2500 rpm; each stays NaN until its
         * stage completes.
         */
        private double idle = Double.NaN, cruise = Double.NaN;

        Vacuum() { super(Kind.VACUUM); }

        @Override
        public List<Metric> metrics() {
            return Arrays.asList(Metric.SHORT_TRIM, Metric.LONG_TRIM,
                    Metric.RPM, Metric.COOLANT);
        }

        @Override
        public void update(Telemetry.Snapshot s, long now, DiagnosticReport r) {
            if (done) return;
            double st = value(s, Metric.SHORT_TRIM, now);
            double lt = value(s, Metric.LONG_TRIM, now);
            double rpm = value(s, Metric.RPM, now);
            double coolant = value(s, Metric.COOLANT, now);

            // The warm-up gate comes first, so the trims are read only from a warm engine.
            if (Double.isNaN(coolant) || coolant < 75) {
                instruction = "Zahřej motor na provozní teplotu (nyní "
                        + (Double.isNaN(coolant) ? "—" : fmt(coolant, 0)) + " °C).";
                return;
            }
            // Kombinovaná korekce (short + long) – dohromady říkají, o kolik
            // řídicí jednotka směs upravuje.
            if (Double.isNaN(st) || Double.isNaN(lt) || Double.isNaN(rpm)) {
                instruction = "Čekám na palivové korekce…";
                return;
            }
            // For example, a short trim of +6 and a long trim of +9 give a combined correction of
            // +15 %.
            double combined = st + lt;

            if (step == 0) {
                instruction = "1/2 · Nech motor 30 s na volnoběh, spotřebiče vypnuté.";
                // Idle means rpm strictly between 500 and 1100 for 30 s without a break. 30000 /
                // 49 is 612 ms per percent, and progress is capped at 49.
                if (rpm > 500 && rpm < 1100) {
                    w.add(combined, now);
                    progress = (int) Math.min(49, w.age(now) / (30_000 / 49));
                    if (w.age(now) >= 30_000) {
                        idle = w.avg();
                        w.reset();
                        next(now);
                    }
                } else {
                    w.reset();
                }
            } else {
                instruction = "2/2 · Drž otáčky kolem 2500 ot/min (20 s).";
                // Cruise means rpm strictly between 2200 and 2900 for 20 s. 20000 / 49 is 408 ms
                // per percent, which fills progress from 50 to 99.
                if (rpm > 2200 && rpm < 2900) {
                    w.add(combined, now);
                    progress = 50 + (int) Math.min(49, w.age(now) / (20_000 / 49));
                    if (w.age(now) >= 20_000) {
                        cruise = w.avg();
                        // step stays at 1, because evaluate ends with finish.
                        evaluate();
                    }
                } else {
                    w.reset();
                }
            }
        }

        private void evaluate() {
            results.add(new Verdict(Level.INFO, "Celková korekce (krátkodobá + dlouhodobá)",
                    "Volnoběh " + sign(idle) + " % · 2500 ot/min " + sign(cruise)
                            + " %."));

            // The first matching branch wins. For example, idle +14 and cruise +4 meet 4 < 14 − 6
            // and fail as a likely vacuum leak, while idle +14 and cruise +12 miss that test and
            // warn as lean everywhere.
            if (Math.abs(idle) <= 8 && Math.abs(cruise) <= 8) {
                results.add(new Verdict(Level.OK, "Korekce v pořádku",
                        "Řídicí jednotka nemusí směs výrazně opravovat."));
            } else if (idle > 10 && cruise < idle - 6) {
                results.add(new Verdict(Level.FAIL, "Pravděpodobně podsávání",
                        "Chudá směs hlavně na volnoběh, ve vyšších otáčkách se "
                                + "zlepší – typicky falešný vzduch (hadice podtlaku, "
                                + "těsnění sání, ventil odvětrání klikové skříně)."));
            } else if (idle > 10 && cruise > 10) {
                results.add(new Verdict(Level.WARN, "Chudá směs ve všech režimech",
                        "Spíše měření vzduchu (znečištěný MAF), nízký tlak paliva "
                                + "nebo ucpané vstřikovače."));
            } else if (idle < -10 && cruise < -10) {
                results.add(new Verdict(Level.WARN, "Bohatá směs",
                        "Vysoký tlak paliva, protékající vstřikovače, odvětrání "
                                + "nádrže (EVAP) nebo chybné měření vzduchu."));
            } else {
                results.add(new Verdict(Level.WARN, "Zvýšené korekce",
                        "Korekce jsou mimo ±8 %, ale bez jasného vzoru – sleduj "
                                + "jejich vývoj v Trendech."));
            }
            finish();
        }

        private static String sign(double v) {
            // Adds a plus sign only to positive values; zero gets no prefix.
            return (v > 0 ? "+" : "") + fmt(v, 1);
        }
    }

    // ---------------------------------------------------------------- emise

    static final class Emissions extends Test {

        Emissions() { super(Kind.EMISSIONS); }

        // Připravenost i závady dodává diagnostický report, živé metriky
        // test nepotřebuje.
        @Override
        public List<Metric> metrics() { return Collections.emptyList(); }

        /** Nepotřebuje žádnou metriku, proběhnout může vždy. */
        @Override
        public String missing(Set<Metric> supported) { return null; }

        @Override
        public void update(Telemetry.Snapshot s, long now, DiagnosticReport r) {
            if (done) return;
            // Until a report with readiness data arrives, the test only shows a loading message
            // with progress held at 20.
            if (r == null || r.readiness == null) {
                instruction = "Načítám diagnostiku (kontrolka, závady, readiness)…";
                progress = 20;
                return;
            }
            Diagnostics.Readiness rd = r.readiness;
            // A missing list of confirmed codes counts as zero codes.
            int confirmed = r.confirmed == null ? 0 : r.confirmed.codes.size();

            // Collects the names of monitors that are not complete, in the order the report lists
            // them.
            List<String> pending = new ArrayList<>();
            for (Diagnostics.Monitor m : rd.monitors) {
                if (!m.complete) pending.add(m.name);
            }

            if (rd.mil) {
                results.add(new Verdict(Level.FAIL, "Svítí kontrolka motoru",
                        "S rozsvícenou kontrolkou auto při měření emisí neuspěje. "
                                + "Nejdřív oprav závadu."));
            }
            if (confirmed > 0) {
                results.add(new Verdict(Level.FAIL, "Potvrzené závady",
                        confirmed + " potvrzených kódů v řídicí jednotce motoru."));
            }
            // A single pending monitor whose name contains "EVAP" only warns. Any other pending
            // set fails and lists every name.
            if (pending.isEmpty()) {
                results.add(new Verdict(Level.OK, "Samotesty dokončené",
                        "Všechny podporované monitory jsou dokončené."));
            } else if (pending.size() == 1 && pending.get(0).contains("EVAP")) {
                results.add(new Verdict(Level.WARN, "Nedokončený EVAP",
                        "Jen test odvětrání nádrže – často se toleruje. "
                                + "Dokončí se po nočním stání a jízdě s nádrží "
                                + "mezi 1/4 a 3/4."));
            } else {
                results.add(new Verdict(Level.FAIL, "Nedokončené samotesty",
                        String.join(", ", pending) + "."));
            }
            // Adds a hint for each pending monitor that tip recognises; names it returns null for
            // get no hint.
            for (String p : pending) {
                String how = tip(p);
                if (how != null) {
                    results.add(new Verdict(Level.INFO, "Jak dokončit: " + p, how));
                }
            }
            // Reports overall readiness only when the check-engine light is off, there are no
            // confirmed codes and no monitors are pending.
            if (!rd.mil && confirmed == 0 && pending.isEmpty()) {
                results.add(new Verdict(Level.OK, "Připraveno",
                        "Z pohledu OBD je auto připravené na měření emisí."));
            }
            results.add(new Verdict(Level.INFO, "Poznámka",
                    "Čerstvě smazané závady vynulují samotesty – po smazání je "
                            + "potřeba několik dní běžné jízdy."));
            // The first update that receives readiness data completes the whole test.
            finish();
        }

        /**
         * Matches the monitor name by substring, and the first check that matches wins. It returns
         * null for names that match none of the checks.
         */
        static String tip(String monitor) {
            if (monitor.contains("Katalyzátor")) {
                return "Po zahřátí jeď 10–15 minut ustálenou rychlostí 60–90 km/h.";
            }
            if (monitor.contains("Lambda sondy")) {
                return "Po zahřátí jeď ustáleně a pak nech motor 1–2 minuty na volnoběh.";
            }
            if (monitor.contains("Vyhřívání")) {
                return "Studený start a následná jízda – obvykle se dokončí sám během první jízdy.";
            }
            if (monitor.contains("EVAP")) {
                return "Noční stání (motor vychladlý), nádrž 1/4–3/4, pak klidná jízda.";
            }
            if (monitor.contains("EGR")) {
                return "Několikrát zpomal z 70 km/h na 40 km/h bez brzdění (brzdění motorem).";
            }
            if (monitor.contains("DPF")) {
                return "20–30 minut jízdy po dálnici nebo silnici 1. třídy.";
            }
            if (monitor.contains("Plnicí")) {
                return "Jízda s plynulými akceleracemi do středních otáček.";
            }
            if (monitor.contains("NOx") || monitor.contains("NMHC")) {
                return "Delší jízda na provozní teplotě, částečně mimo město.";
            }
            return null;
        }
    }
}
