/*
 * Loads a user's CSV table of OBD read commands into entries, each holding a formula that turns
 * the data bytes of a response into a number or display text. parse reads lines one by one and
 * skips blanks, '#' lines and the header row. It checks the mode+PID column against read modes 01,
 * 21 and 22 and checks the optional header, and it records rejected lines as warnings instead of
 * failing. Each Entry compiles its equation once through the nested Expr recursive-descent parser
 * into a tree of lambdas, later evaluated with A as data byte 0, B as byte 1 and so on. merge
 * combines dictionaries by header plus request, and csv writes an entry back in the same column
 * order.
 */
package cz.daltabex.obdmonitor.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Uživatelův slovník PID ve formátu CSV.
 *
 * Záhlaví (ignorováno, pozice je důležitá):
 *   Name,Short Name,Mode and PID (hex),Equation,Min,Max,Unit,Header
 * Příklad řádku:
 *   "EGT bank 2","EGT2","010F","A-40",0,90,°C,7E8
 *
 * Hlavička je volitelná (11bit nebo 29bit adresa).
 * Sloupec Mode+PID je 4 nebo 6 hex znaků: 2 cifry režimu (čtení 01/21/22) a PID.
 */
public final class PidDictionary {

    /** Jeden řádek slovníku. */
    public static final class Entry {
        public final String name, shortName, unit, header;
        /** Mód (0x01, 0x21, 0x22) a PID bytů v daném módu (hex, 2–4 znaky). */
        public final int mode;
        /**
         * When built by parse, this holds the hex digits after the mode: two for modes 01 and 21,
         * four for mode 22, as the regex in parse requires.
         */
        public final String pid;
        /** Rovnice (nebo speciální “TEXT”/“HEX”). */
        public final String equation;
        public final double min, max;
        /**
         * Null for TEXT and HEX equations, which is how value knows to return NaN for them.
         */
        private final Expr expr;

        /**
         * Throws IllegalArgumentException from Expr.parse on a bad formula; parse catches it and
         * turns it into a warning for that line.
         */
        Entry(String name, String shortName, int mode, String pid, String equation,
              double min, double max, String unit, String header) throws IllegalArgumentException {
            this.name = name; this.shortName = shortName; this.mode = mode; this.pid = pid;
            this.equation = equation; this.min = min; this.max = max;
            this.unit = unit; this.header = header;
            // The formula is compiled once here, so evaluating each sample never parses text
            // again.
            this.expr = isText() || isHex() ? null : Expr.parse(equation);
        }

        /**
         * The match ignores case, so "text" and "Text" also select ASCII display.
         */
        public boolean isText() { return equation.equalsIgnoreCase("TEXT"); }
        public boolean isHex()  { return equation.equalsIgnoreCase("HEX"); }

        /** Požadavek: mód + PID v hex. */
        public String request() { return String.format(Locale.US, "%02X", mode) + pid; }

        /** Unikátní klíč v rámci hlavičky. */
        public String key() { return (header.isEmpty() ? "" : header + ":") + request(); }

        /** Číslo PID bajtu (pro bity mode 01). */
        public int pidByte() { return Integer.parseInt(pid.substring(0, 2), 16); }

        /** Vyhodnotí rovnici nad daty; Double.NaN když nelze vyhodnotit. */
        public double value(byte[] d) {
            // NaN instead of an exception, so text can show a dash and the caller keeps going.
            if (expr == null) return Double.NaN;
            // A byte reference beyond the data length throws IndexOutOfBoundsException, a
            // RuntimeException, so a short response ends up as NaN; division by zero gives
            // infinity rather than an exception.
            try { return expr.eval(d); } catch (RuntimeException e) { return Double.NaN; }
        }

