/*
 * Works out which edition the user may use from purchase grants and a trial start time. Purchase
 * times are mapped to release numbers through a built-in table, and each grant covers a fixed
 * number of releases from the one in force when it was bought. resolve combines the highest
 * edition, renewals and trial into a State, which then answers feature checks through
 * Edition.includes. Everything is static and keeps no state.
 */
package cz.daltabex.obdmonitor.core;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Logika edic a nároků na aktualizace.
 */
public final class Entitlement {

    /** Verze aplikace. */
    public static final String VERSION = "2.0.0";
    /** Číslo tohoto vydání. */
    public static final int RELEASE = 16;
    /** Počet aktualizací zahrnutých v nákupu. */
    public static final int UPDATES_INCLUDED = 10;
    /** Délka zkušební doby ve dnech. */
    public static final int TRIAL_DAYS = 7;
    /** Délka záznamu v edici Light (10 minut). */
    public static final long LIGHT_RECORDING_MS = 10 * 60 * 1000L;

    private Entitlement() {
    }

    /** Edice aplikace; vyšší edice zahrnuje nižší. */
    public enum Edition {
        /**
         * Declaration order is the ranking used by includes and resolve, so a new edition must be
         * placed by rank.
         */
        LIGHT("Light"),
        PRO("Profi"),
        PRO2("Profi 2");

        public final String label;

        Edition(String label) {
            this.label = label;
        }

        /** Tato edice zahrnuje i tu požadovanou. */
        public boolean includes(Edition required) {
            return ordinal() >= required.ordinal();
        }
    }

    /** Placené funkce a edice, od které jsou dostupné. */
    public enum Feature {
        /**
         * Each feature names the lowest edition that unlocks it; State.has compares that edition
         * with the resolved one.
         */
        FULL_DIAGNOSTICS(Edition.PRO, "Čekající a trvalé závady, Freeze Frame, interní testy a report"),
        ALL_ECUS(Edition.PRO, "Závady ze všech řídicích jednotek"),
        GRAPHS(Edition.PRO, "Grafy až čtyř veličin a předvolby"),
        RECORDING(Edition.PRO, "Neomezené záznamy, export, porovnání a GPS trasa"),
        ALARMS(Edition.PRO, "Alarmy a hlídání závad během jízdy"),
        BLACK_BOX(Edition.PRO, "Černá skříňka – posledních 5 minut jízdy s GPS"),
        HISTORY(Edition.PRO, "Historie jízd a více vozidel"),
        WINDOWS(Edition.PRO, "Aplikace pro Windows"),
        DRIVING_STYLE(Edition.PRO2, "Hodnocení stylu jízdy"),
        ASSISTANTS(Edition.PRO2,
                "Diagnostičtí průvodci (baterie, termostat, lambda, podsávání, emise)"),
        TRENDS(Edition.PRO2, "Dlouhodobé trendy (korekce, spotřeba, teploty)"),
        CAN_SIGNALS(Edition.PRO2, "Signály vozu z CAN (experimentální)");

        public final Edition edition;
        public final String label;

        Feature(Edition edition, String label) {
            this.edition = edition;
            this.label = label;
        }
    }

    // ---- vydání a jejich dny (Europe/Prague) ----
    private static final String[][] HISTORY = {
            {"10", "2026-10-23"},
            {"11", "2026-10-25"},
            {"14", "2026-10-25"},
            {"15", "2026-10-25"},
            {"16", "2026-10-30"},
    };

    /** Číslo nejnovějšího vydání k danému okamžiku. */
    public static int releaseAt(long epochMillis) {
        // Finds the calendar day in the Europe/Prague zone and takes the highest release whose day
        // is not later; a time before every table row gives the first row's release, and row order
        // does not matter.
        LocalDate day = Instant.ofEpochMilli(epochMillis)
                .atZone(ZoneId.of("Europe/Prague")).toLocalDate();
        int best = Integer.parseInt(HISTORY[0][0]);
        for (String[] row : HISTORY) {
            if (!LocalDate.parse(row[1]).isAfter(day)) {
                best = Math.max(best, Integer.parseInt(row[0]));
            }
        }
        return best;
    }

