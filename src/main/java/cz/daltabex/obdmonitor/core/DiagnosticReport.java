/*
 * Collects the results of one diagnostic session in public mutable fields and renders them into
 * one self-contained HTML page with inline CSS. Callers fill the fields directly, can take a
 * shallow snapshot with copy(), and then call html(). html() emits the sections in a fixed order
 * and hands repeated markup to the row, codes and readinessTable helpers. Text placed into the
 * markup goes through esc, and numeric test values go through num. timeText and fileName both
 * format createdMillis in the system default time zone, so the page heading and the download name
 * describe the same moment.
 */
package cz.daltabex.obdmonitor.core;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * DIAGNOSTICKÝ REPORT — soustřeďuje výsledky diagnostiky a převádí je
 * na jeden čitelný HTML dokument.
 *
 * <p>HTML používá inline styl.</p>
 */
public final class DiagnosticReport {

    /** Skupina DTC (potvrzené / čekající / permanentní). */
    public static final class DtcGroup {
        public final String title;
        public final List<String> codes;
        /**
         * Printed after the title in the group's heading line of the report.
         */
        public final String status;       // textový stav skupiny
        public final boolean verified;
        public DtcGroup(String title, List<String> codes, String status,
                        boolean verified) {
            this.title = title;
            // Copies the caller's list and wraps the copy, so later changes to the caller's list
            // do not reach the group and the group's list cannot be modified; a null list fails
            // here with a NullPointerException from the ArrayList constructor.
            this.codes = Collections.unmodifiableList(new ArrayList<>(codes));
            this.status = status;
            this.verified = verified;
        }
    }

    /** DTC jedné další řídicí jednotky. */
    public static final class EcuDtcs {
        public final String ecu;
        public final String name;
        /**
         * Public and mutable, and any of the three may stay null; both count() and html() skip
         * null groups rather than failing.
         */
        public DtcGroup confirmed, pending, permanent;
        public EcuDtcs(String ecu, String name) {
            this.ecu = ecu;
            this.name = name;
        }
        /**
         * Sums the code lists of the non-null groups. For example, 2 confirmed codes, no pending
         * group and 1 permanent code give 3.
         */
        public int count() {
            int n = 0;
            for (DtcGroup g : new DtcGroup[]{confirmed, pending, permanent}) {
                if (g != null) n += g.codes.size();
            }
            return n;
        }
    }

    /** Vstupní data reportu. */
    public long createdMillis = System.currentTimeMillis();
    public boolean demo;                                 // data jsou simulovaná
    /**
     * These default to empty strings, and row() omits empty or null values, so an unset vehicle or
     * adapter leaves no table row.
     */
    public String vehicle = "", adapter = "", protocol = "", ecu = "";

    // === 09 — identifikace řídicí jednotky ===
    public String vin, ecuName, obdStandard, fuelType, infoStatus;
    /**
     * Joined with ", " into one table cell each; an empty list joins to "", which row() then
     * skips.
     */
    public List<String> calIds = new ArrayList<>(), cvns = new ArrayList<>();

    // === 01 01 + stav MIL === (readinessCycle: readiness jen z této jízdy)
    public Diagnostics.Readiness readiness, readinessCycle;
    public String readinessStatus;

    // === 03 / 07 / 0A ===
    public DtcGroup confirmed, pending, permanent;

    // === ECU scan — DTC i od ostatních jednotek ===
    public List<EcuDtcs> otherEcus = new ArrayList<>();
    /**
     * Separates "not scanned", where the whole section is left out, from "scanned, nobody
     * answered", where the section shows a message.
     */
    public boolean otherEcusChecked;

    // === 02 — freeze frame ===
    public String freezeDtc, freezeStatus;
    public List<Diagnostics.FreezeValue> freeze = new ArrayList<>();

    // === provozní historie ===
    public List<Diagnostics.FreezeValue> history = new ArrayList<>();

    // === 06 ===
    public List<Diagnostics.TestResult> mode06 = new ArrayList<>();
    public String mode06Status;

    /**
     * Each note becomes an escaped list item; the section appears only when at least one note
     * exists.
     */
    public List<String> notes = new ArrayList<>();

