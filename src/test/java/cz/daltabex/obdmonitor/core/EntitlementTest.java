/*
 * Tests the static rules of Entitlement: which release a time falls in, what a store product
 * grants, which releases a grant covers, and how resolve merges grants, a trial start and the
 * current time into one State.
 */
package cz.daltabex.obdmonitor.core;

import static cz.daltabex.obdmonitor.core.Entitlement.*;
import static org.junit.jupiter.api.Assertions.*;

import java.time.Instant;
import java.util.List;
import org.junit.jupiter.api.Test;

class EntitlementTest {
    private static long at(String instant) { return Instant.parse(instant).toEpochMilli(); }

    @Test
    void releaseAtUsesPragueDayAndFromPlayMapsProducts() {
        assertEquals(10, releaseAt(at("2020-01-01T00:00:00Z")));
        assertEquals(15, releaseAt(at("2026-10-29T22:59:00Z")));
        assertEquals(16, releaseAt(at("2026-10-29T23:00:00Z")));   // 30. 10. 0:00 v Praze
        // Bought on the release 15 side of that boundary, so the grant starts at release 15 and
        // reaches release 25.
        Grant upgrade = fromPlay(PLAY_UPGRADE_PRO2, at("2026-10-25T12:00:00Z"));
        assertEquals(Edition.PRO2, upgrade.edition);
        assertEquals(15, upgrade.release);
        assertEquals(25, upgrade.lastRelease());
        assertNull(fromPlay(PLAY_RENEWALS.get(0), 0).edition);
        assertNull(fromPlay("jiny", 0));
        // With 12 and 10 the last covered value is 22; −1 as the middle argument covers any value.
        assertTrue(covers(12, 10, 22));
        assertFalse(covers(12, 10, 23));
        assertTrue(covers(12, -1, 999));
    }

    @Test
    void resolveCombinesGrantsRenewalsAndTrial() {
        long now = at("2026-11-10T10:00:00Z"), day = 86_400_000L;
        Grant pro = new Grant(Edition.PRO, 5, 10, "licence A");
        // The grant ends at release 5 + 10 = 15 while now falls in release 16, and a trial start
        // of 0 is long over, so only Light is left.
        State s = resolve(List.of(pro), 0, now);
        assertEquals(Edition.LIGHT, s.edition);
        assertTrue(s.updateExpired);
        assertEquals(Edition.PRO, s.ownedButExpired);
        s = resolve(List.of(pro), now - day, now);
        assertEquals(Edition.PRO2, s.edition);
        assertTrue(s.trial && s.updateExpired);
        s = resolve(List.of(pro, fromPlay(PLAY_RENEWALS.get(0), now)), 0, now);
        assertEquals(Edition.PRO, s.edition);
        assertEquals("Profi · licence A · aktualizace do vydání 26", s.text);
        assertFalse(s.has(Feature.DRIVING_STYLE));
        // Two and a half days into the trial, the text shows 5 days left; 7 days in, the trial is
        // over.
        s = resolve(List.of(), now - day / 2 - 2 * day, now);
        assertEquals("Zkušební doba Profi 2 · zbývá 5 dní", s.text);
        s = resolve(List.of(), now - 7 * day, now);
        assertEquals(Edition.LIGHT, s.edition);
        assertEquals("Light · zkušební doba skončila", s.text);
    }
}
