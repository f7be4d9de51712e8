/*
 * The settings, licence, dictionary, vehicle and alarm dialogs and the port list, each run through
 * the main window as a user runs it. The live part connects the window's own engine to the ELM327
 * stand-in (the window's connect stays behind the licence), so the VIN and the alarms reach the
 * window's Host.
 */
package cz.daltabex.obdwin;

import cz.daltabex.obdmonitor.core.DictionaryInputs;
import cz.daltabex.obdmonitor.core.Events;
import cz.daltabex.obdmonitor.core.FuelModel;
import cz.daltabex.obdmonitor.core.License;
import cz.daltabex.obdmonitor.core.PidDictionary;
import cz.daltabex.obdmonitor.core.TripLog;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Each test opens a MainWindow on its own temporary home folder, drives it through the Gui helpers
 * as a user would, and closes it in a finally block so that a failed assertion leaves no window
 * open.
 */
class SettingsDialogsTest {
    /**
     * Gui.dialog finds dialogs by these exact titles, so a change to either title in the window
     * must be made here as well.
     */
    static final String SETTINGS = "Nastavení · CarsLog Diagnostika", LICENCE = "Licence CarsLog Diagnostika";

    @Test
    void settingsSaveChecksDisplacementThenStoresVehicle(@TempDir Path home) throws Exception {
        MainWindow w = Gui.open(home);
        try {
            Gui.press(w, "Nastavení");
            JDialog d = Gui.dialog(SETTINGS);
            List<JTextField> fields = Gui.find(d, JTextField.class);
            Gui.onEdt(() -> {
                fields.get(0).setText("Octavia");
                // Combo box 2 of the settings dialog is the fuel choice, and it is set by its
                // label; the saved setting that results is the lower-case "diesel".
                Gui.find(d, JComboBox.class).get(2).setSelectedItem(FuelModel.Fuel.DIESEL.label);
                // The value 0,2 uses a decimal comma and is refused. Saving then opens the "Objem
                // motoru" message, and the dialog stays open.
                fields.get(1).setText("0,2");
                return null;
            });
            Gui.press(d, "Uložit nastavení");
            Gui.click(Gui.dialog("Objem motoru"), "OK");
            // The car name is still empty after the refused save, so a failed displacement check
            // stores none of the other fields either.
            assertEquals("", w.settings.get("car", ""));
            // The same comma form, 1,6, passes the check and is stored as "1.6" with a dot.
            Gui.onEdt(() -> { fields.get(1).setText("1,6"); return null; });
            Gui.press(d, "Uložit nastavení");
            // The dialog closes only after a successful save, so its closing is the signal that
            // the settings have been written.
            Gui.waitFor("settings saved", () -> !d.isShowing());
            assertEquals("diesel", w.settings.get("fuel", ""));
            assertEquals("1.6", w.settings.get("displacement", ""));
            TripLog.Vehicle v = w.currentVehicle();
            assertEquals("Octavia", v.name);
            assertEquals(1.6, v.displacement);
        } finally {
            Gui.close(w);
        }
    }

