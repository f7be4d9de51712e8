/*
 * Turns text lines from an OBD adapter into CAN frames, gathers per-id traffic statistics and
 * decoded signal values in Live, and supplies demo frames together with a DBC text that describes
 * them. Capture code calls parse(), then Live.add() with a generation read earlier, while
 * Live.window() counts adapter read windows and overflows. reset() bumps the generation so that
 * frames from before it are dropped. state() and describe() build a copy or a sentence for the
 * screen under the same lock.
 */
package cz.daltabex.obdmonitor.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Surové rámce ze sběrnice CAN: rozbor řádků výstupu adaptéru, průběžná
 * statistika provozu a dekódování signálů podle souboru DBC.
 */
public final class CanBus {
    private CanBus() {}

    public static final class Frame {
        public final long id;
        public final boolean extended;
        public final byte[] data;
        Frame(long id, boolean extended, byte[] data) {
            this.id = id; this.extended = extended; this.data = data;
        }
        /** Zobrazované id: 3ciferná/8ciferná hex hodnota (7E8, 18DAF110). */
        public String idText() {
            // Also the key under which Live tracks an id, so a standard 0x7E8 ("7E8") and an
            // extended 0x7E8 ("000007E8") stay separate.
            return extended
                    ? String.format(Locale.US, "%08X", id)
                    : String.format(Locale.US, "%03X", id);
        }
    }

    /**
     * Rozebere jeden řádek výstupu OBD adaptéru; při neplatném formátu vrátí null.
     * 11bit id:  `7E8 06 41 0C 0A 28 00 00 ...`
     * 29bit id:  `18DA10F1 06 41 0C 1A F8 41 00 ...`
     */
    public static Frame parse(String line) {
        // Upper-casing accepts lower-case hex; any character other than a hex digit or a space,
        // such as the N and O in NO DATA, returns null.
        String s = line.trim().toUpperCase(Locale.US);
        if (s.isEmpty() || !s.matches("[0-9A-F ]+")) return null;
        String[] p = s.split("\\s+");
        try {
            // A three-digit first token means an 11-bit id; each following token must be a
            // two-digit byte and at most eight may follow, so "7E8" alone gives an empty payload.
            if (p[0].length() == 3) {
                long id = Long.parseLong(p[0], 16);
                int dlc = p.length - 1;
                if (dlc > 8) return null;
                byte[] d = new byte[dlc];
                for (int i = 0; i < dlc; i++) {
                    if (p[i + 1].length() != 2) return null;
                    d[i] = (byte) Integer.parseInt(p[i + 1], 16);
                }
                return new Frame(id, false, d);
            }
            // An eight-digit first token is read as an extended id followed by up to eight
            // two-digit data tokens.
            if (p[0].length() == 8) {
                long id = Long.parseLong(p[0], 16);
                int dlc = p.length - 1;
                if (dlc > 8) return null;
                byte[] d = new byte[dlc];
                for (int i = 0; i < dlc; i++) {
                    if (p[i + 1].length() != 2) return null;
                    d[i] = (byte) Integer.parseInt(p[i + 1], 16);
                }
                return new Frame(id, true, d);
            }
            // 29bit id rozepsané do čtyř bajtů (`18 DA 10 F1 ...`).
            if (p[0].length() == 2 && p.length >= 4) {
                for (int i = 0; i < 4; i++) if (p[i].length() != 2) return null;
                long id = Long.parseLong(p[0] + p[1] + p[2] + p[3], 16) & 0x1FFFFFFFL;
                int dlc = p.length - 4;
                if (dlc > 8) return null;
                byte[] d = new byte[dlc];
                for (int i = 0; i < dlc; i++) {
                    if (p[i + 4].length() != 2) return null;
                    d[i] = (byte) Integer.parseInt(p[i + 4], 16);
                }
                return new Frame(id, true, d);
            }
        } catch (NumberFormatException ignored) {}
        // Any other first-token length, or a two-digit line shorter than four tokens, ends here as
        // invalid.
        return null;
    }

    public static final class IdInfo {
        public final String id;
        public final int count;
        public final double perSecond;
        public final String data;          // poslední data jako "00 1A 3F ..."
        public final int changingBytes;    // počet bajtů, které se mezi rámci někdy změnily
        IdInfo(String id, int count, double perSecond, String data, int changingBytes) {
            this.id = id; this.count = count; this.perSecond = perSecond;
            this.data = data; this.changingBytes = changingBytes;
        }
    }

