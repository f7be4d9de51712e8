/*
 * Parses the text of a DBC CAN database into messages keyed by 29-bit identifier, each holding its
 * signal definitions with scaling, multiplexing and value tables, and then decodes captured frame
 * bytes into physical values. Input goes from read to parse(stream), which picks a charset, to
 * parse(text), which walks the lines in order, so a signal or value table only attaches to a
 * message parsed before it. After parsing, the instance is only read: decode looks up the message,
 * evaluates the multiplexor first, then extracts each applicable signal into a Decoded that
 * already carries its value and display text. Load problems go into a capped warnings list instead
 * of failing the load.
 */
package cz.daltabex.obdmonitor.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Jednoduchý dekodér vektorového souboru DBC (CAN databáze). Načte zprávy
 * (BO_), signály (SG_) včetně multiplexování a číselníky (VAL_). Z bajtů
 * zachycené zprávy vyřízne signály a vrátí je převedené na fyzikální
 * hodnoty. Bity Motorola i Intel, znaménko, škála a ofset.
 */
public final class Dbc {

    /**
     * Holds the fields of one SG_ line; values is filled later by matching VAL_ lines and maps raw
     * integers to labels.
     */
    public static final class Signal {
        public final String name, unit;
        /**
         * mux is -1 for a plain signal, -2 for the multiplexor itself, and otherwise the
         * multiplexor value under which the signal is present.
         */
        public final int start, length, mux;
        public final boolean intel, signed;
        public final double factor, offset;
        public final Map<Long, String> values = new TreeMap<>();
        Signal(String name, int start, int length, boolean intel, boolean signed,
               double factor, double offset, String unit, int mux) {
            this.name = name; this.start = start; this.length = length; this.intel = intel;
            this.signed = signed; this.factor = factor; this.offset = offset; this.unit = unit;
            this.mux = mux;
        }
        /** Raw int hodnota signálu z daných bajtů nebo null, když je index mimo zprávu. */
        public Long raw(byte[] bs) {
            // Bits are accumulated most significant first, so the first bit read ends up highest
            // in v.
            long v = 0;
            if (intel) {                      // little-endian (Intel) bitové uspořádání
                // For Intel, start is the least significant bit and the loop walks from
                // start+length-1 down to start; for example start 8, length 4 reads bits 3, 2, 1,
                // 0 of byte 1.
                for (int i = length - 1; i >= 0; i--) {
                    int bit = start + i;
                    int by = bit / 8;
                    if (by >= bs.length) return null;
                    v = (v << 1) | ((bs[by] >> (bit % 8)) & 1);
                }
            } else {                          // big-endian (Motorola / sawtooth)
                // For Motorola, start is the most significant bit; numbering inside a byte counts
                // down, and after bit 0 it jumps to bit 7 of the next byte (bit+15). Example:
                // start 7, length 12 reads bits 7..0 of byte 0, then bits 15..12, which are bits
                // 7..4 of byte 1.
                int bit = start;
                for (int i = 0; i < length; i++) {
                    int by = bit / 8;
                    // A layout running past the given data returns null instead of throwing, so
                    // decode can skip signals that do not fit a short frame.
                    if (by >= bs.length || bit < 0) return null;
                    v = (v << 1) | ((bs[by] >> (bit % 8)) & 1);
                    bit = (bit % 8 == 0) ? bit + 15 : bit - 1;
                }
            }
            // Two's complement sign extension: if the top bit of the field is set, 2^length is
            // subtracted, so length 4 with v 14 (1110) gives -2; a 64-bit field already has its
            // sign in bit 63.
            if (this.signed && length < 64 && ((v >> (length - 1)) & 1) == 1) v -= 1L << length;
            return v;
        }
        /**
         * Example: factor 0.1, offset -40, raw 500 gives 10.0.
         */
        public double physical(long raw) { return raw * factor + offset; }
        public String text(long raw) {
            // A label from VAL_ takes precedence over the numeric form.
            String named = values.get(raw);
            if (named != null) return named;
            double p = physical(raw);
            // Whole-number factor and offset print the value cast to long; otherwise two decimals
            // in the Czech locale, so factor 0.5 and raw 3 give "1,50".
            String s = (factor == Math.rint(factor) && offset == Math.rint(offset))
                    ? String.valueOf((long) p) : String.format(Locale.forLanguageTag("cs-CZ"), "%.2f", p);
            return unit.isEmpty() ? s : s + " " + unit;
        }
    }

