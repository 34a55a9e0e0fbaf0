package app.brimetor.common.util.dumpstate;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import app.brimetor.ShellUtils;

import java.io.FileDescriptor;

/**
 * Runs shell commands with root rights for the app. Each request runs on the runner's own thread,
 * one after another, and its listener is called there, on a thread with a Looper.
 */
public class DumpStateRunner {
    private static HandlerThread thread;
    private static Handler handler;
    // Requests accepted and not yet released. The thread ends when the last one is released.
    private static int openRequests = 0;

    /**
     * Returns true when the request was accepted; exactly one callback follows: onFinished when
     * the commands exit with 0, onError with the exit code otherwise.
     */
    public static synchronized boolean runCommand(final String[] cmds, FileDescriptor[] fds, int flags,
                                                  final DumpStateListener listener) {
        if (cmds == null || cmds.length == 0 || listener == null) {
            return false;
        }
        if (thread == null) {
            thread = new HandlerThread("DumpStateRunner");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        openRequests++;
        handler.post(new Runnable() {
            @Override
            public void run() {
                ShellUtils.CommandResult result = ShellUtils.execCommands(cmds, true, false, null);
                Log.i("DumpStateRunner", "runCommand exit " + result.exitCode);
                if (result.exitCode == 0) {
                    listener.onFinished();
                } else {
                    listener.onError(result.exitCode);
                }
            }
        });
        return true;
    }

    /**
     * Ends one accepted request.
     */
    public static synchronized void release() {
        if (openRequests > 0 && --openRequests == 0) {
            thread.quitSafely();
            thread = null;
            handler = null;
        }
    }
}
