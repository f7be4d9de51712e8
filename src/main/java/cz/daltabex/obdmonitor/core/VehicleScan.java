/*
 * Records the outcome of each diagnostic request made while surveying a vehicle and writes two
 * UTF-8 files from it. Rows are built with row() and appended to a Result, which also keeps intro
 * lines, other responding units and the scan time. writeReport prints a plain-text listing grouped
 * by section under a summary line. writeDictionary writes a CSV of answered rows that carry a
 * dictionary entry, each key once. Both writers walk the rows in list order, so rows of one
 * section should be appended together.
 */
package cz.daltabex.obdmonitor.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Průzkum vozu – výsledky jednotlivých dotazů a jejich zápis do dvou souborů:
 *
 * <ol>
 *   <li><b>průzkumné zprávy</b> (txt) – výsledek každého dotazu s popisem v češtině;</li>
 *   <li><b>slovníku vozu</b> (CSV) – pouze položky, na které vůz odpověděl.</li>
 * </ol>
 */
public final class VehicleScan {

    /**
     * Row.section is matched against these with equals in count and summary; a row with any other
     * section text is still printed in the report but never counted.
     */
    public static final String STANDARD = "Standardní údaje (Mode 01)";
    public static final String VEHICLE  = "Informace o vozidle (Mode 09)";
    public static final String DICTIONARY = "Slovník (údaje výrobce, identifikace)";

    /** Jak dopadl jeden dotaz. */
    public enum Status {
        /**
         * Only OK rows show their value in the report and reach the CSV; NEGATIVE and NO_ANSWER
         * are added to the dictionary total in summary, while SKIPPED is counted nowhere.
         */
        OK("odpovídá"),
        NEGATIVE("odmítnuto"),
        NO_ANSWER("bez odpovědi"),
        SKIPPED("přeskočeno");

        /** Krátký popis do sloupce výsledku v txt. */
        public final String label;
        Status(String label) { this.label = label; }
    }

    /** Jedna otázka a výpověď jednotky. */
    public static final class Row {
        /**
         * section, name and raw must not be null, since the report calls equals, length and
         * isEmpty on them; an empty raw means no brackets are printed.
         */
        public final String section;     // STANDARD / VEHICLE / DICTIONARY
        public final String request;     // hexadecimální dotaz
        public final String name;        // co je to zač
        public final String raw;         // přijaté bajty odpovědi (A B C …)
        public final String value;       // hodnota sdělená jednotkou
        public final Status status;
        public final String note;        // důvod u odmítnutí / chyby
        /** Položka slovníku – přítomna jen u sdělení, která se promítnou do slovníku. */
        public final PidDictionary.Entry entry;

        /**
         * Package-private, so only code in this package can create rows.
         */
        Row(String section, String request, String name, String raw,
                String value, Status status, String note, PidDictionary.Entry entry) {
            this.section = section;
            this.request = request;
            this.name = name;
            this.raw = raw;
            this.value = value;
            this.status = status;
            this.note = note;
            this.entry = entry;
        }
    }

    /** Výsledek průzkumu. */
    public static final class Result {

        /**
         * Set when the Result is created, not when it is written, so the report timestamp marks
         * the creation of this object.
         */
        public final long time = System.currentTimeMillis();
        public final List<String> info = new ArrayList<>();      // úvodní informační řádky
        public final List<Row> rows = new ArrayList<>();
        /** Další jednotky, které se ozvaly na hromadný dotaz. */
        public final List<String> otherEcus = new ArrayList<>();
        /**
         * report and dictionary are never assigned in this class; they stay null until other code
         * sets them.
         */
        public File report;          // kam se uložila zpráva
        public File dictionary;      // kam se uložil slovník
        /**
         * When true, the report's date line gets a simulated-data marker.
         */
        public boolean demo;

        /**
         * Linear scan over all rows; summary calls it five times per invocation.
         */
        public int count(final String section, final Status status) {
            int n = 0;
            for (final Row r : rows) {
                if (r.section.equals(section) && r.status == status) n++;
            }
            return n;
        }

