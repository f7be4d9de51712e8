/*
 * Catalogues the OBD Mode 01 values the monitor reads. Each constant bundles its PID, the minimum
 * reply length its decoder needs, a display group, label, unit, range, display precision and a
 * decoding lambda built from the private byte helpers at the bottom. Callers pass the data bytes
 * of a PID reply to decode, which checks the length and then runs the lambda. format turns the
 * resulting double into text, while command and csvColumn give the request string and CSV header.
 * Several constants share one PID, so forPid lets one reply feed all of them; for masked PIDs each
 * constant tests its own validity bit in byte 0 and yields NaN when it is clear.
 */
package cz.daltabex.obdmonitor.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Katalog hodnot čtených přes OBD (Mode 01).
 * Každá hodnota umí sama dekódovat odpověď PID, naformátovat se pro lidi i popsat jednotkou.
 */
public enum Metric {
    /**
     * Two bytes are read big-endian and divided by 4, so bytes 0x1A 0xF8 give 6904 / 4 = 1726 rpm.
     */
    RPM("rpm", 0x0C, 2, Group.ENGINE, "Otáčky motoru", "ot/min", 0, 8000, 0,
            bytes -> u16(bytes, 0) / 4.0),
    SPEED("speed", 0x0D, 1, Group.ENGINE, "Rychlost", "km/h", 0, 180, 0,
            bytes -> u8(bytes, 0)),
    /**
     * Temperatures subtract 40 from the raw byte, so 0x5A (90) reads as 50 °C and 0 reads as -40,
     * below the listed minimum of -20; decode does not apply min or max.
     */
    COOLANT("coolant", 0x05, 1, Group.ENGINE, "Chladicí kapalina", "°C", -20, 130, 0,
            bytes -> u8(bytes, 0) - 40),
    LOAD("load", 0x04, 1, Group.ENGINE, "Zatížení motoru", "%", 0, 100, 0,
            bytes -> pct(bytes, 0)),
    THROTTLE("throttle", 0x11, 1, Group.CONTROL, "Poloha klapky", "%", 0, 100, 0,
            bytes -> pct(bytes, 0)),
    INTAKE_TEMP("intakeTemp", 0x0F, 1, Group.AIR, "Nasávaný vzduch", "°C", -20, 100, 0,
            bytes -> u8(bytes, 0) - 40),
    MAP("map", 0x0B, 1, Group.AIR, "Tlak v sání · absolutní", "kPa", 0, 255, 0,
            bytes -> u8(bytes, 0)),
    MAF("maf", 0x10, 2, Group.AIR, "Hmotnost vzduchu · MAF", "g/s", 0, 120, 2,
            bytes -> u16(bytes, 0) / 100.0),
    SHORT_TRIM("shortTrim", 0x06, 1, Group.MIXTURE, "Krátkodobá korekce · STFT B1", "%", -30, 30, 1,
            bytes -> trim(bytes, 0)),
    LONG_TRIM("longTrim", 0x07, 1, Group.MIXTURE, "Dlouhodobá korekce · LTFT B1", "%", -30, 30, 1,
            bytes -> trim(bytes, 0)),
    O2("o2", 0x14, 2, Group.MIXTURE, "Lambda sonda B1S1 · napětí", "V", 0, 1.3, 3,
            bytes -> u8(bytes, 0) / 200.0),
    /**
     * Length is 4 but only bytes 0 and 1 are read, because length is a minimum the reply must
     * reach rather than the count of bytes consumed; raw 32768 gives λ 1.0.
     */
    LAMBDA("lambda", 0x24, 4, Group.MIXTURE, "Širokopásmová sonda 1 · poměr", "λ", 0.6, 1.6, 3,
            bytes -> u16(bytes, 0) / 32768.0),
    COMMANDED_LAMBDA("commandedLambda", 0x44, 2, Group.MIXTURE, "Požadovaný poměr směsi", "λ", 0.6, 1.6, 3,
            bytes -> u16(bytes, 0) / 32768.0),
    /**
     * Byte 148 gives 148 / 2 - 64 = 10 °.
     */
    TIMING("timing", 0x0E, 1, Group.ENGINE, "Předstih zážehu", "°", -30, 60, 1,
            bytes -> u8(bytes, 0) / 2.0 - 64),
    VOLTAGE("voltage", 0x42, 2, Group.AMBIENT, "Napětí řídicí jednotky", "V", 10, 16, 2,
            bytes -> u16(bytes, 0) / 1000.0),
    FUEL_LEVEL("fuelLevel", 0x2F, 1, Group.FUEL, "Hladina paliva", "%", 0, 100, 0,
            bytes -> pct(bytes, 0)),
    FUEL_RATE("fuelRate", 0x5E, 2, Group.FUEL, "Průtok paliva z ECU", "l/h", 0, 40, 2,
            bytes -> u16(bytes, 0) / 20.0),
    OIL_TEMP("oilTemp", 0x5C, 1, Group.ENGINE, "Teplota oleje", "°C", -20, 150, 0,
            bytes -> u8(bytes, 0) - 40),
    EGR("egr", 0x2C, 1, Group.EXHAUST, "Požadovaná recirkulace EGR", "%", 0, 100, 1,
            bytes -> pct(bytes, 0)),
    EGR_ERROR("egrError", 0x2D, 1, Group.EXHAUST, "Odchylka EGR", "%", -100, 100, 1,
            bytes -> trim(bytes, 0)),
    /**
     * The raw byte is returned unscaled; format prints it through fuelSystem instead of as a
     * number, and the empty unit gives the CSV column fuelSystem_.
     */
    FUEL_SYSTEM("fuelSystem", 0x03, 1, Group.MIXTURE, "Regulace směsi · smyčka", "", 0, 16, 0,
            bytes -> u8(bytes, 0)),
    SHORT_TRIM_B2("shortTrimB2", 0x08, 1, Group.MIXTURE, "Krátkodobá korekce · STFT B2", "%", -30, 30, 1,
            bytes -> trim(bytes, 0)),
    LONG_TRIM_B2("longTrimB2", 0x09, 1, Group.MIXTURE, "Dlouhodobá korekce · LTFT B2", "%", -30, 30, 1,
            bytes -> trim(bytes, 0)),
    O2_B1S2("o2B1S2", 0x15, 2, Group.MIXTURE, "Lambda sonda B1S2 · za katalyzátorem", "V", 0, 1.3, 3,
            bytes -> u8(bytes, 0) / 200.0),
    O2_B2S1("o2B2S1", 0x18, 2, Group.MIXTURE, "Lambda sonda B2S1 · napětí", "V", 0, 1.3, 3,
            bytes -> u8(bytes, 0) / 200.0),
    O2_B2S2("o2B2S2", 0x19, 2, Group.MIXTURE, "Lambda sonda B2S2 · za katalyzátorem", "V", 0, 1.3, 3,
            bytes -> u8(bytes, 0) / 200.0),
    /**
     * Reads bytes 2 and 3 of the same 0x34 reply that LAMBDA2 reads from bytes 0 and 1; raw 0x8100
     * (33024) gives 33024 / 256 - 128 = 1.0 mA.
     */
    LAMBDA_CURRENT("lambdaCurrent", 0x34, 4, Group.MIXTURE, "Širokopásmová sonda 1 · proud", "mA", -5, 5, 2,
            bytes -> u16(bytes, 2) / 256.0 - 128),
    FUEL_PRESSURE("fuelPressure", 0x0A, 1, Group.FUEL, "Tlak paliva · přetlak", "kPa", 0, 765, 0,
            bytes -> u8(bytes, 0) * 3),
    RAIL_PRESSURE_REL("railPressureRel", 0x22, 2, Group.FUEL, "Tlak v railu · vůči sání", "kPa", 0, 5177, 0,
            bytes -> u16(bytes, 0) * 0.079),
    RAIL_PRESSURE("railPressure", 0x23, 2, Group.FUEL, "Tlak v railu · přetlak", "bar", 0, 2500, 0,
            bytes -> u16(bytes, 0) / 10.0),
    RAIL_PRESSURE_ABS("railPressureAbs", 0x59, 2, Group.FUEL, "Tlak v railu · absolutní", "bar", 0, 2500, 0,
            bytes -> u16(bytes, 0) / 10.0),
    INJECTION_TIMING("injectionTiming", 0x5D, 2, Group.FUEL, "Počátek vstřiku", "°", -30, 30, 2,
            bytes -> u16(bytes, 0) / 128.0 - 210),
    ETHANOL("ethanol", 0x52, 1, Group.FUEL, "Podíl etanolu v palivu", "%", 0, 100, 0,
            bytes -> pct(bytes, 0)),
    BARO("baro", 0x33, 1, Group.AMBIENT, "Atmosférický tlak", "kPa", 70, 110, 0,
            bytes -> u8(bytes, 0)),
    AMBIENT_TEMP("ambientTemp", 0x46, 1, Group.AMBIENT, "Venkovní teplota", "°C", -30, 50, 0,
            bytes -> u8(bytes, 0) - 40),
    /**
     * A two-byte value scaled like pct, so it can exceed 100: raw 510 gives 200 %.
     */
    ABS_LOAD("absLoad", 0x43, 2, Group.ENGINE, "Absolutní zatížení", "%", 0, 200, 0,
            bytes -> u16(bytes, 0) * 100.0 / 255.0),
    REL_THROTTLE("relThrottle", 0x45, 1, Group.CONTROL, "Relativní poloha klapky", "%", 0, 100, 0,
            bytes -> pct(bytes, 0)),
    THROTTLE_CMD("throttleCmd", 0x4C, 1, Group.CONTROL, "Požadovaná poloha klapky", "%", 0, 100, 0,
            bytes -> pct(bytes, 0)),
    PEDAL_D("pedalD", 0x49, 1, Group.CONTROL, "Plynový pedál · snímač D", "%", 0, 100, 0,
            bytes -> pct(bytes, 0)),
    PEDAL_E("pedalE", 0x4A, 1, Group.CONTROL, "Plynový pedál · snímač E", "%", 0, 100, 0,
            bytes -> pct(bytes, 0)),
    REL_PEDAL("relPedal", 0x5A, 1, Group.CONTROL, "Relativní poloha pedálu", "%", 0, 100, 0,
            bytes -> pct(bytes, 0)),
    /**
     * The offset of 125 lets one byte cover -125..130 %, and raw 125 reads as 0 %.
     */
    TORQUE_DEMAND("torqueDemand", 0x61, 1, Group.CONTROL, "Požadovaný moment", "%", -125, 130, 0,
            bytes -> u8(bytes, 0) - 125),
    TORQUE_ACTUAL("torqueActual", 0x62, 1, Group.CONTROL, "Skutečný moment", "%", -125, 130, 0,
            bytes -> u8(bytes, 0) - 125),
    TORQUE_REF("torqueRef", 0x63, 2, Group.CONTROL, "Referenční moment motoru", "Nm", 0, 1000, 0,
            bytes -> u16(bytes, 0)),
    /**
     * Raw 0x1F40 (8000) gives 8000 / 10 - 40 = 760 °C.
     */
    CAT_B1S1("catB1S1", 0x3C, 2, Group.EXHAUST, "Katalyzátor B1 · před", "°C", 0, 1000, 0,
            bytes -> u16(bytes, 0) / 10.0 - 40),
    CAT_B2S1("catB2S1", 0x3D, 2, Group.EXHAUST, "Katalyzátor B2 · před", "°C", 0, 1000, 0,
            bytes -> u16(bytes, 0) / 10.0 - 40),
    CAT_B1S2("catB1S2", 0x3E, 2, Group.EXHAUST, "Katalyzátor B1 · za", "°C", 0, 1000, 0,
            bytes -> u16(bytes, 0) / 10.0 - 40),
    CAT_B2S2("catB2S2", 0x3F, 2, Group.EXHAUST, "Katalyzátor B2 · za", "°C", 0, 1000, 0,
            bytes -> u16(bytes, 0) / 10.0 - 40),
    // První bajt odpovědi nese bitmasku platnosti; bez nastaveného bitu je hodnota NaN.
    BOOST_CMD_A("boostCmdA", 0x70, 3, Group.AIR, "Plnicí tlak A · požadovaný", "kPa", 0, 300, 0,
            bytes -> bit(bytes, 0) ? u16(bytes, 1) * 0.03125 : Double.NaN),
    /**
     * In masked replies byte 0 is the bit mask and each value sits at a fixed offset behind it.
     * Length is the last byte this constant reads plus one, so BOOST_ACT_A (bytes 3 and 4) needs 5
     * while BOOST_CMD_A needs only 3. With mask 0x05 the two commanded values decode and the two
     * actual ones are NaN. The scale 0.03125 is 1/32, so raw 3200 gives 100 kPa.
     */
    BOOST_ACT_A("boostActA", 0x70, 5, Group.AIR, "Plnicí tlak A · skutečný", "kPa", 0, 300, 0,
            bytes -> bit(bytes, 1) ? u16(bytes, 3) * 0.03125 : Double.NaN),
    BOOST_CMD_B("boostCmdB", 0x70, 7, Group.AIR, "Plnicí tlak B · požadovaný", "kPa", 0, 300, 0,
            bytes -> bit(bytes, 2) ? u16(bytes, 5) * 0.03125 : Double.NaN),
    BOOST_ACT_B("boostActB", 0x70, 9, Group.AIR, "Plnicí tlak B · skutečný", "kPa", 0, 300, 0,
            bytes -> bit(bytes, 3) ? u16(bytes, 7) * 0.03125 : Double.NaN),
    /**
     * Single-byte percentages behind the mask use pct at offset 1 or 2 instead of 0.
     */
    VGT_CMD_A("vgtCmdA", 0x71, 2, Group.AIR, "Geometrie turba A · požadovaná", "%", 0, 100, 0,
            bytes -> bit(bytes, 0) ? pct(bytes, 1) : Double.NaN),
    VGT_ACT_A("vgtActA", 0x71, 3, Group.AIR, "Geometrie turba A · skutečná", "%", 0, 100, 0,
            bytes -> bit(bytes, 1) ? pct(bytes, 2) : Double.NaN),
    WASTEGATE_CMD_A("wastegateCmdA", 0x72, 2, Group.AIR, "Wastegate A · požadovaný", "%", 0, 100, 0,
            bytes -> bit(bytes, 0) ? pct(bytes, 1) : Double.NaN),
    WASTEGATE_ACT_A("wastegateActA", 0x72, 3, Group.AIR, "Wastegate A · skutečný", "%", 0, 100, 0,
            bytes -> bit(bytes, 1) ? pct(bytes, 2) : Double.NaN),
    /**
     * Raw 5000 × 10 gives 50 000 rpm.
     */
    TURBO_RPM_A("turboRpmA", 0x74, 3, Group.AIR, "Otáčky turba A", "ot/min", 0, 250_000, 0,
            bytes -> bit(bytes, 0) ? u16(bytes, 1) * 10.0 : Double.NaN),
    /**
     * One temperature byte follows the mask at offset 1, with the usual -40 offset.
     */
    CHARGE_AIR_TEMP("chargeAirTemp", 0x77, 2, Group.AIR, "Za mezichladičem B1S1", "°C", -20, 120, 0,
            bytes -> bit(bytes, 0) ? u8(bytes, 1) - 40 : Double.NaN),
    EXHAUST_PRESSURE("exhaustPressure", 0x73, 3, Group.EXHAUST, "Tlak výfukových plynů B1", "kPa", 0, 300, 1,
            bytes -> bit(bytes, 0) ? u16(bytes, 1) * 0.01 : Double.NaN),
    EGT_B1S1("egtB1S1", 0x78, 3, Group.EXHAUST, "Teplota výfuku B1 · snímač 1", "°C", 0, 1000, 0,
            bytes -> bit(bytes, 0) ? u16(bytes, 1) / 10.0 - 40 : Double.NaN),
    EGT_B1S2("egtB1S2", 0x78, 5, Group.EXHAUST, "Teplota výfuku B1 · snímač 2", "°C", 0, 1000, 0,
            bytes -> bit(bytes, 1) ? u16(bytes, 3) / 10.0 - 40 : Double.NaN),
    EGT_B1S3("egtB1S3", 0x78, 7, Group.EXHAUST, "Teplota výfuku B1 · snímač 3", "°C", 0, 1000, 0,
            bytes -> bit(bytes, 2) ? u16(bytes, 5) / 10.0 - 40 : Double.NaN),
    EGT_B1S4("egtB1S4", 0x78, 9, Group.EXHAUST, "Teplota výfuku B1 · snímač 4", "°C", 0, 1000, 0,
            bytes -> bit(bytes, 3) ? u16(bytes, 7) / 10.0 - 40 : Double.NaN),
    EGT_B2S1("egtB2S1", 0x79, 3, Group.EXHAUST, "Teplota výfuku B2 · snímač 1", "°C", 0, 1000, 0,
            bytes -> bit(bytes, 0) ? u16(bytes, 1) / 10.0 - 40 : Double.NaN),
    EGT_B2S2("egtB2S2", 0x79, 5, Group.EXHAUST, "Teplota výfuku B2 · snímač 2", "°C", 0, 1000, 0,
            bytes -> bit(bytes, 1) ? u16(bytes, 3) / 10.0 - 40 : Double.NaN),
    // Diferenční tlak je se znaménkem (signed 16 bitů).
    DPF_DELTA_P("dpfDeltaP", 0x7A, 3, Group.EXHAUST, "DPF B1 · diferenční tlak", "kPa", -5, 50, 2,
            bytes -> bit(bytes, 0) ? s16(bytes, 1) * 0.01 : Double.NaN),
    DPF_INLET_P("dpfInletP", 0x7A, 5, Group.EXHAUST, "DPF B1 · tlak na vstupu", "kPa", 0, 300, 1,
            bytes -> bit(bytes, 1) ? u16(bytes, 3) * 0.01 : Double.NaN),
    DPF_OUTLET_P("dpfOutletP", 0x7A, 7, Group.EXHAUST, "DPF B1 · tlak na výstupu", "kPa", 0, 300, 1,
            bytes -> bit(bytes, 2) ? u16(bytes, 5) * 0.01 : Double.NaN),
    DPF_INLET_T("dpfInletT", 0x7C, 3, Group.EXHAUST, "DPF B1 · teplota na vstupu", "°C", 0, 900, 0,
            bytes -> bit(bytes, 0) ? u16(bytes, 1) / 10.0 - 40 : Double.NaN),
    DPF_OUTLET_T("dpfOutletT", 0x7C, 5, Group.EXHAUST, "DPF B1 · teplota na výstupu", "°C", 0, 900, 0,
            bytes -> bit(bytes, 1) ? u16(bytes, 3) / 10.0 - 40 : Double.NaN),
    /**
     * Counters in HISTORY are returned as raw integers without scaling.
     */
    RUNTIME("runtime", 0x1F, 2, Group.HISTORY, "Doba od startu motoru", "s", 0, 7200, 0,
            bytes -> u16(bytes, 0)),
    DIST_MIL("distMil", 0x21, 2, Group.HISTORY, "Ujeto s rozsvícenou kontrolkou", "km", 0, 1000, 0,
            bytes -> u16(bytes, 0)),
    TIME_MIL("timeMil", 0x4D, 2, Group.HISTORY, "Provoz s rozsvícenou kontrolkou", "min", 0, 1000, 0,
            bytes -> u16(bytes, 0)),
    WARMUPS("warmups", 0x30, 1, Group.HISTORY, "Zahřátí od smazání závad", "×", 0, 255, 0,
            bytes -> u8(bytes, 0)),
    DIST_CLEARED("distCleared", 0x31, 2, Group.HISTORY, "Ujeto od smazání závad", "km", 0, 10000, 0,
            bytes -> u16(bytes, 0)),
    TIME_CLEARED("timeCleared", 0x4E, 2, Group.HISTORY, "Provoz od smazání závad", "min", 0, 10000, 0,
            bytes -> u16(bytes, 0)),
    // 01 A6 vrací 32bitový počet v desetinách km.
    ODOMETER("odometer", 0xA6, 4, Group.HISTORY, "Počítadlo kilometrů (ECU)", "km", 0, 500_000, 1,
            bytes -> (u16(bytes, 0) * 65536L + u16(bytes, 2)) / 10.0),
    /**
     * Shares PID 0x34 with LAMBDA_CURRENT but declares length 2, so a two-byte reply passes this
     * check while LAMBDA_CURRENT would reject it.
     */
    LAMBDA2("lambda34", 0x34, 2, Group.MIXTURE, "Širokopásmová sonda 1 · poměr (proud)", "λ", 0.6, 1.6, 3,
            bytes -> u16(bytes, 0) / 32768.0),
    /**
     * Raw 320 / 32 gives 10 mg per stroke.
     */
    CYL_FUEL_RATE("cylFuelRate", 0xA2, 2, Group.FUEL, "Vstřik na válec a zdvih", "mg/zdvih", 0, 100, 2,
            bytes -> u16(bytes, 0) / 32.0),
    /**
     * A new constant goes before this semicolon, and its position sets its order in values(), in
     * forPid results and in byKey's first-match search.
     */
    ;

