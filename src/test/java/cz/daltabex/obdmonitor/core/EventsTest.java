/*
 * Tests Events.AlarmMonitor with the default rules, and the text form of rules. A real Telemetry
 * is filled with put and read through snapshot, and the monitor keeps its state between calls, so
 * each test is a time-ordered script.
 */
package cz.daltabex.obdmonitor.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class EventsTest {
    private final Telemetry t = new Telemetry();
    private final Events.AlarmMonitor alarms = new Events.AlarmMonitor();

    /** Put value at now, evaluate the stored rules decoded anew, as the host does. */
    private List<String> at(long now, Metric m, double v) {
        t.put(m, v, now);
        // Empty text decodes to the default rules, as the last test checks.
        return alarms.evaluate(Events.decode(""), t.snapshot(), now);
    }

    @Test
    void alarmAfterThreeSecondsOnceUntilBackInside() {
        assertTrue(at(0, Metric.COOLANT, 110).isEmpty());
        assertTrue(at(2999, Metric.COOLANT, 111).isEmpty());
        List<String> raised = at(3000, Metric.COOLANT, 112);
        assertEquals(1, raised.size());
        // 112 is the current value and 105 the default coolant limit; 110 has been over the limit
        // since 0, so the alarm fires 3 s later.
        assertTrue(raised.get(0).contains("112") && raised.get(0).contains("105"), raised.get(0));
        assertTrue(at(9000, Metric.COOLANT, 112).isEmpty());
        assertTrue(at(10_000, Metric.COOLANT, 90).isEmpty());
        // Returning to 90 rearmed the rule, so 110 from 11 000 raises the alarm again at 14 000.
        assertTrue(at(11_000, Metric.COOLANT, 110).isEmpty());
        assertEquals(1, at(14_000, Metric.COOLANT, 110).size());
    }

    @Test
    void voltageCountsOnlyWithEngineRunning() {
        assertTrue(at(0, Metric.VOLTAGE, 11.8).isEmpty());
        assertTrue(at(5000, Metric.VOLTAGE, 11.8).isEmpty());   // bez otáček
        t.put(Metric.RPM, 800, 5000);
        // Rpm is present since 5000, but the 11.8 V seen since 0 does not count before then, so
        // there is no alarm yet.
        assertTrue(at(6000, Metric.VOLTAGE, 11.8).isEmpty());
        t.put(Metric.RPM, 800, 9000);
        assertEquals(1, at(9000, Metric.VOLTAGE, 11.8).size());
    }

    @Test
    void rulesRoundTripAndBadTextGivesDefaults() {
        List<Events.Rule> rules = Arrays.asList(new Events.Rule(Metric.COOLANT, Double.NaN, 104.5, true),
                new Events.Rule(Metric.VOLTAGE, 0.1 + 0.2, 15, false));
        List<Events.Rule> back = Events.decode(Events.encode(rules));
        assertEquals(2, back.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(rules.get(i).metric, back.get(i).metric);
            // Values are compared exactly, so the text must keep NaN and the inexact 0.1 + 0.2 bit
            // for bit.
            assertEquals(rules.get(i).min, back.get(i).min);
            assertEquals(rules.get(i).max, back.get(i).max);
            assertEquals(rules.get(i).enabled, back.get(i).enabled);
        }
        String defaults = Events.encode(Events.defaultRules());
        assertTrue(defaults.contains("voltage"));
        for (String bad : new String[] {null, "", "coolant,x,1,1", "nic,1,2,1", "coolant,1,2"})
            assertEquals(defaults, Events.encode(Events.decode(bad)), bad);
    }
}
