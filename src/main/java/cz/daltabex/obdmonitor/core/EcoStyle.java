/*
 * Scores how economically and smoothly a trip is driven from a stream of telemetry samples. Each
 * add call advances time accumulators, counts acceleration, braking and pedal events with
 * hysteresis, and returns one debounced live hint. result() turns the accumulated totals into four
 * clamped category scores, an overall score, a verdict, tips and stats, and phoneResult() derives
 * a GPS-only variant from result(). All state is shared by these synchronized methods until
 * reset() clears it, and the rpm thresholds are fixed at construction from the fuel type.
 */
package cz.daltabex.obdmonitor.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Eco driving style evaluation of a trip. */
public final class EcoStyle {

    /** Category names. */
    public static final String SMOOTH = "Plynulost";
    /**
     * Like SMOOTH, these names are the keys Result.category matches with equals, so they must stay
     * distinct.
     */
    public static final String ECONOMY = "Úspornost";
    public static final String ENGINE = "Šetrnost k motoru";
    public static final String ANTICIPATION = "Předvídavost";

    /** Live one-line advisory, most important first. */
    public enum Hint {
        /**
         * Declaration order is the priority: add returns the first debounced hint in values()
         * order, so COLD beats everything and COAST, the only praise, shows only when no warning
         * is debounced.
         */
        COLD("Motor je studený – drž otáčky pod 2 500 a nešlapej naplno."),
        LUGGING("Podtáčíš motor – přeřaď, nízké otáčky pod plným plynem motoru škodí."),
        SHIFT_UP("Řaď výš – zbytečně vysoké otáčky zvyšují spotřebu."),
        HIGH_RPM("Velmi vysoké otáčky."),
        IDLE("Stojíš s běžícím motorem – při delším čekání ho vypni."),
        SPEED("Nad 130 km/h spotřeba prudce roste."),
        COAST("Dobře – brzdíš motorem, palivo se nespotřebovává.");
        public final String text;

        Hint(String text) {
            this.text = text;
        }

        /**
         * True only for COAST, so callers can style the one praise hint differently from the
         * warnings.
         */
        public boolean positive() {
            return this == COAST;
        }
    }

    /**
     * Score is 0..100 after cat() clamps it, or -1 where phoneResult has no basis for it.
     */
    public static final class Category {
        public final String name;
        public final int score;
        public final String verdict;

        Category(String name, int score, String verdict) {
            this.name = name;
            this.score = score;
            this.verdict = verdict;
        }
    }

    /**
     * Score -1 means too little data; the category list is then empty, as returned by result().
     * The lists and map are the instances the scoring methods built, stored as passed.
     */
    public static final class Result {
        public final int score;

        /**
         * Verdict "Výborná/Dobrá/Průměrná/Agresivní…". Phone-only result
         * uses its own wording "Plynulost a brzdění podle GPS", because it has
         * no fuel/engine data to justify the eco verdict.
         */
        public final String verdict;

        public final List<Category> categories;
        public final List<String> tips;
        /** Durations, counts and percentages for the detail view. */
        public final Map<String, String> stats;
        public final double km;
        public final double litres;
        public final double minutes;
        /**
         * NaN in the phone result, which has no fuel data.
         */
        private final double average;

        Result(int score, String verdict, List<Category> categories, List<String> tips,
                Map<String, String> stats, double km, double litres, double minutes, double average) {
            this.score = score;
            this.verdict = verdict;
            this.categories = categories;
            this.tips = tips;
            this.stats = stats;
            this.km = km;
            this.litres = litres;
            this.minutes = minutes;
            this.average = average;
        }

        public double averageL100() {
            return average;
        }

        /**
         * Linear search by name returning null when absent, e.g. category(SMOOTH) on a -1 result
         * from result() returns null.
         */
        public Category category(String name) {
            for (Category c : categories) if (c.name.equals(name)) return c;
            return null;
        }
    }

    // accumulators
    private final TripComputer fuelTrip = new TripComputer();
    /**
     * -1 before the first sample, which therefore gets dt 0.
     */
    private long last = -1;
    /**
     * Sliding window of (time ms, speed km/h) pairs, about 1.5 s long, that accel()
     * differentiates.
     */
    private final ArrayDeque<double[]> speeds = new ArrayDeque<>(); // t, speed km/h