    /**
     * Display categories, each constant belonging to exactly one; label holds the heading text.
     */
    public enum Group {
        ENGINE("Motor"),
        FUEL("Palivo a spotřeba"),
        MIXTURE("Směs a lambda sondy"),
        AIR("Sání a turbo"),
        EXHAUST("Výfuk, katalyzátor a DPF"),
        CONTROL("Pedál, klapka a moment"),
        AMBIENT("Okolí a elektro"),
        HISTORY("Provoz a historie");

        public final String label;

        Group(String label) {
            this.label = label;
        }
    }

    /**
     * Keys must stay unique, because byKey and byKeyOrNull return the first constant in
     * declaration order with an equal key.
     */
    public final String key;       // klíč pro CSV sloupec a vyhledávání
    /**
     * Not unique across constants; see forPid.
     */
    public final int pid;
    /**
     * decode checks this as a minimum before the lambda runs; for masked PIDs it counts only up to
     * the last byte this constant reads, so constants sharing a PID differ.
     */
    public final int length;       // délka datové části odpovědi v bytech
    public final Group group;
    public final String label;
    public final String unit;
    /**
     * min and max are bounds carried per constant; neither decode nor format clamps to them.
     */
    public final double min;
    public final double max;
    /**
     * Fed into the %.Nf pattern in format, where 0 prints whole numbers.
     */
    public final int decimals;     // přesnost zobrazení
    /**
     * Each lambda indexes bytes directly and relies on decode having checked length first.
     */
    private final Decoder decoder;

