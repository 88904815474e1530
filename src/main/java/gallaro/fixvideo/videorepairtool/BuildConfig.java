package gallaro.fixvideo.videorepairtool;

public final class BuildConfig {
    public static final String APPLICATION_ID = "gallaro.fixvideo.videorepairtool";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.0.1";

    public static final boolean DEBUG = false;
}
