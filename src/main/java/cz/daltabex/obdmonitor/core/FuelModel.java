/*
 * Estimates fuel consumption in litres per hour from the latest OBD readings by trying sources in
 * a fixed order and returning the first one that applies. Fuel and Profile describe the vehicle.
 * inputs() lists the metrics a caller must poll for that profile, and compute() reads them through
 * Values and returns a Result holding the rate, a source code and a Czech explanation. Every
 * formula turns a mass flow in g/s into l/h by multiplying by 3600 and dividing by the fuel
 * density in g/l. A NaN rate means no estimate was possible, and the description then gives the
 * reason.
 */
package cz.daltabex.obdmonitor.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Odhad spotřeby paliva v l/h.
 *
 * Pořadí zdrojů:
 *
 * 1. PID 5E - průtok paliva přímo z ECU (neplatí pro LPG).
 * 2. PID A2 - množství vstřiku na válec. Spotřeba =
 *    vstřik * otáčky * válce / 2 * 3600 / hustota.
 * 3. Brzdění motorem: nízké zatížení při vyšších otáčkách znamená vypnutý
 *    vstřik a spotřebu 0.
 * 4. Vzduch z MAF, případně odhadnutý z tlaku v sání (MAP), teploty sání
 *    a objemu motoru:
 *    spotřeba = vzduch / (AFR * lambda) * 3600 / hustota.
 *    Přednost má skutečná lambda; bez ní (mimo naftu) požadovaná lambda,
 *    jinak předpoklad λ = 1, obojí s palivovými korekcemi.
 * 5. U LPG bez údaje o vzduchu přepočet z benzínového průtoku ECU.
 */
public final class FuelModel {

    /**
     * Each fuel carries the stoichiometric air/fuel mass ratio and the density that compute()
     * uses. UNKNOWN has NaN for both, but compute() returns before any formula when the fuel is
     * unknown, so those values are never used.
     */
    public enum Fuel {
        UNKNOWN("unknown", "Neurčeno", Double.NaN, Double.NaN),
        PETROL("petrol", "Benzín", 14.7, 745.0),
        DIESEL("diesel", "Nafta", 14.5, 832.0),
        LPG("lpg", "LPG", 15.5, 540.0),
        E85("e85", "E85 (etanol)", 9.8, 785.0);

        public final String key, label;
        /** Stechiometrický poměr vzduch/palivo a hustota v g/l. */
        public final double afr, density;

        Fuel(String key, String label, double afr, double density) {
            this.key = key; this.label = label; this.afr = afr; this.density = density;
        }

        /**
         * Linear search over the enum keys. Any unmatched key, including null because equals(null)
         * is false, yields UNKNOWN rather than an exception.
         */
        public static Fuel of(String key) {
            for (Fuel f : values()) {
                if (f.key.equals(key)) {
                    return f;
                }
            }
            return UNKNOWN;
        }

        /**
         * Only spark-ignition fuels get commanded lambda, fuel trims and ethanol content in
         * inputs(), and only they reach the commanded-lambda and λ = 1 fallbacks in compute().
         */
        public boolean sparkIgnition() {
            return this == PETROL || this == LPG || this == E85;
        }
    }

    public static final class Profile {
        public final Fuel fuel;
        public final boolean estimate;
        public final int cylinders;
        /** 0 znamená bez zadaného objemu; tehdy nelze odhadnout z tlaku v sání. */
        public final double displacementLitres;

        /**
         * A non-positive cylinder count falls back to 4, so the A2 injection formula never
         * multiplies by zero or by a negative count.
         */
        public Profile(Fuel fuel, boolean estimate, int cylinders, double displacementLitres) {
            this.fuel = fuel;
            this.estimate = estimate;
            this.cylinders = cylinders > 0 ? cylinders : 4;
            this.displacementLitres = displacementLitres;
        }
    }

    /** Čtení poslední dostupné hodnoty metriky. */
    public interface Values { double get(Metric metric); }

