/*
 * Keeps a per-vehicle trip log. During a drive, Stats collects telemetry samples into maxima,
 * minima and averaged fuel trims, and finish combines them with a TripComputer's totals into an
 * immutable Trip. append writes each Trip as one semicolon-separated line, adding the header only
 * when the file is new; read parses lines back, skipping the header and malformed lines, filters
 * by vehicle and sorts by start. Vehicles are serialised separately as pipe-separated lines, one
 * per line. trends fits a least-squares line for several Trip metrics against cumulative
 * kilometres to flag slow drift.
 */
package cz.daltabex.obdmonitor.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Deník jízd: souhrn každé jízdy se ukládá jako řádek do souboru s hodnotami
 * oddělenými středníkem.
 */
public final class TripLog {

    private TripLog() {}

    /**
     * Column order must match Trip.line and the indexes in Trip.parse; read recognises this line
     * only by its "vehicle;" prefix.
     */
    static final String HEADER = "vehicle;start_ms;end_ms;km;fuel_l;avg_l_100km;max_coolant;"
            + "max_oil;min_voltage;max_speed;trim_idle;trim_cruise;score;events\n";

    /** Vozidlo - palivo, motor a VIN. */
    public static final class Vehicle {
        public final String id;
        public String name;
        public FuelModel.Fuel fuel;
        public int cylinders;
        public double displacement;
        public String vin;

        public Vehicle(String id, String name, FuelModel.Fuel fuel, int cylinders, double displacement, String vin) {
            this.id = id;
            this.name = name;
            this.fuel = fuel;
            this.cylinders = cylinders;
            this.displacement = displacement;
            // A null VIN is stored as empty so encode and byVin never see null.
            this.vin = vin == null ? "" : vin;
        }

        public FuelModel.Profile profile(boolean turbo) {
            return new FuelModel.Profile(fuel, turbo, cylinders, displacement);
        }

        String encode() {
            // clean strips '|', newline and ';' from free text so a vehicle stays one line of
            // exactly six fields; id and fuel.key are written as they are.
            return String.join("|", id, clean(name), fuel.key, "" + cylinders,
                    "" + displacement, clean(vin));
        }

        static Vehicle decode(String s) {
            // Limit -1 keeps trailing empty fields, so an empty VIN still gives six fields; any
            // parse failure makes the line yield null instead of throwing.
            String[] f = s.split("\\|", -1);
            if (f.length < 6) return null;
            try {
                return new Vehicle(f[0], f[1], FuelModel.Fuel.of(f[2]), Integer.parseInt(f[3]),
                        Double.parseDouble(f[4]), f[5]);
            } catch (RuntimeException e) {
                return null;
            }
        }

        private static String clean(String s) {
            if (s == null) return "";
            return s.replace('|', '/').replace('\n', ' ').replace(';', ',');
        }
    }

    public static String encodeVehicles(List<Vehicle> list) {
        StringBuilder sb = new StringBuilder();
        for (Vehicle v : list) {
            // Newlines go only between entries, with none trailing.
            if (sb.length() > 0) sb.append('\n');
            sb.append(v.encode());
        }
        return sb.toString();
    }

    public static List<Vehicle> decodeVehicles(String s) {
        List<Vehicle> out = new ArrayList<>();
        if (s == null) return out;
        for (String line : s.split("\n")) {
            // trim also removes a '\r' left by CRLF text; blank lines give one field and are
            // dropped as null.
            Vehicle v = Vehicle.decode(line.trim());
            if (v != null) out.add(v);
        }
        return out;
    }

    /** Najde vozidlo podle VIN (bez ohledu na velikost písmen). */
    public static Vehicle byVin(List<Vehicle> vehicles, String vin) {
        // An empty or null VIN matches nothing, even vehicles whose VIN is empty.
        if (vin == null || vin.isEmpty()) return null;
        for (Vehicle v : vehicles) {
            if (vin.equalsIgnoreCase(v.vin)) return v;
        }
        return null;
    }

    public static String newId() {
        // Epoch milliseconds in uppercase base 36, so two calls in the same millisecond return the
        // same id.
        return Long.toString(System.currentTimeMillis(), 36).toUpperCase(Locale.ROOT);
    }

