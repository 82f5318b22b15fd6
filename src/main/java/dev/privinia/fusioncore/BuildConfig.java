package dev.privinia.fusioncore;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "br.com.example.mods";
    public static final String BUILD_TYPE = "release";

    public static final String VERSION_NAME = "0.3.7";
    public static final int VERSION_CODE = 11;

    public static final String TARGET_PACKAGE = "com.innersloth.spacemafia";

    public static final String SITE_URL = "https://mods.example";
    public static final String MODS_URL = "https://mods.example/mods/";
    public static final String SOURCE_URL = "https://github.com/example-dev/example-mods/tree/v0.3.7";

    public static final boolean ALLOW_RUNTIME_DOWNLOADS = true;
}
