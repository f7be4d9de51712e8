/*
 * Parses the text replies of an ELM327 adapter set up the way ObdEngine leaves it (headers on,
 * spaces on, echo off, linefeeds off) into packets: the responding ECU address and the payload
 * that starts with the response service byte. CAN lines carry an 11-bit id ("7E8") or a 29-bit id
 * written as four bytes ("18 DA F1 10") and a PCI byte; single frames are cut to the PCI length and
 * ISO-TP multi-frame messages are joined per ECU. The older protocols carry a 3-byte header whose
 * last byte names the sender, and a checksum at the end that is dropped. Lines that are not hex
 * (SEARCHING..., NO DATA, errors) are skipped. On top of that it picks out Mode 01 data, splits
 * multi-PID answers, expands support bitmaps and decodes DTCs. Every method is static.
 */
package cz.daltabex.obdmonitor.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Rozbor odpovědí adaptéru ELM327 na pakety jednotlivých řídicích jednotek.
 */
public final class ObdParser {

    private ObdParser() {
    }

    /** Jedna odpověď jedné řídicí jednotky. */
    public static final class Packet {
        /**
         * Odesílatel: "7E8" (CAN 11 bit), "18DAF110" (CAN 29 bit), "L10" (starší protokoly,
         * L + adresa odesílatele), "" = řádek bez hlavičky.
         */
        public final String ecu;
        /** Data od bajtu služby odpovědi (0x41, 0x43, 0x49, 0x7F…). */
        public final byte[] payload;

        Packet(String ecu, byte[] payload) {
            this.ecu = ecu;
            this.payload = payload;
        }
    }

    /** Všechny pakety dané služby odpovědi (payload[0] == mode) v pořadí odpovědi. */
    public static List<Packet> packets(String response, int mode) {
        List<Packet> out = new ArrayList<>();
        for (Packet p : parse(response))
            if (p.payload.length > 0 && (p.payload[0] & 0xFF) == mode) out.add(p);
        return out;
    }

    /**
     * První paket služby {@code mode} s {@code payload[1] == pid} od jednotky {@code ecu}
     * ({@code null} = od kterékoli), jinak {@code null}.
     */
    public static Packet select(String response, int mode, int pid, String ecu) {
        for (Packet p : packets(response, mode))
            if (p.payload.length > 1 && (p.payload[1] & 0xFF) == pid
                    && (ecu == null || ecu.equals(p.ecu)))
                return p;
        return null;
    }

    /** Datové bajty Mode 01 za {@code 41 pid}, nebo {@code null}. */
    public static byte[] pidData(String response, int pid, String ecu) {
        // "7E8 04 41 0C 1A F8" for PID 0C gives the two bytes 1A F8.
        Packet p = select(response, 0x41, pid, ecu);
        return p == null ? null : Arrays.copyOfRange(p.payload, 2, p.payload.length);
    }

    /**
     * Odpověď na dotaz s více PID rozdělená na PID → data podle {@link Pids#length}; v mapě jsou
     * jen PID, které v odpovědi opravdu přišly.
     */
    public static Map<Integer, byte[]> multiPidData(String response, int[] pids, String ecu) {
        Map<Integer, byte[]> out = new LinkedHashMap<>();
        for (Packet p : packets(response, 0x41)) {
            if (ecu != null && !ecu.equals(p.ecu)) continue;
            // The payload is a run of "pid data…" groups after the 0x41 byte, e.g. 41 0C 1A F8 0D
            // 32. The walk stops at a byte that is not a requested PID or whose data is cut short,
            // because from there on the group boundaries are unknown.
            int i = 1;
            while (i < p.payload.length) {
                int pid = p.payload[i] & 0xFF;
                int len = Pids.length(pid);
                if (!requested(pids, pid) || len < 0 || i + 1 + len > p.payload.length) break;
                // With ecu null and two ECUs answering, the later packet's data wins, while the map
                // keeps the PID at the position of its first answer.
                out.put(pid, Arrays.copyOfRange(p.payload, i + 1, i + 1 + len));
                i += 1 + len;
            }
        }
        return out;
    }

