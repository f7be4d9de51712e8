/*
 * Stand-in for an ELM327 adapter plugged into a car: not the device, only enough of it for the
 * project's own code (ObdEngine, PromptChannel, ObdParser, SerialConnector.probe) to run a live
 * session without hardware. Written from what those callers send and how they read the replies.
 * It reads adapter commands from standard input and writes replies to standard output, like the
 * ELM327 does on its serial line: CR ends a command, a bare CR repeats the last one, echo (ATE),
 * linefeeds (ATL) and spaces (ATS) are honoured, and every reply ends with the '>' prompt. Replies
 * always carry their CAN headers, as the program asks with ATH1 before any OBD request. Behind the
 * adapter sits a simulated car on ISO 15765-4 CAN 11/500: an engine ECU (7E8, physical 7E0) and a
 * transmission ECU (7E9, physical 7E1), both reached by the functional 7DF. Replies are built from
 * each request and from the car state, whose values move with a one-minute drive cycle (idle,
 * accelerate, cruise, brake) and a warming engine. Answers longer than 7 bytes go out as ISO-TP
 * multi-frame messages. ATMA prints raw bus frames until any byte arrives.
 *
 * Besides the text identifiers F190/F187/F18C/F197, the engine ECU answers one numeric
 * manufacturer value on service 22: DID 1610, its fuel flow in l/h times 100 in two bytes (it
 * offers no PID 5E). A vehicle dictionary line that reads it:
 *   Průtok paliva,FuelFlow,221610,((A*256)+B)/100,0,40,l/h,7E0
 *
 * Usage: java Elm327.java [--hold KEY=VALUE]... [--dtc CODE@SECONDS]... [--restart SECONDS]
 *                        [--mute SECONDS@LENGTH]
 *   --hold coolant=118   keeps a value (keys as in Metric: rpm, speed, coolant, load, maf,
 *                        throttle, intakeTemp, fuelLevel, voltage, oilTemp, ...) at a fixed value
 *   --dtc P0301@20       the engine ECU stores a new confirmed fault code 20 s after the start
 *   --restart 6          the adapter restarts by itself 6 s after the start (a voltage dip): it
 *                        prints its banner unasked and is back at its power-on settings
 *   --mute 6@2           from 6 s on, the adapter drops every command it gets for 2 s
 * start.sh beside this file puts it on a pseudo-terminal that jssc lists (/dev/ttyUSB7).
 */

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Elm327 {
    static final String VERSION = "ELM327 v1.5";
    static final String VIN = "XSTUB327CAR000001";
    /** The car's protocol, number 6, the one the automatic search finds. */
    static final String PROTOCOL = "ISO 15765-4 (CAN 11/500)";
    static final int ECM = 0x7E8, TCM = 0x7E9;
    /** Mode 01 PIDs of the engine ECU besides its support maps 00, 20 and 40. */
    static final int[] PIDS = {0x01, 0x03, 0x04, 0x05, 0x06, 0x07, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10,
        0x11, 0x13, 0x14, 0x1C, 0x1F, 0x21, 0x2F, 0x30, 0x31, 0x33, 0x42, 0x46, 0x49, 0x4D, 0x51, 0x5C};
    /** PIDs stored in the freeze frame (Mode 02, frame 0). */
    static final int[] FREEZE = {0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11};

    final long start = System.nanoTime();
    final Map<String, Double> held = new HashMap<>();
    final Map<String, Double> laterDtcs = new HashMap<>();
    double restartAt = -1, muteAt = -1, muteFor;
    final LinkedBlockingQueue<Integer> input = new LinkedBlockingQueue<>();
    final OutputStream out = System.out;

    // adapter settings
    boolean echo, linefeeds, spaces;
    String protocol = "0";       // "0" auto, "A6" auto trying 6 first
    boolean connected;           // the auto search has found the car's protocol
    int header;                  // 11-bit CAN id the requests go to
    String last = "";

    public static void main(String[] args) throws Exception {
        Elm327 elm = new Elm327();
        for (int i = 0; i + 1 < args.length; i += 2) {
            String[] kv = args[i + 1].split("[=@]");
            if (args[i].equals("--hold")) elm.held.put(kv[0], Double.parseDouble(kv[1]));
            else if (args[i].equals("--dtc")) elm.laterDtcs.put(kv[0].toUpperCase(Locale.ROOT), Double.parseDouble(kv[1]));
            else if (args[i].equals("--restart")) elm.restartAt = Double.parseDouble(kv[0]);
            else if (args[i].equals("--mute")) { elm.muteAt = Double.parseDouble(kv[0]); elm.muteFor = Double.parseDouble(kv[1]); }
            else throw new IllegalArgumentException("unknown option " + args[i]);
        }
        elm.run();
    }

    void run() throws Exception {
        InputStream in = System.in;
        Thread reader = new Thread(() -> {
            try { for (int b; (b = in.read()) >= 0; ) input.put(b); } catch (Exception ignored) { }
            input.add(-1);
        });
        reader.setDaemon(true);
        reader.start();
        reset();
        StringBuilder line = new StringBuilder();
        for (Integer got; (got = input.poll(10, TimeUnit.MILLISECONDS)) == null || got >= 0; ) {
            if (got == null) {
                // the restart comes between commands, as the banner of a real one may
                if (restartAt >= 0 && seconds() >= restartAt && line.length() == 0) {
                    restartAt = -1;
                    reset();
                    write("\r\r" + VERSION + "\r\r>");
                }
                continue;
            }
            int b = got;
            if (b != '\r') {
                // the ELM327 ignores spaces, linefeeds and NULs and takes lower case as well
                if (b > ' ') line.append(Character.toUpperCase((char) b));
                continue;
            }
            String cmd = line.length() == 0 ? last : line.toString();
            line.setLength(0);
            if (seconds() >= muteAt && seconds() < muteAt + muteFor) continue;
            if (echo) write(cmd + eol());
            if (cmd.isEmpty()) { write(">"); continue; }
            last = cmd;
            List<String> reply = cmd.startsWith("AT") ? at(cmd.substring(2)) : obd(cmd);
            if (reply == null) continue;   // ATMA wrote its own ending
            StringBuilder sb = new StringBuilder();
            for (String l : reply) sb.append(l).append(eol());
            write(sb.append(eol()).append('>').toString());
        }
    }

    void reset() {
        echo = true; linefeeds = false; spaces = true;
        connected = false; header = 0x7DF;
    }

    String eol() { return linefeeds ? "\r\n" : "\r"; }

    void write(String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    // ---------------- AT commands ----------------

    List<String> at(String c) throws Exception {
        if (c.equals("Z") || c.equals("WS")) { reset(); return List.of("", VERSION); }
        if (c.equals("I")) return List.of(VERSION);
        if (c.equals("RV")) return List.of(String.format(Locale.US, "%.1fV", value("voltage", seconds()) - 0.2));
        if (c.equals("H1")) return ok();   // headers are always on, see send()
        if (c.matches("[ELS][01]")) {
            boolean on = c.charAt(1) == '1';
            switch (c.charAt(0)) {
                case 'E': echo = on; break;
                case 'L': linefeeds = on; break;
                default: spaces = on;
            }
            return ok();
        }
        // the program sends ATSP0, or ATSPA with the protocol that it saved, tried first
        if (c.matches("SP0|SPA[0-9A-C]")) {
            protocol = c.substring(2);
            connected = false;
            return ok();
        }
        if (c.equals("DP")) return List.of(connected ? "AUTO, " + PROTOCOL : "AUTO");
        if (c.equals("DPN")) return List.of("A" + Integer.toHexString(current()).toUpperCase(Locale.ROOT));
        if (c.matches("SH([0-9A-F]{3}|[0-9A-F]{6}|[0-9A-F]{8})")) {
            // on an 11-bit bus only the last three digits count
            header = Integer.parseInt(c.substring(c.length() - 3), 16) & 0x7FF;
            return ok();
        }
        if (c.matches("CP[0-9A-F]{2}|ST[0-9A-F]{2}|AT1|CAF[01]")) return ok();
        if (c.equals("MA")) { monitor(); return null; }
        return List.of("?");
    }

    static List<String> ok() { return List.of("OK"); }

    /** Protocol ATDPN reports: 6 once found, else the set one (0 = not searched yet). */
    int current() {
        if (connected) return 6;
        return Integer.parseInt(protocol.substring(protocol.length() - 1), 16);
    }

    /** ATMA: raw frames of the car's own traffic until any byte arrives (that byte is dropped). */
    void monitor() throws Exception {
        connected = true;
        for (int tick = 0; ; tick++) {
            Integer b = input.poll(10, TimeUnit.MILLISECONDS);
            if (b != null) {
                if (b < 0) input.add(b);
                write("STOPPED" + eol() + eol() + ">");
                return;
            }
            double t = seconds();
            int rpm = (int) (value("rpm", t) * 4), speed = (int) (value("speed", t) * 100);
            StringBuilder sb = new StringBuilder();
            if (tick % 2 == 0) sb.append(frame(0x0C0, bytes(rpm >> 8, rpm, pct("throttle", t), pct("load", t), tick & 0xFF, 0, 0, 0)));
            if (tick % 5 == 0) sb.append(frame(0x1F0, bytes(speed >> 8, speed, 0, 0, (tick / 5) & 0x0F, 0, 0, 0)));
            if (tick % 20 == 0) sb.append(frame(0x3C0, bytes(temp("coolant", t), temp("intakeTemp", t), pct("fuelLevel", t), 0, 0, 0, 0, 0)));
            if (tick % 50 == 0) sb.append(frame(0x4A0, bytes(u8(value("voltage", t) * 10), 0x01, 0, 0)));
            if (sb.length() > 0) write(sb.toString());
        }
    }

    String frame(int id, byte[] data) {
        return hex3(id) + (spaces ? " " : "") + hex(data, 0, data.length) + eol();
    }

    // ---------------- OBD requests ----------------

    List<String> obd(String c) {
        if (!c.matches("([0-9A-F]{2})+[0-9A-F]?")) return List.of("?");
        List<String> lines = new ArrayList<>();
        if (!connected) {
            if (!protocol.equals("A6")) lines.add("SEARCHING...");
            connected = true;
        }
        // an odd digit at the end is the response count: stop after that many answers
        int count = c.length() % 2 == 1 ? Character.digit(c.charAt(c.length() - 1), 16) : 0;
        byte[] req = new byte[c.length() / 2];
        for (int i = 0; i < req.length; i++) req[i] = (byte) Integer.parseInt(c.substring(2 * i, 2 * i + 2), 16);
        int answers = 0;
        for (int ecu : new int[]{ECM, TCM}) {
            if (header != 0x7DF && header != ecu - 8) continue;
            if (count > 0 && answers >= count) break;
            byte[] payload = answer(ecu, req, header != 0x7DF);
            if (payload == null) continue;
            answers++;
            send(lines, ecu, payload);
        }
        if (answers == 0) lines.add("NO DATA");
        return lines;
    }

    /** The answer of one ECU to a request, or null when it stays silent. */
    byte[] answer(int ecu, byte[] req, boolean physical) {
        int mode = req[0] & 0xFF;
        int pid = req.length > 1 ? req[1] & 0xFF : -1;
        double t = seconds();
        switch (mode) {
            case 0x01: {
                List<Integer> out = new ArrayList<>();
                out.add(0x41);
                for (int i = 1; i < req.length; i++) {
                    byte[] data = ecu == ECM ? pidData(req[i] & 0xFF, t) : tcmData(req[i] & 0xFF);
                    if (data == null) continue;
                    out.add(req[i] & 0xFF);
                    for (byte b : data) out.add(b & 0xFF);
                }
                return out.size() == 1 ? null : toBytes(out);
            }
            case 0x03: case 0x07: case 0x0A:
                return dtcAnswer(mode, codes(ecu, mode, t));
        }
        if (ecu != ECM) return null;
        switch (mode) {
            case 0x02: {
                int frame = req.length > 2 ? req[2] & 0xFF : 0;
                byte[] data = frame != 0 ? null : pid == 0x00 ? map(FREEZE, 0x00)
                        : pid == 0x02 ? dtcBytes(codes(ECM, 0x03, t).get(0))
                        : contains(FREEZE, pid) ? pidData(pid, 623) : null;
                return data == null ? null : concat(bytes(0x42, pid, frame), data);
            }
            case 0x06: return mode06(pid);
            case 0x09: {
                byte[] data = pid == 0x00 ? bytes(0x54, 0x40, 0x00, 0x00)
                        : pid == 0x02 ? ascii(VIN, 17)
                        : pid == 0x04 ? ascii("STUB0327CAL00001", 16)
                        : pid == 0x06 ? bytes(0x1A, 0x2B, 0x3C, 0x4D)
                        : pid == 0x0A ? ascii("ECM\0-EngineControl", 20) : null;
                // items other than 00 carry the number of data items after the item byte
                return data == null ? null : concat(pid == 0x00 ? bytes(0x49, 0) : bytes(0x49, pid, 1), data);
            }
            case 0x22: {
                int did = req.length > 2 ? ((req[1] & 0xFF) << 8) | (req[2] & 0xFF) : -1;
                if (did == 0x1610) return concat(bytes(0x62, 0x16, 0x10), u16(value("fuelFlow", t) * 100));
                String text = did == 0xF190 ? VIN : did == 0xF187 ? "STUB-0327-001"
                        : did == 0xF18C ? "SN00000327" : did == 0xF197 ? "STUB 1.4 PETROL" : null;
                return text == null ? bytes(0x7F, 0x22, 0x31) : concat(bytes(0x62, req[1], req[2]), ascii(text, text.length()));
            }
        }
        // functional requests of unknown services get no negative answer
        return physical ? bytes(0x7F, mode, 0x11) : null;
    }

    /** Live data of the engine ECU for one Mode 01 PID, or null if not supported. */
    byte[] pidData(int pid, double t) {
        if (pid == 0x00 || pid == 0x20 || pid == 0x40) {
            byte[] m = map(PIDS, pid);
            if (pid < 0x40) m[3] |= 1;   // each map announces the next one (20, 40)
            return m;
        }
        int confirmed = codes(ECM, 0x03, t).size();
        switch (pid) {
            case 0x01: return bytes((confirmed > 0 ? 0x80 : 0) | confirmed, 0x07, 0x65, 0x04);
            case 0x03: return bytes(value("rpm", t) > 0 ? 0x02 : 0x00, 0x00);
            case 0x04: return bytes(pct("load", t));
            case 0x05: return bytes(temp("coolant", t));
            case 0x06: return bytes(trim("shortTrim", t));
            case 0x07: return bytes(trim("longTrim", t));
            case 0x0B: return bytes(u8(value("map", t)));
            case 0x0C: return u16(value("rpm", t) * 4);
            case 0x0D: return bytes(u8(value("speed", t)));
            case 0x0E: return bytes(u8((value("timing", t) + 64) * 2));
            case 0x0F: return bytes(temp("intakeTemp", t));
            case 0x10: return u16(value("maf", t) * 100);
            case 0x11: return bytes(pct("throttle", t));
            case 0x13: return bytes(0x03);
            case 0x14: return bytes(u8(value("o2", t) * 200), 0x80);
            case 0x1C: return bytes(0x06);
            case 0x1F: return u16(value("runtime", t));
            case 0x21: return u16(confirmed > 0 ? 35 : 0);
            case 0x2F: return bytes(pct("fuelLevel", t));
            case 0x30: return bytes(12);
            case 0x31: return u16(1234);
            case 0x33: return bytes(u8(value("baro", t)));
            case 0x42: return u16(value("voltage", t) * 1000);
            case 0x46: return bytes(temp("ambientTemp", t));
            case 0x49: return bytes(pct("pedalD", t));
            case 0x4D: return u16(confirmed > 0 ? 48 : 0);
            case 0x51: return bytes(0x01);
            case 0x5C: return bytes(temp("oilTemp", t));
            default: return null;
        }
    }

    /** The transmission ECU offers only PID 01 (its own fault count). */
    byte[] tcmData(int pid) {
        if (pid == 0x00) return map(new int[]{0x01}, 0x00);
        return pid == 0x01 ? bytes(1, 0x00, 0x00, 0x00) : null;
    }

    /** Simulated value in the units of Metric, or the value held from the command line. */
    double value(String key, double t) {
        Double h = held.get(key);
        if (h != null) return h;
        double c = t % 60;   // drive cycle: idle, accelerate, cruise, brake, idle
        double speed = c < 10 ? 0 : c < 20 ? (c - 10) * 7 : c < 40 ? 70 + 3 * Math.sin(c) : c < 50 ? (50 - c) * 7 : 0;
        boolean accel = c >= 10 && c < 20;
        double rpm = (speed < 1 ? 800 : 1100 + speed * 17 + (accel ? 600 : 0)) + 25 * Math.sin(t * 2.3);
        double load = speed < 1 ? 22 : accel ? 65 : 35 + 5 * Math.sin(t);
        switch (key) {
            case "rpm": return rpm;
            case "speed": return speed;
            case "load": return load;
            case "throttle": case "pedalD": return speed < 1 ? 14 : accel ? 45 : 22 + 3 * Math.sin(t);
            case "coolant": return 90 - 55 * Math.exp(-t / 120);
            case "oilTemp": return 88 - 60 * Math.exp(-t / 200);
            case "intakeTemp": return 24 + 3 * Math.sin(t / 30);
            case "map": return 30 + load * 0.7;
            case "maf": return rpm * load / 8000;
            // petrol burnt at 14.7 g of air per g, 745 g a litre: e.g. 10 g/s of air gives 3.29 l/h
            case "fuelFlow": return value("maf", t) * 3600 / 14.7 / 745;
            case "timing": return accel ? 8 : 14 + 2 * Math.sin(t);
            case "shortTrim": return 4 * Math.sin(t * 1.7);
            case "longTrim": return 3.1;
            case "o2": return 0.45 + 0.4 * Math.sin(t * 6);
            case "fuelLevel": return Math.max(5, 62 - t / 600);
            case "voltage": return 14.1 + 0.1 * Math.sin(t / 3);
            case "baro": return 98;
            case "ambientTemp": return 18;
            case "runtime": return Math.min(65535, t);
            default: return 0;
        }
    }

    int pct(String key, double t) { return u8(value(key, t) * 255 / 100); }
    int trim(String key, double t) { return u8(value(key, t) * 128 / 100 + 128); }
    int temp(String key, double t) { return u8(value(key, t) + 40); }
    static int u8(double v) { return (int) Math.max(0, Math.min(255, Math.round(v))); }

    /** Fault codes of an ECU for Mode 03 (confirmed), 07 (pending) or 0A (permanent). */
    List<String> codes(int ecu, int mode, double t) {
        List<String> list = new ArrayList<>();
        if (ecu == TCM) { if (mode == 0x03) list.add("P0715"); return list; }
        if (mode == 0x07) { list.add("P0171"); return list; }
        list.add("P0420");
        if (mode == 0x03) for (Map.Entry<String, Double> e : laterDtcs.entrySet())
            if (t >= e.getValue()) list.add(e.getKey());
        return list;
    }

    byte[] dtcAnswer(int mode, List<String> codes) {
        byte[] out = bytes(mode + 0x40, codes.size());
        for (String code : codes) out = concat(out, dtcBytes(code));
        return out;
    }

    static byte[] dtcBytes(String code) {
        int letter = "PCBU".indexOf(code.charAt(0));
        int v = Integer.parseInt(code.substring(1), 16);
        return bytes((letter << 6) | (v >> 8), v);
    }

    /** Mode 06: support maps 00/20/40 and three monitors (catalyst B1 out of its limit). */
    byte[] mode06(int mid) {
        int[][] tests = {   // mid, tid, unit, value, min, max
            {0x01, 0x01, 0x0A, 3700, 2900, 4500}, {0x01, 0x02, 0x0A, 1640, 0, 2460},
            {0x21, 0x80, 0x01, 0x3A, 0, 0x30}, {0x41, 0x81, 0x10, 200, 0, 400}};
        if (mid == 0x00 || mid == 0x20 || mid == 0x40)
            return concat(bytes(0x46, mid), map(new int[]{0x01, 0x20, 0x21, 0x40, 0x41}, mid));
        byte[] out = bytes(0x46);
        for (int[] r : tests)
            if (r[0] == mid) out = concat(out, concat(bytes(r[0], r[1], r[2]), concat(u16(r[3]), concat(u16(r[4]), u16(r[5])))));
        return out.length == 1 ? null : out;
    }

    /** 4-byte support bitmap of the given PIDs in the block after base. */
    static byte[] map(int[] pids, int base) {
        byte[] m = new byte[4];
        for (int p : pids) if (p > base && p <= base + 32) m[(p - base - 1) / 8] |= 0x80 >> ((p - base - 1) % 8);
        return m;
    }

    /** Prints one ECU's answer with its header: a single frame, or ISO-TP first + consecutive frames. */
    void send(List<String> lines, int ecu, byte[] p) {
        String id = hex3(ecu) + (spaces ? " " : "");
        if (p.length <= 7) {
            lines.add(id + hex(bytes(p.length), 0, 1) + hex(p, 0, p.length));
            return;
        }
        byte[] ff = concat(bytes(0x10 | (p.length >> 8), p.length), java.util.Arrays.copyOf(p, 6));
        lines.add(id + hex(ff, 0, 8));
        for (int at = 6, seq = 1; at < p.length; at += 7, seq++) {
            byte[] cf = new byte[8];
            cf[0] = (byte) (0x20 | (seq & 0x0F));
            System.arraycopy(p, at, cf, 1, Math.min(7, p.length - at));
            lines.add(id + hex(cf, 0, 8));
        }
    }

    // ---------------- bytes and text ----------------

    double seconds() { return (System.nanoTime() - start) / 1e9; }

    String hex(byte[] b, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) sb.append(String.format("%02X", b[i] & 0xFF)).append(spaces ? " " : "");
        return sb.toString();
    }

    static String hex3(int id) { return String.format("%03X", id); }

    static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    static byte[] u16(double v) { int x = (int) Math.max(0, Math.min(65535, Math.round(v))); return bytes(x >> 8, x); }

    static byte[] ascii(String s, int width) {
        return java.util.Arrays.copyOf(s.getBytes(StandardCharsets.US_ASCII), width);
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] out = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    static byte[] toBytes(List<Integer> list) {
        byte[] b = new byte[list.size()];
        for (int i = 0; i < b.length; i++) b[i] = (byte) (int) list.get(i);
        return b;
    }

    static boolean contains(int[] a, int v) { for (int x : a) if (x == v) return true; return false; }
}
