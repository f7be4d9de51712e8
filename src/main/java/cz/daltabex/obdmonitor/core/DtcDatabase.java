/*
 * Describes OBD-II trouble codes in Czech. A small table holds the common codes with their text
 * and severity; every other code gets a text built from its structure per the SAE numbering: the
 * letter gives the vehicle area, the second character tells a generic code from a
 * manufacturer-specific one, and for P codes the third character names the subsystem. describe()
 * never returns null, whatever text it is given.
 */
package cz.daltabex.obdmonitor.core;

import java.util.HashMap;
import java.util.Map;

/** Databáze popisů chybových kódů (DTC). */
public final class DtcDatabase {
    private DtcDatabase() {}

    /** Závažnost závady; text se čte samostatně i za „závažnost: “. */
    public enum Severity {
        HIGH("vysoká – řešit co nejdříve"),
        MEDIUM("střední – nechat brzy zkontrolovat"),
        LOW("nízká – lze odložit"),
        UNKNOWN("závažnost neurčena");

        public final String text;

        Severity(String text) { this.text = text; }
    }

    /** Popis jednoho kódu. */
    public static final class Description {
        public final String text;
        /** Oblast vozu podle písmene kódu, u P kódů i podsystém. */
        public final String system;
        /** Kód výrobce (mimo obecnou část normy SAE). */
        public final boolean manufacturer;
        public final Severity severity;

        Description(String text, String system, boolean manufacturer, Severity severity) {
            this.text = text; this.system = system; this.manufacturer = manufacturer;
            this.severity = severity;
        }
    }

    private static final String UNKNOWN_SYSTEM = "Neznámý systém";
    private static final Map<String, Description> KNOWN = new HashMap<>();

    private static void known(String code, String text, Severity severity) {
        // The area and the manufacturer flag come from the code itself, the same way as for codes
        // outside the table, so a table entry only adds its text and severity.
        KNOWN.put(code, new Description(text, system(code), manufacturer(code), severity));
    }

    // Only these exact codes get a specific text. Neighbours such as P0302 to P0308 (misfire in
    // cylinders 2 to 8) are not listed and get the structural text with unknown severity.
    static {
        known("P0100", "Snímač hmotnosti vzduchu (MAF) – porucha obvodu", Severity.MEDIUM);
        known("P0101", "Snímač hmotnosti vzduchu (MAF) – hodnota mimo rozsah", Severity.MEDIUM);
        known("P0128", "Chladicí kapalina nedosahuje teploty termostatu", Severity.LOW);
        known("P0171", "Příliš chudá směs (banka 1)", Severity.MEDIUM);
        known("P0172", "Příliš bohatá směs (banka 1)", Severity.MEDIUM);
        known("P0300", "Vynechávání zážehu – náhodné nebo ve více válcích", Severity.HIGH);
        known("P0301", "Vynechávání zážehu – válec 1", Severity.HIGH);
        known("P0401", "Nedostatečný průtok recirkulace EGR", Severity.MEDIUM);
        known("P0420", "Účinnost katalyzátoru pod prahem (banka 1)", Severity.MEDIUM);
        known("P0455", "Velký únik z odvětrání palivové nádrže (EVAP)", Severity.LOW);
        known("P0500", "Snímač rychlosti vozidla – porucha", Severity.MEDIUM);
        known("P0562", "Nízké napětí palubní sítě", Severity.MEDIUM);
        known("P0715", "Snímač otáček vstupní hřídele převodovky – porucha obvodu", Severity.HIGH);
        known("U0100", "Ztráta komunikace s řídicí jednotkou motoru", Severity.HIGH);
    }

    /** Popis kódu; nikdy null, neznámý kód dostane popis ze své struktury. */
    public static Description describe(String code) {
        // The lookup is exact and case-sensitive: "p0420" misses the table, and because the
        // letter must be upper case it also gets "Neznámý formát kódu".
        Description known = KNOWN.get(code);
        if (known != null) return known;
        String system = system(code);
        boolean manufacturer = manufacturer(code);
        // Only the first letter is checked for the format; the rest only picks the texts. E.g.
        // P1234 gives "Kód výrobce – Pohon – měření paliva a vzduchu; přesný význam uvádí
        // servisní dokumentace vozu", and X1234 or an empty code gives "Neznámý formát kódu".
        String text = system.equals(UNKNOWN_SYSTEM) ? "Neznámý formát kódu"
                : (manufacturer ? "Kód výrobce" : "Obecný kód") + " – " + system
                  + "; přesný význam uvádí servisní dokumentace vozu";
        return new Description(text, system, manufacturer, Severity.UNKNOWN);
    }

    /** Znak kódu na pozici i, nebo '?', když je kód kratší. */
    private static char at(String code, int i) {
        // '?' matches no case below, so a short code such as "P0" falls to the plain "Pohon".
        return code.length() > i ? code.charAt(i) : '?';
    }

    /** SAE: P1, P30–P33, B1/B2, C1/C2 a U1/U2 přiděluje výrobce. */
    private static boolean manufacturer(String code) {
        char letter = at(code, 0), second = at(code, 1), third = at(code, 2);
        // The digits are compared as characters: P3300 is the manufacturer's, while P3400 and
        // P3A00 are generic. B, C and U codes with 0 or 3 as the second character are generic.
        return letter == 'P'
                ? second == '1' || (second == '3' && third >= '0' && third <= '3')
                : (letter == 'B' || letter == 'C' || letter == 'U') && (second == '1' || second == '2');
    }

    /** Oblast vozu podle písmene kódu, u P kódů s podsystémem. */
    private static String system(String code) {
        switch (at(code, 0)) {
            case 'B': return "Karoserie";
            case 'C': return "Podvozek";
            case 'U': return "Komunikační síť";
            case 'P': break;
            default: return UNKNOWN_SYSTEM;
        }
        // For P codes the third character, not the second, names the subsystem: P0420 is in group
        // '4' and P0301 in group '3'. Lower-case hex letters are not matched and give "Pohon".
        switch (at(code, 2)) {
            case '0': return "Pohon – palivo, vzduch a emise";
            case '1': case '2': return "Pohon – měření paliva a vzduchu";
            case '3': return "Pohon – zapalování a vynechávání zážehu";
            case '4': return "Pohon – doplňkové řízení emisí";
            case '5': return "Pohon – rychlost vozidla a volnoběh";
            case '6': return "Pohon – řídicí jednotka a výstupní obvody";
            case '7': case '8': case '9': return "Pohon – převodovka";
            case 'A': case 'B': case 'C': return "Pohon – hybridní pohon";
            default: return "Pohon";
        }
    }
}
