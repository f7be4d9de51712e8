/*
 * Speed and acceleration of the phone from its GPS fixes, for the phone mode without OBD. add()
 * takes a fix only when it is newer than the last one taken and precise to MAX_ACCURACY_M; the
 * phone loop feeds the same fix every 500 ms, so repeats are dropped. The speed comes from the
 * fix itself or, when the fix has none, from the distance to the previous fix over the time
 * between them; the acceleration is the change between the last two speeds. Both read NaN when no
 * fix was taken for STALE_MS. Every method locks the instance, because the phone loop feeds it
 * and the UI thread reads it.
 */
package cz.daltabex.obdmonitor.core;

/** Pohyb telefonu podle GPS: rychlost (km/h) a zrychlení (m/s²). */
final class PhoneMotion {
    /** Fixes with a worse accuracy are not used. */
    static final double MAX_ACCURACY_M = 30;
    /** Values go stale this long after the last fix taken. */
    static final long STALE_MS = 5_000;

    private Gps last;
    /**
     * Engine clock (host.now()) when last was taken; staleness counts from here, not from the
     * fix time.
     */
    private long lastAt;
    private double speed = Double.NaN, acceleration = Double.NaN;

    /** Vezme GPS fix, pokud je přesný a novější než poslední vzatý. */
    synchronized void add(Gps fix, long now) {
        // 30 m is still taken and 30.5 m is not; a NaN accuracy is not above the limit and passes.
        // A dropped fix leaves lastAt alone, so a receiver that repeats one fix goes stale.
        if (fix.accuracyM > MAX_ACCURACY_M) return;
        if (last != null && fix.timeMs <= last.timeMs) return;
        // A negative or NaN speedKmh means the fix carries no speed. Then the speed is distance
        // over time: 25 m in 1000 ms is 25 m/s × 3.6 = 90 km/h. With no fix taken before, a fix
        // without a speed gives NaN.
        double v = fix.speedKmh >= 0 ? fix.speedKmh
                : last == null ? Double.NaN
                : Gps.distance(last.lat, last.lon, fix.lat, fix.lon)
                  / ((fix.timeMs - last.timeMs) / 1000.0) * 3.6;
        // km/h ÷ 3.6 gives m/s, divided by the seconds between the fixes: 54 → 72 km/h over
        // 2000 ms is 5 m/s ÷ 2 s = 2.5 m/s², and braking gives a negative value. The interval is
        // not capped, so after a 60 s gap in reception it is the mean over those 60 s. A NaN speed
        // at either end gives NaN.
        acceleration = last == null ? Double.NaN
                : (v - speed) / 3.6 / ((fix.timeMs - last.timeMs) / 1000.0);
        speed = v;
        last = fix;
        lastAt = now;
    }

    /** Rychlost v km/h, nebo NaN. */
    synchronized double speed(long now) {
        // A fix taken at engine time 10000 ms keeps the value up to 15000 ms; from 15001 ms NaN.
        return last != null && now - lastAt <= STALE_MS ? speed : Double.NaN;
    }

    /** Zrychlení se znaménkem v m/s², nebo NaN. */
    synchronized double acceleration(long now) {
        return last != null && now - lastAt <= STALE_MS ? acceleration : Double.NaN;
    }
}