    /** Sběrač hodnot během jízdy → výsledný souhrn. */
    public static final class Stats {
        /**
         * start -1 means no sample yet; NaN extremes mean no valid reading so far, while maxSpeed
         * starts at 0.
         */
        private long start = -1, end;
        private double maxCoolant = Double.NaN, maxOil = Double.NaN,
                minVoltage = Double.NaN, maxSpeed;
        private double ltftIdleSum, ltftIdleN, ltftCruiseSum, ltftCruiseN;
        private int events;

        /**
         * All Stats methods are synchronized, so samples, events and finish may come from
         * different threads; a NaN from fresh is treated as no reading for that metric.
         */
        public synchronized void add(long t, Telemetry.Snapshot s, long maxAgeMs) {
            if (start < 0) start = t;
            end = t;
            double coolant = s.fresh(Metric.COOLANT, maxAgeMs);
            double oil = s.fresh(Metric.OIL_TEMP, maxAgeMs);
            double volt = s.fresh(Metric.VOLTAGE, maxAgeMs);
            double rpm = s.fresh(Metric.RPM, maxAgeMs);
            double speed = s.fresh(Metric.SPEED, maxAgeMs);
            double ltft = s.fresh(Metric.LONG_TRIM, maxAgeMs);
            double stft = s.fresh(Metric.SHORT_TRIM, maxAgeMs);
            double load = s.fresh(Metric.LOAD, maxAgeMs);

            if (!Double.isNaN(coolant))
                maxCoolant = Double.isNaN(maxCoolant) ? coolant : Math.max(maxCoolant, coolant);
            if (!Double.isNaN(oil))
                maxOil = Double.isNaN(maxOil) ? oil : Math.max(maxOil, oil);
            // The voltage minimum counts only samples with RPM above 400.
            if (!Double.isNaN(volt) && !Double.isNaN(rpm) && rpm > 400)
                minVoltage = Double.isNaN(minVoltage) ? volt : Math.min(minVoltage, volt);
            if (!Double.isNaN(speed)) maxSpeed = Math.max(maxSpeed, speed);

            // korekce paliva se hodnotí jen na prohřátém motoru
            double trim = Double.isNaN(ltft) ? Double.NaN
                    : ltft + (Double.isNaN(stft) ? 0 : stft);
            boolean warm = !Double.isNaN(coolant) && coolant > 70;
            if (warm && !Double.isNaN(trim) && !Double.isNaN(rpm) && !Double.isNaN(speed)) {
                // Samples between the two windows, such as 1500 RPM or a moving car at 1000 RPM,
                // are counted in neither average.
                if (speed < 2 && rpm < 1100) {               // stojí, na volnoběhu
                    ltftIdleSum += trim;
                    ltftIdleN++;
                } else if (rpm >= 1800 && rpm <= 3200 && (Double.isNaN(load) || (load > 15 && load < 70))) {
                    ltftCruiseSum += trim;   // jen střední otáčky a zátěž
                    ltftCruiseN++;
                }
            }
        }

        public synchronized void event() { events++; }

        public synchronized void reset() {
            start = -1;
            end = 0;
            maxCoolant = maxOil = minVoltage = Double.NaN;
            maxSpeed = 0;
            ltftIdleSum = ltftIdleN = ltftCruiseSum = ltftCruiseN = 0;
            events = 0;
        }

        /** Uzavře jízdu. Vrací null, pokud nebylo nic naměřeno. */
        public synchronized Trip finish(String vehicleId, TripComputer tc, int score) {
            // Distance, fuel and average come from tc, not from this collector. A trim average
            // needs at least 10 samples, for example 12 idle samples summing to 30 give 2.5, while
            // 9 give NaN. finish leaves the collected state unchanged.
            if (start < 0) return null;
            return new Trip(vehicleId, start, end, tc.distanceKm(), tc.fuelLitres(), tc.averageL100(),
                    maxCoolant, maxOil, minVoltage, maxSpeed,
                    ltftIdleN >= 10 ? ltftIdleSum / ltftIdleN : Double.NaN,
                    ltftCruiseN >= 10 ? ltftCruiseSum / ltftCruiseN : Double.NaN,
                    score, events);
        }
    }