    /**
     * Zda nárok z vydání purchaseRelease s daným počtem aktualizací pokrývá vydání
     * releaseNow. Záporné updates znamená bez omezení.
     */
    public static boolean covers(int purchaseRelease, int updates, int releaseNow) {
        if (updates < 0) {
            return true;
        }
        // For example, a purchase at release 12 with 10 updates covers up to release 22.
        return releaseNow <= purchaseRelease + updates;
    }

    /** Čitelné označení vydání pro hlášky a dialogy. */
    public static String versionOf(int release) {
        if (release == RELEASE) {
            return VERSION;
        }
        return "vydání " + release;
    }

    /** Produkty obnovy aktualizací na Google Play. */
    public static final List<String> PLAY_RENEWALS = Arrays.asList(
            "kpobd_obnova_1", "kpobd_obnova_2", "kpobd_obnova_3", "kpobd_obnova_4", "kpobd_obnova_5");

    /** Všechny produkty Google Play. */
    public static List<String> playProducts() {
        // Builds a new modifiable list on each call, with the three edition products followed by
        // the renewals.
        List<String> all = new ArrayList<>(Arrays.asList("kpobd_pro", "kpobd_pro2", PLAY_UPGRADE_PRO2));
        all.addAll(PLAY_RENEWALS);
        return all;
    }

    public static final String PLAY_PRO = "kpobd_pro";
    public static final String PLAY_PRO2 = "kpobd_pro2";
    public static final String PLAY_UPGRADE_PRO2 = "kpobd_pro2_upgrade";

    // ---- jeden nárok = jedno pravidlo ----
    public static final class Grant {
        public final Edition edition;      // null = jen prodloužení předešlého nároku
        public final int release;
        public final int updates;          // -1 = bez omezení
        public final String source;

        public Grant(Edition edition, int release, int updates, String source) {
            this.edition = edition;
            this.release = release;
            this.updates = updates;
            this.source = source;
        }

        /**
         * Compares against the release number of this build, not the release in force at the
         * current time.
         */
        public boolean coversCurrent() {
            return covers(release, updates, RELEASE);
        }

        /** Poslední vydání pokryté nárokem. */
        public int lastRelease() {
            // Integer.MAX_VALUE stands for unlimited updates, so maximum comparisons in resolve
            // still work.
            return updates < 0 ? Integer.MAX_VALUE : release + updates;
        }
    }

    /** Nárok z nákupu na Google Play; null pro neznámý produkt. */
    public static Grant fromPlay(String productId, long purchaseTime) {
        // The release in force at the purchase time is the start of the update span; an upgrade
        // grants the same as a direct PRO2 purchase, and a renewal adds updates without an
        // edition.
        int purchaseRelease = releaseAt(purchaseTime);
        if (PLAY_PRO2.equals(productId) || PLAY_UPGRADE_PRO2.equals(productId)) {
            return new Grant(Edition.PRO2, purchaseRelease, UPDATES_INCLUDED, "Google Play");
        }
        if (PLAY_PRO.equals(productId)) {
            return new Grant(Edition.PRO, purchaseRelease, UPDATES_INCLUDED, "Google Play");
        }
        if (PLAY_RENEWALS.contains(productId)) {
            return new Grant(null, purchaseRelease, UPDATES_INCLUDED, "Google Play – obnova aktualizací");
        }
        return null;
    }

    // ---- výsledný stav ----
    public static final class State {
        public final Edition edition;
        public final String text;
        public final boolean trial;
        public final boolean updateExpired;
        /** Vrstva, na kterou existuje nárok, i s uplynulým nárokem na aktualizace; Light = žádný. */
        public final Edition ownedButExpired;

        State(Edition edition, String text, boolean trial, boolean updateExpired, Edition ownedButExpired) {
            this.edition = edition;
            this.text = text;
            this.trial = trial;
            this.updateExpired = updateExpired;
            this.ownedButExpired = ownedButExpired;
        }

        public boolean has(Feature feature) {
            return edition.includes(feature.edition);
        }
    }

