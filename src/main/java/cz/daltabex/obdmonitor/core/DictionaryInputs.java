/*
 * Finds dictionary entries that can stand in for the built-in metrics listed in METRICS, matching
 * them by a normalized unit string.
 */
package cz.daltabex.obdmonitor.core;

import java.util.Locale;

public final class DictionaryInputs {
    private DictionaryInputs() {}

    public static final Metric[] METRICS = {
            Metric.RPM, Metric.SPEED, Metric.COOLANT, Metric.LOAD, Metric.THROTTLE,
            Metric.PEDAL_D, Metric.FUEL_LEVEL, Metric.ODOMETER, Metric.FUEL_RATE,
            Metric.MAF, Metric.MAP, Metric.INTAKE_TEMP, Metric.LAMBDA, Metric.VOLTAGE
    };

    /**
     * The entry must be numeric, and its unit must be non-empty and equal to the metric's unit
     * after normalization; for example, "°C" and "C" both become "c".
     */
    public static boolean compatible(Metric metric, PidDictionary.Entry entry) {
        return !entry.isText() && !entry.isHex()
                && unit(metric.unit).equals(unit(entry.unit)) && !unit(entry.unit).isEmpty();
    }

    private static String unit(String unit) {
        return unit.trim().toLowerCase(Locale.ROOT)
                .replace(" ", "").replace("°c", "c")
                .replace("rpm", "ot/min").replace("lph", "l/h").replace("kmh", "km/h");
    }

    /**
     * Scans the entries in order and returns the first one with an equal key, or null if none
     * matches.
     */
    public static PidDictionary.Entry find(PidDictionary dictionary, String key) {
        for (PidDictionary.Entry entry : dictionary.entries()) if (entry.key().equals(key)) return entry;
        return null;
    }
}
