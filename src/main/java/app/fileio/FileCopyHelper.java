/*
 * Copies a file's bytes to another path in 8 KB chunks, returning false instead of throwing.
 */
package app.fileio;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCopyHelper {
    /**
     * Copies src to dst, replacing dst, and says whether it worked.
     */
    public static boolean copy(String src, String dst) {
        // A missing source throws FileNotFoundException here, which the catch turns into false;
        // both streams close on exit.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
