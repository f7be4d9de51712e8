/*
 * Tests DtcDatabase.describe: listed codes get a known severity and Czech text, and other codes
 * get a description built from the code itself.
 */
package cz.daltabex.obdmonitor.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DtcDatabaseTest {
    @Test
    void knownCodesHaveTextAndSeverity() {
        for (String code : new String[] {"P0420", "P0171", "P0715", "P0128"})
            assertNotEquals(DtcDatabase.Severity.UNKNOWN, DtcDatabase.describe(code).severity, code);
        DtcDatabase.Description d = DtcDatabase.describe("P0420");
        assertTrue(d.text.contains("katalyzátor"));
        assertFalse(d.manufacturer);
    }

    @Test
    void unknownCodeDescribedFromItsStructure() {
        DtcDatabase.Description d = DtcDatabase.describe("P1351");
        assertEquals(DtcDatabase.Severity.UNKNOWN, d.severity);
        assertTrue(d.manufacturer);
        assertEquals("Pohon – zapalování a vynechávání zážehu", d.system);
        assertTrue(d.text.contains(d.system));
        // The manufacturer flag follows the shape of the code: P1351 and B2001 count, C0035 and
        // P3400 do not; an empty code still gets text.
        assertTrue(DtcDatabase.describe("B2001").manufacturer);
        assertFalse(DtcDatabase.describe("C0035").manufacturer);
        assertFalse(DtcDatabase.describe("P3400").manufacturer);
        assertNotNull(DtcDatabase.describe("").text);
    }
}