    /** Kopie reportu; seznamy se kopírují, jejich prvky a skupiny DTC se sdílejí. */
    public DiagnosticReport copy() {
        // The copy shares the EcuDtcs objects in otherEcus, and those have public mutable group
        // fields, so assigning a group on an entry through the copy also changes the original.
        DiagnosticReport r = new DiagnosticReport();
        r.createdMillis = createdMillis;
        r.demo = demo;
        r.vehicle = vehicle;
        r.adapter = adapter;
        r.protocol = protocol;
        r.ecu = ecu;
        r.vin = vin;
        r.ecuName = ecuName;
        r.obdStandard = obdStandard;
        r.fuelType = fuelType;
        r.infoStatus = infoStatus;
        r.calIds = new ArrayList<>(calIds);
        r.cvns = new ArrayList<>(cvns);
        r.readiness = readiness;
        r.readinessCycle = readinessCycle;
        r.readinessStatus = readinessStatus;
        r.confirmed = confirmed;
        r.pending = pending;
        r.permanent = permanent;
        r.freezeDtc = freezeDtc;
        r.freezeStatus = freezeStatus;
        r.otherEcus = new ArrayList<>(otherEcus);
        r.otherEcusChecked = otherEcusChecked;
        r.freeze = new ArrayList<>(freeze);
        r.history = new ArrayList<>(history);
        r.mode06 = new ArrayList<>(mode06);
        r.mode06Status = mode06Status;
        r.notes = new ArrayList<>(notes);
        return r;
    }

    /** Datum a čas vzniku reportu v lidsky čitelné podobě. */
    public String timeText() {
        // Day and month have no leading zeros, while hours, minutes and seconds are always two
        // digits.
        return DateTimeFormatter.ofPattern("d. M. yyyy HH:mm:ss")
                .withZone(ZoneId.systemDefault())
                .format(Instant.ofEpochMilli(createdMillis));
    }

    /** Název souboru pro stažení (bez cest a diakritiky). */
    public String fileName() {
        // The pattern yields only digits and one underscore, with no spaces or colons, so the
        // stamp can go straight into a file name.
        String t = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")
                .withZone(ZoneId.systemDefault())
                .format(Instant.ofEpochMilli(createdMillis));
        // Simulated data gets the "DEMO_" prefix, so a demo file is never named like a real one.
        return (demo ? "DEMO_" : "") + "CarsLog_report_" + t + ".html";
    }

    /** Sestaví HTML dokument reportu. */
    public String html() {
        StringBuilder h = new StringBuilder();
        h.append("<!doctype html><html lang=\"cs\"><head><meta charset=\"utf-8\">")
         .append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">")
         .append("<title>CarsLog · diagnostický report</title><style>")
         .append("body{font-family:system-ui,-apple-system,Segoe UI,Roboto,sans-serif;")
         .append("max-width:860px;margin:24px auto;padding:0 16px;color:#16212b;background:#fff}")
         .append("h1{font-size:24px;margin:0 0 4px}h2{font-size:17px;margin:28px 0 8px;")
         .append("border-bottom:2px solid #51e0c5;padding-bottom:4px}")
         .append("table{border-collapse:collapse;width:100%;font-size:14px}")
         .append("td,th{border-bottom:1px solid #dde4ea;padding:6px 8px;text-align:left;vertical-align:top}")
         .append("th{background:#f2f6f8}.muted{color:#5f7383;font-size:13px}")
         .append(".ok{color:#08795f;font-weight:600}.bad{color:#b4321f;font-weight:600}")
         .append(".code{font-family:ui-monospace,Consolas,monospace;font-weight:700;font-size:15px}")
         .append(".demo{background:#fff3dc;border:1px solid #ffbc64;padding:8px 12px;border-radius:8px}")
         .append("</style></head><body>");

        h.append("<h1>Diagnostický report</h1>")
         .append("<div class=\"muted\">CarsLog Diagnostika · ").append(esc(timeText())).append("</div>");
        // The demo notice goes right under the heading so that it shows before any data.
        if (demo) {
            h.append("<p class=\"demo\"><b>DEMO</b> · všechny údaje jsou simulované, "
                    + "nepocházejí z vozidla.</p>");
        }

        // vozidlo a řídicí jednotka
        h.append("<h2>Vozidlo a řídicí jednotka</h2><table>");
        // Rows whose value is null or empty are left out, so the table holds only the fields that
        // were actually filled.
        row(h, "Vozidlo", vehicle);
        row(h, "VIN", vin);
        row(h, "Řídicí jednotka", ecuName);
        row(h, "Adresa ECU", ecu);
        row(h, "Kalibrace (CALID)", String.join(", ", calIds));
        row(h, "Kontrolní součty (CVN)", String.join(", ", cvns));
        row(h, "OBD norma", obdStandard);
        row(h, "Palivo (ECU)", fuelType);
        row(h, "Protokol", protocol);
        row(h, "Adaptér", adapter);
        h.append("</table>");
        if (infoStatus != null) {
            h.append("<p class=\"muted\">").append(esc(infoStatus)).append("</p>");
        }