    /**
     * Sliding window of (time ms, pedal %) pairs, about 0.6 s long, used for jerk detection.
     */
    private final ArrayDeque<double[]> pedals = new ArrayDeque<>();

    /**
     * Millisecond totals grown only by the capped dt in add; km is distance, and litres is
     * refreshed from the trip computer in result().
     */
    private double movingMs, idleMs, cruiseMs, cruiseEcoMs, lateShiftMs, lugMs;
    private double highRpmMs, coldMs, coastMs, speedingMs, km, litres, fuelSeenMs;
    private int harshAccel, harshBrake, jerks, brakings, lateBrakings, longIdles;
    /** Milder accelerations and brakings, counted separately from the harsh ones. */
    private int sharpAccel, sharpBrake;
    /**
     * Time-decayed aggressiveness: +6 per harsh accel, +8 per harsh brake,
     * +2 per sharper accel, +3 per sharper brake, halved every three
     * minutes of moving time.
     */
    private double recent;
    /**
     * With 180 s, 3 minutes of moving halves recent, e.g. a harsh brake's +8 decays to 4, and to 2
     * after 6 minutes.
     */
    static final double RECENT_HALF_LIFE_MS = 180_000;
    /** Per-hour rates are computed from at least half an hour of driving so
     * a short trip cannot inflate them. */
    static final double MIN_HOURS = 0.5;

    // edge-detection state
    private boolean inAccel, inBrake, inDecel, inSharpA, inSharpB;
    /**
     * -1 means unset. idleStart marks the current standstill, lastJerk limits jerks to one per 3
     * s, and lastPedalHigh is the last time the pedal exceeded 15 %.
     */
    private long idleStart = -1, lastJerk = -1, lastPedalHigh = -1;
    /** Debounce: a hint must survive this long before it is shown, so a
     * brief rpm spike does not flash a warning. */
    private static final long DEBOUNCE_MS = 3_000;

    private final FuelModel.Fuel fuelType;
    private final boolean diesel;
    /** Thresholds scale with fuel: diesel runs lower rpm legitimately. */
    private final double ecoRpm, shiftRpm, lugRpm, highRpm;
    /**
     * Start time of each hint's current uninterrupted activity; an entry is removed as soon as the
     * hint drops out.
     */
    private final EnumMap<Hint, Long> since = new EnumMap<>(Hint.class);

    /**
     * Every fuel other than DIESEL gets the higher petrol thresholds, e.g. ecoRpm 2300 instead of
     * 2000.
     */
    public EcoStyle(FuelModel.Fuel fuel) {
        this.fuelType = fuel;
        this.diesel = fuel == FuelModel.Fuel.DIESEL;
        this.ecoRpm = diesel ? 2000 : 2300;
        this.shiftRpm = diesel ? 2300 : 2700;
        this.lugRpm = diesel ? 1100 : 1300;
        this.highRpm = diesel ? 3300 : 4000;
    }

    public FuelModel.Fuel fuel() {
        return fuelType;
    }

    /**
     * Clears every accumulator, window, edge flag and debounce entry; the fuel type and thresholds
     * stay.
     */
    public synchronized void reset() {
        fuelTrip.reset();
        last = -1;
        speeds.clear();
        pedals.clear();
        movingMs = idleMs = cruiseMs = cruiseEcoMs = lateShiftMs = lugMs = 0;
        highRpmMs = coldMs = coastMs = speedingMs = km = litres = fuelSeenMs = 0;
        harshAccel = harshBrake = jerks = brakings = lateBrakings = longIdles = 0;
        sharpAccel = sharpBrake = 0;
        recent = 0;
        inAccel = inBrake = inDecel = inSharpA = inSharpB = false;
        idleStart = lastJerk = lastPedalHigh = -1;
        since.clear();
    }

    /** Accumulate one snapshot; returns the highest-priority current hint. */
    public synchronized Hint add(long now, Telemetry.Snapshot snap, double fuelPctPerSec) {
        double speed = snap.fresh(Metric.SPEED, now);
        double rpm = snap.fresh(Metric.RPM, now);
        double load = snap.fresh(Metric.LOAD, now);
        // Any reading may be NaN, which the overload below treats as unknown throughout.
        double pedal = pedal(snap, now);
        return add(now, speed, rpm, load, pedal,
                snap.fresh(Metric.COOLANT, now), fuelPctPerSec);
    }

