/*
 * Drives PromptChannel over a pipe pair. The test writes adapter output into one end, and a fake
 * output stream records every byte the channel sends. When the channel sends a CR or a space, the
 * fake stream looks up a canned reply and writes it back. The cases cover prompt-terminated
 * commands, leftover noise, timeouts with resync, and monitor mode, which is stopped by sending a
 * space.
 */
package cz.daltabex.obdmonitor.core;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import static org.junit.jupiter.api.Assertions.*;

/** Kanál nad rourami; falešný adaptér odpovídá na příkazy podle tabulky. */
class PromptChannelTest {
    private final PipedOutputStream adapter = new PipedOutputStream();
    /**
     * Replies are written from inside write() on the channel's thread while nothing reads, so the
     * buffer must hold a whole reply.
     */
    private final PipedInputStream in = new PipedInputStream(adapter, 8192);
    /**
     * Keeps every byte the channel wrote, CR and space included, so the exact wire text can be
     * checked.
     */
    private final StringBuilder sent = new StringBuilder();
    private final Map<String, String> replies = new HashMap<>();
    private final PromptChannel channel = new PromptChannel(in, new OutputStream() {
        final StringBuilder cmd = new StringBuilder();
        @Override public void write(int b) throws IOException {
            sent.append((char) b);
            // Ordinary characters build up the command. A CR ends it and triggers the lookup,
            // while a space is looked up under the key " ".
            if (b != '\r' && b != ' ') { cmd.append((char) b); return; }
            String reply = replies.get(b == ' ' ? " " : cmd.toString());
            cmd.setLength(0);
            // Commands with no table entry get no reply; this is how timeouts are produced.
            if (reply != null) print(reply);
        }
    });

    PromptChannelTest() throws IOException {}

    private void print(String text) throws IOException {
        adapter.write(text.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    void commandReturnsReplyAndNoiseIsWhatCameAfter() throws Exception {
        // A banner waiting before a command is dropped (its echo tells of the restart), one after
        // the last reply is noise; either way ObdEngine restores the adapter once.
        print("\r\rELM327 v1.5\r\r>");
        replies.put("0100", "41 00 BE 3F A8 13 \r\r>");
        // The reply is returned without the trailing > prompt.
        assertEquals("41 00 BE 3F A8 13 \r\r", channel.command("0100", 1000));
        assertEquals("0100\r", sent.toString());
        assertEquals("", channel.takeNoise());
        print("\r\rELM327 v1.5\r\r>");
        // Text that arrives after the last reply is held as noise until taken; taking it also
        // clears it.
        assertTrue(Elm.isResetBanner(channel.takeNoise()));
        assertEquals("", channel.takeNoise());
    }

    @Test
    void timeoutThenResync() throws Exception {
        // The reply never ends in >, so the command waits out its 50 ms limit.
        replies.put("ATWS", "\r\rELM327 v1.5");
        assertThrows(TimeoutException.class, () -> channel.command("ATWS", 50));
        // The probe is a command of its own, never a bare CR that would repeat ATWS.
        replies.put("ATRV", "12.3V\r\r>");
        // Resync returns 2 right after the timeout, 1 once the channel is back in step, and 0 when
        // the probe gets no answer.
        assertEquals(2, channel.resync(20, 1000));
        assertEquals("ATWS\rATRV\r", sent.toString());
        assertEquals(1, channel.resync(20, 1000));
        replies.clear();
        assertEquals(0, channel.resync(20, 50));
    }

    @Test
    void monitorHandsOverFramesUntilStopped() throws Exception {
        // The third frame is split across the ATMA reply and the reply to the space, so monitor
        // must join partial lines before handing them over.
        replies.put("ATMA", "7E8 03 41 0D 32\r18DAF110 03 41 0D 32\r7E8 0");
        replies.put(" ", "3 41 0D 33\rSTOPPED\r\r>");
        List<CanBus.Frame> frames = new ArrayList<>();
        PromptChannel.MonitorResult r = channel.monitor(50, 600, line -> {
            CanBus.Frame f = CanBus.parse(line);
            if (f != null) frames.add(f);
        });
        assertEquals(3, frames.size());
        assertEquals("18DAF110", frames.get(1).idText());
        assertFalse(r.bufferFull || r.unsupported);
        // A bare space, with no CR, is what the channel sends to stop monitoring.
        assertEquals("ATMA\r ", sent.toString());
        replies.remove(" ");
        // With no reply to the space no prompt ever comes, so monitor times out.
        assertThrows(TimeoutException.class, () -> channel.monitor(20, 20, line -> {}));
    }

    @Test
    void monitorReportsBufferFullAndUnsupported() throws Exception {
        replies.put("ATMA", "7E8 03 41 0D 32\rBUFFER FULL\r\r>");
        assertTrue(channel.monitor(1000, 600, line -> {}).bufferFull);
        replies.put("ATMA", "?\r\r>");
        assertTrue(channel.monitor(1000, 600, line -> {}).unsupported);
        // Neither run sent the stop space, because BUFFER FULL and ? already end at the prompt.
        assertEquals("ATMA\rATMA\r", sent.toString());
    }
}