    /**
     * id is the 29-bit identifier with the extended flag split out into extended; signals keep
     * their SG_ order.
     */
    public static final class Message {
        public final long id;
        public final boolean extended;
        public final String name;
        public final int length;
        public final List<Signal> signals = new ArrayList<>();
        Message(long id, boolean extended, String name, int length) {
            this.id = id; this.extended = extended; this.name = name; this.length = length;
        }
        /** Multiplexor (M) nebo null. */
        Signal multiplexor() {
            // Returns the first signal marked M; any later M signal is not treated as the
            // multiplexor.
            for (Signal s : signals) if (s.mux == -2) return s;
            return null;
        }
    }

    /**
     * Value and text are computed once, at construction, from the raw value.
     */
    public static final class Decoded {
        public final Message message;
        public final Signal signal;
        public final long raw;
        public final double value;
        public final String text;
        Decoded(Message m, Signal s, long raw) {
            this.message = m; this.signal = s; this.raw = raw;
            this.value = s.physical(raw); this.text = s.text(raw);
        }
    }

    /**
     * Keyed by masked id in order of first appearance; a later BO_ with the same id replaces the
     * earlier message.
     */
    private final Map<Long, Message> messages = new LinkedHashMap<>();
    public final String name;
    /** Položky chyb při načtení (ohlášené, ale soubor otevřít jde). */
    public final List<String> warnings = new ArrayList<>();

    private Dbc(String name) { this.name = name; }

    /**
     * Read-only view over the live map values.
     */
    public Collection<Message> messages() { return Collections.unmodifiableCollection(messages.values()); }
    public Message message(long id) { return messages.get(Long.valueOf(id)); }
    /**
     * Counts every signal, multiplexed ones included.
     */
    public int signalCount() { int n = 0; for (Message m : messages.values()) n += m.signals.size(); return n; }

    /**
     * Captures the decimal id, the name and the declared byte length; the transmitter and anything
     * after it are ignored.
     */
    private static final Pattern BO = Pattern.compile("^BO_\\s+(\\d+)\\s+(\\w+)\\s*:\\s*(\\d+)");
    /**
     * Captures name, optional M or mN marker, start|length, byte order 0/1, sign +/-,
     * (factor,offset), skips [min|max], then the quoted unit; receivers are ignored.
     */
    private static final Pattern SG = Pattern.compile(
            "^SG_\\s+(\\w+)\\s*(M|m\\d+)?\\s*:\\s*(\\d+)\\|(\\d+)@([01])([+-])\\s*\\(([^,]+),([^)]+)\\)\\s*\\[[^\\]]*\\]\\s*\"([^\"]*)\"");
    /**
     * Captures the message id, the signal name and the rest up to the last semicolon, which PAIR
     * then splits into number and quoted label pairs.
     */
    private static final Pattern VAL = Pattern.compile("^VAL_\\s+(\\d+)\\s+(\\w+)\\s+(.*);");
    private static final Pattern PAIR = Pattern.compile("(-?\\d+)\\s+\"([^\"]*)\"");