    /**
     * Prefer fresh accelerator-pedal percentage. If it is missing, fall back
     * to throttle-valve position.
     */
    static double pedal(Telemetry.Snapshot snap, long now) {
        double value = snap.fresh(Metric.PEDAL_D, now);
        return Double.isNaN(value) ? snap.fresh(Metric.THROTTLE, now) : value;
    }

    public synchronized Hint add(long now, double speed, double rpm, double load,
                                 double pedal, double coolant, double fuelPctPerSec) {
        // dt is 0 for the first sample and for repeated or backward timestamps, and is capped at 2
        // s so a 10 s gap in data counts as only 2 s of driving.
        double dt = last < 0 || now <= last ? 0 : Math.min(2_000, now - last);
        last = now;
        fuelTrip.sample(now, speed, fuelPctPerSec, false);

        double acc = accel(now, speed); // m/s², NaN if unknown
        // Under 3 km/h counts as stationary; an unknown speed is neither moving nor idle.
        boolean moving = !Double.isNaN(speed) && speed >= 3;
        boolean engine = !Double.isNaN(rpm) && rpm > 300;

        EnumSet<Hint> current = EnumSet.noneOf(Hint.class);

        // Time totals and hints need dt > 0, so the first sample and repeated timestamps add
        // nothing here.
        if (dt > 0) {
            if (moving) {
                movingMs += dt;
                // km/h times milliseconds over 3,600,000 gives km, e.g. 90 km/h for 2000 ms adds
                // 0.05 km.
                km += speed * dt / 3_600_000.0;
                // decay only while moving
                recent *= Math.pow(0.5, dt / RECENT_HALF_LIFE_MS);
            }
            if (!Double.isNaN(fuelPctPerSec)) fuelSeenMs += dt;

            // Idling needs a known speed below 3 km/h and rpm above 300; IDLE is raised only after
            // 60 s of unbroken idling.
            if (!Double.isNaN(speed) && !moving && engine) {
                idleMs += dt;
                if (idleStart < 0) idleStart = now;
                if (now - idleStart >= 60_000) current.add(Hint.IDLE);
            } else {
                // When idling ends after at least a minute, it is counted as a long idle.
                if (idleStart >= 0 && now - idleStart >= 60_000) longIdles++;
                idleStart = -1;
            }

            if (moving && !Double.isNaN(rpm)) {
                // Steady cruising means above 30 km/h with known acceleration under 0.5 m/s²
                // either way; its share at or below ecoRpm feeds the economy score.
                boolean cruising = speed > 30 && !Double.isNaN(acc) && Math.abs(acc) < 0.5;
                if (cruising) {
                    cruiseMs += dt;
                    if (rpm <= ecoRpm) cruiseEcoMs += dt;
                }
                // Late shifting is accelerating above shiftRpm with moderate load and pedal; an
                // unknown load or pedal counts as moderate, so rpm and acceleration alone can
                // trigger it.
                if (!Double.isNaN(acc) && acc > 0.2 && rpm > shiftRpm
                        && (Double.isNaN(load) || load < 65)
                        && (Double.isNaN(pedal) || pedal < 60)) {
                    lateShiftMs += dt;
                    current.add(Hint.SHIFT_UP);
                }
                // Lugging needs a known load above 80 or pedal above 60 while rpm sits between 500
                // and lugRpm; unknown load and pedal never trigger it.
                if (rpm > 500 && rpm < lugRpm
                        && ((!Double.isNaN(load) && load > 80)
                            || (!Double.isNaN(pedal) && pedal > 60))) {
                    lugMs += dt;
                    current.add(Hint.LUGGING);
                }
                // Known fuel flow decides coasting; otherwise a released
                // pedal at raised rpm and low load is taken as fuel cut-off.
                boolean noFuel = !Double.isNaN(fuelPctPerSec)
                        ? fuelPctPerSec < 0.3
                        : (!Double.isNaN(pedal) && pedal < 3 && rpm > 1_100
                            && (Double.isNaN(load) || load < 15));
                // Coasting also needs speed above 20 km/h and no acceleration beyond 0.1 m/s², so
                // a fuel cut-off while speeding up does not count.
                if (speed > 20 && noFuel
                        && (Double.isNaN(acc) || acc < 0.1)) {
                    coastMs += dt;
                    current.add(Hint.COAST);
                }
                if (speed > 130) {
                    speedingMs += dt;
                    current.add(Hint.SPEED);
                }
            }
            // Checked whether moving or not, so revving while parked also counts.
            if (!Double.isNaN(rpm) && rpm > highRpm) {
                highRpmMs += dt;
                current.add(Hint.HIGH_RPM);
            }
            // Cold load is coolant under 70 with the engine running and either rpm above 2300
            // diesel / 2600 petrol or load above 60.
            if (!Double.isNaN(coolant) && coolant < 70 && engine
                    && ((!Double.isNaN(rpm) && rpm > (diesel ? 2300 : 2600))
                        || (!Double.isNaN(load) && load > 60))) {
                coldMs += dt;
                current.add(Hint.COLD);
            }
        }

        // edge-detected bursts (work even when dt is 0)
        if (!Double.isNaN(acc)) {
            // Hysteresis counts one event per burst: crossing 2.7 counts it, and it re-arms only
            // below 1.6, so samples 2.8, 2.0, 2.9 give one harsh acceleration.
            if (acc > 2.7) { if (!inAccel) { harshAccel++; inAccel = true; recent += 6; } }
            else if (acc < 1.6) inAccel = false;

            // Braking counts below -3.0 and re-arms only above -1.8.
            if (acc < -3.0) { if (!inBrake) { harshBrake++; inBrake = true; recent += 8; } }
            else if (acc > -1.8) inBrake = false;

            // Milder edges, counted alongside the harsh ones above.
            if (acc > 1.8) {
                // A harsh acceleration above 2.7 also crosses 1.8, so it increments both counters
                // and adds 6 + 2 to recent; harsh brakes likewise add 8 + 3.
                if (!inSharpA) { sharpAccel++; inSharpA = true; recent += 2; }
            } else if (acc < 1.0) {
                inSharpA = false;
            }

            if (acc < -2.2) {
                if (!inSharpB) { sharpBrake++; inSharpB = true; recent += 3; }
            } else if (acc > -1.2) {
                inSharpB = false;
            }

            // A braking that starts within 1.5 s of pressed throttle is
            // counted as late braking.
            if (acc < -1.5 && moving) {
                // One braking per deceleration episode, re-armed only once acceleration rises
                // above -0.6.
                if (!inDecel) {
                    brakings++; inDecel = true;
                    // E.g. pedal last above 15 % at 10,000 ms and deceleration starting at 11,200
                    // ms: 1.2 s is within 1.5 s, so it is a late braking.
                    if (lastPedalHigh >= 0 && now - lastPedalHigh <= 1_500) lateBrakings++;
                }
            } else if (acc > -0.6) {
                inDecel = false;
            }
        }
        if (!Double.isNaN(pedal)) {
            // Set before the jerk check, so it reflects this sample's pedal too.
            if (pedal > 15) lastPedalHigh = now;
            pedals.addLast(new double[]{now, pedal});
            while (pedals.size() > 2 && now - pedals.peekFirst()[0] > 600) pedals.removeFirst();
            // The window keeps at least two entries, so with sparse samples the first can be older
            // than 0.6 s and the rate is taken over that longer span.
            double[] first = pedals.peekFirst();
            double spanS = (now - first[0]) / 1000.0;
            // A jerk is a pedal change faster than 70 %/s over at least 0.4 s, e.g. 20 % to 60 %
            // in 0.5 s is 80 %/s, counted at most once per 3 s.
            if (spanS >= 0.4 && Math.abs(pedal - first[1]) / spanS > 70 && (lastJerk < 0 || now - lastJerk > 3_000)) {
                jerks++;
                lastJerk = now;
            }
        }

        // debounce: track how long each hint has been continuously active;
        // once a hint dies it must persist again to re-enter the race
        for (Hint h : Hint.values()) {
            if (current.contains(h)) {
                if (!since.containsKey(h)) since.put(h, now);
            } else {
                since.remove(h);
            }
        }
        for (Hint h : Hint.values()) {
            Long s = since.get(h);
            // IDLE skips the 3 s debounce because it already required 60 s of idling; the loop
            // returns the first qualifying hint in priority order, or null.
            if (s != null && (h == Hint.IDLE || now - s >= DEBOUNCE_MS)) return h;
        }
        return null;
    }