    /** Jeden dekódovaný signálový výsledek ze zatím viděných rámců. */
    public static final class SignalValue {
        public final String message;
        public final String name;
        public final String text;
        public final String unit;
        public final double value;
        public final long time;

        SignalValue(String message, String name, double value, String text,
                    String unit, long time) {
            this.message = message; this.name = name; this.value = value;
            this.text = text; this.unit = unit; this.time = time;
        }

        /**
         * A value stays fresh for 5,000 ms: decoded at 10,000, it is fresh at 15,000 and stale at
         * 15,001.
         */
        public boolean fresh(long now) {
            return now - time <= 5_000;
        }
    }

    /** Snímek stavu sběrnice pro obrazovku. */
    public static final class State {
        public final boolean active;
        public final String status;
        public final String dbcName;       // "" = DBC není načtené
        public final int frames;
        public final int overflows;
        public final int windows;
        public final List<IdInfo> ids;     // seřazené podle textu id
        public final List<SignalValue> signals; // poslední hodnota pro každou dvojici zpráva.signál

        State(boolean active, String status, String dbcName, int frames, int overflows,
              int windows, List<IdInfo> ids, List<SignalValue> signals) {
            this.active = active; this.status = status; this.dbcName = dbcName;
            this.frames = frames; this.overflows = overflows; this.windows = windows;
            this.ids = ids; this.signals = signals;
        }
    }

    /**
     * Průběžná statistika živého provozu: kolik rámců přišlo, která id se ozývají
     * a jak často, a poslední dekódované signály.
     */
    public static final class Live {
        /**
         * first and last are arrival times, count is the number of frames, data is the latest
         * payload, and changed is a bitmask with bit i set once byte i differed between
         * consecutive frames.
         */
        private static final class Seen {
            long first, last; int count; byte[] data = new byte[0]; int changed;
        }
        /**
         * Keyed by idText(), so ids come out in text order, e.g. "18DAF110" before "7E8".
         */
        private final Map<String, Seen> seen = new TreeMap<>();
        /**
         * One entry per message.signal key; a newer value replaces the old one but keeps its
         * first-seen position.
         */
        private final Map<String, SignalValue> signals = new LinkedHashMap<>();
        // nastavuje se a čte i mimo zámek
        private volatile Dbc dbc;
        private boolean active;
        private String status = "Vypnuto";
        private int frames, overflows, windows;
        private int generation;

        public synchronized void reset() {
            seen.clear(); signals.clear();
            windows = 0; overflows = 0; frames = 0;
            // Frames and windows still carrying the old generation are ignored from now on, so a
            // capture started before the reset cannot refill the cleared counters.
            generation++;
        }

        /** Zvyšuje se při reset(); rámce a okna se starší generací se zahodí. */
        public synchronized int generation() { return generation; }

        public synchronized void add(CanBus.Frame frame, long at, int gen) {
            if (gen != generation) return;
            add(frame, at, dbc);
        }

        public synchronized void window(boolean overflowed, int gen) {
            if (gen == generation) window(overflowed);
        }

        public synchronized void active(boolean active, String status) {
            this.active = active; this.status = status;
        }

        public synchronized void status(String status) {
            this.status = status;
        }

        /** Nastaví DBC a zahodí dříve dekódované signály. */
        public void dbc(Dbc dbc) { this.dbc = dbc; synchronized (this) { signals.clear(); } }
        public Dbc dbc() { return dbc; }

        public synchronized void window(boolean overflowed) {
            windows++;
            if (overflowed) overflows++;
        }

        /**
         * Takes no generation, so frames added here are counted even if a reset happened in the
         * meantime.
         */
        public void add(CanBus.Frame f, long now) {
            add(f, now, dbc);
        }

        public synchronized void add(CanBus.Frame f, long now, Dbc dbc) {
            frames++;
            String k = f.idText();
            Seen s = seen.get(k);
            if (s == null) {
                // Past 500 tracked ids, a new id still raises frames but is neither tracked nor
                // decoded; ids already known keep updating.
                if (seen.size() >= 500) return; // strop počtu sledovaných id
                s = new Seen(); s.first = now; seen.put(k, s);
            }
            // Example: a previous payload 00 1A and a new 00 1B set bit 1, so changingBytes
            // reports 1; only the shorter length is compared.
            if (s.count > 0) {
                // které bajty se oproti minulému rámci změnily
                for (int i = 0; i < Math.min(s.data.length, f.data.length); i++)
                    if (s.data[i] != f.data[i]) s.changed |= (1 << i);
            }
            // The payload array is stored as given, not copied.
            s.count++; s.last = now; s.data = f.data;
            if (dbc != null) {
                // Each decoded signal overwrites the previous value under message.signal and is
                // time-stamped with now for fresh().
                for (Dbc.Decoded decoded : dbc.decode(f.id, f.data)) {
                    signals.put(decoded.message.name + "." + decoded.signal.name,
                            new SignalValue(decoded.message.name, decoded.signal.name,
                                    decoded.value, decoded.text, decoded.signal.unit, now));
                }
            }
        }

