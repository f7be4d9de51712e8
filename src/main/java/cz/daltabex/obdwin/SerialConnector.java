/*
 * Connects the engine to an OBD adapter over a serial port using jssc: open() configures the named
 * port as 8N1 at the given baud rate without flow control and wraps it in blocking byte streams,
 * which the engine uses through a Transport. dropTransport() closes only the current port so that
 * open() can be called again, while close() marks the connector closed for good and later open()
 * calls fail. The volatile port and closed fields are shared between the thread that opens the
 * port and whichever thread closes it. The static helpers serve port discovery: listing ports in
 * numeric order, mapping COM names to Windows device names, and probing a port for an ELM adapter.
 */
package cz.daltabex.obdwin;

import cz.daltabex.obdmonitor.core.ObdEngine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

/**
 * Připojení k OBD adaptéru přes sériový port (knihovna {@code jssc}).
 */
public final class SerialConnector implements ObdEngine.Connector {

    private final String portName;
    private final int baud;
    /**
     * Currently open port, or null; it is cleared before closing so a later close does not act on
     * it again.
     */
    private volatile SerialPort port;
    /**
     * Set by close() and never reset; open() and dropTransport() check it.
     */
    private volatile boolean closed;

    public SerialConnector(String portName, int baud) {
        this.portName = portName;
        this.baud = baud;
    }

