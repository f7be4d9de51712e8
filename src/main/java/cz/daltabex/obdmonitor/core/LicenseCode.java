/*
 * Finds short licence codes in pasted text and provides the helpers that License uses for hashed
 * device bindings. The 20-bit hash and its "#" text form must match what problem compares against,
 * and expiry turns a month count into a closing date.
 */
package cz.daltabex.obdmonitor.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Krátký licenční kód: 5×5 znaků z abecedy {@link #ALPHABET}. */
public final class LicenseCode {
    private LicenseCode() {
    }

    /** Bez O, 0, 1 a I. */
    static final String ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";

    /**
     * Matches five groups of five letters from ALPHABET, with optional dashes or whitespace
     * between groups.
     */
    private static final Pattern CODE =
            Pattern.compile("[2-9A-HJ-NP-Z]{5}(?:[-\\s]*[2-9A-HJ-NP-Z]{5}){4}");

    static String find(String text) {
        if (text == null) {
            return null;
        }
        // Text is upper-cased before matching, and the separators are stripped, so a match always
        // yields 25 characters.
        Matcher matcher = CODE.matcher(text.toUpperCase(Locale.ROOT));
        return matcher.find() ? matcher.group().replaceAll("[-\\s]", "") : null;
    }

    public static boolean looksLikeCode(String text) {
        return find(text) != null;
    }

    static int machineHash(String machine) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(
                    ("kpobd-pc:" + (machine == null ? "" : machine.trim().toUpperCase(Locale.ROOT)))
                            .getBytes(StandardCharsets.UTF_8));
            // Packs 20 bits: byte 0 into bits 19–12, byte 1 into bits 11–4 and the high nibble of
            // byte 2 into bits 3–0, giving 0 to 0xFFFFF.
            int value = ((hash[0] & 0xFF) << 12) | ((hash[1] & 0xFF) << 4) | ((hash[2] & 0xFF) >> 4);
            // Zero is moved to 1 because fromCode reads a zero machine field as unbound ("*").
            return value == 0 ? 1 : value;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String machineText(int hash) {
        // Five upper-case hex digits with zero padding, so 0xABCD becomes "#0ABCD".
        return String.format(Locale.ROOT, "#%05X", hash);
    }

    private static final YearMonth BASE = YearMonth.of(2025, 12);

    /** Krátké kódy se už nepřijímají; vždy selže. */
    static long[] decode(String raw) throws License.InvalidLicense {
        throw new License.InvalidLicense("Krátké kódy vyžadují převod na podepsanou licenci CarsLog "
                + "s ID zařízení. Požádej dodavatele o převod.");
    }

    static LocalDate expiry(long month) {
        // Month 0 means no expiry; otherwise the result is the last day of the month that lies the
        // given number of months after BASE.
        return month == 0 ? null : BASE.plusMonths(month).atEndOfMonth();
    }
}
