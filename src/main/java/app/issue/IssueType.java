package app.issue;

/**
 * Issue kinds handed to IssueManager.reportIssue. UNKNOWN comes first, so its ordinal is 0, and
 * reordering the constants changes every ordinal.
 */
public enum IssueType {
    UNKNOWN,

    // SWT
    SWT,
    // Sys anr
    SYSTEM_SERVER_ANR,
    // App anr
    APP_ANR,
    // app Exception
    JE,
    NE,
    APP_NE,
    // StrictMode
    STRICT_MODE,
    // Memory OOM
    GRAPHICS_OOM,
    SF_ION_OOM,
    JAVA_OOM,
    NATIVE_OOM,
    // Leaks
    FD_LEAK,
    ACTIVITY_LEAK,
    WINDOW_LEAK,
    LAYER_LEAK,

    // black screen
    BLACK_SCREEN,
    // display hang
    DISPLAY_HANG,
    // ADSP Exception
    ADSP_EXCEPTION,
    //phone hot
    PHONE_HOT,
    // manual trigger
    MANUAL_TRIGGER,

    // log report
    LOG_REPORT,

    // generic issue
    GENERIC,

    // jank issues
    APP_JANK, WINDOW_JANK, SF_JANK
}
