/*
 * Reads, verifies, checks and issues signed licences of the form prefix, Base64url payload, dot,
 * Base64url ECDSA signature. parse finds the key in pasted text and tries ever shorter joins of
 * its words through parseCompact, which checks the signature before it splits the
 * semicolon-separated payload into fields. problem then checks the edition, product, device
 * binding, expiry and release coverage of a parsed licence against the running copy. issue and
 * issueBound build the same payload layout and sign it with the private key. The key helpers,
 * newKeyPair and machineId supply the P-256 keys and the device IDs that both sides share.
 */
package cz.daltabex.obdmonitor.core;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/** Podepsaná licence CarsLog – formát {@code KPOBD-<payload>.<signature>}.
 *  Ověření podpisu i omezení platnosti probíhá lokálně proti veřejnému klíči uloženému v aplikaci. */
public final class License {

    public static final String WINDOWS = "WIN";
    public static final String ANDROID = "AND";
    public static final String ALL = "ALL";
    public static final String PRO = "PRO";
    public static final String PRO2 = "PRO2";

    private static final String MAGIC = "KPOBD1";
    private static final String MAGIC2 = "KPOBD2";
    private static final String PREFIX = "KPOBD-";

    /**
     * machine and phoneMachine hold "*" or "" when unbound, a "#" plus hex hash, or a literal
     * device ID; problem reads phoneMachine only for Android.
     */
    public final String id, holder, product, edition, machine, phoneMachine;
    public final LocalDate issued, expires;   // expires == null → bez omezení platnosti
    /** Vydání, ke kterému licence patří; {@link #updates} je počet zahrnutých dalších vydání (záporné = bez omezení). */
    public final int release, updates;

    private License(String id, String holder, String product, String edition, LocalDate issued,
                    LocalDate expires, String machine, int release, int updates) {
        this(id, holder, product, edition, issued, expires, machine, release, updates, "");
    }

    private License(String id, String holder, String product, String edition, LocalDate issued,
                    LocalDate expires, String machine, int release, int updates, String phoneMachine) {
        this.id = id; this.holder = holder; this.product = product; this.edition = edition;
        this.issued = issued; this.expires = expires; this.machine = machine;
        this.release = release; this.updates = updates; this.phoneMachine = phoneMachine;
    }

    /**
     * Any edition string other than PRO2 or PRO, including an unknown one, maps to LIGHT.
     */
    public Entitlement.Edition edition() {
        return PRO2.equals(edition) ? Entitlement.Edition.PRO2
                : (PRO.equals(edition) ? Entitlement.Edition.PRO : Entitlement.Edition.LIGHT);
    }

    public Entitlement.Grant grant() {
        return new Entitlement.Grant(edition(), release, updates, "licence " + id);
    }

    /** Licenci nelze přečíst nebo ověřit. */
    public static final class InvalidLicense extends Exception {
        InvalidLicense(String message) { super(message); }
    }

