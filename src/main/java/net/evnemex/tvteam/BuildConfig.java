package net.evnemex.tvteam;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
