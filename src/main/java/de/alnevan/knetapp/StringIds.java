package de.alnevan.knetapp;

/**
 * Final, non-instantiable holder of named integer constants, one per text key; the name
 * ActivityResultUnhandled also appears as the string key passed to translateKey in the activity.
 */
public final class StringIds {

    /**
     * Private so the class holds only static constants.
     */
    private StringIds() {
    }

    public static final int ActivityResultUnhandled = 0x7f030000;
    public static final int ButtonOk = 0x7f030001;
    public static final int FileDownload = 0x7f030002;
    public static final int FileDownloadError = 0x7f030003;
    public static final int FileFormatError = 0x7f030004;
    public static final int InvalidUrl = 0x7f030005;
    public static final int NoInternetConnection = 0x7f030006;
    public static final int NoPDFViewerInstalled = 0x7f030007;
    public static final int errMessageWithCode = 0x7f030008;
    public static final int lang_short = 0x7f030009;
    public static final int letMeCheck = 0x7f03000a;
    public static final int oopsError = 0x7f03000b;
}