    /** Rozebere a ověří text licence. Selže {@link InvalidLicense} s lidským vysvětlením důvodu. */
    public static License parse(String text, String publicKeyPem) throws InvalidLicense {
        // issueBound emits keys that begin with "CARSLOG-"; rewriting that to PREFIX lets both key
        // families take the same path below.
        text = text == null ? null : text.replace("CARSLOG-", PREFIX);
        if (text == null || text.trim().isEmpty()) {
            throw new InvalidLicense("Licence je prázdná.");
        }
        // With no prefix anywhere, the text is handed to the short-code search instead;
        // LicenseCode.decode then raises its own InvalidLicense.
        if (text.indexOf(PREFIX) < 0) {
            // Bez prefixu zkusíme krátký kód.
            String code = LicenseCode.find(text);
            if (code == null) {
                throw new InvalidLicense("Text neobsahuje podepsanou licenci CarsLog.");
            }
            return fromCode(code);
        }
        // Only the first word containing the prefix is used, and any text glued in front of the
        // prefix within that word is cut off.
        String[] words = text.trim().split("\\s+");
        int idx = -1;
        for (int i = 0; i < words.length; i++) {
            int p = words[i].indexOf(PREFIX);
            if (p >= 0) {
                words[i] = words[i].substring(p);
                idx = i;
                break;
            }
        }
        if (idx < 0) {
            throw new InvalidLicense("Text neobsahuje licenční klíč CarsLog.");
        }
        // Klíč se při kopírování může rozdělit mezerami. Zkoušíme spojit co nejvíc slov
        // a postupně ubíráme od konce.
        List<String> tokens = new ArrayList<>();
        // Collection stops at the first word holding a character outside the key alphabet, so
        // trailing prose such as an accented word ends the key. The result may still include
        // unrelated plain words, which the shrinking loop below drops again.
        for (int i = idx; i < words.length && words[i].matches("[A-Za-z0-9_.\\-]+"); i++) {
            tokens.add(words[i]);
        }
        // The first word itself may contain other characters; it is still tried alone so that the
        // user gets a specific error.
        if (tokens.isEmpty()) {
            tokens.add(words[idx]);
        }

        InvalidLicense lastProblem = null;
        // Longest join first: a key split into three words followed by the word "Thanks" fails the
        // signature with four words and succeeds with three.
        for (int take = tokens.size(); take >= 1; take--) {
            StringBuilder joined = new StringBuilder();
            for (int i = 0; i < take; i++) {
                joined.append(tokens.get(i));
            }
            try {
                return parseCompact(joined.toString(), publicKeyPem);
            } catch (InvalidLicense e) {
                // The first failure is kept unless a later one reports bad data or an unknown
                // format. Those messages are only produced after the signature has passed, so they
                // describe the real key better than a signature mismatch from a wrong join.
                if (lastProblem == null
                        || e.getMessage().startsWith("Licence má")
                        || e.getMessage().startsWith("Neznámý")) {
                    lastProblem = e;
                }
            }
        }
        throw lastProblem;
    }

    private static License fromCode(String code) throws InvalidLicense {
        long[] f = LicenseCode.decode(code);
        // Index produktu v krátkém kódu.
        String[] products = new String[] {WINDOWS, ANDROID, ALL};
        return new License("K-" + String.format(Locale.ROOT, "%05d", f[0]), "",
                products[(int) f[2]], f[1] == 1 ? PRO2 : PRO, null, LicenseCode.expiry(f[5]),
                f[6] == 0 ? "*" : LicenseCode.machineText((int) f[6]), (int) f[3], (int) f[4]);
    }

    /** Licence vznikla z krátkého kódu. */
    public boolean isCode() {
        return id.startsWith("K-");
    }