        /**
         * Zobrazení hodnoty. Čísla v lokálu cs-CZ (desetinná čárka),
         * bez tisíců. Texty a HEX beze změny, jednotka připojena mezerou.
         */
        public String text(byte[] d) {
            // Only printable ASCII 0x20–0x7E is kept, so for bytes 0x41 0x00 0x42 the result is
            // "AB".
            if (isText()) {
                StringBuilder s = new StringBuilder();
                for (byte b : d) { int c = b & 0xFF; if (c >= 0x20 && c < 0x7F) s.append((char) c); }
                return s.toString().trim();
            }
            if (isHex()) return hex(d);
            double v = value(d);
            // NaN, including every formula failure, is shown as an em dash without the unit.
            if (Double.isNaN(v)) return "—";
            String num;
            // Values within 1e-9 of a whole number print without decimals, e.g. 1499.9999999999
            // gives "1500"; the 1e12 bound keeps the long cast meaningful. Otherwise 12.346 gives
            // "12,35" and 123.46 gives "123,5".
            if (Math.abs(v - Math.rint(v)) < 1e-9 && Math.abs(v) < 1e12) {
                num = String.valueOf((long) Math.rint(v));
            } else {
                // Hodnoty od 100 s jednou desetinou, menší se dvěma. Desetinná ČÁRKA dle cs-CZ.
                String pattern = Math.abs(v) >= 100 ? "%.1f" : "%.2f";
                num = String.format(Locale.forLanguageTag("cs-CZ"), pattern, v);
            }
            // The unit is appended only when one was given.
            return unit.isEmpty() ? num : num + " " + unit;
        }

        /** Řádek CSV pro export. */
        public String csv() {
            // Request and header are hex and need no quoting; NaN limits become empty fields
            // through num, and dbl reads those back as NaN.
            return String.join(",",
                    q(name), q(shortName), request(), q(equation),
                    num(min), num(max), q(unit), header) + "\n";
        }
    }

    /**
     * The file name when loaded by read, or "a + b" after merge.
     */
    public final String name;
    /**
     * Kept in input order; duplicate keys within one file stay here, and only merge collapses
     * them.
     */
    private final List<Entry> entries = new ArrayList<>();
    /** Přeskočené řádky s důvodem (pro diagnostiku při importu). */
    public final List<String> warnings = new ArrayList<>();

    public PidDictionary(String name) { this.name = name; }
    /**
     * A read-only view, so entries change only through parse and merge inside this class.
     */
    public List<Entry> entries() { return Collections.unmodifiableList(entries); }
    public int size() { return entries.size(); }

    /** Mode 01 záznam pro daný PID bajt (hlavička prázdná), nebo null. */
    public Entry mode01(int pidByte) {
        // The first matching entry wins, only entries without a header are considered, and only
        // the first two hex digits of pid are compared.
        for (Entry e : entries)
            if (e.mode == 0x01 && e.pidByte() == pidByte && e.header.isEmpty()) return e;
        return null;
    }

    /** Spojí slovníky — pozdější záznam stejného klíče (hlavička+request) přepíše. */
    public PidDictionary merge(PidDictionary other) {
        // The result starts with an empty warnings list; neither input is changed.
        PidDictionary out = new PidDictionary(name + " + " + other.name);
        // LinkedHashMap keeps a key at its first position while put replaces the value. An entry
        // of this dictionary overridden by other therefore stays in its place but takes other's
        // content.
        Map<String, Entry> m = new LinkedHashMap<>();
        for (Entry e : entries) m.put(e.key(), e);
        for (Entry e : other.entries) m.put(e.key(), e);   // later wins
        out.entries.addAll(m.values());
        return out;
    }