    /**
     * Package-private functional interface so the constant list can supply lambdas.
     */
    interface Decoder {
        double decode(byte[] bytes);
    }

    Metric(String key, int pid, int length, Group group, String label, String unit,
           double min, double max, int decimals, Decoder decoder) {
        this.key = key;
        this.pid = pid;
        this.length = length;
        this.group = group;
        this.label = label;
        this.unit = unit;
        this.min = min;
        this.max = max;
        this.decimals = decimals;
        this.decoder = decoder;
    }

    /**
     * Dekóduje datovou část odpovědi.
     */
    public double decode(byte[] bytes) {
        // Rejects null or short arrays with IllegalArgumentException naming the request, e.g.
        // 010C, so the lambdas never read past the end; longer arrays are accepted and the extra
        // bytes ignored.
        if (bytes == null || bytes.length < length) {
            throw new IllegalArgumentException("Neúplná odpověď PID " + command());
        }
        return decoder.decode(bytes);
    }

    /** True pro PID v rozsahu 0x70–0x9F. */
    public boolean masked() {
        // Only a range check; the constants here with PIDs 0x70 to 0x7C are the ones whose lambdas
        // test a bit in byte 0.
        return pid >= 0x70 && pid <= 0x9F;
    }

    public String command() {
        // Mode 01 prefix plus the PID as two uppercase hex digits, with Locale.US keeping them
        // ASCII: RPM gives 010C and ODOMETER gives 01A6.
        return String.format(Locale.US, "01%02X", pid);
    }

