package app.brimetor.common.util.dumpstate;

/**
 * Told once how a request handed to DumpStateRunner ended.
 */
public class DumpStateListener {
    public void onFinished() {
    }

    /**
     * @param errorCode the exit code of the failed command
     */
    public void onError(int errorCode) {
    }
}