    /**
     * Returns m/s² from the oldest sample in the window, e.g. 50 to 60 km/h over 1.0 s gives 10 /
     * 3.6 = 2.78 m/s², a harsh acceleration; NaN until the span reaches 0.9 s.
     */
    private double accel(long now, double speed) {
        if (Double.isNaN(speed)) return Double.NaN;
        speeds.addLast(new double[]{now, speed});
        while (speeds.size() > 2 && now - speeds.peekFirst()[0] > 1_500) speeds.removeFirst();
        double[] first = speeds.peekFirst();
        double spanS = (now - first[0]) / 1000.0;
        if (spanS < 0.9) return Double.NaN;
        return ((speed - first[1]) / 3.6) / spanS;
    }

    /** Phone-only mode: only smoothness and braking are scored from GPS.
     * Economy and engine care cannot be judged without OBD, so they show a
     * GPS-only status instead of a score. */
    public synchronized Result phoneResult() {
        // Calling result() also refreshes litres and gives km and minutes, but its eco and engine
        // scores are discarded.
        Result base = result();
        Map<String, String> stats = new LinkedHashMap<>();
        stats.put("Zdroj", "GPS a pohybové senzory telefonu");
        stats.put("Prudké zrychlení / brzdění", harshAccel + " / " + harshBrake);
        stats.put("Ostřejší zrychlení / brzdění", sharpAccel + " / " + sharpBrake);
        stats.put("Údaje motoru a spotřeba", "Bez OBD nejsou dostupné");

        List<Category> cats = new ArrayList<>();
        // Below a minute of driving the base result has no scores.
        int smooth = base.score < 0 ? -1 : base.category(SMOOTH).score;
        // Per-hour rates with at least half an hour, e.g. 2 harsh and 3 sharp brakes in 20
        // minutes: 100 - 2/0.5*5 - 3/0.5 = 74.
        int antic = base.score < 0 ? -1 : (int) Math.max(0,
                100 - Math.min(70, harshBrake / Math.max(MIN_HOURS, movingMs / 3_600_000.0) * 5) - Math.min(30, sharpBrake / Math.max(MIN_HOURS, movingMs / 3_600_000.0)));
        cats.add(new Category(SMOOTH, smooth, "podle GPS"));
        cats.add(new Category(ECONOMY, -1, "bez OBD nedostupné"));
        cats.add(new Category(ENGINE, -1, "bez OBD nedostupné"));
        cats.add(new Category(ANTICIPATION, antic, "pouze brzdění podle GPS"));
        // Plain mean of the two GPS-based scores; -1 propagates when the base had under a minute
        // of driving.
        int overall = smooth < 0 ? -1 : (int) Math.round((smooth + antic) / 2.0);

        List<String> tips = new ArrayList<>();
        tips.add("Hodnocení vychází z pohybu telefonu. Nehodnotí motor, řazení ani spotřebu paliva.");
        if (harshAccel > 0 || harshBrake > 0)
            tips.add("Zrychluj a brzdi plynuleji. Telefon musí být pevně v držáku.");
        // Litres and average are NaN here, so nothing shows fuel figures for a phone-only trip.
        return new Result(overall, overall < 0 ? "Málo dat – čekám na minutu jízdy" : "Plynulost a brzdění podle GPS",
                cats, tips, stats, base.km, Double.NaN, base.minutes, Double.NaN);
    }

