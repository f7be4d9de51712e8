/*
 * Sizes the polling loop from the counts of fast and slow PIDs and the measured average time per
 * PID. compute chooses how many slow PIDs join each cycle, then derives the cycle length, the time
 * for one full rotation through the slow list, and how long a slow value stays valid. Instances
 * are immutable and created only through compute.
 */
package cz.daltabex.obdmonitor.core;

/**
 * Plánovač pollingu.
 *
 * <p>Okruh nikdy není kratší než {@value #MIN_CYCLE_MS} ms. Rychlé PIDs se čtou v každém
 * okruhu, postupné se k nim přimíchávají po několika a rotují s cílem
 * {@value #TARGET_ROTATION_MS} ms na celou rotaci.
 */
public final class PollPlan {

    /** Minimální délka okruhu (ms). */
    public static final long MIN_CYCLE_MS = 500;

    /** Cílová doba rotace postupných PIDs (ms). */
    public static final long TARGET_ROTATION_MS = 4500;

    /** Kolik postupných PIDs přimíchat k rychlým v každém okruhu. */
    public final int slowPerCycle;
    /** Délka okruhu (ms), nejméně {@link #MIN_CYCLE_MS}. */
    public final long cycleMs;
    /** Kompletní rotace postupného seznamu (ms). 0 = žádné postupné nejsou. */
    public final long rotationMs;
    /** Maximální stáří hodnoty postupného PID (ms). */
    public final long slowMaxAgeMs;

    private PollPlan(int slowPerCycle, long cycleMs, long rotationMs, long slowMaxAgeMs) {
        this.slowPerCycle = slowPerCycle;
        this.cycleMs = cycleMs;
        this.rotationMs = rotationMs;
        this.slowMaxAgeMs = slowMaxAgeMs;
    }

    /**
     * @param fast   počet rychlých PIDs v okruhu
     * @param slow   počet postupných PIDs
     * @param emaMs  průměrná doba na jeden PID (ms), NaN = dosud nezměřeno
     */
    public static PollPlan compute(int fast, int slow, double emaMs) {
        // Without slow PIDs, the cycle covers the fast ones only and the maximum age is a fixed
        // 6000 ms.
        if (slow <= 0) return new PollPlan(0, cycleMs(fast, 0, emaMs), 0, Telemetry.Value.DEFAULT_MAX_AGE_MS);

        // Until a measurement exists, each PID is assumed to take 100 ms.
        double per = Double.isNaN(emaMs) || emaMs <= 0 ? 100.0 : emaMs;
        // Nejméně dva postupné na okruh (je-li jich tolik), nejvýše třetina z nich.
        int min = Math.min(2, slow);
        // (slow + 2) / 3 is the ceiling of slow/3, so slow = 10 gives min 2 and max 4.
        int max = Math.max(min, (slow + 2) / 3);
        // Nejmenší počet, při kterém rotace nepřekročí cíl; jinak maximum.
        int slowPer = max;
        // With fast 3, slow 10 and 100 ms, k = 2 gives cycles of 500 ms and 5 cycles for 2500 ms,
        // within 4500, so 2 is chosen.
        for (int k = min; k <= max; k++) {
            if (rotation(fast, slow, k, per) <= TARGET_ROTATION_MS) { slowPer = k; break; }
        }
        long rotation = rotation(fast, slow, slowPer, per);
        long cycle = cycleMs(fast, slowPer, per);
        // Maximální stáří: nejméně 6 s, jinak 1,5× rotace.
        long slowMax = Math.max(Telemetry.Value.DEFAULT_MAX_AGE_MS, (long) (rotation * 1.5));
        return new PollPlan(slowPer, cycle, rotation, slowMax);
    }

    private static long cycleMs(int fast, int slowPer, double per) {
        // The PIDs of one cycle times the per-PID time, rounded up and never below MIN_CYCLE_MS.
        return Math.max(MIN_CYCLE_MS, (long) Math.ceil((fast + slowPer) * per));
    }

    private static long rotation(int fast, int slow, int k, double per) {
        // Ceiling division: 10 slow PIDs at 4 per cycle need 3 cycles.
        int cycles = (slow + k - 1) / k;
        return cycles * cycleMs(fast, k, per);
    }
}
