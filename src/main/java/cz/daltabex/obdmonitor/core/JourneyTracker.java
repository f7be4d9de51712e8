/*
 * add() is called for each telemetry sample and returns an End once when an active journey
 * finishes. Between calls it keeps the candidate start, the last moving time and the odometer
 * readings at start and at the last movement.
 */
package cz.daltabex.obdmonitor.core;

/** Stavový automat jízdy: začátek po 3 s nad 5 km/h, konec po dostatečně dlouhém stání. */
public final class JourneyTracker {
    public static final class End { public final long start,end; public final double km; End(long s,long e,double km){this.start=s;this.end=e;this.km=km;} }
    private long start=-1,last=-1,candidate=-1; private double startKm,lastKm; private boolean active;
    public boolean active(){return active;} public long start(){return start;}
    public void reset(){candidate=-1;last=-1;start=-1;active=false;}
    /** now slouží k potvrzení rozjezdu, epoch k časům začátku a konce jízdy. */
    public End add(long now,long epoch,double speed,double rpm,double km,boolean engineOff,long minEnd){
        if(!Double.isFinite(speed)) return null;
        // Start time and odometer come from the first sample at 5 km/h or more, so the 3 s
        // confirmation delay counts toward the journey. While moving, last and lastKm follow every
        // sample.
        if(speed>=5){ if(!active){ if(candidate<0){candidate=now;start=epoch;startKm=km;} if(now-candidate>=3000) active=true; } last=epoch;lastKm=km;return null; }
        // Any slower sample before confirmation discards the candidate, so the 3 s above 5 km/h
        // must be continuous.
        if(!active){candidate=-1;return null;}
        if(speed>2){last=epoch;lastKm=km;return null;}
        // S běžícím nebo neznámým stavem motoru se jízda neukončí.
        if(!engineOff&&(!Double.isFinite(rpm)||rpm>0)) return null;
        // The stop must last at least 60 s, or minEnd if that is longer, counted from the last
        // sample above 2 km/h. End.end is that moment rather than the time of this call, and
        // distance is the odometer difference clamped to 0.
        if(epoch-last<Math.max(60_000,minEnd)) return null;
        End e=new End(start,last,Math.max(0,lastKm-startKm));reset();return e;
    }
}