    public static final class Result {
        /** NaN, když spotřebu nelze určit. */
        public final double lph;
        /**
         * source is a fixed code naming the method used, such as ECU, ODHAD_MAF or NEDOSTUPNE, and
         * description is user-facing Czech text. estimated is true only for modelled results; it
         * is false for direct ECU values and for unavailable results.
         */
        public final String source, description;
        public final boolean estimated;

        Result(double lph, String source, String description, boolean estimated) {
            this.lph = lph; this.source = source; this.description = description;
            this.estimated = estimated;
        }
    }

    /**
     * Engine load at or below 2 %, together with rpm at or above the fuel-specific limit below, is
     * treated as injection cut-off.
     */
    static final double OVERRUN_LOAD = 2.0;
    static final double OVERRUN_RPM_PETROL = 1300.0;
    static final double OVERRUN_RPM_DIESEL = 1100.0;
    // Od této hodnoty je lambda na hranici rozsahu snímače.
    static final double LAMBDA_SENSOR_LIMIT = 1.95;
    // Průměrná účinnost plnění, ne maximální hodnota.
    static final double VOLUMETRIC_EFFICIENCY = 0.85;
    static final double ETHANOL_AFR = 9.0;
    static final double ETHANOL_DENSITY = 789.0;

    private FuelModel() {}

    /** Metriky, které je třeba číst pro výpočet spotřeby podle profilu. */
    public static List<Metric> inputs(Profile profile) {
        // The ECU rate, per-cylinder injection and rpm are always requested, because compute()
        // tries PID 5E and PID A2 even when estimation is off or the fuel is unknown.
        List<Metric> list = new ArrayList<>(Arrays.asList(
                Metric.FUEL_RATE, Metric.CYL_FUEL_RATE, Metric.RPM));
        if (profile.fuel == Fuel.UNKNOWN || !profile.estimate) {
            return list;
        }

        list.addAll(Arrays.asList(
                Metric.MAF, Metric.LAMBDA, Metric.LAMBDA2, Metric.LOAD));
        // Objem je volitelný; bez něj nechceme zbytečně tahat MAP/IAT navíc.
        if (profile.displacementLitres > 0) {
            list.addAll(Arrays.asList(Metric.MAP, Metric.INTAKE_TEMP));
        }
        // Diesel gets only MAF, lambda and load, since compute() stops without a result for diesel
        // before it would use commanded lambda or trims.
        if (profile.fuel.sparkIgnition()) {
            list.addAll(Arrays.asList(Metric.COMMANDED_LAMBDA, Metric.SHORT_TRIM,
                    Metric.LONG_TRIM, Metric.SHORT_TRIM_B2, Metric.LONG_TRIM_B2,
                    Metric.ETHANOL));
        }
        return list;
    }

