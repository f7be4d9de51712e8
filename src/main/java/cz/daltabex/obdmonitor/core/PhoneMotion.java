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
    private long lastAt;
    private double speed = Double.NaN, acceleration = Double.NaN;

    synchronized void add(Gps fix, long now) {
        if (fix.accuracyM > MAX_ACCURACY_M) return;
        if (last != null && fix.timeMs <= last.timeMs) return;
        double v = fix.speedKmh >= 0 ? fix.speedKmh
                : last == null ? Double.NaN
                : Gps.distance(last.lat, last.lon, fix.lat, fix.lon)
                  / ((fix.timeMs - last.timeMs) / 1000.0) * 3.6;
        acceleration = last == null ? Double.NaN
                : (v - speed) / 3.6 / ((fix.timeMs - last.timeMs) / 1000.0);
        speed = v;
        last = fix;
        lastAt = now;
    }

    /** Rychlost v km/h, nebo NaN. */
    synchronized double speed(long now) {
        return last != null && now - lastAt <= STALE_MS ? speed : Double.NaN;
    }

    /** Zrychlení se znaménkem v m/s², nebo NaN. */
    synchronized double acceleration(long now) {
        return last != null && now - lastAt <= STALE_MS ? acceleration : Double.NaN;
    }
}
