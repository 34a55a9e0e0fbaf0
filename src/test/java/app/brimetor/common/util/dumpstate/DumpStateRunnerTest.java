/*
 * Runs real shell commands through DumpStateRunner, waits on a latch for the listener and checks
 * the outcome, the callback's thread and file effects; FileCopyHelper is checked too.
 */
package app.brimetor.common.util.dumpstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import app.fileio.FileCopyHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileDescriptor;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DumpStateRunnerTest {
    /**
     * JUnit builds a new instance per test, so each test gets a fresh latch that one callback
     * opens.
     */
    private final CountDownLatch called = new CountDownLatch(1);
    private volatile String outcome;

    private final DumpStateListener listener = new DumpStateListener() {
        @Override
        public void onFinished() {
            super.onFinished();
            // Looper.myLooper() is non-null only on a thread with a Looper, so "finishedtrue"
            // shows where the callback ran.
            outcome = "finished" + (Looper.myLooper() != null);
            // Releasing each accepted request lets the runner's thread quit, so the next test
            // starts a new one.
            DumpStateRunner.release();
            called.countDown();
        }

        @Override
        public void onError(int errorCode) {
            super.onError(errorCode);
            outcome = "error " + errorCode;
            DumpStateRunner.release();
            called.countDown();
        }
    };

    private void run(String command) throws InterruptedException {
        assertTrue(DumpStateRunner.runCommand(new String[]{command}, new FileDescriptor[]{FileDescriptor.out}, 0, listener));
        assertTrue(called.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void aCommandThatWritesAFileRunsAndFinishesOnALooperThread() throws Exception {
        File file = File.createTempFile("runner", ".txt");
        // The temp file is deleted first so that only the command can have written it.
        file.delete();
        run("echo written > '" + file + "';chmod 777 '" + file + "'");
        assertEquals("finishedtrue", outcome);
        assertEquals("written", Files.readAllLines(file.toPath()).get(0));
    }

    @Test
    public void aFailingCommandReportsItsExitCode() throws Exception {
        // The exit code of the last command, 3, is what the listener receives.
        run("true;sh -c 'exit 3'");
        assertEquals("error 3", outcome);
    }

    @Test
    public void aCommandThatPrintsMoreThanAPipeHoldsStillFinishes() throws Exception {
        // Output this large on both stdout and stderr must not stall the command past the
        // 20-second wait.
        run("seq 1 100000;seq 1 100000 >&2");
        assertEquals("finishedtrue", outcome);
    }

    @Test
    public void aCopyCopiesAndAMissingSourceFails() throws Exception {
        File src = File.createTempFile("copy", ".src");
        Files.write(src.toPath(), "trace".getBytes());
        File dst = new File(src.getPath() + ".dst");
        assertTrue(FileCopyHelper.copy(src.getPath(), dst.getPath()));
        assertEquals("trace", new String(Files.readAllBytes(dst.toPath())));
        assertEquals(false, FileCopyHelper.copy(src.getPath() + ".missing", dst.getPath()));
    }
}
