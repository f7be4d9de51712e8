/*
 * Scores driving style from a stream of samples: each call to add integrates the time since the
 * previous sample into moving, idle, high-rpm, cold-stress, coasting and kickdown totals, and
 * counts harsh and emergency events over a sliding window of speeds. result turns these running
 * totals into a 0–100 score, a verdict, tips and formatted statistics. All state is shared between
 * add, result, reset and the getters, so every one of them is synchronized on the instance. reset
 * clears the totals so one instance can be reused for the next trip.
 */
package cz.daltabex.obdmonitor.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Průběžné a závěrečné hodnocení stylu jízdy.
 * Výstup: {@link #result} – skóre 0–100, verdikt, tipy a statistiky jízdy.
 */
public final class DrivingStyle {

    /**
     * Thresholds in m/s², compared with the acceleration that add derives from the speed window;
     * braking values are negative, so a lower value means a harder stop.
     */
    public static final double HARSH_ACCEL = 3.0; // m/s²
    public static final double HARSH_BRAKE = -3.5; // m/s²
    public static final double EMERGENCY_BRAKE = -6.0; // m/s²

    /**
     * Only chooses the high-rpm limit: 3000 rpm for DIESEL and 3500 rpm for any other fuel.
     */
    private final FuelModel.Fuel fuel;

    /**
     * Timestamp of the previous sample, or -1 before the first one; the first sample only sets it
     * and adds no time.
     */
    private long last = -1;
    /**
     * Each entry is {timestamp ms, speed km/h}, oldest first; add uses it to measure speed change
     * over roughly one to one and a half seconds.
     */
    private final ArrayDeque<double[]> speeds = new ArrayDeque<>(); // [ts, speed]

    // akumulované metriky
    private double movingMs, idleMs;
    /**
     * Durations in milliseconds, each summed from the capped gaps between samples.
     */
    private double highRpmMs, coldStressMs, coastMs, kickdownMs;
    /**
     * speedSum and rpmMovingSum are values multiplied by milliseconds, so dividing by movingMs or
     * rpmMovingN gives a time-weighted average; rpmMovingN counts only moving time that had a
     * valid rpm.
     */
    private double distanceKm, speedSum, maxSpeed, rpmMovingSum, rpmMovingN;
    private int harshBrake, harshAccel, emergency;

    // debounce per událost
    private boolean inBrake, inAccel;
    private double peakDecel;
    /**
     * Time of the last counted emergency brake, used for the 10-second pause between emergency
     * events.
     */
    private long lastEmergencyAt = -1;

    public DrivingStyle(FuelModel.Fuel fuel) {
        this.fuel = fuel;
    }

    public synchronized void reset() {
        last = -1;
        speeds.clear();
        movingMs = idleMs = highRpmMs = coldStressMs = coastMs = kickdownMs = distanceKm =
                speedSum = maxSpeed = rpmMovingSum = rpmMovingN = 0;
        harshBrake = harshAccel = emergency = 0;
        inBrake = inAccel = false;
        peakDecel = 0;
        lastEmergencyAt = -1;
    }

    /**
     * Přidá vzorek a okamžitě aktualizuje agregáty. Vrací {@code true}, pokud právě došlo
     * k nouzovému brzdění.
     */
    public synchronized boolean add(long ms, double speed, double rpm, double pedal,
                                    double load, double throttle, double coolant) {
        boolean emergencyNow = false;

        // 1) událostní metriky vzhledem k poslednímu „tiku" – integrujeme čas mezi vzorky
        if (last >= 0 && ms > last) {
            // The gap is capped at 4 s, so a 10 s break in the data adds only 4000 ms to whichever
            // totals apply.
            double dt = Math.min(4000.0, ms - last);
            boolean hasSpeed = !Double.isNaN(speed);
            // Below 2 km/h the car counts as standing; a NaN speed adds to neither moving nor idle
            // time.
            if (hasSpeed && speed >= 2.0) {
                movingMs += dt;
                // km/h × ms / 3,600,000 gives km; for example 90 km/h held for 1000 ms adds 0.025
                // km.
                distanceKm += speed * dt / 3_600_000.0;
                speedSum += speed * dt;
                maxSpeed = Math.max(maxSpeed, speed);
                if (!Double.isNaN(rpm)) {
                    rpmMovingSum += rpm * dt;
                    rpmMovingN += dt;
                }
                if (!Double.isNaN(throttle)) {
                    // Coasting means above 20 km/h with throttle under 0.30; this time feeds the
                    // coasting bonus and the coasting tip.
                    if (speed > 20 && throttle < 0.30) coastMs += dt;
                }
            } else if (hasSpeed && !Double.isNaN(rpm) && rpm > 300) {
                idleMs += dt;
            }
            double highRpm = fuel == FuelModel.Fuel.DIESEL ? 3000.0 : 3500.0;
            if (!Double.isNaN(rpm) && rpm > highRpm) highRpmMs += dt;
            // Cold stress is coolant under 60 while rpm is above 3000 or load above 70; either
            // reading may be NaN, as long as the other one meets its limit.
            if (!Double.isNaN(coolant) && coolant < 60
                    && ((!Double.isNaN(rpm) && rpm > 3000) || (!Double.isNaN(load) && load > 70)))
                coldStressMs += dt;
            if (!Double.isNaN(pedal) && pedal > 85) kickdownMs += dt;
        }
        // Always taken as the new reference, so a repeated or earlier timestamp adds no time and
        // becomes the base for the next gap.
        last = ms;

        // 2) prudké akcelerace / brzdění z okna rychlostí (~1–1,5 s)
        if (!Double.isNaN(speed)) {
            speeds.addLast(new double[]{ms, speed});
            while (speeds.size() > 2 && ms - speeds.peekFirst()[0] > 1500) speeds.removeFirst();
            // The loop keeps at least two entries and drops those more than 1500 ms old, so first
            // is the oldest sample still inside the window.
            double[] first = speeds.peekFirst();
            double span = (ms - first[0]) / 1000.0;
            // Requiring at least 0.9 s keeps the very first sample (span 0) and very short spans
            // from giving large, noisy rates.
            if (span >= 0.9) {
                // For example, 50 → 36 km/h over 1.0 s gives −14 / 3.6 = −3.89 m/s², which is a
                // harsh brake; 50 → 38 km/h gives −3.33 m/s², which is not.
                double accel = (speed - first[1]) / 3.6 / span; // m/s²
                if (accel > HARSH_ACCEL) {
                    // An episode is counted only once; it ends when acceleration drops below 60 %
                    // of the limit (1.8 m/s²), which stops one long pull from being counted many
                    // times.
                    if (!inAccel) { harshAccel++; inAccel = true; }
                } else if (accel < HARSH_ACCEL * 0.6) inAccel = false;

                if (accel < HARSH_BRAKE) {
                    // Braking uses the same hysteresis: a new event is counted only after
                    // deceleration has eased above −2.1 m/s².
                    if (!inBrake) { harshBrake++; inBrake = true; peakDecel = accel; }
                    else peakDecel = Math.min(peakDecel, accel);
                } else if (accel > HARSH_BRAKE * 0.6) inBrake = false;

                // Emergency braking does not depend on inBrake, so it is counted beside a harsh
                // brake, at most once every 10 s; only this branch makes add return true.
                if (accel < EMERGENCY_BRAKE && (lastEmergencyAt < 0 || ms - lastEmergencyAt > 10_000)) {
                    emergency++;
                    lastEmergencyAt = ms;
                    emergencyNow = true;
                }
            }
        }
        return emergencyNow;
    }

    /** Výsledek hodnocení s textovým rozpadem statistik. */
    public static final class Result {
        /**
         * −1 when there is too little driving to score; in that case tips is empty.
         */
        public final int score;
        public final String verdict;
        public final java.util.List<String> tips;
        /**
         * Insertion-ordered labels mapped to ready-formatted values, so callers can show them in
         * the order result adds them.
         */
        public final Map<String, String> stats;

        Result(int score, String verdict, java.util.List<String> tips, Map<String, String> stats) {
            this.score = score;
            this.verdict = verdict;
            this.tips = tips;
            this.stats = stats;
        }
    }

    /** Vypočítá závěrečné hodnocení ze současného stavu agregátů. */
    public synchronized Result result() {
        // Engine-running time is moving plus idle; it is the base for the idle share and the
        // cold-stress penalty.
        double totalMs = movingMs + idleMs;
        Map<String, String> st = new LinkedHashMap<>();
        st.put("Vzdálenost", fmt(distanceKm, 1) + " km");
        st.put("Doba jízdy", time(movingMs));
        st.put("Stání s běžícím motorem", time(idleMs)
                + (totalMs > 0 ? " (" + fmt(idleMs * 100 / totalMs, 0) + " %)" : ""));
        st.put("Průměrná rychlost", movingMs > 0 ? fmt(speedSum / movingMs, 0) + " km/h" : "—");
        st.put("Maximální rychlost", fmt(maxSpeed, 0) + " km/h");
        st.put("Průměrné otáčky za jízdy", rpmMovingN > 0 ? fmt(rpmMovingSum / rpmMovingN, 0) + " ot/min" : "—");
        st.put("Vysoké otáčky", time(highRpmMs));
        st.put("Zátěž studeného motoru", time(coldStressMs));
        st.put("Brzdění motorem (bez paliva)", movingMs > 0 && coastMs > 0
                ? fmt(coastMs * 100 / movingMs, 0) + " % jízdy" : "—");
        st.put("Prudké akcelerace", String.valueOf(harshAccel));
        st.put("Prudká brzdění", harshBrake + (emergency > 0 ? " (z toho " + emergency + "× nouzově)" : ""));

        // The statistics are built before this check, so they are returned even when there is less
        // than one minute of moving time to score.
        if (movingMs < 60_000) {
            return new Result(-1, "Málo dat – hodnocení se zobrazí po minutě jízdy",
                    new ArrayList<>(), st);
        }

        // Event counts divided by perKm become counts per 100 km, with distance floored at 5 km;
        // for example 2 harsh accelerations over 3 km give 2 / 0.05 × 1.5 = 60, which is capped at
        // 25.
        double perKm = Math.max(distanceKm, 5.0) / 100.0; // sazba na 100 km
        double score = 100;
        score -= Math.min(25, harshAccel / perKm * 1.5);
        score -= Math.min(25, harshBrake / perKm * 2.0);
        // Percentage-based penalties: each percent of moving time above the rpm limit costs 0.8
        // points, up to 20.
        score -= Math.min(20, highRpmMs / Math.max(1, movingMs) * 100 * 0.8);
        score -= Math.min(15, coldStressMs / Math.max(1, totalMs) * 100 * 1.5);
        double idlePct = totalMs > 0 ? idleMs / totalMs * 100 : 0;
        // Only idling above 15 % of engine time is penalized, at 0.5 points per percent, up to 10;
        // 35 % idle costs 10.
        if (idlePct > 15) score -= Math.min(10, (idlePct - 15) * 0.5);
        score -= Math.min(5, kickdownMs / Math.max(1, movingMs) * 100 * 0.3);
        // Coasting is the only bonus, 0.25 points per percent of moving time, up to 5, so the
        // clamp below can cut a score above 100.
        if (coastMs > 0) score += Math.min(5, coastMs / Math.max(1, movingMs) * 100 * 0.25);
        int s = (int) Math.round(Math.max(0, Math.min(100, score)));

        // Score bands: 85 and above, 70–84, 50–69, and below 50.
        String verdict = s >= 85 ? "Klidná, úsporná jízda" : s >= 70 ? "Dobrá jízda"
                : s >= 50 ? "Průměrná jízda – je co zlepšit" : "Agresivní jízda";

        java.util.List<String> tips = new ArrayList<>();
        // Tip thresholds do not depend on the penalty caps, so a tip can appear even when its
        // penalty is small.
        if (harshBrake / perKm > 2) tips.add("Častá prudká brzdění – zvětši odstup a předvídej, šetří to brzdy i palivo.");
        if (harshAccel / perKm > 3) tips.add("Častá prudká zrychlení – plynulejší rozjezdy snižují spotřebu.");
        if (highRpmMs / Math.max(1, movingMs) > 0.05) tips.add("Hodně času ve vysokých otáčkách – řaď dřív.");
        if (coldStressMs > 30_000) tips.add("Studený motor byl zatěžován – do zahřátí jezdi s nižšími otáčkami.");
        if (idlePct > 20) tips.add("Dlouhé stání s běžícím motorem (" + fmt(idlePct, 0) + " %) "
                + "– při delším čekání motor vypni.");
        // This tip appears only when some coasting was recorded but it stayed under 3 % of moving
        // time.
        if (coastMs > 0 && coastMs / Math.max(1, movingMs) < 0.03)
            tips.add("Málo brzdění motorem – při zpomalování uber plyn a nech auto dojet na rychlost.");
        // The list is never returned empty once a score exists.
        if (tips.isEmpty()) tips.add("Bez výhrad – jen tak dál.");

        return new Result(s, verdict, tips, st);
    }

    public synchronized int harshAccel() { return harshAccel; }

    public synchronized int harshBrake() { return harshBrake; }

    public synchronized double distanceKm() { return distanceKm; }

    /* ---- formátování ---- */

    public static String fmt(double v, int d) {
        // Uses the Czech locale, so the decimal separator is a comma: fmt(12.345, 1) gives "12,3".
        return String.format(Locale.forLanguageTag("cs-CZ"), "%." + d + "f", v);
    }

    public static String time(double ms) {
        // Truncates to whole seconds: 125,000 ms gives "2 min 5 s" and 3,725,000 ms gives "1 h 02
        // min".
        long s = (long) (ms / 1000);
        return s >= 3600 ? String.format(Locale.US, "%d h %02d min", s / 3600, (s / 60) % 60)
                : s >= 60 ? (s / 60) + " min " + (s % 60) + " s" : s + " s";
    }
}
