/*
 * Application version constant; the class cannot be instantiated.
 */
package cz.daltabex.obdmonitor.core;

public final class BuildInfo {
    public static final String VERSION = "2.0.0";
    private BuildInfo() {}
}
