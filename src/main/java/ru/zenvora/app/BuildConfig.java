package ru.zenvora.app;

public final class BuildConfig {
    public static final boolean MENU_REMINDERS = true;
    public static final boolean DEBUG = false;
    public static final boolean STANDALONE_RELEASE = true;
    public static final boolean PLAY_REVIEW = false;
    public static final String APPLICATION_ID = "ru.zenvora.app";
    public static final String STANDALONE_RELEASE_HOST = "android.example";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.5.11-beta";
    public static final int VERSION_CODE = 17;
}