    /**
     * Immutable summary of one trip; NaN in a double field means the value was not measured.
     */
    public static final class Trip {
        /** id vozidla */
        public final String vehicleId;
        public final long start, end;
        public final double km, fuel, avg;
        public final double maxCoolant, maxOil, minVoltage, maxSpeed;
        public final double trimIdle, trimCruise;
        public final int score, events;

        public Trip(String vehicleId, long start, long end, double km, double fuel, double avg,
                    double maxCoolant, double maxOil, double minVoltage, double maxSpeed,
                    double trimIdle, double trimCruise, int score, int events) {
            this.vehicleId = vehicleId;
            this.start = start; this.end = end;
            this.km = km; this.fuel = fuel; this.avg = avg;
            this.maxCoolant = maxCoolant; this.maxOil = maxOil;
            this.minVoltage = minVoltage; this.maxSpeed = maxSpeed;
            this.trimIdle = trimIdle; this.trimCruise = trimCruise;
            this.score = score; this.events = events;
        }

        /** Ukládá se jen jízda delší než 0,2 km nebo trvající aspoň 2 minuty. */
        public boolean worthSaving() {
            // For example, 0.1 km over 3 minutes is saved, but 0.1 km over 90 seconds is not.
            return km >= 0.2 || end - start >= 120_000;
        }

        public String dateText() {
            // Uses the system default time zone, so the same start can print differently on
            // another device.
            return DateTimeFormatter.ofPattern("d. M. yyyy HH:mm").withZone(ZoneId.systemDefault())
                    .format(Instant.ofEpochMilli(start));
        }

        public long durationMs() { return end - start; }

        String line() {
            // n writes NaN as an empty field and numbers with four decimals and a dot, so no value
            // can contain the ';' separator.
            return String.join(";", vehicleId, "" + start, "" + end,
                    n(km), n(fuel), n(avg),
                    n(maxCoolant), n(maxOil), n(minVoltage), n(maxSpeed),
                    n(trimIdle), n(trimCruise), "" + score, "" + events) + "\n";
        }

        static Trip parse(String line) {
            // Limit -1 keeps empty trailing fields; fields after the fourteenth are ignored, and
            // bad numbers end in the catch below.
            String[] f = line.split(";", -1);
            if (f.length < 14) return null;
            try {
                return new Trip(f[0], Long.parseLong(f[1]), Long.parseLong(f[2]),
                        d(f[3]), d(f[4]), d(f[5]),
                        d(f[6]), d(f[7]), d(f[8]), d(f[9]),
                        d(f[10]), d(f[11]),
                        Integer.parseInt(f[12]), Integer.parseInt(f[13]));
            } catch (RuntimeException e) {
                return null; // poškozený řádek se přeskočí
            }
        }
    }