    public String format(double value) {
        // NaN, which masked decoders return when the validity bit is clear, shows as a dash.
        if (Double.isNaN(value)) {
            return "—";
        }
        // The value is truncated to int before lookup, so 2.0 gives the closed-loop text.
        if (this == FUEL_SYSTEM) {
            return fuelSystem((int) value);
        }
        // The Czech locale uses a decimal comma, so LAMBDA 0.875 with 3 decimals prints 0,875.
        return String.format(Locale.forLanguageTag("cs-CZ"), "%." + decimals + "f", value);
    }

    /** Název sloupce CSV včetně jednotky. */
    public String csvColumn() {
        // Slashes become underscores, so RPM gives rpm_ot_min and SPEED gives speed_km_h; other
        // characters such as ° are kept.
        return key + "_" + unit.replace("/", "_");
    }

    /**
     * Unknown keys fall back to RPM rather than failing, and so does null, since equals on a null
     * argument is false; use byKeyOrNull to detect a miss.
     */
    public static Metric byKey(String key) {
        for (Metric metric : values()) {
            if (metric.key.equals(key)) {
                return metric;
            }
        }
        return RPM;
    }

    /**
     * Same linear scan as byKey, but it returns null on a miss.
     */
    public static Metric byKeyOrNull(String key) {
        for (Metric metric : values()) {
            if (metric.key.equals(key)) {
                return metric;
            }
        }
        return null;
    }

