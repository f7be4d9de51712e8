/*
 * Holds the licence state of the window. The stored licence text lives in a file in the
 * application data folder; reload parses it with License.parse against the public key built into
 * this class and checks it with License.problem for Windows, this computer's ID, today's date and
 * this release. activate does the same for pasted text, then asks the licence server once and only
 * after that stores the text. Without a stored valid licence the window runs the demo. The
 * private half of the key is not part of the application, so licences come only from the supplier.
 */
package cz.daltabex.obdwin;

import cz.daltabex.obdmonitor.core.Entitlement;
import cz.daltabex.obdmonitor.core.License;
import cz.daltabex.obdmonitor.core.LicenseServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Locale;

/** Stav licence aplikace – uložená licence, ověření a aktivace. */
final class Licensing {

    /** Veřejný klíč P-256 (X.509, Base64), proti kterému se ověřuje podpis licence. */
    private static final String PUBLIC_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEtibJFeHWeZjGVf5wqUIdSj5qOERjvqhmGt/iB9sVGEDs"
            + "dqmuH73wcB6sT3/EFrO9+LCBZkSkfNp8Wgzc/4m54A==";

    /** Soubor s textem uložené licence v {@link Settings#appDataDir()}. */
    private static final String FILE_NAME = "licence.lic";

    /** Parsed stored licence, or null when none is stored or it did not parse. */
    private License license;
    /** null, or the reason the stored licence is not valid. */
    private String problem;
    /** Computed once; the identity of the computer does not change while running. */
    private String machineId;

    Licensing() {
        reload();
    }

    /** Znovu načte uloženou licenci ze souboru. */
    synchronized void reload() {
        // No file is the plain demo state: no licence and no problem to report.
        license = null;
        problem = null;
        File file = file();
        if (!file.isFile()) {
            return;
        }
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // A licence that parses stays in license even when the checks fail; licensed() needs
            // both. The date is taken here, so a licence that expires while the program runs
            // counts until the next reload.
            license = License.parse(text, PUBLIC_KEY);
            problem = license.problem(License.WINDOWS, machineId(), LocalDate.now(), Entitlement.RELEASE);
        } catch (License.InvalidLicense e) {
            problem = e.getMessage();
        } catch (IOException e) {
            problem = "Soubor licence nelze přečíst.";
        }
    }

    /** Uložená licence je platná pro tento počítač a toto vydání. */
    synchronized boolean licensed() {
        return license != null && problem == null;
    }

    /** null, nebo důvod, proč uložená licence neplatí. */
    synchronized String problem() {
        return problem;
    }

    /** Uložená licence, i když neplatí; null bez licence nebo při nečitelném textu. */
    synchronized License license() {
        return license;
    }

    /** Edice uložené licence; bez licence Light. */
    synchronized Entitlement.Edition edition() {
        // A stored licence that fails its checks still gives its own edition, so callers ask
        // licensed() first.
        return license == null ? Entitlement.Edition.LIGHT : license.edition();
    }

    /** Jedna věta o stavu licence pro dialog. */
    synchronized String statusText() {
        if (licensed()) {
            return "Licence je platná: " + license.summary() + ".";
        }
        if (problem != null) {
            return "Uložená licence neplatí: " + problem;
        }
        return "Licence není aktivovaná – aplikace běží v demu se simulovanými daty.";
    }

    /** ID tohoto počítače ve tvaru XXXX-XXXX-XXXX-XXXX. */
    synchronized String machineId() {
        if (machineId == null) {
            // Název počítače a systém; na Windows z COMPUTERNAME, jinde podle jména hostitele.
            String name = System.getenv("COMPUTERNAME");
            if (name == null || name.isEmpty()) {
                try {
                    name = InetAddress.getLocalHost().getHostName();
                } catch (IOException e) {
                    name = "";
                }
            }
            // Upper case makes "pc-01" and "PC-01" the same computer; the hashed source is e.g.
            // "PC-01|Windows 10". A new computer name or another os.name value gives a new ID.
            machineId = License.machineId(name.toUpperCase(Locale.ROOT) + "|"
                    + System.getProperty("os.name", ""));
        }
        return machineId;
    }

    /**
     * Ověří vložený klíč nebo text .lic, provede jednorázové ověření na licenčním serveru a
     * licenci uloží. Běží na pozadí; vrací null při úspěchu, jinak důvod pro uživatele.
     */
    String activate(String text) {
        // Not synchronized: the server call can take the 8 s connect and 10 s read timeouts, and
        // licensed() on the event thread must not wait for it. The local checks come first, so a
        // key for another computer or release never reaches the server.
        License parsed;
        try {
            parsed = License.parse(text, PUBLIC_KEY);
        } catch (License.InvalidLicense e) {
            return e.getMessage();
        }
        String reason = parsed.problem(License.WINDOWS, machineId(), LocalDate.now(), Entitlement.RELEASE);
        if (reason != null) {
            return reason;
        }
        try {
            // request() verifies the signed receipt itself; only a failure matters here.
            LicenseServer.request("activate", LicenseServer.WINDOWS_PRODUCT, machineId(), text, PUBLIC_KEY);
        } catch (IOException e) {
            // Chyby spojení (např. neznámý server) nesou jen technický text, proto úvodní věta.
            return "Ověření na licenčním serveru se nezdařilo: "
                    + (e.getMessage() != null ? e.getMessage() : "server není dostupný.");
        }
        try {
            // Written only after the server agreed; it replaces any stored licence, and reload()
            // then takes the state from the file, as at the next start.
            Files.write(file().toPath(), text.trim().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return "Licenci nelze uložit do " + file() + ".";
        }
        reload();
        return null;
    }

    /** Smaže uloženou licenci; aplikace přejde do dema. */
    void remove() {
        // The result of delete() is not checked; a file that cannot be deleted is read again
        // by reload() and the licence stays.
        file().delete();
        reload();
    }

    private static File file() {
        return new File(Settings.appDataDir(), FILE_NAME);
    }
}
