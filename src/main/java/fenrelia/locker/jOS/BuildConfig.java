package fenrelia.locker.jOS;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "fenrelia.locker.jOS.free";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "withAds";
    public static final int VERSION_CODE = 88;
    public static final String VERSION_NAME = "4.11.22";
}