    public static Result compute(Profile profile, Values values) {
        Fuel fuel = profile.fuel;
        // fuelRate is also kept for the LPG fallback at the end, where the ECU value is treated as
        // a petrol rate and converted.
        double fuelRate = values.get(Metric.FUEL_RATE);
        // U LPG odpovídá průtok z ECU benzínu, proto se přímo nepoužije.
        if (fuel != Fuel.LPG && ok(fuelRate)) {
            return new Result(fuelRate, "ECU", "Průtok paliva poskytuje řídicí jednotka (PID 5E).", false);
        }

        double afr = fuel.afr;
        double density = fuel.density;
        if (fuel.sparkIgnition()) {
            double ethanol = values.get(Metric.ETHANOL);
            // Při známém podílu etanolu se AFR a hustota počítají ze směsi
            // etanolu a benzínu; jinak platí nominální hodnoty paliva.
            if (ok(ethanol) && (fuel == Fuel.PETROL || fuel == Fuel.E85)) {
                // The percentage is clamped to 0..1, and LPG keeps its nominal values even when an
                // ethanol reading exists. Example for 85 %: ethanol mass 0.85 × 789 = 670.65 g,
                // petrol mass 0.15 × 745 = 111.75 g, density 782.4 g/l, and AFR (670.65 × 9 +
                // 111.75 × 14.7) / 782.4 ≈ 9.81, a mass-weighted average.
                double e = Math.max(0, Math.min(1, ethanol / 100.0));
                double ethanolMass = e * ETHANOL_DENSITY;
                double petrolMass = (1 - e) * Fuel.PETROL.density;
                density = ethanolMass + petrolMass;
                afr = (ethanolMass * ETHANOL_AFR + petrolMass * Fuel.PETROL.afr) / density;
            }
        }

        // U čtyřtaktu připadá na válec jeden vstřik za dvě otáčky.
        double cylRate = values.get(Metric.CYL_FUEL_RATE);
        double rpm = values.get(Metric.RPM);
        // This runs before the UNKNOWN and estimate checks, so an A2 reading is used even with
        // estimation switched off, which matches inputs().
        if (fuel != Fuel.UNKNOWN && fuel != Fuel.LPG && ok(cylRate) && ok(rpm)) {
            // Example: 20 mg per stroke, 2000 rpm and 4 cylinders give 0.02 × 33.33 × 4 / 2 ≈
            // 1.333 g/s. For diesel that is 1.333 × 3600 / 832 ≈ 5.77 l/h.
            double gramsPerSecond = cylRate / 1000.0 * rpm / 60.0 * profile.cylinders / 2.0;
            return new Result(gramsPerSecond * 3600.0 / density, "ECU_VSTRIK",
                    "Spočteno z množství vstřiku podle ECU (PID A2) × otáčky × "
                            + profile.cylinders + " válců.", false);
        }
        if (fuel == Fuel.UNKNOWN) {
            return none("Průtok paliva ECU neposílá. Pro odhad vyber v Nastavení druh paliva.");
        }
        if (!profile.estimate) {
            return none("Průtok paliva ECU neposílá. Odhad spotřeby je v Nastavení vypnutý.");
        }

        double load = values.get(Metric.LOAD);
        // This check comes before any air-based formula, so a MAF or MAP reading during overrun,
        // which would still give a positive rate, is replaced by 0. Diesel uses the 1100 rpm limit
        // and every other fuel 1300. A missing load or rpm skips this rule.
        if (ok(load) && load <= OVERRUN_LOAD && ok(rpm) && rpm >= (fuel == Fuel.DIESEL ? OVERRUN_RPM_DIESEL : OVERRUN_RPM_PETROL)) {
            return new Result(0.0, "ODHAD_BRZDENI_MOTOREM",
                    "Brzdění motorem: zatížení " + fmt(load) + " % při " + Math.round(rpm)
                            + " ot/min – vstřik je vypnutý, spotřeba 0.", true);
        }

        // Bez MAF se průtok vzduchu odhadne z tlaku a teploty v sání a objemu
        // motoru podle stavové rovnice ideálního plynu.
        double maf = values.get(Metric.MAF);
        boolean mapMaf = false;
        String airSource = "MAF";
        // ok() rejects a negative, NaN or infinite MAF, and only then is the MAP-based estimate
        // tried.
        if (!ok(maf)) {
            double map = values.get(Metric.MAP), iat = values.get(Metric.INTAKE_TEMP);
            // Intake temperature is in degrees Celsius and may be negative, so only NaN is
            // rejected here rather than calling ok(). A displacement of 0 skips this estimate
            // entirely.
            if (profile.displacementLitres > 0 && ok(map) && ok(rpm) && !Double.isNaN(iat)) {
                // Ideal gas law: MAP in kPa becomes Pa, and litres become m³. rpm / 120 is how
                // many times per second a four-stroke engine draws in its whole displacement.
                // 287.05 J/(kg·K) is the gas constant of dry air and 273.15 converts to kelvin, so
                // the result is kg/s. Example: 1.6 l, 50 kPa, 2000 rpm and 20 °C give 80 × 16.67 ×
                // 0.85 / 84149 ≈ 0.01347 kg/s.
                double airKgPerSecond = map * 1000.0 * (profile.displacementLitres / 1000.0) * (rpm / 120.0)
                        * VOLUMETRIC_EFFICIENCY / (287.05 * (iat + 273.15));
                // Converts kg/s to g/s, the unit MAF uses, giving 13.47 g/s for the example above.
                maf = airKgPerSecond * 1000.0;
                mapMaf = true;
                // Formats the displacement with one decimal and a decimal comma, so 1.6 becomes
                // "1,6".
                airSource = "tlak v sání + objem " + String.format(Locale.US, "%.1f", profile.displacementLitres).replace('.', ',') + " l";
            }
        }
        if (!ok(maf)) {
            // The LPG conversion is used only when neither MAF nor the MAP estimate gives an air
            // flow. With air data, LPG goes through the air-based formulas like the other fuels.
            if (fuel == Fuel.LPG && ok(fuelRate)) {
                return lpgFromPetrol(fuelRate);
            }
            // With a displacement set, MAP was also missing. Without one, the message tells the
            // user to enter it.
            String reason = profile.displacementLitres > 0
                    ? "Auto neposílá průtok paliva, MAF ani tlak v sání – odhad není možný."
                    : "Auto neposílá průtok paliva ani MAF. Zadej v Nastavení objem motoru, pak lze odhad spočítat z tlaku v sání.";
            return none(reason);
        }

        String qualifier = mapMaf ? " Vzduch je odhadnutý z tlaku v sání – přesnost je nižší." : "";
        // The second lambda sensor is read only when the first reading is invalid.
        double lambda = values.get(Metric.LAMBDA);
        if (!ok(lambda)) {
            lambda = values.get(Metric.LAMBDA2);
        }
        // Readings at or below 0.5 fall through to the next method, and fuel trims are not applied
        // here. Example: 10 g/s of air, petrol, λ 1.0 gives 10 / 14.7 ≈ 0.680 g/s, and × 3600 /
        // 745 ≈ 3.29 l/h.
        if (ok(lambda) && lambda > 0.5) {
            // Saturation only changes the source code and adds a warning, and the rate still uses
            // the reading as it is. The MAP-based source code does not mark saturation.
            boolean saturated = lambda >= LAMBDA_SENSOR_LIMIT;
            double consumption = maf / (afr * lambda) * 3600.0 / density;
            return new Result(consumption, mapMaf ? "ODHAD_MAP_LAMBDA" : saturated ? "ODHAD_MAF_LAMBDA_MEZ" : "ODHAD_MAF_LAMBDA",
                    "ODHAD · " + fuel.label + ": vzduch (" + airSource + ") ÷ ("
                            + fmt(afr) + " × skutečná λ " + fmt(lambda) + ")."
                            + (saturated ? " Lambda je na hranici rozsahu snímače, skutečná spotřeba může být nižší (volnoběh, brzdění motorem)." : "") + qualifier, true);
        }

        // Diesel without a valid lambda ends here, so the commanded-lambda and λ = 1 formulas
        // never apply to diesel.
        if (fuel == Fuel.DIESEL) {
            // Vznětový motor jede s proměnlivě chudou směsí, předpoklad λ = 1
            // by spotřebu nadhodnotil.
            return none("Nafta: bez průtoku paliva z ECU, množství vstřiku (PID A2) nebo širokopásmové lambdy nelze spotřebu odhadnout – vznětový motor jede s proměnlivě chudou směsí.");
        }

        // The trim factor scales the fuel mass, so a factor of 1.08 raises the rate by 8 %.
        double trim = trimFactor(values);
        double commandedLambda = values.get(Metric.COMMANDED_LAMBDA);
        // Commanded lambda is used only strictly between 0.5 and 1.5. Other values fall through to
        // the λ = 1 formula.
        if (ok(commandedLambda) && commandedLambda > 0.5 && commandedLambda < 1.5) {
            double consumption = maf / (afr * commandedLambda) * trim * 3600.0 / density;
            return new Result(consumption, mapMaf ? "ODHAD_MAP_POZ_LAMBDA" : "ODHAD_MAF_POZ_LAMBDA",
                    "ODHAD · " + fuel.label + ": vzduch (" + airSource + ") ÷ ("
                            + fmt(afr) + " × požadovaná λ " + fmt(commandedLambda) + ")" + trimText(trim) + "." + qualifier, true);
        }

        // The last resort assumes a stoichiometric mixture, λ = 1, still corrected by the fuel
        // trims.
        double consumption = maf / afr * trim * 3600.0 / density;
        return new Result(consumption, mapMaf ? "ODHAD_MAP" : "ODHAD_MAF",
                "ODHAD · " + fuel.label + ": vzduch (" + airSource + ") ÷ " + fmt(afr) + ", předpoklad λ = 1" + trimText(trim)
                        + ". Obohacení a brzdění motorem výsledek zkreslí." + qualifier, true);
    }