    /**
     * Vyhodnotí nároky a zkušební dobu na výslednou edici a popis stavu.
     */
    public static State resolve(List<Grant> grants, long trialStartedAt, long now) {
        Edition owned = Edition.LIGHT;
        String source = "";
        for (Grant g : grants) {
            // Strict comparison keeps the source of the first grant that reaches the highest
            // edition.
            if (g.edition != null && g.edition.ordinal() > owned.ordinal()) {
                owned = g.edition;
                source = g.source;
            }
        }
        // Poslední vydání pokryté nároky nejvyšší edice a obnovami.
        int lastUsable = -1;
        // Grants of a lower edition are skipped, but renewals are always counted; for example a
        // PRO purchase at release 12 and a renewal at release 20 give lastUsable 30.
        for (Grant g : grants) {
            if (g.edition != null && !g.edition.includes(owned)) {
                continue;
            }
            lastUsable = Math.max(lastUsable, g.lastRelease());
        }
        // Nejvyšší edice, jejíž nárok pokrývá aktuální vydání.
        Edition ownedEver = Edition.LIGHT;
        // Renewals are ignored here; this is the highest edition whose own grant still covers the
        // current release.
        for (Grant g : grants) {
            if (g.edition != null && g.coversCurrent() && g.edition.ordinal() > ownedEver.ordinal()) {
                ownedEver = g.edition;
            }
        }

        if (owned != Edition.LIGHT) {
            if (lastUsable >= RELEASE) {
                String updates = lastUsable == Integer.MAX_VALUE ? "aktualizace bez omezení" : "aktualizace do vydání " + lastUsable;
                String text = owned.label + " · " + source + " · " + updates;
                // Zkušební Profi 2 se nabízí jen nad nižší edicí.
                if (owned == Edition.PRO2 || !trialActive(trialStartedAt, now)) {
                    return new State(owned, text, false, false, owned);
                }
                return new State(Edition.PRO2, text + " · zkušební Profi 2 ještě "
                        + daysLeft(trialStartedAt, now) + " dní", true, false, owned);
            }
            // Reached when the owned edition's update span ends before RELEASE; the message asks
            // for a renewal or an older version.
            String text = owned.label + " zahrnuje aktualizace do vydání " + lastUsable
                    + ". Tato verze (" + VERSION + ") je novější – pro funkce " + owned.label
                    + " kup obnovu aktualizací, nebo používej starší verzi.";
            // The trial still gives PRO2 when no edition grant covers this release, but
            // updateExpired stays true.
            if (ownedEver == Edition.LIGHT && trialActive(trialStartedAt, now)) {
                return new State(Edition.PRO2, text + " Zatím běží zkušební doba.",
                        true, true, owned);
            }
            // Falls back to the best edition that still covers this release, which can be LIGHT,
            // while ownedButExpired keeps the edition that was bought.
            return new State(ownedEver, text, false, true, owned);
        }

        if (trialActive(trialStartedAt, now)) {
            // Rounds the remaining time up to whole days, with at least 1; 4.5 days left shows as
            // 5.
            return new State(Edition.PRO2, "Zkušební doba Profi 2 · zbývá "
                    + Math.max(1, (trialStartedAt + TRIAL_DAYS * 86_400_000L - now + 86_399_999L) / 86_400_000L) + " dní",
                    true, false, Edition.LIGHT);
        }
        // A positive trialStartedAt means a trial was started, so the text reports that it has
        // ended.
        return new State(Edition.LIGHT, trialStartedAt > 0 ? "Light · zkušební doba skončila" : "Light",
                false, false, Edition.LIGHT);
    }

    private static long daysLeft(long trialStartedAt, long now) {
        return Math.max(1, (trialStartedAt + TRIAL_DAYS * 86_400_000L - now + 86_399_999L) / 86_400_000L);
    }

    /** Běží zkušební doba? */
    public static boolean trialActive(long trialStartedAt, long now) {
        // The trial lasts from its start, inclusive, to exactly TRIAL_DAYS × 24 h later,
        // exclusive; a start of zero or less, or a current time before the start, means no trial.
        return trialStartedAt > 0 && now >= trialStartedAt
                && now < trialStartedAt + TRIAL_DAYS * 86_400_000L;
    }

}
