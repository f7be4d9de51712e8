/*
 * One command/response channel to an ELM327 adapter over the byte streams of a Transport. A command
 * is sent with a CR and its reply is everything up to the ">" prompt. The serial input's read()
 * blocks with no timeout and its available() throws once the port is closed, so every wait polls
 * available() with short sleeps and reads only what is already there. Text that arrives after a
 * reply (e.g. a restart banner) is handed out by takeNoise(); text still waiting when a command is
 * sent is dropped, since the command's echo shows a restart. resync() brings the channel back
 * after a timeout, and monitor() runs ATMA for a short window and hands over the lines it prints.
 * The channel is used by one session thread only and keeps no lock.
 */
package cz.daltabex.obdmonitor.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

/**
 * Komunikační kanál příkaz → odpověď až po výzvu {@code >} adaptéru ELM327.
 */
public final class PromptChannel {

    /** Výsledek jednoho okna sledování sběrnice (ATMA). */
    public static final class MonitorResult {
        /** Adaptér vypsal BUFFER FULL – část rámců se ztratila. */
        public final boolean bufferFull;
        /** Adaptér ATMA nezná (odpověděl „?“). */
        public final boolean unsupported;

        MonitorResult(boolean bufferFull, boolean unsupported) {
            this.bufferFull = bufferFull;
            this.unsupported = unsupported;
        }
    }

    /** Krok čekání na data (ms). */
    private static final long POLL_MS = 5;

    private final InputStream in;
    private final OutputStream out;
    /** Text přijatý mimo příkaz, pro takeNoise(). */
    private final StringBuilder noise = new StringBuilder();
    /** Neúplná odpověď příkazu, který vypršel; prohlédne ji resync(). */
    private String late = "";