        // MIL a DTC
        h.append("<h2>Kontrolka a závady</h2>");
        // The MIL state and the ECU-reported count come only from readiness; readinessCycle is
        // never used here.
        if (readiness != null) {
            h.append("<p>Kontrolka motoru (MIL): ")
                .append(readiness.mil ? "<span class=\"bad\">SVÍTÍ</span>"
                                       : "<span class=\"ok\">nesvítí</span>")
                .append(" · počet potvrzených závad podle ECU: <b>")
                .append(readiness.dtcCount).append("</b></p>");
        }
        // Fixed order: confirmed, pending, permanent. A group that exists but has no codes still
        // prints its title and status, but codes() adds no table for it.
        for (DtcGroup g : new DtcGroup[]{confirmed, pending, permanent}) {
            if (g == null) continue;
            h.append("<p><b>").append(esc(g.title)).append("</b> · ")
             .append(esc(g.status)).append("</p>");
            codes(h, g.codes);
        }

        // When the scan ran, an empty otherEcus list yields an explanatory line instead of an
        // empty section.
        if (otherEcusChecked) {
            h.append("<h2>Ostatní řídicí jednotky</h2>");
            if (otherEcus.isEmpty()) {
                h.append("<p class=\"muted\">Žádná další jednotka na dotaz OBD neodpověděla.</p>");
            }
            for (EcuDtcs ed : otherEcus) {
                h.append("<p><b>").append(esc(ed.name)).append("</b> (")
                 .append(esc(ed.ecu)).append(")</p>");
                for (DtcGroup g : new DtcGroup[]{ed.confirmed, ed.pending, ed.permanent}) {
                    if (g == null) continue;
                    h.append("<p>").append(esc(g.title)).append(" · ")
                     .append(esc(g.status)).append("</p>");
                    codes(h, g.codes);
                }
            }
        }

        // freeze frame
        h.append("<h2>Freeze Frame</h2>");
        // The Freeze Frame heading is always written, even when freezeDtc, freezeStatus and the
        // values are all absent.
        if (freezeDtc != null) {
            h.append("<p>Uloženo při závadě <span class=\"code\">")
             .append(esc(freezeDtc)).append("</span></p>");
        }
        if (freezeStatus != null) {
            h.append("<p class=\"muted\">").append(esc(freezeStatus)).append("</p>");
        }
        if (!freeze.isEmpty()) {
            h.append("<table><tr><th>Údaj</th><th>Hodnota</th></tr>");
            for (Diagnostics.FreezeValue v : freeze) {
                h.append("<tr><td>").append(esc(v.metric.label)).append("</td><td>")
                 .append(esc(v.text())).append("</td></tr>");
            }
            h.append("</table>");
        }

        // readiness
        h.append("<h2>Připravenost emisních testů (readiness)</h2>");
        // Each table is drawn only for a non-null readiness object, so the "this drive" table
        // appears only when readinessCycle was set.
        readinessTable(h, "Od posledního smazání závad", readiness);
        readinessTable(h, "Tato jízda", readinessCycle);
        if (readinessStatus != null) {
            h.append("<p class=\"muted\">").append(esc(readinessStatus)).append("</p>");
        }
        h.append("<p class=\"muted\">Readiness ukazuje, zda ECU dokončila samotesty. "
                + "Sama o sobě nepotvrzuje technickou bezvadnost vozidla.</p>");

        // provozní historie
        if (!history.isEmpty()) {
            h.append("<h2>Provozní historie</h2><table>");
            for (Diagnostics.FreezeValue v : history) {
                h.append("<tr><td>").append(esc(v.metric.label)).append("</td><td>")
                 .append(esc(v.text())).append("</td></tr>");
            }
            h.append("</table>");
        }

