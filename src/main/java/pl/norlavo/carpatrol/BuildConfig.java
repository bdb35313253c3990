package pl.norlavo.carpatrol;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
