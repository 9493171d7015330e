package net.pribeto.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "net.pribeto.android.t18";
    public static final String BUILD_TYPE = "release";
    public static final String BASE_DOMAIN = "18.tenant.example";
    public static final String VERSION_NAME = "V088";
    public static final int VERSION_CODE = 88;
    public static final String TENANT_ID = "18";
}
