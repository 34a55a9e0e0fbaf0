package com.meizu.brimetor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Gives the stand-ins in stubs/bin what the phone would answer: the file for a tool and its
 * arguments in $PHONE_STATE.
 */
public class PhoneState {
    public static void put(String request, String answer) throws IOException {
        Path dir = Paths.get(System.getenv("PHONE_STATE"));
        Files.createDirectories(dir);
        Files.write(dir.resolve(request.replace('/', '%')), answer.getBytes());
    }
}