    /** Načte a zparsuje DBC ze souboru. */
    public static Dbc read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) { return parse(file.getName(), in); }
    }

    /** Zparsuje DBC ze streamu — vyzkouší UTF-8 a při neplatném kódování Latin-1. */
    public static Dbc parse(String fileName, InputStream in) throws IOException {
        byte[] data = readAll(in);
        // UTF-8 is tried first; any replacement character means invalid bytes, and the whole file
        // is then re-decoded as ISO-8859-1, which maps every byte.
        String text = new String(data, StandardCharsets.UTF_8);
        if (text.indexOf('\uFFFD') >= 0) text = new String(data, StandardCharsets.ISO_8859_1);
        return parse(fileName, text);
    }

    public static Dbc parse(String name, String content) {
        Dbc d = new Dbc(name);
        Message cur = null;
        int lineNo = 0;
        // Each line is trimmed so indented SG_ lines still match the anchored patterns.
        for (String line : content.split("\r?\n")) {
            lineNo++;
            String t = line.trim();
            Matcher m;
            if ((m = BO.matcher(t)).find()) {
                long raw = Long.parseLong(m.group(1));
                // Bit 31 of the BO_ id marks an extended frame; the lower 29 bits are the
                // identifier used as the map key.
                boolean ext = (raw & 0x80000000L) != 0;
                long id = raw & 0x1FFFFFFFL;
                cur = new Message(id, ext, m.group(2), Integer.parseInt(m.group(3)));
                // cur becomes null, so SG_ lines that follow this message are dropped without
                // warnings.
                if (id == 0x1fffffff && !ext) { cur = null; continue; }   // ID 0x1FFFFFFF bez příznaku extended se přeskočí
                d.messages.put(Long.valueOf(id), cur);
            } else if (t.startsWith("SG_")) {
                // SG_ lines before any BO_ are ignored without a warning.
                if (cur == null) continue;
                if ((m = SG.matcher(t)).find()) {
                    try {
                        String mux = m.group(2);
                        // "m3" gives 3, "M" gives -2, and no marker gives -1.
                        int muxv = mux == null ? -1 : (mux.equals("M") ? -2 : Integer.parseInt(mux.substring(1)));
                        int length = Integer.parseInt(m.group(4));
                        // Lengths outside 1..64 take the same warning path as unparsable numbers,
                        // since raw accumulates bits into a long.
                        if (length < 1 || length > 64) throw new NumberFormatException();
                        cur.signals.add(new Signal(m.group(1), Integer.parseInt(m.group(3)), length,
                                m.group(5).equals("1"), m.group(6).equals("-"),
                                Double.parseDouble(m.group(7).trim()), Double.parseDouble(m.group(8).trim()),
                                m.group(9), muxv));
                    } catch (NumberFormatException e) {
                        // At most 20 warnings are kept in total; later problems are skipped
                        // silently.
                        if (d.warnings.size() < 20) d.warnings.add("Řádek " + lineNo + ": neplatná čísla signálu");
                    }
                } else {
                    if (d.warnings.size() < 20) d.warnings.add("Řádek " + lineNo + ": signál nelze přečíst");
                }
            } else if ((m = VAL.matcher(t)).find()) {
                // The id is masked the same way as in BO_ so it finds the message by its key;
                // unknown or skipped ids are ignored.
                long id = Long.parseLong(m.group(1)) & 0x1FFFFFFFL;
                Message msg = d.messages.get(Long.valueOf(id)); if (msg == null) continue;
                for (Signal s : msg.signals) {
                    if (s.name.equals(m.group(2))) {
                        // Every signal of that name in the message gets the pairs; a repeated
                        // number overwrites the earlier label.
                        Matcher p = PAIR.matcher(m.group(3));
                        while (p.find()) s.values.put(Long.parseLong(p.group(1)), p.group(2));
                    }
                }
            }
        }
        // Messages without signals are dropped, so message() and decode treat them as unknown.
        d.messages.values().removeIf(msg -> msg.signals.isEmpty());
        return d;
    }

    /** Dekóduje bajty zachycené zprávy na signály. */
    public List<Decoded> decode(long canId, byte[] data) {
        Message msg = messages.get(Long.valueOf(canId));
        // An unknown id gives an empty list.
        List<Decoded> out = new ArrayList<>(); if (msg == null) return out;
        Signal mux = msg.multiplexor();
        // If the multiplexor lies outside data, muxVal is null and every multiplexed signal is
        // skipped below.
        Long muxVal = (mux == null) ? null : mux.raw(data);
        for (Signal s : msg.signals) {
            // Plain signals and the multiplexor itself have mux below zero and are always
            // attempted.
            if (s.mux >= 0) { if (muxVal == null || muxVal.longValue() != s.mux) continue; }
            Long raw = s.raw(data);
            // Signals that do not fit into data are left out, so the list can be shorter than the
            // message's signals.
            if (raw != null) out.add(new Decoded(msg, s, raw.longValue()));
        }
        return out;
    }

    /**
     * Reads the stream to its end in 8 KiB chunks and throws IOException once more than 8,000,000
     * bytes are collected, checked after each chunk.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192]; int n;
        while ((n = in.read(b)) > 0) {
            out.write(b, 0, n);
            if (out.size() > 8_000_000) throw new IOException("Soubor DBC je příliš velký");
        }
        return out.toByteArray();
    }
}