        /** Jedna věta o stavu poslechu sběrnice. */
        public synchronized String describe(boolean demo) {
            // With no frames, the state still counts as listening until the second window; after
            // that, silence is reported as a gateway blocking the bus.
            if (windows < 2 && frames == 0) return "Poslouchám sběrnici…";
            if (frames == 0) return "Na OBD konektoru není vidět žádný provoz – vůz má nejspíš "
                    + "bránu (gateway), která sběrnici do konektoru nepouští. Signály vozu "
                    + "u něj takto číst nejdou.";
            StringBuilder s = new StringBuilder(
                    (demo ? "DEMO · " : "") + "Viditelných zpráv: " + seen.size());
            if (overflows > 0)
                s.append(" · adaptér nestíhá (BUFFER FULL " + overflows + "×) – část zpráv chybí");
            // In demo mode without a DBC, the text falls through to the signal checks instead of
            // asking for a DBC file.
            if (dbc == null && !demo)
                s.append(" · pro význam signálů načti soubor DBC pro svůj vůz");
            else if (signals.isEmpty())
                s.append(" · žádná zpráva neodpovídá souboru DBC – je nejspíš pro jiný vůz");
            else s.append(" · dekódovaných signálů: ").append(signals.size());
            return s.toString();
        }

        /** Bezpečný snímek pro zobrazení. */
        public synchronized State state() {
            List<IdInfo> ids = new ArrayList<>();
            for (Map.Entry<String, Seen> e : seen.entrySet()) {
                Seen s = e.getValue();
                // The rate counts intervals, not frames: 11 frames over 2.0 s give 5.0 per second,
                // and spans of 0.5 s or less report 0.
                double dur = (s.last - s.first) / 1000.0;
                StringBuilder d = new StringBuilder();
                // Masking with 0xFF prints byte -1 as FF rather than a sign-extended value.
                for (byte b : s.data) { if (d.length() > 0) d.append(' '); d.append(String.format(Locale.US, "%02X", b & 0xFF)); }
                ids.add(new IdInfo(e.getKey(), s.count, dur > 0.5 ? (s.count - 1) / dur : 0,
                        d.toString(), Integer.bitCount(s.changed)));
            }
            // Read once, so the null check and the name refer to the same DBC.
            Dbc dbc = this.dbc;
            return new State(active, status, dbc == null ? "" : dbc.name, frames, overflows,
                    windows, ids, new ArrayList<>(signals.values()));
        }
    }

    /** Ukázkové DBC pro režim DEMO, odpovídá rámcům z {@link #demoFrames(double)}. */
    public static final String DEMO_DBC = String.join("\n",
            "VERSION \"CarsLog demo\"",
            "BO_ 134 Volant: 4 DEMO",
            " SG_ UhelVolantu : 0|16@1- (0.1,0) [-780|780] \"\u00b0\" X",
            " SG_ RychlostOtaceni : 16|16@1- (1,0) [-1000|1000] \"\u00b0/s\" X",
            "BO_ 260 Pedaly: 4 DEMO",
            " SG_ PlynPedal : 0|8@1+ (0.4,0) [0|100] \"%\" X",
            " SG_ BrzdaSpinac : 8|1@1+ (1,0) [0|1] \"\" X",
            " SG_ BrzdaTlak : 16|12@1+ (0.1,0) [0|250] \"bar\" X",
            " SG_ Spojka : 9|1@1+ (1,0) [0|1] \"\" X",
            "BO_ 1056 Svetla: 2 DEMO",
            " SG_ Blinkry : 0|2@1+ (1,0) [0|3] \"\" X",
            " SG_ PotkavaciSvetla : 2|1@1+ (1,0) [0|1] \"\" X",
            " SG_ DalkovaSvetla : 3|1@1+ (1,0) [0|1] \"\" X",
            " SG_ MlhovkyZadni : 4|1@1+ (1,0) [0|1] \"\" X",
            " SG_ Dvere : 8|4@1+ (1,0) [0|15] \"\" X",
            "VAL_ 260 BrzdaSpinac 0 \"uvoln\u011bno\" 1 \"se\u0161l\u00e1pnuto\" ;",
            "VAL_ 260 Spojka 0 \"uvoln\u011bno\" 1 \"se\u0161l\u00e1pnuto\" ;",
            "VAL_ 1056 Blinkry 0 \"vypnuto\" 1 \"vlevo\" 2 \"vpravo\" 3 \"v\u00fdstra\u017en\u00e1\" ;",
            "VAL_ 1056 PotkavaciSvetla 0 \"vypnuto\" 1 \"zapnuto\" ;",
            "VAL_ 1056 DalkovaSvetla 0 \"vypnuto\" 1 \"zapnuto\" ;",
            "VAL_ 1056 MlhovkyZadni 0 \"vypnuto\" 1 \"zapnuto\" ;",
            "VAL_ 1056 Dvere 0 \"zav\u0159en\u00e9\" ;",
            "");