    /** Veškeré hodnoty dodávané daným PID. */
    public static List<Metric> forPid(int pid) {
        // Returns a fresh mutable list in declaration order, empty when no constant uses the PID;
        // forPid(0x70) returns the four boost constants.
        List<Metric> found = new ArrayList<>();
        for (Metric metric : values()) {
            if (metric.pid == pid) {
                found.add(metric);
            }
        }
        return found;
    }

    /**
     * Each known code is a single bit, so combined or unknown values such as 3 fall to the default
     * and print as Kód 3.
     */
    static String fuelSystem(int code) {
        switch (code) {
            case 0: return "Neaktivní";
            case 1: return "Otevřená · studený";
            case 2: return "Uzavřená (lambda)";
            case 4: return "Otevřená · zátěž";
            case 8: return "Otevřená · porucha";
            case 16: return "Uzavřená · porucha";
            default: return "Kód " + code;
        }
    }

    private static int u8(byte[] b, int i) {
        // Masking undoes Java's signed byte, so 0xF0 stored as -16 becomes 240.
        return b[i] & 0xff;
    }

    /**
     * Big-endian, with the first byte as the high half. ODOMETER chains two of these and
     * multiplies the first by 65536 as a long, since a high half of 32768 or more would overflow
     * int. Bytes 00 01 E2 40 give 123456, shown as 12345.6 km.
     */
    private static int u16(byte[] b, int i) {
        return (u8(b, i) << 8) | u8(b, i + 1);
    }

    /** Signed 16bitová hodnota (doplňkový kód). */
    private static int s16(byte[] b, int i) {
        // Casting to short reinterprets bit 15 as the sign: 0xFF 0x9C gives 65436 and then -100,
        // which DPF_DELTA_P scales to -1.00 kPa.
        return (short) u16(b, i);
    }

    private static double pct(byte[] b, int i) {
        // Maps 0..255 onto 0..100 %, so 255 gives 100.0 and 128 gives about 50.2.
        return u8(b, i) * 100.0 / 255.0;
    }

    private static double trim(byte[] b, int i) {
        // Centres on 128: raw 128 is 0 %, 0 is -100 % and 255 is about 99.2 %.
        return (u8(b, i) - 128) * 100.0 / 128.0;
    }

    /** Bit s daným indexem (0 = nejnižší) z prvního bajtu odpovědi. */
    private static boolean bit(byte[] bytes, int index) {
        // Always tests byte 0 wherever the value sits, which is why masked value offsets start at
        // 1; mask 0x05 sets bits 0 and 2.
        return (bytes[0] & (1 << index)) != 0;
    }
}
