/*
 * Tests four core helpers that each take one timed sample per call and return an event: tank
 * refill and consumption, journey start and end, impact, and light theme switch. Each test feeds a
 * fixed millisecond sequence to a new instance, so the order of calls is the scenario.
 */
package cz.daltabex.obdmonitor.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** TankMonitor, JourneyTracker, ImpactDetector a LightTheme (J20). */
class DrivingHelpersTest {
    @Test
    void tankRefillThenAverageOverTheDrop() {
        TankMonitor tank = new TankMonitor(20);
        assertFalse(tank.add(0, 60, 0.1, 1000));
        assertFalse(tank.add(5000, 60.2, 0.1, 1000));   // < 10 s
        // Confirmed 10 s after the new level first appeared at time 0; increase() is 60.1 − 20 =
        // 40.1.
        assertTrue(tank.add(10_000, 60.1, 0.1, 1000));  // potvrzený skok 20 → 60.1
        assertEquals(40.1, tank.increase(), 1e-9);
        for (long t = 20_000; t <= 30_000; t += 5000) assertFalse(tank.add(t, 40.1, 0.1, 1250));
        assertEquals(40.1, tank.stable(), 1e-9);
        // 50 × 20 / 250 = 4, where 20 is the drop from 60.1 to 40.1 and 250 is the change of the
        // last add argument from 1000 to 1250.
        assertEquals(50 * 20 / 250.0, tank.average(50, 1250), 1e-9);
        assertTrue(Double.isNaN(tank.average(50, 1040)));   // < 50 km
    }

    @Test
    void journeyStartsAfterThreeContinuousSecondsAndEndsAfterStop() {
        JourneyTracker j = new JourneyTracker();
        long e = 1_000_000;   // epocha posunutá proti monotónnímu času
        assertNull(j.add(0, e, 10, 900, 100, false, 0));
        assertNull(j.add(1000, e + 1000, 3, 900, 100, false, 0));   // přerušení zahodí kandidáta
        assertNull(j.add(2000, e + 2000, 10, 900, 100.2, false, 0));
        assertNull(j.add(4000, e + 4000, 10, 900, 100.3, false, 0));
        assertFalse(j.active());
        assertNull(j.add(5000, e + 5000, 20, 900, 100.4, false, 0));
        assertTrue(j.active());
        assertNull(j.add(20_000, e + 20_000, 30, 900, 102.2, false, 0));
        assertNull(j.add(79_000, e + 79_000, 0, 0, 102.2, true, 0));      // < 60 s stání
        assertNull(j.add(80_000, e + 80_000, 0, 800, 102.2, false, 0));   // motor běží
        // The stop counts from the last moving sample at 20 000, so 80 000 is the first time 60 s
        // have passed, and the end also needs the engine off; km is 102.2 − 100.2 = 2.0.
        JourneyTracker.End end = j.add(80_000, e + 80_000, 0, 0, 102.2, true, 0);
        assertEquals(e + 2000, end.start);
        assertEquals(e + 20_000, end.end);
        assertEquals(2.0, end.km, 1e-9);
        assertFalse(j.active());
    }

    @Test
    void impactConfirmedBySpeedDropElseIgnored() {
        ImpactDetector hit = new ImpactDetector(), bump = new ImpactDetector();
        for (long t = 0; t <= 100; t += 20) {
            assertNull(hit.add(t, 8, 60, 6));
            assertNull(bump.add(t, 8, 60, 6));
        }
        // The speed falls from 60 to 44, a drop of 16, which confirms the impact; g is the peak of
        // 8 from the earlier samples, not the 0 passed here.
        ImpactDetector.Impact impact = hit.add(300, 0, 44, 6);
        assertEquals(8, impact.g, 1e-9);
        assertEquals(60, impact.speedBefore, 0);
        assertEquals(44, impact.speedAfter, 0);
        assertNull(bump.add(3000, 0, 50, 6));
        assertEquals(0, bump.ignored());
        assertNull(bump.add(3100, 0, 50, 6));   // > 3 s bez poklesu o 15 km/h
        assertEquals(1, bump.ignored());
    }

    @Test
    void lightThemeThresholdsAndSettleDelay() {
        LightTheme theme = new LightTheme();
        assertTrue(theme.update(0, 79, true));
        assertTrue(theme.update(0, 80, true));
        assertTrue(theme.update(2999, 80, true));
        assertFalse(theme.update(3000, 80, true));
        assertFalse(theme.update(4000, 21, false));
        assertFalse(theme.update(5000, 20, false));
        assertFalse(theme.update(6000, Double.NaN, false));   // zruší čekající změnu
        assertFalse(theme.update(7000, 20, false));
        // The NaN restarted the pending change at 7000, so the switch lands at 10 000 and not at
        // 8000.
        assertTrue(theme.update(10_000, 20, false));
    }
}