        /** Krátká souhrnná hláška nad seznamem. */
        public String summary() {
            // Example: 12 OK, 3 NEGATIVE and 5 NO_ANSWER dictionary rows read "12 z 20"; SKIPPED
            // rows are left out of the total.
            final int dict = count(DICTIONARY, Status.OK);
            return "Standardní údaje: " + count(STANDARD, Status.OK)
                    + " · informace o vozidle: " + count(VEHICLE, Status.OK)
                    + " · údaje ze slovníku: " + dict + " z "
                    + (dict + count(DICTIONARY, Status.NEGATIVE) + count(DICTIONARY, Status.NO_ANSWER))
                    + " · další jednotky: " + otherEcus.size();
        }
    }

    // ------------------------------------------------------------------ //
    //  sestavení výsledku
    // ------------------------------------------------------------------ //

    static Row row(final String section, final String request, final String name,
            final String raw, final String value, final Status status, final String note,
            final PidDictionary.Entry entry) {
        return new Row(section, request, name, raw, value, status, note, entry);
    }

    // ------------------------------------------------------------------ //
    //  zápis výsledků
    // ------------------------------------------------------------------ //

    /** Průzkumná zpráva jako prostý text. */
    public static void writeReport(final Result res, final File out) throws IOException {
        // Creates or truncates the file; try-with-resources closes the writer, flushing it, even
        // when a write fails.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(out), StandardCharsets.UTF_8)) {
            w.write("CarsLog – PRŮZKUM VOZU\n");
            w.write(DateTimeFormatter.ofPattern("d. M. yyyy HH:mm")
                    .withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(res.time))
                    + (res.demo ? "  ·  DEMO (simulovaná data)" : "") + "\n");
            for (final String line : res.info) w.write(line + "\n");
            w.write("\n" + res.summary() + "\n");

            // Starting from an empty string makes the first row print a heading; a heading follows
            // every change of section, so interleaved sections repeat their headings.
            String section = "";
            for (final Row r : res.rows) {
                if (!r.section.equals(section)) {
                    section = r.section;
                    w.write("\n== " + section + " ==\n");
                }
                // Columns: request padded to 10, name cut to 46, status label padded to 14. Then
                // comes the value for OK or the note otherwise, plus raw bytes in brackets only
                // when present. A null value or note prints as the text null.
                w.write(String.format(Locale.ROOT, "%-10s %-46s %-14s %s%s\n",
                        r.request, cut(r.name, 46), r.status.label,
                        r.status == Status.OK ? r.value : r.note,
                        r.raw.isEmpty() ? "" : "   [ " + r.raw + " ]"));
            }
            // This section is always written, showing žádné when no other unit answered.
            w.write("\n== Další řídicí jednotky (odpověď na hromadný dotaz) ==\n");
            if (res.otherEcus.isEmpty()) w.write("žádné\n");
            for (final String e : res.otherEcus) w.write(e + "\n");

            w.write("\nSurová data v hranatých závorkách jsou bajty odpovědi za ozvěnou služby a PID (A B C …).\n"
                    + "Souborem SLOVNIK_*.csv lze aplikaci nastavit tento vůz (Nastavení → Slovník vozu).\n");
        }
    }

    /**
     * Slovník vozu ve formátu CSV. Pouze položky, na které vůz odpověděl,
     * každá (podle klíče) jen jednou.
     */
    public static void writeDictionary(final Result res, final File out) throws IOException {
        try (Writer w = new OutputStreamWriter(new FileOutputStream(out), StandardCharsets.UTF_8)) {
            // Same column order as the header row of the built-in table in UniversalDictionary.
            w.write("Name,ShortName,ModeAndPID,Equation,Min Value,Max Value,Units,Header\n");
            final Set<String> done = new HashSet<>();
            for (final Row r : res.rows) {
                // Only answered rows that carry an entry can become dictionary lines.
                if (r.status != Status.OK || r.entry == null) continue;
                // Set.add returns false for a key already seen, so the first row with a given key
                // wins and later duplicates are dropped.
                if (!done.add(r.entry.key())) continue;
                // Nothing is written between entries here, so line endings must come from csv()
                // itself.
                w.write(r.entry.csv());
            }
        }
    }

    /**
     * Keeps names within their column: a 50-character name with max 46 becomes its first 45
     * characters plus an ellipsis, 46 in total; length counts UTF-16 units.
     */
    private static String cut(final String s, final int max) {
        return s.length() <= max ? s : s.substring(0, max - 1) + "…";
    }

}