    public synchronized Result result() {
        // Stored in the field so stats and the returned Result use the same value; NaN becomes 0.
        litres = fuelTrip.fuelLitres(); if (Double.isNaN(litres)) litres = 0;
        double avg = fuelTrip.averageL100();

        Map<String, String> stats = new LinkedHashMap<>();
        double total = movingMs + idleMs;
        stats.put("Vzdálenost", DrivingStyle.fmt(km, 1) + " km");
        stats.put("Doba jízdy", DrivingStyle.time(movingMs));
        // Shows l/100 km with litres when an average exists, litres alone if fuel flow was ever
        // seen, otherwise a message.
        stats.put("Spotřeba", !Double.isNaN(avg)
                ? DrivingStyle.fmt(avg, 1) + " l/100 km (" + DrivingStyle.fmt(litres, 2) + " l)"
                : fuelSeenMs > 0 ? DrivingStyle.fmt(litres, 2) + " l" : "není k dispozici – zvol palivo v nastavení, nebo auto údaje neposílá");
        stats.put("Stání s běžícím motorem", DrivingStyle.time(idleMs) + (total > 0 ? " (" + pct(idleMs, total) + ")" : ""));
        stats.put("Ustálená jízda v úsporných otáčkách", cruiseMs > 0 ? pct(cruiseEcoMs, cruiseMs) : "—");
        stats.put("Pozdní řazení (vysoké otáčky při malé zátěži)", DrivingStyle.time(lateShiftMs));
        stats.put("Podtáčení (nízké otáčky, plný plyn)", DrivingStyle.time(lugMs));
        stats.put("Velmi vysoké otáčky", DrivingStyle.time(highRpmMs));
        stats.put("Zátěž studeného motoru", DrivingStyle.time(coldMs));
        stats.put("Brzdění motorem (bez paliva)", movingMs > 0 ? pct(coastMs, movingMs) : "—");
        stats.put("Nad 130 km/h", DrivingStyle.time(speedingMs));
        stats.put("Prudké akcelerace / brzdění", harshAccel + " / " + harshBrake);
        stats.put("Ostřejší akcelerace / brzdění", sharpAccel + " / " + sharpBrake);
        stats.put("Pozdní brzdění (z plynu rovnou na brzdu)", brakings > 0 ? lateBrakings + " z " + brakings : "—");
        stats.put("Trhavé pohyby plynem", String.valueOf(jerks));

        List<Category> cats = new ArrayList<>();
        List<String> tips = new ArrayList<>();

        // Stats are still returned so the detail view can show the short trip's figures.
        if (movingMs < 60_000) {
            // below a minute, rates get divided by only a couple of seconds'
            // worth of driving and produce absurd percentages
            return new Result(-1, "Málo dat – hodnocení se zobrazí po minutě jízdy", cats, tips, stats, km, litres, movingMs / 60_000.0, avg);
        }

        // Floor of half an hour, e.g. 3 harsh brakes in 15 minutes give 3 / 0.5 = 6 per hour, not
        // 12.
        double hours = Math.max(MIN_HOURS, movingMs / 3_600_000.0);
        // Guards the share divisions below against zero moving time.
        double movingSpan = Math.max(1, movingMs);
        double ha = harshAccel / hours, hb = harshBrake / hours, jr = jerks / hours;
        double sa = sharpAccel / hours, sb = sharpBrake / hours;

        // Per-hour event rates, each penalty capped.
        double smooth = 100
                - Math.min(40, ha * 3)
                - Math.min(40, hb * 4)
                - Math.min(20, sa * 0.6)
                - Math.min(20, sb * 0.8)
                - Math.min(30, jr * 0.5)
                - Math.min(20, recent);

        // With 30 s of cruising or less, the eco-rpm ratio is treated as perfect rather than
        // judged on too few samples.
        double ecoRatio = cruiseMs > 30_000 ? cruiseEcoMs / cruiseMs : 1;
        double idleShare = total > 0 ? idleMs / total : 0;
        // Idling up to 5 % of total time is free, e.g. a 10 % share costs (10 - 5) * 1.5 = 7.5;
        // coasting adds back at most 5 points.
        double eco = 100 - (1 - ecoRatio) * 60
                - Math.min(35, lateShiftMs / movingSpan * 100 * 3)
                - Math.max(0, Math.min(25, (idleShare * 100 - 5) * 1.5))
                - Math.min(25, speedingMs / movingSpan * 100 * 1.2)
                + Math.min(5, coastMs / movingSpan * 100 * 0.25);

        // Cold load is penalised per minute, e.g. 2 minutes cost 24; lugging 1 % of moving time
        // costs 8 points.
        double engine = 100
                - Math.min(45, lugMs / movingSpan * 100 * 8)
                - Math.min(40, highRpmMs / movingSpan * 100 * 5)
                - Math.min(45, coldMs / 60_000.0 * 12);

        // E.g. 4 late out of 8 brakings gives 0.5 * 60 * 0.8 = 24 points off anticipation.
        double lateRatio = brakings > 0 ? (double) lateBrakings / brakings : 0;
        // Late braking weighs fully only after ten brakings; too little
        // engine braking on a longer trip costs 15 points.
        double anticipation = 100 - lateRatio * 60 * Math.min(1, brakings / 10.0)
                - Math.min(25, hb * 1.5)
                - Math.min(10, sb * 0.3)
                + Math.min(8, coastMs / movingSpan * 100 * 0.5)
                - (coastMs / movingSpan < 0.03 && km > 2 ? 15 : 0);

        // cat() clamps and rounds, so the raw formulas may run below 0 or above 100.
        cats.add(cat(SMOOTH, smooth));
        cats.add(cat(ECONOMY, eco));
        cats.add(cat(ENGINE, engine));
        cats.add(cat(ANTICIPATION, anticipation));

        // overall: mostly the average, partly the worst category
        int overall = 0, worst = 100;
        for (Category c : cats) { overall += c.score; worst = Math.min(worst, c.score); }
        // 60 % mean plus 40 % worst, e.g. 90, 80, 70, 60 give 0.6 * 75 + 0.4 * 60 = 69.
        overall = (int) Math.round(0.6 * overall / 4.0 + 0.4 * worst);

        // Same 90 / 75 / 55 bands as the per-category verdicts in cat().
        String verdict = overall >= 90 ? "Výborná, úsporná a šetrná jízda"
                : overall >= 75 ? "Dobrá jízda"
                : overall >= 55 ? "Průměrná jízda – je co zlepšit"
                : "Agresivní jízda – vysoká spotřeba i opotřebení";

        // Tip thresholds mirror the penalties: cold load over 30 s, lugging over 2 % and late
        // shifting over 5 % of moving time.
        if (coldMs > 30_000)
            tips.add("Studený motor byl zatěžován " + DrivingStyle.time(coldMs) + ". Do zahřátí (asi 60 °C) jezdi s nízkými otáčkami – opotřebení je nejvyšší právě za studena.");
        if (lugMs / movingSpan > 0.02)
            tips.add("Často podtáčíš (pod " + (int) lugRpm + " ot/min s plným plynem). Přeřaď – namáhá to klikový hřídel, dvouhmotový setrvačník" + (diesel ? " a zanáší DPF/EGR" : "") + ".");
        if (lateShiftMs / movingSpan > 0.05)
            tips.add("Řadíš pozdě – při běžném zrychlování přeřaď kolem " + (diesel ? 2000 : 2500) + " ot/min.");
        if (ecoRatio < 0.7 && cruiseMs > 60_000)
            tips.add("Při ustálené jízdě jen " + pct(cruiseEcoMs, cruiseMs) + " času v úsporných otáčkách (do " + (int) ecoRpm + "). Jeď na vyšší rychlostní stupeň.");
        if (lateRatio > 0.4 && brakings >= 3)
            tips.add("Často brzdíš rovnou z plynu. Dřív uber plyn a nech auto zpomalit motorem – ušetříš palivo i brzdy.");
        if (hb > 2.0 || ha > 3.0 || sb > 8 || sa > 10)
            tips.add("Hodně prudkých zrychlení a brzdění – plynulejší jízda sníží spotřebu o několik procent.");
        if (jr > 15)
            tips.add("Trhavé pohyby plynem – pracuj s pedálem plynuleji.");
        if (idleShare > 0.2)
            tips.add("Motor běžel na místě " + pct(idleMs, total) + " doby. Při čekání delším než minuta ho vypni.");
        if (speedingMs / movingSpan > 0.1)
            tips.add("Velká část jízdy nad 130 km/h – spotřeba roste s druhou mocninou rychlosti.");
        if (highRpmMs / movingSpan > 0.03)
            tips.add("Častá jízda ve velmi vysokých otáčkách zvyšuje opotřebení i spotřebu.");
        // Ensures the tips list is never empty for a scored trip.
        if (tips.isEmpty())
            tips.add("Bez výhrad – motor i peněženka děkují.");

        return new Result(overall, verdict, cats, tips, stats, km, litres, movingMs / 60_000.0, avg);
    }

    /**
     * E.g. -12 becomes 0 and 104.6 becomes 100 before the verdict band is chosen.
     */
    private static Category cat(String name, double score) {
        int s = (int) Math.round(Math.max(0, Math.min(100, score)));
        String verdict = s >= 90 ? "výborné" : s >= 75 ? "dobré" : s >= 55 ? "průměrné" : "slabé";
        return new Category(name, s, verdict);
    }

    /**
     * Returns a dash for a zero or negative whole; otherwise the share is formatted with zero
     * decimals, e.g. 30,000 of 120,000 gives 25.
     */
    private static String pct(double part, double whole) {
        return whole <= 0 ? "—" : DrivingStyle.fmt(part * 100 / whole, 0) + " %";
    }
}