    @Override public ObdEngine.Transport open() throws IOException {
        // A connector that has been closed cannot be opened again.
        if (closed) throw new IOException("Spojení zrušeno");
        SerialPort p = new SerialPort(portName);
        try {
            // A false result from openPort becomes an IOException that names the port.
            if (!p.openPort()) throw new IOException("Port " + portName + " nelze otevřít");
            // 8N1, bez řízení toku
            p.setParams(baud, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            p.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            // Discards stale bytes left in the driver buffers.
            try { p.purgePort(SerialPort.PURGE_RXCLEAR | SerialPort.PURGE_TXCLEAR); }
            catch (SerialPortException ignore) { /* chyba vyprázdnění bufferů se ignoruje */ }
        } catch (SerialPortException e) {
            // On a configuration error, a port that is already open is closed before the error is
            // rethrown with a readable message.
            try { if (p.isOpened()) p.closePort(); } catch (SerialPortException ignore) { }
            throw new IOException(explain(e), e);
        }
        port = p;
        // close() mohl proběhnout během otevírání, port pak ještě nebyl přiřazen
        if (closed) { close(); throw new IOException("Spojení zrušeno"); }

        // Čte se blokujícím způsobem po jednom bajtu.
        InputStream in = new InputStream() {
            @Override public int read() throws IOException {
                try {
                    // readBytes(1) waits for one byte; a null or empty result is reported as end
                    // of stream (-1), and & 0xFF maps the signed byte to the 0..255 range that
                    // InputStream requires.
                    byte[] b = p.readBytes(1);
                    return (b == null || b.length == 0) ? -1 : (b[0] & 0xFF);
                } catch (SerialPortException e) {
                    throw new IOException(explain(e), e);
                }
            }
            // Reports the buffered byte count, clamped to at least 0, and fails once close() has
            // run so that readers polling available() notice the shutdown.
            @Override public int available() throws IOException {
                if (closed) throw new IOException("Port je zavřený");
                try { return Math.max(0, p.getInputBufferBytesCount()); }
                catch (SerialPortException e) { throw new IOException(explain(e), e); }
            }
        };
        OutputStream out = new OutputStream() {
            // Single bytes go through the array path.
            @Override public void write(int b) throws IOException { write(new byte[]{(byte) b}, 0, 1); }
            @Override public void write(byte[] b, int off, int len) throws IOException {
                try {
                    // Copies just the requested slice because writeBytes takes a whole array; a
                    // false result becomes an IOException.
                    if (!p.writeBytes(Arrays.copyOfRange(b, off, off + len)))
                        throw new IOException("Zápis na " + portName + " selhal");
                } catch (SerialPortException e) {
                    throw new IOException(explain(e), e);
                }
            }
        };
        return new ObdEngine.Transport() {
            @Override public InputStream input() { return in; }
            @Override public OutputStream output() { return out; }
            // E.g. "COM7 · 38400 Bd".
            @Override public String description() { return portName + " · " + baud + " Bd"; }
        };
    }

    /**
     * Closes the current port but leaves the connector usable for another open(); returns false
     * once close() has run, and true otherwise even when no port was open.
     */
    @Override public boolean dropTransport() {
        if (closed) return false;
        SerialPort p = port; port = null;
        if (p != null) try { if (p.isOpened()) p.closePort(); } catch (SerialPortException ignore) { }
        return true;
    }

    @Override public void close() {
        // The flag is set first, so an open() in progress sees it after assigning port and closes
        // that port itself.
        closed = true;
        SerialPort p = port; port = null;
        if (p != null) try { if (p.isOpened()) p.closePort(); } catch (SerialPortException ignore) { }
    }

    /**
     * Maps the common jssc error types to Czech messages; other types return the type string, or
     * the exception message when the type is null.
     */
    static String explain(SerialPortException e) {
        String t = e.getExceptionType();
        if (SerialPortException.TYPE_PORT_BUSY.equals(t)) return "Port je obsazený jiným programem (zavři jinou OBD aplikaci)";
        if (SerialPortException.TYPE_PORT_NOT_FOUND.equals(t)) return "Port nebyl nalezen – je adaptér spárovaný a zapnutý?";
        if (SerialPortException.TYPE_PERMISSION_DENIED.equals(t)) return "Přístup k portu odepřen";
        return t != null ? t : String.valueOf(e.getMessage());
    }

    // ---------------- objevování portů ----------------

    /**
     * Dostupné sériové porty seřazené podle čísla v názvu, při shodě podle textu.
     */
    static List<String> ports() {
        List<String> out = new ArrayList<>();
        // Any failure while listing ports, including a Throwable such as a native library load
        // error, leaves the list empty.
        try { out.addAll(Arrays.asList(SerialPortList.getPortNames())); } catch (Throwable ignore) { }
        // číselné řazení, aby COM10 nebyl před COM2
        out.sort(Comparator.comparingInt(SerialConnector::number).thenComparing((String s) -> s));
        return out;
    }

    /** Číslo portu pro řazení ({@code COM7} → 7), název bez číslic dává 0. */
    private static int number(String name) {
        // All non-digits are removed, so "COM7" → "7" and "/dev/ttyUSB0" → "0"; only the first six
        // digits are parsed so that a long digit run cannot overflow int, e.g. "COM12345678" gives
        // 123456.
        String digits = name.replaceAll("\\D", "");
        try { return digits.isEmpty() ? 0 : Integer.parseInt(digits.length() > 6 ? digits.substring(0, 6) : digits); }
        catch (NumberFormatException e) { return 0; }
    }

    /**
     * Mapa {@code COM7 → "Standard Serial over Bluetooth link (COM7)"} s popisnými názvy zařízení
     * ve Windows, zjištěná přes {@code powershell} s časovým limitem. Mimo Windows je prázdná.
     */
    static Map<String, String> friendlyNames() {
        Map<String, String> out = new HashMap<>();
        // On any non-Windows system the empty map is returned at once.
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) return out;
        try {
            Process p = new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-Command",
                    "[Console]::OutputEncoding=[Text.Encoding]::UTF8; "
                            + "Get-CimInstance Win32_PnPEntity | Where-Object { $_.Name -match '\\(COM\\d+\\)' } "
                            + "| ForEach-Object { $_.Name }")
                    .redirectErrorStream(true).start();
            // Closing the process's standard input means PowerShell never waits for input.
            p.getOutputStream().close();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"))) {
                // A process that has not finished within 8 seconds is killed, and the empty map is
                // returned.
                if (!p.waitFor(8, java.util.concurrent.TimeUnit.SECONDS)) { p.destroyForcibly(); return out; }
                String line;
                while ((line = r.readLine()) != null) {
                    // The COM name in parentheses becomes the key and the whole trimmed line the
                    // value, e.g. a line ending in "(COM7)" is stored under COM7.
                    Matcher m = Pattern.compile("\\((COM\\d+)\\)").matcher(line);
                    if (m.find()) out.put(m.group(1), line.trim());
                }
            }
            p.waitFor(8, java.util.concurrent.TimeUnit.SECONDS);
            p.destroy();
        } catch (Exception ignore) { }
        return out;
    }

    /**
     * Rychlá zkouška, zda na portu odpovídá ELM adaptér — pošle {@code ATI} (identifikace) a chvíli poslouchá.
     * Vrátí text od „ELM“ (např. {@code ELM327 v1.5}) nebo {@code null}.
     */
    static String probe(String portName, int baud, long timeoutMs) {
        SerialPort p = new SerialPort(portName);
        try {
            if (!p.openPort()) return null;
            p.setParams(baud, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            p.writeString("\rATI\r");
            long deadline = System.currentTimeMillis() + timeoutMs;
            StringBuilder acc = new StringBuilder();
            // Polls every 20 ms until the timeout, stopping early once the ">" prompt has arrived
            // and the text contains ELM.
            while (System.currentTimeMillis() < deadline) {
                int n = p.getInputBufferBytesCount();
                if (n > 0) {
                    acc.append(new String(p.readBytes(n), "US-ASCII"));
                    if (acc.indexOf(">") >= 0 && acc.toString().toUpperCase(Locale.ROOT).contains("ELM")) break;
                } else {
                    Thread.sleep(20);
                }
            }
            int at = acc.toString().toUpperCase(Locale.ROOT).indexOf("ELM");
            // Returns the text from the first "ELM" up to the first CR, LF or ">", e.g.
            // "ATI\rELM327 v1.5\r\r>" → "ELM327 v1.5".
            return at < 0 ? null : acc.substring(at).split("[\\r\\n>]")[0].trim();
        } catch (Exception e) {
            // Any error, including an interrupted sleep, yields null.
            return null;
        } finally {
            // The port is closed on every path, success or failure.
            try { if (p.isOpened()) p.closePort(); } catch (SerialPortException ignore) { }
        }
    }
}
