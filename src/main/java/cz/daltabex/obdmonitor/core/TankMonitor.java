/*
 * Smooths a fuel-level percentage into a stable baseline and reports refills as upward jumps of at
 * least one point. Readings are averaged into a candidate. The candidate must stay within 0.3
 * points for 10 s and at least three readings before it replaces the baseline. A refill resets the
 * low/high range and the odometer start, which average() turns into an l/100 km figure.
 */
package cz.daltabex.obdmonitor.core;

/**
 * Hlídá skok stavu nádrže, kromě zobrazení i průměr k plné nádrži.
 *
 * Odvozená spotřeba na plnou nádrž je orientační — lineární přepočet
 * stupňů je hrubý a uplatňuje se jen s výrazným poklesem od posledního skoku.
 */
public final class TankMonitor {
    private double baseline = Double.NaN;
    private double candidate = Double.NaN;
    private long since = -1;
    private int count;

    private double low = Double.NaN;
    private double high = Double.NaN;
    private double startKm = Double.NaN;
    private double increase;

    /**
     * Out-of-range or non-finite input leaves baseline NaN, so the first confirmed level is never
     * reported as a refill.
     */
    public TankMonitor(double baselinePercent) {
        if (Double.isFinite(baselinePercent)
                && baselinePercent >= 0 && baselinePercent <= 100) {
            baseline = baselinePercent;
        }
    }

    public synchronized double stable() {
        return baseline;
    }

    /** Poslední zaznamenaný skok v procentech; 0 dokud žádný nenastal. */
    public synchronized double increase() {
        return increase;
    }

    /**
     * @return true, když stabilní hodnota odskočila alespoň o jeden stupeň.
     */
    public synchronized boolean add(long nowMs, double value, double noise, double odometerKm) {
        // An implausible value, or noise above 0.5, drops the candidate, so the stability window
        // starts over.
        if (!Double.isFinite(value) || value < 0 || value > 100
                || !Double.isFinite(noise) || noise < 0 || noise > 0.5) {
            since = -1;
            count = 0;
            return false;
        }

        if (since < 0 || Math.abs(candidate - value) > 0.3) {
            candidate = value;
            since = nowMs;
            count = 1;
            return false;
        }

        count++;
        // Running mean: candidate 40 with count 1 and a reading of 40.2 gives count 2 and
        // candidate 40.1.
        candidate += (value - candidate) / count;

        if (nowMs - since < 10_000 || count < 3) return false;

        boolean refill = Double.isFinite(baseline) && candidate - baseline >= 1.0;
        if (refill) {
            increase = candidate - baseline;
            low = candidate;
            high = candidate;
            startKm = odometerKm;
        }
        // The first confirmed level opens the range even without a refill.
        if (!Double.isFinite(low)) {
            low = candidate;
            high = candidate;
            startKm = odometerKm;
        }

        high = Math.max(high, candidate);
        low = Math.min(low, candidate);

        baseline = candidate;
        since = nowMs;
        // With count 0, the next close reading replaces the candidate outright, and the 10 s
        // window is measured from this confirmation.
        count = 0;
        return refill;
    }

    /** Orientační spotřeba l/100 km přepočtená na plnou nádrž. */
    public synchronized double average(double tankLitres, double odometerKm) {
        double span = high - low;
        double distance = odometerKm - startKm;
        // Before any confirmed level, startKm is NaN, and the result comes out NaN through the
        // arithmetic.
        if (!Double.isFinite(tankLitres) || tankLitres <= 0 || tankLitres > 500
                || distance < 50 || span < 5) {
            return Double.NaN;
        }
        // Percentage points times litres over km gives l/100 km: a 50 l tank, a 20-point drop and
        // 250 km give 50 × 20 / 250 = 4.
        return tankLitres * span / distance;
    }
}
