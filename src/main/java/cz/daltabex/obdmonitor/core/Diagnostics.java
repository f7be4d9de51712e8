/*
 * Decodes raw OBD-II response bytes into values ready for display: readiness monitor status,
 * labels for the OBD standard and fuel type, freeze-frame values, vehicle-info records (VIN, text
 * items, CVNs, ECU name) and on-board test results with scaled units. Every method is static, and
 * the only shared state is the SCALES table, which the static initializer fills once. Callers
 * first pull a data block out of the packets with freezeData or infoData. They then pass that
 * block to a decoder such as freezeValues, vin, textItems, cvns or ecuName.
 */
package cz.daltabex.obdmonitor.core;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class Diagnostics {
    private Diagnostics() {}

    /**
     * One readiness monitor: its display label, and whether its test has finished (complete is
     * true) or is still pending.
     */
    public static final class Monitor {
        public final String name;
        public final boolean complete;
        Monitor(String name, boolean complete) { this.name = name; this.complete = complete; }
    }

    /**
     * Result of readiness(). mil is the top bit of the status byte and dtcCount is its low 7 bits;
     * compression records which set of monitor labels was used.
     */
    public static final class Readiness {
        public final boolean mil;
        public final int dtcCount;
        public final boolean compression;
        public final List<Monitor> monitors;
        Readiness(boolean mil, int dtcCount, boolean compression, List<Monitor> monitors) {
            this.mil = mil; this.dtcCount = dtcCount; this.compression = compression; this.monitors = monitors;
        }
        /**
         * Counts the monitors whose complete flag is false; an empty list gives 0.
         */
        public int incomplete() {
            int n = 0; for (Monitor m : monitors) if (!m.complete) n++; return n;
        }
    }

    /**
     * Labels for bits 0–2 of the second readiness byte; the same bit shifted up by 4 marks that
     * monitor as incomplete.
     */
    private static final String[] CONTINUOUS = {
            "Vynechávání zapalování", "Palivová soustava", "Komponenty"
    };
    /**
     * Labels indexed by bit position in the third byte (supported) and the fourth byte
     * (incomplete), used when the compression flag is clear.
     */
    private static final String[] SPARK = {
            "Katalyzátor", "Vyhřívaný katalyzátor", "Odvětrání nádrže (EVAP)",
            "Sekundární vzduch", "Klimatizace (A/C)", "Lambda sondy",
            "Vyhřívání lambda sond", "Systém EGR / VVT"
    };
    /**
     * Bit-position labels used when the compression flag is set; the null slots at bits 2 and 4
     * are never reported, even when their supported bit is set.
     */
    private static final String[] COMPRESSION = {
            "Katalyzátor NMHC", "NOx / SCR", null, "Plnicí tlak", null,
            "Snímače výfukových plynů", "Filtr pevných částic (DPF)", "Systém EGR / VVT"
    };

    public static Readiness readiness(byte[] data) {
        // At least four bytes are required; any extra trailing bytes are ignored.
        if (data == null || data.length < 4) throw new IllegalArgumentException("Neúplná odpověď readiness");
        int status = data[0] & 255, continuous = data[1] & 255, supported = data[2] & 255, pending = data[3] & 255;
        // Bit 3 of the second byte selects the compression-ignition labels instead of the spark
        // labels.
        boolean compression = (continuous & 8) != 0;
        List<Monitor> list = new ArrayList<>();
        // Example: continuous 0x15 supports monitors 0 and 2; bit 4 is set, so monitor 0 is
        // incomplete, and bit 6 is clear, so monitor 2 is complete. "1 << i + 4" shifts by i+4
        // because + binds tighter than <<.
        for (int i = 0; i < 3; i++)
            if ((continuous & (1 << i)) != 0) list.add(new Monitor(CONTINUOUS[i], (continuous & (1 << i + 4)) == 0));
        String[] names = compression ? COMPRESSION : SPARK;
        // A monitor is listed only when its supported bit is set; a clear bit in the pending byte
        // means the monitor is complete.
        for (int i = 0; i < 8; i++)
            if ((supported & (1 << i)) != 0 && names[i] != null)
                list.add(new Monitor(names[i], (pending & (1 << i)) == 0));
        // Example: status 0x83 gives mil true and dtcCount 3.
        return new Readiness((status & 0x80) != 0, status & 0x7F, compression, list);
    }

    /**
     * Maps a numeric OBD standard code to a label; codes that are not listed, such as 14–16, 22 or
     * 27, fall through to "Kód n".
     */
    public static String obdStandard(int code) {
        switch (code) {
            case 1: return "OBD-II (CARB, USA)"; case 2: return "OBD (EPA, USA)";
            case 3: return "OBD a OBD-II"; case 4: return "OBD-I";
            case 5: return "Bez OBD"; case 6: return "EOBD (Evropa)";
            case 7: return "EOBD a OBD-II"; case 8: return "EOBD a OBD";
            case 9: return "EOBD, OBD a OBD-II"; case 10: return "JOBD (Japonsko)";
            case 11: return "JOBD a OBD-II"; case 12: return "JOBD a EOBD";
            case 13: return "JOBD, EOBD a OBD-II"; case 17: return "EMD";
            case 18: return "EMD+"; case 19: return "HD OBD-C"; case 20: return "HD OBD";
            case 21: return "WWH OBD"; case 23: return "HD EOBD-I"; case 24: return "HD EOBD-I N";
            case 25: return "HD EOBD-II"; case 26: return "HD EOBD-II N"; case 28: return "OBDBr-1";
            case 29: return "OBDBr-2"; case 30: return "KOBD (Korea)"; case 31: return "IOBD I";
            case 32: return "IOBD II"; case 33: return "HD EOBD-IV";
            default: return "Kód " + code;
        }
    }

    /**
     * Uses the code as an array index: 0 to 23 return a label, while negative codes and codes of
     * 24 or more return "Kód n".
     */
    public static String fuelType(int code) {
        String[] names = {
                "Neuvedeno", "Benzín", "Metanol", "Etanol", "Nafta", "LPG", "CNG", "Propan",
                "Elektřina", "Bi-fuel benzín", "Bi-fuel metanol", "Bi-fuel etanol", "Bi-fuel LPG",
                "Bi-fuel CNG", "Bi-fuel propan", "Bi-fuel elektřina", "Bi-fuel benzín/elektřina",
                "Hybrid benzín", "Hybrid etanol", "Hybrid nafta", "Hybrid elektřina",
                "Hybrid (kombinovaný)", "Hybrid regenerativní", "Bi-fuel nafta"};
        return code >= 0 && code < names.length ? names[code] : "Kód " + code;
    }

    /**
     * A decoded freeze-frame value paired with its Metric; text() adds a space and the unit only
     * when the unit is non-empty.
     */
    public static final class FreezeValue {
        public final Metric metric; public final double value;
        public FreezeValue(Metric metric, double value) { this.metric = metric; this.value = value; }
        public String text() { return metric.format(value) + (metric.unit.isEmpty() ? "" : " " + metric.unit); }
    }

    /**
     * Accepts only a payload that starts with 0x42 and echoes the requested pid, then drops the
     * first three bytes and returns the rest; a mismatch or a payload shorter than three bytes
     * gives null, and a payload of exactly three bytes gives an empty array.
     */
    public static byte[] freezeData(ObdParser.Packet p, int pid) {
        if (p == null || p.payload.length < 3 || (p.payload[0] & 255) != 0x42 || (p.payload[1] & 255) != pid) return null;
        return Arrays.copyOfRange(p.payload, 3, p.payload.length);
    }

    /**
     * Decodes every Metric registered for pid, skipping metrics that need more bytes than are
     * available and values that decode to NaN; null data gives an empty list.
     */
    public static List<FreezeValue> freezeValues(int pid, byte[] data) {
        List<FreezeValue> out = new ArrayList<>();
        if (data == null) return out;
        for (Metric m : Metric.forPid(pid)) {
            if (data.length < m.length) continue;
            double value = m.decode(data);
            if (!Double.isNaN(value)) out.add(new FreezeValue(m, value));
        }
        return out;
    }

    /**
     * In broadcast mode the first packet whose second byte matches infoType wins. Otherwise the
     * chunks are keyed by each packet's third byte and joined in ascending key order, whatever
     * order they arrived in; when a key repeats, the later packet is kept. Returns null when no
     * packet matches.
     */
    public static byte[] infoData(List<ObdParser.Packet> packets, int infoType, boolean broadcast) {
        if (broadcast) {
            for (ObdParser.Packet p : packets)
                if (p.payload.length >= 3 && (p.payload[1] & 255) == infoType)
                    return Arrays.copyOfRange(p.payload, 3, p.payload.length);
            return null;
        }
        TreeMap<Integer, byte[]> chunks = new TreeMap<>();
        // In non-broadcast mode a packet needs at least one data byte after the three header
        // bytes; shorter packets are skipped.
        for (ObdParser.Packet p : packets)
            if (p.payload.length >= 4 && (p.payload[1] & 255) == infoType)
                chunks.put(p.payload[2] & 255, Arrays.copyOfRange(p.payload, 3, p.payload.length));
        if (chunks.isEmpty()) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] c : chunks.values()) out.write(c, 0, c.length);
        return out.toByteArray();
    }

    public static String vin(byte[] data) {
        if (data == null) return null;
        // ascii() turns non-printable bytes into spaces, and this step then removes them along
        // with lowercase letters and punctuation.
        String vin = ascii(data).replaceAll("[^A-Z0-9]", "");
        // Keeps the last 17 characters; for example, a 20-character run loses its first 3.
        if (vin.length() > 17) vin = vin.substring(vin.length() - 17);
        // A result of fewer than 11 characters is treated as no VIN.
        return vin.length() >= 11 ? vin : null;
    }

    /**
     * Splits the data into fixed-width records and skips blank ones; a trailing partial record is
     * dropped, so 20 bytes at width 16 give one item.
     */
    public static List<String> textItems(byte[] data, int width) {
        List<String> out = new ArrayList<>();
        if (data == null) return out;
        for (int i = 0; i + width <= data.length; i += width) {
            String s = ascii(Arrays.copyOfRange(data, i, i + width)).trim();
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    /**
     * Each complete group of four bytes becomes eight uppercase hex digits; one to three leftover
     * bytes are ignored.
     */
    public static List<String> cvns(byte[] data) {
        List<String> out = new ArrayList<>();
        if (data == null) return out;
        for (int i = 0; i + 4 <= data.length; i += 4)
            out.add(String.format(Locale.US, "%02X%02X%02X%02X",
                    data[i] & 255, data[i + 1] & 255, data[i + 2] & 255, data[i + 3] & 255));
        return out;
    }

    /**
     * When byte 4 is '-', the first four bytes and the bytes after the dash are cleaned separately
     * and joined with " - ", or one part is returned alone if the other is empty. Otherwise the
     * whole array is cleaned. A blank result gives null.
     */
    public static String ecuName(byte[] data) {
        if (data == null) return null;
        if (data.length >= 6 && data[4] == '-') {
            String prefix = clean(Arrays.copyOfRange(data, 0, 4));
            String suffix = clean(Arrays.copyOfRange(data, 5, data.length));
            String s = prefix.isEmpty() ? suffix : suffix.isEmpty() ? prefix : prefix + " - " + suffix;
            return s.isEmpty() ? null : s;
        }
        String s = clean(data);
        return s.isEmpty() ? null : s;
    }

    /**
     * Unlike ascii(), bytes outside printable ASCII are removed instead of turned into spaces, so
     * they do not split words; only NUL becomes a space.
     */
    private static String clean(byte[] data) {
        return new String(data, StandardCharsets.ISO_8859_1).replace('\0', ' ')
                .replaceAll("[^\\x20-\\x7E]", "").replaceAll("\\s+", " ").trim();
    }

    /**
     * Replaces each byte outside 32–126 with a space and collapses runs of whitespace to a single
     * space, without trimming.
     */
    private static String ascii(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            int v = b & 255;
            sb.append(v >= 32 && v < 127 ? (char) v : ' ');
        }
        return sb.toString().replaceAll("\\s+", " ");
    }

    /**
     * One on-board test record. value, min and max are already scaled; known is false when the
     * unit ID has no SCALES entry, and then unit holds a placeholder label.
     */
    public static final class TestResult {
        public final int mid, tid, unitId;
        public final double value, min, max;
        public final boolean pass, known;
        public final String unit;
        TestResult(int mid, int tid, int unitId, double value, double min, double max,
                   boolean pass, boolean known, String unit) {
            this.mid = mid; this.tid = tid; this.unitId = unitId; this.value = value;
            this.min = min; this.max = max; this.pass = pass; this.known = known; this.unit = unit;
        }
        public String midName() { return Diagnostics.midName(mid); }
    }

    /**
     * Conversion for one unit ID: displayed = raw × factor + offset, where raw is read as two's
     * complement when signed is true.
     */
    private static final class Scale {
        final String unit; final double factor, offset; final boolean signed;
        Scale(String unit, double factor, double offset, boolean signed) {
            this.unit = unit; this.factor = factor; this.offset = offset; this.signed = signed;
        }
    }
    /**
     * Filled once by the static initializer below and only read after that.
     */
    private static final Map<Integer, Scale> SCALES = new HashMap<>();
    static {
        scale(0x01,"",1); scale(0x02,"",0.1); scale(0x03,"",0.01); scale(0x04,"",0.001);
        scale(0x05,"",0.0000305); scale(0x06,"",0.000305); scale(0x07,"ot/min",0.25);
        scale(0x08,"km/h",0.01); scale(0x09,"km/h",1); scale(0x0A,"mV",0.122);
        scale(0x0B,"V",0.001); scale(0x0C,"V",0.01); scale(0x0D,"mA",0.00390625);
        scale(0x0E,"A",0.001); scale(0x0F,"A",0.01); scale(0x10,"ms",1);
        scale(0x11,"s",0.1); scale(0x12,"s",1); scale(0x13,"mΩ",1);
        // 0x16 is the only entry with an offset: a raw value of 900 gives 900 × 0.1 − 40 = 50 °C.
        scale(0x14,"Ω",1); scale(0x15,"kΩ",1); scale(0x16,"°C",0.1,-40);
        scale(0x17,"kPa",0.01); scale(0x18,"kPa",0.0117); scale(0x19,"kPa",0.079);
        scale(0x1A,"kPa",1); scale(0x1B,"kPa",10); scale(0x1C,"°",0.01);
        scale(0x1D,"°",0.5); scale(0x1E,"λ",0.0000305); scale(0x1F,"A/F",0.05);
        scale(0x20,"",0.0039062); scale(0x21,"mHz",1); scale(0x22,"Hz",1);
        scale(0x23,"kHz",1); scale(0x24,"×",1); scale(0x25,"km",1);
        scale(0x26,"mV/ms",0.1); scale(0x27,"g/s",0.01); scale(0x28,"g/s",1);
        scale(0x29,"Pa/s",0.25); scale(0x2A,"kg/h",0.001); scale(0x2B,"×",1);
        scale(0x2C,"g/cyl",0.01); scale(0x2D,"mg/zdvih",0.01); scale(0x2E,"",1);
        scale(0x2F,"%",0.01); scale(0x30,"%",0.001526); scale(0x31,"l",0.001);
        scale(0x33,"",0.00024414); scale(0x34,"min",1); scale(0x35,"ms",10);
        scale(0x36,"g",0.01); scale(0x37,"g",0.1); scale(0x38,"g",1);
        scale(0x3A,"g",0.001); scale(0x3B,"g",0.0001); scale(0x3C,"µs",0.1);
        scale(0x3D,"mA",0.01); scale(0x3F,"l",0.01); scale(0x40,"ppm",1);
        scale(0x41,"µA",0.01); scale(0x81,"",1); scale(0x82,"",0.1);
        scale(0x83,"",0.01); scale(0x84,"",0.001); scale(0x85,"",0.0000305);
        scale(0x86,"",0.000305); scale(0x8A,"mV",0.122); scale(0x8B,"V",0.001);
        scale(0x8C,"V",0.01); scale(0x8D,"mA",0.00390625); scale(0x8E,"A",0.001);
        scale(0x90,"ms",1); scale(0x96,"°C",0.1); scale(0x9C,"°",0.01);
        scale(0x9D,"°",0.5); scale(0xA8,"g/s",1); scale(0xA9,"Pa/s",0.25);
        scale(0xAD,"mg/zdvih",0.01); scale(0xAF,"%",0.01); scale(0xB0,"%",0.003052);
        scale(0xB1,"mV/s",2); scale(0xFC,"kPa",0.01); scale(0xFD,"kPa",0.001);
        scale(0xFE,"Pa",0.25);
    }
    /**
     * Shorthand for an entry with zero offset.
     */
    private static void scale(int unitId, String unit, double factor) { scale(unitId, unit, factor, 0); }
    // Unit IDs from 0x80 up are signed values
    private static void scale(int unitId, String unit, double factor, double offset) {
        SCALES.put(unitId, new Scale(unit, factor, offset, unitId >= 128));
    }

    /**
     * Expects the 0x46 byte followed by whole 9-byte records (mid, tid, unit ID, then big-endian
     * value, min and max), so 19 bytes hold two records; any other layout throws
     * IllegalArgumentException.
     */
    public static List<TestResult> mode06(byte[] data) {
        if (data == null || data.length < 10 || (data[0] & 255) != 0x46 || (data.length - 1) % 9 != 0)
            throw new IllegalArgumentException("Neúplná odpověď Mode 06");
        List<TestResult> out = new ArrayList<>();
        for (int i = 1; i + 9 <= data.length; i += 9) {
            int mid = data[i]&255, tid = data[i+1]&255, unit = data[i+2]&255;
            int rawV = u16(data,i+3), rawMin = u16(data,i+5), rawMax = u16(data,i+7);
            Scale s = SCALES.get(unit);
            // A unit ID missing from SCALES still uses the same 0x80 threshold to decide whether
            // it is read as signed.
            boolean signed = s != null ? s.signed : unit >= 128;
            // Example: unit 0x8A with raw 0xFF38 reads as −200, which scales to −24.4 mV.
            int value = signed ? (short) rawV : rawV;
            int min = signed ? (short) rawMin : rawMin;
            int max = signed ? (short) rawMax : rawMax;
            // Pass is decided on the raw integers before scaling, with inclusive bounds, so factor
            // and offset never change the result.
            boolean pass = value >= min && value <= max;
            double factor = s == null ? 1 : s.factor, offset = s == null ? 0 : s.offset;
            out.add(new TestResult(mid, tid, unit, value * factor + offset, min * factor + offset,
                    max * factor + offset, pass, s != null,
                    s == null ? String.format(Locale.US, "(jednotka %02X)", unit) : s.unit));
        }
        return out;
    }

    /**
     * Reads two bytes big-endian as a value from 0 to 65535.
     */
    private static int u16(byte[] data, int pos) { return ((data[pos]&255) << 8) | (data[pos+1]&255); }

    /**
     * Names a monitor ID. The ranges 0x01–0x10 and 0x41–0x50 map to bank n/4+1 and sensor n%4+1,
     * so 0x06 gives B2S2. The other ranges number banks or cylinders from their base, and an
     * unmatched ID gives "Test MID XX".
     */
    public static String midName(int mid) {
        if (mid >= 0x01 && mid <= 0x10) { int n = mid - 1; return "Lambda sonda B" + (n / 4 + 1) + "S" + (n % 4 + 1); }
        if (mid >= 0x21 && mid <= 0x24) return "Katalyzátor B" + (mid - 0x20);
        if (mid >= 0x31 && mid <= 0x34) return "EGR / VVT B" + (mid - 0x30);
        if (mid >= 0x35 && mid <= 0x38) return "VVT B" + (mid - 0x34);
        switch (mid) {
            case 0x39: return "EVAP · únik 0,150″ (víčko)";
            case 0x3A: return "EVAP · únik 0,090″";
            case 0x3B: return "EVAP · únik 0,040″";
            case 0x3C: return "EVAP · únik 0,020″";
            case 0x3D: return "EVAP · průtok proplachu";
            case 0x90: return "NOx zachycovač B1";
            case 0x91: return "NOx zachycovač B2";
            case 0x98: return "NOx katalyzátor B1";
            case 0x99: return "NOx katalyzátor B2";
            case 0xA1: return "Vynechávání zapalování · celkově";
            case 0xB0: return "Filtr pevných částic (DPF) B1";
            case 0xB1: return "Filtr pevných částic (DPF) B2";
        }
        if (mid >= 0x41 && mid <= 0x50) { int n = mid - 0x41; return "Vyhřívání lambda sondy B" + (n / 4 + 1) + "S" + (n % 4 + 1); }
        if (mid >= 0x61 && mid <= 0x64) return "Vyhřívaný katalyzátor B" + (mid - 0x60);
        if (mid >= 0x71 && mid <= 0x74) return "Sekundární vzduch " + (mid - 0x70);
        if (mid >= 0x81 && mid <= 0x84) return "Palivová soustava B" + (mid - 0x80);
        if (mid >= 0x85 && mid <= 0x88) return "Plnicí tlak B" + (mid - 0x84);
        if (mid >= 0xA2 && mid <= 0xAD) return "Vynechávání zapalování · válec " + (mid - 0xA1);
        return String.format(Locale.US, "Test MID %02X", mid);
    }

    /**
     * True for every multiple of 0x20, including 0.
     */
    public static boolean isSupportMap(int pid) { return pid % 0x20 == 0; }
}