        // mode 06
        if (!mode06.isEmpty() || mode06Status != null) {
            h.append("<h2>Výsledky interních testů (Mode 06)</h2>");
            if (mode06Status != null) {
                h.append("<p class=\"muted\">").append(esc(mode06Status)).append("</p>");
            }
            if (!mode06.isEmpty()) {
                h.append("<table><tr><th>Monitor</th><th>Test</th><th>Hodnota</th>")
                 .append("<th>Min</th><th>Max</th><th>Výsledek</th></tr>");
                for (Diagnostics.TestResult t : mode06) {
                    h.append("<tr><td>").append(esc(t.midName())).append("</td><td>")
                     .append(String.format(Locale.US, "TID %02X", t.tid)).append("</td><td>")
                     .append(esc(num(t.value) + " " + t.unit)).append("</td><td>")
                     .append(esc(num(t.min))).append("</td><td>").append(esc(num(t.max)))
                     .append("</td><td>")
                     .append(t.pass ? "<span class=\"ok\">v limitu</span>"
                                    : "<span class=\"bad\">MIMO LIMIT</span>")
                     .append("</td></tr>");
                }
                h.append("</table>");
            }
        }

        if (!notes.isEmpty()) {
            h.append("<h2>Poznámky</h2><ul>");
            for (String n : notes) h.append("<li>").append(esc(n)).append("</li>");
            h.append("</ul>");
        }

        // This closing disclaimer is always appended, whatever the filled sections are.
        h.append("<p class=\"muted\">Report obsahuje pouze standardní údaje OBD-II "
                + "z motorové řídicí jednotky. Aplikace závady nemaže ani nic "
                + "nezapisuje do vozidla.</p>");
        h.append("</body></html>");
        return h.toString();
    }

    private static void codes(StringBuilder h, List<String> codes) {
        // Returns without writing anything for an empty list, so an empty group does not leave an
        // empty table.
        if (codes.isEmpty()) return;
        h.append("<table>");
        for (String c : codes) {
            // Looks up each code separately; the severity suffix is added only when the
            // description reports a severity other than UNKNOWN.
            DtcDatabase.Description d = DtcDatabase.describe(c);
            h.append("<tr><td class=\"code\">").append(esc(c)).append("</td><td>")
             .append(esc(d.text)).append("<div class=\"muted\">").append(esc(d.system))
             .append(d.severity != DtcDatabase.Severity.UNKNOWN
                     ? " · závažnost: " + esc(d.severity.text) : "")
             .append("</div></td></tr>");
        }
        h.append("</table>");
    }

    private static void readinessTable(StringBuilder h, String title,
                                       Diagnostics.Readiness r) {
        // A null readiness object writes nothing, so callers can pass either field without
        // checking it first.
        if (r == null) return;
        // The heading names the engine type from r.compression and the value of r.incomplete(),
        // and then each monitor gets one row with its completion state.
        h.append("<p><b>").append(esc(title)).append("</b> · ")
         .append(r.compression ? "vznětový motor" : "zážehový motor")
         .append(" · nedokončeno: ").append(r.incomplete()).append("</p>");
        h.append("<table>");
        for (Diagnostics.Monitor m : r.monitors) {
            h.append("<tr><td>").append(esc(m.name)).append("</td><td>")
             .append(m.complete ? "<span class=\"ok\">dokončeno</span>"
                                : "<span class=\"bad\">nedokončeno</span>")
             .append("</td></tr>");
        }
        h.append("</table>");
    }

    private static void row(StringBuilder h, String label, String value) {
        // Both null and "" count as missing, which is why fields that default to "" and lists
        // joined to "" drop their rows.
        if (value == null || value.isEmpty()) return;
        h.append("<tr><th>").append(esc(label)).append("</th><td>")
         .append(esc(value)).append("</td></tr>");
    }

    /**
     * Formats with the Czech locale, which uses a decimal comma. 3.0 gives "3"; 2.5 gives "2,500",
     * which becomes "2,5" once trailing zeros are stripped; 1.0001 gives "1,000", then "1,", and
     * finally "1".
     */
    static String num(double d) {
        if (Double.isNaN(d)) return "—";
        // Values within 1e-9 of a whole number and below 1e9 in magnitude print with no decimals.
        // Larger whole values fall through to the "%.3f" path, where stripping the trailing zeros
        // and the comma gives the same digits.
        if (Math.abs(d - Math.rint(d)) < 1e-9 && Math.abs(d) < 1e9) {
            return String.format(Locale.forLanguageTag("cs-CZ"), "%.0f", d);
        }
        return String.format(Locale.forLanguageTag("cs-CZ"), "%.3f", d)
                .replaceAll("0+$", "").replaceAll(",$", "");
    }

    /**
     * Null becomes an empty string so callers can pass optional fields. "&" is replaced first so
     * the ampersands of the entities added afterwards are not escaped again.
     */
    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }
}
