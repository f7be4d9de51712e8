/*
 * Immutable GPS fix with a freshness test, plus a haversine helper that returns the distance
 * between two coordinate pairs in metres using a mean Earth radius of 6,371 km.
 */
package cz.daltabex.obdmonitor.core;

/** Poslední platná poloha. Čerstvost se posuzuje podle času pořízení fixu. */
public final class Gps {
    public final double lat, lon, altitude, speedKmh, accuracyM; public final long timeMs;
    public Gps(double lat,double lon,double altitude,double speedKmh,double accuracyM,long timeMs){this.lat=lat;this.lon=lon;this.altitude=altitude;this.speedKmh=speedKmh;this.accuracyM=accuracyM;this.timeMs=timeMs;}
    /**
     * A fix is fresh when it is at most 10 s old and not timestamped later than now.
     */
    public boolean fresh(long now){return now>=timeMs&&now-timeMs<=10_000;}
    /** Vzdálenost dvou bodů v metrech (haversine). */
    public static double distance(double lat1,double lon1,double lat2,double lon2){double r=6_371_000,a1=Math.toRadians(lat1),a2=Math.toRadians(lat2),d=a2-a1,dl=Math.toRadians(lon2-lon1);double h=Math.sin(d/2)*Math.sin(d/2)+Math.cos(a1)*Math.cos(a2)*Math.sin(dl/2)*Math.sin(dl/2);return 2*r*Math.atan2(Math.sqrt(h),Math.sqrt(1-h));}
}
