/*
 * Adds up trip distance and fuel from periodic speed and fuel-rate samples by the trapezoidal
 * rule. Each interval is integrated only when both of its endpoints are valid. Fuel is also
 * tracked against the distance and time where the rate was valid, so averageL100() can refuse an
 * average that covers too little of the trip. The static helpers turn air mass flow into a fuel
 * rate, and a rate plus a speed into instant consumption.
 */
package cz.daltabex.obdmonitor.core;

/**
 * Trip computer. Mezi vzorky integruje lichoběžníkovou metodou ujetou
 * vzdálenost a spotřebované palivo.
 */
public final class TripComputer {
    private double distanceKm;
    private double fuelLitres;

    /** Vzdálenost ujetá s platnou okamžitou spotřebou. */
    private double coveredDistanceKm;
    private double coveredSeconds;

    private long previousMs = -1;
    private double previousSpeed = Double.NaN;
    private double previousRate = Double.NaN;

    /**
     * Once set, stays true until reset.
     */
    private boolean estimated;
    /**
     * Whether the previous sample's rate was estimated; an interval counts as estimated if either
     * endpoint was.
     */
    private boolean previousEstimate;

    public synchronized void reset() {
        distanceKm = 0;
        fuelLitres = 0;
        coveredDistanceKm = 0;
        coveredSeconds = 0;
        previousMs = -1;
        previousSpeed = Double.NaN;
        previousRate = Double.NaN;
        estimated = false;
        previousEstimate = false;
    }

    /**
     * @param rateEstimated okamžitá spotřeba byla odhadnuta (např. z MAF).
     */
    public synchronized void sample(long nowMs,
                                    double kmh, double litresPerHour, boolean rateEstimated) {
        if (previousMs >= 0) {
            double dt = (nowMs - previousMs) / 1000.0;
            // Gaps over 4 s, or a clock that does not move forward, skip integration, but the
            // sample still becomes the new previous one.
            if (dt > 0 && dt <= 4) {
                boolean speedOk = finiteNonnegative(kmh) && finiteNonnegative(previousSpeed);
                // 50 and 70 km/h over 2 s give 60 × 2 / 3600 ≈ 0.0333 km.
                double deltaKm = speedOk ? (kmh + previousSpeed) / 2.0 * dt / 3600.0 : 0;
                distanceKm += deltaKm;

                boolean rateOk = finiteNonnegative(litresPerHour)
                        && finiteNonnegative(previousRate);
                if (rateOk) {
                    // Rates of 3 and 5 l/h over 2 s add 4 × 2 / 3600 ≈ 0.0022 l.
                    fuelLitres += (litresPerHour + previousRate) / 2.0 * dt / 3600.0;
                    coveredSeconds += dt;
                    if (speedOk) coveredDistanceKm += deltaKm;
                    if (rateEstimated || previousEstimate) estimated = true;
                }
            }
        }
        previousMs = nowMs;
        previousSpeed = kmh;
        previousRate = litresPerHour;
        previousEstimate = rateEstimated;
    }

    private static boolean finiteNonnegative(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value) && value >= 0;
    }

    public synchronized double distanceKm() {
        return distanceKm;
    }

    public synchronized double fuelLitres() {
        // NaN until at least one interval had valid rates at both ends.
        return coveredSeconds > 0 ? fuelLitres : Double.NaN;
    }

    /**
     * Průměrná spotřeba l/100 km z úseků s platnou spotřebou; NaN, pokud
     * pokrývají méně než 0,1 km nebo méně než 95 % ujeté vzdálenosti.
     */
    public synchronized double averageL100() {
        // 10 km driven with only 9.4 km covered by valid rates is under 95 % and returns NaN.
        if (coveredDistanceKm < 0.1 || coveredDistanceKm < distanceKm * 0.95) return Double.NaN;
        return fuelLitres / coveredDistanceKm * 100.0;
    }

    public synchronized boolean isEstimated() {
        return estimated;
    }

    /**
     * Spotřeba paliva v l/h odhadnutá z hmotnostního průtoku nasávaného
     * vzduchu v g/s. Předpokládá poměr vzduch/palivo 14,7 a hustotu
     * paliva 745 g/l (14,7 × 745 = 10951,5).
     */
    public static double mafEstimate(double mafGramsPerSecond) {
        if (!finiteNonnegative(mafGramsPerSecond)) return Double.NaN;
        // 10 g/s gives 36000 / 10951.5 ≈ 3.29 l/h.
        return mafGramsPerSecond * 3600.0 / 10951.5;
    }

    /**
     * Okamžitá spotřeba v l/100 km z l/h a rychlosti v km/h. Pod 5 km/h
     * vrací NaN, jinak by při stání vycházela téměř nekonečná.
     */
    public static double instantaneous(double kmh, double rate) {
        if (kmh < 5 || !finiteNonnegative(rate)) return Double.NaN;
        // 6 l/h at 60 km/h gives 10 l/100 km.
        return rate / kmh * 100.0;
    }
}