    /** Ukázkový provoz sběrnice pro DEMO: volant, pedály a světla podle času t (s). */
    public static List<Frame> demoFrames(double t) {
        // Every value is a stateless function of t, so any time can be sampled in any order.
        List<Frame> out = new ArrayList<>();
        // Volant: pomalá sinusovka úhlu s drobným chvěním, rychlost otáčení jako kosinus.
        int angle = (int) Math.round(Math.sin(t / 4.0) * 900.0 + Math.sin(t * 1.7) * 40.0);
        // Angle and velocity go out little-endian as signed 16-bit pairs, matching the 0|16@1- and
        // 16|16@1- signals; raw angle reaches about ±940, decoded with factor 0.1 as ±94°.
        int velocity = (int) Math.round(Math.cos(t / 4.0) * 225.0);
        // 0x86 is id 134, the Volant message.
        out.add(new Frame(0x86L, false, new byte[] {
                (byte) angle, (byte) (angle >> 8),
                (byte) velocity, (byte) (velocity >> 8) }));

        // Pedály: ve 20s cyklu 3 s brzdí (plyn 0, spínač brzdy a tlak), mezi 16. a 17. s spojka.
        double cycle = t % 20.0;
        // True for a cycle strictly between 12 and 15: throttle drops to 0, the brake switch bit
        // is set and pressure is produced.
        boolean braking = cycle > 12.0 && cycle < 15.0;
        // Raw throttle is the percentage divided by the 0.4 factor: at sin = 0 it sends 50,
        // decoded as 20 %.
        int pedal = braking ? 0 : (int) Math.round((20.0 + 15.0 * Math.sin(t / 3.0)) / 0.4);
        // Byte 1 bit 0 is BrzdaSpinac (start bit 8) and bit 1 is Spojka (start bit 9).
        int brakeStatus = (braking ? 1 : 0) | (cycle > 16.0 && cycle < 17.0 ? 2 : 0);
        // At cycle 12 the sine is 0, so raw 250 means 25.0 bar; the 45-bar peak is raw 450, which
        // fits the 12-bit field at bits 16 to 27.
        int pressure = braking ? (int) Math.round((25.0 + 20.0 * Math.sin((cycle - 12.0) * 1.05)) / 0.1) : 0;
        // 0x104 is id 260, the Pedaly message.
        out.add(new Frame(0x104L, false, new byte[] {
                (byte) pedal, (byte) brakeStatus, (byte) pressure, (byte) (pressure >> 8) }));

        // Světla: z každých 30 s levý blinkr 5 s a pravý 4 s, potkávací stále, dálková posledních 9 s každé minuty.
        int phase = (int) t % 30;
        // (int)(t*2.5) changes every 0.4 s, so the indicator is on and off for 0.4 s each; 1 is
        // left during phase 0 to 4, and 2 is right during phase 15 to 18.
        int indicators = (phase < 5 && (int) (t * 2.5) % 2 == 0) ? 1
                : (phase >= 15 && phase < 19 && (int) (t * 2.5) % 2 == 0) ? 2 : 0;
        // Bit 2 keeps the dipped beam on; bit 3 sets the high beam when t mod 60 is 51 to 59, nine
        // seconds per minute.
        int lights = indicators | 0b100 | (((int) t % 60) > 50 ? 0b1000 : 0);
        // 0x420 is id 1056; byte 1 is zero, so Dvere decodes as its 0 value.
        out.add(new Frame(0x420L, false, new byte[] { (byte) lights, 0 }));
        return out;
    }
}
