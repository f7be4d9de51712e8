/*
 * Produces synthetic metric values and ready-made diagnostic reports so the application can run
 * without a vehicle. values derives every metric from one time parameter through sine waves of
 * different periods, and several metrics are built from shared speed and load terms so related
 * readings move together. report fills a DiagnosticReport with fixed identifiers and fault codes
 * and takes its freeze-frame and history values from values at t = 30, so it is identical on each
 * call. mode06 adds test results to an existing report by passing a fixed byte array through
 * Diagnostics.mode06. The class holds no state; all methods are static.
 */
package cz.daltabex.obdmonitor.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Vrací fiktivní, ale věrohodná data pro {@link Metric} a
 * diagnostiku — pro zkoušení aplikace bez auta. Počítá se podle plynulé proměnné
 * času {@code t} (v sekundách), takže se hodnoty pěkně plynule hýbou.
 */
public final class DemoData {
    /**
     * Only static methods; no instances.
     */
    private DemoData() {}

    /** Aktuální fiktivní hodnota pro každou metriku v čase {@code t} (s). */
    public static Map<Metric, Double> values(double t) {
        // EnumMap keeps keys in enum declaration order, and the loop puts an entry for every
        // constant, so callers find a value for each metric.
        Map<Metric, Double> m = new EnumMap<>(Metric.class);
        // Speed swings between 10 and 90 with a period of about 75 s (2π·12).
        double speed = Math.max(0, 50 + 40 * Math.sin(t / 12.0));
        // Load swings between 10 and 60 with a period of about 31 s and feeds the load-dependent
        // cases below.
        double load = 35 + 25 * Math.sin(t / 5.0);
        // RPM follows speed with a faster ripple; at t = 0 speed is 50 and rpm 800 + 1200 = 2000.
        double rpm = 800 + speed * 24 + 180 * Math.sin(t);
        for (Metric mt : Metric.values()) {
            double v;
            // Metrics without their own case fall to default; grouped cases such as the bank-2
            // variants share one formula and so report identical values.
            switch (mt) {
                case SPEED:           v = speed; break;
                case RPM:             v = rpm; break;
                case COOLANT:         v = 86 + 3 * Math.sin(t / 40.0); break;
                case OIL_TEMP:        v = 96 + 3 * Math.sin(t / 30.0); break;
                case LOAD:            v = load; break;
                case ABS_LOAD:        v = load * 0.9; break;
                case THROTTLE:        v = 22 + 18 * Math.sin(t / 6.0); break;
                // MAF and fuel rate rise linearly with speed: speed 50 gives 14.0 and 3.7.
                case MAF:             v = 4.0 + speed / 5.0; break;
                case MAP:             v = 92 + 35 * Math.sin(t / 4.0); break;
                case INTAKE_TEMP:     v = 24 + 4 * Math.sin(t / 20.0); break;
                case VOLTAGE:         v = 14.2 + 0.1 * Math.sin(t / 3.0); break;
                case FUEL_RATE:       v = 0.8 + speed * 0.058; break;
                case FUEL_LEVEL:      v = 62; break;
                case SHORT_TRIM:
                case SHORT_TRIM_B2:   v = 2.0 * Math.sin(t / 3.0); break;
                case LONG_TRIM:
                case LONG_TRIM_B2:    v = -1.2; break;
                case O2:
                case O2_B2S1:         v = 0.45 + 0.35 * Math.sin(t * 3.0); break;
                case O2_B1S2:
                case O2_B2S2:         v = 0.68 + 0.020 * Math.sin(t / 7.0); break;
                case LAMBDA:
                case LAMBDA2:
                case COMMANDED_LAMBDA: v = 1.0 + 0.015 * Math.sin(t / 2.0); break;
                case CYL_FUEL_RATE:   v = 12 + load * 0.25; break;
                case LAMBDA_CURRENT:  v = 0.02 * Math.sin(t / 2.0); break;
                case TIMING:          v = 12 + 5 * Math.sin(t / 4.0); break;
                case EGR:             v = 20 + 10 * Math.sin(t / 5.0); break;
                case EGR_ERROR:       v = 2 * Math.sin(t / 3.0); break;
                case FUEL_SYSTEM:     v = 2; break;       // zavřená smyčka
                case FUEL_PRESSURE:   v = 380; break;
                case RAIL_PRESSURE:
                // Speed 50 and load 35 give 350 + 450 + 140 = 940.
                case RAIL_PRESSURE_ABS: v = 350 + speed * 9 + load * 4; break;
                case RAIL_PRESSURE_REL: v = 380 + 10 * Math.sin(t); break;
                case INJECTION_TIMING: v = -2 + 3 * Math.sin(t / 5.0); break;
                case ETHANOL:         v = 5; break;
                case BARO:            v = 98; break;
                case AMBIENT_TEMP:    v = 14; break;
                case REL_THROTTLE:
                case THROTTLE_CMD:    v = 20 + 18 * Math.sin(t / 6.0); break;
                case PEDAL_D:
                case REL_PEDAL:       v = Math.max(0, 18 + 18 * Math.sin(t / 6.0)); break;
                case PEDAL_E:         v = Math.max(0, 9 + 9 * Math.sin(t / 6.0)); break;
                case TORQUE_DEMAND:   v = load * 0.8; break;
                case TORQUE_ACTUAL:   v = load * 0.78; break;
                case TORQUE_REF:      v = 320; break;
                case CAT_B1S1:
                case CAT_B2S1:        v = 480 + load * 3 + 20 * Math.sin(t / 9.0); break;
                case CAT_B1S2:
                case CAT_B2S2:        v = 430 + load * 2.5; break;
                // Diesel / turbo
                case BOOST_CMD_A:
                case BOOST_CMD_B:     v = 100 + load * 1.4; break;
                case BOOST_ACT_A:
                case BOOST_ACT_B:     v = 100 + load * 1.4 - 4 + 5 * Math.sin(t * 1.3); break;
                case VGT_CMD_A:       v = 45 + 20 * Math.sin(t / 5.0); break;
                case VGT_ACT_A:       v = 44 + 20 * Math.sin(t / 5.0 - 0.2); break;
                case WASTEGATE_CMD_A: v = 30 + 15 * Math.sin(t / 5.0); break;
                case WASTEGATE_ACT_A: v = 29 + 15 * Math.sin(t / 5.0 - 0.2); break;
                case TURBO_RPM_A:     v = 60000 + load * 1500; break;
                case CHARGE_AIR_TEMP: v = 32 + 8 * Math.sin(t / 15.0); break;
                case EXHAUST_PRESSURE: v = 110 + load * 0.6; break;
                case EGT_B1S1:
                case EGT_B2S1:        v = 320 + load * 4 + 15 * Math.sin(t / 4.0); break;
                case EGT_B1S2:
                case EGT_B2S2:        v = 280 + load * 3.5; break;
                case EGT_B1S3:        v = 250 + load * 3; break;
                case EGT_B1S4:        v = 220 + load * 2.5; break;
                case DPF_DELTA_P:     v = 1.2 + speed * 0.02 + 0.2 * Math.sin(t / 3.0); break;
                case DPF_INLET_P:     v = 104 + load * 0.3; break;
                case DPF_OUTLET_P:    v = 101 + load * 0.1; break;
                case DPF_INLET_T:     v = 300 + load * 3.6; break;
                case DPF_OUTLET_T:    v = 290 + load * 3.2; break;
                // Runtime is t in whole seconds.
                case RUNTIME:         v = Math.floor(t); break;
                case DIST_MIL:
                case TIME_MIL:        v = 0; break;
                case WARMUPS:         v = 37; break;
                case DIST_CLEARED:    v = 1234; break;
                case TIME_CLEARED:    v = 4321; break;
                case ODOMETER:        v = 123456.7; break;
                // Midpoint of min..max with an amplitude of one eighth of the span, so a range
                // 0..100 gives 50 ± 12.5 with a period of about 44 s.
                default:              v = (mt.min + mt.max) / 2.0 + (mt.max - mt.min) / 8.0 * Math.sin(t / 7.0);
            }
            m.put(mt, v);
        }
        return m;
    }