    /**
     * Podporované PID ze 4bajtové mapy: nastavený bit i (od nejvyššího bitu prvního bajtu)
     * znamená PID {@code base + i + 1}.
     */
    public static Set<Integer> supported(byte[] bitmap, int base) {
        // E.g. BE 1F A8 13 with base 0x00 gives 01, 03–07, 0C–11, 13, 15, 1C, 1F and 20; the last
        // bit (PID 20 here) says the next map is there. A shorter array reads only its own bytes.
        Set<Integer> out = new TreeSet<>();
        for (int i = 0; i < Math.min(bitmap.length, 4) * 8; i++)
            if ((bitmap[i / 8] & (0x80 >> (i % 8))) != 0) out.add(base + i + 1);
        return out;
    }

    /**
     * Kódy závad z paketu 43/47/4A. Na CAN následuje za bajtem služby počet kódů, u starších
     * protokolů rovnou dvojice bajtů a výplň {@code 00 00} se přeskakuje.
     *
     * @throws IllegalArgumentException poškozená nebo neúplná data (česká hláška bez tečky)
     */
    public static List<String> dtcs(byte[] payload, boolean can, int mode) {
        // CAN: 43 02 01 33 04 20 = two codes, and the count must be covered by the bytes that
        // follow. Older protocols: the bytes after the mode byte must form whole pairs.
        boolean whole = can ? payload.length >= 2 && payload.length >= 2 + 2 * (payload[1] & 0xFF)
                            : (payload.length - 1) % 2 == 0;
        // The message names the request mode: mode 0x43 gives "Neúplná odpověď Mode 03".
        if (!whole)
            throw new IllegalArgumentException(String.format(Locale.US,
                    "Neúplná odpověď Mode %02X", mode - 0x40));
        int from = can ? 2 : 1;
        int count = can ? payload[1] & 0xFF : (payload.length - 1) / 2;
        // On CAN only the counted pairs are read, whatever follows them. Older protocols
        // fill each frame with 00 00 pairs, which dtc() turns into null and which are skipped:
        // 43 01 33 00 00 00 00 gives only P0133.
        List<String> out = new ArrayList<>();
        for (int k = 0; k < count; k++) {
            String code = dtc(payload[from + 2 * k] & 0xFF, payload[from + 2 * k + 1] & 0xFF);
            if (code != null) out.add(code);
        }
        return out;
    }

    /** Kód závady ve tvaru {@code P0420} z dvojice bajtů, {@code null} pro {@code 00 00}. */
    public static String dtc(int a, int b) {
        if (a == 0 && b == 0) return null;
        // Top two bits pick the letter, the next two the first digit, then three hex digits:
        // 01 33 → P0133, C1 23 → U0123.
        return String.format(Locale.US, "%c%d%X%02X", "PCBU".charAt(a >> 6), (a >> 4) & 3, a & 0x0F, b);
    }

    /** Je adresa jednotky CAN (3 nebo 8 hex číslic)? "L10" a "" nejsou. */
    public static boolean isCanEcu(String ecu) {
        return ecu.matches("[0-9A-F]{3}|[0-9A-F]{8}");
    }

    // ---------------- rozbor řádků ----------------