    /**
     * The argument is the same ECU value that compute() returns directly as l/h for other fuels.
     * Multiplying by petrol density gives petrol g/h, the AFR ratio 14.7 / 15.5 gives the LPG mass
     * burned with the same air, and dividing by LPG density gives l/h again. Example: 10 → 7450
     * g/h → 7065.5 g/h → 13.08 l/h.
     */
    private static Result lpgFromPetrol(double petrolLph) {
        // Stejný průtok vzduchu, ale jiný stechiometrický poměr a nižší
        // hustota LPG; základem je benzínový průtok z ECU.
        double lpgLph = petrolLph * Fuel.PETROL.density
                * (Fuel.PETROL.afr / Fuel.LPG.afr) / Fuel.LPG.density;
        return new Result(lpgLph, "ODHAD_LPG_Z_ECU",
                "ODHAD · LPG přepočtené z benzínového průtoku ECU (stejný vzduch, poměr 15,5 : 1, hustota 540 g/l).", true);
    }

    private static Result none(String description) {
        // NaN with estimated false keeps a missing result apart from a real zero, such as the
        // overrun result.
        return new Result(Double.NaN, "NEDOSTUPNE", description, false);
    }

    /** Mezi B1 a B2 používáme průměr; chybějící banka se nepodílí na korekci. */
    static double trimFactor(Values values) {
        // Each bank is the sum of its short- and long-term trims in percent. sum() returns NaN
        // only when both are missing, so a bank with one trim still counts.
        double bank1 = sum(values.get(Metric.SHORT_TRIM), values.get(Metric.LONG_TRIM));
        double bank2 = sum(values.get(Metric.SHORT_TRIM_B2), values.get(Metric.LONG_TRIM_B2));
        // Example: bank 1 = 3 + 5 = 8 and bank 2 = 4 average to 6, giving factor 1.06. Bank 1
        // alone gives 1.08, and neither bank gives 0 % and factor 1.0. A sum of 40 is clamped to
        // 25, giving 1.25.
        double percent = !Double.isNaN(bank1) && !Double.isNaN(bank2) ? (bank1 + bank2) / 2.0
                : !Double.isNaN(bank1) ? bank1 : !Double.isNaN(bank2) ? bank2 : 0.0;
        // Korekce je omezena na ±25 %.
        return 1.0 + Math.max(-25, Math.min(25, percent)) / 100.0;
    }

