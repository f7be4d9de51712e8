/*
 * Helpers that read the text replies of an ELM327 adapter: they detect a command echo, detect the
 * reset banner, map error replies to Czech messages, and pull out the protocol number. All checks
 * are case-insensitive and accept CR, LF or both as line breaks; they keep no state.
 */
package cz.daltabex.obdmonitor.core;

import java.util.Locale;

/**
 * Společné pomocné funkce pro komunikaci s adaptérem ELM327.
 */
public final class Elm {

    private Elm() {
    }

    /**
     * Ozvěna příkazu (adaptéry s echem) – první neprázdný řádek odpovědi je roven
     * poslanému příkazu bez mezer.
     */
    public static boolean isEcho(String reply, String sent) {
        // Only the first non-empty line is compared, with case and spaces ignored, so sending "01
        // 0C" matches a reply that starts with "010C".
        if (reply == null) return false;
        String s = sent.toUpperCase(Locale.US).replace(" ", "");
        for (String line : reply.replace('\r', '\n').split("\n")) {
            String first = line.trim().toUpperCase(Locale.US).replace(" ", "");
            if (!first.isEmpty()) return first.equals(s);
        }
        return false;
    }

    /** Úvodní/restartovací hláška po ATZ (LV RESET, ELM327 …) – není odpověď na dotaz. */
    public static boolean isResetBanner(String reply) {
        if (reply == null) return false;
        String up = reply.toUpperCase(Locale.US);
        // Any reply that contains one of these strings counts as a banner, even when it has other
        // text around it.
        return up.contains("LV RESET") || up.contains("ELM327") || up.contains("ELM 327");
    }

    /**
     * Převede kódovanou chybovou odpověď adaptéru na srozumitelnou hlášku v češtině.
     * Vrací {@code null}, pokud odpověď nevypadá jako chyba.
     */
    public static String error(String reply) {
        if (reply == null) return null;
        // The first match wins, so a reply with more than one error marker always gets the message
        // for the marker tested first.
        String r = reply.toUpperCase(Locale.US);
        if (r.contains("UNABLE TO CONNECT"))
            return "Auto neodpovídá – zapni zapalování a zkontroluj zasunutí adaptéru (UNABLE TO CONNECT)";
        if (r.contains("BUS INIT") && r.contains("ERROR"))
            return "Nepodařilo se navázat komunikaci se starším protokolem (BUS INIT ERROR)";
        if (r.contains("CAN ERROR"))
            return "Chyba sběrnice CAN – adaptér nevidí platnou komunikaci (CAN ERROR)";
        if (r.contains("BUS ERROR")) return "Chyba sběrnice (BUS ERROR)";
        if (r.contains("BUS BUSY")) return "Sběrnice je přetížená (BUS BUSY)";
        if (r.contains("BUFFER FULL")) return "Přetečení vyrovnávací paměti adaptéru (BUFFER FULL)";
        if (r.contains("DATA ERROR")) return "Poškozená data ze sběrnice (DATA ERROR)";
        if (r.contains("FB ERROR")) return "Chyba zpětné vazby adaptéru (FB ERROR)";
        if (r.contains("RX ERROR")) return "Chyba příjmu (RX ERROR)";
        if (r.contains("LV RESET")) return "Adaptér se restartoval kvůli poklesu napětí (LV RESET)";
        if (r.contains("ACT ALERT")) return "Adaptér přešel do úsporného režimu (ACT ALERT)";
        if (r.contains("STOPPED")) return "Adaptér přerušil dotaz (STOPPED)";
        if (r.contains("NO DATA")) return "Řídicí jednotka na dotaz neodpověděla (NO DATA)";
        // (?s) lets the pattern match across line breaks; the word boundary requires ERR to start
        // a word, followed by exactly two digits, and the replace step keeps only that code.
        if (r.matches("(?s).*\\bERR\\d\\d.*")) {
            String code = r.replaceAll("(?s).*\\b(ERR\\d\\d).*", "$1");
            return "Interní chyba adaptéru (" + code + ")";
        }
        // A bare "?" counts only when it stands alone on a line, so a question mark inside other
        // text does not count.
        for (String line : r.replace('\r', '\n').split("\n"))
            if (line.trim().equals("?")) return "Adaptér příkaz nezná (?)";
        return null;
    }

    /**
     * Číslo protokolu z odpovědi ELM327, bez úvodního „A" u automatické volby.
     * Null = neplatná odpověď (včetně "0").
     */
    public static String protocolNumber(String reply) {
        if (reply == null) return null;
        // Keeps only the characters 0–9 and A–C and then drops one leading A, so "A6\r\r>" gives
        // "6"; anything that does not leave exactly one character, or leaves "0", gives null.
        String d = reply.toUpperCase(Locale.US).replaceAll("[^0-9A-C]", "");
        if (d.startsWith("A")) d = d.substring(1);
        return d.length() == 1 && !d.equals("0") ? d : null;
    }
}
