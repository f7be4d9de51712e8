/*
 * Tests issuing, parsing and checking a License, and the offline check of a licence server
 * receipt, with key pairs made fresh in each test. problem() returns null when the licence fits
 * the given platform, device, date and release, and otherwise a Czech reason.
 */
package cz.daltabex.obdmonitor.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Signature;
import java.time.LocalDate;
import java.util.Base64;
import org.junit.jupiter.api.Test;

/** License (vystavení, čtení, kontrola) a LicenseServer.verify s klíči vytvořenými v testu. */
class LicenseTest {
    private static final LocalDate DAY = LocalDate.of(2026, 11, 1);
    private final String pc = License.machineId("pc"), phone = License.machineId("phone");

    @Test
    void issuedKeyParsesAndProblemChecksBinding() throws Exception {
        KeyPair kp = License.newKeyPair();
        String pub = License.encode(kp.getPublic());
        // The ';' in the holder comes back as ',', the device ID is lower-cased yet still matches
        // pc, and 16 with 2 allows releases through 18.
        String key = License.issue(kp.getPrivate(), "A-1", "Jan; Novák", License.WINDOWS,
                License.PRO2, DAY, DAY.plusDays(30), pc.toLowerCase(), 16, 2);
        // The wrapped key is found inside the surrounding text.
        License lic = License.parse("Klíč:\n" + License.wrap(key) + "\nThanks", pub);
        assertEquals("Jan, Novák", lic.holder);
        assertEquals(Entitlement.Edition.PRO2, lic.edition());
        assertNull(lic.problem(License.WINDOWS, pc, DAY.plusDays(30), 18));
        assertTrue(lic.problem(License.WINDOWS, phone, DAY, 16).contains("jiné zařízení"));
        assertTrue(lic.problem(License.ANDROID, pc, DAY, 16).startsWith("Licence je pro Windows"));
        // DAY plus 30 days is still valid; DAY plus 31 days is not.
        assertTrue(lic.problem(License.WINDOWS, pc, DAY.plusDays(31), 16).startsWith("Platnost licence skončila"));
        assertTrue(lic.problem(License.WINDOWS, pc, DAY, 19).contains("do vydání 18"));
        String other = License.encode(License.newKeyPair().getPublic());
        assertThrows(License.InvalidLicense.class, () -> License.parse(key, other));

        // Two devices, all platforms, no end date and −1 releases: the first ID is accepted on
        // Windows and the second on Android, but pc is refused on Android.
        License both = License.parse(License.issueBound(kp.getPrivate(), "B-2", "", License.ALL,
                License.PRO, DAY, null, pc, phone, 16, -1), pub);
        assertNull(both.problem(License.ANDROID, phone, DAY.plusYears(20), 99));
        assertNull(both.problem(License.WINDOWS, pc, DAY, 16));
        assertNotNull(both.problem(License.ANDROID, pc, DAY, 16));
    }

    @Test
    void serverReceiptVerifiedOfflineOnlyWhenSignedFieldsMatch() throws Exception {
        KeyPair kp = License.newKeyPair();
        String pub = License.encode(kp.getPublic()), dev = pc, hash = LicenseServer.hash("KEY");
        String body = "CLSR1;activate;" + LicenseServer.WINDOWS_PRODUCT + ";" + dev + ";n1;" + hash
                + ";1700000000000;0;PRO2;1";
        Signature sig = Signature.getInstance("SHA256withECDSA");
        sig.initSign(kp.getPrivate());
        sig.update(body.getBytes(StandardCharsets.UTF_8));
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String s = "." + b64.encodeToString(sig.sign());
        // The token is CLSR1, then the URL-safe Base64 of the ';'-separated body and of its
        // SHA256withECDSA signature, joined by dots.
        String token = "CLSR1." + b64.encodeToString(body.getBytes(StandardCharsets.UTF_8)) + s;
        LicenseServer.Receipt r = LicenseServer.verify(token, pub, "activate",
                LicenseServer.WINDOWS_PRODUCT, dev, "n1", hash);
        assertEquals("PRO2", r.edition);
        assertEquals(1_700_000_000_000L, r.start);
        // A nonce other than the signed n1 must fail.
        assertThrows(IOException.class, () -> LicenseServer.verify(token, pub, "activate",
                LicenseServer.WINDOWS_PRODUCT, dev, "n2", hash));
        String changed = "CLSR1." + b64.encodeToString(body.replace("PRO2", "PRO9")
                .getBytes(StandardCharsets.UTF_8)) + s;
        // An edited body under the old signature must fail.
        assertThrows(IOException.class, () -> LicenseServer.verify(changed, pub, "activate",
                LicenseServer.WINDOWS_PRODUCT, dev, "n1", hash));
    }
}
