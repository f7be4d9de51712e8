/*
 * Feeds ObdParser raw ELM327 reply text with headers and spaces on, and checks the static calls
 * directly with no adapter or channel. The cases cover splitting lines into packets per ECU
 * header, picking one PID's data bytes, joining multi-frame answers, reading 29-bit and
 * older-protocol headers, splitting multi-PID answers and decoding trouble codes.
 */
package cz.daltabex.obdmonitor.core;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** Odpovědi ve skutečném formátu ELM327 (ATH1, ATS1, ATE0, ATL0). */
class ObdParserTest {

    @Test
    void singleFrame11BitSkipsStatusLinesAndPadding() {
        // SEARCHING... and the AA fill must not reach the data. The length byte 03 covers only 41
        // 0D 32, so 0x32 is all that remains.
        String r = "SEARCHING...\r7E8 03 41 0D 32 AA AA AA AA \r\r";
        assertArrayEquals(new byte[]{0x32}, ObdParser.pidData(r, 0x0D, "7E8"));
        // Asking for an ECU that did not answer gives null, not another ECU's data.
        assertNull(ObdParser.pidData(r, 0x0D, "7E9"));
        assertTrue(ObdParser.isCanEcu("7E8"));
    }

    @Test
    void twoEcusAnswer0100() {
        String r = "7E8 06 41 00 BE 3F A8 13 00 \r7E9 06 41 00 98 18 80 11 00 \r\r";
        List<ObdParser.Packet> all = ObdParser.packets(r, 0x41);
        assertEquals(List.of("7E8", "7E9"), List.of(all.get(0).ecu, all.get(1).ecu));
        // With a null ECU filter, select takes the first matching packet in reply order.
        ObdParser.Packet first = ObdParser.select(r, 0x41, 0x00, null);
        assertEquals("7E8", first.ecu);
        Set<Integer> pids = ObdParser.supported(ObdParser.pidData(r, 0x00, "7E9"), 0x00);
        // Bitmap bytes 98 18 80 11 map most significant bit first to PIDs 01 to 20. For example,
        // 0x98 = 1001 1000 sets PIDs 01, 04 and 05, and 0x11 sets 1C and 20.
        assertEquals(Set.of(0x01, 0x04, 0x05, 0x0C, 0x0D, 0x11, 0x1C, 0x20), pids);
    }

    @Test
    void multiFrameVinIsJoinedPerEcu() {
        // The first frames 10 14 announce 0x14 = 20 bytes. Consecutive frames 21 and 22 come only
        // from 7E8, so the 7E9 start stays incomplete and yields no packet.
        String r = "7E8 10 14 49 02 01 31 47 31 \r7E9 10 14 49 02 01 57 56 57 \r"
                + "7E8 21 4A 43 35 34 34 34 52 \r7E8 22 37 32 35 32 33 36 37 \r\r";
        List<ObdParser.Packet> packets = ObdParser.packets(r, 0x49);
        assertEquals(1, packets.size());
        assertEquals("1G1JC5444R7252367", Diagnostics.vin(Diagnostics.infoData(packets, 0x02, true)));
    }

    @Test
    void headers29BitAndOlderProtocols() {
        // The four header bytes of a 29-bit ID are joined into one eight-digit ECU name.
        ObdParser.Packet can = ObdParser.select("18 DA F1 10 03 41 0D 32 00 00 00 00 \r\r", 0x41, 0x0D, null);
        assertEquals("18DAF110", can.ecu);
        assertTrue(ObdParser.isCanEcu(can.ecu));
        // J1850/ISO 9141 header 48 6B 10, checksum at the end is dropped.
        String old = "BUS INIT: ...OK\r48 6B 10 41 0D 32 D4 \r\r";
        // The older-protocol ECU is addressed as L10, after the last header byte 10.
        assertArrayEquals(new byte[]{0x32}, ObdParser.pidData(old, 0x0D, "L10"));
        assertFalse(ObdParser.isCanEcu("L10"));
        assertFalse(ObdParser.isCanEcu(""));
    }

    @Test
    void multiPidAnswerIsSplitByLength() {
        // The data 0C 1A F8 0D 32 is split by each PID's data length: two bytes go to 0C and one
        // to 0D.
        Map<Integer, byte[]> both = ObdParser.multiPidData("7E8 06 41 0C 1A F8 0D 32 00 \r\r",
                new int[]{0x0C, 0x0D}, "7E8");
        assertArrayEquals(new byte[]{0x1A, (byte) 0xF8}, both.get(0x0C));
        assertArrayEquals(new byte[]{0x32}, both.get(0x0D));
        // The answer for 0D is cut short, so only 0C is delivered.
        assertEquals(Set.of(0x0C), ObdParser.multiPidData("7E8 04 41 0C 1A F8 \r7E8 02 41 0D \r\r",
                new int[]{0x0C, 0x0D}, "7E8").keySet());
    }

    @Test
    void noDataGivesNothing() {
        // NO DATA yields an empty list and a null, not an exception.
        assertTrue(ObdParser.packets("NO DATA\r\r", 0x41).isEmpty());
        assertNull(ObdParser.pidData("NO DATA\r\r", 0x0D, null));
    }

    @Test
    void dtcsOnCanCarryACount() {
        ObdParser.Packet p = ObdParser.packets("7E8 06 43 02 01 33 C1 23 \r\r", 0x43).get(0);
        // On CAN, the byte after 43 is a count (02), followed by two bytes per code. The top two
        // bits pick the letter, so 01 33 gives P0133 and C1 23 gives U0123.
        assertEquals(List.of("P0133", "U0123"), ObdParser.dtcs(p.payload, true, 0x43));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> ObdParser.dtcs(new byte[]{0x43, 0x03, 0x01, 0x33, 0x04, 0x20}, true, 0x43));
        assertEquals("Neúplná odpověď Mode 03", e.getMessage());
    }

    @Test
    void dtcsOnOlderProtocolsSkipFill() {
        ObdParser.Packet p = ObdParser.packets("48 6B 10 47 04 20 00 00 00 00 E1 \r\r", 0x47).get(0);
        // Without a count, 00 00 pairs are fill and are skipped; the trailing E1 is the checksum
        // and never reaches the payload.
        assertEquals(List.of("P0420"), ObdParser.dtcs(p.payload, false, 0x47));
        assertThrows(IllegalArgumentException.class,
                () -> ObdParser.dtcs(new byte[]{0x43, 0x01, 0x33, 0x00}, false, 0x43));
    }
}