    private static double sum(double a, double b) {
        if (Double.isNaN(a) && Double.isNaN(b)) {
            return Double.NaN;
        }
        return (Double.isNaN(a) ? 0 : a) + (Double.isNaN(b) ? 0 : b);
    }

    private static String trimText(double factor) {
        // A factor within 1e-9 of 1 gives empty text, which absorbs floating-point error. 1.08
        // gives ", korekce +8,00 %", and 0.95 gives ", korekce -5,00 %", where the minus sign
        // comes from fmt.
        return Math.abs(factor - 1.0) < 1e-9 ? "" : ", korekce " + (factor > 1.0 ? "+" : "") + fmt((factor - 1.0) * 100.0) + " %";
    }

    private static boolean ok(double v) {
        // Zero counts as valid, so a zero MAF passes and gives 0 l/h. The lambda checks in
        // compute() add their own lower bound.
        return !Double.isNaN(v) && !Double.isInfinite(v) && v >= 0;
    }

    private static String fmt(double v) {
        // Magnitudes of 10 or more get one decimal and smaller ones two, both with a decimal
        // comma: 14.7 → "14,7", 0.98 → "0,98".
        return String.format(Locale.US, Math.abs(v) >= 10 ? "%.1f" : "%.2f", v).replace('.', ',');
    }
}