    /** Fiktivní diagnostický report — pro zkoušku bez auta. */
    public static DiagnosticReport report(String vehicle) {
        // demo marks the report as simulated.
        DiagnosticReport r = new DiagnosticReport();
        r.demo = true;
        // A null vehicle becomes an empty string.
        r.vehicle = vehicle == null ? "" : vehicle;
        r.adapter = "Simulovaná data";
        r.protocol = "DEMO";
        r.ecu = "7E8";
        r.vin = "DEMO0CARLOG000001";
        r.ecuName = "ECM - EngineControl (DEMO)";
        r.calIds.add("DEMO-CAL-0001");
        r.cvns.add("1A2B3C4D");
        r.obdStandard = Diagnostics.obdStandard(6);
        r.fuelType = Diagnostics.fuelType(1);
        // Fixed byte arrays go through Diagnostics.readiness to fill the two readiness fields.
        r.readiness = Diagnostics.readiness(new byte[]{(byte) 0x81, 0x07, (byte) 0xE5, 0x20});
        r.readinessCycle = Diagnostics.readiness(new byte[]{0x00, 0x07, (byte) 0xE5, (byte) 0xA1});
        // The same code appears in the confirmed and permanent groups, while pending holds a
        // different one.
        r.confirmed = new DiagnosticReport.DtcGroup("Potvrzené závady (Mode 03)", Collections.singletonList("P0420"), "1 kód", true);
        r.pending = new DiagnosticReport.DtcGroup("Čekající závady (Mode 07)", Collections.singletonList("P0171"), "1 kód", true);
        r.permanent = new DiagnosticReport.DtcGroup("Trvalé závady (Mode 0A)", Collections.singletonList("P0420"), "1 kód", true);
        // A second ECU entry with its own groups; otherEcusChecked is set together with adding it.
        DiagnosticReport.EcuDtcs other = new DiagnosticReport.EcuDtcs("7E9", "Převodovka");
        other.confirmed = new DiagnosticReport.DtcGroup("Potvrzené", Collections.singletonList("P0715"), "1 kód", true);
        other.pending = new DiagnosticReport.DtcGroup("Čekající", Collections.emptyList(), "žádné", true);
        other.permanent = new DiagnosticReport.DtcGroup("Trvalé", Collections.emptyList(), "žádné", true);
        r.otherEcus.add(other); r.otherEcusChecked = true;
        r.freezeDtc = "P0420";
        // Sampling at the fixed t = 30 makes freeze and history deterministic; speed there is 50 +
        // 40·sin 2.5 ≈ 73.9.
        Map<Metric, Double> v = values(30);
        for (Metric mt : new Metric[]{Metric.FUEL_SYSTEM, Metric.LOAD, Metric.COOLANT, Metric.SHORT_TRIM, Metric.LONG_TRIM, Metric.MAP, Metric.RPM, Metric.SPEED, Metric.TIMING, Metric.INTAKE_TEMP, Metric.MAF, Metric.THROTTLE}) {
            r.freeze.add(new Diagnostics.FreezeValue(mt, v.get(mt)));
        }
        // These history metrics all come from constant cases in values, so they are the same at
        // any t.
        for (Metric mt : new Metric[]{Metric.DIST_MIL, Metric.TIME_MIL, Metric.WARMUPS, Metric.DIST_CLEARED, Metric.TIME_CLEARED, Metric.ODOMETER}) {
            r.history.add(new Diagnostics.FreezeValue(mt, v.get(mt)));
        }
        r.notes.add("DEMO · simulovaný report pro vyzkoušení aplikace bez auta.");
        return r;
    }

    /** Hotové výsledky Mode 06 (průběžný monitor) s fiktivními hodnotami + vyhodnocení. */
    public static void mode06(DiagnosticReport r) {
        // Fixed input for Diagnostics.mode06; the result is copied into a new ArrayList, so
        // r.mode06 is a separate mutable list.
        byte[] d = {
            0x46, 0x01, (byte) 0x81, 0x0A, 0x00, (byte) 0xE6,
            0x00, 0x00, 0x01, (byte) 0xF4, 0x21, (byte) 0x80,
            0x01, 0x00, 0x46, 0x00, 0x50, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xA2, 0x0B, 0x24,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x0A
        };
        r.mode06 = new ArrayList<>(Diagnostics.mode06(d));
        int fails = 0;
        // Counts the results whose pass flag is false.
        for (Diagnostics.TestResult t : r.mode06) if (!t.pass) fails++;
        // With 3 results and 1 failing the status reads "DEMO · 3 výsledků · 1 mimo limit"; with
        // no failures the suffix is left out.
        r.mode06Status = "DEMO · " + r.mode06.size() + " výsledků" + (fails > 0 ? " · " + fails + " mimo limit" : "");
    }
}
