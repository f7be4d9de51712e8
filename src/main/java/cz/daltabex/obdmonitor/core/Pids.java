/*
 * Holds the data byte count of known mode 01 PIDs and uses it to pack PIDs into shared requests,
 * so one response carries several values. units decides the grouping, and command turns each
 * resulting unit into the hex request string. A PID absent from the table counts as length -1, is
 * never grouped and is always polled on its own.
 */
package cz.daltabex.obdmonitor.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Metadata PID Mode 01 – délka datové části livedata a příslušnost ke skupinám. */
public final class Pids {

    private Pids() {}

    /** Známé PID mode 01: bajty datové části za PID. */
    private static final Map<Integer, Integer> LENGTH = new HashMap<>();
    static {
        // Each pair is a PID and the number of data bytes that follow it in the response.
        int[][] known = {
            {0x03,2},{0x04,1},{0x05,1},{0x0A,1},{0x0B,1},{0x0C,2},{0x0D,1},{0x0E,1},{0x0F,1},
            {0x10,2},{0x11,1},{0x14,2},{0x15,2},{0x18,2},{0x19,2},{0x1C,1},{0x1F,2},
            {0x21,2},{0x22,2},{0x23,2},{0x24,4},{0x2C,1},{0x2D,1},{0x2F,1},{0x30,1},{0x31,2},{0x33,1},{0x34,4},
            {0x3C,2},{0x3D,2},{0x3E,2},{0x3F,2},{0x42,2},{0x43,2},{0x44,2},{0x45,1},{0x46,1},{0x49,1},{0x4A,1},
            {0x4C,1},{0x4D,2},{0x4E,2},{0x51,1},{0x52,1},{0x59,2},{0x5A,1},{0x5C,1},{0x5D,2},{0x5E,2},{0x61,1},{0x62,1},{0x63,2},{0xA2,2}
        };
        for (int[] p : known) LENGTH.put(p[0], p[1]);
    }

    public static int length(int pid) {
        Integer l = LENGTH.get(pid);
        // -1 marks an unknown PID, which groupable then rejects.
        return l == null ? -1 : l;
    }

    /** Lze PID sdružovat s dalšími do jednoho dotazu (má známou délku dat)? */
    public static boolean groupable(int pid) {
        return length(pid) > 0;
    }

    /**
     * Rozdělí polling do jednotek. Každá jednotka se dotazuje JEDNÝM OBD příkazem
     * ({@code 01} + až 6 PIDs). Vracejí se jednotky polích PID v pořadí dle vstupu.
     *
     * @param grouped true  = sdružovat vhodné PIDs (1 dotaz přes několik) ... šetří čas,
     *                false = každý PID samostatně
     */
    public static List<int[]> units(List<Integer> pids, boolean grouped) {
        List<int[]> out = new ArrayList<>();
        List<Integer> cur = new ArrayList<>();
        int curBytes = 1;                                  // odpovědní bajt módu (0x41)
        for (int pid : pids) {
            // Ungrouped PIDs are emitted as they come, so they can land before an open group
            // holding earlier PIDs.
            if (!grouped || !groupable(pid)) {
                out.add(new int[]{ pid });
                continue;
            }
            int len = 1 + length(pid);                     // PID byte + jeho data
            // A unit closes once its response would exceed 7 bytes or already holds 6 PIDs. With
            // 0x0C (2) then 0x0D (1), bytes are 1+3+2 = 6; adding 0x05 (1) would make 8, so it
            // starts a new unit.
            if (!cur.isEmpty() && (curBytes + len > 7 || cur.size() >= 6)) {
                out.add(toArray(cur)); cur.clear(); curBytes = 1;
            }
            cur.add(pid); curBytes += len;
        }
        if (!cur.isEmpty()) out.add(toArray(cur));
        return out;
    }

    /** Sestaví příkaz "01" + hex PIDs, např. "010D0F". */
    public static String command(int[] pids) {
        StringBuilder sb = new StringBuilder("01");
        // Each PID is written as two uppercase hex digits after the mode.
        for (int p : pids) sb.append(String.format(Locale.US, "%02X", p));
        return sb.toString();
    }

    private static int[] toArray(List<Integer> l) {
        int[] a = new int[l.size()];
        for (int i = 0; i < a.length; i++) a[i] = l.get(i);
        return a;
    }
}