    private static License parseCompact(String text, String publicKeyPem) throws InvalidLicense {
        // Callers pass text that starts with PREFIX, which parse guarantees through the substring
        // at the prefix position.
        String token = text.substring(PREFIX.length());
        int dot = token.indexOf('.');
        // Rejects a missing dot (-1), an empty payload (dot at 0) and an empty signature (dot at
        // the end).
        if (dot <= 0 || dot == token.length() - 1) {
            throw new InvalidLicense("Licenční klíč je neúplný – zkopíruj ho celý.");
        }
        byte[] payload;
        byte[] signature;
        try {
            Base64.Decoder b64 = Base64.getUrlDecoder();
            payload = b64.decode(token.substring(0, dot));
            signature = b64.decode(token.substring(dot + 1));
        } catch (IllegalArgumentException e) {
            throw new InvalidLicense("Licenční klíč obsahuje neplatné znaky – zkopíruj ho celý.");
        }

        boolean signatureOk;
        try {
            // The signature is checked over the raw payload bytes before any field is read, so the
            // contents of an unsigned payload are never parsed.
            Signature sig = Signature.getInstance("SHA256withECDSA");
            sig.initVerify(publicKey(publicKeyPem));
            sig.update(payload);
            signatureOk = sig.verify(signature);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            signatureOk = false;   // poškozený klíč = neplatná licence, ne pád aplikace
        }
        if (!signatureOk) {
            throw new InvalidLicense("Licence není platná (podpis nesouhlasí). "
                    + "Buď klíč není zkopírovaný celý, nebo byl vystavený jiným soukromým klíčem, "
                    + "než ke kterému patří veřejný klíč v této aplikaci.");
        }

        // The limit -1 keeps trailing empty fields, so an 11-field payload with an empty phone ID
        // still counts as 11.
        String[] f = new String(payload, StandardCharsets.UTF_8).split(";", -1);
        boolean v1 = f.length == 8 && MAGIC.equals(f[0]);
        boolean v2 = f.length == 10 && MAGIC2.equals(f[0]);
        // Field counts decide the layout: 8 fields give release 0 and unlimited updates (-1), 10
        // add release and updates, and 11 add the phone binding.
        boolean v3 = f.length == 11 && ("KPOBD3".equals(f[0]) || "CARSLOG3".equals(f[0]));
        if (!v1 && !v2 && !v3) {
            throw new InvalidLicense("Neznámý formát licence.");
        }
        // Date and number parsing errors, including a bad "-" or non-numeric release, are turned
        // into one user-facing message.
        try {
            return new License(f[1], f[2], f[3], f[4], LocalDate.parse(f[5]),
                    f[6].equals("-") ? null : LocalDate.parse(f[6]), f[7],
                    v2 || v3 ? Integer.parseInt(f[8]) : 0, v2 || v3 ? Integer.parseInt(f[9]) : -1,
                    v3 ? f[10] : "");
        } catch (RuntimeException e) {
            throw new InvalidLicense("Licence má poškozená data.");
        }
    }

    /** null = licence pokrývá tento produkt, hardware a verzi k danému datu; jinak důvod pro uživatele. */
    public String problem(String currentProduct, String currentMachine, LocalDate today) {
        // Uses 16 as the build release for callers that do not pass one.
        return problem(currentProduct, currentMachine, today, 16);
    }

    /** Edice PRO a PRO2 vyžadují vazbu licence na zařízení. */
    public String problem(String currentProduct, String currentMachine, LocalDate today, int buildRelease) {
        // Checks run in a fixed order and return the first failure, so a licence for another
        // product is reported as that even if it has also expired.
        if (!PRO.equals(edition) && !PRO2.equals(edition)) {
            return "Licence není pro edici Profi.";
        }
        // ALL matches every current product; otherwise the codes must be equal.
        if (!ALL.equals(product) && !product.equals(currentProduct)) {
            return "Licence je pro " + productName(product) + ", ne pro " + productName(currentProduct) + ".";
        }
        // Licences without the 11th field have an empty phoneMachine, so on Android they always
        // stop at the missing-binding message.
        String machineBinding = ANDROID.equals(currentProduct) ? phoneMachine : machine;
        if (machineBinding == null || machineBinding.isEmpty() || "*".equals(machineBinding)) {
            return "Licence nemá vazbu na toto zařízení. Pošli dodavateli ID zařízení: "
                    + currentMachine + " a požádej o novou licenci CarsLog.";
        }
        // A "#" binding is compared against the 20-bit hash text of the current ID; machineHash
        // trims and upper-cases that ID first. A plain binding is compared case-insensitively,
        // with a null current ID treated as "".
        if (machineBinding.startsWith("#")
                ? !machineBinding.equals(LicenseCode.machineText(LicenseCode.machineHash(currentMachine)))
                : !machineBinding.equalsIgnoreCase(currentMachine == null ? "" : currentMachine)) {
            return "Licence je vystavena pro jiné zařízení. ID tohoto zařízení: " + currentMachine + ".";
        }
        // isAfter keeps the licence valid on its expiry day itself.
        if (expires != null && today.isAfter(expires)) {
            return "Platnost licence skončila " + czech(expires) + ".";
        }
        if (!Entitlement.covers(release, updates, buildRelease)) {
            // For release 16 with 2 updates, the message names release 18.
            return "Licence zahrnuje aktualizace do vydání " + (release + updates)
                    + ". Tato verze je novější – požádej o obnovu aktualizací, nebo používej starší verzi.";
        }
        return null;
    }

