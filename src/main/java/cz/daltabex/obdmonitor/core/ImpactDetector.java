/*
 * add() is fed one acceleration sample at a time and keeps a 100 ms sliding window. It opens a
 * candidate when the window average reaches the threshold and returns an Impact only once a speed
 * drop confirms it. Unconfirmed candidates expire after 3 s and are counted as ignored. Every
 * method is synchronized on the instance, so samples and getters may come from different threads.
 */
package cz.daltabex.obdmonitor.core;

import java.util.ArrayDeque;

/**
 * Detekce nárazu: klouzavý průměr zrychlení za 100 ms nad prahem, potvrzený
 * poklesem rychlosti do 3 s; mezi nárazy je pauza 30 s. Bez známé rychlosti
 * se náraz hlásí hned, bez údajů rychlosti.
 */
public final class ImpactDetector {
    public static final long WINDOW_MS=100, CONFIRM_MS=3000, PAUSE_MS=30_000;
    public static final double SPEED_DROP=15, DEFAULT_G=6; public static final double[] LIMITS={0,4,6,10};
    public static final class Impact { public final double g, speedBefore, speedAfter; Impact(double g,double a,double b){this.g=g;speedBefore=a;speedAfter=b;} }
    /**
     * A threshold of 0 or less disables detection. Values below 3.9 are raised to DEFAULT_G, which
     * is 6 g, and larger ones pass unchanged.
     */
    public static double sanitize(double g){ return g<=0 ? 0 : g < 3.9 ? DEFAULT_G : g; }

    private final ArrayDeque<double[]> samples=new ArrayDeque<>();
    /**
     * lastImpact starts at Long.MIN_VALUE / 2 so that t - lastImpact cannot overflow and the first
     * candidate passes the 30 s pause check.
     */
    private long candidateAt=-1,lastImpact=Long.MIN_VALUE/2;
    private double candidateG, candidateSpeed, maxAverage;
    private int ignored;
    public synchronized Impact add(long t,double g,double speed,double threshold){
        samples.addLast(new double[]{t,g}); while(!samples.isEmpty()&&t-samples.peekFirst()[0]>WINDOW_MS) samples.removeFirst();
        // The current sample was just added, so the window is never empty when averaging.
        // maxAverage decays by 0.1 % per sample before taking the maximum, so recentMax() reports
        // a fading peak even when detection is disabled.
        double sum=0; for(double[] s:samples) sum+=s[1]; double avg=sum/samples.size(); long span=(long)(t-samples.peekFirst()[0]); maxAverage=Math.max(maxAverage*.999,avg);
        if(threshold<=0) return null;
        // A candidate needs at least 60 ms of samples in the window, so a single early spike
        // cannot open one.
        if(candidateAt<0&&span>=WINDOW_MS*.6&&avg>=threshold&&t-lastImpact>PAUSE_MS){candidateAt=t;candidateG=avg;candidateSpeed=speed;}
        // Example: a candidate opened at 60 km/h is confirmed when speed reads 45 or less, or
        // drops below 3 from at least 10. An unknown speed at the candidate reports the impact at
        // once, and confirmation may happen on the same sample that opened it.
        if(candidateAt>=0){ candidateG=Math.max(candidateG,avg); if(Double.isNaN(candidateSpeed)){candidateAt=-1;lastImpact=t;return new Impact(candidateG,Double.NaN,Double.NaN);} if(!Double.isNaN(speed)&&((candidateSpeed-speed>=SPEED_DROP)||(candidateSpeed>=10&&speed<3))){candidateAt=-1;lastImpact=t;return new Impact(candidateG,candidateSpeed,speed);} if(t-candidateAt>CONFIRM_MS){candidateAt=-1;ignored++;} }
        return null;
    }
    public synchronized int ignored(){return ignored;} public synchronized double recentMax(){return maxAverage;}
}