    @Test
    void licenceDialogCopiesIdRefusesForeignKeyAndRemovesBrokenLicence(@TempDir Path home) throws Exception {
        // user.home is set before Settings.appDataDir() is called, so the licence file goes into
        // the temporary home.
        System.setProperty("user.home", home.toString());
        Files.writeString(new File(Settings.appDataDir(), "licence.lic").toPath(), "KPOBD-abc");
        MainWindow w = Gui.open(home);
        try {
            Gui.click(Gui.dialog("Licence"), "OK");
            // Gui.later opens the modal dialog without blocking the test thread, which must stay
            // free to find and click in it.
            Gui.later(() -> w.licenseDialog(null));
            JDialog d = Gui.dialog(LICENCE);
            String id = w.licensing.machineId();
            assertTrue(Gui.find(d, JTextField.class).stream().anyMatch(f -> f.getText().equals(id)));
            Gui.click(d, "Kopírovat");
            assertEquals(id, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

            File lic = home.resolve("foreign.lic").toFile();
            // The licence names this machine's id but is signed with a newly made key pair.
            // Activation must therefore fail on the signature, with the "podpis nesouhlasí" text.
            Files.writeString(lic.toPath(), License.issue(License.newKeyPair().getPrivate(), "T1", "Test",
                    License.WINDOWS, LocalDate.now(), null, id));
            Gui.press(d, "Načíst soubor .lic");
            Gui.choose(lic);
            Gui.click(d, "Aktivovat");
            JDialog refused = Gui.dialog("Licenci nelze aktivovat");
            assertTrue(message(refused).contains("podpis nesouhlasí"), message(refused));
            Gui.click(refused, "OK");
            assertFalse(w.licensing.licensed());

            // After the refusal is dismissed, the licence dialog is shown again under the same
            // title.
            JDialog again = Gui.dialog(LICENCE);
            Gui.press(again, "Odebrat licenci");
            // Confirming uses the look and feel's own Yes label, so the click works under any
            // locale.
            Gui.click(Gui.dialog("Licence"), UIManager.getString("OptionPane.yesButtonText"));
            Gui.waitFor("licence dialog closed", () -> !again.isShowing());
            assertFalse(new File(Settings.appDataDir(), "licence.lic").exists());
            assertNull(w.licensing.problem());
        } finally {
            Gui.close(w);
        }
    }

    @Test
    void dictionaryDialogLoadsAssignsAndRemoves(@TempDir Path home) throws Exception {
        File csv = home.resolve("vuz.csv").toFile();
        // Both rows use header 7E0, so each entry is found under the key header:ModeAndPID, for
        // example 7E0:221310.
        Files.writeString(csv.toPath(), "Name,ShortName,ModeAndPID,Equation,Min,Max,Units,Header\n"
                + "Teplota oleje,OilT,221310,A-40,-40,200,°C,7E0\n"
                + "Točivý moment,Tq,221311,SIGNED((A*256)+B),-2000,2000,Nm,7E0\n");
        MainWindow w = Gui.open(home);
        try {
            // The dictionary is edited with the engine disconnected, as in the live test, where a
            // binding takes effect from the next connection.
            Gui.onEdt(() -> { w.engine.disconnect(); return null; });
            Gui.dictionary(w, "Načíst soubor");
            Gui.choose(csv);
            Gui.click(Gui.dialog("Slovník vozu načten"), "OK");
            assertNotNull(DictionaryInputs.find(w.engine.dictionary(), "7E0:221310"));
            // Two bytes read: 00 C8 is 200, F5 42 is -2750.
            PidDictionary.Entry torque = DictionaryInputs.find(w.engine.dictionary(), "7E0:221311");
            assertEquals(200, torque.value(new byte[]{0, (byte) 0xC8}));
            assertEquals(-2750, torque.value(new byte[]{(byte) 0xF5, 0x42}));

            Gui.dictionary(w, "Přiřadit pro výpočty");
            // First the calculation input (coolant) is chosen, then the dictionary value that
            // stands in for it.
            Gui.pick("Náhradní zdroj pro výpočty", "Chladicí kapalina (°C)");
            Gui.pick("Přiřadit hodnotu", "Teplota oleje · 7E0:221310 · °C");
            Gui.click(Gui.dialog("Slovník vozu"), "OK");
            // No vehicle profile exists yet, so the binding key is built from the default
            // dictionary name, vychozi.csv.
            assertEquals("7E0:221310", w.settings.get("dictionaryInput_vychozi.csv_coolant", ""));

            // Saving the settings makes a profile of the car; it keeps the dictionary and binding.
            Gui.press(w, "Nastavení");
            JDialog settings = Gui.dialog(SETTINGS);
            Gui.press(settings, "Uložit nastavení");
            Gui.waitFor("settings saved", () -> !settings.isShowing());
            assertNotNull(w.currentVehicle());
            // Once a profile exists, the binding key is built from the vehicle id instead, and the
            // binding has moved to that key.
            String binding = "dictionaryInput_" + w.currentVehicle().id + ".csv_coolant";
            assertEquals("7E0:221310", w.settings.get(binding, ""));
            assertTrue(w.dictionaryFile().isFile());

            Gui.dictionary(w, "Odebrat");
            Gui.click(Gui.dialog("Slovník vozu"), "OK");
            assertNull(DictionaryInputs.find(w.engine.dictionary(), "7E0:221310"));
            // The default "x" would be returned for an absent key. Getting "" therefore shows that
            // removing the dictionary leaves the binding stored as an empty value.
            assertEquals("", w.settings.get(binding, "x"));
        } finally {
            Gui.close(w);
        }
    }

    @Test
    void vehiclesDialogUsesCreatesAndDeletes(@TempDir Path home) throws Exception {
        MainWindow w = Gui.open(home);
        try {
            w.saveVehicles(Arrays.asList(new TripLog.Vehicle("A", "Fabia", FuelModel.Fuel.PETROL, 3, 1.0, ""),
                    new TripLog.Vehicle("B", "Superb", FuelModel.Fuel.DIESEL, 4, 2.0, "")));
            // Row 1 is Superb. Choosing Používat copies its name and its displacement, written as
            // "2.0", into the settings.
            vehicles(w, 1, "Používat");
            assertEquals("Superb", w.settings.get("car", ""));
            assertEquals("2.0", w.settings.get("displacement", ""));

            // Row -1 clears the selection. Nové vozidlo opens the settings dialog, and leaving it
            // with Zpět still creates a profile, named Vozidlo 3 after the two already saved.
            vehicles(w, -1, "Nové vozidlo");
            Gui.press(Gui.dialog(SETTINGS), "Zpět");
            assertEquals("Vozidlo 3", w.currentVehicle().name);

            // Row 2 is the profile just created. Deleting the current vehicle leaves none current
            // and the two saved ones in place.
            vehicles(w, 2, "Smazat");
            assertNull(w.currentVehicle());
            assertEquals(2, w.vehicles().size());
        } finally {
            Gui.close(w);
        }
    }

    /** Obnovit porty lists a stand-in put on /dev/ttyUSB<n>; Najít adaptér asks for the licence first. */
    @Test
    void refreshListsNewPortAndFindAdapterNeedsLicence(@TempDir Path home) throws Exception {
        assumeTrue(Files.isWritable(Paths.get("/dev")), "needs root for /dev/ttyUSB<n>");
        // The port number falls between 100 and 899 and depends on the process id, so concurrent
        // test runs are unlikely to share a device name.
        String port = "/dev/ttyUSB" + (100 + ProcessHandle.current().pid() % 800);
        MainWindow w = Gui.open(home);
        // start.sh takes the device path from the PORT variable. Its output goes to stub.log so it
        // does not fill the test's pipe.
        ProcessBuilder pb = new ProcessBuilder("stubs/elm327/start.sh").redirectErrorStream(true)
                .redirectOutput(home.resolve("stub.log").toFile());
        pb.environment().put("PORT", port);
        Process stub = pb.start();
        try {
            Gui.onEdt(() -> { w.engine.disconnect(); return null; });
            Gui.waitFor("pseudo-terminal", () -> Files.exists(Paths.get(port)));
            Gui.press(w, "Nastavení");
            JDialog d = Gui.dialog(SETTINGS);
            // Combo box 0 of the settings dialog is the port list.
            JComboBox<?> ports = Gui.find(d, JComboBox.class).get(0);
            Gui.click(d, "Obnovit porty");
            // The selection is retried until selectedPort reports the new device, which means the
            // refreshed list contains it.
            Gui.waitFor("port listed", () -> { ports.setSelectedItem(port); return port.equals(w.selectedPort()); });
            Gui.press(d, "Najít adaptér");
            JDialog licence = Gui.dialog(LICENCE);
            Gui.click(licence, "Zavřít");
            Gui.waitFor("back in settings", () -> !licence.isShowing());
            // No dialog titled "Hledám…" may appear, so closing the licence dialog must stop the
            // adapter search from starting.
            assertFalse(Arrays.stream(Window.getWindows()).anyMatch(x -> x.isShowing()
                    && x instanceof JDialog && ((JDialog) x).getTitle().startsWith("Hledám")));
            Gui.press(d, "Zpět");
        } finally {
            Gui.close(w);
            stub.destroy();
            stub.waitFor();
        }
    }

    /**
     * A limit set in the Alarmy dialog reaches the engine through the window's Host: with the
     * coolant held at 118 °C and the limit at 110 °C, the alarm names 110. The VIN read at connect
     * creates the vehicle profile. Výchozí then removes the stored limits.
     */
    @Test
    void liveWindowUsesDialogAlarmLimitAndVinProfile(@TempDir Path home) throws Exception {
        String port = home.resolve("ttyUSB9").toString();
        Process socat = StandIn.start(home, port, " --hold coolant=118");
        MainWindow w = Gui.open(home);
        try {
            JDialog settings = alarms(w);
            JDialog a = Gui.dialog("Alarmy");
            // Text field 1 of the Alarmy dialog holds the limit this test relies on. Setting it to
            // 110 puts it below the held coolant value of 118.
            Gui.onEdt(() -> { Gui.find(a, JTextField.class).get(1).setText("110"); return null; });
            Gui.click(a, "Uložit");
            Gui.press(settings, "Zpět");

            Gui.waitFor("pseudo-terminal", () -> Files.exists(Paths.get(port)));
            Gui.onEdt(() -> {
                w.engine.disconnect();
                // The engine is connected directly at 38400 baud after any demo session has been
                // dropped.
                w.engine.connect(new SerialConnector(port, 38400), port);
                return null;
            });
            Gui.waitFor("VIN profile", () -> w.currentVehicle() != null
                    && w.currentVehicle().vin.equals("XSTUB327CAR000001"));
            Gui.waitFor("alarm at 110", () -> w.engine.snapshot().events.stream().anyMatch(e ->
                    e.type == Events.Type.ALARM && e.detail.contains("nad limitem 110")));

            settings = alarms(w);
            Gui.click(Gui.dialog("Alarmy"), "Výchozí");
            // Výchozí removes the stored "alarms" setting; the test polls because the setting may
            // not be gone at the moment the click returns.
            Gui.waitFor("defaults", () -> w.settings.get("alarms", null) == null);
            Gui.press(settings, "Zpět");
        } finally {
            Gui.close(w);
            socat.destroy();
            socat.waitFor();
        }
    }

    /** Opens Nastavení › Alarmy… and returns the settings dialog behind it. */
    private static JDialog alarms(MainWindow w) throws Exception {
        Gui.press(w, "Nastavení");
        JDialog settings = Gui.dialog(SETTINGS);
        Gui.press(settings, "Alarmy");
        return settings;
    }

    /**
     * Opens the vehicles dialog, selects the given row (where -1 clears the selection), presses
     * the option and waits for the dialog to close.
     */
    private static void vehicles(MainWindow w, int row, String option) throws Exception {
        Gui.later(w::vehiclesDialog);
        JDialog d = Gui.dialog("Vozidla");
        Gui.onEdt(() -> { Gui.find(d, JList.class).get(0).setSelectedIndex(row); return null; });
        Gui.click(d, option);
        Gui.waitFor("vehicles closed", () -> !d.isShowing());
    }

    /**
     * Reads the message of the dialog's first option pane on the event thread. String.valueOf
     * turns the Object message into text for the assertions.
     */
    private static String message(JDialog d) throws Exception {
        return Gui.onEdt(() -> String.valueOf(Gui.find(d, JOptionPane.class).get(0).getMessage()));
    }
}