    /**
     * synchronized on the class so concurrent appends from this process never interleave their
     * lines.
     */
    public static synchronized void append(File file, Trip trip) throws IOException {
        // Checked before opening, because opening in append mode creates the file; the header is
        // written only for a new file.
        boolean fresh = !file.exists();
        File dir = file.getParentFile();
        // Missing parent directories are created before the stream is opened.
        if (dir != null && !dir.isDirectory()) dir.mkdirs();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            if (fresh) w.write(HEADER);
            w.write(trip.line());
        }
    }

    /** Načte jízdy seřazené podle začátku; vehicleId == null znamená všechna vozidla. */
    public static List<Trip> read(File file, String vehicleId) {
        List<Trip> out = new ArrayList<>();
        // A missing path or a directory gives an empty list.
        if (!file.isFile()) return out;
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                // Header lines are skipped wherever they appear in the file.
                if (line.startsWith("vehicle;")) continue;    // hlavička
                Trip t = Trip.parse(line);
                if (t != null && (vehicleId == null || vehicleId.equals(t.vehicleId))) out.add(t);
            }
        } catch (IOException e) {
            // při chybě čtení se vrátí to, co se stihlo načíst
        }
        // Sorted by start time because later trend fitting walks trips in this order; the sort
        // keeps equal starts in file order.
        out.sort(Comparator.comparingLong(t -> t.start));
        return out;
    }

    // ---- dlouhodobá paměť ----------------------------------------------------

    /**
     * Vývojová řada: lineární trend hodnoty vůči najetým kilometrům.
     */
    public static final class Trend {
        public final String label;
        public final String unit;
        public final double first, last;      // první a poslední platná hodnota
        public final double slopePer1000km;   // Roste/Klesá o tento počet jednotek na 1000 km
        public final int samples;
        public final String verdict;

        Trend(String label, String unit, double first, double last, double slopePer1000km,
              int samples, String verdict) {
            this.label = label;
            this.unit = unit;
            this.first = first;
            this.last = last;
            this.slopePer1000km = slopePer1000km;
            this.samples = samples;
            this.verdict = verdict;
        }
    }

    /** Hodnota pro jednu jízdu; NaN = jízda se nezapočítá. */
    public interface Value {
        double of(Trip t);
    }

    /**
     * @param minSlope kolik jednotek/1000 km už stojí za upozornění
     */
    public static Trend trend(List<Trip> trips, String label, String unit, Value value,
                              double minSlope) {
        // vodorovná osa: kumulativně najeté km
        List<double[]> pts = new ArrayList<>();
        // x is cumulative distance including trips whose value is NaN, with negative km counted as
        // 0; trips of 10, 5 (NaN) and 20 km give points at x = 10 and x = 35.
        double km = 0;
        for (Trip t : trips) {
            km += Math.max(0, t.km);
            double v = value.of(t);
            if (!Double.isNaN(v)) pts.add(new double[]{km, v});
        }
        // Below three points every number is NaN, though samples still reports how many valid
        // points there were.
        if (pts.size() < 3) {
            return new Trend(label, unit, Double.NaN, Double.NaN, Double.NaN, pts.size(),
                    "Málo jízd pro trend (potřeba alespoň 3).");
        }
        // metoda nejmenších čtverců
        double sx = 0, sy = 0, sxx = 0, sxy = 0;
        for (double[] p : pts) {
            sx += p[0]; sy += p[1]; sxx += p[0] * p[0]; sxy += p[0] * p[1];
        }
        int n = pts.size();
        // Least-squares slope (n·Σxy − Σx·Σy)/(n·Σxx − (Σx)²), per km, then scaled to 1000 km;
        // points (100,1), (200,2), (300,3) give 600/60000 = 0.01, so 10 per 1000 km. If every x is
        // equal, for example all trips 0 km, denom is 0 and the slope is 0.
        double denom = n * sxx - sx * sx;
        double slope = denom == 0 ? 0 : (n * sxy - sx * sy) / denom * 1000.0;

        // first and last are the first and last valid raw values, not values on the fitted line.
        double first = pts.get(0)[1], last = pts.get(n - 1)[1];
        // The verdict flags drift only when the absolute slope reaches minSlope.
        String verdict = Math.abs(slope) >= minSlope
                ? (slope > 0 ? "Roste" : "Klesá") + " o " + DrivingStyle.fmt(Math.abs(slope), 1)
                + " " + unit + " na 1000 km – stojí za pozornost."
                : "Stabilní.";
        return new Trend(label, unit, first, last, slope, n, verdict);
    }

    public static List<Trend> trends(List<Trip> trips) {
        List<Trend> out = new ArrayList<>();
        // Each metric has its own alert threshold in its unit per 1000 km; a negative score is
        // treated as not rated.
        out.add(trend(trips, "Korekce paliva na volnoběh", "%", t -> t.trimIdle, 3.0));
        out.add(trend(trips, "Korekce paliva za jízdy", "%", t -> t.trimCruise, 3.0));
        out.add(trend(trips, "Spotřeba", "l/100 km", t -> t.avg, 0.8));
        out.add(trend(trips, "Maximální teplota chladicí kapaliny", "°C", t -> t.maxCoolant, 4.0));
        out.add(trend(trips, "Minimální napětí za chodu", "V", t -> t.minVoltage, 0.3));
        out.add(trend(trips, "Hodnocení jízdy", "bodů", t -> t.score < 0 ? Double.NaN : t.score, 10.0));
        return out;
    }

    private static String n(double v) {
        // Paired with d: NaN is written as an empty field and read back as NaN.
        return Double.isNaN(v) ? "" : String.format(Locale.US, "%.4f", v);
    }

    private static double d(String s) {
        // Non-numeric text throws NumberFormatException, which Trip.parse catches to drop the
        // line.
        return s.isEmpty() ? Double.NaN : Double.parseDouble(s);
    }
}
