package cz.daltabex.obdwin;

final class BuildConfig {
    static final String VERSION = "2.4";
}
