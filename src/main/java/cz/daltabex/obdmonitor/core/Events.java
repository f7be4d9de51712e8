/*
 * Drive events and value alarms. Event is one entry of the event list: its type, Czech title and
 * detail, the wall-clock time it happened and, once BlackBox has written it, the name of its black
 * box file. Rule is one alarm limit per metric; the rule list is stored in the "alarms" setting as
 * text through encode() and read back through decode(), which falls back to defaultRules() on any
 * empty or unreadable text. AlarmMonitor evaluates the rules on every sample and reports an alarm
 * once a fresh value has stayed outside its limit for HOLD_MS; the same metric fires again only
 * after its value has been back inside.
 */
package cz.daltabex.obdmonitor.core;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/** Události jízdy (seznam, černá skříňka, upozornění) a hlídání limitů hodnot. */
public final class Events {
    private Events() {}

    /** Druh události; name() jde do názvu souboru černé skříňky, proto jen ASCII. */
    public enum Type {
        INFO("Informace"),
        MANUAL("Ručně"),
        HARSH_BRAKE("Prudké brzdění"),
        DTC_NEW("Nová závada"),
        MIL_ON("Kontrolka motoru"),
        ALARM("Alarm");

        public final String label;

        Type(String label) { this.label = label; }
    }

    /** Jedna událost v seznamu. */
    public static final class Event {
        /** wallMs is System.currentTimeMillis(), engineMs the engine clock (host.now()). */
        public final long wallMs, engineMs;
        public final Type type;
        public final String title;
        /** Never null; an empty text means no detail line. */
        public final String detail;
        /**
         * Name of the black box file (without directory), set by BlackBox.poll on the session
         * thread and read by the UI; null until the file is written.
         */
        public volatile String blackBox;

        public Event(long wallMs, long engineMs, Type type, String title, String detail) {
            this.wallMs = wallMs; this.engineMs = engineMs; this.type = type;
            this.title = title; this.detail = detail;
        }

        /** Místní čas události, např. 14:05:09. */
        public String timeText() {
            return DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault())
                    .format(Instant.ofEpochMilli(wallMs));
        }
    }

    /** Limit jedné hodnoty; NaN = bez limitu na dané straně. */
    public static final class Rule {
        public final Metric metric;
        public final double min, max;
        public final boolean enabled;

        public Rule(Metric metric, double min, double max, boolean enabled) {
            this.metric = metric; this.min = min; this.max = max; this.enabled = enabled;
        }
    }

    /**
     * Výchozí alarmy. The voltage limits are the charging bounds of the battery test in
     * GuidedTests (below 12.6 V the alternator does not charge, above 15 V it overcharges) and
     * the coolant limit its overheating bound of 105 °C.
     */
    public static List<Rule> defaultRules() {
        return new ArrayList<>(Arrays.asList(
                new Rule(Metric.COOLANT, Double.NaN, 105, true),
                new Rule(Metric.OIL_TEMP, Double.NaN, 130, true),
                new Rule(Metric.VOLTAGE, 12.6, 15.0, true)));
    }

    /**
     * Text nastavení "alarms": rules separated by ';', each "key,min,max,1|0" with an empty
     * limit for NaN. Double.toString keeps the exact value, so decode gives the same numbers back.
     */
    public static String encode(List<Rule> rules) {
        // The defaults give "coolant,,105.0,1;oilTemp,,130.0,1;voltage,12.6,15.0,1".
        StringBuilder s = new StringBuilder();
        for (Rule r : rules) {
            if (s.length() > 0) s.append(';');
            s.append(r.metric.key).append(',').append(limit(r.min)).append(',')
             .append(limit(r.max)).append(',').append(r.enabled ? '1' : '0');
        }
        return s.toString();
    }

    /** Opak encode; prázdný, chybějící nebo nečitelný text dá výchozí pravidla. */
    public static List<Rule> decode(String text) {
        if (text == null || text.trim().isEmpty()) return defaultRules();
        List<Rule> rules = new ArrayList<>();
        // All or nothing: one bad rule gives the whole default list, not the readable rest. An
        // empty item as in "a;;b" fails the field count, while split drops a trailing ';'.
        try {
            for (String item : text.trim().split(";")) {
                String[] f = item.split(",", -1);
                Metric metric = Metric.byKeyOrNull(f[0]);
                if (f.length != 4 || metric == null || !f[3].matches("[01]")) return defaultRules();
                rules.add(new Rule(metric, parse(f[1]), parse(f[2]), f[3].equals("1")));
            }
        } catch (NumberFormatException e) {
            return defaultRules();
        }
        return rules;
    }

    private static String limit(double value) {
        return Double.isNaN(value) ? "" : Double.toString(value);
    }

    private static double parse(String text) {
        return text.isEmpty() ? Double.NaN : Double.parseDouble(text);
    }

    /**
     * Hlídání pravidel mezi vzorky. State is kept per metric rather than per Rule object, because
     * the host decodes new Rule objects on every call.
     */
    public static final class AlarmMonitor {
        /** How long a value must stay outside its limit before the alarm fires. */
        public static final long HOLD_MS = 3_000;
        /** Voltage counts only with the engine running, i.e. fresh rpm above this. */
        static final double RUNNING_RPM = 400;

        /** Since when each metric has been outside its limit. */
        private final EnumMap<Metric, Long> outsideSince = new EnumMap<>(Metric.class);
        /** Metrics whose alarm has fired and waits for the value to come back inside. */
        private final Set<Metric> raised = EnumSet.noneOf(Metric.class);

        /** Vrátí texty nově spuštěných alarmů (prázdný seznam, když žádný). */
        public List<String> evaluate(List<Rule> rules, Telemetry.Snapshot snap, long now) {
            List<String> alarms = new ArrayList<>();
            for (Rule rule : rules) {
                Metric m = rule.metric;
                // A disabled rule forgets its state, so enabling it again starts a new hold.
                if (!rule.enabled) {
                    outsideSince.remove(m);
                    raised.remove(m);
                    continue;
                }
                double value = snap.fresh(m, now);
                // A missing value, or voltage with the engine off, neither counts nor re-arms.
                if (Double.isNaN(value) || (m == Metric.VOLTAGE
                        && !(snap.fresh(Metric.RPM, now) > RUNNING_RPM))) {
                    outsideSince.remove(m);
                    continue;
                }
                // Comparisons with a NaN limit are false, so a missing limit never trips.
                boolean low = value < rule.min, high = value > rule.max;
                // Back inside clears both, so the next excursion needs a full hold again.
                if (!low && !high) {
                    outsideSince.remove(m);
                    raised.remove(m);
                    continue;
                }
                // Outside from 10000 ms fires on the first sample at or after 13000 ms; raised.add
                // is false while the alarm stands, so it fires once per excursion. The text reads
                // e.g. "Chladicí kapalina 108 °C – nad limitem 105 °C"; when min > max makes both
                // sides true, the low limit is named.
                Long since = outsideSince.get(m);
                if (since == null) outsideSince.put(m, since = now);
                if (now - since >= HOLD_MS && raised.add(m))
                    alarms.add(m.label + " " + withUnit(m, value)
                            + (low ? " – pod limitem " + withUnit(m, rule.min)
                                   : " – nad limitem " + withUnit(m, rule.max)));
            }
            return alarms;
        }

        private static String withUnit(Metric m, double value) {
            return m.format(value) + (m.unit.isEmpty() ? "" : " " + m.unit);
        }
    }
}
