package com.meizu.brimetor.wukong.monitor;

import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * The hidden Process calls that read /proc, which Robolectric leaves without a body: the fields
 * of a file by the framework's format flags (a terminator in the low byte, 0x100 several
 * terminators, 0x200 a field in parentheses, 0x1000 / 0x2000 / 0x4000 a string / long / float
 * out, each output field taking the next slot of every out array), and the numeric entries of a
 * folder.
 */
@Implements(Process.class)
public class ProcFilesShadow extends ShadowProcess {
    @Implementation
    protected static boolean readProcFile(String file, int[] format, String[] outStrings, long[] outLongs, float[] outFloats) {
        String text;
        try {
            text = new String(Files.readAllBytes(Paths.get(file)));
        } catch (IOException e) {
            return false;
        }
        int at = 0, slot = 0;
        for (int flags : format) {
            char term = (char) (flags & 0xff);
            int start = at, end;
            if ((flags & 0x200) != 0) {
                start = at + 1;
                end = text.lastIndexOf(')');
                at = end + 1;
            } else {
                end = text.indexOf(term, at);
                at = end < 0 ? text.length() : end;
                end = at;
            }
            do {
                at++;
            } while ((flags & 0x100) != 0 && at < text.length() && text.charAt(at) == term);
            String value = text.substring(start, Math.min(end, text.length())).trim();
            if ((flags & 0x1000) != 0 && outStrings != null) outStrings[slot] = value;
            if ((flags & 0x2000) != 0 && outLongs != null) outLongs[slot] = Long.parseLong(value);
            if ((flags & 0x4000) != 0 && outFloats != null) outFloats[slot] = Float.parseFloat(value);
            slot += (flags & 0x7000) != 0 ? 1 : 0;
        }
        return true;
    }

    @Implementation
    protected static int[] getPids(String dir, int[] lastArray) {
        String[] names = new File(dir).list();
        return names == null ? null : Arrays.stream(names).filter(n -> n.matches("\\d+")).mapToInt(Integer::parseInt).sorted().toArray();
    }
}