    /** Všechny pakety odpovědi v pořadí, multi-frame zprávy CAN spojené. */
    private static List<Packet> parse(String response) {
        List<Packet> out = new ArrayList<>();
        // Open ISO-TP messages per ECU: the bytes so far and the announced total length.
        Map<String, byte[]> open = new HashMap<>();
        Map<String, Integer> filled = new HashMap<>();
        // The ELM327 prints upper-case hex, so lower-case tokens fail the checks and the line is
        // dropped. A blank line splits into one empty token and fails them too.
        for (String raw : response.split("[\r\n]+")) {
            String[] t = raw.trim().split("\\s+");
            boolean can11 = t[0].matches("[0-9A-F]{3}");
            // Every token after an 11-bit id, or every token at all, must be one hex byte.
            int first = can11 ? 1 : 0;
            if (t.length <= first) continue;
            boolean hex = true;
            for (int i = first; i < t.length; i++)
                if (!t[i].matches("[0-9A-F]{2}")) hex = false;
            if (!hex) continue;

            String ecu;
            if (can11) {
                ecu = t[0];
            } else if (t.length > 4 && t[0].equals("18") && t[1].equals("DA")) {
                // 29-bit id "18 DA F1 10" → "18DAF110".
                ecu = t[0] + t[1] + t[2] + t[3];
                first = 4;
            } else if (t.length >= 5 && (t[1].equals("6B") || t[1].equals("F1"))) {
                // J1850 / ISO 9141 "48 6B 10", KWP "86 F1 10": the second byte is the tester
                // address, the third the sender; the last byte of the line is a checksum.
                out.add(new Packet("L" + t[2], bytes(t, 3, t.length - 1)));
                continue;
            } else {
                // Headers off or an unknown header: the whole line is taken as the payload.
                out.add(new Packet("", bytes(t, 0, t.length)));
                continue;
            }

            byte[] frame = bytes(t, first, t.length);
            if (frame.length == 0) continue;
            int pci = frame[0] & 0xFF;
            switch (pci >> 4) {
                case 0: // single frame: the length nibble, padding after it is ignored
                    out.add(new Packet(ecu, Arrays.copyOfRange(frame, 1, Math.min(frame.length, 1 + (pci & 0x0F)))));
                    break;
                case 1: // first frame: 12-bit total length, then the first data bytes
                    // "7E8 10 14 49 02 01 …" announces 0x014 = 20 bytes and carries six of them. A
                    // new first frame replaces an unfinished message of the same ECU, and a
                    // message still unfinished at the end of the reply is dropped.
                    if (frame.length < 2) break;
                    byte[] buffer = new byte[((pci & 0x0F) << 8) | (frame[1] & 0xFF)];
                    open.put(ecu, buffer);
                    filled.put(ecu, 0);
                    append(out, open, filled, ecu, frame, 2);
                    break;
                case 2: // consecutive frame 21, 22, … joins the open message of the same ECU
                    // Frames are joined in the order they arrive; the sequence nibble is not
                    // checked, so a lost frame shifts the bytes rather than being detected.
                    if (open.containsKey(ecu)) append(out, open, filled, ecu, frame, 1);
                    break;
                default: // flow control and anything else carries no answer
                    break;
            }
        }
        return out;
    }

    /** Přidá data rámce k otevřené zprávě; hotovou zprávu vydá jako paket. */
    private static void append(List<Packet> out, Map<String, byte[]> open, Map<String, Integer> filled,
                               String ecu, byte[] frame, int from) {
        byte[] buffer = open.get(ecu);
        int at = filled.get(ecu);
        // Bytes past the announced length are padding of the last frame and are dropped. The
        // packet is added when it completes, so a message is listed after single frames that
        // came in between.
        for (int i = from; i < frame.length && at < buffer.length; i++) buffer[at++] = frame[i];
        filled.put(ecu, at);
        if (at == buffer.length) {
            open.remove(ecu);
            out.add(new Packet(ecu, buffer));
        }
    }

    private static boolean requested(int[] pids, int pid) {
        for (int p : pids) if (p == pid) return true;
        return false;
    }

    private static byte[] bytes(String[] tokens, int from, int to) {
        byte[] out = new byte[to - from];
        for (int i = from; i < to; i++) out[i - from] = (byte) Integer.parseInt(tokens[i], 16);
        return out;
    }

}
