/*
 * Returns the state to use: a true state holds below 80 lux and a false one turns true only at 20
 * lux or less; non-finite or negative lux cancels any pending change.
 */
package cz.daltabex.obdmonitor.core;

/** Picks light or dark mode from ambient light, with hysteresis and a 3 s settle delay. */
public final class LightTheme {
    private Boolean candidate;
    private long since;

    public boolean update(long nowMs, double lux, boolean currentLight) {
        if (!Double.isFinite(lux) || lux < 0.0) {
            candidate = null;
            return currentLight;
        }
        boolean requested = currentLight ? lux < 80.0 : lux <= 20.0;
        if (requested == currentLight) {
            candidate = null;
            return currentLight;
        }
        // A new candidate restarts the wait: first seen at 1000 ms, it takes effect at 4000 ms.
        if (candidate == null || candidate != requested) {
            candidate = requested;
            since = nowMs;
            return currentLight;
        }
        if (nowMs - since < 3000L) return currentLight;
        candidate = null;
        return requested;
    }

    public void reset() {
        candidate = null;
    }
}