    public PromptChannel(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    /**
     * Pošle příkaz + CR a vrátí surovou odpověď bez výzvy {@code >} (případnou ozvěnu
     * neodstraňuje).
     *
     * @throws TimeoutException výzva nepřišla do {@code timeoutMs}
     */
    public String command(String cmd, long timeoutMs) throws IOException, InterruptedException, TimeoutException {
        // Whatever was waiting before the command belongs to no reply; a restart banner among it
        // is caught by the echo of this command, so keeping it as noise would count it twice.
        drain();
        send(cmd + "\r");
        StringBuilder reply = new StringBuilder();
        if (!awaitPrompt(reply, timeoutMs, null)) {
            late = reply.toString();
            throw new TimeoutException("Adaptér neodpověděl na " + cmd + " do " + timeoutMs + " ms");
        }
        return reply.toString();
    }

    /** Vrátí a smaže text přijatý mimo příkazy (např. hlášku po restartu); může být prázdný. */
    public String takeNoise() throws IOException {
        noise.append(drain());
        String text = noise.toString();
        noise.setLength(0);
        return text;
    }

    /**
     * Obnoví kanál po timeoutu: počká, až linka {@code quietMs} mlčí, vše přijaté zahodí a ověří,
     * že adaptér znovu odpoví výzvou.
     *
     * @return 0 = do {@code timeoutMs} nic neodpovědělo, 2 = adaptér se restartoval
     *         (viděna úvodní hláška), jinak 1
     */
    public int resync(long quietMs, long timeoutMs) throws IOException, InterruptedException {
        // seen starts with the cut-off reply, so a restart banner counts whether it came in that
        // reply, while waiting for quiet, or before the probe's prompt.
        StringBuilder seen = new StringBuilder(late);
        late = "";
        // Wait for quiet; a line that keeps talking gets the probe anyway once timeoutMs is over.
        // The probe then has its own timeoutMs, so resync(300, 3000) takes at most about 6 s.
        long deadline = now() + timeoutMs;
        long lastData = now();
        while (true) {
            String got = drain();
            seen.append(got);
            if (!got.isEmpty()) lastData = now();
            else if (now() - lastData >= quietMs) break;
            if (now() >= deadline) break;
            Thread.sleep(POLL_MS);
        }
        // A bare CR would make the ELM327 repeat the last command, so a harmless command that
        // changes no setting (battery voltage) is the probe.
        send("ATRV\r");
        if (!awaitPrompt(seen, timeoutMs, null)) return 0;
        return Elm.isResetBanner(seen.toString()) ? 2 : 1;
    }

    /**
     * Sledování sběrnice: pošle ATMA, po {@code windowMs} předává každý celý řádek do
     * {@code onLine}, pak sledování zastaví znakem a čeká {@code promptMs} na výzvu.
     *
     * @throws TimeoutException výzva po zastavení nepřišla
     */
    public MonitorResult monitor(long windowMs, long promptMs, Consumer<String> onLine)
            throws IOException, InterruptedException, TimeoutException {
        // Unlike command(), waiting text is kept for takeNoise(): nothing checks an echo of ATMA,
        // so a restart banner dropped here would go unnoticed.
        noise.append(drain());
        send("ATMA\r");
        LineSplitter lines = new LineSplitter(onLine);
        // The adapter may end the monitor by itself (BUFFER FULL, "?"), then its prompt is there.
        if (!awaitPrompt(null, windowMs, lines)) {
            // Any character stops ATMA; a space does nothing even if the adapter keeps it.
            send(" ");
            if (!awaitPrompt(null, promptMs, lines))
                throw new TimeoutException("Adaptér po ATMA nevrátil výzvu do " + promptMs + " ms");
        }
        // Hands over a last line that ended without CR or LF before the prompt.
        lines.accept('\r');
        return new MonitorResult(lines.bufferFull, lines.unsupported);
    }

    // ---------------- čtení a zápis ----------------

    /** Řádky výstupu ATMA: chyby si pamatuje, ostatní předává dál. */
    private static final class LineSplitter {
        final Consumer<String> onLine;
        final StringBuilder line = new StringBuilder();
        boolean bufferFull, unsupported;

        LineSplitter(Consumer<String> onLine) { this.onLine = onLine; }

        void accept(char c) {
            if (c != '\r' && c != '\n') {
                line.append(c);
                return;
            }
            String text = line.toString().trim();
            line.setLength(0);
            // "?" counts only as a whole line, BUFFER FULL anywhere in one; neither line reaches
            // onLine.
            if (text.isEmpty()) return;
            if (text.equals("?")) unsupported = true;
            else if (text.contains("BUFFER FULL")) bufferFull = true;
            else onLine.accept(text);
        }
    }

    /**
     * Čte až po výzvu {@code >}, nejdéle {@code timeoutMs}. Znaky před výzvou jdou do
     * {@code reply}, nebo do {@code lines}; co přišlo za výzvou, patří k šumu.
     *
     * @return true = výzva přišla
     */
    private boolean awaitPrompt(StringBuilder reply, long timeoutMs, LineSplitter lines)
            throws IOException, InterruptedException {
        long deadline = now() + timeoutMs;
        while (true) {
            String got = drain();
            int prompt = got.indexOf('>');
            String before = prompt < 0 ? got : got.substring(0, prompt);
            if (reply != null) reply.append(before);
            if (lines != null) for (int i = 0; i < before.length(); i++) lines.accept(before.charAt(i));
            if (prompt >= 0) {
                noise.append(got, prompt + 1, got.length());
                return true;
            }
            // The deadline is checked even while data keeps coming, so a busy bus under ATMA
            // cannot hold the window open.
            if (now() >= deadline) return false;
            if (got.isEmpty()) Thread.sleep(POLL_MS);
        }
    }

    /** Přečte vše, co už čeká na vstupu (bez blokování). */
    private String drain() throws IOException {
        int n = in.available();
        if (n <= 0) return "";
        byte[] buffer = new byte[n];
        int read = in.read(buffer, 0, n);
        // ISO-8859-1 maps each byte to one char, so garbage bytes (e.g. at a wrong baud rate)
        // arrive one for one and no multi-byte sequence is split between two reads.
        return read <= 0 ? "" : new String(buffer, 0, read, StandardCharsets.ISO_8859_1);
    }

    private static long now() {
        // Monotonic, so a change of the wall clock does not stretch or cut a wait.
        return System.nanoTime() / 1_000_000;
    }

    private void send(String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }
}
