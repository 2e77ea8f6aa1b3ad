package org.belredex.martfree;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
