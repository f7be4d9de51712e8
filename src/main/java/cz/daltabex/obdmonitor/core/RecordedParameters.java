/*
 * Builds the parameters_v1 cell of a recording row: the vehicle dictionary values that are fresh
 * at the sample time, as "key=value" pairs joined by '|'. Numbers are written with a decimal point
 * and no unit, text and hex entries as their text. The metrics of the snapshot have their own
 * columns, so they are not repeated here. The cell never holds ';', CR or LF, on which CsvReader
 * splits rows and cells. It runs under the telemetry lock for every sample, so it does one pass
 * over the values and nothing else.
 */
package cz.daltabex.obdmonitor.core;

import java.util.List;

/** Kompaktní zápis hodnot ze slovníku PID do jedné buňky CSV. */
final class RecordedParameters {
    private RecordedParameters() {}

    /** Čerstvé hodnoty slovníku v okamžiku vzorku; bez hodnot prázdný text. */
    static String capture(Telemetry.Snapshot snap, List<ObdEngine.ExtValue> values, long now) {
        // snap is not read; only dictionary values go in, keyed as header:mode+PID, e.g.
        // "0146=21|7E0:22F190=ABC123".
        StringBuilder cell = new StringBuilder();
        for (ObdEngine.ExtValue v : values) {
            // Numbers older than 15 s are left out; text and hex entries never go stale.
            if (!v.fresh(now)) continue;
            String value;
            // Whole numbers lose the ".0": 21.0 → "21", 13.5 → "13.5". Up to 1e15 a double holds
            // every whole number exactly, and Double.toString would write 12345678.0 as
            // "1.2345678E7". Text and hex entries have a NaN value and write their text; a numeric
            // entry that is NaN or infinite (a failed formula) is left out.
            if (Double.isFinite(v.value))
                value = v.value == Math.rint(v.value) && Math.abs(v.value) < 1e15
                        ? Long.toString((long) v.value) : Double.toString(v.value);
            else if (v.entry.isText() || v.entry.isHex()) value = v.text;
            else continue;
            if (cell.length() > 0) cell.append('|');
            cell.append(clean(v.entry.key())).append('=').append(clean(value));
        }
        return cell.toString();
    }

    /** Odstraní oddělovače řádků a buněk CSV i oddělovač dvojic. */
    private static String clean(String text) {
        return text.replace(';', ' ').replace('\r', ' ').replace('\n', ' ').replace('|', ' ');
    }
}
