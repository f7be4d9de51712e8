/*
 * Checks two inputs of a recording row: the cell of dictionary values built by
 * RecordedParameters.capture, and the speed and acceleration that PhoneMotion derives from GPS
 * fixes.
 */
package cz.daltabex.obdmonitor.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** RecordedParameters a PhoneMotion – vstupy řádku záznamu. */
class RecordingInputsTest {
    private static PidDictionary.Entry entry(String pid, String equation) {
        // Everything but the PID and equation is fixed, so each cell key is 7E0:22 followed by the
        // PID.
        return new PidDictionary.Entry("n", "n", 0x22, pid, equation, 0, 100, "", "7E0");
    }

    @Test
    void parametersCellHoldsFreshDictionaryValues() {
        String cell = RecordedParameters.capture(new Telemetry().snapshot(), Arrays.asList(
                new ObdEngine.ExtValue(entry("1234", "A"), "12,5", 12.5, "", 10_000),
                new ObdEngine.ExtValue(entry("F190", "TEXT"), "VIN", Double.NaN, "", 0),
                new ObdEngine.ExtValue(entry("1111", "A"), "7", 7, "", 0)), 20_000);   // stará
        // 12,5 is written with a dot, the TEXT entry is kept despite its zero time, and the
        // numeric entry timed 0 is dropped as stale at time 20000.
        assertEquals("7E0:221234=12.5|7E0:22F190=VIN", cell);
    }

    @Test
    void textValueCannotBreakTheCsvRow() {
        String cell = RecordedParameters.capture(new Telemetry().snapshot(), Arrays.asList(
                new ObdEngine.ExtValue(entry("F190", "TEXT"), "a;b\r\nc", Double.NaN, "", 0)), 0);
        // Semicolon, CR and LF each become a space, so the text cannot split a column or a row.
        assertEquals("7E0:22F190=a b  c", cell);
    }

    @Test
    void phoneSpeedFromTwoFixesIgnoringRepeatsAndImpreciseOnes() {
        PhoneMotion p = new PhoneMotion();
        Gps a = new Gps(50, 14, 0, Double.NaN, 5, 100_000);
        p.add(a, 0);
        assertTrue(Double.isNaN(p.speed(0)));
        // This is the number of degrees of latitude spanning 100 m on a sphere of radius 6371 km.
        double north100m = 100 / 6_371_000.0 * 180 / Math.PI;
        p.add(new Gps(50 + north100m, 14, 0, Double.NaN, 200, 105_000), 500);   // nepřesný
        p.add(new Gps(50 + north100m, 14, 0, Double.NaN, 5, 110_000), 1000);
        // 100 m in the 10 s between the two precise fixes is 10 m/s, or 36 km/h. The fix with 200
        // m accuracy is ignored.
        assertEquals(36, p.speed(1000), 1e-6);
        p.add(a, 1500);                                    // starý fix znovu
        assertEquals(36, p.speed(1500), 1e-6);
        p.add(new Gps(0, 0, 0, 54, 5, 112_000), 2000);     // rychlost z fixu
        assertEquals(54, p.speed(2000), 1e-9);
        assertEquals(2.5, p.acceleration(2000), 1e-6);     // +5 m/s za 2 s
        // Six seconds after the last fix, the speed is NaN again.
        assertTrue(Double.isNaN(p.speed(8000)));
    }
}
