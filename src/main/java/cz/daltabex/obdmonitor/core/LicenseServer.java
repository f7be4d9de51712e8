/*
 * Obtains a signed receipt for an activate or trial request. request posts the product, device, a
 * fresh random nonce and the whitespace-stripped key as a form, reads a bounded text reply, and
 * passes the token after the OK line to verify. verify checks the ECDSA signature against
 * License.publicKey(assetKey), then requires the signed fields to echo the request, including the
 * nonce and the key's SHA-256 hex hash. Every failure surfaces as an IOException.
 */
package cz.daltabex.obdmonitor.core;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;
import java.util.Locale;

public final class LicenseServer {
    private LicenseServer() {
    }

    public static final String ENDPOINT = "https://licence-server.example/licence/api.php";
    public static final String ANDROID_PRODUCT = "carslog.diagnostika.android";
    public static final String WINDOWS_PRODUCT = "carslog.diagnostika.windows";

    /**
     * Returns 64 lowercase hex characters, two per byte; the 0xff mask stops negative bytes from
     * sign-extending, so byte -1 becomes ff.
     */
    public static String hash(String token) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(token.getBytes(UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte b : digest) {
                out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return out.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class Receipt {
        public final String token, action, product, device, nonce, keyHash, edition;
        public final long start, end;
        public final int policyVersion;
        /**
         * Expects ten fields with p[0] as the format tag; non-numeric start, end or policy version
         * throws NumberFormatException, which verify wraps.
         */
        private Receipt(String token, String[] p) {
            this.token = token;
            action = p[1];
            product = p[2];
            device = p[3];
            nonce = p[4];
            keyHash = p[5];
            start = Long.parseLong(p[6]);
            end = Long.parseLong(p[7]);
            edition = p[8];
            policyVersion = Integer.parseInt(p[9]);
        }
    }

    /**
     * A null nonce skips the nonce comparison; every other expected value must match its signed
     * field exactly.
     */
    public static Receipt verify(String token, String assetKey, String action, String product,
            String device, String nonce, String keyHash) throws IOException {
        try {
            // The -1 limit keeps empty trailing parts, so a token ending in a dot still has three
            // parts and then fails on its empty signature.
            String[] parts = token.trim().split("\\.", -1);
            if (parts.length != 3 || !parts[0].equals("CLSR1")) throw new GeneralSecurityException();
            byte[] body = Base64.getUrlDecoder().decode(parts[1]);
            Signature sig = Signature.getInstance("SHA256withECDSA");
            sig.initVerify(License.publicKey(assetKey));
            sig.update(body);
            if (!sig.verify(Base64.getUrlDecoder().decode(parts[2]))) throw new GeneralSecurityException();
            // Fields are parsed only after the signature passes, from the same bytes that were
            // signed.
            String[] p = new String(body, UTF_8).split(";", -1);
            if (p.length != 10 || !p[0].equals("CLSR1") || !p[1].equals(action) || !p[2].equals(product)
                    || !p[3].equals(device) || nonce != null && !p[4].equals(nonce)
                    || !p[5].equals(keyHash)) throw new GeneralSecurityException();
            Receipt receipt = new Receipt(token, p);
            // For a trial, end must follow start within 366 days, 31,622,400,000 ms; the edition
            // must be 1 to 32 letters, digits, dots, underscores or hyphens.
            if (receipt.start <= 0 || receipt.end < 0 || receipt.policyVersion < 1
                    || !receipt.edition.matches("[A-Za-z0-9._-]{1,32}")
                    || ("trial".equals(action) && (receipt.end <= receipt.start
                    || receipt.end - receipt.start > 366 * 24L * 60 * 60 * 1000)))
                throw new GeneralSecurityException();
            return receipt;
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new IOException("Licenční server vrátil neplatné potvrzení.", e);
        }
    }

    public static Receipt request(String action, String product, String device, String key,
            String assetKey) throws IOException {
        if (!action.equals("activate") && !action.equals("trial")) throw new IllegalArgumentException("Neznámá žádost");
        // 24 random bytes encode to a 32-character unpadded URL-safe nonce, which the signed
        // receipt must echo.
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        String nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        // All whitespace is removed, so "AB CD" is sent and hashed as "ABCD"; a null key becomes
        // the empty string.
        String normalizedKey = key == null ? "" : key.trim().replaceAll("\\s+", "");
        String keyHash = hash(normalizedKey);
        String body = "action=" + encode(action) + "&product=" + encode(product)
                + "&device=" + encode(device) + "&nonce=" + encode(nonce)
                + "&key=" + encode(normalizedKey);
        URL url = new URL(ENDPOINT);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so only the endpoint's own reply is read.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        connection.setRequestProperty("Accept", "text/plain");
        try {
            byte[] payload = body.getBytes(UTF_8);
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream out = connection.getOutputStream()) { out.write(payload); }
            int status = connection.getResponseCode();
            // Error statuses are read from the error stream so a server ERROR text can still be
            // shown.
            InputStream source = status >= 200 && status < 300
                    ? connection.getInputStream() : connection.getErrorStream();
            if (source == null) throw new IOException("Licenční server není dostupný (HTTP " + status + ").");
            String response;
            try (InputStream in = source; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024]; int n;
                while ((n = in.read(buffer)) != -1) {
                    // Replies over 16384 bytes are rejected before they are buffered.
                    if (out.size() + n > 16384) throw new IOException("Neplatná odpověď licenčního serveru.");
                    out.write(buffer, 0, n);
                }
                response = new String(out.toByteArray(), UTF_8).trim();
            }
            // Only status 200 with an OK line succeeds; another 2xx counts as not ready. After an
            // ERROR line, the remaining text becomes the exception message.
            if (status != 200 || !response.startsWith("OK\n")) {
                if (response.startsWith("ERROR\n")) throw new IOException(response.substring(6));
                throw new IOException("Licenční server není připravený (HTTP " + status + "). Zkus aktivaci později.");
            }
            return verify(response.substring(3), assetKey, action, product, device, nonce, keyHash);
        } catch (SocketTimeoutException e) {
            throw new IOException("Licenční server neodpověděl včas. Zkus to znovu.", e);
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }
}