    public String validityText() {
        return expires == null ? "trvalá" : "platná do " + czech(expires);
    }

    public String updatesText() {
        // A negative updates value means no limit; otherwise, for example, release 16 with 3
        // updates gives release 19.
        return updates < 0 ? "aktualizace bez omezení"
                : "aktualizace do vydání " + (release + updates);
    }

    /** Jednořádkový popis licence. */
    public String summary() {
        // An empty holder shows the id instead; an unbound "*" machine adds nothing and a "#" hash
        // binding hides the raw value.
        return (holder.isEmpty() ? "kód " + id : holder) + " · " + productName(product) + " · "
                + edition().label + " · " + validityText() + " · " + updatesText()
                + ("*".equals(machine) ? ""
                : machine.startsWith("#") ? " · jen pro tento počítač"
                : " · pro počítač " + machine);
    }

    public static String productName(String product) {
        return WINDOWS.equals(product) ? "Windows" : ANDROID.equals(product) ? "Android"
                : ALL.equals(product) ? "Windows i Android" : product;
    }

    static String czech(LocalDate date) {
        // Produces day, month and year in that order without leading zeros, such as "5. 3. "
        // followed by the year.
        return date.getDayOfMonth() + ". " + date.getMonthValue() + ". " + date.getYear();
    }

    /** Vystaví podepsanou licenci edice PRO pro vydání 16 s aktualizacemi bez omezení. */
    public static String issue(PrivateKey privateKey, String id, String holder, String product,
                               LocalDate issued, LocalDate expires, String machine) throws GeneralSecurityException {
        return issue(privateKey, id, holder, product, PRO, issued, expires, machine, 16, -1);
    }