    /** Čte CSV ze souboru (záhlaví si přeskočí samo parsováním). */
    public static PidDictionary read(File f) throws IOException {
        // The file is decoded as UTF-8 (a BOM is stripped in parse), and try-with-resources closes
        // the stream even when parsing throws.
        try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            return parse(f.getName(), r);
        }
    }

    /**
     * An in-memory variant for CSV text already held as a string.
     */
    public static PidDictionary parse(String name, String csv) {
        try { return parse(name, new StringReader(csv)); }
        catch (IOException e) { throw new IllegalStateException(e); }   // StringReader nikdy nehází
    }

    public static PidDictionary parse(String name, Reader reader) throws IOException {
        PidDictionary d = new PidDictionary(name);
        // The reader is not closed here; whoever passed it in closes it.
        BufferedReader br = new BufferedReader(reader);
        String line; int lineNo = 0;
        while ((line = br.readLine()) != null) {
            lineNo++;
            if (lineNo == 1 && line.startsWith("\uFEFF")) line = line.substring(1);     // BOM souboru
            line = line.trim();
            // The header row is recognised by its leading "name," in any letter case.
            if (line.isEmpty() || line.startsWith("#")
                    || line.toLowerCase(Locale.ROOT).startsWith("name,")) continue;    // komentář / záhlaví

            List<String> f = split(line);
            // At least name, short name, mode+PID and equation are needed; min, max, unit and
            // header are optional.
            if (f.size() < 4) { warn(d, lineNo, "málo sloupců"); continue; }
            // Spaces are dropped and letters uppercased, so "01 0f" becomes "010F".
            String m = f.get(2).replace(" ", "").toUpperCase(Locale.ROOT);
            // Accepts 01 or 21 plus two hex digits, or 22 plus four: "220F40" passes, "0105A" does
            // not.
            if (!m.matches("01[0-9A-F]{2}|21[0-9A-F]{2}|22[0-9A-F]{4}")) {
                warn(d, lineNo, "nepodporovaný příkaz " + m + " (jen čtení 01, 21, 22)");
                continue;
            }
            // The eighth column is optional; a missing one means an empty header.
            String header = f.size() > 7 ? f.get(7).replace(" ", "").toUpperCase(Locale.ROOT) : "";
            // Accepts three hex digits starting 0–7 for 11-bit addresses, or six or eight hex
            // digits.
            if (!header.isEmpty() && !header.matches("[0-7][0-9A-F]{2}|[0-9A-F]{6}|[0-9A-F]{8}")) {
                warn(d, lineNo, "neplatná hlavička " + header); continue;
            }
            // An eight-digit header keeps its last six digits: "18DA10F1" becomes "DA10F1".
            if (header.length() == 8) header = header.substring(2);   // 29bit → poslední 3

            try {
                // The first two digits of m become the numeric mode and the rest becomes pid; min
                // and max become NaN when absent or unreadable.
                d.entries.add(new Entry(
                        f.get(0),
                        f.size() > 1 ? f.get(1) : "",
                        Integer.parseInt(m.substring(0, 2), 16),
                        m.substring(2),
                        f.get(3).trim(),
                        f.size() > 4 ? dbl(f.get(4)) : Double.NaN,
                        f.size() > 5 ? dbl(f.get(5)) : Double.NaN,
                        f.size() > 6 ? f.get(6).trim() : "",
                        header));
            } catch (IllegalArgumentException e) {
                // Integer.parseInt cannot fail on m after the regex, so this catches formula
                // errors, including NumberFormatException for a malformed number such as "1.2.3".
                warn(d, lineNo, "vzorec: " + e.getMessage());
            }
        }
        return d;
    }

    private static void warn(PidDictionary d, int line, String msg) {
        // Messages stop at 30; later bad lines are still skipped, just without a message.
        if (d.warnings.size() < 30) d.warnings.add("Řádek " + line + ": " + msg);
    }

    /** Rozdělí řádek CSV respektující uvozovky (pole s čárkou). */
    private static List<String> split(String line) {
        // Inside quotes, commas are kept and a doubled quote yields one quote: "EGT, bank 2",E2
        // splits into EGT, bank 2 and E2.
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"') {
                    if (i + 1 < line.length() && line.charAt(i + 1) == '"') { cur.append('"'); i++; }
                    else quoted = false;
                } else cur.append(c);
            } else if (c == '"') quoted = true;
            else if (c == ',') { out.add(cur.toString().trim()); cur.setLength(0); }
            else cur.append(c);
        }
        // The last field is added after the loop, so a trailing comma yields an empty final field.
        out.add(cur.toString().trim());
        return out;
    }

    private static double dbl(String s) {
        // A comma is read as a decimal point, which a field can only contain when quoted, e.g.
        // "0,5" gives 0.5.
        try { return s.trim().isEmpty() ? Double.NaN : Double.parseDouble(s.trim().replace(',', '.')); }
        catch (NumberFormatException e) { return Double.NaN; }
    }

    private static String q(String s) {
        // This mirrors split: a field with a comma or quote is wrapped in quotes and its quotes
        // are doubled.
        return (s.contains(",") || s.contains("\"")) ? "\"" + s.replace("\"", "\"\"") + "\"" : s;
    }

    private static String num(double v) {
        // Whole values below 1e15 are written without ".0", and NaN becomes an empty field.
        return Double.isNaN(v) ? "" : (v == Math.rint(v) && Math.abs(v) < 1e15 ? String.valueOf((long) v) : String.valueOf(v));
    }

    /**
     * Uppercase byte pairs separated by single spaces; an empty array gives an empty string.
     */
    public static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(String.format(Locale.US, "%02X", b & 0xFF));
        }
        return sb.toString();
    }

    // ----- matematický interpreter rovnic -----

    static final class Expr {
        /**
         * One node of the compiled formula tree, evaluated against the data bytes of a response.
         */
        interface Node { double eval(byte[] d); }
        private final Node root;
        private Expr(Node root) { this.root = root; }
        double eval(byte[] d) { return root.eval(d); }

        /**
         * The top level starts at bits, the lowest precedence, and anything left afterwards is an
         * error: "A B" fails at B.
         */
        static Expr parse(String s) {
            P p = new P(s);
            Node n = p.bits();
            p.ws();
            if (p.i < p.s.length()) throw new IllegalArgumentException("neočekávaný znak „" + p.s.charAt(p.i) + "“");
            return new Expr(n);
        }

        private static final class P {
            /**
             * i is the cursor shared by all descent methods and only moves forward.
             */
            final String s; int i;
            /** Byte references parsed so far; SIGNED takes its width from those in its argument. */
            int bytes;
            P(String s) { this.s = s.trim(); }
            void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
            /**
             * Whitespace is skipped first, and the character is consumed only when it matches.
             */
            boolean eat(char c) { ws(); if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }

            /**
             * & and | share the lowest level and bind left to right, below + and -, then * and /,
             * then ^. Both operands are truncated to long, so "A&15" with A = 0x3C gives 12.
             */
            Node bits() { Node l = expr(); for (;;) {
                // l is copied into a because the lambda may only capture an effectively final
                // variable, and the loop reassigns l.
                if (eat('&')) { Node r = expr(); Node a = l; l = d -> (long) a.eval(d) & (long) r.eval(d); }
                else if (eat('|')) { Node r = expr(); Node a = l; l = d -> (long) a.eval(d) | (long) r.eval(d); }
                else return l;
            } }
            /**
             * The loop makes the operators left-associative: "A-B-C" is (A-B)-C.
             */
            Node expr() { Node l = term(); for (;;) {
                if (eat('+')) { Node r = term(); Node a = l; l = d -> a.eval(d) + r.eval(d); }
                else if (eat('-')) { Node r = term(); Node a = l; l = d -> a.eval(d) - r.eval(d); }
                else return l;
            } }
            /**
             * Double division, so dividing by zero yields infinity or NaN rather than an
             * exception.
             */
            Node term() { Node l = power(); for (;;) {
                if (eat('*')) { Node r = power(); Node a = l; l = d -> a.eval(d) * r.eval(d); }
                else if (eat('/')) { Node r = power(); Node a = l; l = d -> a.eval(d) / r.eval(d); }
                else return l;
            } }
            /**
             * The right operand recurses into power, making ^ right-associative: 2^3^2 = 2^9 =
             * 512. The left operand comes from unary, so "-2^2" gives 4.
             */
            Node power() { Node l = unary();
                if (eat('^')) { Node r = power(); Node a = l; return d -> Math.pow(a.eval(d), r.eval(d)); }
                return l;
            }
            Node unary() {
                if (eat('-')) { Node n = unary(); return d -> -n.eval(d); }
                if (eat('+')) return unary();
                return atom();
            }
            Node atom() {
                ws();
                if (i >= s.length()) throw new IllegalArgumentException("neúplný vzorec");
                char c = s.charAt(i);
                // Parentheses reopen the full grammar, bitwise operators included.
                if (c == '(') { i++; Node n = bits(); if (!eat(')')) throw new IllegalArgumentException("chybí „)“"); return n; }
                // {value:bit} takes one bit. value must be a single atom and bit an arithmetic
                // expression: {A:7} with A = 0x80 gives 1.
                if (c == '{') {
                    i++; Node v = atom(); if (!eat(':')) throw new IllegalArgumentException("bit: chybí „:“");
                    Node b = expr(); if (!eat('}')) throw new IllegalArgumentException("chybí „}“");
                    return d -> ((long) v.eval(d) >> (int) (long) b.eval(d)) & 1;
                }
                // Only digits and dots are read, with no exponent; a malformed number such as
                // "1.2.3" throws NumberFormatException from parseDouble.
                if (Character.isDigit(c) || c == '.') {
                    int st = i; while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
                    double v = Double.parseDouble(s.substring(st, i));
                    return d -> v;
                }
                if (Character.isLetter(c)) {
                    int st = i; while (i < s.length() && Character.isLetter(s.charAt(i))) i++;
                    // Uppercasing makes "a" and "A" the same byte reference and function names
                    // case-insensitive.
                    String name = s.substring(st, i).toUpperCase(Locale.ROOT);
                    // A word followed by "(" is a function call; "()" gives an empty argument
                    // list, which need then rejects.
                    if (eat('(')) {                       // funkce
                        List<Node> args = new ArrayList<>();
                        int from = bytes;
                        if (!eat(')')) {
                            do { args.add(bits()); } while (eat(','));
                            if (!eat(')')) throw new IllegalArgumentException("chybí „)“");
                        }
                        return func(name, args, bytes - from);
                    }
                    // The byte index is fixed at parse time, but the length check happens on each
                    // evaluation, because response length varies.
                    int byteIdx = byteIndex(name);
                    if (byteIdx >= 0) {
                        bytes++;
                        return d -> {
                            if (byteIdx >= d.length) throw new IndexOutOfBoundsException();
                            // Masking reads the byte as unsigned, 0–255.
                            return d[byteIdx] & 0xFF;
                        };
                    }
                    throw new IllegalArgumentException("neznámé slovo „" + name + "“");
                }
                throw new IllegalArgumentException("neočekávaný znak „" + c + "“");
            }
            /**
             * The function is resolved and its argument count checked at parse time, so an unknown
             * name or wrong arity rejects the whole line. argBytes counts the byte references in the
             * arguments.
             */
            Node func(String name, List<Node> a, int argBytes) {
                switch (name) {
                    case "SIGNED":
                        need(a, 1, name);
                        return d -> {
                            double v = a.get(0).eval(d);
                            // jednobajtová i dvoubajtová hodnota se znaménkem: F0 = -16, F542 = -2750;
                            // an argument reading two bytes is two-byte even below 256: 00C8 = 200
                            if (v < 256 && argBytes < 2) return v > 127 ? v - 256 : v;
                            return (v > 32767 && v < 65536) ? v - 65536 : v;
                        };
                    case "INT":
                        need(a, 1, name);
                        // Floors toward negative infinity, so INT(-1.5) is -2.
                        return d -> Math.floor(a.get(0).eval(d));
                    case "ABS":
                        need(a, 1, name);
                        return d -> Math.abs(a.get(0).eval(d));
                    case "MIN":
                        need(a, 2, name);
                        return d -> Math.min(a.get(0).eval(d), a.get(1).eval(d));
                    case "MAX":
                        need(a, 2, name);
                        return d -> Math.max(a.get(0).eval(d), a.get(1).eval(d));
                    default:
                        throw new IllegalArgumentException("neznámá funkce " + name);
                }
            }
            void need(List<Node> a, int n, String name) {
                if (a.size() != n) throw new IllegalArgumentException(name + " potřebuje " + n + " argument(y)");
            }
        }

        /** A=0 … Z=25, AA=26 … AZ=51. */
        static int byteIndex(String name) {
            // Any other word, such as "BA" or "ABC", gives -1 and is then reported as an unknown
            // word.
            if (name.length() == 1) return name.charAt(0) - 'A';
            if (name.length() == 2 && name.charAt(0) == 'A') return 26 + (name.charAt(1) - 'A');
            return -1;
        }
    }
}