    public static String issue(PrivateKey privateKey, String id, String holder, String product,
                               String edition, LocalDate issued, LocalDate expires, String machine,
                               int release, int updates) throws GeneralSecurityException {
        // Semicolons are the field separator, so they are replaced with commas in the holder and
        // id, and line breaks become spaces; product and edition are written as given.
        String safeHolder = holder == null ? "" : holder.replace(';', ',').replaceAll("[\\r\\n]+", " ").trim();
        // A blank machine becomes "*", the unbound marker that problem rejects; other IDs are
        // trimmed and upper-cased.
        String safeMachine = machine == null || machine.trim().isEmpty()
                ? "*" : machine.trim().toUpperCase(Locale.ROOT);
        String payload = String.join(";", MAGIC2, id.replace(';', ','), safeHolder, product, edition,
                issued.toString(), expires == null ? "-" : expires.toString(), safeMachine,
                Integer.toString(release), Integer.toString(updates));

        Signature sig = Signature.getInstance("SHA256withECDSA");
        sig.initSign(privateKey);
        sig.update(payload.getBytes(StandardCharsets.UTF_8));
        // URL-safe Base64 without padding never contains '.', so the single dot in the key always
        // separates payload from signature.
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return PREFIX + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8))
                + '.' + b64.encodeToString(sig.sign());
    }

    /** Vystaví licenci vázanou na oddělené ID PC a telefonu. */
    public static String issueBound(PrivateKey privateKey, String id, String holder, String product,
                                    String edition, LocalDate issued, LocalDate expires, String pcMachine,
                                    String phoneMachine, int release, int updates) throws GeneralSecurityException {
        String pc = pcMachine == null ? "" : pcMachine.trim().toUpperCase(Locale.ROOT);
        String phone = phoneMachine == null ? "" : phoneMachine.trim().toUpperCase(Locale.ROOT);
        // Product, edition and the required IDs are validated before anything is signed; IDs must
        // be four groups of four upper-case hex digits, the shape that machineId produces.
        if (!WINDOWS.equals(product) && !ANDROID.equals(product) && !ALL.equals(product)) {
            throw new IllegalArgumentException("Neznámý produkt");
        }
        if (!PRO.equals(edition) && !PRO2.equals(edition)) {
            throw new IllegalArgumentException("Neznámá edice");
        }
        if ((WINDOWS.equals(product) || ALL.equals(product))
                && !pc.matches("[0-9A-F]{4}(?:-[0-9A-F]{4}){3}")) {
            throw new IllegalArgumentException("Vyplň ID počítače z aplikace Windows");
        }
        if ((ANDROID.equals(product) || ALL.equals(product))
                && !phone.matches("[0-9A-F]{4}(?:-[0-9A-F]{4}){3}")) {
            throw new IllegalArgumentException("Vyplň ID telefonu z aplikace Android");
        }
        String safeHolder = holder == null ? "" : holder.replace(';', ',').replaceAll("[\\r\\n]+", " ").trim();
        // Writes the 11-field layout, with the phone ID last; for a Windows-only licence the phone
        // field may be empty and the PC field likewise for Android.
        String payload = String.join(";", "CARSLOG3", id.replace(';', ','), safeHolder, product, edition,
                issued.toString(), expires == null ? "-" : expires.toString(), pc,
                Integer.toString(release), Integer.toString(updates), phone);
        Signature sig = Signature.getInstance("SHA256withECDSA");
        sig.initSign(privateKey);
        sig.update(payload.getBytes(StandardCharsets.UTF_8));
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return "CARSLOG-" + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8))
                + '.' + b64.encodeToString(sig.sign());
    }

    /** Rozdělí dlouhý klíč do řádků po 64 znacích. */
    public static String wrap(String key) {
        // A 150-character key becomes lines of 64, 64 and 22; parse splits on whitespace and joins
        // the words again, so wrapped keys are still read.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < key.length(); i += 64) {
            if (out.length() > 0) {
                out.append('\n');
            }
            out.append(key, i, Math.min(key.length(), i + 64));
        }
        return out.toString();
    }

    public static KeyPair newKeyPair() throws GeneralSecurityException {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        // A P-256 curve, which matches the SHA256withECDSA signatures used by issue and
        // parseCompact.
        gen.initialize(new ECGenParameterSpec("secp256r1"));
        return gen.generateKeyPair();
    }

    public static String encode(Key key) {
        // Standard Base64 with padding of the key's encoded form; decodeKey reads this back, with
        // or without PEM framing.
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    public static PublicKey publicKey(String b64) throws GeneralSecurityException {
        return KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(decodeKey(b64, "PUBLIC KEY")));
    }

    public static PrivateKey privateKey(String b64) throws GeneralSecurityException {
        return KeyFactory.getInstance("EC")
                .generatePrivate(new PKCS8EncodedKeySpec(decodeKey(b64, "PRIVATE KEY")));
    }

    /** Přijme holý Base64 i PEM s hlavičkou a patičkou. */
    private static byte[] decodeKey(String value, String type) throws InvalidKeySpecException {
        // A PEM block of the other key type fails the header check instead of being decoded.
        String clean = value.trim();
        String begin = "-----BEGIN " + type + "-----";
        String end = "-----END " + type + "-----";
        if (clean.startsWith("-----BEGIN")) {
            if (!clean.startsWith(begin) || !clean.endsWith(end)) {
                throw new InvalidKeySpecException("Nesprávný PEM formát klíče");
            }
            clean = clean.substring(begin.length(), clean.length() - end.length());
        }
        try {
            // Removing all whitespace lets line-wrapped PEM bodies decode.
            return Base64.getDecoder().decode(clean.replaceAll("\\s+", ""));
        } catch (IllegalArgumentException e) {
            throw new InvalidKeySpecException("Neplatné kódování klíče", e);
        }
    }

    /** Otisk zdroje ve tvaru XXXX-XXXX-XXXX-XXXX ze SHA-256. */
    public static String machineId(String source) {
        try {
            // The fixed "kpobd:" prefix is hashed in front of the source, so the same source
            // always gives the same ID.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(("kpobd:" + source).getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // Takes the first 8 digest bytes as upper-case hex with a dash after every second
            // byte, giving four groups of four digits.
            for (int i = 0; i < 8; i++) {
                if (i > 0 && i % 2 == 0) {
                    out.append('-');
                }
                out.append(String.format(Locale.ROOT, "%02X", digest[i] & 0xFF));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

}
